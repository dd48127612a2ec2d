/*
 * Supplies the seven abbreviated weekday names to a header grid, computed once from the default
 * Calendar's first day of week. getView sizes, colours and centres each label, and both enabled
 * checks return false, so no header cell counts as enabled.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarHeaderAdapter extends ArrayAdapter<String> {

  private static final List<String> WEEK_DAYS = getWeekDays();
  /**
   * Static, so setTextColor changes the colour used by every instance on its next getView.
   */
  private static int textColor = Color.LTGRAY;

  public CalendarHeaderAdapter(Context ctx, int textViewResourceId) {
    super(ctx, textViewResourceId, WEEK_DAYS);
  }

  public static void setTextColor(int aColor) {
    textColor = aColor;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) super.getView(position, convertView, parent);
    String d = getItem(position);
    // Names of three characters or fewer get 12sp; longer ones get 11sp.
    if (d.length() <= 3) {
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    } else {
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    }
    view.setTextColor(textColor);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return false;
  }

  /**
   * Runs once, when the class is loaded, so a later change of locale or first day of week is not
   * reflected.
   */
  private static List<String> getWeekDays() {
    List<String> days = new ArrayList<String>(7);
    Calendar calendar = Calendar.getInstance();
    int today = calendar.get(Calendar.DAY_OF_WEEK);
    int startDay = calendar.getFirstDayOfWeek();

// set date to start day of week
    calendar.add(Calendar.DATE, startDay - today);

    for (int i = 0; i < 7; i++) {
      // "EEE" yields the short weekday name; each loop step then advances one day.
      days.add(DateFormat.format("EEE", calendar.getTime()).toString());
      calendar.add(Calendar.DATE, 1);
    }
    return days;
  }
}
