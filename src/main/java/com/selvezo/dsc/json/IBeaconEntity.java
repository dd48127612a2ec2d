package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * Sightings of one beacon summed over a cycle. A new entity is one sighting: totalNumber 1 and
 * validNumber 1 when accuracy is within maxDistance, else 0. accuracy is stored as given.
 */
public class IBeaconEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private int major;
    private int minor;
    private double accuracy;
    private int validNumber;
    private int totalNumber;
    /**
     * 1 near, 0 not near.
     */
    private int state;

    public IBeaconEntity(int major, int minor, double accuracy, int maxDistance) {
        this.major = major;
        this.minor = minor;
        this.accuracy = accuracy;
        this.totalNumber = 1;
        this.validNumber = accuracy <= maxDistance ? 1 : 0;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setValidNumber(int validNumber) {
        this.validNumber = validNumber;
    }

    public int getValidNumber() {
        return validNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * The tag number: major in hex followed by minor in hex left-padded with '0' to 4 digits, e.g.
     * major 20 and minor 5 give "140005".
     */
    public String getKey() {
        return Integer.toHexString(major)
                + String.format("%4s", Integer.toHexString(minor)).replace(" ", "0");
    }
}
