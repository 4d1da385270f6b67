/*
 * Groups live-stream setup types: build entry points for YouTube and Facebook, a title and
 * description holder, and a callback interface for the creating, created and error stages.
 */
package com.privaria.camera;

import android.os.Handler;

public class LiveStreamHelper {
    private Handler mUiHandler;
    public void buildLiveStream4YouTubeAsync() {

    }

    public void buildLiveStream4FacebookAsync() {

    }
    public static class LiveStreamInfo {
        public String title;
        public String description;
    }
    public interface LiveStreamCallback {
        void onLiveStreamCreating();
        void onLiveStreamCreated();
        void onLiveStreamError();
    }
}
