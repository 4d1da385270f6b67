/*
 * Opens PhotoActivity with the extras the gallery passes, on a small JPEG written into
 * Config.cameraDir, then drives its buttons, popups and dialogs. Tests check the player's
 * projection, display and interactive modes, the files on disk, the FilterData rows for the
 * original copy and the saved preferences. setUp empties the folders through GalleryViewTest, so
 * counts start from nothing, and every click is followed by one second of looper time so posted
 * work runs.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;

import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.vpaiphoto.VPaiPhotoView;
import com.qantik.astro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The 360 photo viewer on a photo of Config.cameraDir, opened as the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * Both are set by open(); the player is looked up after the activity is set up.
     */
    private PhotoActivity activity;
    private SphericalMediaPlayer player;

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void open(File photo) {
        FileInfo info = new FileInfo(photo.getName(), false);
        // The FileInfo goes in the "fileinfo" extra with fileType 1, along with the folder, name
        // and size extras.
        info.fileType = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class);
        intent.putExtra(PhotoActivity.KEY_PHOTO_PATH, Config.cameraDir);
        intent.putExtra(PhotoActivity.KEY_PHOTO_CURRENT, photo.getName());
        intent.putExtra(PhotoActivity.KEY_FILE_SIZE, photo.length());
        intent.setDataAndType(Uri.fromFile(photo), "image/*");
        intent.putExtra("fileinfo", info);
        activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // The player comes from the photo view, so it is only available after setup().
        player = ((VPaiPhotoView) activity.findViewById(R.id.photo_view_layout)).getMediaPlayer();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void clickInPopup(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        idle();
    }

    static File photo(String name) throws Exception {
        File file = new File(Config.cameraDir, name);
        // mkdirs runs first because emptyFolders may leave Config.cameraDir missing.
        file.getParentFile().mkdirs();
        // ImageIO writes a 64 by 32, 2:1 black image as a real JPEG, enough for the viewer to
        // load.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Before
    public void setUp() {
        GalleryViewTest.emptyFolders();
    }

    @Test
    public void viewsWithModesFiltersSaveScreenshotAndDelete() throws Exception {
        File file = photo("P2017_05_01_10_20_30-1.jpg");
        // The bytes are kept to prove the saved original is an exact copy.
        byte[] bytes = Files.readAllBytes(file.toPath());
        open(file);

        click(R.id.displaymode_panorama); // the projection switcher: asteroid
        click(R.id.displaymode_asteroid);
        assertEquals(SphericalMediaPlayer.MODE_PLANET, player.getProjectionMode());
        click(R.id.displaymode_vr);
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_VR, player.getDisplayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed(); // leaves VR, stays open
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_NORMAL, player.getDisplayMode());
        assertFalse(activity.isFinishing());

        // filter 5 at beauty level 2, then save: the photo keeps its original and the filter
        click(R.id.id_player_filter);
        // Called directly on the activity: the one-argument form picks filter 5, the four-argument
        // form beauty level 2.
        activity.onItemClick(null, 5);
        activity.onItemClick(null, null, 2, 2);
        idle();
        click(R.id.save);
        // Save makes the button unclickable until saving ends, so clickability is awaited.
        GalleryViewTest.idleUntil(() -> activity.findViewById(R.id.save).isClickable());
        File original = new File(Config.originalDir, file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
        // FilterData holds the filter and the level for the original's path, in that order.
        assertEquals("[5, 2]", FilterData.getInstance(activity).query(original.getPath()).toString());

        // screenshot of the view into DCIM
        click(R.id.id_player_filter);
        funcMenu(R.id.community_func_popwindow_cut);
        // One DCIM entry is expected, since the folders were emptied in setUp.
        GalleryViewTest.idleUntil(() -> new File(Config.dcimDir).list().length == 1);
        AlertDialog shot = ShadowAlertDialog.getLatestAlertDialog();
        shot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(R.id.id_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting removes both the photo and its original, drops its FilterData rows and finishes
        // the activity.
        assertFalse(file.exists() || original.exists());
        assertEquals(0, FilterData.getInstance(activity).query(original.getPath()).size());
        assertTrue(activity.isFinishing());
    }

    private void funcMenu(int id) {
        // Opens the function popup and clicks an item in the most recent popup window.
        click(R.id.function);
        clickInPopup(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), id);
    }

    @Test
    public void renamesTo3DAndBackAndDeletesThe3DPhotoWithItsOriginal() throws Exception {
        // Committed before opening, so the activity reads it at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SP_KEY_SUPPORT_180", true).commit();
        File pano = photo("P2017_05_01_10_20_30-1.jpg");
        File threeD = new File(Config.cameraDir, "P2017_05_01_10_20_30-1_V3D.jpg");
        open(pano);

        // Each vr180 click renames the photo: to the _V3D name in VR180 mode, and back to the
        // panorama name in normal mode.
        funcMenu(R.id.func_popwindow_vr180);
        assertTrue(threeD.exists() && !pano.exists());
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_VR180, player.getDisplayMode());
        activity.onBackPressed();
        funcMenu(R.id.func_popwindow_vr180);
        assertTrue(pano.exists() && !threeD.exists());
        assertEquals(SphericalMediaPlayer.DISPLAY_MODE_NORMAL, player.getDisplayMode());
        funcMenu(R.id.func_popwindow_vr180);
        assertTrue(threeD.exists());
        activity.onBackPressed();

        // saved and deleted under its new name; the original is kept under the panorama name
        click(R.id.id_player_filter);
        click(R.id.save);
        GalleryViewTest.idleUntil(() -> activity.findViewById(R.id.save).isClickable());
        File original = new File(Config.originalDir, pano.getName());
        // Two values are stored for the original kept under the panorama name, as with "[5, 2]"
        // above.
        assertEquals(2, FilterData.getInstance(activity).query(original.getPath()).size());
        click(R.id.id_player_filter);
        click(R.id.id_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(threeD.exists() || original.exists());
        assertEquals(0, FilterData.getInstance(activity).query(original.getPath()).size());
    }

    @Test
    public void interactiveModeIsKeptInPreferences() throws Exception {
        File file = photo("P2017_05_01_10_20_30-1.jpg");
        open(file);
        assertEquals(SphericalMediaPlayer.INTERACTIVE_MODE_MOTION_WITH_TOUCH, player.getInteractiveMode());
        click(R.id.interactivemode_touch); // touch off: motion only
        // Motion only is stored as 1; the fallback 0 would show the value was never written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(PhotoActivity.PLAYER_INTERACTIVE_MODE, 0));
        activity.finish();

        open(file);
        // The saved mode is read back when the activity opens again, and the touch button shows
        // unselected.
        assertEquals(SphericalMediaPlayer.INTERACTIVE_MODE_MOTION, player.getInteractiveMode());
        assertFalse(activity.findViewById(R.id.interactivemode_touch).isSelected());
        click(R.id.interactivemode_motion); // motion can't go off while it is the only one
        assertEquals(SphericalMediaPlayer.INTERACTIVE_MODE_MOTION, player.getInteractiveMode());
        click(R.id.interactivemode_touch);
        click(R.id.interactivemode_motion); // touch only
        // Touch only is stored as 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(PhotoActivity.PLAYER_INTERACTIVE_MODE, 0));
        click(R.id.interactivemode_touch); // touch can't go off while it is the only one
        assertEquals(SphericalMediaPlayer.INTERACTIVE_MODE_TOUCH, player.getInteractiveMode());
    }
}
