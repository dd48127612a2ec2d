/*
 * A work order for one senior's visit, holding who it is for, the service type, planned and actual
 * times, the device location and local sync state. Three getters derive values instead of
 * returning a field: getSeniorId falls back to the embedded senior, and getDuration and
 * getDeviationRate use the ServiceType when one is set and the task's own times or a fixed rate
 * otherwise. Setting or clearing serviceType therefore changes both of the last two results
 * together.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * One work order for a senior. Times are epoch milliseconds; 0 means not set.
 * serviceType, notificationId, syncFlag and notified are kept on the device only.
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private int seniorId;
    /**
     * May be null; getSeniorId then returns the stored seniorId even when it is 0.
     */
    private SeniorInfo senior;
    /**
     * When non-null it replaces endTime minus beginTime in getDuration and the fixed 0.85 in
     * getDeviationRate.
     */
    private ServiceType serviceType;
    private int notificationId;
    private String type;
    private String requestId;
    private int serviceId;
    private long beginTime;
    private long endTime;
    private long checkinTime;
    private long checkoutTime;
    private long acceptTime;
    private String tagNo;
    private String content;
    /**
     * Device location sent with the task; lat, lng and accuracy are null when none is known.
     */
    private Double lat;
    /**
     * Each is set on its own; nothing here keeps lat, lng and accuracy null or non-null together.
     */
    private Double lng;
    private Float accuracy;
    private int taskLeft;
    private String workerMemo;
    private int syncFlag;
    private int notified;
    private int status;
    private int domainId;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setSeniorId(int seniorId) {
        this.seniorId = seniorId;
    }

    /**
     * Tasks read from the database carry only their senior, so a seniorId of 0 falls back to the
     * senior's id.
     */
    public int getSeniorId() {
        // Only a stored 0 triggers the fallback; any other stored id wins, even if the senior
        // holds a different one.
        if (seniorId == 0 && senior != null) {
            return senior.getSeniorId();
        }
        return seniorId;
    }

    public void setSenior(SeniorInfo senior) {
        this.senior = senior;
    }

    public SeniorInfo getSenior() {
        return senior;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setCheckinTime(long checkinTime) {
        this.checkinTime = checkinTime;
    }

    public long getCheckinTime() {
        return checkinTime;
    }

    public void setCheckoutTime(long checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public long getCheckoutTime() {
        return checkoutTime;
    }

    public void setAcceptTime(long acceptTime) {
        this.acceptTime = acceptTime;
    }

    public long getAcceptTime() {
        return acceptTime;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLat() {
        return lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Double getLng() {
        return lng;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setTaskLeft(int taskLeft) {
        this.taskLeft = taskLeft;
    }

    public int getTaskLeft() {
        return taskLeft;
    }

    public void setWorkerMemo(String workerMemo) {
        this.workerMemo = workerMemo;
    }

    public String getWorkerMemo() {
        return workerMemo;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public int getSyncFlag() {
        return syncFlag;
    }

    public void setNotified(int notified) {
        this.notified = notified;
    }

    public int getNotified() {
        return notified;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    public int getDomainId() {
        return domainId;
    }

    /**
     * Planned duration in milliseconds: the service type's standard minutes, e.g. 60 gives
     * 3,600,000. Without a service type, endTime minus beginTime.
     */
    public long getDuration() {
        if (serviceType != null) {
            // The long literal makes the product a long; in int arithmetic a standard above 35,791
            // minutes would overflow.
            return serviceType.getStandard() * 60000L;
        }
        // Plain subtraction: begin 1,000 and end 4,600 give 3,600; with end still 0 and begin set,
        // the result is negative.
        return endTime - beginTime;
    }

    /**
     * Share of the duration that counts as a full visit, from the service type's deviation in
     * percent, e.g. 15 gives 0.85. Without a service type, 0.85.
     */
    public float getDeviationRate() {
        if (serviceType != null) {
            // Dividing by 100f keeps the fraction, since int division would give 85 / 100 = 0;
            // deviation 0 gives 1.0.
            return (100 - serviceType.getDeviation()) / 100f;
        }
        // The same rate that a deviation of 15 would give.
        return 0.85f;
    }
}
