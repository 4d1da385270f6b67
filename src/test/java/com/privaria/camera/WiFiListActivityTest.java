/*
 * Drives the Wi-Fi list screen under Robolectric against a CameraRig camera. Each test first hands
 * the rig's device to the activity through the static sVPaiDeviceArgument, then builds it. Tests
 * click views and use until to wait for the camera or the screen to change. Helpers read the
 * activity's private mWifiListData rows by reflection and lock that list while finding and
 * clicking a row. The tests cover turning the camera's internet station on and off, joining and
 * forgetting networks, the password length check, and the screen closing once the camera or its
 * device is gone.
 */
package com.privaria.camera;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.toast;
import static com.privaria.camera.CameraRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qantik.astro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {
    /**
     * Gives each test a fresh directory for the rig; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraRig rig;
    private ActivityController<WiFiListActivity> controller;
    private WiFiListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Order matters: the rig is connected and the static device set before setup() runs
        // onCreate, which reads that static (see the last test, where null makes the screen
        // finish).
        rig = new CameraRig(tmp.newFolder());
        rig.connect();
        WiFiListActivity.sVPaiDeviceArgument = rig.device;
        controller = Robolectric.buildActivity(WiFiListActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through its whole lifecycle end while the rig's camera is still
        // running; only then is the rig stopped.
        controller.pause().stop().destroy();
        rig.stop();
    }

    private ListView list() {
        return activity.findViewById(R.id.wifilist);
    }

    /** The list's rows, which the control channel's thread refills while the screen shows. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows() {
        try {
            // If the field is renamed, getDeclaredField throws and the catch below turns that into
            // an AssertionError that fails the test.
            Field f = WiFiListActivity.class.getDeclaredField("mWifiListData");
            f.setAccessible(true);
            return (List<Map<String, Object>>) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Linear search by each row map's SSID value; returns -1 when absent, which is why callers
     * wait on row(...) >= 0. The nested lock from tap is re-entrant.
     */
    private int row(String ssid) {
        synchronized (rows()) {
            for (int i = 0; i < rows().size(); i++) {
                if (ssid.equals(rows().get(i).get(WiFiListActivity.WiFi.SSID))) {
                    return i;
                }
            }
            return -1;
        }
    }

    private void tap(String ssid) {
        synchronized (rows()) {
            // The lock is held across lookup and click so the position found is the one clicked;
            // an absent SSID passes -1.
            int pos = row(ssid);
            list().performItemClick(null, pos, pos);
        }
    }

    /**
     * Tapping a network shows the password field and connect button that this method then fills
     * and clicks.
     */
    private void join(String ssid, String password) {
        tap(ssid);
        ((EditText) activity.findViewById(R.id.wifi_passwd_edittext)).setText(password);
        activity.findViewById(R.id.connect_internet_txtview).performClick();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Gives "" while the current-network view is hidden, so header().isEmpty() means "no current
     * network".
     */
    private String header() {
        return activity.findViewById(R.id.cur_wifi_view).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.cur_wifi_ssid)).getText().toString() : "";
    }

    @Test
    public void switchesInternetOnJoinsAndForgetsNetworks() {
        // The switch turns the camera's station on; the wait also needs HomeNet listed and the
        // main view shown.
        activity.findViewById(R.id.swith_wifi).performClick();
        until(() -> rig.camera.stationEnabled() && row("HomeNet") >= 0
                && activity.findViewById(R.id.wifi_main_view).getVisibility() == View.VISIBLE);
        // firmware 1680 >= 1275: the scan interval goes first and the list is asked again every 2 s
        assertEquals("3", rig.camera.setting("scaninterval"));
        // Size and index are read under the same lock so both see the same rows.
        synchronized (rows()) {
            assertEquals("the manual entry comes last", rows().size() - 1, row(WiFiListActivity.WiFi.MANUAL_SSID));
        }

        join("HomeNet", "homenet-pass");
        until(() -> "HomeNet".equals(rig.camera.currentWifi()) && "HomeNet".equals(header()));
        assertTrue("the phone's link to the camera will drop", ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // An empty password is accepted here, unlike the eight-byte rule in the next test, and
        // HomeNet then moves to row 0.
        join("Cafe", "");
        until(() -> "Cafe".equals(header()) && row("HomeNet") == 0);
        // HomeNet is saved: tapping it opens the saved-network dialog, whose "forget" forgets it
        tap("HomeNet");
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> !rig.camera.savedNetworks().contains("HomeNet"));

        // tapping the current network's header forgets it too
        activity.findViewById(R.id.cur_wifi_view).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> rig.camera.savedNetworks().isEmpty() && header().isEmpty());

        // A second click on the same switch turns the station off again.
        activity.findViewById(R.id.swith_wifi).performClick();
        until(() -> !rig.camera.stationEnabled());
    }

    @Test
    public void joinNeedsEightBytesOfPasswordUnlessOpen() {
        activity.findViewById(R.id.swith_wifi).performClick();
        until(() -> row("HomeNet") >= 0);
        // Nine characters with the spaces, yet the length error shows, so the check only counts
        // the seven inside them.
        join("HomeNet", " 1234567 ");
        // The length error comes synchronously, so no wait is needed before reading the toast.
        assertEquals(text(R.string.err_invalid_passwd_length), toast());
        // Long enough to pass the local check; the camera refuses it, so an error toast names the
        // SSID and no network becomes current.
        join("HomeNet", "wrong-pass");
        until(() -> text(R.string.err_camera_connect_internet, "HomeNet").equals(toast()));
        assertEquals("", rig.camera.currentWifi());
    }

    @Test
    public void closesWhenTheCameraDrops() {
        // Stopping the camera drops the rig's connection; the screen then finishes itself.
        rig.camera.stop();
        until(activity::isFinishing);
    }

    @Test
    public void closesWhenRecreatedWithoutItsDevice() {
        // the system recreates the screen after the app's process was killed: no device handed over
        WiFiListActivity.sVPaiDeviceArgument = null;
        // Only create() is run, since finishing is decided in onCreate and checked right after it.
        ActivityController<WiFiListActivity> recreated = Robolectric.buildActivity(WiFiListActivity.class).create();
        assertTrue(recreated.get().isFinishing());
        recreated.destroy();
    }
}
