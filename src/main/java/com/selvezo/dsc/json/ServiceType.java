/*
 * Describes one kind of service. TaskInfo reads standard to get a task's duration and deviation to
 * get the share of that duration that counts as a full visit; the other fields are carried as they
 * come.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * A service item type. standard is in minutes, deviation in percent.
 */
public class ServiceType implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String type;
    private String name;
    private String description;
    /**
     * Minutes; e.g. 45 gives a task duration of 45 × 60000 = 2,700,000 ms.
     */
    private int standard;
    /**
     * Percent; e.g. 20 gives TaskInfo.getDeviationRate 0.8, and any value above 100 makes that
     * rate negative.
     */
    private int deviation;
    private int cost;
    private int status;
    /**
     * Has a getter but no setter, so only code that writes the field directly fills it; otherwise
     * it stays 0.
     */
    private int usage;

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

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public int getStandard() {
        return standard;
    }

    public void setDeviation(int deviation) {
        this.deviation = deviation;
    }

    public int getDeviation() {
        return deviation;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getCost() {
        return cost;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public int getUsage() {
        return usage;
    }
}
