/*
 * Records one scheduled service for a senior: which service, which worker, when it is scheduled
 * and completed, free-text notes and an int status, all set and read through plain accessors.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class ServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * A String identifier, held separately from the int serviceId, workerId and seniorId fields.
	 */
	private String id;
	private int serviceId;
	private int workerId;
	private int seniorId;
	private Date scheduledTime;
	/**
	 * Null until set. Nothing here relates it to scheduledTime or to status.
	 */
	private Date completeTime;
	private String comments;
	private String frequency;
	private String memo;
	/**
	 * Reads 0 when never set, and no constants in this class limit its values.
	 */
	private int status;
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}

	public int getWorkerId() {
		return workerId;
	}

	public void setSeniorId(int seniorId) {
		this.seniorId = seniorId;
	}

	public int getSeniorId() {
		return seniorId;
	}

	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public Date getCompleteTime() {
		return completeTime;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getComments() {
		return comments;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemo() {
		return memo;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
