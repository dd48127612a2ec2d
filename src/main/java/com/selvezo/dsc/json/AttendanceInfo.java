/*
 * A Serializable attendance record: id, begin and end times, type name and floor name, with plain
 * getters and setters.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class AttendanceInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String attendanceId;
  private Date beginTime;
  /**
   * No check keeps endTime after beginTime, and either may be null.
   */
  private Date endTime;
  private String attendanceTypeName;
  private String floorName;

  public AttendanceInfo() {
  }

  public void setAttendanceId(String attendanceId) {
    this.attendanceId = attendanceId;
  }

  public String getAttendanceId() {
    return this.attendanceId;
  }

  public void setBeginTime(Date beginTime) {
    this.beginTime = beginTime;
  }

  public Date getBeginTime() {
    return this.beginTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Date getEndTime() {
    return this.endTime;
  }

  public void setAttendanceTypeName(String attendanceTypeName) {
    this.attendanceTypeName = attendanceTypeName;
  }

  public String getAttendanceTypeName() {
    return this.attendanceTypeName;
  }

  public void setFloorName(String floorName) {
    this.floorName = floorName;
  }

  public String getFloorName() {
    return this.floorName;
  }
}
