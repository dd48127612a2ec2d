/*
 * Serializable record of one batch of health readings for a senior and tag. Each reading is an
 * int, and 0 is taken to mean not measured. setData stores a value under a short string key from
 * the constants, isValidData range-checks the reading for a key, and hasData reports whether any
 * reading is positive. creationTime and status are plain fields that none of these methods read.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * 历史数据包文实体类
 *
 */
public class HealthBundle implements Serializable{
    
    /**
     * Fixed serial version, so stored or sent instances stay readable after field changes.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Keys used by setData and isValidData. Note that ECG is the string "ec", not "ecg".
     */
    public static final String HB = "hb";
    public static final String BO = "bo";
    public static final String SP = "sp";
    public static final String DP = "dp";
    public static final String VC = "vc";
    public static final String ST = "st";
    public static final String ND = "nd";
    public static final String BT = "bt";
    public static final String WT = "wt";     // 体重
    public static final String BG = "bg";
    public static final String PG = "pg";
    public static final String CC = "cc";     // 尿酸
    public static final String ECG = "ec";
    
    /**
     * The identity fields id, seniorId and tagNo are set only through their setters and play no
     * part in the data checks below.
     */
    private int id; 
    private int seniorId;
    private String tagNo;
    private int hb; // 心率
    private int bo; // 血氧
    private int sp; // 收缩压
    private int dp; // 舒张压
    private int vc; // 肺活量
    private int st; // 步数
    private int nd; // 呼吸暂停
    private int bt; // 体温
    private int wt; // 体重
    private int bg; // 空腹血糖
    private int pg; // 餐后血糖
    private int cc; // 尿酸
    private int ecg; // 心电图
    private long creationTime; // 创建时间
    private int status; // 是否已传输服务器

    public HealthBundle() {}

    public void setId(int id){
        this.id = id;
    }
    
    public int getId(){
        return this.id;
    }
    
    public void setSeniorId(int seniorId){
        this.seniorId = seniorId;
    }
    
    public int getSeniorId(){
        return this.seniorId;
    }
    
    public void setTagNo(String tagNo){
        this.tagNo = tagNo;
    }
    
    public String getTagNo(){
        return this.tagNo;
    }
    
    public void setHb(int hb){
        this.hb = hb;
    }
    
    public int getHb(){
        return this.hb;
    }
    
    public void setBo(int bo){
        this.bo = bo;
    }
    
    public int getBo(){
        return this.bo;
    }
    
    public void setSp(int sp){
        this.sp = sp;
    }
    
    public int getSp(){
        return this.sp;
    }
    
    public void setDp(int dp){
        this.dp = dp;
    }
    
    public int getDp(){
        return this.dp;
    }
    
    public void setVc(int vc){
        this.vc = vc;
    }
    
    public int getVc(){
        return this.vc;
    }
    
    public void setSt(int st){
        this.st = st;
    }
    
    public int getSt(){
        return this.st;
    }
    
    public void setNd(int nd){
        this.nd = nd;
    }
    
    public int getNd(){
        return this.nd;
    }
        
    public void setBt(int bt){
        this.bt = bt;
    }
    
    public int getBt(){
        return this.bt;
    }

    public void setWt(int wt) {
        this.wt = wt;
    }
    
    public int getWt(){
        return this.wt;
    }
    
    public void setBg(int bg){
        this.bg = bg;
    }
    
    public int getBg(){
        return this.bg;
    }
    
    public void setPg(int pg){
        this.pg = pg;
    }
    
    public int getPg(){
        return this.pg;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    public int getCc() {
        return this.cc;
    }
    
    public void setEcg(int ecg) {
        this.ecg = ecg;
    }

    public int getEcg() {
        return this.ecg;
    }

    public void setCreationTime(long creationTime){
        this.creationTime = creationTime;
    }
    
    public long getCreationTime(){
        return this.creationTime;
    }
    
    public void setStatus(int status){
        this.status = status;
    }
    
    public int getStatus(){
        return this.status;
    }
    
    /**
     * Matches the type by exact, case-sensitive string. An unknown or null type changes nothing,
     * and there is no error.
     */
    public void setData(String type, int value) {
        if (HB.equals(type)) {
            this.hb = value;
        } else if (BO.equals(type)) {
            this.bo = value;
        } else if (SP.equals(type)) {
            this.sp = value;
        } else if (DP.equals(type)) {
            this.dp = value;
        } else if (VC.equals(type)) {
            this.vc = value;
        } else if (ST.equals(type)) {
            this.st = value;
        } else if (ND.equals(type)) {
            this.nd = value;
        } else if (BT.equals(type)) {
            this.bt = value;
        } else if (WT.equals(type)) {
            this.wt = value;
        } else if (BG.equals(type)) {
            this.bg = value;
        }else if (PG.equals(type)) {
            this.pg = value;
        } else if (CC.equals(type)) {
            this.cc = value;
        } else if (ECG.equals(type)) {
            this.ecg = value;
        }
    }
    
    /**
     * Returns true when the reading is 0 (not measured) or inside an inclusive range for that key.
     * For example, bt 365 passes the 320 to 430 check and bt 36 fails it. The keys VC, ST, ND and
     * ECG, like any unknown key, have no branch and always return false.
     */
    public boolean isValidData(String key) {
        boolean valid = false;
        if(HB.equals(key)) {
            if(this.hb == 0 || ((hb <= 200) && (hb >= 30))) {
                valid = true;
            }
        } else if (BO.equals(key)) {
            if(this.bo == 0 || ((bo <= 100) && (bo >= 40))) {
                valid = true;
            }
        } else if (SP.equals(key)) {
            if(this.sp == 0 || ((sp <= 260) && (sp >= 20))) {
                valid = true;
            }
        } else if (DP.equals(key)) {
            if(this.dp == 0 || ((dp <= 260) && (dp >= 20))) {
                valid = true;
            }
        } else if (BT.equals(key)) {
            if(this.bt == 0 || ((bt <= 430) && (bt >= 320))) {
                valid = true;
            }
        } else if (BG.equals(key)) {
            if(this.bg == 0 || ((bg <= 400) && (bg >= 10))) {
                valid = true;
            }
        } else if (PG.equals(key)) {
            if(this.pg == 0 || ((pg <= 400) && (pg >= 10))) {
                valid = true;
            }
        } else if (CC.equals(key)) {
            if(this.cc == 0 || ((cc <= 80) && (cc >= 10))) {
                valid = true;
            }
        } else if (WT.equals(key)) {
            if(this.wt == 0 || ((wt <= 200) && (wt >= 20))) {
                valid = true;
            }
        }
        
        return valid;
    }
    
    /**
     * True if at least one reading is above 0. Negative readings count as no data, and the
     * identity, time and status fields are not considered.
     */
    public boolean hasData(){
        return (this.hb > 0 || this.bo > 0 || this.sp > 0 || this.dp > 0 || this.vc > 0 ||
                this.st > 0 || this.nd > 0 || this.bt > 0 || this.wt > 0 || this.bg > 0 || this.pg > 0 || this.cc > 0 || this.ecg > 0);
    }
}
