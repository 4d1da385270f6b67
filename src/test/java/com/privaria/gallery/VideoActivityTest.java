/*
 * Drives VideoActivity in Robolectric on a file in Config.cameraDir, using an intent built the way
 * the gallery builds one. ShadowMediaPlayer is told the file lasts 10 s, and the main looper's
 * clock is advanced by hand. The seek bar's progress therefore acts as the playback position in
 * milliseconds. Controls are clicked directly or through the popup of the function button, and
 * each click advances the clock 500 ms.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.vpaiphoto.VPaiVideoView;
import com.qantik.astro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The 360 video player on a video of Config.cameraDir, opened as the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Set by open; every helper reads these, so open must run first.
     */
    private VideoActivity activity;
    private VPaiVideoView view;
    private SphericalMediaPlayer player;

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    /**
     * Seek-bar progress in milliseconds of playback.
     */
    private int position() {
        return ((SeekBar) activity.findViewById(R.id.vpai_video_player_seekbar)).getProgress();
    }

    private void moreMenu(int id) {
        click(R.id.vpai_video_function);
        // The popup is looked up as the latest one the application shows.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle(500);
    }

    private void open(File video) throws Exception {
        // the platform player knows the file as a 10 s video (Robolectric plays no media)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(video).toString()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A FileInfo and extras of the kind the gallery passes; fileType 2 marks a video, and the
        // size is sent both inside it and as an extra.
        FileInfo info = new FileInfo(video.getName(), false);
        info.fileType = 2;
        info.lsize = video.length();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.setDataAndType(Uri.fromFile(video), "video/*");
        intent.putExtra("key_file_size", info.lsize);
        intent.putExtra("fileinfo", info);
        activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        view = (VPaiVideoView) activity.findViewById(R.id.VPaiVideoView);
        player = view.getMediaPlayer();
        // Returns only once playback has moved the seek bar.
        GalleryViewTest.idleUntil(() -> position() > 0);
    }

    static File video(String name) throws Exception {
        return GalleryViewTest.write(new File(Config.cameraDir, name));
    }

    /**
     * Empties the folders before each test, so checks such as the DCIM file count start from zero.
     */
    @Before
    public void setUp() {
        GalleryViewTest.emptyFolders();
    }

    @Test
    public void playsPausesSeeksWithModesScreenshotAndDelete() throws Exception {
        // Committed before the activity opens; the test later uses the VR180 menu item.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SP_KEY_SUPPORT_180", true).commit();
        File file = video("V2017_05_01_08_00_00-2.mp4");
        open(file);
        // The 10000 ms registered in open shows as 00:10.
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.vpai_video_video_duration)).getText().toString());

        click(R.id.vpai_video_video_play); // pause
        // Two idle seconds while paused should not advance the position.
        int paused = position();
        idle(2000);
        click(R.id.vpai_video_video_play); // play on: about 2.5 s further, not 5
        idle(2000);
        // After resuming, about 2.5 s have passed: 2 s plus the click's 500 ms, not the paused 2
        // s; the bounds are 1–4 s.
        assertTrue(position() > paused + 1000 && position() < paused + 4000);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.vpai_video_player_seekbar);
        view.onStartTrackingTouch(seekBar);
        seekBar.setProgress(7000);
        view.onStopTrackingTouch(seekBar);
        idle(1500);
        // 7000 plus 1500 ms of play gives 8500, inside 8–9 s.
        assertTrue(position() >= 8000 && position() < 9000); // plays on from 7 s

        click(R.id.displaymode_vr);
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_VR, player.getDisplayMode());
        // Back in VR only returns to the normal display and does not finish the activity.
        activity.onBackPressed(); // leaves VR, stays open
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_NORMAL, player.getDisplayMode());
        click(R.id.displaymode_panorama);
        click(R.id.displaymode_crystalball);
        // The crystal-ball button selects the fisheye projection.
        assertEquals(SphericalMediaPlayer.MODE_FISHEYE, player.getProjectionMode());

        moreMenu(R.id.community_func_popwindow_cut);
        // The screenshot is saved to Config.dcimDir; once it is the only file there, its dialog is
        // confirmed.
        GalleryViewTest.idleUntil(() -> new File(Config.dcimDir).list().length == 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // to 3D: the file takes the _V3D name and plays in VR180; the delete finds it there
        moreMenu(R.id.func_popwindow_vr180);
        // The _V3D suffix goes before the extension, and the original name no longer exists.
        File threeD = new File(Config.cameraDir, "V2017_05_01_08_00_00-2_V3D.mp4");
        assertTrue(threeD.exists() && !file.exists());
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_VR180, player.getDisplayMode());
        activity.onBackPressed();
        // The item toggles: a second use restores the original name and the normal display.
        moreMenu(R.id.func_popwindow_vr180); // back to panorama, and to 3D again
        assertTrue(file.exists() && !threeD.exists());
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_NORMAL, player.getDisplayMode());
        moreMenu(R.id.func_popwindow_vr180);
        activity.onBackPressed();

        // The file now carries the _V3D name, so this shows the delete follows the rename.
        click(R.id.vpai_video_id_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertFalse(threeD.exists());
        assertTrue(activity.isFinishing());
    }
}
