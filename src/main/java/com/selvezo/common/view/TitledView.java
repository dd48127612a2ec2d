/*
 * Lays out children as a LinearLayout and draws a border around them. When a title is set, the top
 * edge is broken around the title, which is centered at the top. Without a title, a plain
 * rectangle outline is drawn. Sizes and colors are read once from the titledview attributes into
 * two Paints that onDraw reuses.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selvezo.common.R;

/**
 * View with a centered title in its top border.
 */

public class TitledView extends LinearLayout {
	private String title;
	private int borderWidth;
	private Paint paintBorder = new Paint();
	private Paint paintText = new Paint();
	private int textSize;
	
	public TitledView(Context context) {
		this(context, null, 0);
	}
	
	public TitledView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TitledView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.titledview, defStyle, 0);
		
		title = a.getString(R.styleable.titledview_title_common);
		// When the attribute is absent, the stroke is 10 pixels and the text size 30.
		borderWidth = (int)a.getDimension(R.styleable.titledview_width, 10f);
		int borderColor = a.getColor(R.styleable.titledview_border_color, Color.BLACK);
		int textColor = a.getColor(R.styleable.titledview_text_color, Color.BLACK);
		textSize = (int)a.getDimension(R.styleable.titledview_text_size, 30f);
		
		a.recycle();
		
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setAntiAlias(true);
		paintBorder.setStrokeWidth(borderWidth);
		paintBorder.setColor(borderColor);
		
		paintText.setStyle(Paint.Style.STROKE);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setColor(textColor);
		paintText.setTextSize(textSize);
		
		// A LinearLayout skips onDraw by default, so without this call no border would be drawn.
		setWillNotDraw(false);
	}
	
	@Override
 	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int wCanvas = canvas.getWidth();
		int hCanvas = canvas.getHeight();
		
		if (title != null) {
			// wText is half the measured title width, and hText is the y of the top edge, at half
			// the text size.
			int wText = ((int) paintText.measureText(title)) / 2;
			int hText = textSize / 2;
			int borderPartWidth = borderWidth / 2;
			int center = wCanvas / 2;
			// The top edge stops this many pixels short of each side of the text. With a 200-pixel
			// width and a 60-pixel title, the segments run 0 to 60 and 140 to 200.
			int titleGap = 10;
			
			// Top border is split around the title text
			canvas.drawLine(0, hText,
					center - wText - titleGap, hText, paintBorder);
			canvas.drawLine(center + wText + titleGap, hText, 
					wCanvas, hText, paintBorder);
			// The side and bottom lines are inset by half the stroke width, so the whole stroke
			// stays inside the canvas.
			canvas.drawLine(borderPartWidth, hText, 
					borderPartWidth, hCanvas, paintBorder);
			canvas.drawLine(0, hCanvas - borderPartWidth, 
					wCanvas, hCanvas - borderPartWidth, paintBorder);
			canvas.drawLine(wCanvas - borderPartWidth, hText, 
					wCanvas - borderPartWidth, hCanvas, paintBorder);
			// The text baseline sits at textSize, so the text straddles the top line at hText.
			canvas.drawText(title, center, textSize, paintText);
		} else {
			// The rectangle's stroke is centered on the canvas edges, so about half of it falls
			// outside the visible area.
			canvas.drawRect(0, 0, wCanvas, hCanvas, paintBorder);
		}
	}
}
