/*
 * Draws a bar cut into totalPages equal cells over a light background, and fills the cell at index
 * selectedPage in a darker color. Each setter stores its value and calls invalidate to redraw.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Helper view for indicating current page
 *
 */
public class PageIndicator extends View {
	private int totalPages = 1;
	private int selectedPage = 1;
	
	/**
	 * Static paints are shared by every indicator, so their colors apply to all instances.
	 */
	private static final Paint PAINT_BACKGROUND = new Paint();
	private static final Paint PAINT_SELECTED = new Paint();
	
	static {
		PAINT_BACKGROUND.setColor(0xFFC6E2FF);
		PAINT_BACKGROUND.setStyle(Paint.Style.FILL);
		PAINT_BACKGROUND.setAntiAlias(true);
		
		PAINT_SELECTED.setColor(0xFF009ACD);
		PAINT_SELECTED.setStyle(Paint.Style.FILL);
		PAINT_SELECTED.setAntiAlias(true);
	}
	
	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTotalPages(int totalPages, int selectedPage) {
		// Counts below 1 become 1, so onDraw never divides by zero. selectedPage is stored as
		// given.
		this.totalPages = totalPages < 1 ? 1 : totalPages;
		this.selectedPage = selectedPage;
		invalidate();
	}
	
	public void setSelectedPage(int selectedPage) {
		this.selectedPage = selectedPage;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = canvas.getWidth(), h = canvas.getHeight();
		// Pixels left over by integer division are not in any cell.
		int cell = w / totalPages;
		canvas.drawRect(0, 0, w, h, PAINT_BACKGROUND);
		// Spread the leftover pixels over the first cells
		int div = w - totalPages * cell;
		// Each cell before the selected one is shifted by one leftover pixel, capped at the
		// leftover count. With w=103 and 4 pages, cell is 25 and the leftover is 3. At index 1,
		// the offset is 1 and the fill spans 26 to 51.
		div = selectedPage < div ? selectedPage : div;
		int left = div + selectedPage * cell;
		canvas.drawRect(left, 0, left + cell, h, PAINT_SELECTED);
	}
}
