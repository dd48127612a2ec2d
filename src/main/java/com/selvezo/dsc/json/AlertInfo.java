/*
 * A Serializable alert record with plain accessors. The static getAlertDegree maps a level code
 * string to a numeric degree.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class AlertInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private SeniorInfo senior;
  private int alertType;
  private Date time;
  private String content;
  private int degree;
  private int status;
  private long csn;

  public AlertInfo() {
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public void setSenior(SeniorInfo senior) {
    this.senior = senior;
  }

  public SeniorInfo getSenior() {
    return this.senior;
  }

  public void setAlertType(int alertType) {
    this.alertType = alertType;
  }

  public int getAlertType() {
    return this.alertType;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getContent() {
    return this.content;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public Date getTime() {
    return this.time;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }

  public int getDegree() {
    return this.degree;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return this.status;
  }

  public void setCsn(long csn) {
    this.csn = csn;
  }

  public long getCsn() {
    return this.csn;
  }

  /**
   * F0, F1, B1 and W1 give 0; F2, B2 and W2 give 1; F3 and W3 give 2. Any other string is parsed
   * as an integer, so "5" gives 5.
   */
  public static int getAlertDegree(String level) {
    // The fallback for null or text that doesn't parse, for example "X".
    int degree = 1;
    if ("F0".equals(level)) {
      degree = 0;
    } else if ("F1".equals(level)) {
      degree = 0;
    } else if ("F2".equals(level)) {
      degree = 1;
    } else if ("F3".equals(level)) {
      degree = 2;
    } else if ("B1".equals(level)) {
      degree = 0;
    } else if ("B2".equals(level)) {
      degree = 1;
    } else if ("W1".equals(level)) {
      degree = 0;
    } else if ("W2".equals(level)) {
      degree = 1;
    } else if ("W3".equals(level)) {
      degree = 2;
    } else {
      try {
        // Integer.parseInt throws NumberFormatException for null as well, so null ends up with the
        // default 1.
        degree = Integer.parseInt(level);
      } catch (NumberFormatException nfe) {
      }
    }
    return degree;
  }
}
