/*
 * Colours the text of a watched EditText as the user types, by checking the entered number against
 * a fixed range chosen from the view's id. A value strictly inside the range turns grass_green, a
 * value exactly on either bound turns wheat, and anything outside turns light_red. One watcher is
 * built per EditText, with the context used to look up colours; only onTextChanged does any work.
 */
package com.selvezo.enurse.listener;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selvezo.enurse.R;

public class TextChangeWatcher implements TextWatcher {
	private EditText view;
	private Context context;

	/**
	 * Both arguments are kept for the listener's life; view is the field whose own text is read
	 * again on each change.
	 */
	public TextChangeWatcher(Context context, EditText view) {
		this.context = context;
		this.view = view;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Resources res = context.getResources();
		// Each case reads the view's full text rather than the changed span s; an id with no case
		// leaves the colour alone.
		switch (view.getId()) {
		case R.id.edit_hb: {
			String hb = view.getText().toString();
			// Empty text skips colouring, so a cleared field keeps its last colour.
			if (!TextUtils.isEmpty(hb)) {
				int hbValue = Integer.parseInt(hb);
				// The range for edit_hb is 60 to 100; for example 75 is green, 60 is wheat and 59
				// is red.
				if (hbValue < 60 || hbValue > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (hbValue == 60 || hbValue == 100) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_bo: {
			String bo = view.getText().toString();
			if (!TextUtils.isEmpty(bo)) {
				int boValue = Integer.parseInt(bo);
				if (boValue < 95 || boValue > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (boValue == 95 || boValue == 100) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_sp: {
			String sp = view.getText().toString();
			if (!TextUtils.isEmpty(sp)) {
				int spValue = Integer.parseInt(sp);
				if (spValue < 90 || spValue > 140) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (spValue == 90 || spValue == 140) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_dp: {
			String dp = view.getText().toString();
			if (!TextUtils.isEmpty(dp)) {
				int dpValue = Integer.parseInt(dp);
				if (dpValue < 60 || dpValue > 90) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (dpValue == 60 || dpValue == 90) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_bt: {
			String bt = view.getText().toString();
			// A lone "." is skipped because Float.parseFloat cannot read it, while "36." still
			// parses.
			if (!TextUtils.isEmpty(bt) && !".".equals(bt)) {
				// Scaling by ten and truncating lets the one-decimal bounds be compared as
				// integers: "36.5" becomes 365, which is inside 360 to 372, so it turns green.
				int btValue = (int) (Float.parseFloat(bt) * 10);
				// The bounds are tested first here, but the outcome matches the other cases: 360
				// and 372 give wheat.
				if (btValue != 360 && btValue != 372) {
					if (btValue < 360 || btValue > 372) {
						view.setTextColor(res.getColor(R.color.light_red));
					} else {
						view.setTextColor(res.getColor(R.color.grass_green));
					}
				} else {
					view.setTextColor(res.getColor(R.color.wheat));
				}
			}
		}
			break;
		case R.id.edit_bg: {
			String bg = view.getText().toString();
			if (!TextUtils.isEmpty(bg) && !".".equals(bg)) {
				// This uses the same tenths scaling with a range of 39 to 61; "5.5" becomes 55 and
				// turns green.
				int bgValue = (int) (Float.parseFloat(bg) * 10);
				if (bgValue < 39 || bgValue > 61) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (bgValue == 39 || bgValue == 61) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_pg: {
			String pg = view.getText().toString();
			if (!TextUtils.isEmpty(pg) && !".".equals(pg)) {
				int pgValue = (int) (Float.parseFloat(pg) * 10);
				if (pgValue < 39 || pgValue > 78) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (pgValue == 39 || pgValue == 78) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_cc: {
			String cc = view.getText().toString();
			if (!TextUtils.isEmpty(cc)) {
				int ccValue = Integer.parseInt(cc);
				if (ccValue < 10 || ccValue > 80) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (ccValue == 10 || ccValue == 80) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_wt: {
			String wt = view.getText().toString();
			if (!TextUtils.isEmpty(wt)) {
				int wtValue = Integer.parseInt(wt);
				if (wtValue < 25 || wtValue > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (wtValue == 25 || wtValue == 100) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		}
	}

	/**
	 * Nothing is done before or after a change; all colouring happens in onTextChanged.
	 */
	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
}
