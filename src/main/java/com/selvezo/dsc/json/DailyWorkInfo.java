/*
 * A mutable holder for one daily work entry; each field has a plain getter and setter with no
 * checks, and the times stay in the minutes-of-day form they arrive in.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * beginTime and endTime are minutes of the day, e.g. 510 for 08:30.
 */
public class DailyWorkInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String type;
    private String name;
    private String description;
    /**
     * An int, so an unset begin reads as 0, the same as 00:00; only endTime can tell an absent
     * value from zero.
     */
    private int beginTime;
    /**
     * Null when the server sent none.
     */
    private Integer endTime;
    private int status;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getBeginTime() {
        return beginTime;
    }

    /**
     * Takes null to clear the end; a caller that unboxes getEndTime into an int gets a
     * NullPointerException when none was sent.
     */
    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
