package com.privaria.camera;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.PhoneRecordingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AppConfig;
import com.privaria.VPaiMainView;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera.CameraStandIn;
import standin.social.WeiboApiServer;
import standin.youtube.YouTubeServer;

/** Live streaming from the camera page in live mode, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    private static final String ACCOUNT = "viewer@example.com";

    private CameraStandIn camera;
    private ActivityController<MainActivity> main;
    private CameraControlView page;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("camera").toFile();
        camera = new CameraStandIn(InetAddress.getByName(AppConfig.cameraAddress), folder);
        camera.start();
        LoginManager.getInstance().logOut(); // the Facebook SDK's sign-in outlives a test
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup returns only once the camera reports a preview, so the page is connected before
        // any test presses the live button.
        waitFor(camera::isPreviewing);
        // The camera page is reached as the navigation bar's parent VPaiMainView; mode 3 is the
        // one in which the record button opens the platforms popup that openPlatform clicks
        // through.
        page = ((VPaiMainView) main.get().findViewById(R.id.main_navi_bar).getParent()).getCameraView();
        page.setCameraMode(3);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        camera.stop();
        LoginManager.getInstance().logOut();
    }

    @Test
    public void rtmpStreamRunsFromTheCameraAndStops() throws Exception {
        // For RTMP the URL goes into the title field; seek-bar position 2 is traced by the checks
        // below to a 1920x960 stream and a remembered resolution of 1080.
        Activity rtmp = openPlatform(R.id.livestream_platform_rtmp, CreateLiveRTMPActivity.class);
        ((EditText) rtmp.findViewById(R.id.edit_livestream_title)).setText("rtmp://127.0.0.1/live/key");
        ((CreateLiveRTMPActivity) rtmp).onTouchResponse(2); // 1080P on the seek bar
        rtmp.findViewById(R.id.btn_start_livestream).performClick();

        waitFor(rtmp::isFinishing);
        JSONObject start = sent("startLivestream");
        assertEquals("rtmp://127.0.0.1/live/key", start.getString("streamurl"));
        assertEquals(1920, start.getInt("width"));
        assertEquals(960, start.getInt("height"));
        // The URL and the resolution are kept in default shared preferences under the keys
        // asserted here, for the screen's next use.
        assertEquals("rtmp://127.0.0.1/live/key",
                PreferenceManager.getDefaultSharedPreferences(rtmp).getString("sp_key_rtmp_url", null));
        assertEquals(1080, PreferenceManager.getDefaultSharedPreferences(rtmp).getInt("sp_key_rtmp_resolution", 0));
        // After returnResult the page holds the result; the RTMP screen marks it with publish type
        // 2 and the living flag.
        Intent result = returnResult(rtmp);
        assertEquals(2, result.getIntExtra("broadcast_publish_type", 0));
        assertTrue(result.getBooleanExtra("broadcast_living", false));

        // the camera's status push started the live timer
        TextView status = page.findViewById(R.id.record_status);
        // The LIVE label is driven by the camera's status push rather than by the click, so it is
        // polled for.
        waitFor(() -> status.getText().toString().startsWith("LIVE"));

        stopFromPage();
        waitFor(() -> camera.liveStatus() == 2);
        assertEquals("RTMP_LIVE", sent("stopLivestream").getString("streamid"));
        waitFor(() -> toastIs(R.string.livestream_stopped));
    }

    @Test
    public void cameraStreamErrorStopsTheStream() throws Exception {
        Activity rtmp = openPlatform(R.id.livestream_platform_rtmp, CreateLiveRTMPActivity.class);
        ((EditText) rtmp.findViewById(R.id.edit_livestream_title)).setText("rtmp://no-path");
        rtmp.findViewById(R.id.btn_start_livestream).performClick();

        waitFor(() -> camera.liveStatus() == 3);
        waitFor(() -> camera.received().stream().anyMatch(m -> m.contains("\"stopLivestream\"") && m.contains("\"rtmp\"")));
        assertTrue(toastIs(R.string.livestream_failed, "3"));
        // Unlike a successful start, the failure leaves the RTMP screen open.
        assertTrue(!rtmp.isFinishing());
    }

    @Test
    public void youtubeEventGoesLiveWithTheCameraAndEndsOnStop() throws Exception {
        YouTubeServer youtube = YouTubeServer.start(YouTubeServer.PORT);
        try {
            Activity create = openYouTube();
            ((EditText) create.findViewById(R.id.edit_livestream_title)).setText("Lake");
            create.findViewById(R.id.btn_start_livestream).performClick();

            waitFor(create::isFinishing);
            JSONObject start = sent("startLivestream");
            String id = start.getString("streamid");
            assertTrue(start.getString("streamurl").startsWith("rtmp://127.0.0.1/live2/"));
            assertEquals(1440, start.getInt("width"));
            Intent result = returnResult(create);
            assertEquals(id, result.getStringExtra("broadcast_id"));
            assertEquals("Lake", result.getStringExtra("broadcast_title"));
            assertEquals(YouTubeApi.LIVE_WATCH_URL_PREFIX + id, result.getStringExtra("broadcast_watch_url"));
            assertEquals("live", YouTubeApi.getLiveBroadcastData(id).getLifeStatus());

            // Sharing starts a chooser from the main screen; the inner EXTRA_INTENT carries the
            // text with the watch link.
            page.findViewById(R.id.btn_live_share).performClick();
            Intent share = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("watch?v=" + id));

            stopFromPage();
            waitFor(() -> toastIs(R.string.livestream_stopped));
            assertEquals(id, sent("stopLivestream").getString("streamid"));
            assertEquals("complete", YouTubeApi.getLiveBroadcastData(id).getLifeStatus());
        } finally {
            youtube.stop();
        }
    }

    @Test
    public void youtubeWithoutLiveStreamingAsksToEnableIt() throws Exception {
        YouTubeServer youtube = YouTubeServer.start(YouTubeServer.PORT);
        try {
            // With live streaming off for ACCOUNT the app must stop at the enable dialog; sent()
            // returning null proves no start command reached the camera.
            youtube.setLiveStreamingEnabled(ACCOUNT, false);
            Activity create = openYouTube();
            ((EditText) create.findViewById(R.id.edit_livestream_title)).setText("Lake");
            create.findViewById(R.id.btn_start_livestream).performClick();

            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && text(R.string.enable_live_stream).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertEquals(null, sent("startLivestream"));
        } finally {
            youtube.stop();
        }
    }

    @Test
    public void facebookLiveVideoStreamsFromTheCameraAndEnds() throws Exception {
        Activity create = openPlatform(R.id.livestream_platform_facebook, CreateLiveStreamActivity.class);
        // The Facebook screen signs in as it opens; the first start click only requests
        // publish_actions, so a second click is needed once that permission is granted.
        waitFor(() -> AccessToken.getCurrentAccessToken() != null); // signed in as the screen opens
        ((EditText) create.findViewById(R.id.edit_livestream_title)).setText("Bay");
        create.findViewById(R.id.btn_start_livestream).performClick(); // asks for publish_actions
        waitFor(() -> AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        create.findViewById(R.id.btn_start_livestream).performClick();

        waitFor(create::isFinishing);
        JSONObject start = sent("startLivestream");
        String id = start.getString("streamid");
        // The Facebook ingest URL ends in the camera's stream id, and the result carries publish
        // type 1 with that same id.
        assertEquals("rtmp://127.0.0.1/rtmp/" + id, start.getString("streamurl"));
        Intent result = returnResult(create);
        assertEquals(1, result.getIntExtra("broadcast_publish_type", 0));
        assertEquals(id, result.getStringExtra("broadcast_id"));

        stopFromPage(); // ends the live video, then the camera's stream
        waitFor(LiveStreamTest::platformStopped);
        assertEquals(id, sent("stopLivestream").getString("streamid"));
        assertEquals(2, camera.liveStatus());
    }

    @Test
    public void weiboLiveStreamsFromTheCameraAndEnds() throws Exception {
        WeiboApiServer weibo = WeiboApiServer.start(WeiboApiServer.PORT);
        try {
            Activity create = openPlatform(R.id.livestream_platform_weibo, CreateLiveStreamActivity.class);
            ((EditText) create.findViewById(R.id.edit_livestream_title)).setText("Peak");
            create.findViewById(R.id.btn_start_livestream).performClick(); // signs in, then creates

            waitFor(create::isFinishing);
            JSONObject start = sent("startLivestream");
            String id = start.getString("streamid");
            // The Weibo URL carries the stream size as w and h query parameters, 1440 by 720; the
            // result returns that same URL as the watch URL, with publish type 4.
            assertEquals("rtmp://127.0.0.1/live/" + id + "?w=1440&h=720", start.getString("streamurl"));
            Intent result = returnResult(create);
            assertEquals(4, result.getIntExtra("broadcast_publish_type", 0));
            assertEquals(start.getString("streamurl"), result.getStringExtra("broadcast_watch_url"));

            stopFromPage(); // stops the camera's stream, then ends the live
            waitFor(LiveStreamTest::platformStopped);
            assertEquals(id, sent("stopLivestream").getString("streamid"));
        } finally {
            weibo.stop();
        }
    }

    @Test
    public void weiboStartWithoutAnAnswerRunsOutOfTime() throws Exception {
        WeiboApiServer weibo = WeiboApiServer.start(WeiboApiServer.PORT);
        try {
            Activity create = openPlatform(R.id.livestream_platform_weibo, CreateLiveStreamActivity.class);
            // The camera is stopped after the screen opened, so the start goes out with nothing
            // left to answer it.
            camera.stop(); // the camera goes away and never answers
            ((EditText) create.findViewById(R.id.edit_livestream_title)).setText("Peak");
            create.findViewById(R.id.btn_start_livestream).performClick();
            // Once the progress dialog is up, 61 s of main-looper time is advanced in one step
            // instead of waited in real time, enough for the out-of-time message to replace the
            // progress text.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            ProgressDialog tip = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The timeout changes only the message: the dialog stays showing and the screen stays
            // open.
            assertTrue(tip.isShowing());
            assertEquals(text(R.string.livestream_out_of_time), shadowOf(tip).getMessage().toString());
            assertTrue(!create.isFinishing());
        } finally {
            weibo.stop();
        }
    }

    // ---- helpers ----

    private <T extends Activity> T openPlatform(int platform, Class<T> screen) {
        // In live mode the record button opens a popup of platforms that Robolectric records on
        // the application, so the platform button is looked up there. The started activity must
        // carry request code 2001 and the expected class, and is then built from that very intent
        // so the page's extras reach the screen.
        page.findViewById(R.id.btn_record).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(platform).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The YouTube screen, signed in through the account chooser it opens. */
    private Activity openYouTube() throws Exception {
        // GET_ACCOUNTS is granted first so the YouTube screen can go straight to the account
        // chooser; 500 ms of looper time lets it start that chooser, whose answer is faked with
        // ACCOUNT as the picked name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity create = openPlatform(R.id.livestream_platform_youtube, CreateLiveStreamActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.IntentForResult chooser = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(YouTubeApi.REQUEST_LOGIN_YOUTUBE, chooser.requestCode);
        shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        return create;
    }

    /** Hands the finished screen's result to the camera page, as the main screen does. */
    private Intent returnResult(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // The result is delivered to the main screen under an intent naming the screen's class;
        // idling the main looper lets the page act on it before the result intent is returned for
        // checking.
        shadowOf(main.get()).receiveResult(new Intent(screen, screen.getClass()), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        return shadow.getResultIntent();
    }

    private void stopFromPage() {
        // While live, the record button asks to confirm the stop; the message is checked so that
        // no other dialog gets confirmed by mistake.
        page.findViewById(R.id.btn_record).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.livestream_stop_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The page's progress closes once the platform's end has answered (a status the finished
     * screen still hears may toast after the page's own "stopped").
     */
    private static boolean platformStopped() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only for a progress dialog that has closed and whose message is the YouTube
        // stopping text, which the Facebook and Weibo tests also wait on.
        return d instanceof ProgressDialog && !d.isShowing()
                && text(R.string.livestream_stopping_youtube).equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
    }

    private JSONObject sent(String cmd) throws Exception {
        JSONObject last = null;
        for (String m : camera.received()) {
            JSONObject o = new JSONObject(m);
            if (cmd.equals(o.optString("cmd"))) {
                last = o;
            }
        }
        return last;
    }

    /** The app's toasts carry their text in their own view. */
    static boolean toastIs(int id, Object... args) {
        // False until any toast has been shown; a toast without the app's toast_text view counts
        // as no match instead of failing. Package-private so PhoneRecordingTest can use it too.
        if (ShadowToast.getLatestToast() == null) {
            return false;
        }
        TextView view = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        return view != null && text(id, args).equals(view.getText().toString());
    }
}
