/*
 * Opens MainActivity on its gallery page over a fixed set of files in Config.cameraDir: two photos
 * on different days, one 3D-tagged video and a subfolder holding one photo. setUp resets the
 * folders, writes the files, registers the video's metadata and frame with the shadow retriever,
 * and waits for the adapter to list four entries. The tests read the adapter, call the view's
 * click handlers directly, and check started intents and files on disk. The static helpers write,
 * emptyFolders and idleUntil are package-visible for use by other tests.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.vpailib.database.FilterData;
import com.privaria.Config;
import com.privaria.community.event.IndexHolder;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The gallery page of the main screen on the files in Config.cameraDir. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {
    /**
     * Set in setUp for each test; the grid is the gallery's sticky-header grid, which is passed to
     * the click handlers.
     */
    private MainActivity activity;
    private GalleryView gallery;
    private StickyGridHeadersGridView grid;

    /**
     * Writes three bytes, so the files are not real images. The file is returned so a call can be
     * chained into getPath().
     */
    static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Config's folders outlive a test (their paths are fixed when Config loads): emptied before each. */
    static void emptyFolders() {
        // Each root is deleted with everything below it, then recreated empty.
        for (String dir : new String[] {Config.appDataDir, Config.dcimDir}) {
            delete(new File(dir));
            new File(dir).mkdirs();
        }
    }

    /**
     * Deletes depth-first, because a folder cannot be removed while it has children. listFiles
     * returns null for a plain file, which ends the recursion; failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper, its clock going on, until done (work of other threads included). */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The deadline is 20 s. Each pass advances the looper's clock 50 ms so delayed posts also
        // run, then checks the condition, then sleeps so other threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the files are written, so entries left by another test cannot change the
        // counts below.
        emptyFolders();
        write(new File(Config.cameraDir, "P2017_05_01_10_20_30-1.jpg"));
        write(new File(Config.cameraDir, "P2017_04_30_23_59_59-3.jpg"));
        // The _V3D suffix is what the badge check in the first test relies on.
        String video = write(new File(Config.cameraDir, "V2017_05_01_08_00_00-2_V3D.mp4")).getPath();
        // the video's frame for its thumbnail (as a retriever would read it from the file)
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame time is in microseconds: 1,000,000 µs is 1 s, the middle of the registered
        // 2000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        // The subfolder becomes one folder entry at the top level and is opened by tapping it.
        write(new File(Config.cameraDir, "trip/P2016_01_01_00_00_00-9.jpg"));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posting IndexHolder(2) on the default bus moves the main screen to the page holding the
        // gallery.
        EventBus.getDefault().post(new IndexHolder(2));
        gallery = (GalleryView) activity.findViewById(R.id.local_files_view);
        grid = (StickyGridHeadersGridView) gallery.findViewById(R.id.gridview);
        // The four entries are the folder plus the three top-level files.
        idleUntil(() -> gallery.mGridViewFileAdapter.getCount() == 4);
    }

    /**
     * Joins the adapter's names in order with single spaces, so ordering can be checked as one
     * string.
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gallery.mGridViewFileAdapter.getCount(); i++) {
            sb.append(((FileInfo) gallery.mGridViewFileAdapter.getItem(i)).name).append(' ');
        }
        return sb.toString().trim();
    }

    private void tap(int position) {
        // Calls the listener directly with a null view and the position as the id.
        gallery.onItemClick(grid, null, position, position);
    }

    @Test
    public void browsesByDayWithThumbnailsOpensViewersAndNavigatesFolders() throws Exception {
        // The folder comes first, then files newest first by the time in their names.
        assertEquals("trip P2017_05_01_10_20_30-1.jpg V2017_05_01_08_00_00-2_V3D.mp4 P2017_04_30_23_59_59-3.jpg",
                names());
        FileGridListAdapter adapter = gallery.mGridViewFileAdapter;
        // Positions 1 and 2 are on the same day and share a header id; position 3 is a day
        // earlier, so its id differs.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertFalse(adapter.getHeaderId(2) == adapter.getHeaderId(3));
        View header = adapter.getHeaderView(1, null, grid);
        // The header shows the day of positions 1 and 2 in year-month-day form.
        assertEquals("2017-05-01", ((TextView) header.findViewById(R.id.title_date)).getText().toString());

        // the video's thumbnail comes from the thumbnail cache; its badges show it is a 3D video
        adapter.getView(2, null, grid);
        // The first getView starts loading the thumbnail; polling calls getView again until the
        // image view has a drawable.
        idleUntil(() -> ((ImageView) adapter.getView(2, null, grid).findViewById(R.id.item_img)).getDrawable() != null);
        View video = adapter.getView(2, null, grid);
        // item_type marks the entry as a video, and vr180_file shows because of its _V3D name.
        assertEquals(View.VISIBLE, video.findViewById(R.id.item_type).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.vr180_file).getVisibility());

        tap(1);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        // A SplashActivity may be started first; it is skipped so the next intent is the viewer.
        if (photo.getComponent().getClassName().endsWith("SplashActivity")) {
            photo = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(new File(Config.cameraDir, "P2017_05_01_10_20_30-1.jpg").getPath(), photo.getData().getPath());
        // The viewer gets the folder path as well, under KEY_PHOTO_PATH.
        assertEquals(Config.cameraDir, photo.getStringExtra(PhotoActivity.KEY_PHOTO_PATH));
        tap(2);
        Intent video2 = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video2.getComponent().getClassName());
        assertEquals("V2017_05_01_08_00_00-2_V3D.mp4", ((FileInfo) video2.getSerializableExtra("fileinfo")).name);

        // Tapping the folder lists ".." and its single photo; tapping ".." at position 0 returns
        // to the four top-level entries.
        tap(0);
        idleUntil(() -> names().equals(".. P2016_01_01_00_00_00-9.jpg"));
        tap(0);
        idleUntil(() -> gallery.mGridViewFileAdapter.getCount() == 4);
    }

    @Test
    public void deletesTheSelectionWithOriginalsAndFilterRows() throws Exception {
        File photo = new File(Config.cameraDir, "P2017_05_01_10_20_30-1.jpg");
        File original = write(new File(Config.originalDir, photo.getName()));
        File kept = new File(Config.cameraDir, "P2017_04_30_23_59_59-3.jpg");
        File keptOriginal = write(new File(Config.originalDir, kept.getName()));
        // a 3D photo's original and filter row are kept under its panorama name
        File photo3d = write(new File(Config.cameraDir, "P2017_05_02_10_00_00-4_V3D.jpg"));
        File original3d = write(new File(Config.originalDir, "P2017_05_02_10_00_00-4.jpg"));
        FilterData filters = FilterData.getInstance(activity);
        // Two of the rows belong to files that get deleted; the row for keptOriginal must survive.
        filters.insert(original.getPath(), 5, 2);
        filters.insert(keptOriginal.getPath(), 6, 1);
        filters.insert(original3d.getPath(), 7, 3);
        gallery.refresh();
        // refresh() is needed for the new 3D photo to appear; it raises the count from 4 to 5.
        idleUntil(() -> gallery.mGridViewFileAdapter.getCount() == 5);

        gallery.onItemLongClick(grid, null, 1, 1); // selection mode with the 3D photo selected
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.id_selected_bar).getVisibility());
        // Position 2 is now the newer plain photo, added to the selection.
        tap(2);
        gallery.findViewById(R.id.id_delete).performClick();
        // Deleting asks for confirmation; nothing is removed until the positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The three left are the folder, the video and the kept photo.
        idleUntil(() -> gallery.mGridViewFileAdapter.getCount() == 3);

        // For the 3D photo, its original under the name without _V3D is deleted too.
        assertFalse(photo.exists() || original.exists() || photo3d.exists() || original3d.exists());
        assertTrue(kept.exists() && keptOriginal.exists());
        assertEquals(0, filters.query(original.getPath()).size());
        assertEquals(0, filters.query(original3d.getPath()).size());
        List<Integer> keptRow = new ArrayList<>(filters.query(keptOriginal.getPath()));
        // The kept original's row still returns its two entries.
        assertEquals(2, keptRow.size());
        // The selection bar hides once the deletion finishes.
        assertEquals(View.GONE, gallery.findViewById(R.id.id_selected_bar).getVisibility());
    }
}
