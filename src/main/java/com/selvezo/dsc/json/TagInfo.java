/*
 * Describes one tag record as a serializable bean: an identifier, a type, a status and optional
 * links to a senior and to a building, floor, room and bed.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class TagInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String tagNo;
	private String type;
	/**
	 * These ids are Integer, so each can be null when the tag has no such link; unboxing a null
	 * one into an int throws NullPointerException.
	 */
	private Integer seniorId;
    private Integer buildingId;
    private Integer floorId;
    private Integer roomId;
    private Integer bedId;
	/**
	 * Unlike the ids, status is a primitive and reads 0 until set.
	 */
	private int status;
	public void setTagNo(String tagNo) {
		this.tagNo = tagNo;
	}
	public String getTagNo() {
		return this.tagNo;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return this.type;
	}
	public void setSeniorId(Integer seniorId) {
		this.seniorId = seniorId;
	}
	public Integer getSeniorId() {
		return this.seniorId;
	}
	public void setBuildingId(Integer buildingId) {
		this.buildingId = buildingId;
	}
	public Integer getBuildingId() {
		return this.buildingId;
	}
	public void setFloorId(Integer floorId) {
		this.floorId = floorId;
	}
	public Integer getFloorId() {
		return this.floorId;
	}
	public void setRoomId(Integer roomId) {
		this.roomId = roomId;
	}
	public Integer getRoomId() {
		return this.roomId;
	}
	public void setBedId(Integer bedId) {
		this.bedId = bedId;
	}
	public Integer getBedId() {
		return this.bedId;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return this.status;
	}
	
}
