/*
 * Shows a senior's name, gender, age and picture in an inflated profile layout. Both constructor
 * paths call init, which fills the view fields that setSenior later writes. A null senior shows
 * dashes and the male default picture. The picture is a stored file named from the senior id, with
 * a default chosen by gender when the file cannot be loaded.
 */
package com.selvezo.enurse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.common.util.FileUtils;
import com.selvezo.common.util.Logger;
import com.selvezo.common.util.ThreadSafeDateFormat;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.enurse.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SeniorView extends LinearLayout {

	private static final ThreadSafeDateFormat FORMAT_AGE = new ThreadSafeDateFormat(
			"yyyy-MM-dd");

	private TextView nameText;
	private TextView genderText;
	private TextView ageText;
	private ImageView icon;

	public SeniorView(Context context) {
		super(context);
		init(context);
	}

	public SeniorView(Context context, AttributeSet attrs) {
		// Passes a defStyle of 0, so init runs once on either path.
		this(context, attrs, 0);
	}

	public SeniorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setSenior(SeniorInfo senior) {
		if (senior == null) {
			nameText.setText("-");
			genderText.setText("-");
			ageText.setText("-");
			icon.setImageResource(R.drawable.elderly_male);
		} else {
			nameText.setText(senior.getDisplayName());
			String gender = senior.getGender();
			// wording of gender
			if ("M".equalsIgnoreCase(gender)) {
				genderText.setText(R.string.male);
			} else {
				genderText.setText(R.string.female);
			}
			// age, computed from the year of birth
			String birthDate = senior.getBirthDate();
			// An empty date or one that fails to parse leaves the age text unchanged, so an older
			// value can remain when a view is reused.
			if (!TextUtils.isEmpty(birthDate)) {
				try {
					Date date = FORMAT_AGE.parse(birthDate);
					Calendar cal = Calendar.getInstance();
					int thisYear = cal.get(Calendar.YEAR);
					cal.setTime(date);
					int yearOfBirth = cal.get(Calendar.YEAR);
					// Only the years are subtracted, so a birth date anywhere in the previous
					// calendar year gives 1.
					ageText.setText(String.valueOf(thisYear - yearOfBirth));
				} catch (ParseException e) {
					Logger.e(e);
				}
			}
			// head image, falling back to a gender default
			Bitmap bitmap = FileUtils.loadImageFile(getContext(), "senior_"
					+ senior.getSeniorId() + ".png");
			if (bitmap == null) {
				if ("M".equalsIgnoreCase(gender)) {
					icon.setImageResource(R.drawable.elderly_male);
				} else {
					icon.setImageResource(R.drawable.elderly_female);
				}
			} else {
				icon.setImageBitmap(bitmap);

			}
		}
	}

	private void init(Context context) {
		// The layout is inflated into this view, so its children become this view's children.
		View view = View.inflate(context, R.layout.senior_profile, this);
		nameText = (TextView) view.findViewById(R.id.t_name);
		genderText = (TextView) view.findViewById(R.id.t_gender);
		ageText = (TextView) view.findViewById(R.id.t_age);
		icon = (ImageView) view.findViewById(R.id.i_icon);
	}
}
