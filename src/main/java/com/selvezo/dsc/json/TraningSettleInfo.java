/*
 * Pairs one nurse and one worker with the cost owed to each, stored as double so fractional
 * amounts are kept; unset ids and costs read 0.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class TraningSettleInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private int nurseId;
	private int workerId;
	private double nurseCost;
	private double workerCost;
	public void setNurseId(int nurseId) {
		this.nurseId = nurseId;
	}
	public int getNurseId() {
		return this.nurseId;
	}
	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}
	public int getWorkerId() {
		return this.workerId;
	}
	/**
	 * No setter checks the sign, so negative costs are stored as given.
	 */
	public void setNurseCost(double nurseCost) {
		this.nurseCost = nurseCost;
	}
	public double getNurseCost() {
		return this.nurseCost;
	}
	public void setWorkerCost(double workerCost) {
		this.workerCost = workerCost;
	}
	public double getWorkerCost() {
		return this.workerCost;
	}
}
