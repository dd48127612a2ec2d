/*
 * Hosts the app's pages in a ViewPager and relays data changes to them. onCreate chooses the page
 * set from the app mode stored in Prefs, keeps every page attached and registers one receiver for
 * four actions. The static refresh, connectionLost and signIn methods broadcast only within the
 * package. The receiver finishes on logout, forwards new-data intents to every added page and
 * tracks a connection-lost flag that the title shows. Intents that arrive through onNewIntent are
 * forwarded the same way. The inner adapter adds pages in one batched fragment transaction and
 * reuses pages that the FragmentManager restored.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selvezo.common.alarm.AlarmService;
import com.selvezo.common.util.BugReportTask;
import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.view.DailyWorkFragment;
import com.selvezo.enurse.view.DataFragment;
import com.selvezo.enurse.view.NightWatchFragment;
import com.selvezo.enurse.view.NightWatchHistoryFragment;
import com.selvezo.enurse.view.PagerFragment;
import com.selvezo.enurse.view.ServiceFragment;
import com.selvezo.enurse.view.TaskFragment;
import com.selvezo.enurse.view.WorkerGrabFragment;

/**
 * The main screen: the pages of the app mode in a ViewPager. Tags and the broadcasts below reach
 * every attached page through onDataChanged.
 */
public class MainActivity extends Activity {

    /**
     * The pages test this exact action.
     */
    public static final String ACTION_NEW_DATA = "new_data";
    public static final String ACTION_CONNECTION_LOST = "com.selvezo.enurse.CONNECTION_LOST";
    public static final String ACTION_SIGN_IN = "com.selvezo.enurse.SIGN_IN";

    private ViewPager pager;
    private PagerFragment[] pages;
    /**
     * Set by a connection-lost broadcast and cleared by the next new-data one; updateTitle appends
     * the notice while it is true.
     */
    private boolean connectionLost;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Logout ends the screen at once, before the title is touched.
            if (WatchDogReceiver.ACTION_LOGOUT.equals(action)) {
                finish();
                return;
            }
            // Any new-data broadcast clears the lost flag before the pages are told.
            if (ACTION_NEW_DATA.equals(action)) {
                connectionLost = false;
                forward(intent);
            } else if (ACTION_CONNECTION_LOST.equals(action)) {
                connectionLost = true;
            }
            // Sign-in reaches only this title refresh, which rereads the on-duty preference;
            // new-data and connection-lost broadcasts also end here.
            updateTitle();
        }
    };

    /**
     * Callable from any thread, also while no MainActivity runs: it only broadcasts.
     */
    public static void refresh(Context context) {
        // setPackage limits delivery to receivers within this app.
        context.sendBroadcast(new Intent(ACTION_NEW_DATA).setPackage(context.getPackageName()));
    }

    public static void connectionLost(Context context) {
        context.sendBroadcast(new Intent(ACTION_CONNECTION_LOST).setPackage(context.getPackageName()));
    }

    public static void signIn(Context context) {
        context.sendBroadcast(new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);

        // The mode sets the pages and their order; any value other than INSTITUTE and NIGHT_WATCH
        // gets the four-page set, and DataFragment comes last in every mode.
        switch (Prefs.getInstance(this).getAppMode()) {
        case Prefs.INSTITUTE:
            pages = new PagerFragment[] { new TaskFragment(), new DailyWorkFragment(), new DataFragment() };
            break;
        case Prefs.NIGHT_WATCH:
            pages = new PagerFragment[] { new NightWatchFragment(), new NightWatchHistoryFragment(),
                    new DataFragment() };
            break;
        default:
            pages = new PagerFragment[] { new TaskFragment(), new ServiceFragment(), new WorkerGrabFragment(),
                    new DataFragment() };
            break;
        }
        // Every page stays attached, since tags and beacons reach pages that are not on top.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new PageAdapter());

        IntentFilter filter = new IntentFilter(ACTION_NEW_DATA);
        filter.addAction(ACTION_CONNECTION_LOST);
        filter.addAction(ACTION_SIGN_IN);
        filter.addAction(WatchDogReceiver.ACTION_LOGOUT);
        // Registered here and unregistered in onDestroy, so broadcasts arrive for as long as the
        // screen exists, also while it is in the background.
        registerReceiver(receiver, filter);
        updateTitle();
    }

    /** Every way of dismissing AlarmActivity opens this screen, which ends the alarm's sound. */
    @Override
    protected void onResume() {
        super.onResume();
        AlarmService.stopAlarm(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running screen is forwarded like a new-data broadcast, but it
        // leaves the connection flag and the title unchanged.
        forward(intent);
    }

    private void forward(Intent intent) {
        // Pages the adapter has not yet added are skipped, and each added page learns whether it
        // is the one shown. Example: with current item 1, page 1 gets true and pages 0 and 2 get
        // false.
        int current = pager.getCurrentItem();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].isAdded()) {
                pages[i].onDataChanged(intent, i == current);
            }
        }
    }

    private void updateTitle() {
        // Only a stored value of exactly 1 counts as on duty; a missing value defaults to 0, which
        // means off duty.
        int onDuty = Prefs.getInstance(this).getUserInt(Prefs.PREF_ON_DUTY, 0);
        String title = getString(R.string.main_title, getString(R.string.app_name),
                getString(onDuty == 1 ? R.string.main_on_duty : R.string.main_off_duty));
        if (connectionLost) {
            // The same two-part format nests: the finished title becomes the first part and the
            // lost notice the second.
            title = getString(R.string.main_title, title, getString(R.string.main_connection_lost));
        }
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_history:
            startActivity(new Intent(this, HistoryActivity.class));
            return true;
        case R.id.menu_performance:
            startActivity(new Intent(this, PerformanceActivity.class));
            return true;
        case R.id.menu_pay:
            startActivity(new Intent(this, WorkerPayActivity.class));
            return true;
        case R.id.menu_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case R.id.menu_report_bug:
            new BugReportTask(this, true, true).execute(Prefs.getInstance(this).getServerUrl(), "");
            return true;
        case R.id.menu_logout:
            // Other receivers of the logout action hear of it too; finish follows directly,
            // without waiting for this screen's own receiver.
            sendBroadcast(new Intent(WatchDogReceiver.ACTION_LOGOUT));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds each page once, under a tag, and keeps it: after re-creation the FragmentManager's
     * restored page takes the place of the new one.
     */
    private class PageAdapter extends PagerAdapter {

        /**
         * Opened lazily by instantiateItem and committed in finishUpdate, so every page added
         * during one pager update goes in a single transaction.
         */
        private FragmentTransaction transaction;

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentManager fm = getFragmentManager();
            // The tag depends only on the page class, so a restored page is matched by its class;
            // no class appears twice in any mode's list above.
            String tag = "page:" + pages[position].getClass().getName();
            Fragment restored = fm.findFragmentByTag(tag);
            if (restored != null) {
                // The restored instance replaces the newly built one in pages, so forward reaches
                // the fragment that is actually attached.
                pages[position] = (PagerFragment) restored;
            } else {
                if (transaction == null) {
                    transaction = fm.beginTransaction();
                }
                transaction.add(container.getId(), pages[position], tag);
            }
            // Runs for new and restored task pages alike, so whichever instance ends up in pages
            // gets this pager.
            if (pages[position] instanceof TaskFragment) {
                ((TaskFragment) pages[position]).setViewPager(pager);
            }
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are never dropped: the off-screen limit keeps them all.
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // The commit goes through even after the state has been saved.
                // executePendingTransactions then attaches the fragments at once, and resetting
                // the field makes the next update open a new transaction.
                transaction.commitAllowingStateLoss();
                transaction = null;
                getFragmentManager().executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches a view by identity; until a fragment has created its view, getView
            // returns null and the page matches no view.
            return ((Fragment) object).getView() == view;
        }
    }
}
