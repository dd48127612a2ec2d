/*
 * Holds one record as a serializable bean: a referenced SeniorInfo, reader and tag strings, a
 * worker id, a data string, a creation time and a status. Each getter and setter returns or stores
 * the field unchanged.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class NightWatchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * Serialization also writes this referenced object, so a non-null senior must itself be
     * serializable.
     */
    private SeniorInfo senior;
    private String readerNo;
    private String tagNo;
    /**
     * Primitive fields start at 0, so an unset workerId, creationTime or status cannot be told
     * apart from a stored 0.
     */
    private int workerId;
    private String data;
    private long creationTime;
    private int status;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setSenior(SeniorInfo senior) {
        this.senior = senior;
    }

    public SeniorInfo getSenior() {
        return senior;
    }

    public void setReaderNo(String readerNo) {
        this.readerNo = readerNo;
    }

    public String getReaderNo() {
        return readerNo;
    }

    public void setTagNo(String tagNo) {
        this.tagNo = tagNo;
    }

    public String getTagNo() {
        return tagNo;
    }

    public void setWorkerId(int workerId) {
        this.workerId = workerId;
    }

    public int getWorkerId() {
        return workerId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
