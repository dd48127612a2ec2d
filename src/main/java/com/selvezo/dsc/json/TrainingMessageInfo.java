/*
 * Carries one message record, with its content, receiver and status, and can hold the training
 * task it refers to. The task travels with the message when the message is serialized, since that
 * field is not transient.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class TrainingMessageInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String id;
	private int domainId;
	private int type;
	/**
	 * Integer, so a message can have no receiver; getReceiver then returns null.
	 */
	private Integer receiver;
	private String content;
	private int status;
	/**
	 * The setter keeps the Date object it is given, so later changes made to that object show up
	 * here too.
	 */
	private Date creationTime;
	
	private TrainingTaskInfo trainingTaskInfo;
	public String getId() {
		return id;
	}
	public int getDomainId() {
		return domainId;
	}
	public int getType() {
		return type;
	}
	public Integer getReceiver() {
		return receiver;
	}
	public String getContent() {
		return content;
	}
	public int getStatus() {
		return status;
	}

	public Date getCreationTime() {
		return creationTime;
	}
	public TrainingTaskInfo getTrainingTaskInfo() {
		return trainingTaskInfo;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setReceiver(Integer receiver) {
		this.receiver = receiver;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}
	public void setTrainingTaskInfo(TrainingTaskInfo trainingTaskInfo) {
		this.trainingTaskInfo = trainingTaskInfo;
	}
}
