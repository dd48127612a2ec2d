/*
 * A Serializable catering entry with id, domain, meal id, day number and period string. Setters
 * assign with no checks.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class CateringInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  private int id;
  private int domainId;
  private int mealId;
  /**
   * An int with no range check; its meaning is left to callers.
   */
  private int cateringDay;
  private String period;

  public CateringInfo() {
  }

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

  public void setMealId(int mealId) {
    this.mealId = mealId;
  }

  public int getMealId() {
    return this.mealId;
  }

  public void setCateringDay(int cateringDay) {
    this.cateringDay = cateringDay;
  }

  public int getCateringDay() {
    return this.cateringDay;
  }

  public void setPeriod(String period) {
    this.period = period;
  }

  public String getPeriod() {
    return this.period;
  }
}
