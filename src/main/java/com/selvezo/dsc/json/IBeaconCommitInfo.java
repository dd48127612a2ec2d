/*
 * Serializable payload for one beacon sighting to upload. It holds the tag number, the measured
 * distance, the creation time, the worker id and how the service was approached. It is a plain
 * holder: each setter stores its value unchanged and each getter returns it.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * 上传的Ibeacon 对象
 *
 */
public class IBeaconCommitInfo implements Serializable{

    /**
     * Tag identifier as a string; nothing here checks its format.
     */
    private String tagNo;
    /**
     * Stored as a double with no range check, so any value from the caller passes through.
     */
    private double distance;
    private long creationTime;
    /**
     * Worker the sighting is credited to; it defaults to 0 when not set.
     */
    private int workerId;
    private int approach;//服务接近方式: 0;主动接近; 1:远程触发服务

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public int getApproach() {
        return approach;
    }

    public void setApproach(int approach) {
        this.approach = approach;
    }

    public int getWorkerId() {
        return workerId;
    }

    public void setWorkerId(int workerId) {
        this.workerId = workerId;
    }
}
