/*
 * Checks, under Robolectric with native graphics, that the shared view controls draw with their
 * resources and report what the user does. Each test builds its control on a plain Activity that
 * the @Before method creates. It then either drives the control through clicks and listener calls,
 * or renders it to a bitmap and asserts on pixel colours. The calendar tests share the calls list:
 * the listener installed by calendar() records month changes, taps and long presses there, in the
 * order they happen. The drawing helpers either measure and lay out a view at an exact size and
 * draw it, or call the protected ViewGroup.drawChild through reflection so they can supply a
 * drawing time.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvezo.common.view.AnimationActionView;
import com.selvezo.common.view.PageIndicator;
import com.selvezo.common.view.TitledView;
import com.selvezo.common.view.cal.CalendarListener;
import com.selvezo.common.view.cal.CalendarView;
import com.selvezo.common.view.cal.CellInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The common controls draw with their resources and respond. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonViewsTest extends AppTestBase {

    private Activity host;
    /**
     * Filled only by the listener that calendar() installs; JUnit creates a new test object for
     * each method, so each test starts with an empty list, and a test clears it when it checks
     * only later events.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void host() {
        // setup() takes the activity through create, start and resume, so it has the theme and
        // resources the controls need for inflating and colouring.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The common code's fixed ids name the same resources as the app's generated R. */
    @Test
    public void everyFixedIdOfTheCommonCodeNamesThatResource() throws Exception {
        // Walks each nested resource class of the common library's R and loads the app's nested
        // class with the same simple name. Class.forName or getField throws if the app lacks the
        // class or a field, which fails the test.
        for (Class<?> type : com.selvezo.common.R.class.getClasses()) {
            Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (java.lang.reflect.Field fixed : type.getFields()) {
                Object value = generated.getField(fixed.getName()).get(null);
                String name = type.getSimpleName() + "." + fixed.getName();
                // Styleable entries are int arrays; assertEquals would compare them by reference,
                // so Arrays.equals compares their contents.
                if (value instanceof int[]) {
                    assertTrue(name, java.util.Arrays.equals((int[]) fixed.get(null), (int[]) value));
                } else {
                    assertEquals(name, fixed.get(null), value);
                }
            }
        }
    }

    @Test
    public void calendarMovesMonthsAndTellsTapsOnDaysOfTheShownMonth() {
        // calendar() sets the 15th of the given month and returns a calendar whose listener writes
        // into calls.
        CalendarView calendar = calendar(2024, Calendar.JANUARY);
        assertEquals("January 2024", month(calendar));
        calendar.findViewById(com.selvezo.common.R.id.btn_left).performClick();
        assertEquals("December 2023", month(calendar));
        calendar.findViewById(com.selvezo.common.R.id.btn_right).performClick();
        calendar.findViewById(com.selvezo.common.R.id.btn_right).performClick();
        assertEquals("February 2024", month(calendar));
        // The first entry comes from setDate inside calendar(), and each click adds one more;
        // months are zero-based Calendar values, so 0 is January and 11 is December.
        assertEquals("[month 2024/0, month 2023/11, month 2024/0, month 2024/1]", calls.toString());

        calls.clear();
        GridView grid = calendar.findViewById(com.selvezo.common.R.id.grid_cell);
        // Index of the cell for the 1st of the month: first - 1 is the last day of January, and
        // first + 9 is 10 February.
        int first = firstOfMonth(grid);
        // The expected list below holds no tap for the January cell, only for the 10th.
        grid.performItemClick(null, first - 1, first - 1);
        grid.performItemClick(null, first + 9, first + 9);
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, first + 9, first + 9));
        // A long press on a day of the next month is not handled.
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 41, 41));
        assertEquals("[tap 2024/1/10, long 2024/1/10]", calls.toString());
    }

    @Test
    public void calendarCellsDrawTheirStateWithTheCalendarResources() {
        CalendarView calendar = calendar(2024, Calendar.FEBRUARY);
        SparseArray<Object> visits = new SparseArray<>();
        // The keys put the zero-based month above the low 8 bits and the day in them: (1 << 8) |
        // 10 is 266, which is 10 February. The March 12 key must not mark 12 February, which sits
        // at first + 11.
        visits.put((1 << 8) | 10, "visit");
        visits.put((2 << 8) | 12, "next month");
        calendar.setUserData(visits);
        Calendar selected = Calendar.getInstance();
        selected.set(2024, Calendar.FEBRUARY, 14);
        calendar.updateSelectedItem(selected.getTime());
        GridView grid = calendar.findViewById(com.selvezo.common.R.id.grid_cell);
        int first = firstOfMonth(grid);

        // Compares fill colours, not drawables, because each getDrawable call can return a new
        // object.
        assertEquals(solid(com.selvezo.common.R.drawable.bg_cal_cell), solid(cell(grid, first)));
        assertEquals(solid(com.selvezo.common.R.drawable.bg_cal_cell_valued), solid(cell(grid, first + 9)));
        assertEquals(solid(com.selvezo.common.R.drawable.bg_cal_cell), solid(cell(grid, first + 11)));
        TextView day14 = cell(grid, first + 13);
        assertEquals("14", day14.getText().toString());
        // The selected day gets a plain ColorDrawable instead of the shaped cell background, so it
        // is cast differently from the other cells.
        assertEquals(host.getColor(com.selvezo.common.R.color.sky_blue), ((ColorDrawable) day14.getBackground()).getColor());
        TextView lastOfJanuary = cell(grid, first - 1);
        assertEquals("31", lastOfJanuary.getText().toString());
        // Days outside the shown month are told apart by their text colour, not their background.
        assertEquals(host.getColor(com.selvezo.common.R.color.dark_gray), lastOfJanuary.getCurrentTextColor());

        Calendar now = Calendar.getInstance();
        calendar.setDate(now);
        // setDate can shift where the month starts, so first is found again. For example, if the
        // month starts at position 3 and today is the 20th, the cell is 3 + 20 - 1 = 22.
        int today = firstOfMonth(grid) + now.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals(solid(com.selvezo.common.R.drawable.bg_cal_today), solid(cell(grid, today)));
    }

    @Test
    public void pageIndicatorMarksTheSelectedPageAndSpreadsTheLeftoverPixels() {
        PageIndicator indicator = new PageIndicator(host);
        // The second argument picks page 2, the third of four pages, as the one drawn in the
        // marking colour checked below.
        indicator.setTotalPages(4, 2);
        // 103 px for 4 pages: cells of 25 px, the 3 leftover go to the first cells, so page 2 starts at 52.
        Bitmap drawn = draw(indicator, 103, 10);
        // Pixels 51 and 52, and then 76 and 77, straddle the two edges of page 2's cell, so that
        // cell runs from 52 through 76.
        assertEquals(0xFFC6E2FF, drawn.getPixel(51, 5));
        assertEquals(0xFF009ACD, drawn.getPixel(52, 5));
        assertEquals(0xFF009ACD, drawn.getPixel(76, 5));
        assertEquals(0xFFC6E2FF, drawn.getPixel(77, 5));

        indicator.setTotalPages(0, 0);
        // With no pages, the pixel at 100 still shows the colour asserted for the selected page.
        assertEquals(0xFF009ACD, draw(indicator, 103, 10).getPixel(100, 5));
    }

    @Test
    public void titledViewDrawsItsBorderAndTitleInTheColoursOfItsAttributes() {
        // The attributes come from the app's R.attr and are passed as the set the constructor
        // reads: a 4 px red border and 20 px blue title text.
        TitledView titled = new TitledView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title_common, "Care")
                .addAttribute(R.attr.border_color, "#FFFF0000")
                .addAttribute(R.attr.width, "4px")
                .addAttribute(R.attr.text_color, "#FF0000FF")
                .addAttribute(R.attr.text_size, "20px")
                .build());
        Bitmap drawn = draw(titled, 200, 100);
        // Points 1 px inside the left, right and bottom edges, all within the 4 px border.
        assertEquals(Color.RED, drawn.getPixel(1, 60));
        assertEquals(Color.RED, drawn.getPixel(198, 60));
        assertEquals(Color.RED, drawn.getPixel(100, 99));
        // The top border breaks around the title, which is drawn in the text colour; both parts run
        // at the height where the sides begin.
        assertEquals(Color.RED, drawn.getPixel(20, 9));
        assertEquals(Color.RED, drawn.getPixel(180, 9));
        // The band from x 90 to 109 and y 5 to 15, around the title, holds no pure border red.
        assertFalse(has(drawn, 90, 110, 5, 16, Color.RED));
        boolean blue = false;
        // The title is anti-aliased, so any visible pixel that is strongly blue and low in red
        // counts as title text.
        for (int x = 70; x < 130; x++) {
            for (int y = 0; y < 25; y++) {
                int p = drawn.getPixel(x, y);
                blue |= Color.alpha(p) > 0 && Color.blue(p) > 200 && Color.red(p) < 60;
            }
        }
        assertTrue(blue);

        // Without attributes: a plain rectangle, 10 px, black.
        assertEquals(Color.BLACK, draw(new TitledView(host), 200, 100).getPixel(2, 50));
    }

    @Test
    public void animationActionViewFadesItsIconOverAndOverUntilStopped() throws Exception {
        // Inflated without a parent, the view is never attached to a window, so its animation only
        // moves through frame() with an explicit time.
        AnimationActionView action = (AnimationActionView) LayoutInflater.from(host)
                .inflate(com.selvezo.common.R.layout.action_messages, null);
        ImageView icon = action.findViewById(com.selvezo.common.R.id.i_action);
        // Unspecified specs let the layout take its own natural size before it is laid out.
        action.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        action.layout(0, 0, action.getMeasuredWidth(), action.getMeasuredHeight());
        // Before any animation the icon at (16, 16) is fully opaque; this pixel is the baseline
        // for the end of the test.
        int opaque = frame(action, icon, 0).getPixel(16, 16);
        assertEquals(0xFF, Color.alpha(opaque));

        action.startAnimation();
        // Kept so the test can later check that the same Animation object is reused for the next
        // round.
        Animation fade = icon.getAnimation();
        // The first drawn frame sets the animation's start time, so at 1000 it is still at full
        // opacity.
        assertEquals(0xFF, Color.alpha(frame(action, icon, 1000).getPixel(16, 16)));
        // 0.8 s in, the icon is at a fifth of its opacity; it comes back, the fade ends and starts again.
        assertEquals(0x33, Color.alpha(frame(action, icon, 1800).getPixel(16, 16)), 2);
        // Frames at 2200, 2600 and 3000 carry the animation past its end.
        for (long t = 2200; t <= 3000; t += 400) {
            frame(action, icon, t);
        }
        // The animation is still set on the icon but has not started, so it waits to run again
        // instead of being replaced.
        assertSame(fade, icon.getAnimation());
        assertFalse(fade.hasStarted());
        // This frame restarts it, so 4200 is again 0.8 s in, matching 1800 measured from 1000; the
        // delta of 2 allows for alpha rounding.
        frame(action, icon, 3400);
        assertEquals(0x33, Color.alpha(frame(action, icon, 4200).getPixel(16, 16)), 2);

        action.stopAnimation();
        assertNull(icon.getAnimation());
        // Once stopped, the animation is cleared and the icon draws exactly as it did before it
        // started.
        assertEquals(opaque, frame(action, icon, 5000).getPixel(16, 16));
    }

    /** Draws the control as its parent does at that drawing time: a detached view's own clock stands still. */
    private static Bitmap frame(ViewGroup parent, View child, long drawingTime) throws Exception {
        Bitmap b = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
        // drawChild is protected in ViewGroup, so it is reached through reflection and made
        // accessible.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // Passing drawingTime lets the child's animation compute its transform for that moment
        // instead of reading a clock.
        drawChild.invoke(parent, new Canvas(b), child, drawingTime);
        return b;
    }

    private CalendarView calendar(int year, int month) {
        CalendarView calendar = new CalendarView(host);
        // The listener is set before setDate, so the month report that setDate makes is recorded.
        calendar.setCalendarListener(new CalendarListener() {
            public void onMonthChanged(int y, int m) { calls.add("month " + y + "/" + m); }
            public void onItemClicked(int y, int m, int d, CellInfo cell) { calls.add("tap " + y + "/" + m + "/" + d); }
            public boolean onItemLongClicked(int y, int m, int d, CellInfo cell) {
                calls.add("long " + y + "/" + m + "/" + d);
                return true;
            }
        });
        Calendar c = Calendar.getInstance();
        // clear() resets every field, including the time of day, so only the year, month and day
        // 15 are set.
        c.clear();
        c.set(year, month, 15);
        calendar.setDate(c);
        return calendar;
    }

    private static String month(CalendarView calendar) {
        return ((TextView) calendar.findViewById(com.selvezo.common.R.id.t_month)).getText().toString();
    }

    private static int firstOfMonth(GridView grid) {
        int i = 0;
        // Positions before the 1st hold days of the previous month; the scan stops at the first
        // item inside the shown month.
        while (!((CellInfo) grid.getAdapter().getItem(i)).isWithinCurrentMonth()) {
            i++;
        }
        return i;
    }

    private static TextView cell(GridView grid, int position) {
        // A null convertView makes the adapter build a fresh cell that reflects its current data
        // and selection.
        return (TextView) grid.getAdapter().getView(position, null, grid);
    }

    private static int solid(TextView cell) {
        // Throws ClassCastException if the cell's background is not a GradientDrawable, as it is
        // for the selected day.
        return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
    }

    private int solid(int drawable) {
        return ((GradientDrawable) host.getDrawable(drawable)).getColor().getDefaultColor();
    }

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the given size, so pixel coordinates in the tests map directly onto
        // the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private static boolean has(Bitmap b, int x0, int x1, int y0, int y1, int colour) {
        // Scans the half-open box [x0, x1) by [y0, y1) and stops at the first pixel of exactly
        // that colour.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (b.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
