/*
 * A mutable record of one beacon reading: the beacon's major and minor numbers, its distance, the
 * time it was made, a state and the worker it belongs to, all set through unchecked setters.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * One beacon reading kept for upload.
 */
public class IBeaconInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This class builds no tag key from major and minor; IBeaconEntity.getKey is where that format
     * is made.
     */
    private int major;
    private int minor;
    private double distance;
    private long creationTime;
    private int state;
    private int workerId;

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMajor() {
        return major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getMinor() {
        return minor;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setWorkerId(int workerId) {
        this.workerId = workerId;
    }

    public int getWorkerId() {
        return workerId;
    }
}
