/*
 * Drives the data page of the main activity in app mode "1". A senior is identified from a tag
 * passed through TaskPageTest.tag, from a beacon, or from a request, and the page shows a confirm
 * panel. The readings are then typed in or received from a Bluetooth meter, coloured by range, and
 * sent after a confirmation dialog; the test server's recorded "health" entries are checked.
 * openDataPage sets the shared controller, fragment and page; beacons is set only by the beacon
 * test and is destroyed after each test.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.util.BtUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.view.DataFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The data page identifies a senior and sends the health readings taken. */
public class DataPageTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private ServiceController<IBeaconPushService> beacons;
    private DataFragment fragment;
    private View page;

    @After
    public void stopBeaconService() {
        // Only the beacon test creates the service, so the field is null in the other tests.
        if (beacons != null) {
            beacons.destroy();
        }
    }

    private void openDataPage(boolean bluetooth) {
        // commit() writes at once, so the mode and Bluetooth setting are in place before setup()
        // builds the activity that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "1")
                .putBoolean("use_bluetooth", bluetooth).commit();
        controller = Robolectric.buildActivity(MainActivity.class, login("zhangsan", "123456")).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // After the pager moves to item 3, the fragment is looked up by the tag "page:" plus its
        // class name.
        fragment = (DataFragment) main.getFragmentManager().findFragmentByTag("page:" + DataFragment.class.getName());
        page = fragment.getView();
        waitFor(() -> true);
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    private EditText edit(int id) {
        return (EditText) view(id);
    }

    private String seniorShown() {
        waitFor(() -> view(R.id.v_confirm).getVisibility() == View.VISIBLE);
        // Spaces are removed so the comparison does not depend on how the layout spaces the name.
        return ((TextView) view(R.id.v_senior).findViewById(R.id.t_name)).getText().toString().replace(" ", "");
    }

    /** Taps submit; the dialog that answers. */
    private AlertDialog submit() {
        view(R.id.btn_submit_data).performClick();
        // The latest dialog is either the confirmation or an error message, depending on the state
        // of the fields.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void submitAndConfirm() {
        AlertDialog confirm = submit();
        // The positive button of the confirmation dialog is what starts the upload; the message
        // check makes sure it is not an error dialog.
        assertEquals(app.getString(R.string.confirm_submit), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tagIdentifiesTheSeniorAndTypedReadingsAreSent() {
        openDataPage(false);
        TaskPageTest.tag(controller, "04a1b2c3d4e5f6");
        assertEquals("王秀英", seniorShown());
        view(R.id.btn_confirm).performClick();
        assertEquals(View.VISIBLE, view(R.id.v_data).getVisibility());
        edit(R.id.edit_hb).setText("72");
        edit(R.id.edit_sp).setText("120");
        edit(R.id.edit_dp).setText("80");
        edit(R.id.edit_bt).setText("36.5");
        submitAndConfirm();
        waitFor(() -> view(R.id.v_complete).getVisibility() == View.VISIBLE);
        List<JsonObject> sent = server.getRecords("health");
        assertEquals(1, sent.size());
        JsonObject health = sent.get(0);
        assertEquals(1, health.get("seniorId").getAsInt());
        assertEquals("04a1b2c3d4e5f6", health.get("tagNo").getAsString());
        assertEquals(72, health.get("hb").getAsInt());
        assertEquals(120, health.get("sp").getAsInt());
        assertEquals(80, health.get("dp").getAsInt());
        // A temperature of 36.5 arrives as 365, an integer in tenths of a degree.
        assertEquals(365, health.get("bt").getAsInt());
        // After a successful upload the entry fields are emptied.
        assertEquals("", edit(R.id.edit_hb).getText().toString());
    }

    @Test
    public void readingsAreColouredByTheirRange() {
        openDataPage(false);
        int red = app.getColor(R.color.light_red);
        int wheat = app.getColor(R.color.wheat);
        int green = app.getColor(R.color.grass_green);
        // Each case holds a field, the typed text and the expected text colour. For example, 37.2
        // in the temperature field is wheat but 37.3 is red, so the boundary lies between them.
        Object[][] cases = { { R.id.edit_hb, "59", red }, { R.id.edit_hb, "100", wheat }, { R.id.edit_hb, "72", green },
                { R.id.edit_bo, "94", red }, { R.id.edit_sp, "140", wheat }, { R.id.edit_dp, "91", red },
                { R.id.edit_bt, "37.2", wheat }, { R.id.edit_bt, "37.3", red }, { R.id.edit_bt, "36.5", green },
                { R.id.edit_bg, "3.9", wheat }, { R.id.edit_pg, "8", red }, { R.id.edit_cc, "45", green },
                { R.id.edit_wt, "25", wheat } };
        for (Object[] c : cases) {
            EditText edit = edit((Integer) c[0]);
            edit.setText((String) c[1]);
            // The message names the value and the field's resource name, so a failing case can be
            // identified.
            assertEquals(c[1] + " in " + app.getResources().getResourceEntryName(edit.getId()), (int) c[2],
                    edit.getCurrentTextColor());
        }
        // a lone decimal point or an emptied field keeps the last colour
        edit(R.id.edit_bt).setText(".");
        edit(R.id.edit_bt).setText("");
        // 36.5 had made the field green; neither "." nor an empty text changes that colour.
        assertEquals(green, edit(R.id.edit_bt).getCurrentTextColor());
    }

    @Test
    public void meterReadingsFillTheFields() throws Exception {
        openDataPage(true);
        TaskPageTest.tag(controller, "04a1b2c3d4e5f7");
        assertEquals("李建国", seniorShown());
        view(R.id.btn_confirm).performClick();
        // Bluetooth is off: the app asks to turn it on, then for the meter
        view(R.id.btn_start_conn).performClick();
        Activity main = controller.get();
        // With Bluetooth off, the first activity started for a result is the system request to
        // enable it.
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The shadow adapter is switched on before the OK result is delivered, so the app finds
        // Bluetooth enabled when it handles the result.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        // The device list replies with the meter's address in the "device_name" extra; the page
        // then saves it and shows the measure button.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("device_name", "00:11:22:33:AA:BB"));
        waitFor(() -> view(R.id.btn_start_measure).getVisibility() == View.VISIBLE);
        assertEquals("00:11:22:33:AA:BB", prefs().getString(Prefs.PREF_BT_MAC_KEY, null));

        // Reflection reaches the private btUtils and socket fields, so the test can feed and read
        // the meter's shadow socket.
        BtUtils bt = (BtUtils) field(DataFragment.class, "btUtils").get(fragment);
        ShadowBluetoothSocket meter = shadowOf((BluetoothSocket) field(BtUtils.class, "socket").get(bt));
        view(R.id.btn_start_measure).performClick();
        assertEquals("start\n", read(meter.getOutputStreamSink()));
        // a phone set to a language that writes a decimal comma still shows and sends a point
        Locale.setDefault(Locale.GERMANY);
        // One key=value line per reading. bg is the last line, so once bg shows 5.2, every earlier
        // line has been handled.
        meter.getInputStreamFeeder().write("hb=66\nsp=118\ndp=76\nbt=36.8\nbg=5.2\n".getBytes(StandardCharsets.US_ASCII));
        meter.getInputStreamFeeder().flush();
        waitFor(() -> "5.2".equals(edit(R.id.edit_bg).getText().toString()));
        assertEquals("66", edit(R.id.edit_hb).getText().toString());
        assertEquals("36.8", edit(R.id.edit_bt).getText().toString());
        view(R.id.btn_stop_measure).performClick();
        assertEquals("stop\n", read(meter.getOutputStreamSink()));

        submitAndConfirm();
        waitFor(() -> view(R.id.v_complete).getVisibility() == View.VISIBLE);
        JsonObject health = server.getRecords("health").get(0);
        assertEquals(2, health.get("seniorId").getAsInt());
        // Sent in tenths despite the German default locale: 36.8 becomes 368 and 5.2 becomes 52.
        assertEquals(368, health.get("bt").getAsInt());
        assertEquals(52, health.get("bg").getAsInt());
    }

    @Test
    public void withoutBluetoothOnlyTheMessageShows() {
        // The shadow adapter reports no Bluetooth support before the page is opened.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openDataPage(true);
        assertEquals(View.GONE, view(R.id.v_data).getVisibility());
        assertEquals(app.getString(R.string.bt_unavailable), ((TextView) view(R.id.t_message)).getText().toString());
        // Even without Bluetooth, the senior can still be requested.
        assertEquals(View.VISIBLE, view(R.id.btn_request_senior).getVisibility());
    }

    private static String read(InputStream in) throws Exception {
        // Sized by available(), with a single read, so it returns only what the app has written so
        // far.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    public void nearbyBeaconOrARequestIdentifiesTheSenior() {
        openDataPage(false);
        // nobody near yet: a request finds no one
        view(R.id.btn_request_senior).performClick();
        waitFor(() -> true);
        assertEquals(View.GONE, view(R.id.v_confirm).getVisibility());

        // The service is created so that it handles the beacon delivered next; @After destroys it.
        beacons = Robolectric.buildService(IBeaconPushService.class).create();
        IBeaconManager.getInstanceForApplication(app).deliver(Collections.singletonList(
                new IBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 0x14, 2, 0.3)));
        assertEquals("李建国", seniorShown());
        view(R.id.btn_cancel).performClick();
        // Cancel hides the confirm panel; after the beacon has been seen, a request shows the same
        // senior again.
        assertEquals(View.GONE, view(R.id.v_confirm).getVisibility());
        view(R.id.btn_request_senior).performClick();
        assertEquals("李建国", seniorShown());
    }

    @Test
    public void tagThatNoLookupResolvesIsTold() {
        openDataPage(false);
        TaskPageTest.tag(controller, "0badc0de");
        // A tag that no lookup resolves produces a toast that names the tag, and no senior is
        // offered.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.tag_not_found, "0badc0de")));
        assertEquals(View.GONE, view(R.id.v_confirm).getVisibility());
        // without the server the data can still be typed in
        setServer("localhost:1");
        TaskPageTest.tag(controller, "0badc0df");
        waitFor(() -> view(R.id.v_buttons).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.btn_confirm).getVisibility());
        // The message names the unread tag, yet the confirm button is still offered, so the data
        // can still be typed in.
        assertEquals(app.getString(R.string.not_read_senior, "0badc0df"),
                ((TextView) view(R.id.t_message)).getText().toString());
    }

    @Test
    public void readingsTakenOfflineForATagThePhoneLacksGoWithTheNextUpload() {
        openDataPage(false);
        // the phone has not stored this tag of 陈桂兰 yet, and the server cannot be reached
        app.getContentResolver().delete(InternalProvider.URI_TAG, "tag_no=?", new String[] { "04a1b2c3d4e5f8" });
        setServer("localhost:1");
        TaskPageTest.tag(controller, "04a1b2c3d4e5f8");
        waitFor(() -> view(R.id.v_buttons).getVisibility() == View.VISIBLE);
        view(R.id.btn_confirm).performClick();
        edit(R.id.edit_hb).setText("70");
        submitAndConfirm();
        waitFor(() -> "上传失败,请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));

        // back online, the next submit sends both
        setServer("localhost:" + server.getHttpsPort());
        TaskPageTest.tag(controller, "04a1b2c3d4e5f6");
        assertEquals("王秀英", seniorShown());
        view(R.id.btn_confirm).performClick();
        edit(R.id.edit_hb).setText("72");
        submitAndConfirm();
        waitFor(() -> view(R.id.v_complete).getVisibility() == View.VISIBLE);
        List<JsonObject> sent = server.getRecords("health");
        // Both records arrive together: the one taken offline comes first, and its senior is
        // resolved to id 3 once the server can be reached.
        assertEquals(2, sent.size());
        assertEquals(3, sent.get(0).get("seniorId").getAsInt());
        assertEquals(70, sent.get(0).get("hb").getAsInt());
        assertEquals(1, sent.get(1).get("seniorId").getAsInt());
    }

    @Test
    public void emptyOrImplausibleReadingsAreNotSentAndAFailedUploadIsTold() {
        openDataPage(false);
        TaskPageTest.tag(controller, "04a1b2c3d4e5f6");
        seniorShown();
        view(R.id.btn_confirm).performClick();
        // With every field empty, submit shows the empty-data message instead of the confirmation.
        assertEquals(app.getString(R.string.empty_health_data), shadowOf(submit()).getMessage().toString());
        edit(R.id.edit_hb).setText("72");
        edit(R.id.edit_bt).setText("45");
        // A temperature of 45 is rejected, and focus moves to that field.
        assertEquals(app.getString(R.string.invalid_health_data), shadowOf(submit()).getMessage().toString());
        assertTrue(edit(R.id.edit_bt).isFocused());

        edit(R.id.edit_bt).setText("36.5");
        setServer("localhost:1");
        submitAndConfirm();
        waitFor(() -> "上传失败,请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed upload the submit button is enabled again and the server has recorded
        // nothing.
        assertTrue(view(R.id.btn_submit_data).isEnabled());
        assertEquals(0, server.getRecords("health").size());
    }
}
