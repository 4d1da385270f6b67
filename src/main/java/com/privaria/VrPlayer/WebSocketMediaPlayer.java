/*
 * Presents a MediaPlayer interface while actually driving an AudioPlayer and VideoPlayer pair that
 * decode packets pushed in through writeRawData. prepareAsync builds a fresh pair on the stored
 * surface: the video player is given the audio player and reports errors back through onVideoError
 * to the registered error listener. start, pause, resume, stop and flush fan out to whichever of
 * the two players exists. stop drops both players, so later calls do nothing until the next
 * prepareAsync.
 */
package com.privaria.VrPlayer;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

public class WebSocketMediaPlayer extends MediaPlayer implements VideoPlayer.Listener {
    private String TAG = "Vpai_WebSocketMediaPlayer";
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;
    private Surface mSurface = null;
    private AudioPlayer mAudioPlayer = null;
    private VideoPlayer mVideoPlayer = null;
    private Object mPlayerSyncLock = new Object();

    public WebSocketMediaPlayer(Surface surface)
    {
        mSurface = surface;
        Log.d(TAG, "WebSocketMediaPlayer Created");
    }
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }
    /**
     * Any existing pair is stopped before the new one is built, so repeated prepareAsync calls do
     * not leave two decoders running.
     */
    public void resetPlayer()
    {
        Log.d(TAG, "resetPlayer");
        if (mAudioPlayer !=null) {
            mAudioPlayer.stop();
            mAudioPlayer = null;
        }
        if (mVideoPlayer!=null) {
            mVideoPlayer.stop();
            mVideoPlayer = null;
        }

        mAudioPlayer = new AudioPlayer();
        mVideoPlayer = new VideoPlayer(mSurface, mAudioPlayer);
        mVideoPlayer.setListener(this);
    }
    public void prepareAsync()
    {
        resetPlayer();
    }
    /**
     * When an audio player exists its state decides the result; the video player is asked only
     * when there is no audio player.
     */
    public boolean isPlaying()
    {
        boolean bisplaying = false;
        if (mAudioPlayer != null) {
            bisplaying= mAudioPlayer.isPlaying();
        }
        else
        {
            if (mVideoPlayer!=null) {
                bisplaying = mVideoPlayer.isPlaying();
            }
        }
        return bisplaying;
    }
    /**
     * A non-zero return from either start counts as a failure.
     */
    public void start()
    {
        Log.d(TAG, "start, a="+mAudioPlayer+",v="+mVideoPlayer);
        // video is only started when audio is absent or started successfully
        if (mAudioPlayer != null && mAudioPlayer.start() != 0) {
            Log.e(TAG, "AudioPlayer Start Failed");
        }
        else if (mVideoPlayer != null) {
            if (mVideoPlayer.start() != 0)
                Log.e(TAG, "VideoPlayer Start Failed");
        }
    }
    public void pause()
    {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
        }
    }
    public void resume() {
        if (mAudioPlayer != null) {
            mAudioPlayer.resume();
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.resume();
        }
    }
    /**
     * The references are cleared even when a stop returns non-zero, so a failed stop is not
     * retried.
     */
    public void stop() {
        Log.d(TAG, "stop, a="+mAudioPlayer+",v="+mVideoPlayer);
        if (mAudioPlayer != null) {
            if(mAudioPlayer.stop() != 0)
                Log.e(TAG, "AudioPlayer stop Failed");
            mAudioPlayer = null;
        }

        if (mVideoPlayer != null) {
            if(mVideoPlayer.stop() != 0)
                Log.e(TAG, "VideoPlayer stop Failed");
            mVideoPlayer = null;
        }
    }
    public void release() {
        stop();
    }
    /**
     * Video is flushed before audio.
     */
    public void flush()
    {
        if (mVideoPlayer != null) {
            mVideoPlayer.flush();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.flush();
        }
    }
    /**
     * Returns -1 only for null bytes and 0 otherwise, whether or not a player accepted the packet.
     * Packets of any other stream type, and packets that arrive before prepareAsync or after stop,
     * are dropped.
     */
    public  int writeRawData(byte[] bytes, int offset, int streamType, int size) {
        int ret = -1;
        if (bytes == null)
            return ret;

        ret = 0;
        // stream type 0 is video, 1 is audio
        if (mVideoPlayer!=null && streamType == 0) {
            mVideoPlayer.addVideoPacket(bytes, size);
        }
        if (mAudioPlayer != null && streamType == 1) {
            mAudioPlayer.addAudioPacket(bytes, size);
        }
        return ret;
    }

    /**
     * The video error code is passed as the what value with extra 0, and this object is passed as
     * the player.
     */
    @Override
    public void onVideoError(int errorCode) {
        Log.d(TAG,"onVideoError, code="+errorCode);
        if(mOnErrorListener != null)
            mOnErrorListener.onError(this, errorCode, 0);
    }
}
