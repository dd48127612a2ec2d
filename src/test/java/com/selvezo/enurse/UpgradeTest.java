/*
 * Tests the app's upgrade check by capturing the WorkerService intent that either LoginActivity or
 * the settings entry "update" starts, then running that service under Robolectric until it stops
 * itself. Afterwards the tests look at toasts and started activities. The stub server from
 * AppTestBase decides the outcome: it can report a higher latest version code, or be stopped so
 * that the check fails. A check from app start stays silent when nothing is newer, while a check
 * from settings answers the user with a toast either way.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selvezo.enurse.service.WorkerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The upgrade check (WorkerService UPGRADE through Upgrade). */
public class UpgradeTest extends AppTestBase {

    /** The check LoginActivity starts on every start of the app. */
    private Intent checkFromStart() {
        // setup() runs the activity's lifecycle up to resume, and the intent it started is then
        // taken back through nextStartedService.
        Robolectric.buildActivity(LoginActivity.class).setup();
        return nextStartedService();
    }

    /** The check the settings entry "update" starts. */
    private Intent checkFromSettings() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        Preference update = settings.findPreference("update");
        // Passing the preference screen makes the click go through the same handling as a tap on
        // the entry.
        update.performClick(settings.getPreferenceScreen());
        return nextStartedService();
    }

    /** Runs the service as the host does, until it has handled the intent. */
    private void run(Intent intent) {
        assertEquals(WorkerService.ACTION_UPGRADE, intent.getAction());
        // The service is created and then given start id 1 with no flags, as for a first start by
        // the system.
        ServiceController<WorkerService> service = Robolectric.buildService(WorkerService.class, intent).create()
                .startCommand(0, 1);
        // Handling ends with the service stopping itself, so that is the signal the test waits for
        // before asserting.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Runs whatever the service posted to the main thread, such as toasts or activity starts,
        // before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noNewerVersionPassesSilently() {
        run(checkFromStart());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsDownloadedAndOffered() throws Exception {
        // A latest version code of 2 makes the server report a newer build than the installed one.
        server.setLatestVersionCode(2);
        run(checkFromStart());

        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file the install intent points at must equal, byte for byte, the APK the stub server
        // serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "server", "enurse-2.apk")), Files.readAllBytes(apk.toPath()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void forcedCheckTellsTheUser() {
        // Unlike the check from start, a check from settings reports the up-to-date case with a
        // toast.
        run(checkFromSettings());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // With the server gone, the next check fails, which is also toasted, and no install
        // activity may be started.
        server.stop();
        run(checkFromSettings());
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
