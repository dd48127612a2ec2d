/*
 * Records one worker's appraisal-based pay for a task: the coefficient, level, cost and final pay,
 * plus display text for the senior, weekday and time. It is a plain bean that does not implement
 * Serializable, and no method computes one field from another.
 */
package com.selvezo.dsc.json;

import java.util.Date;

public class WorkerAppraisalPaymentInfo {

	private int id;
	// 任务ID
	private String taskId;
	// 工人ID
	private int workerId;
	// 绩效系数
	private float coefficient;
	private int workerLevel;
	// 费用
	private int cost;
	// 最终工资
	private int finalPay;
	/**
	 * businessWeekName and businessTime are separate strings. Setting this Date does not update
	 * them, so callers keep all three in step.
	 */
	private Date businessDate;
	// 状态
	private int status;
	private long csn;
	// 服务项目
	private int serviceId;
	// 任务信息
	private TaskInfo taskInfo;

	private String seniorName;
	// 服务日期-周
	private String businessWeekName;
	// 服务时间
	private String businessTime;

	public int getId() {
		return id;
	}

	public String getTaskId() {
		return taskId;
	}

	public int getWorkerId() {
		return workerId;
	}

	public float getCoefficient() {
		return coefficient;
	}

	public int getWorkerLevel() {
		return workerLevel;
	}

	public int getCost() {
		return cost;
	}

	public int getFinalPay() {
		return finalPay;
	}

	public Date getBusinessDate() {
		return businessDate;
	}

	public int getStatus() {
		return status;
	}

	public long getCsn() {
		return csn;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}

	public void setCoefficient(float coefficient) {
		this.coefficient = coefficient;
	}

	public void setWorkerLevel(int workerLevel) {
		this.workerLevel = workerLevel;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	/**
	 * Stored as given and not derived here from cost and coefficient, so changing either one
	 * leaves this value as it was.
	 */
	public void setFinalPay(int finalPay) {
		this.finalPay = finalPay;
	}

	public void setBusinessDate(Date businessDate) {
		this.businessDate = businessDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCsn(long csn) {
		this.csn = csn;
	}

	public int getServiceId() {
		return serviceId;
	}

	/**
	 * A primitive int, so a missing service reads 0 rather than null.
	 */
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	/**
	 * Holds the nested task object apart from taskId; setting one does not change the other.
	 */
	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getSeniorName() {
		return seniorName;
	}

	public void setSeniorName(String seniorName) {
		this.seniorName = seniorName;
	}

	public String getBusinessWeekName() {
		return businessWeekName;
	}

	public void setBusinessWeekName(String businessWeekName) {
		this.businessWeekName = businessWeekName;
	}

	public String getBusinessTime() {
		return businessTime;
	}

	public void setBusinessTime(String businessTime) {
		this.businessTime = businessTime;
	}

}
