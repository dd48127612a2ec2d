package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

/**
 * id is a String here. count and csn are primitives, so both read 0 when never set, and that is
 * indistinguishable from a real 0.
 */
public class PhoneAlertInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String readerNo;
    private String phone;
    private int count; // 呼出次数
    /**
     * Date is mutable and is stored and returned by reference, so changing that instance changes
     * this record.
     */
    private Date sendTime; // 呼出时间
    /**
     * Stored as long, so serial numbers beyond the int range fit without overflow.
     */
    private long csn; // 呼出流水号

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 设置手持机编号(阅看器编号).
     *
     * @param readerNo 手持机编号(阅看器编号)
     */
    public void setReaderNo(String readerNo) {
        this.readerNo = readerNo;
    }

    /**
     * 获取手持机编号(阅看器编号).
     *
     * @return 手持机编号(阅看器编号)
     */
    public String getReaderNo() {
        return readerNo;
    }

    /**
     * 设置电话号码.
     *
     * @param phone 电话号码
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * 获取电话号码.
     *
     * @return 电话号码
     */
    public String getPhone() {
        return phone;
    }

    /**
     * 设置呼出次数.
     *
     * @param count 呼出次数
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 获取呼出次数.
     *
     * @return 呼出次数
     */
    public int getCount() {
        return count;
    }

    /**
     * 设置呼出时间.
     *
     * @param sendTime 呼出时间
     */
    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * 获取呼出时间.
     *
     * @return 呼出时间
     */
    public Date getSendTime() {
        return sendTime;
    }

    /**
     * 设置呼出流水号.
     *
     * @param csn 呼出流水号
     */
    public void setCsn(long csn) {
        this.csn = csn;
    }

    /**
     * 获取呼出流水号.
     *
     * @return 呼出流水号
     */
    public long getCsn() {
        return csn;
    }
}
