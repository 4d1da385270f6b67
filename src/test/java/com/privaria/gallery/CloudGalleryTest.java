/*
 * Tests the cloud view of the gallery in Robolectric against four local servers: community, app,
 * object store and signing. Each test seeds files with cloudFile, which uploads bytes with Upload
 * and registers the returned URL in the user's gallery list on the community server.
 * openCloudGallery then starts MainActivity, switches its GalleryContainer to the cloud view and
 * waits until the grid holds the expected count. The tests drive the grid's click handlers and the
 * activities they start, then check toasts, the file on disk or the server's list. startServers
 * saves a signed-in user who is not yet logged into the cloud, and opening the cloud gallery
 * performs that login.
 */
package com.privaria.gallery;

import static com.privaria.camera.CameraRig.text;
import static com.privaria.camera.CameraRig.toast;
import static com.privaria.gallery.RemoteFileActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.io.File;
import java.nio.file.Files;

import standin.appserver.AppServer;
import standin.community.CommunityServer;
import standin.oss.ObjectStore;
import standin.oss.SignServer;

/**
 * The cloud gallery (GalleryContainer's cloud view) against the community, app, sign and object
 * store stand-ins: list after the cloud login, open, download, delete, and the stereo request.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGalleryTest {
    /**
     * The uuid under which entries are added and listed; its tail matches the unionid saved in
     * startServers.
     */
    private static final String UUID = "WX:union-1";

    /**
     * Holds the upload source files; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CommunityServer community;
    private AppServer appServer;
    private ObjectStore store;
    private SignServer sign;
    /**
     * Kept so stopServers can tear the activity down; still null when a test fails before
     * openCloudGallery.
     */
    private ActivityController<MainActivity> host;
    private RemoteGalleryView view;

    @Before
    public void startServers() throws Exception {
        // Each server is started on its own class's fixed PORT and stopped again in stopServers.
        community = CommunityServer.start(CommunityServer.PORT);
        appServer = AppServer.start(AppServer.PORT);
        store = ObjectStore.start(ObjectStore.PORT);
        sign = SignServer.start(SignServer.PORT);
        // signed in with WeChat on the me page, not yet logged into the cloud
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.openid = "open-1";
        user.unionid = "union-1";
        user.nickname = "Ann";
        // save() persists the user so that MainActivity, created later, sees it.
        user.save();
    }

    @After
    public void stopServers() {
        if (host != null) {
            host.pause().stop().destroy();
        }
        community.stop();
        appServer.stop();
        store.stop();
        sign.stop();
    }


    /** A file uploaded to the object store and listed in the user's cloud gallery; its URL. */
    private String cloudFile(String name, byte[] data) throws Exception {
        // The file is written to the temporary folder and uploaded under user "seed". The URL
        // leaves the anonymous callback through a one-element array. onFailure does nothing, so a
        // failed upload shows up as a waitFor timeout.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        Upload.UploadOption option = new Upload.UploadOption();
        option.userId = "seed";
        option.fileName = name;
        option.filePath = f.getPath();
        final String[] url = new String[1];
        new Upload(RuntimeEnvironment.getApplication(), option).start(new Upload.UploadCallback() {
            @Override
            public void onSuccess(String filename, String fileUrl, String endpoint, String bucket) {
                url[0] = fileUrl;
            }

            @Override
            public void onFailure(String filename) {
            }

            @Override
            public void onProgress(long uploadedSize, long totalSize) {
            }
        });
        waitFor(() -> url[0] != null);
        // Registers the uploaded file in the gallery under UUID. thumburl reuses the same URL,
        // type is 2 for names ending in ".mp4" and 1 otherwise, and size is the byte count.
        community.call("addgallery", new JSONObject().put("list", new JSONArray().put(new JSONObject()
                .put("uuid", UUID).put("url", url[0]).put("thumburl", url[0]).put("fp", "media/seed/" + name)
                .put("type", name.endsWith(".mp4") ? 2 : 1).put("size", data.length))));
        return url[0];
    }

    private void openCloudGallery(int n) throws Exception {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        view = (RemoteGalleryView) host.get().findViewById(R.id.oss_files_view);
        View page = view;
        // Climbs parents from the grid view to its GalleryContainer; with none above it the loop
        // ends in an exception.
        while (!(page instanceof GalleryContainer)) {
            page = (View) page.getParent();
        }
        ((GalleryContainer) page).showOssGallery();
        waitFor(() -> view.mGridViewFileAdapter.getCount() == n);
        // the page asked on resume too: let every list answer in before choosing from it
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Idles the main looper in 50 ms steps for 1.5 s, so the later resume-time answers
            // have also come in.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FileInfo item(int i) {
        return (FileInfo) view.mGridViewFileAdapter.getItem(i);
    }

    @Test
    public void listsAfterTheCloudLoginThenOpensAndDownloadsAPhoto() throws Exception {
        byte[] photo = new byte[20000];
        // One non-zero byte makes the byte-for-byte compare after the download show that the
        // content itself came through.
        photo[7] = 42;
        String url = cloudFile("P2017_05_01_10_20_30-1.jpg", photo);
        cloudFile("V2017_04_30_08_00_00-2.mp4", new byte[3000]);
        assertFalse(CloudConfig.curUser().isCloudLogin());
        openCloudGallery(2);

        // Opening the cloud gallery performed the cloud login checked false just before.
        assertTrue(CloudConfig.curUser().isCloudLogin());
        assertEquals("P2017_05_01_10_20_30-1.jpg", item(0).name);
        assertEquals(url, item(0).url);
        assertEquals(20000, item(0).lsize);
        // The mp4 entry keeps type 2, the value sent for ".mp4" names in addgallery.
        assertEquals(2, item(1).fileType);

        // Robolectric only records the started activity, so the test takes the intent and builds
        // PhotoActivity from it itself.
        view.onItemClick(null, null, 0, 0);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(RemoteGalleryView.CLOUD_GALLERY_KEY, false));
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        viewer.get().findViewById(R.id.id_download).performClick();
        waitFor(() -> text(R.string.download_success).equals(toast()));
        // The downloaded copy under Config.cameraDir must match the uploaded bytes exactly.
        assertArrayEquals(photo, Files.readAllBytes(new File(Config.cameraDir, "P2017_05_01_10_20_30-1.jpg").toPath()));
        viewer.pause().stop().destroy();
    }

    @Test
    public void deletesTheSelectedEntriesFromTheCloudGallery() throws Exception {
        cloudFile("P2017_05_01_10_20_30-1.jpg", new byte[100]);
        String kept = cloudFile("P2017_05_01_09_00_00-2.jpg", new byte[100]);
        cloudFile("V2017_05_01_08_00_00-3.mp4", new byte[100]);
        openCloudGallery(3);
        // The long click puts the grid into selection with item 0, and the click then adds item 2.
        // Delete asks for confirmation in a dialog.
        view.onItemLongClick(null, null, 0, 0);
        view.onItemClick(null, null, 2, 0);
        view.findViewById(R.id.id_delete).performClick();
        // The looper is idled so the confirmation dialog exists before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> text(R.string.tip_delete_success).equals(toast()));
        assertEquals(1, view.mGridViewFileAdapter.getCount());
        // The server's own list confirms that only the middle file is left, not just the grid.
        JSONArray left = community.call("listgallery", new JSONObject().put("uuid", UUID)).getJSONArray("list");
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("url"));
    }

    @Test
    public void aStereoRequestWhileTheConverterIsBusyShowsServerBusy() throws Exception {
        // 3D support is switched on before the gallery opens. The first request is accepted with
        // the transferring toast, and the second, made while the first is running, gets
        // err_server_busy.
        Config.getInstance().setSupport3D(true);
        cloudFile("V2017_05_01_08_00_00-1.mp4", new byte[100]);
        cloudFile("V2017_05_01_07_00_00-2.mp4", new byte[100]);
        openCloudGallery(2);

        transfer(0);
        waitFor(() -> text(R.string.transferring).equals(toast()));
        transfer(1);
        waitFor(() -> text(R.string.err_server_busy).equals(toast()));
    }

    /** Opens the cloud video in the player and asks for its 3D version from the player's menu. */
    private void transfer(int i) throws Exception {
        // Clicking a video opens VideoActivity; its function button shows a popup, and the
        // transfer entry in the latest popup sends the request.
        view.onItemClick(null, null, i, 0);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        player.get().findViewById(R.id.vpai_video_function).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.community_func_popwindow_video_transfer).performClick();
    }
}
