package com.pelvevan.vpailib.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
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

/** YouTubeApi's upload as SendVideoActivity calls it (the live events: LiveStreamTest). */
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
