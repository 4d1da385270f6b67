package com.pelvevan.vpailib.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.pelvevan.vpailib.vpaiinterface.EventData;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApiCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.youtube.YouTubeServer;

/** YouTubeApi as CreateLiveStreamActivity, CameraControlView and SendVideoActivity call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class YouTubeManagerTest {

    private static final String ACCOUNT = "viewer@example.com";

    private YouTubeServer server;

    @Before
    public void setUp() throws Exception {
        server = YouTubeServer.start(YouTubeServer.PORT);
        YouTubeApi.init(RuntimeEnvironment.getApplication());
        YouTubeApi.saveGoogleAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void liveEventGoesLiveAndEnds() throws IOException {
        String id = YouTubeApi.createLiveEvent("Morning", YouTubeApi.RESOLUTION_1080P,
                YouTubeApi.PRIVACY_PUBLIC, System.currentTimeMillis() + 5000);
        String streamUrl = null;
        for (EventData event : YouTubeApi.getUpcomingAndActiveEvents()) {
            if (id.equals(event.getId())) {
                streamUrl = event.getIngestionAddress();
            }
        }
        assertTrue(streamUrl, streamUrl.startsWith("rtmp://127.0.0.1/live2/"));
        assertEquals("ready", YouTubeApi.getLiveBroadcastData(id).getLifeStatus());

        YouTubeApi.startEvent(id);
        EventData live = YouTubeApi.getLiveBroadcastData(id);
        assertEquals("live", live.getLifeStatus());
        assertEquals("Morning", live.getTitle());
        assertEquals(YouTubeApi.LIVE_WATCH_URL_PREFIX + id, live.getWatchUri());

        YouTubeApi.endEvent(id);
        assertEquals("complete", YouTubeApi.getLiveBroadcastData(id).getLifeStatus());
        try {
            YouTubeApi.endEvent(id);
            fail("ended twice");
        } catch (GoogleJsonResponseException e) {
            // the stop tasks treat this as already stopped
            assertTrue(e.getMessage(), e.getMessage().contains("redundantTransition"));
        }
    }

    @Test
    public void uploadReportsProgressAndVideoId() {
        final List<MediaHttpUploader.UploadState> states = new ArrayList<>();
        final double[] progress = new double[1];
        final String[] videoId = new String[1];
        YouTubeApi.uploadVideo("Clip", new ByteArrayInputStream(new byte[300000]), 300000,
                new YouTubeApiCallback() {
                    @Override
                    public void onGotUploadVideoId(String id) {
                        videoId[0] = id;
                    }

                    @Override
                    public void onUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
                        fail(e.getMessage());
                    }
                },
                new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        states.add(uploader.getUploadState());
                        progress[0] = uploader.getProgress();
                    }
                });
        assertNotNull(videoId[0]);
        assertEquals(MediaHttpUploader.UploadState.INITIATION_STARTED, states.get(0));
        assertEquals(MediaHttpUploader.UploadState.MEDIA_COMPLETE, states.get(states.size() - 1));
        assertEquals(1.0, progress[0], 0);
    }
}
