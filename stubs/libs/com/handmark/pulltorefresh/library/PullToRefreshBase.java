/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of Chris Banes'
 * Android-PullToRefresh (no jar of it is served): a layout holding one refreshable view. A drag
 * down while that view is at its top, longer than PULL_DISTANCE_DP, calls the OnRefreshListener
 * when the finger lifts; setRefreshing() does the same from code. No pull indicator is drawn.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** How far a finger must pull down, in dp, for a refresh. */
	static final int PULL_DISTANCE_DP = 64;

	private final T refreshableView;
	private final int touchSlop;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private boolean beingDragged;
	private float initialY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a drag down is a pull. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/** Enters the refreshing state and calls the listener, as a completed pull does. */
	public final void setRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	/** Ends the refreshing state, so the next pull refreshes again. */
	public final void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startPull(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture from the list once the finger has moved down past the slop.
			if (initialY >= 0 && event.getY() - initialY > touchSlop) {
				beingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			initialY = -1;
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch, e.g. below the last row.
			return startPull(event);
		case MotionEvent.ACTION_MOVE:
			if (initialY >= 0 && event.getY() - initialY > touchSlop) {
				beingDragged = true;
			}
			return initialY >= 0;
		case MotionEvent.ACTION_UP:
			boolean pulled = beingDragged
					&& event.getY() - initialY >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			initialY = -1;
			beingDragged = false;
			if (pulled) {
				setRefreshing();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			initialY = -1;
			beingDragged = false;
			return true;
		}
		return false;
	}

	private boolean startPull(MotionEvent event) {
		beingDragged = false;
		initialY = !refreshing && isReadyForPull() ? event.getY() : -1;
		return initialY >= 0;
	}
}
