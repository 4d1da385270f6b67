/*
 * Wraps a VR video view so a client can load a panoramic video, play or pause it and switch stereo
 * display with simple calls, while widget events are relayed to a PlayerCallback. setCallback must
 * run first, because it hides the built-in controls and installs the listener whose methods use
 * the callback. loadVideo hands the URI and options to a background task that loads the video,
 * rewinds it and pauses it. The isPlaying flag follows frame and completion events, while
 * playRequested follows the caller's play and pause calls and decides what togglePlayPause does.
 */
package com.pelvevan.stereoplayerlib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;

/**
 * Video view that plays panoramic stereo videos and reports player events to a callback.
 */
public class PanoStereoVideoPlayer extends VrVideoView {
    private static final String LOG_TAG = PanoStereoVideoPlayer.class.getSimpleName();

    /**
     * Receives the player's events; onLoadResult gets 1 after a successful load and 2 after a load
     * error.
     */
    public interface PlayerCallback {
        void onPaused();
        void onLoadResult(int result);
        void onCompletion();
        void setDuration(int duration);
        void onPlaying();
        void onPositionChanged(int pos);
    }

    private PlayerEventListener listener;
    /**
     * Holds the most recent load task so that a new loadVideo call can cancel it before starting
     * another.
     */
    private VideoLoader loadTask;

    private PanoStereoVideoPlayer.PlayerCallback callback;

    // Whether the stereo display mode is active.
    private boolean stereoMode = false;

    // Whether the video is currently playing.
    private boolean isPlaying = false;

    // Whether playback has been requested.
    private boolean playRequested = false;

    private View transitionView = null;
    private View controlsView = null;

    public PanoStereoVideoPlayer(Context context) {
        super(context);
    }

    public PanoStereoVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private class PlayerEventListener extends VrVideoEventListener {

        @Override
        public void onLoadSuccess() {
            Log.i(LOG_TAG, "Successfully loaded video " + getDuration());
            // The result code is sent before the duration, and the duration is cast from long to
            // int.
            callback.onLoadResult(1);
            callback.setDuration((int) getDuration());
        }

        @Override
        public void onLoadError(String errorMessage) {
            callback.onLoadResult(2);
            Log.e(LOG_TAG, "Error loading video: " + errorMessage);
        }

        /**
         * A click on the view is reported to the callback as completion, not as a play or pause
         * toggle.
         */
        @Override
        public void onClick() {
            callback.onCompletion();
        }

        /**
         * Each rendered frame sets isPlaying and reports the position truncated to int, so this
         * runs once per frame.
         */
        @Override
        public void onNewFrame() {
            isPlaying = true;
            callback.onPositionChanged((int) getCurrentPosition());
        }

        /**
         * Only completion clears isPlaying; pausePlayback leaves it unchanged.
         */
        @Override
        public void onCompletion() {
            isPlaying = false;
            callback.onPaused();
        }

        @Override
        public void onDisplayModeChanged(int displayMode) {
            // Of all display modes, only mode 1 reaches onPlaying; modes 2, 3 and any others are
            // ignored.
            if (3 != displayMode
                    && 2 != displayMode
                    && 1 == displayMode) {
                callback.onPlaying();
            }
        }
    }

    class VideoLoader extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... fileInformation){
            try {
                // The load, seek to 0 and pause run on the background thread in this order; a failed
                // open logs the IOException and skips the seek, pause and the playRequested reset.
                PanoStereoVideoPlayer.this.loadVideo(fileInformation[0].first,fileInformation[0].second);
                PanoStereoVideoPlayer.this.seekTo(0L);
                PanoStereoVideoPlayer.this.pauseVideo();
                PanoStereoVideoPlayer.this.playRequested = false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not open video: " + e);
            }
            // Returns true even when the IOException was caught, so the task's result never
            // signals failure.
            return true;
        }
    }

    public void setCallback(PanoStereoVideoPlayer.PlayerCallback callback){
        // Start with all UI elements hidden.

        this.setInfoButtonEnabled(false);
        // Hide the built-in back button.
        this.findViewById(R.id.fullscreen_back_button).setVisibility(GONE);

        setTransitionViewEnabled(false);
        setInfoButtonEnabled(false);
        setStereoModeButtonEnabled(false);
        setFullscreenButtonEnabled(false);

        // Forward player events to the callback.
        listener = new PlayerEventListener();
        setEventListener(listener);

        this.callback = callback;
    }

    /**
     * Always returns true; the load's outcome reaches the client later, through the listener.
     */
    public Boolean loadVideo(Uri photoUri){
        VrVideoView.Options options = new VrVideoView.Options();
        options.inputFormat = 1;
        options.inputType = 2;
        // Requests cancellation, with interruption, of the previous URI's task before the new task
        // starts.
        if(loadTask != null)
            loadTask.cancel(true);
        loadTask = new VideoLoader();
        // Load the video in a background thread to avoid blocking the UI thread.
        loadTask.execute(Pair.create(photoUri, options));
        return true;
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    public void reset(){
        pauseRendering();
        shutdown();
    }

    public void togglePlayPause(){
        // Branches on playRequested rather than isPlaying, so the toggle follows the last play or
        // pause call, including the reset to false done after loading.
        if(playRequested)
            pausePlayback();
        else
            startPlayback();
    }

    public void startPlayback(){
        playVideo();
        playRequested = true;
    }

    public void pausePlayback(){
        pauseVideo();
        playRequested = false;
    }

    public boolean isPlayRequested(){
        return playRequested;
    }


    /**
     * stereoMode starts false, so the first call switches to display mode 3 and the next call
     * switches back to mode 1.
     */
    public void toggleStereoMode(){
        stereoMode = !stereoMode;

        if (stereoMode) {
            setDisplayMode(3);
        } else {
            setDisplayMode(1);
        }
    }

}
