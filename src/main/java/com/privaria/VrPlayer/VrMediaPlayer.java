/*
 * Wraps one MediaPlayer for the VR view and runs it in one of two modes: a path or URL opened with
 * a stock MediaPlayer, or, when openRemoteFile gets null, a WebSocketMediaPlayer that is built
 * once a surface arrives and is fed through flush and writeRawData. A private status field tracks
 * the lifecycle so that prepare is only issued from idle or stopped, and onPrepared starts
 * playback before notifying the caller's listener. Calls into the player catch
 * IllegalStateException and log it instead of throwing. The error listener must be set before
 * openRemoteFile, while the prepared listener can be set at any time because it is read only when
 * the callback fires.
 */
package com.privaria.VrPlayer;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class VrMediaPlayer implements MediaPlayer.OnPreparedListener{

    private final static String TAG = "Vpai_"+VrMediaPlayer.class.getSimpleName();

    private final static int STATUS_IDLE = 0;
    private final static int STATUS_PREPARING = 1;
    private final static int STATUS_PREPARED = 2;
    private final static int STATUS_STARTED = 3;
    private final static int STATUS_PAUSED = 4;
    private final static int STATUS_STOPPED = 5;

    /**
     * Changes only after the underlying call returns without an exception, so a failed start,
     * pause or stop keeps the previous status.
     */
    private int mStatus = STATUS_IDLE;
    protected MediaPlayer mPlayer = null;

    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnErrorListener mErrorListener;

    /**
     * True after openRemoteFile(null), and it selects the stream path in setSurface, flush,
     * writeRawData and onResume. In this mode mPlayer is only ever created in setSurface as a
     * WebSocketMediaPlayer, which is what makes the casts in those methods valid.
     */
    private boolean mWebSocketPlayer;

    public VrMediaPlayer(){
        mStatus = STATUS_IDLE;
    }

    public void openRemoteFile(String filepath){
        Log.d(TAG , "openRemoteFile "+filepath);

        // Any previous player is stopped and released first, so only one native player is held at
        // a time.
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        mStatus = STATUS_IDLE;
        // A null path selects stream mode. No player is made here because WebSocketMediaPlayer
        // needs the surface, which setSurface supplies.
        if(filepath == null)
        {
            mWebSocketPlayer = true;
        }
        else
        {
            mPlayer = new MediaPlayer();
            mWebSocketPlayer = false;
            try {
                mPlayer.setDataSource(filepath);
            } catch (IOException e) {
                Log.e(TAG ," :"+e.getMessage());
                // The failure is reported with what=MEDIA_ERROR_UNKNOWN and extra=MEDIA_ERROR_IO.
                if(mErrorListener != null){
                    mErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
            mPlayer.setOnPreparedListener(this);
            // The error listener is copied at this moment, so a later setOnErrorListener call does
            // not reach this player.
            mPlayer.setOnErrorListener(mErrorListener);
        }
    }

    public void setSurface(Surface surface){
        Log.d(TAG , "setSurface "+surface+",player="+mPlayer);
        // In stream mode a null surface tears the player down and resets the status to idle.
        // Because this check runs before the creation check, a later non-null surface builds a
        // fresh player.
        if(mWebSocketPlayer && (mPlayer != null) && surface == null)
        {
            stop();
            mPlayer.release();
            mPlayer = null;
            mStatus = STATUS_IDLE;
        }
        if(mWebSocketPlayer && (mPlayer == null) && surface != null)
        {
            mPlayer = new WebSocketMediaPlayer(surface);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(mErrorListener);
        }
        if(mPlayer != null) {
            mPlayer.setSurface(surface);
            // Example: after openRemoteFile(null) and then setSurface(s), the status is idle, so
            // prepare calls prepareAsync, which only rebuilds the audio and video pair and sets
            // the status to preparing. WebSocketMediaPlayer.prepareAsync does not invoke the
            // prepared listener, so start is called here directly.
            if(mWebSocketPlayer && surface != null) {
                prepare();
                start();
            }
        }

    }

    /**
     * Playback starts as soon as preparation completes and before the caller's listener runs, so
     * the listener sees a started player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mStatus = STATUS_PREPARED;

        start();

        if(mPreparedListener != null){
            mPreparedListener.onPrepared(mp);
        }
    }

    public MediaPlayer getPlayer(){return mPlayer;}

    /**
     * Only accepted from idle or stopped; any other status, such as a second call while preparing,
     * is logged and ignored. Example: openRemoteFile then prepare moves idle to preparing, and
     * onPrepared later moves it to prepared and then started.
     */
    public void prepare(){
        if(mPlayer != null) {
            if (mStatus != STATUS_IDLE && mStatus != STATUS_STOPPED) {
                Log.w(TAG, "prepare invalid status: " + mStatus);
            } else {
                try {
                    mPlayer.prepareAsync();
                    mStatus = STATUS_PREPARING;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "prepare() :" + e.getMessage());
                }
            }
        }

    }

    /**
     * Returns false when there is no player or when the player rejects the query in its current
     * state; getCurrentPosition and getDuration fall back to 0 in the same cases.
     */
    public boolean isPlaying(){
        boolean bIsPlaying = false;
        if(mPlayer != null) {

            try {
                bIsPlaying = mPlayer.isPlaying();
            } catch (IllegalStateException e) {
                Log.e(TAG, "isPlaying: " + e.getMessage());
            }
        }
        return bIsPlaying;
    }


    public int getCurrentPosition(){
        int currentTime = 0;
        if(mPlayer != null){

            try {
                currentTime = mPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                Log.e(TAG, "getCurrentPosition: " + e.getMessage());
            }
        }

        return currentTime;
    }

    public int getDuration(){
        int duration = 0;
        if(mPlayer != null){

            try {
                duration = mPlayer.getDuration();
            } catch (IllegalStateException e) {
                Log.e(TAG, "getCurrentPosition: " + e.getMessage());
            }
        }

        return duration;
    }


    public void stop(){

        if(mPlayer != null){

            try {
                mPlayer.stop();
                mStatus = STATUS_STOPPED;
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop() :"+e.getMessage());
            }

        }

    }
    /**
     * flush and writeRawData act only in stream mode with a live player; in file mode they do
     * nothing.
     */
    public void flush()
    {
        if((mPlayer != null) && mWebSocketPlayer) {
            WebSocketMediaPlayer websocketplayer = (WebSocketMediaPlayer) mPlayer;
            websocketplayer.flush();
        }
    }
    public void writeRawData(byte audioData[], int streamType, int frameState, int sampleRate)
    {
        if((mPlayer != null) && mWebSocketPlayer) {
            WebSocketMediaPlayer websocketplayer = (WebSocketMediaPlayer) mPlayer;
            websocketplayer.writeRawData(audioData, streamType,frameState,sampleRate);
        }
    }
    /**
     * Private, so callers reach it only through onPause.
     */
    private void pause(){

        if(mPlayer != null){

            try {
                mPlayer.pause();
                mStatus = STATUS_PAUSED;
            } catch (IllegalStateException e) {
                Log.e(TAG, "pause() :"+e.getMessage());
            }

        }

    }

    public void start(){
        if(mPlayer != null){

            try {
                mPlayer.start();
                mStatus = STATUS_STARTED;
            } catch (IllegalStateException e) {
                Log.e(TAG, "start() :"+e.getMessage());
            }

        }
    }

    public void setPreparedListener(MediaPlayer.OnPreparedListener listener){
        mPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener){
        mErrorListener = listener;
    }

    public void onPause(){
        pause();
    }

    /**
     * Stream mode calls WebSocketMediaPlayer.resume, which resumes both its audio and video
     * players, while file mode restarts through start. Either way the status becomes started
     * unless an IllegalStateException is thrown.
     */
    public void onResume(){
        if(mPlayer != null){
            try {
                if(mWebSocketPlayer)
                {
                    WebSocketMediaPlayer websocketplayer = (WebSocketMediaPlayer) mPlayer;
                    websocketplayer.resume();
                }
                else {
                    mPlayer.start();
                }
                mStatus = STATUS_STARTED;
            } catch (IllegalStateException e) {
                Log.e(TAG, "onResume() :"+e.getMessage());
            }

        }
    }
    /**
     * The surface is detached before release. mPlayer is then cleared, so every later call is a
     * no-op until a new player is created.
     */
    public void onDestroy(){
        stop();

        if(mPlayer != null){
            mPlayer.setSurface(null);
            mPlayer.release();
        }

        mPlayer = null;
    }
}
