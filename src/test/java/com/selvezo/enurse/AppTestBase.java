package com.selvezo.enurse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.selvezo.common.util.HttpUtils;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.util.IBeaconDataObserver;
import com.selvezo.enurse.util.Prefs;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Every test runs the app under Robolectric against the server stand-in, started in-process on
 * free ports, to which the app's own settings (server, push_port) point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected App app;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps static state between tests: the app's singletons start afresh.
        setStatic(Prefs.class, "instance", null);
        ((List<?>) field(IBeaconDataObserver.class, "listeners").get(IBeaconDataObserver.getInstance())).clear();
        server = new StubServer();
        server.start(0, 0);
        app = (App) RuntimeEnvironment.getApplication();
        // Android creates the app's providers at its start; Robolectric only on first use.
        Robolectric.setupContentProvider(InternalProvider.class, "com.selvezo.enurse");
        // A device has an id; Robolectric's settings hold none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0c0ffee0a11d");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Prefs.PREF_SERVER, "localhost:" + server.getHttpsPort())
                .putString(Prefs.PREF_PUSH_PORT, String.valueOf(server.getPushPort()))
                .commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the app's AsyncTasks and loaders end (15 s at most) while the server and the provider
     * still exist. One that outlives its test crashes in the next, where the crash handlers of the
     * earlier App instances (each chains to the one before) make Prefs again for an old App.
     */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** Points the app at another server address ("localhost:1" reaches no server). */
    protected void setServer(String server) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.PREF_SERVER, server).commit();
    }

    protected Prefs prefs() {
        return Prefs.getInstance(app);
    }

    /** Runs the main looper until the condition holds; background work goes on in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or waits for one. */
    protected Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The next service the app started, or waits for one. */
    protected Intent nextStartedService() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    /** Logs in on the login form as a user does; returns the intent of the screen it opens. */
    protected Intent login(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_splash", false).commit();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent next;
        do {
            next = nextStartedActivity();
        } while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Logs in and starts the main screen with the pages of the app mode. */
    protected MainActivity loginToMain(String user, String password) {
        Intent intent = login(user, password);
        return start(MainActivity.class, intent);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page a browser gets at the URL (the server's TLS certificate trusted as the app trusts it). */
    protected String page(String url) throws IOException {
        HttpResponse response = HttpUtils.getHttpClient(app, url, false).execute(new HttpGet(url));
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
