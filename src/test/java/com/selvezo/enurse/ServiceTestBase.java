package com.selvezo.enurse;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.selvezo.enurse.service.Connection;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.service.WorkerService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the app's services: Robolectric only records startService, so these tests
 * run the started service themselves, tell ActivityManager it runs, and destroy it at the end,
 * waiting for the push channel's threads so none outlives the test.
 */
public abstract class ServiceTestBase extends AppTestBase {

    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private final List<Class<?>> runningElsewhere = new ArrayList<>();
    private int startId;

    /** The next started service of this class and action; other started services are passed over. */
    protected Intent startedService(Class<?> type, String action) {
        while (true) {
            Intent intent = nextStartedService();
            if (intent.getComponent().getClassName().equals(type.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
    }

    /** Creates the service, hands it the intent and lists it as running. */
    protected <T extends Service> T run(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        running.add(controller);
        listRunning();
        controller.startCommand(0, ++startId);
        return controller.get();
    }

    /** WorkerService handles one intent, then is destroyed (its worker thread quits). */
    protected void handle(Intent intent) {
        Robolectric.buildIntentService(WorkerService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists a service as running that the test does not run (its work is not part of the test). */
    protected void listAsRunning(Class<? extends Service> type) {
        runningElsewhere.add(type);
        listRunning();
    }

    /** A further startService for a service that already runs. */
    protected void deliver(Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Destroys the service, as the system does after stopSelf or stopService. */
    protected void destroy(Service service) throws Exception {
        for (ServiceController<? extends Service> c : new ArrayList<>(running)) {
            if (c.get() == service) {
                running.remove(c);
                listRunning();
                c.destroy();
                if (service instanceof PushService) {
                    awaitPushThreads((PushService) service);
                }
            }
        }
    }

    @After
    public void destroyServices() throws Exception {
        while (!running.isEmpty()) {
            destroy(running.get(running.size() - 1).get());
        }
    }

    /** Its handler thread has quit and the push connection's reader has ended. */
    private static void awaitPushThreads(PushService service) throws Exception {
        Looper looper = (Looper) field(PushService.class, "looper").get(service);
        looper.getThread().join(10000);
        ExecutorService reader = (ExecutorService) field(Connection.class, "EXECUTOR").get(null);
        reader.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listRunning() {
        List<Class<?>> types = new ArrayList<>(runningElsewhere);
        for (ServiceController<? extends Service> c : running) {
            types.add(c.get().getClass());
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> type : types) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            infos.add(info);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(infos);
    }

    /** The app's pending alarm for this action, or null. */
    protected ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Waits until the app has set an alarm for this action. */
    protected ScheduledAlarm awaitAlarm(String action) {
        waitFor(() -> alarm(action) != null);
        return alarm(action);
    }

    /** Lets the alarm go off now. */
    protected void fire(ScheduledAlarm alarm) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The column of the first row that matches, or null. */
    protected String value(Uri uri, String column, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** How many broadcasts of this action the app has sent so far. */
    protected int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }
}
