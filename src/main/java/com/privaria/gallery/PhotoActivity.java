/*
 * Displays one photo, loaded from a URL or a local file named by the launching Intent, in a photo
 * view whose spherical player the activity drives through projection, display and interactive
 * modes. handleIntent must run before initView, because the views are set up from the path, URL
 * and remote flags it reads. Top and bottom bars, a mode panel and a filter panel fade in and out.
 * In VR full screen the bars hide themselves through a delayed message on mHandler, which also
 * carries delete, save and image-processing results onto the UI thread. Deleting goes to the cloud
 * service, to the connected device with a 20-second timeout, or to local storage, next to
 * download, share, filter save and panorama/3D renaming. Mode choices are written to the Config
 * singleton and default preferences, and initView reads them back on start.
 */
package com.privaria.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.qantik.astro.R;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.broadcast.NotifyReceiver;
import com.privaria.camera.FilterPickView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.animation.BarAnimation;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.common.util.WorkThread;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.dialog.FuncPopupWindow;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.util.CaptureImage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.viafacedetectlib.DigitDetector;
import com.privaria.vpaiphoto.VPaiPhotoView;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadDialog;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IDownload;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FilterAdapter.OnItemClickListener, DeviceMessage.DeviceMessageCallback, VPaiPhotoView.ProjectModeListener {
    /**
     * Intent extra keys; handleIntent reads KEY_FILE_INFO, KEY_REMOTE, KEY_PHOTO_CURRENT,
     * KEY_URL_STRING, KEY_PHOTO_PATH and KEY_FILE_SIZE.
     */
    public static final String KEY_JSON_STRING = "key_json_string";
    public static final String KEY_PHOTO_CURRENT = "key_photo_current";
    public static final String KEY_PHOTO_PATH = "key_photo_path";
    public static final String KEY_URL_STRING = "key_url_string";
    public static final String KEY_REMOTE = "key_remote";
    public static final String KEY_FILE_SIZE = "key_file_size";
    public static final String KEY_FILE_INFO = "key_fileinfo";
    public static final String KEY_IS_FACEDETECT_ON = "key_is_facedetect_on";
    public static final String KEY_BLUR = "key_blur";
    /**
     * Default-preferences key for the touch/motion choice, stored as 3 for both, 2 for touch only
     * and 1 for motion only.
     */
    public static final String PLAYER_INTERACTIVE_MODE = "player_interactive_mode";

    private static final String TAG = "Vpai_PhotoActivity";

    /**
     * What codes for mHandler. MSG_DELETE_FILE_FINISH carries the device's result in arg1, and
     * MSG_DELETE_FILE_FINISH_TIMEOUT fires 20 seconds after a remote delete request.
     */
    private static final int MSG_DELETE_FILE_FINISH = 278;

    private static final int MSG_DELETE_FILE_FINISH_TIMEOUT = 277;
    /**
     * Posted with a delay by cancelBarTimeout and acted on only while mIsVrFullScreen is still
     * true, when it closes the panels and slides both bars out.
     */
    private static final int MSG_TOPBOTTOMBAR_OUT = 4100; // full screen mode

    /**
     * Delay in milliseconds before the bars auto-hide in VR full screen after a panel, popup or
     * dialog closes.
     */
    protected static final int PLAY_CTRL_TIMEOUT = 3000;
    /**
     * Public so code holding mHandler can ask for a filter-panel refresh; the handler drops queued
     * copies, so a burst of requests yields one refresh.
     */
    public static final int SWITCH_FILTER_MODE = 289;


    private String mActionbarTitle = "";
    private String mFilePath;

    /**
     * mRemoteCloud comes from the cloud_gallery_key extra and sends delete and share down the
     * cloud paths. mIsVrFullScreen is set only by vrFullScreen, cleared by exitVrFullScreen, and
     * gates the bar auto-hide.
     */
    private boolean mRemoteCloud = false;
    private boolean mIsVrFullScreen = false;

    private VPaiPhotoView mVPaiPhotoView;
    private View mBarTop, mBarBottom;
    private String mUrl;
    private String mCurrentPath;
    /**
     * File name used for the title, remote delete requests, share info and the original-file
     * lookup in getLoadPath; transForm3D renames it together with mFilePath.
     */
    private String mCurrentName;
    private FilterAdapter mFilterPickerAdapter;
    private BeautyAdapter mBeautyModeAdapter;
    private View mBarPlayerMode, mBarFilter;
    private SphericalMediaPlayer mSphericalMediaPlayer;
    private ProgressBar mProgressBar;
    private AlertDialog mDeleteDialog;
    private FadeAnimation mFadeInAnimationMode, mFadeOutAnimationMode, mFadeInAnimationFilter, mFadeOutAnimationFilter;
    private BarAnimation mBarAnimationTop, mBarAnimationBottom;
    /**
     * False only while a remote delete request awaits its answer; the response or the 20-second
     * timeout sets it back, so only the first of the two reports to the user.
     */
    private boolean mDeleteRespone = true;
    /**
     * Size from the KEY_FILE_SIZE extra, 0 when absent; checked against free space before a remote
     * download.
     */
    private long mFileSize = 0;

    /**
     * initView casts this to DownloadDialog to attach the listener that runs when a download ends.
     */
    private IDownload iDownload = new DownloadDialog();

    private DisplayModeSwitcher mDisplayModeSwitcher;
    private VPaiDevice mCurDevice;
    private ImageView mBtnDownload, mBtnDelete, mBtnShare, mBtnModeSetting, mBtnFilter;
    /**
     * Index 0 is the projection button, 1 the VR display mode and 2 the VR180 display mode; the
     * click handlers and transForm3D keep 1 and 2 from both being selected.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
    private HorizontalImageText mInteractiveModeTouchView, mInteractiveModeMotionView;
    private SharePopupWindow mSharePopupWindow;

    private SquareProgressBar mDownloadProgressbar;
    private TextView mDownloadProgressbarText;
    private ImageView mFaceDetect;
    private RelativeLayout mBeautyPicker;
    private FilterPickView mFilterPicker;
    private GridView mBeautyView;
    private TextView mSave;
    private ImageView mFunc;
    private FuncPopupWindow mFuncPopupWindow;
    private AlertDialog mSaveDialog;
    private View mProgressView;
    private ProgressWheel mProgressWheel;
    private TextView mProgressMessage;
    /**
     * mSaveFinished is false from MSG_SAVE_DIALOG_SHOW until MSG_SAVE_FINISH and blocks back
     * navigation meanwhile; mIsImageFinished follows the image-processing start and end messages
     * the same way.
     */
    private boolean mSaveFinished = true;
    public boolean mIsImageFinished = true;
    /**
     * Describes the shown photo for download, cloud share and cloud delete; handleIntent always
     * builds a fresh one.
     */
    private FileInfo mFileInfo;

    private NotifyReceiver mNotifyReceiver = new NotifyReceiver();
    /**
     * Set up in onCreate and released in onDestroy.
     */
    private DigitDetector mDetector = new DigitDetector();
    private static final int MSG_SAVE_DIALOG_SHOW = 288;
    private static final int MSG_SAVE_FINISH = 279;
    private static final int MSG_END_IMAGEPROCESSING = 290;
    private static final int MSG_START_IMAGEPROCESSING = 291;

    /**
     * Built while the activity is constructed, so it handles messages on the main thread;
     * callbacks from other sources post their UI work through it.
     */
    private MessageHandler mHandler = new MessageHandler(this);

    private Context mContext;
    private Uri mIntentUri;
    private boolean mRemote;
    /**
     * Started in onCreate only for remote photos, and only once the face detector is set up.
     */
    private WorkThread mDecodeWorkThread = null;


    /**
     * Receives the activity's resume, pause and destroy calls as well as the VR enter and exit
     * calls.
     */
    private OrientationController orientationController = new OrientationController();


    /**
     * Facebook SDK plumbing: onActivityResult forwards results to this manager, and the callbacks
     * only toast the outcome.
     */
    private CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();
    private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "facebook onSuccess");
            VPaiApplication.showToast(R.string.fb_share_success);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebook onCancel");
            VPaiApplication.showToast(R.string.share_canceled);
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "facebook onError: " + error.toString());
            VPaiApplication.showToast(R.string.share_error);
        }
    };

    /**
     * When sharing needs publish permission, tells the user and asks SocialShareUtil to request it
     * for this activity.
     */
    private SocialShareUtil.MyFacebookShareCallback mMyFacebookShareCallback = new SocialShareUtil.MyFacebookShareCallback() {
        @Override
        public void onNeedPublishPermission() {
            VPaiApplication.showToast(R.string.fb_request_publish_permission);
            SocialShareUtil.instance().requestFacebookPublishPermission(PhotoActivity.this);
        }
    };

    /**
     * Each download callback is posted onto mHandler so the progress views are touched on the main
     * thread; progress is read from task.getProgress().
     */
    private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {
        @Override
        public void onDownloadStart(final DownloadTask task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    mDownloadProgressbar.setProgress(0);
                    mDownloadProgressbarText.setText("" + 0 + "%");
                }
            });
        }

        @Override
        public void onDownloadEnd(final DownloadTask task, final boolean succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.GONE);
                    mDownloadProgressbarText.setVisibility(View.GONE);
                    VPaiApplication.showToast(succeed ? R.string.download_success : R.string.download_error);
                }
            });
        }

        @Override
        public void onDownloadProgress(final DownloadTask task, final int percent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    int progress = task.getProgress();
                    mDownloadProgressbar.setProgress(progress);
                    mDownloadProgressbarText.setText(progress + "%");
                }
            });
        }
    };

    /**
     * Chooses beauty-panel visibility from the filter scroll position stored in Config. 3 shows
     * the beauty picker without the face-detect button, 1 shows both, and any other value hides
     * the picker while leaving the face-detect button as it was.
     */
    private void toggleFilterView(int visibility) {
        if (visibility == 3) {
            mFaceDetect.setVisibility(View.GONE);
            mBeautyPicker.setVisibility(View.VISIBLE);
        } else if (visibility == 1) {
            mFaceDetect.setVisibility(View.VISIBLE);
            mBeautyPicker.setVisibility(View.VISIBLE);
        } else {
            mBeautyPicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageResult(String json) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
        if (result == null) {
            return;
        }

        if (result.action.equals("deletefiles")) {
            Log.d(TAG, "onDeleteFileResponse() ret=" + result.ret);
            Message msg = new Message();
            msg.what = MSG_DELETE_FILE_FINISH;
            msg.arg1 = result.ret;
            mHandler.sendMessage(msg);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView or the platform throws; here it
        // runs even before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        UIUtils.fullScreen(this);

        mContext = this;

        // Callback for delete results passed as args[0]: 0 means success and closes the screen, 2
        // means failure and hides the progress bar, and other values are ignored.
        mNotifyReceiver.register(this);
        mNotifyReceiver.setCallback(new NotifyReceiver.Callback2() {
            @Override
            public void run(Object... args) {
                int deleteCount = (Integer) args[0];
                if (0 == deleteCount) {
                    VPaiApplication.showToast(R.string.tip_delete_success);
                    PhotoActivity.this.finish();
                } else if (2 == deleteCount) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    VPaiApplication.showToast(R.string.tip_delete_fail);
                }
            }
        });
        orientationController.onCreate(this);
        setContentView(R.layout.activity_photo);

        // handleIntent runs before initView because initView picks the image source, popup labels
        // and button visibility from mUrl, mFilePath, mRemote and mRemoteCloud.
        handleIntent(getIntent());
        initView();
        initSaveDialog();
        Log.d(TAG, "--------onCreate() mFilePath=" + mFilePath + ",mUrl=" + mUrl);
        String sdCardStorage = "/storage/extsdcard/";
        // mCurDevice and the decode thread are set up only when the face detector is created. If
        // creation fails, mCurDevice stays null and deleteRemoteFile sends nothing.
        if (!mDetector.create(this, 1, sdCardStorage))
            Log.e(TAG, "face detector setup failed");
        else {
            if (mRemote) {
                mDecodeWorkThread = new WorkThread("CacheDecode");
                mDecodeWorkThread.start();

            }
            mCurDevice = RemoteCameraConnectManager.curDevice();
        }
    }

    /**
     * Builds, but does not show, the non-cancelable save-progress dialog. MSG_SAVE_DIALOG_SHOW
     * shows it, and MSG_SAVE_FINISH closes it half a second after saving ends.
     */
    private void initSaveDialog() {
        mProgressView = LayoutInflater.from(this).inflate(R.layout.succinct_progress_content, null);

        mProgressWheel = (ProgressWheel) mProgressView.findViewById(R.id.progress_wheel);
        mProgressMessage = (TextView) mProgressView.findViewById(R.id.progress_message);

        VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
        builder.setView(mProgressView);
        builder.setTitle(R.string.save_button);
        builder.setCancelable(false);
        mSaveDialog = builder.create();
    }

    private void initView() {

        mVPaiPhotoView = (VPaiPhotoView) findViewById(R.id.photo_view_layout);
        // A URL takes precedence over a local path, and mHandler goes to the photo view with
        // either source; with neither, no image is set here.
        if (!TextUtils.isEmpty(mUrl)) {
            mVPaiPhotoView.setImageUrl(mUrl, mHandler);
        } else if (!TextUtils.isEmpty(mFilePath)) {
            mVPaiPhotoView.setImageFile(new File(mFilePath), mHandler);
        }
        mVPaiPhotoView.setProjectModeChangeListener(this);
        mVPaiPhotoView.setOnMotionClickListener(this);
        mSphericalMediaPlayer = mVPaiPhotoView.getMediaPlayer();

        // Each panel has its own fade-in and fade-out, each set to 300; bAnimating checks all of
        // them so clicks are ignored mid-animation.
        mFadeInAnimationMode = new FadeAnimation(0f, 1f);
        mFadeInAnimationMode.setDuration(300);
        mFadeOutAnimationMode = new FadeAnimation(1f, 0f);
        mFadeOutAnimationMode.setDuration(300);
        mFadeInAnimationFilter = new FadeAnimation(0f, 1f);
        mFadeInAnimationFilter.setDuration(300);
        mFadeOutAnimationFilter = new FadeAnimation(1f, 0f);
        mFadeOutAnimationFilter.setDuration(300);

        mBarBottom = findViewById(R.id.id_player_system_bar);
        mBarBottom.setOnTouchListener(VPaiApplication.touchBlocker);
        mBarPlayerMode = findViewById(R.id.player_mode_view);
        mBarTop = findViewById(R.id.title_layout);
        mBarTop.setOnTouchListener(VPaiApplication.touchBlocker);
        ((TextView) findViewById(R.id.file_title)).setText(Html.fromHtml(getPictureDate(mActionbarTitle)));
        findViewById(R.id.back_text).setOnClickListener(this);
        mBarAnimationTop = new BarAnimation(mBarTop, R.anim.bar_top_in, R.anim.bar_top_out);
        mBarAnimationBottom = new BarAnimation(mBarBottom, R.anim.bar_bottom_in, R.anim.bar_bottom_out);

        mFilterPicker = (FilterPickView) findViewById(R.id.picker_view);
        mBarFilter = findViewById(R.id.picker_back);
        // The filter picker is a horizontal list whose taps land in onItemClick(View, int). The
        // beauty grid has five columns and its taps land in onItemClick(AdapterView, View, int,
        // long).
        mFilterPicker.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
        mFilterPicker.setAdapter(mFilterPickerAdapter);
        mFilterPickerAdapter.setOnItemClickListener(this);

        mFaceDetect = (ImageView) findViewById(R.id.face_detect);
        mBeautyPicker = (RelativeLayout) findViewById(R.id.beauty_picker);
        mBeautyView = (GridView) findViewById(R.id.beauty_view);
        mBeautyModeAdapter = new BeautyAdapter(this);
        mBeautyView.setAdapter(mBeautyModeAdapter);
        mBeautyView.setNumColumns(5);
        mBeautyView.setOnItemClickListener(this);

        // Shared by the function and share popups: closing either restarts the bar auto-hide that
        // was paused while it was open.
        PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cancelBarTimeout(PLAY_CTRL_TIMEOUT);
            }
        };
        mSave = (TextView) findViewById(R.id.save);
        mSave.setOnClickListener(this);
        mFunc = (ImageView) findViewById(R.id.function);
        mFunc.setOnClickListener(this);
        mFuncPopupWindow = new FuncPopupWindow(this, false);
        mFuncPopupWindow.setOnDismissListener(onDismissListener);
        // Only cutFunc and vr180 act in this popup's listener; the download, delete, report and
        // transfer callbacks do nothing.
        mFuncPopupWindow.hideDownloadDeleteReport();
        mFuncPopupWindow.hideVideoTransfer();
        // The VR180 entry's label doubles as state for transForm3D. A 3D file name on a device
        // that supports 180 starts at threeD_to_pano, anything else at pano_to_3d, and the entry
        // is shown only for supported local files.
        if (mFilePath != null) {
            if (Config.getInstance().isSupport180() && Config.getInstance().is3DFileName(mFilePath)) {
                mFuncPopupWindow.setVr180Text(getString(R.string.threeD_to_pano));
            } else {
                mFuncPopupWindow.setVr180Text(getString(R.string.pano_to_3d));
            }
            if (Config.getInstance().isSupport180() && !mRemote) {
                mFuncPopupWindow.showVr180();
            }
        }

        mFuncPopupWindow.setListener(new FuncPopupWindow.FuncListener() {
            @Override
            public void cutFunc() {
                screenShot();
            }

            @Override
            public void downloadFun() {
            }

            @Override
            public void deleteFun() {
            }

            @Override
            public void reportFun() {
            }

            @Override
            public void transferFun() {
            }

            @Override
            public void vr180() {
                transForm3D();
            }
        });

        // Filters are offered only for local files.
        mBtnFilter = (ImageView) findViewById(R.id.id_player_filter);
        if (mRemote) mBtnFilter.setVisibility(View.GONE);
        mBtnFilter.setOnClickListener(this);
        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);
        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
        mDisplayModeViews[2].setOnClickListener(this);
        // Button 0 stays selected. VR and VR180 follow the stored request code, 102 and 103
        // respectively, and a 3D file name swaps the VR button for the VR180 one.
        mDisplayModeViews[0].setSelect(true);
        int mode = Config.getInstance().getRequestCode();
        mDisplayModeViews[1].setSelect(mode == 102);
        mDisplayModeViews[2].setSelect(mode == 103);
        if (mFilePath != null && Config.getInstance().is3DFileName(mFilePath)) {
            mDisplayModeViews[2].setVisibility(View.VISIBLE);
            mDisplayModeViews[1].setVisibility(View.GONE);
        }

        mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);
        mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // Restores the stored touch/motion choice, defaulting to 3 (both). 1 turns touch off, and
        // 2 turns motion off unless the request code is 102, so at least one stays on;
        // updateInteractiveMode then applies it and writes it back.
        boolean touch = true;
        boolean motion = true;
        int interactiveMode = PreferenceManager.getDefaultSharedPreferences(this).getInt(PLAYER_INTERACTIVE_MODE, 3);
        if (interactiveMode == 2) {
            motion = (mode == 102);
        } else if (interactiveMode == 1) {
            touch = false;
        }
        mInteractiveModeTouchView.setSelect(touch);
        mInteractiveModeMotionView.setSelect(motion);
        updateInteractiveMode(touch, motion);

        mProgressBar = (ProgressBar) findViewById(R.id.remote_file_progressbar);
        mBtnDownload = (ImageView) findViewById(R.id.id_download);
        mBtnShare = (ImageView) findViewById(R.id.id_share);
        mBtnShare.setOnClickListener(this);
        // For local files the download button shows the share icon, and onClick opens the share
        // window instead; the share button is shown only for cloud photos.
        if (!mRemote) {
            mBtnDownload.setImageDrawable(getResources().getDrawable(R.drawable.btn_share));
        }
        if (mRemoteCloud) {
            mBtnShare.setVisibility(View.VISIBLE);
        }
        ((DownloadDialog) iDownload).setDownloadDialogListener(new DownloadDialog.DownloadDialogListener() {

            // When a download ends with a path, reads only the image's dimensions
            // (inJustDecodeBounds decodes no pixels) and passes path, width and height to
            // JpegInsertTag.repalcePanoTag. Any failure is only logged.
            @Override
            public void onDownloadEnd(String path) {
                if (null != path) {
                    try {
                        Uri uri = Uri.fromFile(new File(path));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fd = pfd.getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(fd, null, options);
                        int decodeWidth = options.outWidth;
                        int decodeHeight = options.outHeight;
                        JpegInsertTag lib = new JpegInsertTag();
                        lib.repalcePanoTag(path, decodeWidth, decodeHeight);
                    } catch (Exception e) {
                        Log.d(TAG, "e:" + e.toString());
                    }
                }
            }

        });

        mBtnDownload.setOnClickListener(this);
        mBtnDelete = (ImageView) findViewById(R.id.id_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnModeSetting = (ImageView) findViewById(R.id.id_player_setting);
        mBtnModeSetting.setOnClickListener(this);

        // The mode panel starts hidden until id_player_setting toggles it.
        mBarPlayerMode.setVisibility(View.GONE);

        mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
        mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);

        mSharePopupWindow = new SharePopupWindow(this, this);
        mSharePopupWindow.setOnDismissListener(onDismissListener);

        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
        // Indices picked in the switcher's popup go through onDisplayModeSwitch.
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
            @Override
            public void onDisplayModeSelected(int index) {
                onDisplayModeSwitch(index);
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);

        // The stored page index is a projection index (0 panorama, 1 asteroid, 2 crystal ball).
        // The player starts with 0 mapped to 1 and any other value to one less (2 gives 1, 1 gives
        // 0), while the buttons show the stored index itself.
        int pageIndex = Config.getInstance().getPageIndex();

        int sphereMode;
        if (pageIndex == 0)
            sphereMode = pageIndex + 1;
        else
            sphereMode = pageIndex - 1;

        mSphericalMediaPlayer.initProjectionMode(sphereMode);
        Log.d(TAG, "initView: " + sphereMode);
        changeProjectionModeViews(Config.getInstance().getPageIndex());

        // A stored index of 102 enters VR full screen straight away.
        if (pageIndex == 102) {
            vrFullScreen();
        }


    }

    /**
     * Switches the current file between panorama and 3D naming, with the popup label telling the
     * direction. pano_to_3d drops 4 characters and appends _V3D.jpg, and the other label drops the
     * 8-character _V3D.jpg and appends .jpg; both assume names ending in .jpg, so a.jpg becomes
     * a_V3D.jpg and back to a.jpg.
     */
    private void transForm3D() {
        mFuncPopupWindow.dismiss();
        // pause gyroscope
        updateInteractiveMode(true, false);
        String vr180Text = mFuncPopupWindow.getVr180Text();
        File oldFile = new File(mFilePath);

        // Starts from the stored request code, so the back direction keeps the current display
        // mode when VR was not selected.
        int newMode = Config.getInstance().getRequestCode();
        // to 180, from 3df to pano
        if (vr180Text.equals(getString(R.string.pano_to_3d))) {
            mFuncPopupWindow.setVr180Text(getString(R.string.threeD_to_pano));
            if (mCurrentName != null)
                mCurrentName = mCurrentName.substring(0, mCurrentName.length() - 4) + "_V3D.jpg";
            mFilePath = mFilePath.substring(0, mFilePath.length() - 4) + "_V3D.jpg";
            mDisplayModeViews[1].setVisibility(View.GONE);
            mDisplayModeViews[2].setVisibility(View.VISIBLE);
            // If VR180 is already on, converting turns it off and leaves full screen with 101.
            // Otherwise it selects VR180 (103), forces motion on, resets the projection to
            // panorama and enters full screen.
            if (mDisplayModeViews[2].isSelected()) {
                mDisplayModeViews[2].setSelect(false);
                newMode = 101;
                exitVrFullScreen();
            } else {
                newMode = 103;
                mDisplayModeViews[2].setSelect(true);
                mDisplayModeViews[1].setSelect(false);
                mInteractiveModeMotionView.setSelect(true);
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
                mSphericalMediaPlayer.setProjectionMode(0);
                changeProjectionModeViews(0);
                if (!mIsVrFullScreen)
                    vrFullScreen();
            }
        } else { // back to panorama, change file name
            mFuncPopupWindow.setVr180Text(getString(R.string.pano_to_3d));
            mFilePath = mFilePath.substring(0, mFilePath.length() - 8) + ".jpg";
            if (mCurrentName != null) {
                mCurrentName = mCurrentName.substring(0, mCurrentName.length() - 8) + ".jpg";
            }
            mDisplayModeViews[1].setVisibility(View.VISIBLE);
            mDisplayModeViews[2].setVisibility(View.GONE);
            if (mDisplayModeViews[1].isSelected()) {
                mDisplayModeViews[1].setSelect(false);
                newMode = 101;
                exitVrFullScreen();
            }

        }
        // change mode
        mSphericalMediaPlayer.setDisplayMode(newMode);
        Config.getInstance().setRequestCode(newMode);
        // mIntentUri is rebuilt from the new path so save, delete and the save-finish cache
        // invalidation use the renamed file. The view is pointed at the new file before the old
        // one is renamed on disk.
        mIntentUri = Uri.parse("file://" + mFilePath);
        File newFile = new File(mFilePath);
        if (!TextUtils.isEmpty(mFilePath)) {
            mVPaiPhotoView.setFile(newFile);
        }
        if (oldFile.exists()) {
            oldFile.renameTo(newFile);
        }
        VPaiApplication.showToast(R.string.transferred_pano_3D);
    }

    /**
     * Turns a file name into an HTML title. For Pa_b_c_d_e_f-1.jpg: strip .jpg, cut at '-', drop
     * the leading P, split on '_' and give a/b/c<br/><small>d:e:f</small>. The index > 0 tests
     * leave .jpg or '-' at position 0 in place, fewer than six parts return the stripped string,
     * and null or empty input is returned as is.
     */
    private String getPictureDate(String date) {
        if (date == null || date.isEmpty()) return date;
        int index = date.lastIndexOf(".jpg");
        if (index > 0) date = date.substring(0, index);
        index = date.indexOf('-');
        if (index > 0) date = date.substring(0, index);
        index = date.indexOf('P');
        if (index == 0) date = date.substring(index + 1);
        String[] dates = date.split("_");
        if (dates != null) {
            if (dates.length >= 6)
                date = String.format("%s/%s/%s<br/><small>%s:%s:%s</small>", dates[0], dates[1], dates[2], dates[3], dates[4], dates[5]);

        }
        return date;
    }

    /**
     * Lifecycle calls are forwarded to the orientation controller and to the photo view's
     * onResume2/onPause2 pair.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        orientationController.onResume();
        mVPaiPhotoView.onResume2();
    }

    /**
     * Coming back from the stopped state turns the photo view's bitmap mode off before onResume
     * runs.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mVPaiPhotoView.disableBitmapMode();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        orientationController.onPause();
        mVPaiPhotoView.onPause2();
    }

    /**
     * Unregisters the receiver registered in onCreate, then releases the player and the face
     * detector.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        mNotifyReceiver.unregister(this);
        orientationController.onDestroy();
        if (mDeleteRespone) {
            if (mRemote) {
            }
        }
        mVPaiPhotoView.releasePlayer();
        mDetector.destroy();
    }

    /**
     * Back first leaves VR full screen. While a save is running it does nothing, and while image
     * processing runs it only shows a toast.
     */
    @Override
    public void onBackPressed() {
        if (mIsVrFullScreen) {
            exitVrFullScreen();
        } else if (mSaveFinished) {
            if (!mIsImageFinished) {
                VPaiApplication.showToast(R.string.dealing_filter);
            } else
                finish();
        }
    }

    /**
     * Copies the launching Intent into the fields and a fresh FileInfo of type 1. Remote photos
     * take name and URL, plus the thumbnail URL from any KEY_FILE_INFO extra; local ones take path
     * and name.
     */
    private void handleIntent(Intent intent) {
        mIntentUri = intent.getData();
        Log.i(TAG, "mIntentUri = " + mIntentUri);
        if (null == mIntentUri) {
        }

        FileInfo fi = (FileInfo) intent.getSerializableExtra(KEY_FILE_INFO);
        mFileInfo = new FileInfo();
        mFileInfo.fileType = 1;
        mRemoteCloud = intent.getBooleanExtra("cloud_gallery_key", false);
        mRemote = intent.getBooleanExtra(KEY_REMOTE, false);
        if (mRemote) {
            mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
            mActionbarTitle = mCurrentName;
            mUrl = intent.getStringExtra(KEY_URL_STRING);
            Log.d(TAG, "handleIntent" + "=mUrl" + mUrl);
            mFileInfo.url = mUrl;
            if (fi != null)
                mFileInfo.thumbnailUrl = fi.thumbnailUrl;
        } else {
            mCurrentPath = intent.getStringExtra(KEY_PHOTO_PATH);
            mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
            mActionbarTitle = mCurrentName;
        }
        if (mRemoteCloud) {

        }
        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        if (mIntentUri.getScheme().compareTo("file") == 0) {
            mFilePath = mIntentUri.toString().replace("file://", "");
            mFileInfo.path = mFilePath;
        }
        mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
        mFileInfo.lsize = mFileSize;
        mFileInfo.name = mCurrentName;
        invalidateOptionsMenu();
    }

    /**
     * Consumes every item; only home does anything, acting as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }

    /**
     * One dispatcher for this screen's buttons and the share popup, which is built with this
     * activity as its listener. Most actions are ignored while any bar or panel animation runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_view_layout:
                // A tap on the photo first closes any open panel. Only when nothing was closed and
                // no panel, popup or delete dialog is showing does it slide both bars in or out.
                if (!toggleControlTopView(null)) {
                    if (!getAnimDisabled()) {

                        mBarAnimationTop.startToggle();
                        mBarAnimationBottom.startToggle();
                    }
                }
                break;
            // Saving is allowed only from the open filter panel.
            case R.id.save:
                if (!bAnimating() && mBarFilter.getVisibility() == View.VISIBLE) {
                    save();
                }
                break;
            case R.id.function:
                // The function popup opens only when the filter panel is closed, and it pauses the
                // bar auto-hide until it is dismissed.
                if (!this.bAnimating() && mBarFilter.getVisibility() != View.VISIBLE) {
                    mFuncPopupWindow.showAsDropDown(mBarTop, 0, 0, Gravity.RIGHT);
                    cancelBarTimeout(0);
                }
                break;
            // Leaves VR full screen first, then refuses while image processing runs, and otherwise
            // closes the screen.
            case R.id.back_text:
                if (mIsVrFullScreen) {
                    exitVrFullScreen();
                } else if (!mIsImageFinished) {
                    VPaiApplication.showToast(R.string.dealing_filter);
                } else {
                    finish();
                }
                break;
            case R.id.id_share:
                // Full Screen share
                if (mRemoteCloud) {
                    if (!Util.isNetworkAvailable(this)) {
                        VPaiApplication.showToast(R.string.error_network_not_available);
                        break;
                    }
                    ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                    fileInfoList.add(mFileInfo);
                    SocialShareUtil.instance().share2VPaiActivity(this, (ArrayList) fileInfoList, true);
                }
                break;
            case R.id.id_download:
                if (!bAnimating()) {

                    // Remote files must fit in the camera folder's free space minus a 300000000
                    // margin; with 500000000 free, a 250000000 file is refused because it exceeds
                    // 200000000. Local files open the share window instead.
                    if (mRemote) {
                        long storage = Util.getAvailableSpace(Config.cameraDir);
                        if (mFileSize > storage - 300000000) {
                            VPaiApplication.showToast(R.string.download_low_storage);
                            break;
                        }
                        iDownload.startDownload(mFileInfo, getSupportFragmentManager());
                    } else {
                        showShareWindow();
                    }
                }
                break;
            case R.id.id_player_setting:
                if (!bAnimating()) {
                    toggleControlTopView(mBarPlayerMode);
                }
                break;
            case R.id.id_player_filter:
                if (!bAnimating()) {
                    toggleControlTopView(mBarFilter);
                }

                break;
            case R.id.id_delete:
                if (!bAnimating()) {
                    deleteCureentFile();
                }
                break;
            // Ignored while VR180 is selected. With AppConfig.isAutoUpdate the switcher popup
            // replaces button 0; otherwise each tap steps the projection through onClickMode.
            case R.id.displaymode_panorama:
                if (!mDisplayModeViews[2].isSelected()) {
                    if (AppConfig.isAutoUpdate) {
                        mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                        mDisplayModeSwitcher.showSwitcher();
                    } else {
                        onClickMode();
                    }
                    Log.d(TAG, "onClick() show mode view ");
                }
                break;
            // Toggles VR (102). Turning it on deselects VR180, forces motion on and enters full
            // screen; turning it off returns to 101 through exitVrFullScreen. The chosen code is
            // kept in Config as the request code.
            case R.id.displaymode_vr: {
                int newMode;
                if (mDisplayModeViews[1].isSelected()) {
                    mDisplayModeViews[1].setSelect(false);
                    newMode = 101;
                    exitVrFullScreen();
                } else {
                    mDisplayModeViews[1].setSelect(true);
                    mDisplayModeViews[2].setSelect(false);
                    mInteractiveModeMotionView.setSelect(true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
                    newMode = 102;
                    if (!mIsVrFullScreen)
                        vrFullScreen();
                }
                mSphericalMediaPlayer.setDisplayMode(newMode);
                Config.getInstance().setRequestCode(newMode);
            }
            break;
            // Toggles VR180 (103) the same way as VR. Turning it on also resets the projection and
            // the projection button to panorama (0).
            case R.id.displaymode_vr180: {
                int newMode;
                if (mDisplayModeViews[2].isSelected()) {
                    mDisplayModeViews[2].setSelect(false);
                    newMode = 101;
                    exitVrFullScreen();
                } else {
                    mDisplayModeViews[2].setSelect(true);
                    mDisplayModeViews[1].setSelect(false);
                    mInteractiveModeMotionView.setSelect(true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
                    newMode = 103;
                    mSphericalMediaPlayer.setProjectionMode(0);
                    changeProjectionModeViews(0);
                    if (!mIsVrFullScreen)
                        vrFullScreen();
                }
                mSphericalMediaPlayer.setDisplayMode(newMode);
                Config.getInstance().setRequestCode(newMode);
            }
            break;
            // Touch cannot be turned off while motion is off, so at least one input stays active.
            case R.id.interactivemode_touch: {
                if (mInteractiveModeTouchView.isSelected() && !mInteractiveModeMotionView.isSelected())
                    break;
                mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
            }
            break;
            case R.id.interactivemode_motion:
                switchGyroscope();
                break;
            // Share targets map to showPhotoShareWindow types 1 to 5. All but share_to_others need
            // a network, and share_to_weixin and share_to_vpaicloud also need a logged-in cloud
            // user.
            case R.id.share_to_facebook: {
                if (!Util.isNetworkAvailable(this)) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                showPhotoShareWindow(1);
            }
            break;
            case R.id.share_to_youtube: {
                if (!Util.isNetworkAvailable(this)) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                showPhotoShareWindow(2);
            }
            break;
            case R.id.share_to_weixin:
                if (!Util.isNetworkAvailable(this)) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                CloudConfig.LoginUser user = CloudConfig.curUser();
                if (user == null || !user.isCloudLogin()) {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                    break;
                }
                showPhotoShareWindow(5);
                break;
            case R.id.share_to_vpaicloud: {
                if (!Util.isNetworkAvailable(this)) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                CloudConfig.LoginUser user1 = CloudConfig.curUser();
                if (user1 == null || !user1.isCloudLogin()) {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                    break;
                }
                showPhotoShareWindow(3);
            }
            break;
            case R.id.share_to_others:
                showPhotoShareWindow(4);
                break;
            default:
                break;

        }
    }

    /**
     * Switches to touch only so the view holds still for the capture, then restores the saved
     * touch/motion choice once capture finishes.
     */
    private void screenShot() {
        final boolean copyTouch = mInteractiveModeTouchView.isSelected();
        final boolean copyMotion = mInteractiveModeMotionView.isSelected();
        updateInteractiveMode(true, false);
        mFuncPopupWindow.dismiss();
        new CaptureImage(this, new CaptureImage.ICaptureListener() {
            @Override
            public void onCapturing() {


            }

            @Override
            public void captureFinished() {
                updateInteractiveMode(copyTouch, copyMotion);
            }

            @Override
            public void captureError() {

            }

        }).capture(mSphericalMediaPlayer);
    }

    /**
     * Motion cannot be turned off while touch is already off, nor while the player is in display
     * mode 102.
     */
    private void switchGyroscope() {
        if ((mInteractiveModeMotionView.isSelected() && !mInteractiveModeTouchView.isSelected()) || (mInteractiveModeMotionView.isSelected() && mSphericalMediaPlayer.getDisplayMode() == 102))
            return;
        mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
        updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());

    }

    private void save() {
        mSave.setClickable(false);
        mSave.setTextColor(Color.GRAY);
        if (mSphericalMediaPlayer != null) {

            mSphericalMediaPlayer.save(mIntentUri.toString().replace("file://", ""), "Original");
        }
    }

    /**
     * Builds a FileInfo for the current name and size and routes by type. 1 goes to Facebook, 3
     * and 5 to share2VPaiCloud with its last flag false and true, and any other type (2 and 4 from
     * onClick) to the generic photo share of the file at getFullPath(). The share popup is closed
     * in every case.
     */
    private void showPhotoShareWindow(int socialType) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileType = 1;
        fileInfo.name = mCurrentName;
        fileInfo.lsize = mFileSize;
        File targetFile = new File(fileInfo.getFullPath());
        if (socialType == 1) {
            ArrayList<FileInfo> items = new ArrayList<FileInfo>();
            items.add(fileInfo);
            SocialShareUtil.instance().sharePhoto2Facebook(this, (ArrayList) items);
        } else if (socialType == 3) {
            ArrayList<FileInfo> items = new ArrayList<FileInfo>();
            items.add(fileInfo);
            SocialShareUtil.instance().share2VPaiCloud(this, (ArrayList) items, false, false);
        } else if (socialType == 5) {
            ArrayList<FileInfo> items = new ArrayList<FileInfo>();
            items.add(fileInfo);
            SocialShareUtil.instance().share2VPaiCloud(this, (ArrayList) items, false, true);
        } else {
            SocialShareUtil.instance().sharePhoto2Others(this, Uri.fromFile(targetFile));
        }
        mSharePopupWindow.dismiss();
    }

    /**
     * Maps switcher popup indices to projections: 1 to panorama (0), 2 to crystal ball (2), 3 to
     * asteroid (1); other indices change nothing.
     */
    @Deprecated
    private void onDisplayModeSwitch(int index) {
        switch (index) {
            case 1:
                mSphericalMediaPlayer.setProjectionMode(0);
                changeProjectionModeViews(0);
                break;
            case 2:
                mSphericalMediaPlayer.setProjectionMode(2);
                changeProjectionModeViews(2);
                break;
            case 3:
                mSphericalMediaPlayer.setProjectionMode(1);
                changeProjectionModeViews(1);
                break;
            default:
                return;
        }
    }

    /**
     * Steps to the next projection from the stored page index: 0 to 1, 1 to 2, 2 or any other
     * value to 0. changeProjectionModeViews stores the result, so repeated taps cycle panorama,
     * asteroid, crystal ball.
     */
    private void onClickMode() {
        int index = Config.getInstance().getPageIndex();

        int projection;
        if (index == 0)
            projection = 1;
        else if (index == 1)
            projection = 2;
        else if (index == 2)
            projection = 0;
        else
            projection = 0;
        mSphericalMediaPlayer.setProjectionMode(projection);
        changeProjectionModeViews(projection);
        mVPaiPhotoView.getMediaPlayer().setProjectionMode(projection);
    }

    /**
     * Sets button 0's icons and label and the switcher's selection for a projection index, then
     * stores the index in Config as the page index. The switcher numbers crystal ball 1 and
     * asteroid 2, the reverse of the projection numbers; indices outside 0 to 2 change only the
     * stored value.
     */
    private void changeProjectionModeViews(int index) {
        // 0 = panorama, 1 = asteroid, 2 = crystal ball
        if (index == 0) {
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        } else if (index == 2) {
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing, R.string.str_crystalball);
            mDisplayModeSwitcher.setCurrentMode(1);
        } else if (index == 1) {
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.getInstance().setPageIndex(index);
    }


    /**
     * Sets the player's interactive mode from the two switches (3 both, 2 touch only, 1 motion
     * only), mirrors it into Config's retry count and commits it synchronously to preferences for
     * initView. With neither switch on, the player is left alone and 3 is stored; callers here
     * keep at least one switch on.
     */
    private void updateInteractiveMode(boolean touch, boolean gyroscope) {

        int interactiveMode = 3;
        if (touch && gyroscope) {
            mSphericalMediaPlayer.setInteractiveMode(3);
            Config.getInstance().setRetryCount(3);
        } else if (touch) {
            mSphericalMediaPlayer.setInteractiveMode(2);
            Config.getInstance().setRetryCount(2);
            interactiveMode = 2;
        } else if (gyroscope) {
            mSphericalMediaPlayer.setInteractiveMode(1);
            Config.getInstance().setRetryCount(1);
            interactiveMode = 1;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(PLAYER_INTERACTIVE_MODE, interactiveMode);
        editor.commit();
    }

    @Override
    public void showSphericalMediaPlayerMode(int mode) {
        changeProjectionModeViews(mode);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(View parent, int position) {
        Config.getInstance().setScrollPosition(position);
        String imageFilePath = getLoadPath();
        mVPaiPhotoView.loadImage2(imageFilePath, false);
    }

    /**
     * Prefers the file under Config.originalDir with the current name, mapping a 3D name back to
     * its panorama name (a_V3D.jpg to a.jpg). If that file does not exist, falls back to
     * mFilePath.
     */
    private String getLoadPath() {
        String imageFilePath = null;

        String tmpFilePath = Config.originalDir + "/" + mCurrentName;
        if (Config.getInstance().is3DFileName(tmpFilePath)) {
            tmpFilePath = tmpFilePath.substring(0, tmpFilePath.length() - 8) + ".jpg";
        }
        File file = new File(tmpFilePath);
        if (file.exists()) {
            imageFilePath = tmpFilePath;
        } else {
            imageFilePath = mFilePath;
        }
        return imageFilePath;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Config.getInstance().setSelectedIndex(position);
        String imageFilePath = getLoadPath();
        mVPaiPhotoView.loadImage2(imageFilePath, false);
    }

    /**
     * Stops the bar animations and cancels the pending auto-hide before clearing mIsVrFullScreen,
     * since cancelBarTimeout acts only while the flag is set. It then restores orientation, closes
     * panels, shows both bars and, if VR or VR180 was selected, drops back to display mode 101.
     */
    public void exitVrFullScreen() {
        mBarAnimationTop.cancel();
        mBarAnimationBottom.cancel();
        cancelBarTimeout(0);
        mIsVrFullScreen = false;
        orientationController.exitVR();
        Config.getInstance().applyOrientation(this);
        toggleControlTopView(null);
        mBarBottom.setVisibility(View.VISIBLE);
        mBarTop.setVisibility(View.VISIBLE);

        if (mDisplayModeViews[1].isSelected() || mDisplayModeViews[2].isSelected()) {
            mDisplayModeViews[1].setSelect(false);
            mDisplayModeViews[2].setSelect(false);
            mSphericalMediaPlayer.setDisplayMode(101);
            Config.getInstance().setRequestCode(101);
        }
    }

    /**
     * The flag is set before cancelBarTimeout, which acts only in VR full screen; meanwhile the
     * screen is held in sensor landscape.
     */
    private void vrFullScreen() {
        mIsVrFullScreen = true;
        orientationController.enterVR();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        toggleControlTopView(null);
        cancelBarTimeout(1500); // hide after 1.5 seconds
    }

    /**
     * Does nothing outside VR full screen. Inside it, drops any pending hide and, for a positive
     * timeout, schedules a new one that many milliseconds ahead; 0 only cancels, keeping the bars
     * up while a popup or panel is open.
     */
    private void cancelBarTimeout(int timeout) {

        if (mIsVrFullScreen) {
            mHandler.removeMessages(MSG_TOPBOTTOMBAR_OUT);
            if (timeout > 0) {
                mHandler.sendEmptyMessageDelayed(MSG_TOPBOTTOMBAR_OUT, timeout);
            }
        }
    }

    // returns true when a visible control view was hidden
    private boolean toggleControlTopView(View v) {
        boolean hidden = false;
        // Passing a panel toggles it and hides the other. Opening one pauses auto-hide and closing
        // it restarts after PLAY_CTRL_TIMEOUT; any other argument closes both panels and restarts
        // the auto-hide.
        if (v == mBarPlayerMode) {
            if (mBarPlayerMode.getVisibility() == View.VISIBLE) {
                showPlayerModeView(View.INVISIBLE);
                hidden = true;
            } else {
                showFilterView(View.INVISIBLE);
                showPlayerModeView(View.VISIBLE);
            }
            cancelBarTimeout(hidden ? PLAY_CTRL_TIMEOUT : 0);
        } else if (v == mBarFilter) {
            if (mBarFilter.getVisibility() == View.VISIBLE) {
                showFilterView(View.INVISIBLE);
                hidden = true;
            } else {
                showPlayerModeView(View.INVISIBLE);
                showFilterView(View.VISIBLE);
            }
            cancelBarTimeout(hidden ? PLAY_CTRL_TIMEOUT : 0);
        } else {
            hidden = mBarPlayerMode.getVisibility() == View.VISIBLE || mBarFilter.getVisibility() == View.VISIBLE;
            cancelBarTimeout(PLAY_CTRL_TIMEOUT);

            showPlayerModeView(View.INVISIBLE);
            showFilterView(View.INVISIBLE);
        }
        return hidden;
    }


    /**
     * Fading the mode panel out also closes the switcher popup.
     */
    private void showPlayerModeView(int visibility) {
        if (visibility == View.VISIBLE) {
            mFadeInAnimationMode.start(mBarPlayerMode);
        } else {
            mDisplayModeSwitcher.closePopup();
            mFadeOutAnimationMode.start(mBarPlayerMode);
        }
    }

    /**
     * Opening the filter panel swaps the function button for the save button on local photos;
     * closing it hides save and shows the function button again.
     */
    private void showFilterView(int visibility) {
        if (visibility == View.VISIBLE) {
            mFadeInAnimationFilter.start(mBarFilter);
            mSave.setText(getString(R.string.save_button));
            if (!mRemote) {
                mSave.setVisibility(View.VISIBLE);
                mFunc.setVisibility(View.INVISIBLE);
            }
        } else {
            mFadeOutAnimationFilter.start(mBarFilter);
            mSave.setVisibility(View.INVISIBLE);
            mFunc.setVisibility(View.VISIBLE);
        }
    }

    private boolean bAnimating() {
        return mBarAnimationTop.bAnimating() || mBarAnimationBottom.bAnimating() || mFadeInAnimationFilter.bAnimating() ||
                mFadeInAnimationMode.bAnimating() || mFadeOutAnimationFilter.bAnimating() || mFadeOutAnimationMode.bAnimating();
    }

    /**
     * True while a panel is open or the function popup, share popup or delete dialog is showing; a
     * photo tap then only closes panels.
     */
    private boolean getAnimDisabled() {
        return mBarPlayerMode.getVisibility() == View.VISIBLE || mBarFilter.getVisibility() == View.VISIBLE ||
                mFuncPopupWindow.isShowing() || mSharePopupWindow.isShowing() || (mDeleteDialog != null && mDeleteDialog.isShowing());
    }

    /**
     * Closes the panels, pauses auto-hide and shows share items of type 6 for cloud photos or 2
     * otherwise. The popup sits at the bottom, raised by player_bar_height.
     */
    public void showShareWindow() {

        toggleControlTopView(null);
        cancelBarTimeout(0);
        int type = mRemoteCloud ? 6 : 2;
        mSharePopupWindow.showShareItem(type, false);
        mSharePopupWindow.showAtLocation(mBarBottom,
                Gravity.BOTTOM, 0, (int) getResources().getDimension(R.dimen.player_bar_height));
    }

    /**
     * Builds a new confirmation dialog unless one is already showing, and pauses auto-hide while
     * it is up. Confirming posts the delete to mHandler: cloud photos go to CloudService with the
     * result arriving through the NotifyReceiver callback, remote ones to the device, and local
     * ones are deleted at once.
     */
    private void deleteCureentFile() {
        if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
            cancelBarTimeout(0);
            VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
            builder.setTitle(R.string.delete_dlg_title);
            builder.setMessage(R.string.delete_dlg_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.VISIBLE);
                            if (mRemoteCloud) {
                                CloudService.startDeleteFile(PhotoActivity.this, mFileInfo);
                            } else if (mRemote) {
                                // Marks the request as pending so the timeout handler knows no
                                // answer has come yet.
                                mDeleteRespone = false;
                                deleteRemoteFile();
                            } else {
                                // The local path comes from mIntentUri, which transForm3D keeps in
                                // step with renames.
                                String filePath = mIntentUri.toString().replace("file://", "");
                                File file = new File(filePath);
                                if (deleteLocalFile(file)) {
                                    VPaiApplication.showToast(R.string.tip_delete_success);
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    PhotoActivity.this.finish();
                                } else {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    VPaiApplication.showToast(R.string.tip_delete_fail);
                                }
                            }
                        }
                    });
                    // The dialog closes right away; the delete itself runs when mHandler reaches
                    // the posted task.
                    mDeleteDialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDeleteDialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelBarTimeout(PLAY_CTRL_TIMEOUT);
                }
            });
            mDeleteDialog = builder.create();
            mDeleteDialog.show();
        }
    }

    /**
     * Deletes the file, the file of the same name in the sibling Original folder, and that file's
     * FilterData record. For /a/b/c.jpg the split gives '', a, b, c.jpg, the parent b becomes
     * Original, and the loop from index 1 rebuilds /a/Original/c.jpg. The result reflects only the
     * main file's deletion, and a missing file or any exception gives false.
     */
    private boolean deleteLocalFile(File file) {
        try {
            boolean result = false;
            if (file.exists()) {
                String[] names = file.getAbsolutePath().split("/");
                names[names.length - 2] = "Original";
                String tag = "";
                for (int i = 1; i < names.length; i++) {
                    tag += "/" + names[i];
                }
                // A 3D photo's original is kept under its panorama name (X_V3D.jpg: X.jpg), as getLoadPath looks it up.
                if (tag.endsWith("_V3D.jpg")) tag = tag.substring(0, tag.length() - 8) + ".jpg";
                FilterData fd = FilterData.getInstance(mContext);
                List<Integer> result1 = fd.query(tag);
                // The record is removed only when query returns a first value other than -1.
                if (result1.size() > 0 && result1.get(0).intValue() != -1) {
                    fd.delete(tag);
                }
                File filteredFile = new File(tag);
                if (filteredFile.exists()) {
                    filteredFile.delete();
                }
                result = file.delete();

            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only with a connected control port. It sends the request by name with this activity as
     * callback and replaces any pending timeout with a fresh 20-second one, so a silent device
     * still ends in a failure toast.
     */
    private void deleteRemoteFile() {
        if (mCurDevice != null && mCurDevice.ctrlPortConn != null) {
            mCurDevice.ctrlPortConn.requestDeleteRemoteFile(mCurrentName, this);
            mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT, 1000 * 20);
        }
    }


    /**
     * Static with a WeakReference so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped. This class sends the bar, delete and
     * timeout messages itself, and the save, filter and image-processing messages can only come
     * from code holding mHandler, which initView passes to the photo view.
     */
    public static class MessageHandler extends Handler {

        private final WeakReference<PhotoActivity> mActivity;

        public MessageHandler(PhotoActivity activity) {
            mActivity = new WeakReference<PhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PhotoActivity activity = mActivity.get();
            if (null != activity) {
                switch (msg.what) {
                    case MSG_TOPBOTTOMBAR_OUT:
                        // Re-checked because VR full screen may have been left after the message
                        // was queued.
                        if (activity.mIsVrFullScreen) {
                            activity.toggleControlTopView(null);
                            activity.mBarAnimationTop.startOut();
                            activity.mBarAnimationBottom.startOut();
                        }
                        break;
                    case MSG_DELETE_FILE_FINISH:
                        // Clearing the pending flag here turns the later timeout message into a
                        // no-op.
                        activity.mProgressBar.setVisibility(View.INVISIBLE);
                        activity.mDeleteRespone = true;
                        // The device's result code comes in arg1 (onMessageResult puts
                        // result.ret there); 0 is success.
                        if (msg.arg1 == 0) {
                            VPaiApplication.showToast(R.string.tip_delete_success);
                            activity.finish();
                        } else {
                            VPaiApplication.showToast(R.string.tip_delete_fail);
                        }
                        break;
                    case MSG_DELETE_FILE_FINISH_TIMEOUT:
                        // Acts only if no response arrived first.
                        if (!activity.mDeleteRespone) {
                            activity.mProgressBar.setVisibility(View.INVISIBLE);
                            VPaiApplication.showToast(R.string.tip_delete_fail);
                            activity.mDeleteRespone = true;
                        }
                        break;
                    case MSG_SAVE_FINISH:
                        // Invalidates the cached image for the saved file's URI so later loads
                        // read the new content, then calls NotifyReceiver.sendNotification with 1.
                        VPaiPicasso.localPicasso(activity.mContext).invalidate("file://" + activity.mIntentUri.toString().replace("file://", ""));
                        NotifyReceiver.sendNotification(activity.mContext, 1);

                        activity.mSaveFinished = true;
                        activity.mProgressMessage.setText(activity.getString(R.string.save_finish));
                        // Shows the finished text for 500 ms before closing the dialog and
                        // re-enabling the save button.
                        new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                activity.mSaveDialog.dismiss();
                                activity.mSave.setClickable(true);
                                activity.mSave.setTextColor(Color.WHITE);
                            }
                        }.start();
                        break;
                    case SWITCH_FILTER_MODE:
                        // Dropping queued copies makes a burst of requests produce a single
                        // refresh.
                        removeMessages(msg.what);
                        // Panel visibility, picker selection and beauty selection all follow
                        // Config's scroll position and selected index.
                        activity.toggleFilterView(Config.getInstance().getScrollPosition());
                        activity.mFilterPickerAdapter.setSelected(Config.getInstance().getScrollPosition(), Config.getInstance().getSelectedIndex());
                        activity.mBeautyModeAdapter.onSelect(Config.getInstance().getSelectedIndex());
                        break;
                    case MSG_SAVE_DIALOG_SHOW:
                        // Blocks back navigation until MSG_SAVE_FINISH arrives.
                        activity.mSaveFinished = false;
                        activity.mProgressMessage.setText(activity.getString(R.string.saving_file));
                        activity.mSaveDialog.show();
                        break;
                    case MSG_END_IMAGEPROCESSING:
                        // These two flags decide whether back and back_text may close the screen.
                        activity.mIsImageFinished = true;
                        break;
                    case MSG_START_IMAGEPROCESSING:
                        activity.mIsImageFinished = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
