/*
 * Runs the real MainActivity under Robolectric against a CameraStandIn listening on
 * AppConfig.cameraAddress, and checks the camera page through its views and through the messages
 * the camera has received. setUp builds the camera on a fresh temporary folder and marks Wi-Fi as
 * connected; tearDown takes the activity down before stopping the camera. Most tests go through
 * connect(), which starts the camera before the app and returns once the page holds the device and
 * its info. waitFor polls a condition while advancing the main looper, and sent() counts received
 * messages that contain a given text.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.gallery.RemoteFileActivity;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/**
 * The camera page, from the app's start, against the stand-in camera on the camera address.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlViewTest {
    /**
     * TemporaryFolder gives each test a new directory, so the camera's SD-card files in
     * cameraFolder never carry over between tests; Config.cameraDir sits outside it, which is why
     * takesPicturesDownloadsAndDeletesThem counts from a baseline.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraStandIn camera;
    private File cameraFolder;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        // cameraFolder is assigned inside the constructor call, so it names the very directory the
        // camera keeps its files in; the tests count .jpg and .mp4 files there.
        camera = new CameraStandIn(InetAddress.getByName(AppConfig.cameraAddress), cameraFolder = folder.newFolder("camera"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the shadow ConnectivityManager an active, connected Wi-Fi network before any
        // activity is built, so the app starts with Wi-Fi up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // app stays null when a test fails before startApp, and withoutCamera never calls connect;
        // the guard lets the camera still be stopped.
        if (app != null) {
            // The activity goes through pause, stop and destroy in lifecycle order, and only then
            // is the camera stopped on the next line.
            app.pause().stop().destroy();
        }
        camera.stop();
    }

    private void startApp() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the view tree exists when
        // page() looks for the camera view.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the camera and the app; returns once the camera previews and its info is in. */
    private CameraControlView connect() throws Exception {
        // The camera starts before the app, so it is already reachable when the app's startup
        // runs; withoutCameraShowsTheConnectHelpAndItsButtonsWork reverses this order on purpose.
        camera.start();
        startApp();
        // The null checks run left to right, so the device info is only read once the page holds a
        // device; all three must hold at the same time.
        waitFor(() -> camera.isPreviewing() && page().mCurVPaiDevice != null
                && page().mCurVPaiDevice.mDeviceInfo != null);
        return page();
    }

    private CameraControlView page() {
        // Each call walks down from the activity's content view to the first child's camera view,
        // so no reference to the page is kept between calls.
        ViewGroup content = app.get().findViewById(android.R.id.content);
        return ((VPaiMainView) content.getChildAt(0)).getCameraView();
    }

    private static void idle(long ms) {
        // idleFor advances Robolectric's clock by ms and runs main-looper tasks due within it;
        // idle(5000), for instance, lets five seconds of delayed work run without waiting five
        // real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // The 15000 ms budget is real time; each pass advances the looper 20 ms and also sleeps 20
        // ms, so work on other threads, such as the sockets to the camera, can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(20);
        }
        // The condition is evaluated once more, so a timeout fails here rather than returning
        // silently.
        assertTrue(c.getAsBoolean());
    }

    private long sent(String s) {
        // Counts messages, not occurrences: a message holding the text twice counts once, and the
        // quotes passed by callers require the quoted form of the command.
        return camera.received().stream().filter(m -> m.contains(s)).count();
    }

    private View view(int id) {
        return page().findViewById(id);
    }

    private View actionBarView(int id) {
        // Action-bar buttons live in the action bar's custom view, not in the page, so they need
        // this separate lookup.
        return app.get().getActionBar().getCustomView().findViewById(id);
    }

    private static String toast() {
        // Reads the text of the view inside VPaiApplication.toast, so it shows the last message
        // put into that toast.
        return ((TextView) VPaiApplication.toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private int drawableRes(int id) {
        // Robolectric records which resource a drawable was created from, which lets tests compare
        // the record button's icon with R.drawable constants.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void clickMode(int position) {
        RecyclerView modes = (RecyclerView) view(R.id.camera_mode);
        // findViewHolderForAdapterPosition returns null for positions that are not laid out; the
        // tests only use positions 0 to 3. idle(50) then runs work the click posted.
        modes.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(50);
    }

    private static File[] files(File dir, String suffix) {
        File[] f = dir.listFiles((d, n) -> n.endsWith(suffix));
        // listFiles returns null when the directory is missing or unreadable, so callers get an
        // empty array and a count of 0 instead.
        return f == null ? new File[0] : f;
    }

    @Test
    public void discoversCameraConnectsBothChannelsAndLosesIt() throws Exception {
        connect();
        assertEquals(1, sent("\"synctime\""));
        // The count now is kept so that, after five seconds of looper time, a higher count shows
        // device info is polled repeatedly rather than fetched once.
        long polls = sent("\"getdeviceinfo\"");
        idle(5000);
        waitFor(() -> sent("\"getdeviceinfo\"") > polls);
        waitFor(() -> view(R.id.battery).getVisibility() == View.VISIBLE);
        // battery2 is the icon chosen for the battery level CameraStandIn reports at start.
        assertEquals(R.drawable.battery2, drawableRes(R.id.battery));
        assertEquals(View.VISIBLE, actionBarView(R.id.actionbar_camera_sd_album).getVisibility());

        // lost in full screen: the page leaves it for the connect help
        view(R.id.fullscreen).performClick();
        camera.stop();
        waitFor(() -> view(R.id.view_connect).getVisibility() == View.VISIBLE);
        // A showing action bar confirms the page left full screen when the camera went away.
        assertTrue(app.get().getActionBar().isShowing());
        assertEquals(View.INVISIBLE, view(R.id.view_preview).getVisibility());
        // the media channel may close before the control channel, which hides the battery
        waitFor(() -> view(R.id.battery).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void previewSendsSettingsAndFramesReachTheDecoder() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        AtomicInteger keyframes = new AtomicInteger(); // packets that start with the SPS, the PPS and the IDR follow
        // Registers a video/avc decoder with 1 << 20 = 1048576-byte input and output buffers; the
        // lambda runs once for each buffer the app queues.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    decoded.incrementAndGet();
                    // Reads the byte after a four-byte start code; its low five bits (mask 0x1F)
                    // are the H.264 NAL unit type, and 7 is the SPS named in the comment above.
                    if (in.remaining() > 4 && (in.get(in.position() + 4) & 0x1F) == 7) {
                        keyframes.incrementAndGet();
                    }
                }));
        // commit() writes synchronously, so both values are in place before connect() starts the
        // app that reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CAMERA_RESOLUTION", "2048x1024").putBoolean("CAMERA_AUDIO_FLAG", true).commit();
        connect();
        assertEquals("2048x1024", camera.setting("resolution"));
        // The audio flag true reaches the camera as "1".
        assertEquals("1", camera.setting("audio"));
        waitFor(() -> decoded.get() > 0);
        waitFor(() -> keyframes.get() > 0);
    }

    @Test
    public void takesPicturesDownloadsAndDeletesThem() throws Exception {
        // With the SD-card size set to 0, each shot is expected to be downloaded into
        // Config.cameraDir and then deleted from the camera, as the deletefiles counts below
        // check.
        camera.setSdCardSize(0);
        connect();
        File cameraDir = new File(Config.cameraDir);
        int before = files(cameraDir, ".jpg").length; // other tests' photos

        view(R.id.btn_record).performClick();
        // Both the new file and exactly one deletefiles must hold at the same time, so each shot
        // is tied to its own delete.
        waitFor(() -> files(cameraDir, ".jpg").length == before + 1 && sent("deletefiles") == 1);
        // The newest file by modification time is taken as the photo just downloaded, since older
        // photos can share the directory.
        File photo = java.util.Arrays.stream(files(cameraDir, ".jpg")).max(java.util.Comparator.comparingLong(File::lastModified)).get();
        // ISO-8859-1 maps each byte to exactly one char, so the binary JPEG can be searched for
        // its embedded XMP text without decoding errors.
        String jpeg = new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(jpeg.contains("<GPano:FullPanoWidthPixels>1920</GPano:FullPanoWidthPixels>"));
        // No .jpg is left in the camera's folder once the download is done.
        assertEquals(0, files(cameraFolder, ".jpg").length);
        waitFor(() -> ((ImageView) view(R.id.btn_recent)).getDrawable() instanceof BitmapDrawable);

        // a 5 s countdown
        actionBarView(R.id.actionbar_countdown).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_menu_contdown_5).performClick();
        // The button is disabled while a shot is in progress; the next click only counts once it
        // is enabled again.
        waitFor(() -> view(R.id.btn_record).isEnabled());
        long shots = sent("takePic");
        view(R.id.btn_record).performClick();
        idle(4000);
        // Four seconds into a five-second countdown no takePic has been sent; the message lists
        // everything received, to show what was sent instead.
        assertEquals(camera.received().toString(), shots, sent("takePic"));
        waitFor(() -> sent("takePic") == shots + 1);
        waitFor(() -> files(cameraDir, ".jpg").length == before + 2 && sent("deletefiles") == 2);

        // the volume key, no countdown
        actionBarView(R.id.actionbar_countdown).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_menu_contdown_off).performClick();
        waitFor(() -> view(R.id.btn_record).isEnabled());
        // A volume-up press, down then up, triggers a shot like the record button.
        app.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        app.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor(() -> files(cameraDir, ".jpg").length == before + 3 && sent("deletefiles") == 3);
    }

    @Test
    public void recordsOnTheSdCardWithTimerAndRefusesOnLowBattery() throws Exception {
        connect();
        // Position 1 is the video mode, shown by the btn_start_record icon, as the buttons array
        // in the next test also maps.
        clickMode(1);
        assertEquals(R.drawable.btn_start_record, drawableRes(R.id.btn_record));

        view(R.id.btn_record).performClick();
        TextView timer = (TextView) view(R.id.record_status);
        waitFor(() -> camera.isRecording() && timer.getVisibility() == View.VISIBLE);
        // The timer text reaching 00:02 needs real seconds to pass, which waitFor's sleeps
        // provide.
        waitFor(() -> timer.getText().toString().contains("00:02"));
        // The second click is made only after the button is enabled again, otherwise it would not
        // reach the camera.
        waitFor(() -> view(R.id.btn_record).isEnabled());
        view(R.id.btn_record).performClick();
        waitFor(() -> !camera.isRecording() && timer.getVisibility() == View.INVISIBLE);
        waitFor(() -> ((ImageView) view(R.id.btn_recent)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, files(cameraFolder, ".mp4").length);

        // The battery is set to 5; five seconds of looper time let the next device-info poll bring
        // the new value to the page.
        camera.setBattery(5, false);
        idle(5000);
        waitFor(() -> page().mCurVPaiDevice.mDeviceInfo.remainbattery == 5);
        view(R.id.btn_record).performClick();
        idle(100);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_battery_recorder), toast());
        // Two toggleRec, the start and the stop above, show that the click on low battery sent
        // nothing and only showed the toast.
        assertEquals(2, sent("toggleRec"));
    }

    @Test
    public void switchesModesFiltersProjectionVrAndFullScreen() throws Exception {
        connect();
        // buttons is indexed by mode position; the order 0, 1, 3, 2 visits each mode once and ends
        // on the shutter mode.
        int[] buttons = {R.drawable.btn_mode_lapse, R.drawable.btn_start_record, R.drawable.btn_shutter, R.drawable.btn_mode_live};
        for (int mode : new int[] {0, 1, 3, 2}) {
            clickMode(mode);
            assertEquals(buttons[mode], drawableRes(R.id.btn_record));
        }

        // filter 2 (bilateral) opens the beauty grid; beauty level 3
        view(R.id.btn_effect).performClick();
        waitFor(() -> view(R.id.picker_back).getVisibility() == View.VISIBLE);
        idle(100);
        RecyclerView filters = (RecyclerView) view(R.id.picker_view);
        filters.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.VISIBLE, view(R.id.beauty_picker).getVisibility());
        android.widget.GridView beauty = (android.widget.GridView) view(R.id.beauty_view);
        // performItemClick takes the child view, its position and its id, all 3 here, to choose
        // beauty level 3.
        beauty.performItemClick(beauty.getChildAt(3), 3, 3);
        // The render thread takes the new values asynchronously, so the private fields are polled
        // rather than read once.
        waitFor(() -> renderer("mFilterMode") == 3 && renderer("mBeautyLevel") == 3);

        // projection: the switcher's asteroid
        SphericalMediaPlayer player = (SphericalMediaPlayer) view(R.id.spherical_media_player);
        // The panorama button opens the projection switcher, and asteroid is picked from it.
        view(R.id.displaymode_panorama).performClick();
        view(R.id.displaymode_asteroid).performClick();
        assertEquals(SphericalMediaPlayer.MODE_PLANET, player.getProjectionMode());
        assertEquals(1, Config.getInstance().getPageIndex());

        // VR goes full screen; off again leaves it
        view(R.id.displaymode_vr).performClick();
        idle(100);
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_VR, player.getDisplayMode());
        assertFalse(app.get().getActionBar().isShowing());
        view(R.id.displaymode_vr).performClick();
        idle(100);
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_NORMAL, player.getDisplayMode());
        assertTrue(app.get().getActionBar().isShowing());

        // full screen, and back leaves it
        view(R.id.fullscreen).performClick();
        idle(100);
        assertFalse(app.get().getActionBar().isShowing());
        // The main navigation bar is hidden while in full screen.
        assertEquals(View.GONE, app.get().findViewById(R.id.main_navi_bar).getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        app.get().onBackPressed();
        idle(100);
        assertTrue(app.get().getActionBar().isShowing());
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.main_navi_bar).getVisibility());
    }

    private int renderer(String field) {
        try {
            // Reads SphericalMediaPlayer's private renderThread, then an int field on that
            // object's own class; getDeclaredField does not search superclasses.
            Field f = SphericalMediaPlayer.class.getDeclaredField("renderThread");
            f.setAccessible(true);
            Object r = f.get(view(R.id.spherical_media_player));
            Field g = r.getClass().getDeclaredField(field);
            g.setAccessible(true);
            return g.getInt(r);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so a renamed field fails the test
            // rather than needing a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensTheSdAlbumAndTheSettings() throws Exception {
        connect();
        waitFor(() -> actionBarView(R.id.actionbar_camera_sd_album).getVisibility() == View.VISIBLE);
        actionBarView(R.id.actionbar_camera_sd_album).performClick();
        // getNextStartedActivity removes intents in order, so the second call below sees the
        // settings intent and not the album again.
        Intent album = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(RemoteFileActivity.class.getName(), album.getComponent().getClassName());
        // The album gets the page's device through a static field on RemoteFileActivity; it must
        // be the very same object.
        assertEquals(page().mCurVPaiDevice, RemoteFileActivity.sVPaiDevice);

        actionBarView(R.id.actionbar_setting).performClick();
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(page().mCurVPaiDevice, SettingActivity.sVPaiDeviceArgument);
    }

    @Test
    public void withoutCameraShowsTheConnectHelpAndItsButtonsWork() throws Exception {
        startApp();
        // Twenty seconds of looper time with no camera running bring up the connect help.
        idle(20000);
        assertEquals(View.VISIBLE, view(R.id.view_connect).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.view_preview).getVisibility());

        // cancel: a camera that turns up is left alone
        View cancel = new View(app.get());
        // view_connect is itself the click listener for its buttons and tells them apart by id, so
        // a bare view carrying the cancel id is enough to trigger it.
        cancel.setId(R.id.btn_cancel_wifi);
        ((View.OnClickListener) view(R.id.view_connect)).onClick(cancel);
        camera.start();
        // A pause and resume after the camera appears; no synctime within six seconds shows the
        // page stays disconnected after cancel.
        app.pause().resume();
        idle(6000);
        assertEquals(0, sent("synctime"));

        // connect: the Wi-Fi settings, and back from them the camera is found
        View connect = new View(app.get());
        connect.setId(R.id.btn_connect_wifi);
        ((View.OnClickListener) view(R.id.view_connect)).onClick(connect);
        Intent wifi = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        // Even a cancelled result from the Wi-Fi settings makes the page search again and find the
        // camera.
        shadowOf(app.get()).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        waitFor(() -> camera.isPreviewing());
    }
}
