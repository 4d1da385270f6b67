/*
 * Runs the camera firmware update end to end against a local UpdateServer and a CameraRig. The app
 * connects, downloads smalleye 1680 to 1700 and offers it in a dialog. Accepting starts
 * UpgradeDeviceActivity, which pushes the image and follows the camera to its reboot, while a
 * camera at 30% battery is refused. A second path builds an UpdateManager directly on a VPaiDevice
 * whose control channel records each frame, to check the frame layout and the chunk size by camera
 * version. offer fills the rig, server, app and main fields, and tearDown stops whichever of them
 * were set.
 */
package com.privaria.update;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.privaria.Config;
import com.privaria.camera.CameraRig;
import com.privaria.device.TestChannels;
import com.privaria.device.DeviceInfo;
import com.privaria.device.VPaiDevice;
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

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraRig rig;
    private UpdateServer server;
    private ActivityController<MainActivity> app;
    private MainActivity main;

    @After
    public void tearDown() {
        // Each step is guarded because firmwareFramesAndChunkSizeByVersion never calls offer and
        // leaves these fields null.
        if (app != null) {
            app.pause().stop().destroy();
        }
        if (rig != null) {
            rig.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Seeding Random with the size makes the bytes repeatable: firmware(300_000) called twice
     * returns equal arrays, so a test can rebuild the expected image instead of keeping it.
     */
    private static byte[] firmware(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * Returns the first shown AlertDialog that is still showing and carries the update title, or
     * null if there is none yet.
     */
    private static AlertDialog offered() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && text(R.string.msg_update_dlg_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The app started, the update server offering smalleye 1680 -> 1700, the camera connected as the camera page connects it. */
    private AlertDialog offer(int battery) throws Exception {
        File folder = tmp.newFolder();
        // The server offers files named module-from-to: the .zip is the 300,000-byte image and the
        // .txt holds the release notes that the dialog must quote.
        Files.write(new File(folder, "smalleye-1680-1700.zip").toPath(), firmware(300_000));
        Files.write(new File(folder, "smalleye-1680-1700.txt").toPath(), "Sharper stitching".getBytes());
        server = UpdateServer.start(UpdateServer.PORT, folder);
        rig = new CameraRig(tmp.newFolder());
        // Set before the app starts; the two tests use 80, which lets the update through, and 30,
        // which makes the dialog warn of low battery.
        rig.camera.setBattery(battery, false);
        app = rig.startApp();
        main = app.get();
        // The shadow ActivityManager is made to report MainActivity at the top of the only running
        // task before the wait for the offer begins.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(main, MainActivity.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // the connection made, the update server is asked, the firmware downloaded and offered
        until(() -> offered() != null);
        AlertDialog dialog = offered();
        // The offer must name the target version and quote the notes from the .txt file.
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("v1700"));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("Sharper stitching"));
        return dialog;
    }

    @Test
    public void updatesTheCameraFirmware() throws Exception {
        // Accepts at 80% battery; idling lets the click's posted work start the upgrade screen.
        offer(80).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeDeviceActivity.class.getName(), started.getComponent().getClassName());
        // The download must already be complete in Config.updateDir, at the full 300,000 bytes.
        assertEquals(300_000, new File(Config.updateDir, "smalleye-1680-1700.zip").length());

        // The started intent is built into an activity by hand so the upgrade screen actually
        // runs.
        ActivityController<UpgradeDeviceActivity> upgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class, started).setup();
        TextView note = upgrade.get().findViewById(R.id.idnote);
        until(() -> rig.camera.firmware() != null);
        // The camera must have received exactly the image the server offered.
        assertArrayEquals(firmware(300_000), rig.camera.firmware());
        // the camera writes it, reporting to the phone's port 8722, and reboots
        until(() -> text(R.string.msg_update_reboot).equals(note.getText().toString()));
        // Advancing the main looper's clock by 20 seconds runs the delayed steps after the reboot
        // note, which must end in the finished note and a finishing screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(text(R.string.msg_update_finished), note.getText().toString());
        assertTrue(upgrade.get().isFinishing());
        upgrade.pause().stop().destroy();
    }

    @Test
    public void lowCameraBatteryRefusesTheUpdate() throws Exception {
        // At 30% the dialog still appears, but its message carries the low-battery text.
        AlertDialog dialog = offer(30);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains(text(R.string.upgrade_battery_low)));
        // Even after OK, nothing is started and the camera never receives firmware.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(rig.camera.firmware());
    }

    /** An UpdateManager for a camera of this version whose control channel records what it is sent. */
    private static UpdateManager pusher(int version, int size, List<byte[]> frames) throws Exception {
        // The device is marked connected and given a recording control channel, so what the
        // manager sends lands in frames instead of going out on a network.
        VPaiDevice device = new VPaiDevice();
        device.ctrlPortConn = TestChannels.recording(frames);
        device.ctrlStatus = VPaiDevice.STATUS_CONNECTED;
        device.mDeviceInfo = new DeviceInfo();
        device.mDeviceInfo.module = "smalleye";
        device.mDeviceInfo.version = version;
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication(), device);
        device.mDeviceInfo.newversion = version + 1;
        // newversion is filled in only after the manager is built; getFileName then gives the path
        // where the image for version to version + 1 must sit.
        File zip = new File(manager.getFileName("smalleye", version, version + 1));
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), firmware(size));
        manager.setUpgradeHandler(new Handler(Looper.getMainLooper()));
        return manager;
    }

    /** Frames: tag 0xAA01, chunk number from 1, chunk length (little-endian), 4 unused bytes, the chunk; 60 KiB chunks up to version 1766. */
    @Test
    public void firmwareFramesAndChunkSizeByVersion() throws Exception {
        // There are two cases: version 1766 must use 60 KiB (61,440-byte) chunks, and 1767 must
        // use 400 KiB (409,600-byte) chunks.
        for (int[] c : new int[][] {{1766, 60 * 1024}, {1767, 400 * 1024}}) {
            List<byte[]> frames = new CopyOnWriteArrayList<>();
            // Two full chunks plus 1000 bytes make three frames; in the 1766 case that is 61,440 +
            // 61,440 + 1000 = 123,880 bytes.
            int size = 2 * c[1] + 1000;
            assertTrue(pusher(c[0], size, frames).startUpgradeDevice());
            // Frames arrive after startUpgradeDevice returns, so this polls up to 10 seconds for
            // the third one; the list is copy-on-write because it is read here while the channel
            // adds to it.
            long end = System.currentTimeMillis() + 10000;
            while (frames.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(3, frames.size());
            byte[] data = firmware(size);
            for (int i = 0; i < 3; i++) {
                ByteBuffer f = ByteBuffer.wrap(frames.get(i)).order(ByteOrder.LITTLE_ENDIAN);
                int len = i < 2 ? c[1] : 1000;
                // Each frame is the chunk size plus a 16-byte header, the short last one too: in
                // the 1766 case the third frame is 61,456 bytes though only 1000 of them carry
                // data.
                assertEquals("the whole buffer goes", c[1] + 16, f.limit());
                assertEquals(0xAA01, f.getInt(0));
                // Chunk numbers start at 1, so frame i carries i + 1.
                assertEquals(i + 1, f.getInt(4));
                assertEquals(len, f.getInt(8));
                assertEquals(0, f.getInt(12));
                // The payload after the header must match the image slice at the same offset, for
                // example bytes 61,440 to 122,879 for the second 1766 frame.
                assertArrayEquals(Arrays.copyOfRange(data, i * c[1], i * c[1] + len),
                        Arrays.copyOfRange(frames.get(i), 16, 16 + len));
            }
        }
    }
}
