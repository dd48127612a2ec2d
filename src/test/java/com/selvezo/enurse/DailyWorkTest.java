/*
 * Sets the app mode preference to "0", logs in, and checks that the main screen's daily work list
 * fills with four rows. It reads the work name and the time span from the first and last rows.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The daily work page (institute mode) shows the domain's routine for the day. */
public class DailyWorkTest extends AppTestBase {

    @Test
    public void dailyWorkPageListsTodaysRoutine() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "0").commit();
        MainActivity main = loginToMain("zhangsan", "123456");
        ListView list = main.findViewById(R.id.lv_daily_work);
        // The list fills later than login returns, so the test waits for its count before reading
        // rows.
        waitFor(() -> list.getCount() == 4);
        assertEquals("晨间护理", text(list, 0, R.id.t_work));
        assertEquals("08:00 - 08:30", text(list, 0, R.id.t_time));
        assertEquals("晚间查房", text(list, 3, R.id.t_work));
        assertEquals("20:00 - 20:30", text(list, 3, R.id.t_time));
    }

    private static String text(ListView list, int position, int id) {
        // Builds each row straight from the adapter with no recycled view, so it works without any
        // layout.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
