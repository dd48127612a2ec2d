/*
 * A horizontal slide-to-close control: a FrameLayout whose height is fixed to the track bitmap and
 * which holds one image button created by setSourceId. Touches go straight to onTouchEvent and a
 * GestureDetector, which drags the button with the finger (onScroll), jumps it to the right end on
 * a long rightward fling, or, on release short of the end, starts a Timer whose ticks are posted
 * to the Handler to slide it back left. sliderBtnRect holds the button's left, top, right and
 * bottom and is updated before each layout call. Reaching the right zone calls the CloseHandler
 * once; closed is cleared only in resetBtnPos, run when a listened-to animation ends.
 */
package com.selvezo.enurse.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvezo.enurse.R;
import com.selvezo.enurse.util.BitmapHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SliderButton extends FrameLayout implements GestureDetector.OnGestureListener,
		Handler.Callback, Animation.AnimationListener {
	/**
	 * Minimum rightward travel, in pixels, between a fling's down and up points for the fling to
	 * close the slider.
	 */
	private static final int FLING_MIN_DISTANCE = 200;
	private static final int DIS_BUFFER = 80;
	private static final int SLIDER_MOVING = 1;
	private static final int SLIDER_FINISHED = 2;
	private ViewPager pager;
	private ImageView sliderBtn;
	/**
	 * Current button bounds as left, top, right, bottom; inRect reads them for hit tests and every
	 * move rewrites left and right.
	 */
	private int[] sliderBtnRect = new int[4];
	private boolean sliderSelected;
	private GestureDetector detector;
	/**
	 * Guards against calling onClose more than once; set when closing and cleared only by
	 * resetBtnPos.
	 */
	private boolean closed;
	/**
	 * When true, drags, flings and releases are ignored; setSourceId sets it and changeResourcesId
	 * sets it from its argument.
	 */
	private boolean disabled;
	private int height;
	private CloseHandler closeHandler;
	/**
	 * Created with no Looper argument, so it uses the constructing thread's looper; timer ticks
	 * posted here do their layout on that thread, not on the Timer thread.
	 */
	private final Handler handler = new Handler(this);
	private Timer motionTimer;

	public SliderButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SliderButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SliderButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		detector = new GestureDetector(context, this);
		Resources resources = this.getResources();
		Bitmap back = BitmapFactory.decodeResource(resources,
				R.drawable.slider_track);
		// The bitmap is decoded only to read its height, which onMeasure uses as this view's fixed
		// height.
		height = back.getHeight();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (sliderBtn != null) {
			int lt = 0;
			// Each layout puts the button at x 0, vertically centred: in a 120 px tall view with a
			// 60 px button, top is 30. This overrides any dragged position.
			int tp = (bottom - top - sliderBtn.getMeasuredHeight()) / 2;
			int rt = lt + sliderBtn.getMeasuredWidth();
			int bm = tp + sliderBtn.getMeasuredHeight();
			sliderBtnRect[0] = lt;
			sliderBtnRect[1] = tp;
			sliderBtnRect[2] = rt;
			sliderBtnRect[3] = bm;

			sliderBtn.layout(lt, tp, rt, bm);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the width from the parent's spec but forces the height to the track bitmap's.
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asking the ViewPager not to intercept keeps a horizontal drag on the slider from turning
		// into a page swipe; the event goes to this view's own handler, not to its child.
		if (pager != null) {
			pager.requestDisallowInterceptTouchEvent(true);
		}
		return onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (pager != null) {
			pager.requestDisallowInterceptTouchEvent(true);
		}
		return onTouchEvent(ev);
	}

	/**
	 * Handles the release of the slider button: closes when it is near the
	 * right end, otherwise moves it back.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pager != null) {
			pager.requestDisallowInterceptTouchEvent(true);
		}
		// GestureDetector reports an up that ends a tap or fling as handled (onSingleTapUp and
		// onFling both return true), so this branch covers release after a slower drag.
		if (!detector.onTouchEvent(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP && !disabled) {
				sliderSelected = false;
				
				int margin = BitmapHelper.dipToPixels(getResources(), R.dimen.slider_margin);
				// Closes when the button's left edge is within DIS_BUFFER of its rightmost
				// position. With a slider width of 1000, margin 20 and width 100, the rightmost
				// left edge is 880 and the threshold is 800.
				if(sliderBtnRect[0] >= getWidth() - margin - sliderBtn.getMeasuredWidth() - DIS_BUFFER){
					if (closeHandler != null && !closed) {
						closed = true;
						closeHandler.onClose();
					}
				} else { 	//if it is not closed, back to origin position continueslly.
					startMoving();
				}
			}
		}
		return true;
	}

	/**
	 * Moves the slider button back step by step on the timer messages.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SLIDER_MOVING:
			// Moves the button left by arg1 pixels, keeping its width and vertical bounds.
			sliderBtnRect[0] -= msg.arg1;
			sliderBtnRect[2] = sliderBtnRect[0] + sliderBtn.getMeasuredWidth();
			sliderBtn.layout(sliderBtnRect[0], sliderBtnRect[1],
					sliderBtnRect[2], sliderBtnRect[3]);
			break;
		case SLIDER_FINISHED:
			stopMoving();
			Resources resources = this.getResources();
			// The final tick snaps the button to the margin rather than relying on the stepped
			// moves to land there.
			sliderBtnRect[0] = BitmapHelper.dipToPixels(resources, R.dimen.slider_margin);
			sliderBtnRect[2] = sliderBtnRect[0] + sliderBtn.getMeasuredWidth();
			sliderBtn.layout(sliderBtnRect[0], sliderBtnRect[1],
					sliderBtnRect[2], sliderBtnRect[3]);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (inRect(e.getX(), e.getY(), sliderBtnRect)) {
			sliderSelected = true;
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!disabled) {
			if (inRect(e1.getX(), e1.getY(), sliderBtnRect)) {
				sliderSelected = true;
			}

			// A fling that starts off the button, or moves right 200 px or less, falls to the
			// return animation instead.
			if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && sliderSelected) {
				sliderSelected = false;

				// btn go right
				int margin = BitmapHelper.dipToPixels(getResources(), R.dimen.slider_margin);
				// Puts the button at its rightmost allowed left edge, margin pixels from the
				// right.
				sliderBtnRect[0] = getWidth() - margin - sliderBtn.getMeasuredWidth();
				sliderBtnRect[2] = sliderBtnRect[0]
						+ sliderBtn.getMeasuredWidth();
				sliderBtn.layout(sliderBtnRect[0], sliderBtnRect[1],
						sliderBtnRect[2], sliderBtnRect[3]);
				postInvalidate();

				if (closeHandler != null && !closed) {
					closed = true;
					closeHandler.onClose();
				}
			} else {  //if it is not closed, back to origin position continueslly.
				startMoving();
			}

		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * While the slider button is moved, it follows the touch point within
	 * the slider. Once it reaches the right end of the slider, a closing
	 * event is notified.
	 */@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!disabled) {
			if (inRect(e1.getX(), e1.getY(), sliderBtnRect) && !sliderSelected) {
				sliderSelected = true;
			}

			float x = e2.getX();
			float y = e2.getY();
			if (sliderSelected) {
				// A drag takes the button from a return animation still running.
				stopMoving();
				// Moves are applied only while the finger stays within the button's vertical band.
				if (y >= sliderBtnRect[1] && y <= sliderBtnRect[3]) {
					int margin = BitmapHelper.dipToPixels(getResources(), R.dimen.slider_margin);
					int btnWidth = sliderBtn.getMeasuredWidth();
					int btnHalfWidth = btnWidth / 2;
					//Ensures that the the selected point is into the valid slider valid motion scope. 
					if (x < margin + btnHalfWidth
							|| x > getWidth() - margin - btnHalfWidth) {
						// Do nothing
					} else {
						// Centres the button on the finger. With width 1000, margin 20 and button
						// 100, x must lie in 70..930; x 500 gives left 450, and closing begins
						// once left reaches 800, at x 850.
						sliderBtnRect[0] = (int) x - btnHalfWidth;
						sliderBtnRect[2] = sliderBtnRect[0] + btnWidth;
						sliderBtn.layout(sliderBtnRect[0], sliderBtnRect[1],
								sliderBtnRect[2], sliderBtnRect[3]);
					}
					postInvalidate();

					//If it is closed	: 
					if (sliderBtnRect[0] >= getWidth() - margin - btnWidth - DIS_BUFFER
							&& closeHandler != null && !closed) {
						closed = true;
						closeHandler.onClose();
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// This is the only place the button returns to the margin with closed cleared, so the
		// slider can close again.
		resetBtnPos();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	public void setCloseHandler(CloseHandler handler) {
		this.closeHandler = handler;
	}
	
	/**
	 * Swaps the button image and sets disabled; sliderBtn must already exist from setSourceId.
	 */
	public void changeResourcesId(int resourceId, boolean disable) {
		sliderBtn.setImageResource(resourceId);
		this.disabled = disable;
	}

	public void setSourceId(int sourceID) {

		// Only the first call has effect; later calls keep the existing image. The new button
		// starts disabled until changeResourcesId enables it.
		if (sliderBtn == null) {
			sliderBtn = new ImageView(getContext());
			sliderBtn.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			sliderBtn.setImageResource(sourceID);

			disabled = true;
			addView(sliderBtn);
		}
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
	}

	private void resetBtnPos() {
		Resources resources = this.getResources();
		sliderBtnRect[0] = BitmapHelper.dipToPixels(resources, R.dimen.slider_margin);
		sliderBtnRect[2] = sliderBtnRect[0] + sliderBtn.getMeasuredWidth();
		sliderBtn.layout(sliderBtnRect[0], sliderBtnRect[1], sliderBtnRect[2],
				sliderBtnRect[3]);

		closed = false;
	}

	/**
	 * Whether the point lies inside the rect given as left, top, right, bottom.
	 */
	private boolean inRect(float x, float y, int[] pos) {
		return x >= pos[0] && x <= pos[2] && y >= pos[1] && y <= pos[3];
	}

	private void startMoving() {
		// Any running return timer is cancelled first so only one MotionTask posts ticks.
		if (motionTimer != null) {
			motionTimer.cancel();
			motionTimer = null;
		}

		motionTimer = new Timer();
		MotionTask task = new MotionTask();
		// Ticks every 5 ms on the Timer thread, posting messages instead of touching views.
		motionTimer.schedule(task, 0, 5);
	}

	private void stopMoving() {
		if (motionTimer != null) {
			motionTimer.cancel();
			motionTimer = null;
		}
		// Ticks already posted are dropped too.
		handler.removeCallbacksAndMessages(null);
	}

	public interface CloseHandler {
		public void onClose();
	}

	/**
	 * Each run adds step to start and posts a move of about step pixels, then a finish message
	 * once start reaches totalStep. With left 400 and button width 100, totalX is 350 and step
	 * about 11.67; start, truncated to int, rises by 11 per tick, so 31 moves of 11 px come before
	 * the finish at tick 32. When totalX is zero or less, step is 1 and the first tick already
	 * finishes.
	 */
	private class MotionTask extends TimerTask {
		public static final int DRATION = 30;
		private int start = 0;
		private double totalX = sliderBtnRect[0]
				- sliderBtn.getMeasuredWidth() / 2;
		private double totalStep = totalX;
		private double step = Math.max(1, totalStep / DRATION);

		@Override
		public void run() {

			start += step;
			int x = (int) (totalX * step / totalStep);
			if (start >= totalStep) {
				handler.obtainMessage(SLIDER_FINISHED, x, -1, null)
						.sendToTarget();
			} else {
				handler.obtainMessage(SLIDER_MOVING, x, -1, null).sendToTarget();
			}
		}
		
	}
}
