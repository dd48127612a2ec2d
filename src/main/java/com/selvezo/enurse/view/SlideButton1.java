package com.selvezo.enurse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.selvezo.enurse.R;

/**
 * The slide control of the task page. A slide to the right end calls handleSlide once; when the
 * finger lifts, the thumb goes back to the start and the control is ready again. The gesture is
 * kept from the enclosing ViewPager.
 */
public class SlideButton1 extends SliderButton implements SliderButton.CloseHandler {

	private SlideButtonListener listener;

	/**
	 * Set by a completed slide; the thumb goes back once the gesture ends.
	 */
	private boolean slid;

	public SlideButton1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSourceId(R.drawable.ic_btn_right);
		changeResourcesId(R.drawable.ic_btn_right, false);
		setCloseHandler(this);
	}

	public void setSlideButtonListener(SlideButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClose() {
		slid = true;
		if (listener != null) {
			listener.handleSlide();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		boolean result = super.dispatchTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (slid && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			slid = false;
			// Moves the thumb back to the start and re-arms onClose.
			onAnimationEnd(null);
		}
		return result;
	}
}
