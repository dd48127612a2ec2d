/*
 * Shows the current user's daily work items in a list fed by a CursorLoader over the daily-work
 * content URI. The loader starts in onActivityCreated and is loaded again whenever onDataChanged
 * receives a "new_data" intent. Each finished cursor is swapped into the adapter, which formats
 * each row's name and minute-of-day times.
 */
package com.selvezo.enurse.view;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.selvezo.common.util.LoaderHack;
import com.selvezo.enurse.R;
import com.selvezo.enurse.provider.DailyWorkTable;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.util.DbUtils;

import java.util.Locale;

public class DailyWorkFragment extends PagerFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private DailyWorkAdapter dailyWorkAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // forceLoad on the returned loader starts a query now; onDataChanged repeats the same call
        // with loader id 0.
        LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_work, container, false);
        ListView dailyWorkListView = (ListView) view.findViewById(R.id.lv_daily_work);
        // The adapter starts with no cursor, so rows appear only once onLoadFinished swaps one in.
        dailyWorkAdapter = new DailyWorkAdapter(getActivity());
        dailyWorkListView.setAdapter(dailyWorkAdapter);
        dailyWorkListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDataChanged(Intent intent, boolean selected) {
        String action = intent.getAction();
        // Other actions are ignored, as is the selected flag.
        if ("new_data".equals(action)) {
            LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        // Rows with status 100 or above are excluded, and the selection then passes through
        // DbUtils.withAppendedUserId.
        String where = "status<100";
        where = DbUtils.withAppendedUserId(context, where);
        return new CursorLoader(context, InternalProvider.URI_DAILY_WORK,
                null, where, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; cursors delivered by the loader stay
        // under the loader manager's control.
        dailyWorkAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        dailyWorkAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private static class DailyWorkAdapter extends ResourceCursorAdapter {

        public DailyWorkAdapter(Context context) {
            // The false flag turns off auto-requery, so fresh data arrives only as new cursors
            // from the loader.
            super(context, R.layout.daily_work_item, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView workView = (TextView) view.findViewById(R.id.t_work);
            TextView timeView = (TextView) view.findViewById(R.id.t_time);

            String work = cursor.getString(DailyWorkTable.Projection.IDX_NAME);
            // begin and end times are minutes of the day
            int beginTime = cursor.getInt(DailyWorkTable.Projection.IDX_BEGIN_TIME);
            int endTime = cursor.getInt(DailyWorkTable.Projection.IDX_END_TIME);
            // Minute-of-day values split into hours and minutes, e.g. 510 and 1050 give "08:30 -
            // 17:30".
            String time = String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                    beginTime / 60, beginTime % 60, endTime / 60, endTime % 60);

            workView.setText(work);
            timeView.setText(time);

        }
    }

}
