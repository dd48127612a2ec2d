package com.selvezo.common.view.cal;

import android.widget.TextView;

/**
 * Draws one day cell of the grid from its state.
 */
public interface CellRenderer {

  void renderer(TextView cellView, CellInfo cellInfo);
}
