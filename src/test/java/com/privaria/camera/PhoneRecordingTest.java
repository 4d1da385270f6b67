package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.TextView;

import com.privaria.Config;
import com.privaria.VPaiMainView;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.EditVideoActivityTest;
import com.privaria.util.NetworkListener;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** A USB camera's video recorded and streamed by the phone, from the camera page. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecordingTest {
    private CameraStandIn camera;
    private ActivityController<MainActivity> main;
    private CameraControlView page;

    @Before
    public void setUp() throws Exception {
        // the phone's battery, which the page reads before recording, and
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // its microphone: a 1 kHz tone, no faster than it is spoken (48 kHz, 2 channels, 16 bits)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 192000 seconds keeps the fake microphone at real time: 48000
                    // frames of 4 bytes each per second, so a 3840-byte read waits 20 ms.
                    Thread.sleep(size * 1000L / (48000 * 4));
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes.
                    return 0;
                }
                // Writes 16-bit little-endian samples, low byte first; the phase grows by π/96 per
                // byte, so one period spans 192 bytes and 192000 bytes a second give 1000 periods,
                // the 1 kHz tone. The loop stops short of an odd trailing byte.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short tone = (short) (8000 * Math.sin(Math.PI * i / 96));
                    data[i] = (byte) tone;
                    data[i + 1] = (byte) (tone >> 8);
                }
                // Every read reports the full size requested, as a blocking read would.
                return size;
            }
        });
        // a USB camera is 127.0.0.1; the relay's ports are the stand-in's own here
        camera = new CameraStandIn(InetAddress.getByName("127.0.0.1"), Files.createTempDirectory("camera").toFile(), 0, 0);
        camera.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        page = ((VPaiMainView) main.get().findViewById(R.id.main_navi_bar).getParent()).getCameraView();
        VPaiDevice usb = new VPaiDevice();
        usb.initUSBDevice("VP360A0001");
        usb.ctrlPort = camera.ctrlPort();
        usb.mediaPort = camera.mediaPort();
        // as NetworkListener reports a camera found on USB
        Field found = CameraControlView.class.getDeclaredField("mVpaiDiscoveryFoundCallBack");
        found.setAccessible(true);
        ((NetworkListener.DeviceFoundCallBack) found.get(page))
                .deviceNotify(new ArrayList<>(Collections.singletonList(usb)), true);
        waitFor(() -> camera.isPreviewing() && usb.ctrlStatus == VPaiDevice.STATUS_CONNECTED);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void recordsTheCameraVideoOnThePhone() throws Exception {
        // Mode 1 makes the record button record on the phone; the second click below stops it.
        page.setCameraMode(1);
        page.findViewById(R.id.btn_record).performClick();
        TextView time = page.findViewById(R.id.record_status);
        // the recorder counts microseconds, the page shows seconds; the recorder keeps a file of
        // 100 KiB or more, some 15 s of the stand-in's grey picture
        waitFor(() -> time.getText().toString().endsWith("00:16"));
        page.findViewById(R.id.btn_record).performClick();

        // The file appears only once the stop has finished writing it, so the folder is polled for
        // up to 20 s, idling the main looper every 50 ms. Names must match V, four digits, five
        // underscore-and-two-digit groups and .mp4.
        File[] videos = new File[0];
        long end = System.currentTimeMillis() + 20000;
        while (videos.length == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            videos = new File(Config.cameraDir).listFiles((dir, name) -> name.matches("V\\d{4}(_\\d\\d){5}\\.mp4"));
        }
        // Exactly one recording must be there.
        assertEquals(1, videos.length);
        byte[] head = new byte[8];
        try (RandomAccessFile f = new RandomAccessFile(videos[0], "r")) {
            f.readFully(head);
        }
        // Bytes 4 to 7 of an MP4 file hold the first box's type, ftyp.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        assertTrue("the microphone's tone is in its sound", EditVideoActivityTest.maxVolume(videos[0].getPath(), "anull") > -30);
        // it plays as long as it was recorded: the 16 s the page counted, and part of the next
        double seconds = Double.parseDouble(EditVideoActivityTest.ffprobe(videos[0].getPath()).split("\n")[0]);
        // 16 s were counted on screen before the stop, so at least 16 s and less than 18 s must
        // play.
        assertTrue(seconds + " s", seconds >= 16 && seconds < 18);
        // and its sound about as long as its picture: both are timed in microseconds
        Process sound = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
                "stream=duration", "-of", "default=nw=1:nk=1", videos[0].getPath()).start();
        double soundSeconds = Double.parseDouble(new String(sound.getInputStream().readAllBytes(), "US-ASCII").trim());
        // The sound's lower bound is 10 s, looser than the picture's 16 s.
        assertTrue(soundSeconds + " s of sound", soundSeconds >= 10 && soundSeconds < 18);
    }

    @Test
    public void streamsTheCameraVideoFromThePhone() throws Exception {
        int port;
        // Asks the system for a free port and releases it at once, for ffmpeg to listen on and for
        // the app to publish to.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "rtmp://127.0.0.1:" + port + "/live/key";
        File received = File.createTempFile("received", ".flv");
        // the user's RTMP server
        Process server = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "quiet", "-listen", "1", "-i", url,
                "-c", "copy", "-flush_packets", "1", "-f", "flv", received.getPath()).start();
        try {
            Activity rtmp = liveTo(url);
            long started = System.currentTimeMillis();
            waitFor(rtmp::isFinishing); // live once 5 s are streamed
            // Finishing takes at least 5 s after the click, the time streamed before going live.
            assertTrue(System.currentTimeMillis() - started >= 5000);
            // The RTMP screen's result goes to the main screen, as LiveStreamTest.returnResult
            // does.
            shadowOf(main.get()).receiveResult(rtmp.getIntent(), shadowOf(rtmp).getResultCode(), shadowOf(rtmp).getResultIntent());
            waitFor(() -> received.length() > 0); // the server has the stream while it is live

            page.findViewById(R.id.btn_record).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // ffmpeg, listening for one stream, exits once the published stream ends, so its exit
            // shows the stop reached the server.
            waitFor(() -> !server.isAlive());
            byte[] head = new byte[4];
            try (RandomAccessFile f = new RandomAccessFile(received, "r")) {
                f.readFully(head);
            }
            // An FLV file starts with the three ASCII bytes FLV.
            assertEquals("FLV", new String(head, 0, 3, "US-ASCII"));
            assertEquals(1, head[3] & 1); // a video stream
        } finally {
            // The server process is destroyed in finally so a failed test leaves no ffmpeg
            // listening.
            server.destroy();
        }
    }

    @Test
    public void liveToAnAddressWhereNothingListensFails() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The port was freed and nothing listens there, so publishing cannot connect.
        Activity rtmp = liveTo("rtmp://127.0.0.1:" + port + "/live/key");
        // The failure toast carries "3", as in LiveStreamTest's bad-URL case, and the RTMP screen
        // stays open.
        waitFor(() -> LiveStreamTest.toastIs(R.string.livestream_failed, "3"));
        assertTrue(!rtmp.isFinishing());
    }

    /** Goes live from the page to url through the RTMP screen the page opens; that screen. */
    private Activity liveTo(String url) {
        // Mode 3 makes the record button open the platforms popup; the RTMP screen is built from
        // the intent the main screen asked to start, filled with url and started.
        page.setCameraMode(3);
        page.findViewById(R.id.btn_record).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.livestream_platform_rtmp).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Activity rtmp = Robolectric.buildActivity(CreateLiveRTMPActivity.class, intent).setup().get();
        ((EditText) rtmp.findViewById(R.id.edit_livestream_title)).setText(url);
        rtmp.findViewById(R.id.btn_start_livestream).performClick();
        return rtmp;
    }

    /**
     * Polls condition for up to 30 s of real time, idling the main looper and sleeping 20 ms
     * between checks; a timeout fails the test with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
