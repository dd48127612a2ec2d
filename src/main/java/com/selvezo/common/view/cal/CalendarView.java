/*
 * A compound month calendar. init inflates the layout, wires the two arrow buttons and the header
 * and cell grids. setDate sets the title, refills the cell adapter, reports onMonthChanged and
 * redraws. The arrows change shownDate in place and pass it back to setDate. Cell clicks inside
 * the shown month are forwarded to the listener with year, 0-based month, day and the CellInfo.
 */
package com.selvezo.common.view.cal;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.common.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class CalendarView extends LinearLayout
    implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private StringBuilder titleBuilder = new StringBuilder(50);
  /**
   * Writes into titleBuilder, which setDate empties before each format so titles don't pile up.
   */
  private Formatter titleFormatter = new Formatter(titleBuilder, Locale.getDefault());
  private Calendar shownDate;
  private CalendarCellAdapter cellAdapter;
  private CalendarListener listener;
  private TextView monthText;
  private ImageButton leftBtn;
  private ImageButton rightBtn;

  public CalendarView(Context context) {
    super(context);
    init(context);
  }

  public CalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  @Override
  public void onClick(View v) {
    if (v == leftBtn) {
      // Changes the same Calendar object the caller gave to setDate.
      shownDate.add(Calendar.MONTH, -1);
      setDate(shownDate);
    } else if (v == rightBtn) {
      shownDate.add(Calendar.MONTH, 1);
      setDate(shownDate);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (listener != null) {
      CellInfo cell = (CellInfo) cellAdapter.getItem(position);
      // Cells from the neighbouring months are ignored, so clicking them does nothing.
      if (cell.isWithinCurrentMonth()) {
        int y = shownDate.get(Calendar.YEAR);
        int m = shownDate.get(Calendar.MONTH);
        int d = cell.getDate();
        listener.onItemClicked(y, m, d, cell);
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Returns false when there is no listener or the cell is outside the month, so the grid
    // doesn't treat the long click as consumed.
    boolean b = false;
    if (listener != null) {
      CellInfo cell = (CellInfo) cellAdapter.getItem(position);
      if (cell.isWithinCurrentMonth()) {
        int y = shownDate.get(Calendar.YEAR);
        int m = shownDate.get(Calendar.MONTH);
        int d = cell.getDate();
        b = listener.onItemLongClicked(y, m, d, cell);
      }
    }
    return b;
  }

  public void setCellRenderer(CellRenderer renderer) {
    cellAdapter.setCellRenderer(renderer);
  }

  public void setCalendarListener(CalendarListener listener) {
    this.listener = listener;
  }

  public void refresh() {
    cellAdapter.notifyDataSetChanged();
  }

  /**
   * Must run before clicks, updateSelectedItem or setUserData, since shownDate and the adapter's
   * helper are null until then.
   */
  public void setDate(Calendar c) {
    shownDate = c;
    // Shows month and year without a day of month.
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY;
    long t = c.getTimeInMillis();
    titleBuilder.setLength(0);
    String title = DateUtils.formatDateRange(getContext(), titleFormatter, t, t, flags).toString();
    monthText.setText(title);
    cellAdapter.gotoDate(c);
    if (listener != null) {
      int y = c.get(Calendar.YEAR);
      int m = c.get(Calendar.MONTH);
      // Runs before notifyDataSetChanged. Anything the listener sets here, such as
      // updateSelectedItem or setUserData, is drawn by the redraw that follows.
      listener.onMonthChanged(y, m);
    }
    cellAdapter.notifyDataSetChanged();
  }

  public void updateSelectedItem(Date... array) {
    // A date is applied when its month field equals the shown month; its day of month then picks
    // the cell, and the year isn't compared.
    int m = shownDate.get(Calendar.MONTH);
    Calendar c = Calendar.getInstance();
    for (Date d : array) {
      c.setTime(d);
      int month = c.get(Calendar.MONTH);
      if (month == m) {
        int dat = c.get(Calendar.DATE);
        cellAdapter.setCellSelected(dat, true);
      }
    }
    cellAdapter.notifyDataSetChanged();
  }

  /**
   * Each key holds the month (0-based) in bits 8–15 and the day in bits 0–7. Example: key 783 =
   * (3<<8)|15 gives month 3 and day 15. Old user data is cleared first. Nothing is redrawn here;
   * call refresh to show the change.
   */
  public void setUserData(SparseArray<?> data) {
    int m = shownDate.get(Calendar.MONTH);
    cellAdapter.reset();
    int n = data.size();
    for (int i = 0; i < n; i++) {
      int v = data.keyAt(i);
      int month = (v >> 8) & 0xff;
      if (month == m) {
        int dat = v & 0xff;
        Object obj = data.valueAt(i);
        cellAdapter.setUserData(dat, obj);
      }
    }
  }

  public void setButtonVisible(boolean b) {
    if (b) {
      leftBtn.setVisibility(View.VISIBLE);
      rightBtn.setVisibility(View.VISIBLE);
    } else {
      leftBtn.setVisibility(View.GONE);
      rightBtn.setVisibility(View.GONE);
    }
  }

  private void init(Context context) {
    View layout = inflate(context, R.layout.calendar, this);
    monthText = (TextView) layout.findViewById(R.id.t_month);
    leftBtn = (ImageButton) layout.findViewById(R.id.btn_left);
    rightBtn = (ImageButton) layout.findViewById(R.id.btn_right);
    leftBtn.setOnClickListener(this);
    rightBtn.setOnClickListener(this);
    GridView headerGrid = (GridView) layout.findViewById(R.id.grid_header);
    // simple_list_item_1 supplies the TextView that CalendarHeaderAdapter casts and styles.
    CalendarHeaderAdapter headerAdapter = new CalendarHeaderAdapter(context, android.R.layout.simple_list_item_1);
    headerGrid.setAdapter(headerAdapter);
    GridView cellGrid = (GridView) layout.findViewById(R.id.grid_cell);
    cellAdapter = new CalendarCellAdapter(context);
    cellGrid.setAdapter(cellAdapter);
    cellGrid.setOnItemClickListener(this);
    cellGrid.setOnItemLongClickListener(this);
  }
}
