/*
 * Checks how UpgradeDeviceActivity turns camera progress into its notes. Progress arrives as
 * 20-byte type-80 reports over a local TCP connection to port 8722, and results also arrive as
 * JSON on the device's control channel. open builds the screen around a static UpdateManager for a
 * 1800 to 1801 upgrade and keeps the device in a field so a test can inject control messages, and
 * reporter connects once the screen is listening. Each test destroys its controller, and the first
 * test opens the screen twice to show that the port can be bound again.
 */
package com.privaria.update;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.privaria.device.TestChannels;
import com.privaria.device.DeviceInfo;
import com.privaria.device.VPaiDevice;
import com.qantik.astro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The progress screen: the camera's reports on port 8722 and on the control channel. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDeviceActivityTest {
    private VPaiDevice device;

    /** The screen for a Wi-Fi camera whose control channel is not open (the push itself is not answered). */
    private ActivityController<UpgradeDeviceActivity> open() throws Exception {
        // ctrlStatus is left unset here, unlike in UpdateManagerTest, where it is set to
        // connected.
        device = new VPaiDevice();
        device.ctrlPortConn = TestChannels.recording(new ArrayList<byte[]>());
        device.mDeviceInfo = new DeviceInfo();
        device.mDeviceInfo.module = "smalleye";
        device.mDeviceInfo.version = 1800;
        device.mDeviceInfo.newversion = 1801;
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication(), device);
        File zip = new File(manager.getFileName("smalleye", 1800, 1801));
        zip.getParentFile().mkdirs();
        // 1000 zero bytes are enough, since only the reports and control messages drive the
        // screen.
        Files.write(zip.toPath(), new byte[1000]);
        // The screen takes its manager from this static field, so the field must be set before the
        // activity is built.
        UpgradeDeviceActivity.sUpdateManager = manager;
        Intent intent = new Intent().putExtra(UpgradeDeviceActivity.ACTION_VERSION, 1800);
        return Robolectric.buildActivity(UpgradeDeviceActivity.class, intent).setup();
    }

    private static String note(ActivityController<UpgradeDeviceActivity> c) {
        return ((TextView) c.get().findViewById(R.id.idnote)).getText().toString();
    }

    /** A relay packet of type 80: AC BD 83 03 00, type, length 8, value 0, then step and percent. */
    private static byte[] report(int step, int percent) {
        // Six header bytes, a 2-byte length of 8, then three little-endian ints: 6 + 2 + 4 + 4 + 4
        // = 20 bytes, and the length of 8 covers step and percent.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {(byte) 0xAC, (byte) 0xBD, (byte) 0x83, 3, 0, 80})
                .putShort((short) 8).putInt(0).putInt(step).putInt(percent).array();
    }

    /**
     * Retries for up to 10 seconds, idling the main looper by 50 ms and sleeping 50 ms of real
     * time between tries so the screen's posted work can open the listener; only a refused
     * connection is retried.
     */
    private static Socket reporter() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket("127.0.0.1", 8722);
            } catch (java.net.ConnectException e) {
                assertTrue("port 8722 listens", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void reportsOnPort8722AreReassembled() throws Exception {
        for (int run = 0; run < 2; run++) { // the second upgrade binds the port again
            ActivityController<UpgradeDeviceActivity> c = open();
            try (Socket s = reporter()) {
                OutputStream out = s.getOutputStream();
                // Writing 27 of the 40 bytes sends the first report whole plus 7 bytes of the
                // second; the other 13 bytes follow 100 ms later, so the reader must keep the
                // partial packet and join it with what comes next.
                byte[] both = new byte[40];
                System.arraycopy(report(1, 0), 0, both, 0, 20);
                System.arraycopy(report(2, 100), 0, both, 20, 20);
                out.write(Arrays.copyOf(both, 27)); // a report and a part of the next
                out.flush();
                Thread.sleep(100);
                out.write(Arrays.copyOfRange(both, 27, 40));
                out.flush();
                // Step 2 at 100 percent must bring both the reboot note and the success message.
                until(() -> text(R.string.msg_update_reboot).equals(note(c)));
                assertEquals(text(R.string.msg_update_successed),
                        ((TextView) c.get().findViewById(R.id.id_msg_changed)).getText().toString());
            }
            c.pause().stop().destroy();
        }
    }

    @Test
    public void theCameraRebootingAfterTheWriteIsNoFailure() throws Exception {
        ActivityController<UpgradeDeviceActivity> c = open();
        try (Socket s = reporter()) {
            s.getOutputStream().write(report(3, 100)); // the firmware is written
            until(() -> text(R.string.msg_update_reboot).equals(note(c)));
            // Linger on with a zero timeout makes the close send a reset, so the screen sees an
            // abrupt drop rather than a normal end of stream.
            s.setSoLinger(true, 0); // the camera reboots: its connection is reset
        }
        // Twenty rounds of 50 ms give the screen about one second, simulated and real, to react to
        // the reset; the note must still read reboot.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(text(R.string.msg_update_reboot), note(c));
        c.pause().stop().destroy();
    }

    @Test
    public void aFailedPushShowsTheFailureAndBackCloses() throws Exception {
        ActivityController<UpgradeDeviceActivity> c = open();
        reporter().close(); // the screen is up and listening
        // A finished value of -1 in the updatedevice_response message must end in the failure
        // note.
        device.ctrlPortConn.onMessage("{\"action\":\"updatedevice_response\",\"finished\":\"-1\",\"time\":\"900\"}");
        until(() -> text(R.string.msg_update_fail).equals(note(c)));
        // After the failure, back must finish the screen.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
