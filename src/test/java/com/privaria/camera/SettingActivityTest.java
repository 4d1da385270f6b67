package com.privaria.camera;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.toast;
import static com.privaria.camera.CameraRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

import standin.camera.CameraStandIn;
import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraRig rig;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    /**
     * Creates the connection manager, connects both channels to the rig's camera at address, and
     * only then builds the screen, so it starts with a connected device.
     */
    private void open(CameraRig rig, String address) {
        this.rig = rig;
        RemoteCameraConnectManager.create(RuntimeEnvironment.getApplication());
        // the camera page hands its device over so, as it starts the screen
        SettingActivity.sVPaiDeviceArgument = rig.connect(address);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The screen is destroyed only if it was not already.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        rig.stop();
        RemoteCameraConnectManager.destory();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an item of the choice dialog just opened (its view is a list). */
    private static void choose(String item) {
        // Clicks every adapter item equal to item; when none matches, nothing is clicked.
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void showsTheCameraAndChangesItsSettings() throws Exception {
        rig = new CameraRig(tmp.newFolder());
        rig.camera.setModule("VTS8641_C");
        ActivityController<MainActivity> app = rig.startApp();
        // The settings button starts the settings screen; the app is paused and stopped as it
        // would be when covered, and the screen is built from that intent.
        app.get().getWindow().getDecorView().findViewById(R.id.actionbar_setting).performClick();
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        app.pause().stop();
        controller = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        activity = controller.get();
        assertEquals("VTS8641", shown(R.id.device_type));
        assertEquals("VP360A0001", shown(R.id.device_serialno));
        assertEquals("1680", shown(R.id.device_version));
        assertEquals(text(R.string.sdcard_cap_free_memory, "32000MB"), shown(R.id.device_sdcard_capacity));
        assertEquals(text(R.string.closed), shown(R.id.camera_internet_enabled));
        activity.findViewById(R.id.config_camera_internet_view).performClick();
        assertEquals(WiFiListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Picking 2048x1024 stores "2048x1024", and switching audio turns the stored flag on from
        // its false default.
        activity.findViewById(R.id.view_resolution).performClick();
        choose(SettingActivity.CAMERA_RESOLUTION_2048X1024);
        assertEquals("2048x1024", prefs.getString(SettingActivity.CAMERA_RESOLUTION, null));
        activity.findViewById(R.id.swith_audio).performClick();
        assertTrue(prefs.getBoolean(SettingActivity.CAMERA_AUDIO_FLAG, false));

        // A 10-minute shutdown time reaches the camera as idletime "10" and is stored as "10".
        activity.findViewById(R.id.view_device_shutdown_time).performClick();
        choose("10" + text(R.string.mins));
        until(() -> "10".equals(rig.camera.setting("idletime")));
        assertEquals("10", prefs.getString(SettingActivity.CAMERA_SHUTDOWN_TIME, null));

        activity.findViewById(R.id.config_hotpot_passwd_btn).performClick();
        EditText password = activity.findViewById(R.id.hotpot_passwd_edittext);
        // "  1234567  " trims to seven characters and is rejected with the length toast; "
        // camera-pass " trims to a longer value, reaches the camera as apPassword, then the screen
        // finishes and opens the Wi-Fi settings.
        password.setText("  1234567  ");
        activity.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        assertEquals("seven characters once trimmed", text(R.string.err_invalid_passwd_length), toast());
        password.setText(" camera-pass ");
        activity.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        until(activity::isFinishing);
        assertEquals("camera-pass", rig.camera.setting("apPassword"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // back on the camera page, the next preview takes the resolution and audio chosen
        controller.pause().stop().destroy();
        // Resuming the app lets the camera page start a new preview, which sends the stored
        // resolution and audio "1".
        app.start().resume();
        until(() -> "2048x1024".equals(rig.camera.setting("resolution")) && "1".equals(rig.camera.setting("audio")));
        app.pause().stop().destroy();
    }

    @Test
    public void closesWhenTheCameraDrops() throws Exception {
        open(new CameraRig(tmp.newFolder()), com.privaria.AppConfig.cameraAddress);
        rig.camera.stop();
        until(activity::isFinishing);
    }

    @Test
    public void opensBeforeTheCameraInfoArrives() throws Exception {
        rig = new CameraRig(tmp.newFolder());
        // the camera as discovery found it: no device info yet
        SettingActivity.sVPaiDeviceArgument = rig.newDevice(com.privaria.AppConfig.cameraAddress);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        // With no device info yet the version field is shown empty.
        assertEquals("", shown(R.id.device_version));
    }

    @Test
    public void closesWhenRecreatedWithoutItsDevice() throws Exception {
        rig = new CameraRig(tmp.newFolder());
        // the system recreates the screen after the app's process was killed: no device handed over
        SettingActivity.sVPaiDeviceArgument = null;
        // Only create() is run: the screen finishes during onCreate, so the later lifecycle steps
        // are skipped.
        controller = Robolectric.buildActivity(SettingActivity.class).create();
        activity = controller.get();
        assertTrue(activity.isFinishing());
    }

    /** The registration-key check stays in force: the update server refuses every key, and the screen says so. */
    @Test
    public void deviceRegistrationIsRefused() throws Exception {
        // The update server runs on its fixed port and is stopped in finally.
        UpdateServer server = UpdateServer.start(UpdateServer.PORT, tmp.newFolder());
        try {
            // a USB camera: its ports are relayed to 127.0.0.1
            open(new CameraRig(new CameraStandIn(InetAddress.getByName("127.0.0.1"), tmp.newFolder(), 0, 0)), "127.0.0.1");
            // Five taps on the serial-number row open the registration dialog, filled here with a
            // name and key.
            for (int i = 0; i < 5; i++) {
                activity.findViewById(R.id.device_serialno_layout).performClick();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.manufactory_name)).setText("ACME");
            ((EditText) dialog.findViewById(R.id.manufactory_key)).setText("0123456789");
            dialog.findViewById(R.id.manufactory_set).performClick();
            // Submitting shows a progress dialog whose message turns into the key error once the
            // server has refused the key.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            until(() -> text(R.string.test_authorize_err_key).equals(String.valueOf(shadowOf(progress).getMessage())));
        } finally {
            server.stop();
        }
    }
}
