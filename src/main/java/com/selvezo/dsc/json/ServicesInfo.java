/*
 * Holds one service entry as a serializable bean of plain fields, read and written only through
 * getters and setters. No method checks or combines fields, except setType, which trims the value
 * it stores.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class ServicesInfo implements Serializable {
	
	/**
	 * Keeping this value fixed lets streams written before a field change still be read; changing
	 * it makes earlier serialized instances fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int domainId;
	private String type;
	private String name;
	private String description;
	/**
	 * Unset int fields such as this one read as 0, so a caller cannot tell an explicit 0 from a
	 * value that was never set.
	 */
	private int standard;
	private int deviation;
	private int cost;
	private int status;
	/**
	 * The only field held as a long; its setter and getter keep that width, so values beyond the
	 * int range survive here.
	 */
	private long csn;	
	private int category;
	private int groupId;
	private String feedbackOptions;
	private int residentMode;
	private int skill;
	/**
	 * Set apart from insuranceName; nothing clears the name when this flag is false.
	 */
	private boolean insuranceFlag;
	private String insuranceName;
	/**
	 * Likewise fullTimePrice is kept whether or not this flag is true; no method ties the two
	 * together.
	 */
	private boolean fullTimeFlag;
	private int fullTimePrice;
	private String itemNo;
	/**
	 * Stored apart from type and not trimmed; setType does not refresh it, so the two can drift
	 * apart.
	 */
	private String typeDisplay;
	public int getId() {
		return id;
	}
	public int getDomainId() {
		return domainId;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public int getStandard() {
		return standard;
	}
	public int getDeviation() {
		return deviation;
	}
	public int getCost() {
		return cost;
	}
	public int getStatus() {
		return status;
	}
	public long getCsn() {
		return csn;
	}
	public int getCategory() {
		return category;
	}
	public int getGroupId() {
		return groupId;
	}
	public String getFeedbackOptions() {
		return feedbackOptions;
	}
	public String getItemNo() {
		return itemNo;
	}
	public String getTypeDisplay() {
		return typeDisplay;
	}
	public void setTypeDisplay(String typeDisplay) {
		this.typeDisplay = typeDisplay;
	}
	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	public void setType(String type) {
		// Surrounding whitespace is stripped, so a padded value such as " A " is stored as "A".
		// Null is passed through rather than calling trim on it, which would throw
		// NullPointerException.
		this.type = type == null ? null: type.trim();
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setStandard(int standard) {
		this.standard = standard;
	}
	public void setDeviation(int deviation) {
		this.deviation = deviation;
	}
	public void setCost(int cost) {
		this.cost = cost;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setCsn(long csn) {
		this.csn = csn;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public void setFeedbackOptions(String feedbackOptions) {
		this.feedbackOptions = feedbackOptions;
	}
	public int getResidentMode() {
		return residentMode;
	}
	public void setResidentMode(int residentMode) {
		this.residentMode = residentMode;
	}
	public int getSkill() {
		return skill;
	}
	public void setSkill(int skill) {
		this.skill = skill;
	}
	public boolean getInsuranceFlag() {
		return insuranceFlag;
	}
	public void setInsuranceFlag(boolean insuranceFlag) {
		this.insuranceFlag = insuranceFlag;
	}
	public String getInsuranceName() {
		return insuranceName;
	}
	public void setInsuranceName(String insuranceName) {
		this.insuranceName = insuranceName;
	}
	public boolean getFullTimeFlag() {
		return fullTimeFlag;
	}
	public void setFullTimeFlag(boolean fullTimeFlag) {
		this.fullTimeFlag = fullTimeFlag;
	}
	public int getFullTimePrice() {
		return fullTimePrice;
	}
	public void setFullTimePrice(int fullTimePrice) {
		this.fullTimePrice = fullTimePrice;
	}
    
}
