/*
 * Exercises RemoteFileActivity in Robolectric against a camera served on the loopback address from
 * a temporary SD folder, covering listing, opening, downloading, cancelling and deleting. Each
 * test connects through RemoteCameraConnectManager and waits for the device to report an SD card.
 * It then writes files into that folder, opens the album and waits until the adapter holds the
 * expected count. Interaction goes straight to RemoteGalleryView's click handlers and buttons, and
 * dialogs are confirmed through the latest AlertDialog. Network work runs off the main thread, so
 * waitFor alternates between running one queued main-looper task and sleeping, which lets
 * intermediate states such as partial download progress be observed.
 */
package com.privaria.gallery;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.device.VPaiDevice;
import com.privaria.util.HttpDownloadManager;
import com.privaria.vpaiphoto.VPaiPhotoView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.camera.CameraStandIn;

/**
 * The camera's SD album ("SD album" on the camera page: RemoteFileActivity) and the viewers it
 * opens, against the stand-in camera on loopback: list, open, download, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileActivityTest {
    /**
     * One day in milliseconds; the long literal keeps the product from being computed in int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Gives each test a fresh folder that becomes the camera's card, so files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn camera;
    private File sd;
    private VPaiDevice device;
    /**
     * Null until a test calls openAlbum; disconnect uses that to skip teardown of an album that
     * was never built.
     */
    private ActivityController<RemoteFileActivity> album;
    private RemoteGalleryView view;

    /**
     * The camera must be running before connectCurDevice is called, and the wait for hasSDCard
     * ensures the album has a card to list before any test opens it.
     */
    @Before
    public void connect() throws Exception {
        sd = tmp.newFolder("sd");
        camera = new CameraStandIn(InetAddress.getByName(AppConfig.cameraAddress), sd);
        camera.start();
        // as the camera page connects it
        device = new VPaiDevice();
        RemoteCameraConnectManager.create(RuntimeEnvironment.getApplication());
        RemoteCameraConnectManager.instance().connectCurDevice(device, false, null);
        waitFor(() -> device.hasSDCard());
    }

    /**
     * Tears down in reverse order: the album's lifecycle first, then the connection manager, then
     * the camera server.
     */
    @After
    public void disconnect() {
        if (album != null) {
            album.pause().stop().destroy();
        }
        RemoteCameraConnectManager.destory();
        camera.stop();
    }

    /** A file on the camera's card, dated t (ms). */
    private File cameraFile(String name, long t, int size) throws Exception {
        // Writes size zero bytes, so only the name, length and date distinguish files in the
        // listing.
        File f = new File(sd, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // Asserted, because a silently ignored date would break the newest-first and by-day
        // checks.
        assertTrue(f.setLastModified(t));
        return f;
    }

    /** Opens the album and waits for a list of n files. */
    private void openAlbum(int n) throws Exception {
        // The device is assigned to the static field before the activity is built and set up.
        RemoteFileActivity.sVPaiDevice = RemoteCameraConnectManager.curDevice();
        album = Robolectric.buildActivity(RemoteFileActivity.class).setup();
        view = (RemoteGalleryView) album.get().findViewById(R.id.remote_files_view);
        // Blocks until the camera's listing has reached the adapter, up to waitFor's 20 s limit.
        waitFor(() -> view.mGridViewFileAdapter.getCount() == n);
    }

    private FileInfo item(int i) {
        return (FileInfo) view.mGridViewFileAdapter.getItem(i);
    }

    /**
     * Joins the names with single spaces in adapter order, so one string comparison checks both
     * the contents and the order.
     */
    private String names() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < view.mGridViewFileAdapter.getCount(); i++) {
            b.append(i == 0 ? "" : " ").append(item(i).name);
        }
        return b.toString();
    }

    /** Long-press the first, tap the others: selection mode with these items. */
    private void select(int... items) {
        // Only the position argument is given a value; the parent, view and id are null or 0.
        view.onItemLongClick(null, null, items[0], 0);
        for (int i = 1; i < items.length; i++) {
            view.onItemClick(null, null, items[i], 0);
        }
    }

    private static void confirm() {
        // The first idle lets the dialog appear, and the second runs whatever the positive button
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks one at a time until done (their state is seen between them). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // When the looper is idle the loop sleeps 10 ms so background threads can post results;
        // otherwise it runs a single task and rechecks, so a transient state such as 0 < progress
        // < 100 is not skipped over. After 20 s it fails the test.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; !done.call(); ) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    @Test
    public void listsTheCameraFilesNewestFirstByDayAndRefreshesOnPull() throws Exception {
        // Integer division truncates to midnight UTC today; going back five days and adding 12 h
        // gives noon. Noon keeps the one-minute gap between V2 and P3 from crossing midnight in
        // UTC, while P1, one day earlier, lands on another day.
        long t = System.currentTimeMillis() / DAY * DAY - 5 * DAY + 12 * 3600 * 1000L;
        cameraFile("P1.jpg", t - DAY, 3000);
        cameraFile("V2.mp4", t, 5000);
        cameraFile("P3.jpg", t + 60000, 4000);
        openAlbum(3);

        // Expected order by date: P3 (t + 60 s), then V2 (t), then P1 (t − DAY).
        assertEquals("P3.jpg V2.mp4 P1.jpg", names());
        // A .jpg lists with fileType 1 and an .mp4 with 2.
        assertEquals(1, item(0).fileType);
        assertEquals(2, item(1).fileType);
        assertEquals(4000, item(0).lsize);
        assertEquals(camera.url("P3.jpg"), item(0).url);
        // Allows up to one second between the file's set date and the listed one.
        assertEquals(t + 60000, item(0).modifytime, 1000);
        // P3 and V2 share a day header, while P1, a day earlier, gets its own.
        assertEquals(item(0).getHeaderId(), item(1).getHeaderId());
        assertNotEquals(item(1).getHeaderId(), item(2).getHeaderId());

        // Added after the list is loaded, so it can only appear through the refresh.
        cameraFile("P4.jpg", t + 120000, 100);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view.findViewById(R.id.remote_file_SwipeRefreshLayout);
        // Set by hand so the assertion at the end shows that onRefresh's reload turns the spinner
        // off.
        swipe.setRefreshing(true);
        view.onRefresh();
        waitFor(() -> view.mGridViewFileAdapter.getCount() == 4);
        assertEquals("P4.jpg", item(0).name);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void opensACameraVideoInThePlayerByItsUrl() throws Exception {
        File video = cameraFile("V_open.mp4", System.currentTimeMillis(), 7000);
        openAlbum(1);
        view.onItemClick(null, null, 0, 0);

        // The album launches the viewer rather than showing the file itself, so the started intent
        // is inspected.
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(camera.url("V_open.mp4"), intent.getData().toString());
        assertTrue(intent.getBooleanExtra("key_remote", false));
        // the player downloads what it plays
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // The player downloads from the intent's URL into Config.cameraDir under the same name.
        player.get().findViewById(R.id.vpai_video_id_download).performClick();
        File got = new File(Config.cameraDir, "V_open.mp4");
        waitFor(() -> text(R.string.download_success).equals(toast()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(got.toPath()));
        player.pause().stop().destroy();
    }

    @Test
    public void downloadsTheSelectedFilesWithProgress() throws Exception {
        long t = System.currentTimeMillis();
        File a = cameraFile("P_dl1.jpg", t, 1000000);
        File b = cameraFile("V_dl2.mp4", t - 1000, 200000);
        // The download rate is slowed so that the 1,000,000-byte file is still mid-transfer when
        // its progress is sampled.
        camera.setDownloadRate(200000);
        openAlbum(2);
        select(0, 1);
        view.findViewById(R.id.id_download_or_share).performClick();

        // Checked immediately after the click with no looper run, so the flag is set as the click
        // is handled.
        assertTrue(item(0).downloading);
        // Progress strictly between 0 and 100 shows that intermediate updates reach the item, not
        // just the final one.
        waitFor(() -> item(0).downloadProgress > 0 && item(0).downloadProgress < 100);
        waitFor(() -> !item(0).downloading && !item(1).downloading);
        assertTrue(item(0).downloaded && item(1).downloaded);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(Config.cameraDir, "P_dl1.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(Config.cameraDir, "V_dl2.mp4").toPath()));
    }

    @Test
    public void tappingADownloadingFileCancelsItsDownload() throws Exception {
        cameraFile("V_cancel.mp4", System.currentTimeMillis(), 400000);
        // A 400,000-byte file at this rate stays in flight long enough to be tapped after progress
        // starts.
        camera.setDownloadRate(40000);
        openAlbum(1);
        select(0);
        view.findViewById(R.id.id_download_or_share).performClick();
        waitFor(() -> item(0).downloadProgress > 0);

        // Tapping an item that is downloading asks for confirmation instead of opening it.
        view.onItemClick(null, null, 0, 0);
        confirm();
        // Both conditions are needed: the manager drops the task, and the item leaves the
        // downloading state.
        waitFor(() -> HttpDownloadManager.instance().getAllDownloadTask().isEmpty() && !item(0).downloading);
        // Gives a late write from the cancelled transfer a chance to land before the checks.
        Thread.sleep(300);
        assertFalse(item(0).downloaded);
        // Any leftover file whose name begins with the video's name, partial or not, fails this.
        assertArrayEquals(new String[0], new File(Config.cameraDir).list((d, n) -> n.startsWith("V_cancel")));
    }

    @Test
    public void refusesADownloadThatWouldEatTheFreeSpaceReserve() throws Exception {
        File big = new File(sd, "V_big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // sparse: as large as the phone's free space, so it leaves less than 300 MB
            f.setLength(com.privaria.util.Util.getAvailableSpace(Config.cameraDir));
        }
        openAlbum(1);
        select(0);
        view.findViewById(R.id.id_download_or_share).performClick();

        // The refusal is immediate: no looper run sits between the click and this check.
        assertEquals(text(R.string.download_low_storage), toast());
        assertTrue(HttpDownloadManager.instance().getAllDownloadTask().isEmpty());
        assertFalse(new File(Config.cameraDir, "V_big.mp4").exists());
    }

    @Test
    public void thePhotoViewerDownloadsThroughItsDialogAndRewritesThePanoTag() throws Exception {
        // A 64×32 JPEG whose first segment carries the old tag, to be rewritten on download.
        oldTaggedJpeg(new File(sd, "P_view.jpg"), 64, 32);
        openAlbum(1);
        view.onItemClick(null, null, 0, 0);
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup();

        viewer.get().findViewById(R.id.id_download).performClick();
        // the download ends while the viewer is in the background
        viewer.pause().saveInstanceState(new Bundle()).stop();
        // The success toast is waited for while the viewer is stopped.
        waitFor(() -> text(R.string.download_success).equals(toast()));
        byte[] got = Files.readAllBytes(new File(Config.cameraDir, "P_view.jpg").toPath());
        // the new GPano segment (length 0x2d0) with the photo's size
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0x02, (byte) 0xd0},
                Arrays.copyOf(got, 6));
        // 0x2d4 = 2 bytes of start marker + 2 bytes of APP1 marker + 0x2d0 segment bytes (length
        // field included), so this covers exactly the start marker and the new segment. ISO-8859-1
        // maps each byte to one char.
        String xmp = new String(got, 0, 0x2d4, "ISO-8859-1");
        // Width 64 and height 32 appear zero-padded to four digits, and the XMP text is the
        // failure message.
        assertTrue(xmp, xmp.contains("<GPano:FullPanoWidthPixels>0064<") && xmp.contains("<GPano:FullPanoHeightPixels>0032<"));
        viewer.destroy();
    }

    @Test
    public void aCameraPhotoOpenedByItsUrlArrivesWhole() throws Exception {
        // a panorama of the camera's size, of noise so that its JPEG is large
        BufferedImage noise = new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise and its JPEG the same on every run.
        Random random = new Random(7);
        for (int y = 0; y < noise.getHeight(); y++) {
            for (int x = 0; x < noise.getWidth(); x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        File photo = new File(sd, "P_whole.jpg");
        // Random pixels compress poorly, so the file is large and the transfer is not a single
        // small read.
        ImageIO.write(noise, "jpg", photo);
        openAlbum(1);
        view.onItemClick(null, null, 0, 0);
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(album.get()).getNextStartedActivity()).setup();
        VPaiPhotoView photoView = (VPaiPhotoView) viewer.get().findViewById(R.id.photo_view_layout);
        SphericalMediaPlayer player = photoView.getMediaPlayer();

        // Waits until loading has ended either way, then requires that it ended in STATUS_OK.
        GalleryViewTest.idleUntil(() -> photoView.getPhotoLoadStatus() != VPaiPhotoView.PhotoLoadStatus.STATUS_LOAD);
        assertEquals(VPaiPhotoView.PhotoLoadStatus.STATUS_OK, photoView.getPhotoLoadStatus());
        // The decoded bitmap is read through reflection from the player's private render thread
        // field.
        Object renderer = ReflectionHelpers.getField(player, "renderThread");
        GalleryViewTest.idleUntil(() -> ReflectionHelpers.getField(renderer, "mBitmap") != null);
        Bitmap shown = ReflectionHelpers.getField(renderer, "mBitmap");
        // sameAs compares every pixel, so any missing or corrupt part of the transfer fails here.
        assertTrue("every row as the camera's file has it", shown.sameAs(BitmapFactory.decodeFile(photo.getPath())));
        viewer.pause().stop().destroy();
    }

    @Test
    public void deletesTheSelectedFilesFromTheCamera() throws Exception {
        long t = System.currentTimeMillis();
        cameraFile("P_del1.jpg", t, 10);
        cameraFile("P_keep.jpg", t - 1000, 10);
        cameraFile("V_del2.mp4", t - 2000, 10);
        openAlbum(3);
        // Positions 0 and 2 are P_del1 and V_del2 in newest-first order, leaving P_keep between
        // them.
        select(0, 2);
        view.findViewById(R.id.id_delete).performClick();
        confirm();

        waitFor(() -> view.mGridViewFileAdapter.getCount() == 1);
        assertEquals("P_keep.jpg", names());
        assertEquals(text(R.string.tip_delete_success), toast());
        // Checks the camera's folder itself, leaving out names that start with a dot.
        assertArrayEquals(new String[] {"P_keep.jpg"}, sd.list((d, n) -> !n.startsWith(".")));
    }

    @Test
    public void aFailedDeleteKeepsTheFilesInTheAlbum() throws Exception {
        cameraFile("P_stays.jpg", System.currentTimeMillis(), 10);
        // The camera answers delete requests with failure while this is set.
        camera.setDeleteFails(true);
        openAlbum(1);
        select(0);
        view.findViewById(R.id.id_delete).performClick();
        confirm();

        waitFor(() -> text(R.string.tip_delete_fail).equals(toast()));
        assertEquals("P_stays.jpg", names());
    }

    @Test
    public void aFailedDeleteInTheViewerShowsAsAFailure() throws Exception {
        cameraFile("P_stays.jpg", System.currentTimeMillis(), 10);
        camera.setDeleteFails(true);
        openAlbum(1);
        view.onItemClick(null, null, 0, 0);
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(album.get()).getNextStartedActivity()).setup();

        viewer.get().findViewById(R.id.id_delete).performClick();
        confirm();
        // Proves the delete request reached the camera, so the failure toast comes from its
        // answer.
        waitFor(() -> camera.received().toString().contains("deletefiles"));
        waitFor(() -> text(R.string.tip_delete_fail).equals(toast()));
        // On failure the viewer stays open and the file stays on the card.
        assertFalse(viewer.get().isFinishing());
        assertTrue(new File(sd, "P_stays.jpg").exists());
        viewer.pause().stop().destroy();
    }

    /** A JPEG as the camera writes it: its first segment the old GPano APP1 (length 0x1b5). */
    private static void oldTaggedJpeg(File f, int w, int h) throws Exception {
        // A blank w×h image encoded as the body that follows the tag.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The segment length counts its own two length bytes, so the payload is 0x1b5 − 2 = 435
        // bytes, padded with spaces after the XMP header.
        byte[] app1 = new byte[0x1b5 - 2];
        Arrays.fill(app1, (byte) ' ');
        // The XMP namespace identifier, a NUL, and an empty xmpmeta element.
        byte[] ns = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta/>".getBytes("ISO-8859-1");
        System.arraycopy(ns, 0, app1, 0, ns.length);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Start-of-image and APP1 markers, then the big-endian length 0x01b5.
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0x01, (byte) 0xb5});
            out.write(app1);
            byte[] b = jpeg.toByteArray();
            // Skips the encoder's own two-byte start marker, so the file has one start marker
            // followed by the tag and then the encoder's segments.
            out.write(b, 2, b.length - 2);
        }
    }
}
