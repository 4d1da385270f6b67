/*
 * Walks the gallery's bottom-bar share flow in MainActivity under Robolectric. With nothing
 * selected, share only shows a toast. Two selected photos go to the system chooser as one
 * ACTION_SEND_MULTIPLE intent. One photo shared to Facebook opens SendPhotoActivity, which posts
 * and finishes once Facebook is installed and a token with publish_actions is set. The tap and
 * share helpers work on the activity, gallery and grid fields that the test fills in, so they can
 * only be called after that setup.
 */
package com.privaria.gallery;

import static com.privaria.camera.CameraRig.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.privaria.Config;
import com.privaria.community.event.IndexHolder;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/** Job 1: share the gallery's selection from its bottom bar: the system chooser, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SharePopupWindowTest {
    private MainActivity activity;
    private GalleryView gallery;
    private StickyGridHeadersGridView grid;

    /**
     * Simulates a grid tap by calling the gallery's item-click handler directly, with no view and
     * with the position also passed as the id.
     */
    private void tap(int position) {
        gallery.onItemClick(grid, null, position, position);
    }

    /** The bottom bar's share, then the popup's target. */
    private void share(int target) {
        // Drains the starts already queued, such as those from launching MainActivity, so the next
        // getNextStartedActivity returns what the share itself started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the launch's own starts
        }
        gallery.findViewById(R.id.id_share).performClick();
        // The share button opens a popup window whose content view holds the targets; the latest
        // popup the shadow application saw is the one just shown.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(target).performClick();
    }

    @Test
    public void sharesTheSelectionToTheChooserAndAPhotoToFacebook() throws Exception {
        File first = new File(Config.cameraDir, "P2017_05_01_10_20_30-1.jpg");
        File second = new File(Config.cameraDir, "P2017_05_01_09_00_00-2.jpg");
        first.getParentFile().mkdirs();
        // Two 64x32 JPEGs in the camera folder give the gallery exactly two items to list.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", first);
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", second);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new IndexHolder(2));
        gallery = (GalleryView) activity.findViewById(R.id.local_files_view);
        grid = (StickyGridHeadersGridView) gallery.findViewById(R.id.gridview);
        // Waits until the gallery's adapter holds both photos before anything is tapped.
        GalleryViewTest.idleUntil(() -> gallery.mGridViewFileAdapter.getCount() == 2);

        // nothing selected
        gallery.onItemLongClick(grid, null, 0, 0);
        // The long click on item 0 followed by this tap on it leaves the selection empty, as the
        // comment above states, so share must stop at the error toast.
        tap(0);
        gallery.findViewById(R.id.id_share).performClick();
        assertEquals(activity.getString(R.string.error_select_more_one_file), toast());

        // both photos to the system chooser
        tap(0);
        // Tapping both positions selects the two photos for the chooser.
        tap(1);
        share(R.id.share_to_others);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The chooser must carry both file Uris in one stream list, the first file and then the
        // second.
        assertEquals(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second)), streams);

        // one photo to Facebook, signed in with publish permission
        gallery.onItemLongClick(grid, null, 1, 1);
        share(R.id.share_to_facebook);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        // Facebook sharing goes through SendPhotoActivity, and the test reuses the intent that
        // started it.
        assertEquals(SendPhotoActivity.class.getName(), photo.getComponent().getClassName());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // The token holds publish_actions and expires 3,600,000 ms, one hour, after it is made.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "fb-1", Arrays.asList("public_profile", "publish_actions"),
                new Date(System.currentTimeMillis() + 3600000)));
        Profile.setCurrentProfile(new Profile("fb-1", "Ann", null, "Lee", "Ann Lee", null));
        SendPhotoActivity sender = Robolectric.buildActivity(SendPhotoActivity.class, photo).setup().get();
        shadowOf(sender).clickMenuItem(R.id.send_ok);
        // Idling runs the share's posted result before the toast and the finishing state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.share_successful), toast());
        assertTrue(sender.isFinishing());
    }
}
