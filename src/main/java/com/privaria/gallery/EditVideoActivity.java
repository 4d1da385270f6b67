/*
 * Previews the video in a looping VideoView, which a 200 ms handler tick keeps inside the trim
 * range that ClipBarView reports through onTimeChange. The bar gets the video's length only after
 * its first draw. The music list and mMusicList share their row positions, which selectMusic and
 * the picker result use to set mMixAudio and ClipAudioView. sendVideo reads the trim range, the
 * keep-sound box and the music range at the moment Next is pressed. The preview and music are
 * paused and stopped with the activity's lifecycle.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.VideoView;

import com.qantik.astro.R;
import com.privaria.Config;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits a video before it is shared: the trim range on ClipBarView (a looping preview shows it),
 * whether the video keeps its own sound, and music to mix in (none, the bundled sounds, or one
 * picked in MusicScanerActivity) with its range on ClipAudioView. Next hands all of it to
 * SendVideoActivity, which makes the clip. Started with "FileInfo", EXTRA_STREAM (the video's
 * Uri) and "share_type".
 */
public class EditVideoActivity extends Activity implements ClipBarView.OnTimeChangeListener {
    private static final String TAG = "Vpai_EditVideoActivity";
    private static final int REQUEST_MUSIC = 1;
    private static final int MSG_PROGRESS = 1;
    /** Music rows: 0 is "no music", 1 opens the music picker, the rest are tracks. */
    private static final int ROW_NO_MUSIC = 0, ROW_BROWSE = 1;

    private Uri mVideoUri;
    private FileInfo mFileInfo;
    private int mShareType;
    private VideoView mVideoView;
    private ClipBarView mClipBarView;
    private ClipAudioView mClipAudioView;
    private CheckBox mKeepAudio;
    private MusicItemAdaper mMusicAdapter;
    private final ArrayList<AudioFile> mMusicList = new ArrayList<>();
    /**
     * null means no music; only selectMusic sets it.
     */
    private AudioFile mMixAudio;
    private long mDuration;
    /**
     * Until the bar calls onTimeChange, the range is 0 to Integer.MAX_VALUE, and sendVideo sends
     * it as it stands.
     */
    private long mStartTime = 0;
    private long mEndTime = Integer.MAX_VALUE;

    /** Keeps the preview inside the trim range and shows where it is on the bar. */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The tick only reschedules itself while the video plays, so pausing ends the loop;
            // onPrepared and onResume start it again.
            if (msg.what == MSG_PROGRESS && mVideoView.isPlaying()) {
                int position = mVideoView.getCurrentPosition();
                // With a range of 5000 to 12000, position 12200, or 0 after the loop wraps, jumps
                // back to 5000.
                if (position < mStartTime || position > mEndTime) {
                    mVideoView.seekTo((int) mStartTime);
                    position = (int) mStartTime;
                }
                mClipBarView.setProgressTime(position);
                // At 200 ms per tick, the preview can run up to about 200 ms past the end before
                // it jumps back.
                sendEmptyMessageDelayed(MSG_PROGRESS, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        Config.getInstance().applyOrientation(this);
        // This must run before initMusicList, which builds track paths from
        // AssetCopyer.getMusicPath.
        AssetCopyer.initialize(getApplicationContext());

        Intent intent = getIntent();
        mVideoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        mFileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
        mShareType = intent.getIntExtra("share_type", 0);
        if (mVideoUri == null) {
            Log.e(TAG, "no video, finish");
            // Returning before the views are looked up leaves mVideoView null; the lifecycle
            // methods check for that.
            finish();
            return;
        }

        mVideoView = (VideoView) findViewById(R.id.edit_video_view);
        mClipBarView = (ClipBarView) findViewById(R.id.edit_video_clip_bar);
        mClipAudioView = (ClipAudioView) findViewById(R.id.edit_video_clip_audio);
        mKeepAudio = (CheckBox) findViewById(R.id.edit_video_keep_audio);
        mClipBarView.setOnTimeChangeListener(this);

        // The length is read synchronously. A value of 0 means setBarTimeLength leaves the bar's
        // length untouched.
        mDuration = videoDuration();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps isPlaying true at the video's end, so the tick loop does not stop.
                mp.setLooping(true);
                mVideoView.start();
                mHandler.sendEmptyMessage(MSG_PROGRESS);
            }
        });
        mVideoView.setVideoURI(mVideoUri);
        // The bar sizes its handles on its first draw; its time length only takes after that.
        mClipBarView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            // Removing an OnDrawListener while draw listeners are being dispatched throws, so the
            // removal is posted. This flag stops draws that come before the post runs from posting
            // again.
            private boolean posted;

            @Override
            public void onDraw() {
                final ViewTreeObserver.OnDrawListener listener = this;
                if (posted) {
                    return;
                }
                posted = true;
                mClipBarView.post(new Runnable() {
                    @Override
                    public void run() {
                        mClipBarView.getViewTreeObserver().removeOnDrawListener(listener);
                        setBarTimeLength();
                    }
                });
            }
        });

        initMusicList();
        findViewById(R.id.edit_video_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVideo();
            }
        });
    }

    /** The video's length in ms, 0 when it can't be read. */
    private long videoDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, mVideoUri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "no duration: " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void setBarTimeLength() {
        if (mDuration > 0) {
            mClipBarView.setTimeLength(mDuration);
        }
    }

    private void initMusicList() {
        // These two placeholder rows must stay at ROW_NO_MUSIC and ROW_BROWSE, because onItemClick
        // maps clicks by position.
        mMusicList.add(new AudioFile(getString(R.string.edit_video_no_music)));
        mMusicList.add(new AudioFile(getString(R.string.music_browse)));
        try {
            String[] sounds = getAssets().list("sound");
            if (sounds != null) {
                for (String name : sounds) {
                    mMusicList.add(new AudioFile(AssetCopyer.getMusicPath(), name));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "no bundled sounds: " + e);
        }
        mMusicAdapter = new MusicItemAdaper(mMusicList, this);
        mMusicAdapter.setShowMore(true);
        // The list starts with the "no music" row marked, which matches mMixAudio being null.
        mMusicAdapter.setCurrent(mMusicList.get(ROW_NO_MUSIC).getAbsolutePath());
        ListView listView = (ListView) findViewById(R.id.edit_video_music_list);
        listView.setAdapter(mMusicAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == ROW_BROWSE) {
                    startActivityForResult(new Intent(EditVideoActivity.this, MusicScanerActivity.class), REQUEST_MUSIC);
                } else if (position == ROW_NO_MUSIC) {
                    selectMusic(null);
                } else {
                    // Picked tracks inserted at index 2 are reached the same way, since the
                    // adapter was given this same list.
                    selectMusic(mMusicList.get(position));
                }
            }
        });
    }

    /** null: no music. */
    private void selectMusic(AudioFile music) {
        mMixAudio = music;
        // The adapter marks its current row by path; null marks the "no music" row.
        mMusicAdapter.setCurrent((music != null ? music : mMusicList.get(ROW_NO_MUSIC)).getAbsolutePath());
        if (music == null) {
            mClipAudioView.stopMusic();
            mClipAudioView.setVisibility(View.GONE);
        } else {
            mClipAudioView.setVisibility(View.VISIBLE);
            mClipAudioView.setClipAudioFile(music);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a Uri leaves the current music as it was.
        if (requestCode == REQUEST_MUSIC && resultCode == RESULT_OK && data != null && data.getData() != null) {
            AudioFile music = new AudioFile(data.getData().getPath());
            // A track already in the list, as AudioFile.equals judges it, is not added a second
            // time.
            if (!mMusicList.contains(music)) {
                // The pick goes right under the browse row, so the newest pick is the first track.
                mMusicList.add(ROW_BROWSE + 1, music);
            }
            selectMusic(music);
        }
    }

    private void sendVideo() {
        Intent intent = new Intent(this, SendVideoActivity.class);
        intent.setData(mVideoUri);
        intent.putExtra(SendVideoActivity.START_TIME, mStartTime);
        intent.putExtra(SendVideoActivity.END_TIME, mEndTime);
        intent.putExtra(SendVideoActivity.KEEP_AUDIO, mKeepAudio.isChecked());
        if (mMixAudio != null) {
            // The music range is read from ClipAudioView only now, so it holds the last setting
            // before Next.
            mMixAudio.setInterval(mClipAudioView.getStartTime(), mClipAudioView.getEndTime());
            intent.putExtra(SendVideoActivity.MIX_AUDIO, mMixAudio.getAbsolutePath());
            intent.putExtra(SendVideoActivity.MIX_AUDIO_START, mMixAudio.getStart());
            intent.putExtra(SendVideoActivity.MIX_AUDIO_END, mMixAudio.getEnd());
        }
        intent.putExtra("share_type", mShareType);
        intent.putExtra("FileInfo", mFileInfo);
        // mFileInfo can be null when the extra was missing; in that case the name is not sent.
        if (mFileInfo != null) {
            intent.putExtra(SendVideoActivity.SHARE_NAME_KEY, mFileInfo.name);
        }
        startActivity(intent);
    }

    @Override
    public void onTimeChange(long start, long end) {
        // Only the fields change here; the next tick moves the preview into the new range.
        mStartTime = start;
        mEndTime = end;
    }

    @Override
    public void onBarLeftUp() {
        // Releasing the left handle shows the new start at once.
        mVideoView.seekTo((int) mStartTime);
    }

    @Override
    public void onBarRightUp() {
        // Shows the last seconds of the range; the preview then loops back to its start.
        mVideoView.seekTo((int) Math.max(mStartTime, mEndTime - 2000));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
            // The music is stopped rather than paused; onResume loads it again with
            // setClipAudioFile.
            mClipAudioView.stopMusic();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.start();
            // On first start the video may not be prepared yet, so this tick can end at once;
            // onPrepared starts the loop again.
            mHandler.sendEmptyMessage(MSG_PROGRESS);
            if (mMixAudio != null) {
                mClipAudioView.setClipAudioFile(mMixAudio);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping pending ticks first stops the handler from touching the VideoView after
        // playback stops.
        mHandler.removeMessages(MSG_PROGRESS);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
