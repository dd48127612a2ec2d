/*
 * Shows the task history as a list in a fragment placed in the activity's content area. The
 * fragment starts loader 0 in onCreate and forces a load. The loader's result replaces the
 * adapter's data, and a reset empties it. The adapter itself is created in onViewCreated, after
 * the loader has been started.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.selvezo.common.util.LoaderHack;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.adapter.TaskListAdapter;
import com.selvezo.enurse.view.TaskInfoLoader;

import java.util.List;

public class HistoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(android.R.id.content, new HistoryFragment());
		transaction.commit();
	}
	
	public static class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<TaskInfo>> {
		
		private TaskListAdapter historyAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// forceLoad asks the loader for a fresh load right away.
			LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			Context context = getActivity();
			historyAdapter = new TaskListAdapter(context);
			setListAdapter(historyAdapter);
			setEmptyText(context.getText(R.string.no_tasks));
		}

		@Override
		public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
			Context context = getActivity();
			// Sorts by status ascending, then by begin time with the newest first within each
			// status.
			String orderBy = "status,begin_time DESC";
			return new TaskInfoLoader(context, null, orderBy, false);
		}

		@Override
		public void onLoadFinished(Loader<List<TaskInfo>> loader, List<TaskInfo> data) {
			historyAdapter.setData(data);
		}

		@Override
		public void onLoaderReset(Loader<List<TaskInfo>> loader) {
			// Empties the list when the loader's data is no longer valid.
			historyAdapter.clear();
		}
	}
}
