/*
 * Checks the settings screen. Before each test it starts SettingsActivity, takes the
 * PreferenceFragment held in android.R.id.content and its "category_settings" group, and the tests
 * then tap entries as a user would with performClick. Each test reads the results back from three
 * places: the entries' summaries, the stored values from prefs(), and the intents or toasts that
 * follow. The entries in HIDDEN and an enabled server entry appear only after the version entry
 * has been tapped six times, so every test that needs them starts with tapVersion(6).
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.preference.PreferenceGroup;

import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen. */
public class SettingsTest extends AppTestBase {

    /**
     * These five keys are missing from the category until the sixth tap on version; the reveal
     * test checks each one by key and then the count.
     */
    private static final String[] HIDDEN = { "test_mode", "push_port", "app_mode", "ibeacon", "ibeacon_switch" };

    private PreferenceFragment settings;
    private PreferenceGroup category;

    @Before
    public void openSettings() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The fragment fills the activity's content view, so it is looked up by that id and not by
        // a tag.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        category = (PreferenceGroup) settings.findPreference("category_settings");
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private void tap(String key) {
        // performClick takes the screen that holds the entry; for an EditTextPreference this opens
        // its edit dialog, which edit() then drives.
        pref(key).performClick(settings.getPreferenceScreen());
    }

    private void tapVersion(int times) {
        for (int i = 0; i < times; i++)
            tap("version");
    }

    @Test
    public void versionSummaryAndSixTapsRevealHiddenEntries() {
        assertEquals("1.0", pref("version").getSummary());
        assertEquals(prefs().getServerUrl(), pref("server").getSummary());
        assertFalse(pref("server").isEnabled());
        // Taken before any tap, so the last check can see whether a later reveal added entries a
        // second time.
        int shown = category.getPreferenceCount();

        tapVersion(5);
        for (String key : HIDDEN)
            assertNull(key, category.findPreference(key));
        assertFalse(pref("server").isEnabled());

        // The sixth tap in total; the hidden entries and the enabled server entry appear only now.
        tapVersion(1);
        for (String key : HIDDEN)
            assertTrue(key, category.findPreference(key) != null);
        assertTrue(pref("server").isEnabled());
        assertEquals(String.valueOf(server.getPushPort()), pref("push_port").getSummary());

        // further taps add nothing twice
        tapVersion(6);
        // After 12 taps the category holds shown + 5 entries; a second reveal would have made it
        // shown + 10.
        assertEquals(shown + HIDDEN.length, category.getPreferenceCount());
    }

    /** Types into the entry's dialog and taps OK, as a user does. */
    private void edit(String key, String text) {
        tap(key);
        // The tap has just opened this entry's dialog, so the latest dialog is the one to confirm.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK dismisses the dialog; the stored value is read only after it has closed.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void serverAndPushPortAreValidated() {
        tapVersion(6);
        String server = prefs().getString(Prefs.PREF_SERVER, null);
        // The space in the host makes the value invalid, so the stored server stays as it was.
        edit("server", "bad host:8443");
        assertEquals(server, prefs().getString(Prefs.PREF_SERVER, null));
        edit("server", "service.example:9443");
        assertEquals("https://service.example:9443/icare", prefs().getServerUrl());
        assertEquals("https://service.example:9443/icare", pref("server").getSummary());

        // "50o1" has a letter o in it, so it is rejected and the port stays the test server's.
        edit("push_port", "50o1");
        assertEquals(this.server.getPushPort(), prefs().getPushPort());
        edit("push_port", "5001");
        assertEquals(5001, prefs().getPushPort());
        assertEquals("5001", pref("push_port").getSummary());
    }

    @Test
    public void appModeSummaryFollowsChoice() {
        tapVersion(6);
        String[] entries = app.getResources().getStringArray(R.array.app_mode_entries);
        // Before any choice the summary is entries[1]; after item 2 is clicked it is entries[2]
        // and the stored mode is 2, so the item index is the mode that is stored.
        assertEquals(entries[1], pref("app_mode").getSummary());

        tap("app_mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the list is shown, and a choice dismisses it, on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(dialog).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertEquals(entries[2], pref("app_mode").getSummary());
        assertEquals(2, prefs().getAppMode());
    }

    @Test
    public void helpUpdateAndIBeaconOpenTheirTargets() throws Exception {
        // Help opens the server URL plus /open/help in a browser, and the test fetches that page
        // to see it holds the help text.
        tap("help");
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(prefs().getServerUrl() + "/open/help", browser.getDataString());
        assertTrue(page(browser.getDataString()).contains("帮助"));

        // Update starts WorkerService with ACTION_UPGRADE and force=true instead of opening an
        // activity.
        tap("update");
        Intent upgrade = nextStartedService();
        assertEquals(WorkerService.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(WorkerService.ACTION_UPGRADE, upgrade.getAction());
        assertTrue(upgrade.getBooleanExtra("force", false));

        tapVersion(6);
        // The ibeacon entry exists only after the reveal, so it is tapped after the six version
        // taps.
        tap("ibeacon");
        assertEquals(IBeaconActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // no browser on the device
        shadowOf(app).checkActivities(true);
        // With checkActivities on, a view intent that nothing resolves fails to start, and the app
        // answers with the error_no_browser toast.
        tap("help");
        assertEquals(app.getString(R.string.error_no_browser), ShadowToast.getTextOfLatestToast());
    }
}
