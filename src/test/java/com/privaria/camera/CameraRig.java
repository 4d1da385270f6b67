package com.privaria.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import com.privaria.AppConfig;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.VPaiDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** The settings tests' camera: the stand-in on 127.0.0.2, the phone on Wi-Fi, a connected VPaiDevice. */
public final class CameraRig {
    public final CameraStandIn camera;
    public VPaiDevice device;

    public CameraRig(File folder) throws Exception {
        // AppConfig.cameraAddress is the address the app looks for the camera on.
        this(new CameraStandIn(InetAddress.getByName(AppConfig.cameraAddress), folder));
    }

    /** Any camera, e.g. one on 127.0.0.1 standing for a USB camera's relayed ports. */
    public CameraRig(CameraStandIn camera) throws Exception {
        this.camera = camera;
        camera.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, as the app needs to treat the phone as joined to the
        // camera.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A Wi-Fi camera as discovery makes it, with both channels connected as the camera page does. */
    public VPaiDevice connect() {
        return connect(AppConfig.cameraAddress);
    }

    public VPaiDevice connect(String address) {
        newDevice(address);
        // The callbacks are ignored; connect waits on the two status fields instead.
        device.connectCtrlPort(new CtrlPortConn.ConnectionListener() {
            @Override
            public void onCtrlPortConnection(CtrlPortConn c, DeviceInfo info) {
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo info) {
            }
        }, true);
        // No listener for the media channel.
        device.connectMediaPort(null, true);
        // Both channels must be connected within the 10 s of until, or the call fails with "timed
        // out".
        until(() -> device.ctrlStatus == VPaiDevice.STATUS_CONNECTED && device.mediaStatus == VPaiDevice.STATUS_CONNECTED);
        return device;
    }

    /** The app started: its camera page finds the stand-in camera and connects both channels. */
    public ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // setup starts the splash first; taking it off the queue leaves only later starts for the
        // tests.
        shadowOf(app.get()).getNextStartedActivity(); // the splash
        // curDevice is read again on each check, and null is checked first.
        until(() -> RemoteCameraConnectManager.curDevice() != null
                && RemoteCameraConnectManager.curDevice().ctrlStatus == VPaiDevice.STATUS_CONNECTED
                && RemoteCameraConnectManager.curDevice().mediaStatus == VPaiDevice.STATUS_CONNECTED);
        device = RemoteCameraConnectManager.curDevice();
        return app;
    }

    /** The camera as discovery finds it at this address, not connected yet. */
    public VPaiDevice newDevice(String address) {
        device = new VPaiDevice();
        device.ipAddr = address;
        device.ctrlPort = camera.ctrlPort();
        device.mediaPort = camera.mediaPort();
        return device;
    }

    public void stop() {
        if (device != null) {
            // device is null when no connect or newDevice ran; the app's side closes before the
            // camera stops.
            device.close();
        }
        camera.stop();
    }

    /** The text of the last toast shown (VPaiToast). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null before any toast has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    public static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Runs the main looper, its clock keeping pace with this one, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        // 10 s of wall time, with the looper clock moved 10 ms for each 10 ms of sleep.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds never fails.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
