package com.selvezo.common.view.cal;

/**
 * Months are 0-based, as in Calendar. Item callbacks come only for days of the shown month.
 */
public interface CalendarListener {

  void onMonthChanged(int year, int month);

  void onItemClicked(int year, int month, int date, CellInfo cellInfo);

  /**
   * Returns true when the long press was handled.
   */
  boolean onItemLongClicked(int year, int month, int date, CellInfo cellInfo);
}
