/*
 * Holds the full state of one training task as a serializable bean with no logic of its own: its
 * people, service, schedule, reports, evaluations, settlement and pending change. Each related
 * party is held twice, as an id and as an optional nested object. The setters never keep the two
 * in step, so callers that fill one must fill the other themselves. Serializing a task also writes
 * its nested worker, nurse, service and comment objects.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class TrainingTaskInfo implements Serializable{
	/**
	 * Kept fixed so that task objects serialized earlier still load after fields are added;
	 * changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 1L;
	//任务编号
	private String id;
	//主机构ID
	private int domainId;
	//任务类型
	private String type;
	//任务优先级
	private int priority;
	//护士编号
	private int nurseId;
	//工人编号
	private int workerId;
	//服务项目
	private Integer serviceId;
	//起始时间
	private long startTime;
	//结束时间
	private long endTime;
	//进度报告时间
	private long checkinTime;
	//最终报告时间
	private long checkoutTime;
	//回访时间
	private long planTime;
	//护士评价
	private String nurseMemo;
	//护士评价数据
	private String nurseData;
	//工人评价
	private String workerMemo;
	//工人评价数据
	private String workerData;
	/**
	 * Like the other time fields, this is a raw long rather than a Date and defaults to 0 when
	 * unset. No setter here updates lastModified, so callers must set it on each change.
	 */
	private long creationTime;
	//上次修改时间
	private long lastModified;
	//工作地址
	private String workAddress;
	/**
	 * Nurse and worker settlement are tracked apart, so one side can be settled while the other is
	 * still open; both read 0 until set.
	 */
	private int nurseSettleStatus;
	private int workerSettleStatus;
	//任务状态
	private int status;
	//工人信息
	private WorkerInfo workerInfo;
	//护士信息
	private NurseInfo nurseInfo;
	//服务任务信息
	private TrainingServiceInfo trainingService;
	//任务调整内容
	private String updateContent;
	//任务调整状态
	private String updateStatus;
	//任务调整原因
	private String updateReason;
	//评价
	private TrainingCommentsInfo comment;
	
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return this.id;
	}
	/**
	 * Stores the nested service object only; serviceId is left as it was, so the two may name
	 * different services.
	 */
	public void setTrainingService(TrainingServiceInfo trainingService) {
		this.trainingService = trainingService;
	}
	public TrainingServiceInfo getTrainingService() {
		return this.trainingService;
	}
	/**
	 * Likewise, setting this object leaves workerId unchanged.
	 */
	public void setWorkerInfo(WorkerInfo workerInfo) {
		this.workerInfo = workerInfo;
	}
	public WorkerInfo getWorkerInfo() {
		return this.workerInfo;
	}
	public void setNurseInfo(NurseInfo nurseInfo) {
		this.nurseInfo = nurseInfo;
	}
	public NurseInfo getNurseInfo() {
		return this.nurseInfo;
	}
	public int getDomainId() {
		return domainId;
	}
	public String getType() {
		return type;
	}
	public int getPriority() {
		return priority;
	}
	
	public int getNurseId() {
		return nurseId;
	}
	public int getWorkerId() {
		return workerId;
	}
	/**
	 * May be null, unlike nurseId and workerId, which read 0 when no nurse or worker is assigned.
	 */
	public Integer getServiceId() {
		return serviceId;
	}
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public long getCheckinTime() {
		return checkinTime;
	}
	public long getCheckoutTime() {
		return checkoutTime;
	}
	public long getPlanTime() {
		return planTime;
	}
	public String getNurseMemo() {
		return nurseMemo;
	}
	public String getNurseData() {
		return nurseData;
	}
	public String getWorkerMemo() {
		return workerMemo;
	}
	public String getWorkerData() {
		return workerData;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public long getLastModified() {
		return lastModified;
	}
	public String getWorkAddress() {
		return workAddress;
	}
	public int getNurseSettleStatus() {
		return nurseSettleStatus;
	}
	public int getWorkerSettleStatus() {
		return workerSettleStatus;
	}
	public int getStatus() {
		return status;
	}
	public String getUpdateContent() {
		return updateContent;
	}
	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}
	/**
	 * updateStatus is a String, not an int like status, so the two status fields cannot be
	 * compared or combined directly.
	 */
	public String getUpdateStatus() {
		return updateStatus;
	}
	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}
	public String getUpdateReason() {
		return updateReason;
	}
	/**
	 * Returns the nested comment object, which is null until setComment is called.
	 */
	public TrainingCommentsInfo getComment() {
		return this.comment;
	}
	public void setComment(TrainingCommentsInfo comment) {
		this.comment = comment;
	}
	public void setUpdateReason(String updateReason) {
		this.updateReason = updateReason;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}
	public void setNurseId(int nurseId) {
		this.nurseId = nurseId;
	}
	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setCheckinTime(long checkinTime) {
		this.checkinTime = checkinTime;
	}
	public void setCheckoutTime(long checkoutTime) {
		this.checkoutTime = checkoutTime;
	}
	public void setPlanTime(long planTime) {
		this.planTime = planTime;
	}
	public void setNurseMemo(String nurseMemo) {
		this.nurseMemo = nurseMemo;
	}
	public void setNurseData(String nurseData) {
		this.nurseData = nurseData;
	}
	public void setWorkerMemo(String workerMemo) {
		this.workerMemo = workerMemo;
	}
	public void setWorkerData(String workerData) {
		this.workerData = workerData;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public void setWorkAddress(String workAddress) {
		this.workAddress = workAddress;
	}

	public void setNurseSettleStatus(int nurseSettleStatus) {
		this.nurseSettleStatus = nurseSettleStatus;
	}
	public void setWorkerSettleStatus(int workerSettleStatus) {
		this.workerSettleStatus = workerSettleStatus;
	}
	/**
	 * Overwrites the task status with no check of the value or of allowed transitions.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
}
