/*
 * Holds the state of one day cell as plain mutable fields: CellRenderer reads it to draw the day,
 * and CalendarListener receives it with item clicks. No setter checks or resets anything, so a
 * field that is not set again for a new month keeps its previous value.
 */
package com.selvezo.common.view.cal;

/**
 * One cell of the month grid. CalendarCellAdapter reuses the same cells for every month.
 */
public class CellInfo {

  private int date;
  private boolean today;
  private boolean withinCurrentMonth;
  private boolean selected;
  private boolean disabled;
  private Object userData;

  /** Day of the month, 1-31. */
  public int getDate() {
    return date;
  }

  public void setDate(int date) {
    this.date = date;
  }

  public boolean isToday() {
    return today;
  }

  public void setToday(boolean today) {
    this.today = today;
  }

  public boolean isWithinCurrentMonth() {
    return withinCurrentMonth;
  }

  public void setWithinCurrentMonth(boolean withinCurrentMonth) {
    this.withinCurrentMonth = withinCurrentMonth;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  /**
   * Only a null userData counts as none; any object that is set, even an empty one, makes this
   * true.
   */
  public boolean hasUserData() {
    return userData != null;
  }
}
