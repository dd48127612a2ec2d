/*
 * Backs a 6×7 month grid with 42 reused CellInfo objects. gotoDate rebuilds the MonthDisplayHelper
 * and refills every cell row by row. setCellSelected, setCellDisabled and setUserData then find a
 * day's cell through that helper as row*7+column. getView hands each cell to the current renderer.
 * gotoDate must run before those setters, because helper is null until it does.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvezo.common.R;

import java.util.Calendar;

public class CalendarCellAdapter extends BaseAdapter {

  private CellRenderer renderer;
  private LayoutInflater inflater;
  private MonthDisplayHelper helper;

  private CellInfo[] cells;

  public CalendarCellAdapter(Context ctx) {
    renderer = new DefaultCellRenderer(ctx.getResources());
    inflater = LayoutInflater.from(ctx);
    // 42 is 6 rows × 7 columns and matches getCount; the cells are created once here and reused
    // for every month.
    cells = new CellInfo[42];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = new CellInfo();
    }
  }

  public void setCellRenderer(CellRenderer r) {
    renderer = r;
  }

  /**
   * Clears only user data; selected and disabled flags stay as they were.
   */
  public void reset() {
    for (CellInfo cell : cells) {
      cell.setUserData(null);
    }
  }

  void setCellSelected(int day, boolean flag) {
    int row  = helper.getRowOf(day);
    int col = helper.getColumnOf(day);
    // Example: a day in row 2, column 3 maps to index 2*7+3 = 17.
    int idx = row * 7 + col;
    cells[idx].setSelected(flag);
  }

  void setCellDisabled(int day, boolean flag) {
    int row  = helper.getRowOf(day);
    int col = helper.getColumnOf(day);
    int idx = row * 7 + col;
    cells[idx].setDisabled(flag);
  }

  void setUserData(int day, Object obj) {
    int row  = helper.getRowOf(day);
    int col = helper.getColumnOf(day);
    int idx = row * 7 + col;
    cells[idx].setUserData(obj);
  }

  void gotoDate(Calendar c) {
    Calendar today = Calendar.getInstance(c.getTimeZone());
    int todayYear = today.get(Calendar.YEAR);
    int todayMonth = today.get(Calendar.MONTH);
    int todayDay = today.get(Calendar.DAY_OF_MONTH);
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    helper = new MonthDisplayHelper(year, month, c.getFirstDayOfWeek());
    // n runs on across rows, so each cell's index equals row*7+column. Leading and trailing cells
    // hold days of the neighbouring months and get isWithinCurrentMonth false.
    for (int i = 0, n = 0; i < 6; i++) {
      int[] days = helper.getDigitsForRow(i);
      for (int j = 0; j < days.length; j++) {
        int d = days[j];
        CellInfo cell = cells[n++];
        cell.setDate(d);
        // Year and month must also match, so day 5 of another month is never marked as today.
        cell.setToday(d == todayDay && todayYear == year && todayMonth == month);
        cell.setWithinCurrentMonth(helper.isWithinCurrentMonth(i, j));
        // Each month change wipes user data, selection and disabled state, so callers must apply
        // them again after gotoDate.
        cell.setUserData(null);
        cell.setSelected(false);
        cell.setDisabled(false);
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses convertView when one is given; this cast assumes the root of the calendar_cell layout
    // is a TextView.
    TextView view = convertView == null ?
        (TextView) inflater.inflate(R.layout.calendar_cell, parent, false) : (TextView) convertView;
    renderer.renderer(view, cells[position]);
    return view;
  }

  @Override
  public int getCount() {
    return 42;
  }

  @Override
  public Object getItem(int position) {
    return cells[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
}
