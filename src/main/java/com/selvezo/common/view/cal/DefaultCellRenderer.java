/*
 * Draws a cell's day number and chooses its text colour and background from the CellInfo flags.
 * The order of precedence is selected, then disabled, then in-month (today, then user data, then
 * plain), then out-of-month.
 */
package com.selvezo.common.view.cal;

import android.content.res.Resources;
import android.graphics.Color;
import android.widget.TextView;

import com.selvezo.common.R;

public class DefaultCellRenderer implements CellRenderer {

  private Resources res;

  public DefaultCellRenderer(Resources res) {
    this.res = res;
  }

  @Override
  public void renderer(TextView cellView, CellInfo cellInfo) {
    cellView.setText(String.valueOf(cellInfo.getDate()));
    // Selection wins over every other flag; a selected day that is also today or disabled still
    // gets the sky-blue background.
    if (cellInfo.isSelected()) {
      cellView.setTextColor(Color.BLACK);
      cellView.setBackgroundColor(res.getColor(R.color.sky_blue));
    } else if (cellInfo.isDisabled()) {
      cellView.setTextColor(res.getColor(R.color.dark_gray));
      if (cellInfo.isToday()) {
        cellView.setBackgroundResource(R.drawable.bg_cal_today_disabled);
      } else {
        cellView.setBackgroundResource(R.drawable.bg_cal_cell_disabled);
      }
    } else if (cellInfo.isWithinCurrentMonth()) {
      cellView.setTextColor(Color.BLACK);
      if (cellInfo.isToday()) {
        cellView.setBackgroundResource(R.drawable.bg_cal_today);
      } else if (cellInfo.hasUserData()) {
        cellView.setBackgroundResource(R.drawable.bg_cal_cell_valued);
      } else {
        cellView.setBackgroundResource(R.drawable.bg_cal_cell);
      }
    } else {
      cellView.setTextColor(res.getColor(R.color.dark_gray));
      cellView.setBackgroundResource(R.drawable.bg_cal_cell);
    }
  }
}
