package com.selvezo.enurse.listener;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selvezo.enurse.R;

/**
 * Colours a vital-sign field as it is typed: inside the range green, exactly on a bound wheat,
 * outside light red.
 */
public class TextChangeWatcher implements TextWatcher {
	private EditText view;
	private Context context;

	public TextChangeWatcher(Context context, EditText view) {
		this.context = context;
		this.view = view;
	}

	/**
	 * The field is chosen by view id; any other id leaves the colour unchanged.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Resources res = context.getResources();
		switch (view.getId()) {
		case R.id.edit_hb: {
			String hb = view.getText().toString();
			// Empty text keeps the last colour. Non-numeric text throws NumberFormatException from
			// parseInt.
			if (!TextUtils.isEmpty(hb)) {
				int hb2 = Integer.parseInt(hb);
				if (hb2 < 60 || hb2 > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (hb2 == 60 || hb2 == 100) {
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
				int bo2 = Integer.parseInt(bo);
				if (bo2 < 95 || bo2 > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (bo2 == 95 || bo2 == 100) {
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
				int sp2 = Integer.parseInt(sp);
				if (sp2 < 90 || sp2 > 140) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (sp2 == 90 || sp2 == 140) {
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
				int dp2 = Integer.parseInt(dp);
				if (dp2 < 60 || dp2 > 90) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (dp2 == 60 || dp2 == 90) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		case R.id.edit_bt: {
			String bt = view.getText().toString();
			// A lone "." is skipped like empty text, since Float.parseFloat cannot parse it.
			if (!TextUtils.isEmpty(bt) && !".".equals(bt)) {
				// Scaled by ten and truncated so one decimal compares as an int: 36.5 gives 365,
				// and 37.25 gives 372, which shows wheat.
				int bt2 = (int) (Float.parseFloat(bt) * 10);
				// Same banding as the other fields, with the bound values tested first.
				if (bt2 != 360 && bt2 != 372) {
					if (bt2 < 360 || bt2 > 372) {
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
				// Same tenfold scaling as bt, so the 39 and 61 bounds mean 3.9 and 6.1 as typed.
				int bg2 = (int) (Float.parseFloat(bg) * 10);
				if (bg2 < 39 || bg2 > 61) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (bg2 == 39 || bg2 == 61) {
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
				// Scaled by ten as well, so the bounds mean 3.9 and 7.8 as typed.
				int pg2 = (int) (Float.parseFloat(pg) * 10);
				if (pg2 < 39 || pg2 > 78) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (pg2 == 39 || pg2 == 78) {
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
				int cc2 = Integer.parseInt(cc);
				if (cc2 < 10 || cc2 > 80) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (cc2 == 10 || cc2 == 80) {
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
				int wt2 = Integer.parseInt(wt);
				if (wt2 < 25 || wt2 > 100) {
					view.setTextColor(res.getColor(R.color.light_red));
				} else if (wt2 == 25 || wt2 == 100) {
					view.setTextColor(res.getColor(R.color.wheat));
				} else {
					view.setTextColor(res.getColor(R.color.grass_green));
				}
			}
		}
			break;
		}
	}

	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
}
