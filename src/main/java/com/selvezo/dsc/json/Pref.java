package com.selvezo.dsc.json;

/**
 * Unlike the other classes here, this one does not implement Serializable. Java serialization of
 * an object that holds one fails with NotSerializableException.
 */
public class Pref {

    /**
     * Stored as plain text. Nothing here checks that it is a valid pattern, so a bad one only
     * fails where it is applied.
     */
    private String dateFormat;
    /**
     * Reads 0 when never set, and no bound is enforced. Code that pages with it has to cope with 0
     * or negative values.
     */
    private int maxPageSize;
    private boolean playSound;
    private String timeUnit;
    private int reportingDay;

    /**
     * 设置日期格式.
     * 
     * @param dateFormat 日期格式
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * 获取日期格式.
     * 
     * @return 日期格式
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * 设置列表分页的最大长度.
     * 
     * @param maxPageSize 列表分页的最大长度
     */
    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    /**
     * 获取列表分页的最大长度.
     * 
     * @return 列表分页的最大长度
     */
    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     * 设置是否语音播放.
     * 
     * @param playSound 是否语音播放
     */
    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    /**
     * 获取是否语音播放.
     * 
     * @return 是否语音播放
     */
    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * 设置时间单位.
     * 
     * @param timeUnit 时间单位.
     */
    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * 获取时间单位.
     * 
     * @return 时间单位.
     */
    public String getTimeUnit() {
        return timeUnit;
    }

    /**
     * 设置报告日期.
     * 
     * @param reportingDay 报告日期
     */
    public void setReportingDay(int reportingDay) {
        this.reportingDay = reportingDay;
    }

    /**
     * 获取报告日期.
     * 
     * @return 报告日期
     */
    public int getReportingDay() {
        return reportingDay;
    }

}
