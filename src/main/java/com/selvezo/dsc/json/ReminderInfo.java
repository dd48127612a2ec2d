package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class ReminderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * A primitive int, so an unset voiceId reads 0, which is the default the accessor docs name.
     */
    private int voiceId;
    /**
     * Date is mutable and is stored and returned by reference, so changes to the caller's instance
     * change this reminder.
     */
    private Date scheduledTime;

    /**
     * 设置提醒编号.
     * 
     * @param id 提醒编号
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取提醒编号.
     * 
     * @return 提醒编号
     */
    public String getId() {
        return id;
    }

    /**
     * 设置提醒时间.
     * 
     * @param scheduledTime 提醒时间
     */
    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /**
     * 获取提醒时间.
     * 
     * @return 提醒时间
     */
    public Date getScheduledTime() {
        return scheduledTime;
    }

    /**
     * 设置语音编号（默认值为0）.
     * 
     * @param voiceId 语音编号（默认值为0）
     */
    public void setVoiceId(int voiceId) {
        this.voiceId = voiceId;
    }

    /**
     * 获取语音编号（默认值为0）.
     * 
     * @return 语音编号（默认值为0）
     */
    public int getVoiceId() {
        return voiceId;
    }
}
