/*
 * Base for pages that receive intents from their host through onDataChanged.
 */
package com.selvezo.enurse.view;

import android.app.Fragment;
import android.content.Intent;

public abstract class PagerFragment extends Fragment {
	public abstract void onDataChanged(Intent intent, boolean isSwitched);
}
