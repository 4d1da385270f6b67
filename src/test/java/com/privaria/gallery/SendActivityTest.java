/*
 * Starts local sign and community servers on fixed ports, fills the current user and community
 * login state, and writes a clip and its cover as SendVideoActivity would hand them on. Each test
 * starts SendActivity with a share intent and polls the main looper until the activity shows its
 * finish layout or finishes. The results are then checked through the community server's
 * listgallery and postlist calls and the bytes stored in the object store. The object store is
 * started per test, so the failure test can run without it and exercise the path that starts
 * CloudService to delete the uploaded counterpart.
 */
package com.privaria.gallery;

import static com.privaria.camera.CameraRig.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.community.session.CommunityUserStore;
import com.qantik.astro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.community.CommunityServer;
import standin.oss.ObjectStore;
import standin.oss.SignServer;

/** Jobs 3 and 5: SendActivity uploads a video and its cover to the cloud, then posts it to the community. */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    /**
     * The unionid set in setUp, with a prefix; the community's gallery is listed under this key.
     */
    private static final String UUID = "WX:union-1";
    private ObjectStore store;
    private SignServer sign;
    private CommunityServer community;
    private Application app;
    private FileInfo video;

    /**
     * Each test gets fresh servers on the same ports, and tearDown stops them so the ports are
     * free for the next test.
     */
    @Before
    public void setUp() throws Exception {
        sign = SignServer.start(SignServer.PORT);
        community = CommunityServer.start(CommunityServer.PORT);
        app = RuntimeEnvironment.getApplication();
        // signed in with WeChat, logged in to the cloud (app server) and to the community
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = "union-1";
        user.openid = "open-1";
        user.nickname = "Ann";
        user.imageurl = "";
        user.userid = "77";
        LoginReq login = new LoginReq();
        login.unionid = user.unionid;
        login.author = user.nickname;
        login.authorimg = user.imageurl;
        // addUser returns the community's id for the user as a long; it is narrowed to int when
        // stored with the login.
        CommunityUserStore.getInstance(app).saveLogin(login, (int) community.addUser(user.unionid, "Ann", user.imageurl));

        // the clip and its cover, as SendVideoActivity hands them on
        video = new FileInfo("V2017_05_01_10_20_30.mp4", false);
        video.fileType = 2;
        // 300,000 bytes of a repeating pattern. Byte i is (i*31 + size) cast to byte; for i = 0
        // that is 300000 mod 256 = 224, stored as -32.
        video.path = write(new File(Config.editDir, "E2017_05_01_10_20_30-1.mp4"), 300000).getPath();
        File cover = new File(Config.editDir, "E2017_05_01_10_20_30-1_thumb.jpg");
        // The cover is a real 512x256 JPEG, all black, whose bytes are compared with the store's
        // copy later.
        ImageIO.write(new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB), "jpg", cover);
        video.thumbnailPath = cover.getPath();
    }

    @After
    public void tearDown() {
        // Each server may be null: the store is never started in the failure test, and setUp can
        // fail before a later start.
        if (store != null) {
            store.stop();
        }
        if (sign != null) {
            sign.stop();
        }
        if (community != null) {
            community.stop();
        }
    }

    private static File write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private SendActivity send() {
        // The intent carries a video type, the clip's FileInfo, the share message that later
        // becomes the post's content, and the share target.
        Intent intent = new Intent(app, SendActivity.class).putExtra("Type", SendActivity.TYPE_VIDEO)
                .putExtra("FileInfo", video).putExtra("ShareMsg", "my trip").putExtra("ShareType", SendActivity.SHARE_TO_VPAI);
        return Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Checks the condition first, then sleeps 20 ms and advances the looper's clock by 100 ms;
        // it fails after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Test
    public void uploadsCoverThenVideoAddsItToTheCloudGalleryAndPostsIt() throws Exception {
        store = ObjectStore.start(ObjectStore.PORT);
        SendActivity activity = send();
        View finished = activity.findViewById(R.id.layout_share_send_finish);
        // The finish layout becomes visible once both the cover and the video are uploaded.
        idleUntil(() -> finished.getVisibility() == View.VISIBLE);

        assertEquals("Share upload100%", ((TextView) activity.findViewById(R.id.tv_share_send_upload)).getText().toString());
        JSONArray gallery = community.call("listgallery", new JSONObject().put("uuid", UUID)).getJSONArray("list");
        assertEquals(1, gallery.length());
        JSONObject entry = gallery.getJSONObject(0);
        assertEquals(2, entry.getInt("type"));
        String url = entry.getString("url");
        String thumbUrl = entry.getString("thumburl");
        // 18603 is the object store's port and share-sz-bucket its bucket; 77 is the userid set in
        // setUp.
        String prefix = "http://127.0.0.1:18603/share-sz-bucket/media/77/";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".mp4"));
        // The cover's URL is the video's URL with .mp4 replaced by _thumb.jpg.
        assertEquals(url.replace(".mp4", "_thumb.jpg"), thumbUrl);
        // Subtracting the length of "media/77/" from the prefix's length gives the index where the
        // object key begins, just after the bucket name.
        assertArrayEquals(Files.readAllBytes(new File(video.path).toPath()),
                store.get("share-sz-bucket", url.substring(prefix.length() - "media/77/".length())));
        assertArrayEquals(Files.readAllBytes(new File(video.thumbnailPath).toPath()),
                store.get("share-sz-bucket", thumbUrl.substring(prefix.length() - "media/77/".length())));

        // the page of the upload to a WeChat friend
        activity.findViewById(R.id.layout_share_send_weixin).performClick();
        // peek leaves the intent queued, so the following get can read it.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent wechat = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".wxapi.WXEntryActivity", wechat.getComponent().getClassName());
        // errCode 0 is the result the share page is expected to carry.
        assertEquals(0, wechat.getIntExtra("standin.wechat.errCode", -1));

        // job 5: publish it to the community
        activity.findViewById(R.id.layout_share_send_vpai).performClick();
        // Publishing finishes the activity; success is then checked through the toast and the
        // community's post list.
        idleUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.share_successful), toast());
        JSONObject post = community.call("postlist", new JSONObject().put("forumid", 1).put("count", 10))
                .getJSONArray("list").getJSONObject(0);
        assertEquals("my trip", post.getString("content"));
        assertEquals(thumbUrl, post.getString("thumburl"));
        assertEquals(url, post.getJSONArray("atts").getJSONObject(0).getString("url"));
        // The post's attachment has type 1, while the gallery entry above has type 2.
        assertEquals(1, post.getJSONArray("atts").getJSONObject(0).getInt("type"));
    }

    @Test
    public void uploadsA3dPhotoUnderOne3dServerName() throws Exception {
        store = ObjectStore.start(ObjectStore.PORT);
        File photo = new File(Config.cameraDir, "P2017_05_01_10_20_30-1_V3D.jpg");
        photo.getParentFile().mkdirs();
        // A real 128x64 JPEG whose name carries the _V3D suffix.
        ImageIO.write(new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        FileInfo info = new FileInfo(photo.getName(), false);
        info.fileType = 1;
        ArrayList<FileInfo> files = new ArrayList<>(Collections.singletonList(info));
        Intent intent = new Intent(app, SendActivity.class).putExtra("Type", SendActivity.TYPE_PHOTO)
                .putExtra("FileList", files).putExtra("ShareType", SendActivity.SHARE_TO_VPAI);
        SendActivity activity = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        View finished = activity.findViewById(R.id.layout_share_send_finish);
        idleUntil(() -> finished.getVisibility() == View.VISIBLE);

        JSONObject entry = community.call("listgallery", new JSONObject().put("uuid", UUID)).getJSONArray("list").getJSONObject(0);
        String url = entry.getString("url");
        // The server name keeps the _V3D suffix: P, four digits, five _dd groups, a dash, a number
        // made of digits 0 to 7, then _V3D.jpg.
        assertTrue(url, url.matches(".*/media/77/P\\d{4}(_\\d\\d){5}-[0-7]+_V3D\\.jpg"));
        assertEquals(url.replace(".jpg", "_thumb.jpg"), entry.getString("thumburl"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                store.get("share-sz-bucket", url.substring(url.indexOf("media/"))));
        // The thumbnail's URL has the same prefix as the photo's, so the photo's "media/" index
        // also cuts the thumbnail's key.
        assertTrue(store.get("share-sz-bucket", entry.getString("thumburl").substring(url.indexOf("media/"))).length > 0);
    }

    @Test
    public void aFailedUploadDeletesItsCounterpartAndEndsWithAToast() throws Exception {
        // no object store: the cover's upload fails
        SendActivity activity = send();
        // A failed cover upload must start a service whose KEY_FILE extra describes the video
        // counterpart.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent delete = shadowOf(app).getNextStartedService();
        FileInfo counterpart = (FileInfo) delete.getSerializableExtra("KEY_FILE");
        // The counterpart's server file name equals its local name, and it ends in .mp4.
        assertEquals(counterpart.serverFileName, counterpart.name);
        assertTrue(counterpart.name.endsWith(".mp4"));

        // the host runs the service the app starts; the counterpart was never added, so not deleted
        Robolectric.buildService(CloudService.class, delete).create().startCommand(0, 1);
        idleUntil(activity::isFinishing);
        // The last toast is checked with the helper from CameraRig; it must be the upload-failed
        // message.
        assertEquals(app.getString(R.string.msg_upload_failed), toast());
    }
}
