package com.selvezo.enurse.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.selvezo.enurse.R;

/**
 * Countdown ring. It redraws itself every 500 ms while running; once overtime, run() toggles the
 * text so it blinks.
 */
public class CircleTimerView extends View implements Runnable {

	/**
	 * Shared by all instances; only the moving dot uses it.
	 */
	private static final Paint PAINT_FILL = new Paint();
	private static final int COLOR_COMPLETE = 0xFF00FF00;
	private static final int COLOR_REMAINDER = 0xFF0000FF;
	private static final int COLOR_WORKING = 0xFFFF0000;

	static {
		PAINT_FILL.setAntiAlias(true);
		PAINT_FILL.setStyle(Style.FILL);
		PAINT_FILL.setColor(0xFFFF0000);
	}

	private RectF arcRect = new RectF();

	private Paint paintCircle = new Paint();

	private Paint paintText = new Paint();

	private float strokeSize;

	private float markerStrokeSize;

	private float screenDensity;

	private float radiusOffset;

	private float dotRadius;

	private float maxFontSize;

	/**
	 * -1 means stopped, and onDraw then draws a plain ring.
	 */
	private long startTime = -1;

	private long duration;

	private long currentTime;

	private long offset;

	// 0.85 * duration
	private float deviationRate = 0.85f;

	private static final float TEXT_SIZE_TO_WIDTH_RATIO = 0.9f;

	private int textHeight;

	// helper
	private char[] text = new char[] { '0', ':', '0', '0', ':', '0', '0' };

	private boolean visible = true;

	private boolean blinking;

	public CircleTimerView(Context context) {
		this(context, null);
	}

	public CircleTimerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleTimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources resources = context.getResources();
		strokeSize = resources.getDimension(R.dimen.circletimer_circle_size);
		float dotSize = resources.getDimension(R.dimen.circletimer_dot_size);
		markerStrokeSize = resources
				.getDimension(R.dimen.circletimer_marker_size);
		maxFontSize = resources.getDimension(R.dimen.max_font_size);
		// The largest stroke or dot size, kept clear of the edge so nothing is clipped.
		radiusOffset = Math.max(strokeSize,
				Math.max(dotSize, markerStrokeSize));
		screenDensity = resources.getDisplayMetrics().density;
		dotRadius = dotSize / 2;

		// circle paint
		paintCircle.setAntiAlias(true);
		paintCircle.setStyle(Style.STROKE);

		// use external ttf
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/LED.ttf");

		// text paint
		paintText.setAntiAlias(true);
		paintText.setStyle(Style.STROKE);
		paintText.setTextAlign(Align.CENTER);
		paintText.setTypeface(face);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources res = getContext().getResources();
		Configuration config = res.getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Forces a square: portrait uses the width spec for both sides, landscape the height
			// spec.
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Resources res = getContext().getResources();
		Configuration config = res.getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			super.onSizeChanged(w, w, oldw, oldh);
		} else {
			super.onSizeChanged(h, h, oldw, oldh);
		}
		// The font is fitted to the widest sample string each time the size changes.
		textHeight = resizeText("0:00:00");
	}

	@Override
	public void onDraw(Canvas canvas) {

		int xc = getWidth() / 2 + 1;
		int yc = getHeight() / 2;
		paintCircle.setStrokeWidth(strokeSize);

		// the circle radius
		float radius = Math.min(xc, yc) - radiusOffset;

		if (startTime == -1) {
			paintCircle.setColor(COLOR_REMAINDER);
			canvas.drawCircle(xc, yc, radius, paintCircle);
		} else {

			// elapsed time
			currentTime = SystemClock.elapsedRealtime() - startTime + offset;
			int remainderTime = (int) (duration - currentTime);

			// remainder percent
			float complete = (float) currentTime / duration;
			float remainder = 1 - complete;

			// 护理中完成率>85%，完成计时改为绿色
			if (complete > deviationRate) {
				paintCircle.setColor(COLOR_COMPLETE);
			} else {
				paintCircle.setColor(COLOR_WORKING);
			}

			// draw text first as arc may be covered partially
			if (visible) {
				if (remainderTime < 0) {
					text[0] = '0';
					text[2] = '0';
					text[3] = '0';
					text[5] = '0';
					text[6] = '0';
				} else {
					// Hours keep one digit (% 10). For example, 3,723,000 ms shows "1:02:03".
					int hour = remainderTime / (3600 * 1000) % 10 + '0';
					int min = remainderTime % (3600 * 1000) / (60 * 1000);
					int sec = remainderTime % (60 * 1000) / 1000;

					int minHigh = min / 10 + '0';
					int minLow = min % 10 + '0';
					int secHigh = sec / 10 + '0';
					int secLow = sec % 10 + '0';

					text[0] = (char) hour;
					text[2] = (char) minHigh;
					text[3] = (char) minLow;
					text[5] = (char) secHigh;
					text[6] = (char) secLow;
				}

				canvas.drawText(text, 0, 7, xc, textHeight / 2 + yc, paintText);
			}

			if (remainderTime < 0) {
				// overtime o_O
				canvas.drawCircle(xc, yc, radius, paintCircle);

				// draw the red moving dot
				drawRedDot(canvas, 0, xc, yc, radius);

				// The flag stops run() being posted twice, which would double the blink rate.
				if (!blinking) {
					blinking = true;
					postDelayed(this, 500);
				}

				// Reposting stops on its own after stop(), because the next draw sees startTime ==
				// -1.
				postInvalidateDelayed(500);
			} else {
				arcRect.top = yc - radius;
				arcRect.bottom = yc + radius;
				arcRect.left = xc - radius;
				arcRect.right = xc + radius;

				// draw the elapsed arc
				canvas.drawArc(arcRect, 270, -360 * complete, false, paintCircle);

				// draw the remainder arc
				paintCircle.setStrokeWidth(strokeSize);
				paintCircle.setColor(COLOR_REMAINDER);

				// The elapsed arc runs counter-clockwise from the top and the remainder clockwise,
				// so together they close the ring.
				canvas.drawArc(arcRect, 270, 360 * remainder, false,
						paintCircle);

				// draw the marker arc
				paintCircle.setStrokeWidth(markerStrokeSize);

				// The sweep is 360 * density / (pi * r) degrees, which gives an arc 2 * density
				// pixels long at any radius.
				canvas.drawArc(arcRect, 270, (float) (360 / (Math.PI * radius)) * screenDensity, false, paintCircle);

				// draw the red moving dot
				drawRedDot(canvas, complete, xc, yc, radius);
				
				postInvalidateDelayed(500);
			}
		}
	}

	@Override
	public void run() {
		// Reposts itself until stop() removes it; the next timed redraw shows the toggled state.
		visible = !visible;
		postDelayed(this, 500);
	}

	public void start(long duration, long offset, float deviationRate) {
		this.duration = duration;
		this.offset = offset;
		this.currentTime = offset;
		this.deviationRate = deviationRate;
		startTime = SystemClock.elapsedRealtime();
		// refresh
		invalidate();
	}

	public void stop() {
		// Does not invalidate; clearing blinking lets a later overtime start the blink again.
		startTime = -1;
		offset = 0;
		// ensure visible
		visible = true;
		removeCallbacks(this);
		blinking = false;
	}
	
	private void drawRedDot(Canvas canvas, float complete, int xCenter,
			int yCenter, float radius) {

		paintCircle.setColor(COLOR_WORKING);

		// 270 degrees is the top in screen coordinates, and the angle moves counter-clockwise as
		// complete grows, matching the end of the elapsed arc.
		float startAngle = 270 + -360 * complete;
		double drawLocationX = xCenter
				+ radius * Math.cos(Math.toRadians(startAngle));
		double drawLocationY = yCenter
				+ radius * Math.sin(Math.toRadians(startAngle));

		float x = (float) drawLocationX;
		float y = (float) drawLocationY;

		canvas.drawCircle(x, y, dotRadius, PAINT_FILL);
	}

	private int resizeText(String text) {
		// This determines the size of the text by making sure that the
		// text is sized to fit within the inner radius of the widget. It does
		// this by measuring the length of the hypotenuse of the triangle formed
		// by extending a chord bisecting the circle and splitting this chord
		// splitting the angle of the bisection in half, where one side is the
		// distance from the midpoint of the chord to the midpoint of the
		// circle, and the other is the maximum allowed radius for the text.
		// A little algebra gives us the following relationship:
		// (max text size)^2 = (full circle radius)^2 + (distance to center)^2
		//
		// Having done this, it is just a matter of finding the size of text
		// that gives a total size that is within this range.
		final int availableSpace = getWidth() - (int) (4 * radiusOffset + 0.5f);

		Rect rect;

		if (availableSpace > 0) {
			// 0.9 * space squared limits the text diagonal to about 0.95 of the space.
			float lengthSquare = TEXT_SIZE_TO_WIDTH_RATIO * availableSpace
					* availableSpace;

			paintText.setTextSize(maxFontSize);
			float width = paintText.measureText(text);
			float height = paintText.getTextSize();
			float textDiagonalSquare = width * width + height * height;

			while (textDiagonalSquare > lengthSquare) {
				// Scaling by the square-root ratio times 0.99 lands below the limit, so the loop
				// ends.
				float newTextSize = (float) Math.sqrt(lengthSquare
						/ textDiagonalSquare) * 0.99f;
				newTextSize *= paintText.getTextSize();
				paintText.setTextSize(newTextSize);
			
				width = paintText.measureText(text);
				height = paintText.getTextSize();
				textDiagonalSquare = width * width + height * height;
			}

			rect = new Rect();
			paintText.getTextBounds("0", 0, 1, rect);
		} else {
			rect = new Rect(0, 0, 0, 0);
		}
		return rect.height();
	}
}
