/*
 * Lets the user pick a cover frame for a video and type a message, then either clip and re-encode
 * the video and pass it to a share target, or forward only the link content. onCreate reads the
 * clip range, audio options, share type and file details from the launching Intent. Moving the
 * seek view updates mConverTime, and releasing it rebuilds the cover on the main thread.
 * doUploadAndShare chooses between a Google login prompt, reshowing the running dialog,
 * shareOnlyLinkContent and doClipVideo. The flags mSending, mCancelled and mDestory are shared
 * between the UI thread, the clip thread and the upload listener.
 */
package com.privaria.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.MediaProcessApi;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApiCallback;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.isEmojiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Receives clip-progress callbacks from the MediaProcessApi run in doClipVideo, and
 * cover-selection callbacks from the ConverSelectView.
 */
public class SendVideoActivity extends Activity implements MediaProcessApi.MediaProcessApiListener, ConverSelectView.OnConverSelectListener{
    private final static String TAG = "Vpai_SendVideoActivity";
    /**
     * Intent extra keys read in onCreate. START_TIME and END_TIME bound both the clip and the
     * cover offset, and the MIX_AUDIO values are passed unchanged to setOutAudio.
     */
    public static final String KEEP_AUDIO = "keep_audio";
    public static final String MIX_AUDIO = "mix_audio";
    public static final String MIX_AUDIO_START = "mix_audio_start";
    public static final String MIX_AUDIO_END = "mix_audio_end";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String SHARE_NAME_KEY = "share_file_name_key";
    public static final String SHARE_ONLY_KEY = "share_only_key";
    public static final String FILE_INFO_KEY = "file_info_key";
    private ConverSelectView mConverSelectView;
    private Uri mIntentUri;
    private String mFileName;
    private FileInfo mFileInfo;
    private ImageView mCoverImage;
    private Bitmap mCoverBitmap = null;
    private MediaProcessApi mMediaProcessApi;
    private Handler mHandler = new Handler();
    /**
     * Clip bounds from the Intent. When END_TIME is absent, mEndTime defaults to
     * Integer.MAX_VALUE, which survives the int cast in setOutClip.
     */
    private long mStartTime, mEndTime;
    private long mMixAudioStart, mMixAudioEnd;
    private boolean mKeepAudio = true;
    private String mMixAudioFile = null;
    /**
     * This flag belongs to each instance. onDestroy sets it to true, so the UI checks against it
     * skip dialogs of an instance that has been destroyed.
     */
    private boolean mDestory = false;
    private HandlerThread mDecodeWorkThread = null;
    private Handler mWorkHandler;
    private int mMaxNumOfPixels = 1843200;
    private ProgressDialog mProgressDialog;
    /**
     * mCancelled is set by the dialog's cancel button and reset at the start of each attempt in
     * doUploadAndShare. mSending is true while a clip is running; cancel clears it, and the clip
     * thread then treats its result as aborted.
     */
    private boolean mCancelled;
    private boolean mSending = false;
    private ProgressDialog mWinxiProgressDialog;
    private TextView mNunberTextView;
    private EditText mEditText;
    private ImageView mCheckPengYouQuan;
    private TextView mCheckTextPengYouQuan;
    private ImageView mCheckWeixinFriend;
    private TextView mCheckTextWeixinFriend;
    /**
     * Offset of the cover frame from mStartTime, in the same units as the clip bounds. It is
     * recomputed by onProgress.
     */
    private long mConverTime = 0;
    private boolean mShareOnly;
    private String mShareMsg;
    /**
     * Taken from the "share_type" extra. Value 1 is Facebook, 2 is YouTube, 3 sends through
     * SendActivity under the app's own title, and 5 shows the share_to_weixin_link panel instead
     * of the menu.
     */
    private int mShareType = 0;
    private boolean mIsTimeLine;
    /**
     * Guards against opening a second Google login screen. onActivityResult clears it when the
     * login request returns.
     */
    private boolean doYouTubeLogin = false;
    private boolean isClipOk = false;
    private String mShareFilePath = null;
    private String mShareFilePathThumb = null;
    /**
     * Kept in a field so the cancel button can close the stream that was handed to the YouTube
     * upload.
     */
    private FileInputStream mFileInputStream = null;

    private static final int SHARE_REQUEST = 1002;

    private CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();
    private class CreateVideoThumbTask implements MediaProcessApi.MediaProcessApiListener,Runnable{
        private MediaProcessApi thumbProcess;
        private String path = mIntentUri.toString().replace("file://", "");
        private long time;
        public CreateVideoThumbTask(long time) {
            this.time = time;
        }
        @Override
        public void onMediaProcessCallback(int msgType, int arg1,
                                           Bitmap bitmap) {
            // Type 2 delivers the thumbnail. Storing it in mCoverBitmap matters because
            // doClipVideo compresses that bitmap into the cover JPEG, and without it a clip counts
            // as failed.
            if (msgType == 2) { // Thumbnail
                if (bitmap != null && mCoverImage != null) {
                    mCoverBitmap = bitmap;
                    mCoverImage.setImageBitmap(bitmap);
                }
            }

        }
        @Override
        public void run() {
            thumbProcess = new MediaProcessApi(2);
            thumbProcess.setInputFile(path);
            thumbProcess.setMediaProcessApiListener(this);

            thumbProcess.setOutResolution(512, 256);

            // The frame time is the clip start plus the chosen offset. For example, a start of
            // 2000 and an offset of 2500 give 4500.
            thumbProcess.setThumbnailInfo((int)(mStartTime + time), 1);

            thumbProcess.start();
            // The processor is released as soon as start returns, and the field is cleared so the
            // instance is never reused.
            thumbProcess.destroy();
            thumbProcess = null;
        }

    }

    /**
     * Delivered through mFacebookCallbackManager, which onActivityResult feeds. Every outcome
     * shows a toast and closes the activity.
     */
    private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "facebook onSuccess");
            VPaiApplication.showToast(R.string.fb_share_success);
            finish();
        }
        @Override
        public void onCancel() {
            Log.d(TAG, "facebook onCancel");
            VPaiApplication.showToast(R.string.share_canceled);
            finish();
        }
        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "facebook onError: " + error.toString());
            VPaiApplication.showToast(R.string.share_failed);
            finish();
        }
    };

    /**
     * Called by the share helper when publish permission is missing. The permission result returns
     * through onActivityResult to the callback manager.
     */
    private SocialShareUtil.MyFacebookShareCallback mMyFacebookShareCallback = new SocialShareUtil.MyFacebookShareCallback() {
        @Override
        public void onNeedPublishPermission() {
            VPaiApplication.showToast(R.string.fb_request_publish_permission);
            SocialShareUtil.instance().requestFacebookPublishPermission(SendVideoActivity.this);
        }
    };

    private YouTubeApiCallback mYouTubeApiCallback = new YouTubeApiCallback() {
        @Override
        public void onUserRecoverableAuthIOException(final UserRecoverableAuthIOException e) {
            Log.d(TAG, "YouTubeApiCallback UserRecoverableAuthIOException:" + e.getMessage());
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!mDestory) {
                        if(mProgressDialog.isShowing()){
                            mProgressDialog.hide();
                        }
                    }
                    VPaiApplication.showToast(R.string.upload_not_authorization);
                    startActivityForResult(e.getIntent(), YouTubeApi.REQUEST_YOUTUBE_AUTHORIZATION);
                }

            });
        }

        // Only a null id is handled, as a failure. A non-null id is just logged, and success is
        // reported by the progress listener at MEDIA_COMPLETE.
        public void onGotUploadVideoId(String uploadVideoId) {
            Log.d(TAG, "onGotUploadVideoId: " + uploadVideoId);
            if (uploadVideoId == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestory) {
                            if(mProgressDialog.isShowing()){
                                mProgressDialog.hide();
                            }
                        }
                        VPaiApplication.showToast(R.string.upload_video_failure);
                    }
                });
            }
        }
    };

    /**
     * Mirrors each upload state into mProgressDialog on the UI thread. isUploadSuccess records
     * that the upload reached 100%, so a later IOException does not report a failure.
     */
    private MediaHttpUploaderProgressListener mMediaHttpUploaderProgressListener = new MediaHttpUploaderProgressListener() {
        private boolean isUploadSuccess = false;
        public void progressChanged(MediaHttpUploader uploader) {
            try {
                final double uploadProgress = uploader.getProgress();
                switch (uploader.getUploadState()) {
                    case INITIATION_STARTED:
                        Log.d(TAG, "INITIATION_STARTED: ");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mDestory) {
                                    mProgressDialog.setMessage(getString(R.string.upload_ready));
                                    if(!mProgressDialog.isShowing()){
                                        mProgressDialog.show();
                                    }
                                }
                            }
                        });
                        break;
                    case INITIATION_COMPLETE:
                        Log.d(TAG, "INITIATION_COMPLETE: ");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mDestory) {
                                    mProgressDialog.setMessage(getString(R.string.upload_ready));
                                    if(!mProgressDialog.isShowing()){
                                        mProgressDialog.show();
                                    }
                                }
                            }
                        });
                        break;
                    case MEDIA_IN_PROGRESS:
                        Log.d(TAG, "MEDIA_IN_PROGRESS: " + (int)(uploadProgress * 100) + "%");
                        // Only an exact progress of 1.0 marks the upload as finished.
                        if (uploader.getProgress() == 1.0) {
                            isUploadSuccess = true;
                        }
                        final String progress = getString(R.string.upload) + (int)(uploadProgress * 100) + "%";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mDestory) {
                                    mProgressDialog.setMessage(progress);
                                    if(!mProgressDialog.isShowing()){
                                        mProgressDialog.show();
                                    }
                                }
                            }
                        });
                        break;
                    case MEDIA_COMPLETE:
                        Log.d(TAG, "MEDIA_COMPLETE: " + uploader.getProgress());
                        // mSending is cleared here on the listener's thread, before the UI
                        // runnable is posted.
                        mSending = false;

                        if (!mCancelled) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mDestory) {
                                        if(mProgressDialog.isShowing()){
                                            mProgressDialog.hide();
                                        }
                                        // Checked again inside the runnable, because cancel can be
                                        // pressed between the post and the run.
                                        if (mCancelled) return;
                                    }

                                    // uploadProgress was read when this state arrived. At 1.0 the
                                    // activity shows a success toast and finishes; anything lower
                                    // shows a failure and stays open.
                                    if (uploadProgress == 1.0) {
                                        VPaiApplication.showToast(R.string.upload_video_success);
                                        finish();
                                    } else {
                                        VPaiApplication.showToast(R.string.upload_video_failure);
                                    }
                                }
                            });
                        }
                        break;
                    case NOT_STARTED:
                        Log.d(TAG, "NOT_STARTED: ");
                        break;
                }
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestory) {
                            if(mProgressDialog.isShowing()){
                                mProgressDialog.hide();
                            }
                        }
                        if (!isUploadSuccess && !mCancelled) {
                            VPaiApplication.showToast(R.string.upload_video_failure);
                        }
                    }
                });
            }

        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_video);
        Config.getInstance().applyOrientation(this);

        Intent i = getIntent();
        // A missing Intent ends the activity before any view or thread is set up.
        if (i == null) {
            Log.e(TAG, "intent is null, finish");
            finish();
            return;
        } else {
            mIntentUri = i.getData();
            // As in the null intent case, onCreate stops here, because the thumbnail task reads
            // mIntentUri when it is built.
            if (mIntentUri == null) {
                Log.e(TAG, "mIntentUri is null, finish");
                finish();
                return;
            }
        }

        mFileName = i.getStringExtra(SHARE_NAME_KEY);
        mShareOnly = i.getBooleanExtra(SHARE_ONLY_KEY,false);
        mShareType = i.getIntExtra("share_type",0);

        mFileInfo = (FileInfo) i.getSerializableExtra("FileInfo");

        mConverSelectView = (ConverSelectView) findViewById(R.id.send_video_seekbar);
        mConverSelectView.setOnConverSelectListener(this);

        mStartTime = getIntent().getLongExtra(START_TIME, 0L);
        // Without END_TIME the end is effectively unbounded. With that default, onProgress
        // computes very large offsets.
        mEndTime = getIntent().getLongExtra(END_TIME, Integer.MAX_VALUE);
        mMixAudioStart = getIntent().getLongExtra(MIX_AUDIO_START, 0L);
        mMixAudioEnd = getIntent().getLongExtra(MIX_AUDIO_END, 0L);
        mKeepAudio = getIntent().getBooleanExtra(KEEP_AUDIO, true);
        mMixAudioFile = getIntent().getStringExtra(MIX_AUDIO);

        mNunberTextView = (TextView) findViewById(R.id.send_video_text_num);
        mEditText = (EditText) findViewById(R.id.send_video_edittext);

        // Builds the first cover at offset 0. The post runs only after onCreate returns, and by
        // then mCoverImage has been assigned further down.
        mHandler.post(new CreateVideoThumbTask(mConverTime));

        mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        mProgressDialog.setCancelable(false);
        // Cancel marks the attempt as cancelled. It stops a running clip and clears mSending so
        // the clip thread treats its result as aborted, then closes the stream given to the
        // YouTube upload.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCancelled = true;
                        if (mMediaProcessApi != null) {
                            mSending = false;
                            mMediaProcessApi.stop();
                        }

                        safeCloseFileInputStream(mFileInputStream);
                    }

                });

        ActionBar actionBar = getActionBar();
        String nameTitle = "";
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
            }
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView title = new TextView(this);
            // Facebook shares carry no message, so editing is disabled and the character counter
            // is hidden.
            if(mShareType == 1){
                nameTitle = getString(R.string.facebook);
                mEditText.setEnabled(false);
                mEditText.setHint("");
                mNunberTextView.setVisibility(View.INVISIBLE);
            }else if(mShareType == 2){
                nameTitle = getString(R.string.youtube);
                mEditText.setEnabled(true);
            }else if(mShareType == 3){
                nameTitle = getString(R.string.app_name);
                mEditText.setEnabled(true);
            }
            title.setText(getString(R.string.share_video_title,nameTitle));
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.title_size));
            actionBar.setCustomView(
                    title,
                    new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
            actionBar.setDisplayShowCustomEnabled(true);
        }

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                String editTextStr = text.toString();
                // The character just before the caret is removed when isEmojiCharacter returns
                // false for it. Index 0 is never checked, because of the > 0 test. The delete
                // edits the text again and so re-enters this watcher.
                int selectionStart = mEditText.getSelectionStart() - 1;
                if(selectionStart > 0 && !isEmojiUtil.isEmojiCharacter(text.charAt(selectionStart))){
                    mEditText.getText().delete(selectionStart,selectionStart + 1);
                }
                if("".equals(editTextStr)){
                    mEditText.setHint(R.string.hint_send_video);
                }else{
                    mEditText.setHint("");
                }
                // Shows the remaining count from 120. For example, 15 typed characters show "105"
                // followed by the hint text.
                mNunberTextView.setText((120 - text.length()) + getString(R.string.msg_input_character_hint));
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mEditText.requestFocus();

        mCoverImage = (ImageView) findViewById(R.id.send_video_cover_image);
        // For YouTube, login is checked up front. If no Google service is available, the activity
        // closes.
        if(mShareType == 2) {
            if (!YouTubeApi.checkLogin()) {
                Log.d(TAG, "not login google account");
                if (YouTubeApi.hasGoogleService(this)) {
                    YouTubeApi.showLoginGoogleUi(this);
                } else {
                    finish();
                }
            } else {
                Log.d(TAG, "google account name: " + YouTubeApi.getLoginAccountName());
            }
        }

        mCheckPengYouQuan = (ImageView) findViewById(R.id.check_pengyouquan);
        mCheckTextPengYouQuan = (TextView) findViewById(R.id.check_text_pengyouquan);
        mCheckPengYouQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTimeLine = true;
                doUploadAndShare();
            }
        });

        mCheckWeixinFriend = (ImageView) findViewById(R.id.check_friend);
        mCheckTextWeixinFriend = (TextView) findViewById(R.id.check_text_friend);
        mCheckWeixinFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTimeLine = false;
                doUploadAndShare();
            }
        });
        // Only type 5 keeps this panel. Its two buttons set mIsTimeLine and then call
        // doUploadAndShare.
        if (mShareType != 5) {
            findViewById(R.id.share_to_weixin_link).setVisibility(View.GONE);
        }
        mDecodeWorkThread = new HandlerThread("CacheDecode");
        mDecodeWorkThread.start();
        mWorkHandler = new Handler(mDecodeWorkThread.getLooper());

        mWinxiProgressDialog = new ProgressDialog(SendVideoActivity.this,
                ProgressDialog.THEME_HOLO_DARK);
        mWinxiProgressDialog.setMessage(getString(R.string.please_wait));
        mWinxiProgressDialog.setCancelable(false);
        mDestory = false;
    }

    /**
     * Single entry point for the send menu item and both panel buttons. A YouTube send without
     * login opens the login screen instead. A send while a clip is running only reshows the
     * dialog. Otherwise it starts either the share-only path or the clip path.
     */
    public void doUploadAndShare() {
        Log.d(TAG, "doUploadAndShare mSending:" + mSending);

        if (mShareType == 2
                && !YouTubeApi.checkLogin()) {

            if (!doYouTubeLogin) {
                doYouTubeLogin = true;
                YouTubeApi.showLoginGoogleUi(SendVideoActivity.this);
            }

        } else if(mSending) {
            if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }
            return;
        } else {
            // The message is captured and trimmed here. mCancelled is reset so an earlier cancel
            // does not suppress this attempt's toasts.
            mShareMsg = mEditText.getText().toString().trim();
            mCancelled = false;
            if(mShareOnly){
                shareOnlyLinkContent();
            } else {
                doClipVideo();
            }
        }
    }

	@Override
	protected void onDestroy() {
		// Share-only mode never runs doClipVideo, so the edit directory is left alone.
		if(!mShareOnly){
		    deleteTmpFiles();
		}

		if(mWinxiProgressDialog != null && mWinxiProgressDialog.isShowing()){
		    mWinxiProgressDialog.dismiss();
		}

		if(mProgressDialog != null && mProgressDialog.isShowing()) {
		    mProgressDialog.dismiss();
		}

		// Set after the dialogs are dismissed. Runnables posted later check this flag before
		// touching a dialog.
		mDestory = true;
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mShareType != 5) {
            getMenuInflater().inflate(R.menu.send_video, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item exists only when the menu was inflated, which means every share type
        // except 5.
        if (item.getItemId() == R.id.send_ok) {
            doUploadAndShare();
        } else if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
    
	@Override
	public void onProgressDown() {
	}

	@Override
	public void onProgressUp() {
		// The thumbnail is rebuilt only on release, at the last offset stored by onProgress. This
		// keeps dragging from decoding a frame at every step.
		mHandler.post(new CreateVideoThumbTask(mConverTime));
	}

	@Override
	public void onProgress(int rate) {
        // Maps a 0–100 rate onto the clip length. For example, a start of 2000, an end of 12000
        // and a rate of 25 give (10000 × 25) / 100 = 2500.
        mConverTime = (mEndTime - mStartTime) * rate / 100;

        Log.i(TAG, "mConverTime = " + mConverTime);		
	}

    @Override
    public void onMediaProcessCallback(final int msgType, final int value,
            Bitmap bitmap) {
        Log.i(TAG, "msgType = " + msgType);
        Log.i(TAG, "value = " + value);
        // Called while the processing started on the clip thread is running, so the dialog update
        // is posted to the main-thread handler. msgType is not used.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Values above 100 are capped, so 130 is shown as 100%.
                int progess = (value > 100) ? 100 : value;
                if (!mDestory) {
                    mProgressDialog.setMessage(progess + "%  " + getString(R.string.msg_handle_video_hint));
                }
            }
        });
    }

    private void doClipVideo() {
        new Thread() {
            public void run() {
                // Only file URIs are processed. Any other scheme shows a toast and leaves mSending
                // unset.
                if (mIntentUri.getScheme().compareTo("file") == 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
                        	if (!mDestory) {
                        		mProgressDialog.setMessage("0%  " + getString(R.string.msg_handle_video_hint));
                            	mProgressDialog.show();
                        	}
                        }
                    });

                    // Set before processing starts, so another send tap during the clip only
                    // reshows the dialog.
                    mSending = true;
                    String inFilename = mIntentUri.toString().replace("file://",
                            "");
                    Log.i(TAG, "inFileName = " + inFilename);
                    mMediaProcessApi = new MediaProcessApi(1);
                    mMediaProcessApi.setInputFile(inFilename);
                    mMediaProcessApi.setOutClip((int) mStartTime,
                            (int) mEndTime);
                    mMediaProcessApi.setMediaProcessApiListener(SendVideoActivity.this);
                    mMediaProcessApi.setOutAudio(mKeepAudio, mMixAudioFile,
                            (int) mMixAudioStart, (int) mMixAudioEnd);
                    String time = DateFormat.format("yyyy_MM_dd_HH_mm_ss",
                            new Date()).toString();
                    // The root is editDir + "/E" plus a yyyy_MM_dd_HH_mm_ss timestamp. "_V3D" is
                    // added for 3D files, and FileScanner.newRandNameRoot adjusts the result. The
                    // video gets ".mp4" and the cover gets "_thumb.jpg" on the same root.
                    String outFilename = Config.editDir + "/E" + time;

                    // Needs the "FileInfo" extra from the Intent; mFileInfo is read here without a
                    // null check.
                    boolean is3DVideo = Config.getInstance().is3DFileName(mFileInfo.name);
					if (is3DVideo)
						outFilename += "_V3D";
					outFilename = FileScanner.newRandNameRoot(outFilename);

                    String thumbFilename = outFilename + "_thumb.jpg";
                    outFilename += ".mp4";
                    File outFile = new File(outFilename);

                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }

                    Log.i(TAG, "outFilename = " + outFilename
                            + ", thumbFilename is " + thumbFilename);

                    mMediaProcessApi.setOutFile(outFilename);
                    // A result of -1 is treated as failure. The processor is released right after,
                    // and the field is nulled so the cancel button no longer stops it.
                    int result = mMediaProcessApi.start();
                    mMediaProcessApi.destroy();
                    mMediaProcessApi = null;

                    // Any old cover with the same name is removed before the new one is written.
                    File thumbImage = new File(thumbFilename);
                    if (thumbImage.exists()) {
                        thumbImage.delete();
                    }
                    boolean thumbnail = false;
                    // The cover is written at JPEG quality 80, and only if clipping succeeded, the
                    // user did not cancel, and a cover bitmap exists.
                    if (result != -1 && mSending && mCoverBitmap != null) {
                        try {
                            FileOutputStream out = new FileOutputStream(
                                    thumbImage);
                            mCoverBitmap.compress(Bitmap.CompressFormat.JPEG,
                                    80, out);
                            out.flush();
                            out.close();
                            thumbnail = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The share goes ahead only when the clip and the cover both succeeded and no
                    // cancel happened. doUploadVideo then runs on this worker thread.
                    if (result != -1 && mSending && thumbnail) {
                        isClipOk = true;
                        String mShareTxt = mEditText.getText().toString().trim();
                        mShareFilePath = outFilename;
                        mShareFilePathThumb = thumbFilename;
                        doUploadVideo(outFilename,thumbFilename,mShareTxt);
                        mSending = false;
                    } else {
                        // On failure or cancel the partial video is deleted. The error toast
                        // appears only when mSending is still true, meaning the user did not
                        // cancel.
                        if (outFile.exists()) {
                            isClipOk = false;
                            outFile.delete();
                        }
                        if (mSending) {
                            VPaiApplication
                                    .showToast(R.string.msg_handle_video_failed);
                        }
                        mSending = false;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                            	if (!mDestory) {
                            		mProgressDialog.dismiss();
                            	}
                            }
                        });
                    }
                } else {
                    VPaiApplication
                            .showToast(R.string.msg_input_unsupport_type);
                }
            }
        }.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        // Forwarded before anything else, so Facebook share and permission results are handled
        // whatever the request code.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle b = data.getExtras();
                // The chosen account comes from the "authAccount" extra and is saved.
                // doYouTubeLogin is then cleared whether or not login succeeded.
                String accountName = b.getString("authAccount");
                Log.d(TAG, "accountName:" + accountName);
                YouTubeApi.saveGoogleAccount(accountName);
            }

            doYouTubeLogin = false;

        } else if (requestCode == YouTubeApi.REQUEST_YOUTUBE_AUTHORIZATION) {
        }
    }

    /**
     * Routes the clipped file by mShareType: SendActivity for types 3 and 5, the YouTube uploader
     * for type 2, and the Facebook helper for type 1. Any other value does nothing. It is called
     * from the clip thread.
     */
    private void doUploadVideo(String videopath,String thumbpath,String mShareTxt) {
        if (!mDestory) {
        	mProgressDialog.dismiss();
    	}

        Log.d(TAG, "videopath:" + videopath + ", thumbpath:" + thumbpath + ", text:" + mShareTxt);
        // mFileInfo is rewritten to describe the new clip: its path, size and cover. The name is
        // replaced only when a share name was supplied.
        if (mShareType == 3 || mShareType == 5) {
            if(mFileName != null) {
                mFileInfo.name = mFileName;
            }
            mFileInfo.path = videopath;
            mFileInfo.lsize = new File(videopath).length();
            mFileInfo.thumbnailPath = thumbpath;

            Intent intent = new Intent(SendVideoActivity.this, SendActivity.class);
            intent.putExtra("Type", 1);
            intent.putExtra("FileInfo", mFileInfo);
            intent.putExtra("ShareMsg", mShareTxt);
            intent.putExtra("ShareOnly",mShareOnly);
            // Type 3 maps to 0. For type 5, the friend button (mIsTimeLine false) maps to 1 and
            // the other button maps to 2.
            int shareType = mShareType == 3 ? 0 : (!mIsTimeLine ? 1 : 2);
            intent.putExtra("ShareType", shareType);
            startActivityForResult(intent,0);
            mSending = false;
            return;
        } else if(mShareType == 2) {
            try {
                File video = new File(videopath);
                // Any earlier stream is closed before a new one opens. The new stream stays in
                // mFileInputStream so cancel can close it.
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                mFileInputStream = new FileInputStream(video);
                YouTubeApi.uploadVideo(mShareTxt,
                                mFileInputStream,
                                video.length(),
                                mYouTubeApiCallback,
                                mMediaHttpUploaderProgressListener);
                mSending = false;
            } catch (FileNotFoundException e) {
                Log.d(TAG, "uploadVideo FileNotFoundException: " + e.getMessage());
                e.printStackTrace();
                mSending = false;
                return;
            } catch (IOException e) {
                Log.e(TAG, "");
            }

        } else if(mShareType == 1) {
            // Facebook results come back through mFacebookCallback and mMyFacebookShareCallback by
            // way of onActivityResult.
            SocialShareUtil.instance().shareVideo2Facebook(this, videopath, mFacebookCallbackManager, mFacebookCallback, mMyFacebookShareCallback);
            mSending = false;
            return;
        }
        
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    private void deleteTmpFiles() {
        // Deletes every regular file in editDir whose name is non-empty and does not start with
        // '.', which includes clips and covers made in this session. One exception ends the loop,
        // so any remaining files stay.
        File targetFile = new File (Config.editDir);
        if (targetFile.isDirectory() && targetFile.exists()) {
            File[] files = targetFile.listFiles();
            if (files != null) {
                try {
                    for (int ix = 0; ix < files.length; ix++) {
                        File f = files[ix];
                        if (!f.isDirectory()) {
                            String fileOneName = f.getName();
                            if (fileOneName.length() > 0 && !fileOneName.startsWith(".")) {
                                Log.d(TAG, "deleteTmpFiles() delete :" + fileOneName);
                                f.delete();
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void shareOnlyLinkContent(){
        // No clip is made. The Intent's file path itself becomes the thumbnail, and the name is
        // always replaced with mFileName, even when that is null. The share type mapping matches
        // the one in doUploadVideo.
        mFileInfo.name = mFileName;
        mFileInfo.thumbnailPath = mIntentUri.toString().replace("file://", "");
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("Type", 1);
        intent.putExtra("FileInfo", mFileInfo);
        intent.putExtra("ShareMsg", mShareMsg);
        intent.putExtra("ShareOnly",mShareOnly);
        int shareType = mShareType == 3 ? 0 : (mIsTimeLine ? 2 : 1);
        intent.putExtra("ShareType", shareType);
        startActivityForResult(intent,0);
    }

    /**
     * A null stream is ignored and a close failure is only logged. The field passed in is not
     * cleared.
     */
    private void safeCloseFileInputStream(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close file input stream error: " + e.getMessage());
            }
        }
    }
}
