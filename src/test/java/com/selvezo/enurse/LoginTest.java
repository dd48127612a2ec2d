/*
 * Tests LoginActivity from splash to form, the login against the test server, and what a login
 * leaves behind: preferences, the local task and reference tables read through DbUtils and
 * InternalProvider, and the services started. startLogin builds the activity and advances the main
 * looper past the splash fade. startedServices drains the started-service queue, so each call sees
 * only the starts made since the last one. tryLogin resets toasts before submitting the form, so
 * the text it returns belongs to that attempt. Error cases cover empty fields, refused accounts, a
 * required upgrade, no network, a stopped server and empty replies to the follow-up requests.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's start, logging in, and the login screen's links. */
public class LoginTest extends AppTestBase {

    private LoginActivity startLogin() {
        // setup runs create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the splash fades in for a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return login;
    }

    /** Services the app started so far, by class name (and action, if any). */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent i;
        // Each getNextStartedService call removes the intent it returns, so the queue is empty
        // when the loop ends.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            // The action follows the class name after one space, matching the strings the tests
            // build, such as PushService's name followed by its LOGIN action.
            started.add(i.getAction() == null ? cls : cls + " " + i.getAction());
        }
        return started;
    }

    @Test
    public void splashGivesWayToLoginForm() {
        // Only create has run, so the splash is showing and the form is still hidden.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity login = controller.get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login).getVisibility());

        controller.start().resume().visible();
        // Advancing the clock past the fade swaps the splash for the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, login.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertFalse(login.isFinishing());
        // every start checks silently for a newer version
        Intent upgrade = nextStartedService();
        assertEquals(WorkerService.ACTION_UPGRADE, upgrade.getAction());
        assertFalse(upgrade.getBooleanExtra("force", false));
    }

    @Test
    public void storedTicketSkipsToMainAndStartsPushAndBeaconServices() {
        // A stored ticket for account 101 counts as logged in, so the activity opens MainActivity
        // and finishes.
        prefs().setTicket("zhangsan", "a-ticket", 101);
        LoginActivity login = startLogin();

        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // LOGIN went through WatchDogReceiver (manifest receiver)
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(PushService.class.getName() + " com.selvezo.enurse.service.LOGIN"));
        assertTrue(started.toString(), started.contains(IBeaconPushService.class.getName()));
    }

    @Test
    public void beaconSwitchOffStartsOnlyPushService() {
        // The beacon switch is turned off before start, which must keep IBeaconPushService from
        // starting while PushService still gets LOGIN.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ibeacon_switch", false).commit();
        prefs().setTicket("zhangsan", "a-ticket", 101);
        startLogin();

        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(PushService.class.getName() + " com.selvezo.enurse.service.LOGIN"));
        assertFalse(started.toString(), started.contains(IBeaconPushService.class.getName()));
    }

    @Test
    public void userWithoutTicketSeesFormWithNameFilledIn() {
        prefs().setTicket("zhangsan", "a-ticket", 101);
        // Clearing the ticket keeps the stored user name, so the form can show it.
        prefs().setTicket(null, null, 0); // as a log out leaves it
        LoginActivity login = startLogin();

        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertEquals("zhangsan", ((EditText) login.findViewById(R.id.edit_email)).getText().toString());
        // Focus goes to the password field because the name is already filled in.
        assertTrue(login.findViewById(R.id.edit_password).hasFocus());
    }

    @Test
    public void linksOpenSettingsAndServerPages() throws Exception {
        LoginActivity login = startLogin();
        // The logo opens the settings screen.
        login.findViewById(R.id.i_logo).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // The links point at the test server, so the expected base URL uses its HTTPS port under
        // /icare.
        String url = "https://localhost:" + server.getHttpsPort() + "/icare";
        int[] links = { R.id.t_forgot_passwd, R.id.t_about_us, R.id.t_privacy, R.id.t_disclaimer };
        String[] urls = { url + "/consumer.html#open:reset_password", url + "/open/about_us?n=efamily&v=1",
                url + "/open/privacy_policy?n=efamily&v=1", url + "/open/disclaimer?n=efamily&v=1" };
        String[] titles = { "找回密码", "关于我们", "隐私政策", "免责声明" };
        // The three arrays are indexed together. Each link must fire ACTION_VIEW with exactly its
        // URL, and the page at that URL must contain its title.
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            Intent browser = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(urls[i], browser.getDataString());
            assertTrue(urls[i], page(browser.getDataString()).contains(titles[i]));
        }
    }

    @Test
    public void linkWithoutBrowserGivesMessage() {
        LoginActivity login = startLogin();
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
        // device without a browser.
        shadowOf(app).checkActivities(true);
        login.findViewById(R.id.t_about_us).performClick();
        assertEquals(app.getString(R.string.error_no_browser), ShadowToast.getTextOfLatestToast());
        // The failure shows a toast and leaves the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginStoresAccountAndServerDataAndOpensMain() {
        // login returns the intent started for MainActivity.
        Intent main = login("zhangsan", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        assertEquals("zhangsan", prefs().getUserName());
        assertEquals(101, prefs().getAccountId());
        assertTrue(prefs().getTicket().length() > 0);
        // Worker id 11 and domain id 1 come from the server's data for this account.
        assertEquals(11, prefs().getInt("KEY_WORKER_ID", 0));
        assertEquals(1, prefs().getInt("domain_id", 0));

        List<TaskInfo> tasks = DbUtils.getTasks(app, null, null);
        // The seven stored tasks are the ones the history test lists.
        assertEquals(7, tasks.size());
        TaskInfo t1001 = null;
        for (TaskInfo t : tasks)
            if (t.getId().equals("T1001"))
                t1001 = t;
        assertEquals("助浴", t1001.getContent());
        assertEquals("秀英", t1001.getSenior().getFirstName());
        assertEquals("助浴", t1001.getServiceType().getName());
        // A tag number maps to its senior, here senior 2.
        assertEquals(2, DbUtils.getSeniorByTag(app, "04a1b2c3d4e5f7").getSeniorId());
        // These counts are the seeded reference rows copied into the local provider.
        assertEquals(4, count(InternalProvider.URI_SENIOR));
        assertEquals(9, count(InternalProvider.URI_TAG));
        assertEquals(4, count(InternalProvider.URI_SERVICE_TYPE));
        assertEquals(4, count(InternalProvider.URI_DAILY_WORK));
        assertEquals(2, count(InternalProvider.URI_MESSAGE));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(PushService.class.getName() + " com.selvezo.enurse.service.LOGIN"));
    }

    private int count(Uri uri) {
        ContentResolver cr = app.getContentResolver();
        // The cursor is closed as the count is returned.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void emptyFieldsAndRefusedLoginsGiveTheirMessages() {
        LoginActivity login = startLogin();
        // An empty name is checked before the password, and focus moves to the field at fault.
        assertEquals(app.getString(R.string.error_no_email), tryLogin(login, "", ""));
        assertTrue(login.findViewById(R.id.edit_email).hasFocus());
        // A password of a single space counts as empty.
        assertEquals(app.getString(R.string.error_no_password), tryLogin(login, "zhangsan", " "));
        assertTrue(login.findViewById(R.id.edit_password).hasFocus());

        // Each kind of refused account gets its own message string.
        assertEquals(app.getString(R.string.error_login), tryLogin(login, "zhangsan", "654321"));
        assertEquals(app.getString(R.string.error_account_disabled), tryLogin(login, "wangwu", "123456"));
        assertEquals(app.getString(R.string.error_account_locked), tryLogin(login, "zhaoliu", "123456"));
        assertEquals(app.getString(R.string.error_invalid_role), tryLogin(login, "jiashu", "123456"));
        // Raising the server's minimum app version makes even valid credentials fail with the
        // upgrade message.
        server.setMinAppVersion("9.0");
        assertEquals(app.getString(R.string.error_upgrade_required), tryLogin(login, "zhangsan", "123456"));

        // every failure clears the password and stores nothing
        assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
        // After every failure no ticket is stored, the screen stays open, and the button is
        // enabled again for a retry.
        assertNull(prefs().getTicket());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void noNetworkOrNoServerGiveTheirMessages() {
        LoginActivity login = startLogin();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // A null active network means no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.error_no_network), tryLogin(login, "zhangsan", "123456"));

        shadowOf(cm).setActiveNetworkInfo(active);
        // With the server stopped, the request cannot connect.
        server.stop();
        assertEquals(app.getString(R.string.error_connection), tryLogin(login, "zhangsan", "123456"));
        assertNull(prefs().getTicket());
    }

    @Test
    public void noReplyToTheRequestsAfterTheLoginGivesTheirMessages() {
        LoginActivity login = startLogin();
        // An empty reply to the worker lookup gives the connection error, while an empty reply to
        // the task list gives the username error.
        server.setEmptyReplyTo("GET_WORKER_BY_USER_ID");
        assertEquals(app.getString(R.string.error_connection), tryLogin(login, "zhangsan", "123456"));
        server.setEmptyReplyTo("GET_NURSE_TASKS");
        assertEquals(app.getString(R.string.error_username), tryLogin(login, "zhangsan", "123456"));
        assertFalse(login.isFinishing());
    }

    /** Types into the form, taps the login button and returns the message shown. */
    private String tryLogin(LoginActivity login, String user, String password) {
        // Resetting toasts first lets the wait below see only this attempt's toast.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edit_email)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login runs asynchronously, and its first toast marks the end.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }
}
