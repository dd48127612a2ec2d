package com.selvezo.enurse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The label beside the slide control of the task page.
 */
public class ShimmerTextView extends TextView {

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
