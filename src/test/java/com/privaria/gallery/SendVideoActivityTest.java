/*
 * Drives SendVideoActivity under Robolectric with real MP4 files made by ffmpeg. A clip shared to
 * Facebook must end with the success toast. A start with no video data must finish at once. A
 * trimmed clip posted through check_pengyouquan must hand on a FileInfo whose lsize matches its
 * own file. Work posted from background threads runs only when the main looper is idled, so each
 * wait loop idles it, sleeps 50 ms and fails after 30 seconds.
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

import com.privaria.Config;
import com.qantik.astro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Job 1: a video clipped by SendVideoActivity goes to Facebook through its share dialog, or to the community. */
@RunWith(RobolectricTestRunner.class)
public class SendVideoActivityTest {

    @Test
    public void sharesTheClipToFacebook() throws Exception {
        File video = new File(Config.cameraDir, "V2017_05_01_10_20_30.mp4");
        // The lavfi testsrc input gives a synthetic 128x64 picture at 10 fps; -t 2 keeps two
        // seconds, encoded as H.264 in yuv420p.
        EditVideoActivityTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=128x64:rate=10", "-t", "2", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", video.getPath());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering this package name in the shadow package manager makes the app see Facebook
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendVideoActivity.class)
                .setData(Uri.fromFile(video)).putExtra("share_type", 1)
                .putExtra("FileInfo", new FileInfo(video.getName(), false));
        // setup() takes the activity through create, start and resume before the menu item is
        // clicked.
        SendVideoActivity sender = Robolectric.buildActivity(SendVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sender).clickMenuItem(R.id.send_ok);
        // Polls until the activity finishes, idling the main looper on each pass so the share's
        // posted callbacks get to run.
        for (long end = System.currentTimeMillis() + 30000; !sender.isFinishing(); Thread.sleep(50)) {
            assertTrue("shared", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(sender.getString(R.string.fb_share_success), toast());
    }

    @Test
    public void finishesWhenStartedWithoutAVideo() {
        // The intent has no data Uri and no extras, so setup() alone must leave the activity
        // finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendVideoActivity.class);
        ActivityController<SendVideoActivity> controller = Robolectric.buildActivity(SendVideoActivity.class, intent).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void theClipPostedToTheTimelineCarriesItsOwnSize() throws Exception {
        // This video is four seconds long, so the cut below can leave a shorter clip than the
        // source.
        File video = new File(Config.cameraDir, "V2017_05_01_10_20_31.mp4");
        EditVideoActivityTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=128x64:rate=10", "-t", "4", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", video.getPath());
        // as the gallery lists it, then as EditVideoActivity hands it on: its first second cut off
        FileInfo info = new FileInfo(video.getName(), false);
        info.path = video.getPath();
        info.fileType = 2;
        // lsize starts as the length of the four-second file; the final assertion checks it
        // against whatever file the handed-on FileInfo points at.
        info.lsize = video.length();
        // With a 4-second source, START_TIME 1000 and END_TIME 4000 leave a 3-second span, which
        // matches the comment above about the first second.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendVideoActivity.class)
                .setData(Uri.fromFile(video)).putExtra("share_type", 5).putExtra("FileInfo", info)
                .putExtra(SendVideoActivity.START_TIME, 1000L).putExtra(SendVideoActivity.END_TIME, 4000L);
        SendVideoActivity sender = Robolectric.buildActivity(SendVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sender.findViewById(R.id.check_pengyouquan).performClick();
        Intent upload = null;
        // The clip is handed on by starting another activity, so this loop polls the
        // started-activity queue rather than isFinishing.
        for (long end = System.currentTimeMillis() + 30000; upload == null; Thread.sleep(50)) {
            assertTrue("handed on", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            upload = shadowOf(sender).getNextStartedActivity();
        }
        FileInfo clip = (FileInfo) upload.getSerializableExtra("FileInfo");
        // lsize must equal the length of the file at clip.path as it now is on disk.
        assertEquals(new File(clip.path).length(), clip.lsize);
    }
}
