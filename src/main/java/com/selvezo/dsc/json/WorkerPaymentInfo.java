/*
 * Holds one worker's pay sheet for a year and month: earnings items, deductions, social insurance
 * and housing fund amounts, tax and several totals, with a status and timestamp. Every amount is a
 * double that is set and read as is. No method adds items into the totals or checks that they
 * agree. It does not implement Serializable.
 */
package com.selvezo.dsc.json;

import java.util.Date;

public class WorkerPaymentInfo {

	private int id;
	// 公司ID
	private int domainId;

	/**
	 * year and month are plain ints with no range check; an unset pair reads 0 and 0.
	 */
	private int year;

	private int month;

	private int workerId;

	private double basicPay;

	private double titlePay;

	private double dutyPay;

	private double jobSubsidies;

	private double performancePay;

	private double overtimePay;

	private double nightShiftPay;
	// 补发工资
	private double makeupPay;

	/**
	 * Deductions are stored as given too. No setter checks their sign, so the caller's convention
	 * decides whether they are positive or negative.
	 */
	private double sickLeaveCharge;

	private double otherCharge;

	/**
	 * grossPay is stored, not summed. After changing basicPay from 3000 to 3200, getGrossPay still
	 * returns whatever was last set until setGrossPay is called again.
	 */
	private double grossPay;

	private double pension;

	private double medicalInsurance;

	private double employmentInsurance;

	private double housingFund;

	/**
	 * Likewise independent of pension, medicalInsurance, employmentInsurance and housingFund; the
	 * setters do not recompute it.
	 */
	private double totalSocialPay;

	private double beforeTaxPay;

	private double individualIncomeTax;

	/**
	 * Set directly, not computed from beforeTaxPay minus individualIncomeTax, so a caller updating
	 * either must also set this.
	 */
	private double netPay;

	/**
	 * A Date reference kept as passed to the setter, unlike the long timestamps in
	 * TrainingTaskInfo.
	 */
	private Date creationTime;

	private int status;

	private long csn;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public int getDomainId() {
		return this.domainId;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return this.year;
	}

	/**
	 * Any int is accepted, including 0 or 13.
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return this.month;
	}

	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}

	public int getWorkerId() {
		return this.workerId;
	}

	public void setBasicPay(double basicPay) {
		this.basicPay = basicPay;
	}

	public double getBasicPay() {
		return this.basicPay;
	}

	public void setTitlePay(double titlePay) {
		this.titlePay = titlePay;
	}

	public double getTitlePay() {
		return this.titlePay;
	}

	public void setDutyPay(double dutyPay) {
		this.dutyPay = dutyPay;
	}

	public double getDutyPay() {
		return this.dutyPay;
	}

	public void setJobSubsidies(double jobSubsidies) {
		this.jobSubsidies = jobSubsidies;
	}

	public double getJobSubsidies() {
		return this.jobSubsidies;
	}

	public void setPerformancePay(double performancePay) {
		this.performancePay = performancePay;
	}

	public double getPerformancePay() {
		return this.performancePay;
	}

	public void setOvertimePay(double overtimePay) {
		this.overtimePay = overtimePay;
	}

	public double getOvertimePay() {
		return this.overtimePay;
	}

	public void setNightShiftPay(double nightShiftPay) {
		this.nightShiftPay = nightShiftPay;
	}

	public double getNightShiftPay() {
		return this.nightShiftPay;
	}

	public void setMakeupPay(double makeupPay) {
		this.makeupPay = makeupPay;
	}

	public double getMakeupPay() {
		return this.makeupPay;
	}

	public void setSickLeaveCharge(double sickLeaveCharge) {
		this.sickLeaveCharge = sickLeaveCharge;
	}

	public double getSickLeaveCharge() {
		return this.sickLeaveCharge;
	}

	public void setOtherCharge(double otherCharge) {
		this.otherCharge = otherCharge;
	}

	public double getOtherCharge() {
		return this.otherCharge;
	}

	public void setGrossPay(double grossPay) {
		this.grossPay = grossPay;
	}

	public double getGrossPay() {
		return this.grossPay;
	}

	public void setPension(double pension) {
		this.pension = pension;
	}

	public double getPension() {
		return this.pension;
	}

	public void setMedicalInsurance(double medicalInsurance) {
		this.medicalInsurance = medicalInsurance;
	}

	public double getMedicalInsurance() {
		return this.medicalInsurance;
	}

	public void setEmploymentInsurance(double employmentInsurance) {
		this.employmentInsurance = employmentInsurance;
	}

	public double getEmploymentInsurance() {
		return this.employmentInsurance;
	}

	public void setHousingFund(double housingFund) {
		this.housingFund = housingFund;
	}

	public double getHousingFund() {
		return this.housingFund;
	}

	public void setTotalSocialPay(double totalSocialPay) {
		this.totalSocialPay = totalSocialPay;
	}

	public double getTotalSocialPay() {
		return this.totalSocialPay;
	}

	public void setBeforeTaxPay(double beforeTaxPay) {
		this.beforeTaxPay = beforeTaxPay;
	}

	public double getBeforeTaxPay() {
		return this.beforeTaxPay;
	}

	public void setIndividualIncomeTax(double individualIncomeTax) {
		this.individualIncomeTax = individualIncomeTax;
	}

	public double getIndividualIncomeTax() {
		return this.individualIncomeTax;
	}

	/**
	 * Overwrites the stored net amount only; no other field changes.
	 */
	public void setNetPay(double netPay) {
		this.netPay = netPay;
	}

	public double getNetPay() {
		return this.netPay;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getCreationTime() {
		return this.creationTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * Stored and returned unchanged; nothing here increments it.
	 */
	public void setCsn(long csn) {
		this.csn = csn;
	}

	public long getCsn() {
		return this.csn;
	}

}
