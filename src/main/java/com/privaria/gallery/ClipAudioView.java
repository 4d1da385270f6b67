/*
 * Plays an audio file, holds playback inside the span chosen on a ClipAudioBar, and shows the span
 * start and the total length as text. setClipAudioFile prepares a MediaPlayer asynchronously. When
 * the player is ready, playback starts, the duration goes to the bar, and the bar's onTimeChange
 * callback fills mStartTime and mEndTime. A Handler tick every second keeps playback inside that
 * span and moves the bar's marker, and releasing a handle seeks to its time. stopMusic releases
 * the player and ends the tick loop.
 */
package com.privaria.gallery;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.OnTimeChangeListener {

    private ClipAudioBar mClipAudioBar;
    private TextView mClipAudioTime;
    private TextView mTotalTime;
    private MediaPlayer mMusicPlayer;
    private File mAudioFile;
    /**
     * Duration in milliseconds from MediaPlayer.getDuration. mStartTime and mEndTime use the same
     * unit, and mEndTime of 0 means no span has been reported yet.
     */
    private long mTime;
    private long mStartTime = 0;
    private long mEndTime = 0;
    private static final int MSG_PROGRESS = 0x110;;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the view. Each
     * tick, when playing with a span known, a position before the start or past the end seeks back
     * to the start, then the marker moves. The message is rescheduled every time, even when
     * nothing plays, until stopMusic removes it.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    if (mMusicPlayer != null && mMusicPlayer.isPlaying() && mEndTime != 0) {
                        long currentTime = mMusicPlayer.getCurrentPosition();
                        if (currentTime < mStartTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            currentTime = mStartTime;
                        }
                        if (currentTime > mEndTime) {
                            mMusicPlayer.seekTo((int) mStartTime);
                            currentTime = mStartTime;
                        }
                        mClipAudioBar.setProgressTime(currentTime);
                    }
                    // Removing first keeps at most one tick pending, even if another path also
                    // queued one.
                    removeMessages(MSG_PROGRESS);
                    sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    break;
            }
        }
    };

    public ClipAudioView(Context context) {
        super(context);
        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClipAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * <b>description：</b>设置文件
     */
    public void setClipAudioFile(File file) {
        // The first call creates the player and its listeners. Later calls reset and reuse it,
        // which returns it to the idle state that setDataSource needs.
        mAudioFile = file;
        if (mMusicPlayer == null) {
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts playback and the tick loop as soon as the file is ready.
                    // setTimeLength only places the selection if the bar has already been drawn;
                    // otherwise no onTimeChange arrives, and the tick loop leaves the marker alone
                    // while mEndTime is 0.
                    mMusicPlayer.start();
                    mHandler.removeMessages(MSG_PROGRESS);
                    mHandler.sendEmptyMessage(MSG_PROGRESS);
                    mTime = mMusicPlayer.getDuration();
                    mClipAudioBar.setTimeLength(mTime);
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.applyPattern("0.0");
                    // Example: a 60000 ms file shows as "60.0sec.".
                    mTotalTime.setText(decimalFormat.format(mTime / 1000.0f) + "sec.");
                }
            });
            mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // On completion, playback loops back to the span start.
                    if (mMusicPlayer != null) {
                        mMusicPlayer.seekTo((int) mStartTime);
                        mMusicPlayer.start();
                    }
                }
            });
        } else {
            mMusicPlayer.reset();
        }
        try {
            // Exceptions are only printed; playback then does not start for this file.
            mMusicPlayer.setDataSource(mAudioFile.getAbsolutePath());
            mMusicPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * <b>description：</b>停止
     */
    public void stopMusic() {
        // Nulling the field makes the callbacks and the tick treat the view as stopped; a later
        // setClipAudioFile creates a new player.
        if (mMusicPlayer != null) {
            mMusicPlayer.reset();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
        // Ends the tick loop, which would otherwise reschedule itself indefinitely.
        mHandler.removeMessages(MSG_PROGRESS);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public void onTimeChange(long start, long end) {
        // Keeps the span for the tick loop and the getters; only the start is shown, so 6382 ms
        // appears as "6.4sec.".
        mStartTime = start;
        mEndTime = end;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern("0.0");
        mClipAudioTime.setText(decimalFormat.format(start / 1000.0f) + "sec.");
    }

    @Override
    public void onBarLeftUp() {
        // Seek and move the marker at once, rather than waiting up to a second for the next tick.
        if (mMusicPlayer != null) {
            mMusicPlayer.seekTo((int) mStartTime);
            mClipAudioBar.setProgressTime(mStartTime);
        }                    
    }

    @Override
    public void onBarRightUp() {
        if (mMusicPlayer != null) {
            // Playback continues past mEndTime from here until the next tick finds the position
            // beyond the end and jumps back to the start.
            mMusicPlayer.seekTo((int) mEndTime);
            mClipAudioBar.setProgressTime(mEndTime);
        } 
    }

    /**
     *<b>description：</b>初始化
     */
    private void initView() {
        // Inflates the child layout into this view; the bar found there reports its changes to
        // this view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clip_audio_view, this);
        mClipAudioTime = (TextView) findViewById(R.id.clip_audio_time);
        mTotalTime = (TextView) findViewById(R.id.total_audio_time);
        mClipAudioBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);
        mClipAudioBar.setOnTimeChangeListener(this);
    }
}
