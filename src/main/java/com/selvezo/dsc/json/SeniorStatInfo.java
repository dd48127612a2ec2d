/*
 * Holds one senior's counters for one date, keyed by sensor-type code, and grades them against a
 * baseline SeniorStatInfo. getIndex maps each TYPE_ code to a slot shared by the values and
 * denominators arrays, and every data accessor goes through that mapping. An unknown type is
 * ignored on write and reads as 0. Each grading method turns this instance's counter into a
 * whole-number percentage of the baseline's counter and maps it to a LEVEL_ code, with a zero
 * baseline or a zero percentage giving LEVEL_NO_DATA.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class SeniorStatInfo implements Serializable {
    /**
     * The codes are not contiguous (100 to 104, then 108, 109 and 111). getIndex packs them into
     * slots 0 to 7, so a new type needs its own case there.
     */
    public static final int TYPE_LEAVE_BED = 100;
    public static final int TYPE_MOTION = 101;
    public static final int TYPE_GATE = 102;
    public static final int TYPE_HEALTH = 103;
    public static final int TYPE_FRIDGE = 104;
    public static final int TYPE_TEMPERATURE = 108;
    public static final int TYPE_ROLL_OVER = 109;
    public static final int TYPE_GATE_NOT_CLOSE = 111;

    private static final long serialVersionUID = 1L;

    /**
     * LEVEL_NO_DATA is 0, the same value the grading methods compute when a baseline or counter is
     * 0.
     */
    public static final int LEVEL_NO_DATA = 0;
    public static final int LEVEL_GOOD = 1;
    public static final int LEVEL_NORMAL = 2;
    public static final int LEVEL_BAD = 3;

    private int id;
    private int seniorId;
    private int date;
    /**
     * values and denominators are parallel arrays indexed through getIndex. Both start
     * zero-filled, so every mapped type reads 0 until it is set.
     */
    private int[] values = new int[9]; // allocate long enough size
    private int[] denominators = new int[9];

    public SeniorStatInfo() {
    }

    public SeniorStatInfo(int id, int seniorId, int date) {
        this.id = id;
        this.seniorId = seniorId;
        this.date = date;
    }

    /**
     * Passes -1, which keeps whatever denominator was stored for this type earlier.
     */
    public void setData(int type, int value) {
        setData(type, value, -1);
    }

    /**
     * Always stores the value for a known type, but stores the denominator only when it is
     * positive. For example, setData(TYPE_FRIDGE, 5, 10) followed by setData(TYPE_FRIDGE, 7)
     * leaves value 7 with denominator 10.
     */
    public void setData(int type, int value, int denominator) {
        int index = getIndex(type);
        if (index != -1) {
            if (index >= values.length) {
                int[] tmp = new int[index];
                System.arraycopy(values, 0, tmp, 0, values.length);
                values = tmp;
                tmp = new int[index];
                System.arraycopy(denominators, 0, tmp, 0, denominators.length);
                denominators = tmp;
            }
            values[index] = value;
            if (denominator > 0) {
                denominators[index] = denominator;
            }
        }
    }

    /**
     * Gives 0 for an unmapped type, the same result as a stored 0.
     */
    public int getData(int type) {
        int index = getIndex(type);
        return (index == -1 || index >= values.length) ? 0 : values[index];
    }

    /**
     * Gives 0 when no positive denominator was ever stored for the type.
     */
    public int getDenominator(int type) {
        int index = getIndex(type);
        return (index == -1 || index >= denominators.length) ? 0 : denominators[index];
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setSeniorId(int seniorId) {
        this.seniorId = seniorId;
    }

    public int getSeniorId() {
        return seniorId;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getDate() {
        return date;
    }

    /**
     * The named setters and getters below wrap setData and getData for one type each and never
     * touch the denominator.
     */
    public void setLeaveBed(int value) {
        setData(TYPE_LEAVE_BED, value);
    }

    public int getLeaveBed() {
        return getData(TYPE_LEAVE_BED);
    }

    public void setRollOver(int value) {
        setData(TYPE_ROLL_OVER, value);
    }

    public int getRollOver() {
        return getData(TYPE_ROLL_OVER);
    }

    public void setMotion(int value) {
        setData(TYPE_MOTION, value);
    }

    public int getMotion() {
        return getData(TYPE_MOTION);
    }

    public void setGate(int value) {
        setData(TYPE_GATE, value);
    }

    public int getGate() {
        return getData(TYPE_GATE);
    }

    public void setGateNotClose(int value) {
        setData(TYPE_GATE_NOT_CLOSE, value);
    }

    public int getGateNotClose() {
        return getData(TYPE_GATE_NOT_CLOSE);
    }

    public void setHealth(int value) {
        setData(TYPE_HEALTH, value);
    }

    public int getHealth() {
        return getData(TYPE_HEALTH);
    }

    public void setFridge(int value) {
        setData(TYPE_FRIDGE, value);
    }

    public int getFridge() {
        return getData(TYPE_FRIDGE);
    }

    public void setTemperature(int value) {
        setData(TYPE_TEMPERATURE, value);
    }

    public int getTemperature() {
        return getData(TYPE_TEMPERATURE);
    }

    /**
     * Computes the leave-bed and roll-over rates as integer percentages of the baseline and grades
     * the larger one. For example, leave-bed 7 against 10 gives 70 and roll-over 26 against 20
     * gives 130; the max is 130, which is LEVEL_BAD. The base argument must not be null.
     */
    public int getSleepQuality(SeniorStatInfo base) {
        int baseline = base.getLeaveBed();
        int leaveBed = getLeaveBed();
        int result = 0;
        if (baseline > 0) {
            // Integer division truncates, so 7 against 9 gives 77. The product is int arithmetic
            // and wraps for counts above Integer.MAX_VALUE / 100.
            result = leaveBed * 100 / baseline;
        }
        baseline = base.getRollOver();
        int rollOver = getRollOver();
        int rollOverRate = 0;
        if (baseline > 0) {
            rollOverRate = rollOver * 100 / baseline;
        }
        result = Math.max(result, rollOverRate);
        // 0 maps to no data, 1 to 79 to good, 80 to 120 to normal, and above 120 to bad. A
        // positive baseline with a zero count therefore reads as no data, not good.
        return result == 0 ? LEVEL_NO_DATA : result < 80 ? LEVEL_GOOD : result > 120 ? LEVEL_BAD : LEVEL_NORMAL;
    }

    /**
     * Has no good level: under 80 percent is bad and anything higher is normal. For example, 30
     * against a baseline of 50 gives 60, which is LEVEL_BAD.
     */
    public int getMotionLevel(SeniorStatInfo base) {
        int result = 0;
        int baseline = base.getMotion();
        int motion = getMotion();
        if (baseline > 0) {
            result = motion * 100 / baseline;
        }
        return result == 0 ? LEVEL_NO_DATA : result < 80 ? LEVEL_BAD : LEVEL_NORMAL;
    }

    /**
     * Compares no ratio; it returns normal only when both counters are positive and no data
     * otherwise.
     */
    public int getOutdoorExercise(SeniorStatInfo base) {
        int baseline = base.getGateNotClose();
        int outDoor = getGateNotClose();
        return (baseline > 0 && outDoor > 0) ? LEVEL_NORMAL : LEVEL_NO_DATA;
    }

    /**
     * Below half the baseline is bad. For example, 3 against 8 gives 37, which is LEVEL_BAD.
     */
    public int getFoodIntake(SeniorStatInfo base) {
        int baseline = base.getFridge();
        int fridge = getFridge();
        int result = 0;
        if (baseline > 0) {
            result = fridge * 100 / baseline;
        }
        return result == 0 ? LEVEL_NO_DATA : result < 50 ? LEVEL_BAD : LEVEL_NORMAL;
    }

    /**
     * Uses no baseline: any positive temperature counter is reported as LEVEL_BAD.
     */
    public int getTemperatureAlert() {
        return getTemperature() > 0 ? LEVEL_BAD : LEVEL_NO_DATA;
    }

    private int getIndex(int type) {
        switch (type) {
            case TYPE_LEAVE_BED:
                return 0;
            case TYPE_MOTION:
                return 1;
            case TYPE_GATE:
                return 2;
            case TYPE_HEALTH:
                return 3;
            case TYPE_FRIDGE:
                return 4;
            case TYPE_TEMPERATURE:
                return 5;
            case TYPE_ROLL_OVER:
                return 6;
            case TYPE_GATE_NOT_CLOSE:
                return 7;
        }
        return -1;
    }
}
