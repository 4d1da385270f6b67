package com.privaria.camera;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.NetworkListener;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener,
        View.OnClickListener,
        Target,
        IGestureListener,
        CtrlPortConn.ConnectionListener,
        DeviceMessage.DeviceMessageCallback,
        MediaPortListener{
    private static final String CAMERA_PATH = Config.cameraDir;
    private final String TAG = "Vpai_CameraControlView";
    private Activity mMainActivity;
    VPaiDevice mCurVPaiDevice = null;
    boolean mIsUSBCamera = false;
    private boolean mHasClicked = false;
    private boolean mActivate = false;
    /**
     * Record status 2 means recording has started; 0 is idle.
     */
    private int mRecordStatus = 0;
    /**
     * Camera modes used below: 0 time lapse, 1 video, 3 live streaming; the view starts in mode 2.
     */
    private int mCameraMode = 2;
    private int mRecordTime = 0;
    private boolean mCancelWifiConnection = false;
    private String loadLocalThumbnailUrl;
    private ImageView mBatteryView;
    private CircleImageView mButtonRecent;
    private ImageView mButtonRecord;
    private ImageView mButtonTakePicture;
    private ModeAdapter mCameraModeAdapter;
    private RecyclerView mCameraModeView;
    private ImageView mCameraSdAlbumView;
    private VideoView mCameraView;
    private ConnectViewPager mConnectView;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private DownloadProgressView mDownloadProgressView;
    private FadeAnimation mFadeOutAnimation;
    private FileScanner mFileScanner;
    private ImageView mFullScreenView;
    private LocationManager mLocationManager;
    private VPaiMainView mMainView;
    private NetworkListener mNetworkListener;
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    private View mPlayerModeView;
    private TextView mRecordStatusText;
    private ImageView mVR180Switch;
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
    private boolean mHasTakingPicktureCmd = false;
    /**
     * Recording settings: 25 fps H.264 at 4194304 bit/s (4 MiB/s), with stereo AAC at 48000 Hz and
     * 60000 bit/s.
     */
    private final int VIDEO_FPS_CONSTANT = 25;
    private final int VIDEO_BITRATE_CONSTANT = 4194304;
    private final String VIDEO_MIME = "video/avc";
    private final int AUDIO_CHANNELS = 2;
    private final int AUDIO_SAMPLERATE = 48000;
    private final int AUDIO_BITRATE = 60000;
    private final String AUDIO_MIME = "audio/mp4a-latm";
    private File mRecordingFile = null;
    private FlexibleRecorder mRecorder = null;
    private Object mRecorderObjLock = new Object();
    private LiveStreamer mStreamer = null;
    private int mLapse = 0;
    private String mOldResolution = "";
    private boolean mDeviceDiscoveryInit = false;
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0L;
    private String mLiveStreamBroadcastWatchUrl = null;
    private boolean mLiveStreamBroadcastLiving = false;
    private boolean mIs180VrOn = false;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;
    private int mCheckStorageTime = 0;
    private boolean mAnimationEnded = true;

    public CameraControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private static final int MSG_CODE_ERROR = 1000;
    private static final int MSG_CODE_TIMEOUT = 1001;
    private static final int MSG_CODE_FOUND_DEVICE = 1002;
    private static final int MSG_CODE_RECORDER_START_CAPTURE = 1004;
    private static final int MSG_CODE_UPDATE_RECORDER_TIME = 1005;
    private static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    private static final int MSG_CODE_DEVICE_DISCONNECTED = 1007;
    private static final int MSG_CODE_REFRESH_BATTERY = 1008;
    private static final int MSG_CODE_SHOW_CONTROL_BAR = 1015;
    private static final int MSG_CODE_CHANGE_CAMERA_FORMAT = 1016;
    private static final int MSG_CODE_RECONNECT_CAMERA = 1017;


    private boolean mIsFullScreen = false;
    private static final int MSG_CODE_CHANGED_RESOLUTION = 1010;
    private static final int MSG_CODE_HIDE_DISPLAYMODE_SWITCHER = 1011;
    private static final int MSG_CODE_RENEW_TAKEPICTURE_STATUS = 1012;
    private static final int MSG_CODE_OVERLAY_PROGRESS = 1013;
    private static final int MSG_CODE_DOWNPROGRESS_TO_100 = 1014;
    private boolean mControlSimpled = false;
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CODE_ERROR:
                    String promptError = (String) msg.obj;
                    Log.d("Vpai_CameraControlView", "MSG_CODE_ERROR: " + promptError);
                    // 2: recording started
                    if (mRecordStatus == 2){
                        // Only an error during recording restores the mode controls and the full
                        // control bar; the status returns to idle in every case.
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                    }
                    mRecordStatus = 0;
                    VPaiApplication.toast.show(promptError);
                    break;
                case MSG_CODE_TIMEOUT:
                    Log.i("Vpai_CameraControlView", "MSG_CODE_TIMEOUT");
                    // A timeout cancels a pending found-device message so a late discovery does
                    // not override the no-preview screen.
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    // The timeout toast appears only when the connect pager is showing its second
                    // page.
                    if (mConnectView.getCurrentItem() == 1) {
                        VPaiApplication.showToast(R.string.connect_timeout);
                    }
                    showNoPreviewContent();
                    break;
                case MSG_CODE_FOUND_DEVICE:
                    Log.i("Vpai_CameraControlView", "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);
                    // Finding a device cancels the pending timeout, the reverse of the timeout
                    // case.
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);

                    // While the camera is broadcasting live, the live content is shown and the
                    // device is not taken from the message.
                    if (mLiveStreamBroadcastLiving) {
                        Log.d("Vpai_CameraControlView", "mLiveStreamBroadcastLiving:" + mLiveStreamBroadcastLiving);
                        showLiveStreamContent();
                    } else {
                        mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                        showPreviewContent();

                        VPaiDevice device = (VPaiDevice) msg.obj;
                        mCurVPaiDevice = device;
                        if (mCurVPaiDevice.hasSDCard())
                            mCameraSdAlbumView.setVisibility(View.VISIBLE);
                        else {
                            mCameraSdAlbumView.setVisibility(View.GONE);
                            mHasClicked = false;
                        }

                        // The connection is opened only when a main view is attached and the page
                        // is active; otherwise the device is just remembered.
                        if (mMainView != null && mActivate) {
                            RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice,true,CameraControlView.this,CameraControlView.this);

                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                            // USB cameras start the connect pager on page 0 and hide the
                            // full-screen button; wifi cameras start on page 1 and show it.
                            if (mIsUSBCamera){
                                mConnectView.saveFirstPage(0);
                                mFullScreenView.setVisibility(View.INVISIBLE);
                            }else{
                                mConnectView.saveFirstPage(1);
                                mFullScreenView.setVisibility(View.VISIBLE);
                            }

                            if (Config.getInstance().isSupport180()) {
                                mVR180Switch.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case MSG_CODE_MEDIA_CONNECTED:
                    Log.d("Vpai_CameraControlView", "MSG_CODE_MEDIA_CONNECTED");
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case MSG_CODE_DEVICE_DISCONNECTED:
                    mBatteryView.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
                    showNoPreviewContent();
                    stopCountdown();
                    break;
                case MSG_CODE_RECORDER_START_CAPTURE:
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                    break;
                case MSG_CODE_UPDATE_RECORDER_TIME:
                    Log.d("Vpai_CameraControlView", "recordtime: " + msg.arg1);
                    String strTime = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>\u25cf </font></small>&ensp;" + strTime));
                    synchronized (this) {
                        // Storage, size and battery are rechecked only when the elapsed minute
                        // count rises, e.g. arg1 = 125 gives checkTime 2, so the checks run once
                        // at 120 s and not again until 180 s.
                        if ((mRecorder != null) && (mRecordingFile != null)) {
                            int checkTime = msg.arg1 / 60;
                            //check storage every miniute
                            if (checkTime > mCheckStorageTime) {
                                long diskFreeSpace = Util.getAvailableSpace(Config.cameraDir);
                                Log.d("Vpai_CameraControlView", "file size:" + mRecordingFile.length() + ",max size:1937768448");
                                // Recording stops when free space falls under 300000000 bytes or
                                // the file reaches 1937768448 bytes; the low-space toast is chosen
                                // first when both hold.
                                if (diskFreeSpace < 300000000L || (mRecordingFile.length() >= 1937768448L)) {
                                    stopLocalRecord();
                                    if (diskFreeSpace < 300000000L) {
                                        VPaiApplication.showToast(R.string.recorder_low_storage );
                                    } else {
                                        VPaiApplication.toast.show("recording stopped because file is too large");
                                    }
                                }
                                // A device battery at or below 5 percent also stops the recording,
                                // even if the storage checks already stopped it in the same pass.
                                if (Util.getBatteryLevel(getContext()) <= 5) {
                                    VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                    stopLocalRecord();
                                }
                                // Storing the minute count makes the next check wait for the
                                // following whole minute; it is not reset here when a new
                                // recording starts.
                                mCheckStorageTime = checkTime;
                            }
                        }
                    }
                    break;
                case MSG_CODE_REFRESH_BATTERY: {
                    // Queued refreshes are dropped first, so this case keeps at most one pending
                    // 10 second refresh.
                    mHandler.removeMessages(MSG_CODE_REFRESH_BATTERY);
                    // Without a control connection the battery icon is hidden and no further
                    // refresh is scheduled.
                    if (mCurVPaiDevice == null || mCurVPaiDevice.ctrlPortConn == null) {
                        mBatteryView.setVisibility(View.INVISIBLE);
                        Log.d("Vpai_CameraControlView", "RemoteCameraConnectManager has destory");
                        break;
                    }
                    if (checkCameraConnected(true, false) && mActivate) {
                        DeviceInfo info = mCurVPaiDevice.mDeviceInfo;
                        if ((info != null)) {
                            int batteryLevel = info.remainbattery;
                            // externalpower 0 means the battery icon follows the remaining level:
                            // up to 21, 22 to 50, 51 to 90, above 90; values 1 and 2 show the
                            // adapter icon and other values keep the current icon.
                            switch (info.externalpower) {
                                case 0:
                                    if (batteryLevel <= 21) {
                                        mBatteryView.setImageResource(R.drawable.battery0);
                                    } else if (batteryLevel > 21 && batteryLevel <= 50) {
                                        mBatteryView.setImageResource(R.drawable.battery1);
                                    } else if (batteryLevel > 50 && batteryLevel <= 90) {
                                        mBatteryView.setImageResource(R.drawable.battery2);
                                    } else if (batteryLevel > 90) {
                                        mBatteryView.setImageResource(R.drawable.battery3);
                                    }
                                    break;
                                case 1:
                                case 2:
                                    mBatteryView.setImageResource(R.drawable.battery_adp);
                                    break;
                                default:
                                    break;
                            }
                            Log.d("Vpai_CameraControlView", "refresh externalpower=" + info.externalpower + ",battery=" + batteryLevel);
                        }
                        // The battery icon is shown only outside full screen and never for USB
                        // cameras.
                        if (!mIsFullScreen && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                            mBatteryView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only wifi cameras keep polling every 10 seconds; for a USB camera or no
                    // device the icon is hidden and polling stops.
                    if (null != mCurVPaiDevice && !mCurVPaiDevice.isUSBDevice()) {
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_REFRESH_BATTERY, 10000);
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                    }
                }
                    break;
                case MSG_CODE_LIVE_TIMEOUT:
                    if (mLiveStreamBroadcastLiving) {
                        showLiveStreamContent();
                    } else {
                        showNoPreviewContent();
                    }
                    stopCountdown();
                    break;
                case MSG_CODE_CHANGED_RESOLUTION:
                    String resolutionTip = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                    VPaiApplication.toast.show(resolutionTip);
                    break;
                case MSG_CODE_HIDE_DISPLAYMODE_SWITCHER:
                    // The mode switcher fades out only while the page is active and it is visible.
                    if (mActivate && mPlayerModeView != null && mPlayerModeView.getVisibility() == View.VISIBLE) {
                        mFadeOutAnimation.start(mPlayerModeView);
                        mDisplayModeSwitcher.closePopup();
                    }
                    mHandler.removeMessages(MSG_CODE_HIDE_DISPLAYMODE_SWITCHER);
                    break;
                case MSG_CODE_RENEW_TAKEPICTURE_STATUS:
                    // While the view is inactive the renew is retried every second instead of
                    // touching hidden widgets, so the button is only re-enabled once the page is
                    // active again.
                    mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                    if (!mActivate) {
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS, 1000);
                        break;
                    }
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        mDownloadProgressView.setUnVisibility();
                    }
                    mButtonRecord.setEnabled(true);
                    Log.d("Vpai_CameraControlView", "TakePicture() Timeout to setEnable button");
                    break;
                case MSG_CODE_OVERLAY_PROGRESS:
                    // Each tick adds 1 to the overlay progress and reschedules itself with a delay
                    // of the old progress plus 50 ms, so ticks slow down as the bar fills: at 10
                    // the next tick waits 60 ms, at 99 it waits 149 ms.
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        int progress = mDownloadProgressView.getProgress();
                        // The loop ends by itself at 100 or once the progress view is hidden,
                        // because no further message is posted.
                        if (progress < 100) {
                            mDownloadProgressView.setProgress(progress + 1);
                            progress += 50;
                            sendEmptyMessageDelayed(MSG_CODE_OVERLAY_PROGRESS, progress);
                        }
                    }
                    break;
                case MSG_CODE_DOWNPROGRESS_TO_100:
                    // Pending copies of this message are dropped so only one chain of 30-point
                    // steps runs at a time.
                    removeMessages(msg.what);
                    // The bar moves 30 points every 100 ms; from 0 it goes 30, 60, 90, and the
                    // next step (120) is clamped to 100 and finishes the capture.
                    int progress = mDownloadProgressView.getProgress() + 30;

                    if (progress > 100) {
                        mDownloadProgressView.setProgress(100);
                        // Finishing hands off to the renew message, which hides the progress view
                        // and re-enables the record button.
                        sendEmptyMessage(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                        VPaiApplication.showToast(R.string.takepic_ok);

                        mButtonRecent.setClickable(true);
                        mHasClicked = true;

                    } else {
                        mDownloadProgressView.setProgress(progress);
                        sendEmptyMessageDelayed(MSG_CODE_DOWNPROGRESS_TO_100, 100);
                    }
                    break;
                case MSG_CODE_SHOW_CONTROL_BAR:
                    // arg1 1 shows the full control bar and arg1 0 switches to the reduced
                    // recording layout; mControlSimpled records the reduced state.
                    mControlSimpled = msg.arg1 == 0 ? true : false;
                    if (msg.arg1 == 1) {
                        if (!mIsFullScreen){
                            mControlBgFadeAnimation.start(false);
                        }
                        mCameraModeView.setVisibility(View.VISIBLE);
                        if (AppConfig.isLocalEnabled) {
                            mButtonRecent.setVisibility(View.VISIBLE);
                        }
                        if (mCurVPaiDevice != null) {
                            if (mCurVPaiDevice.hasSDCard())
                                mCameraSdAlbumView.setVisibility(View.VISIBLE);
                            else {
                                mCameraSdAlbumView.setVisibility(View.GONE);
                                mHasClicked = false;
                            }
                        }
                        // The most recent local file is scanned only when local storage is enabled
                        // and the camera reports no SD card; the scanner is built once and reused.
                        if (AppConfig.isLocalEnabled && !checkHasSDCard()) {
                            if (mFileScanner == null) {
                                mFileScanner = new FileScanner() {

                                    @Override
                                    public void onResult(int what, String path, ArrayList<FileInfo> fileInfoList) {
                                        mFileScanner.generateHeaderId(fileInfoList);
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fileInfoList) {
                                        // The newest entry of the list drives the recent button;
                                        // an empty or null list resets it to the default image.
                                        if (fileInfoList != null && fileInfoList.size() > 0){
                                            mFirstFile = fileInfoList.get(0);
                                            // 2: video file
                                            if (mFirstFile.fileType == 2){
                                                String videoPath = mFirstFile.getFullPath();
                                                // The thumbnail path is remembered so the same file
                                                // is not reloaded; a changed path is stored and
                                                // loaded, an equal path returns early.
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = videoPath;
                                                }else if (!loadLocalThumbnailUrl.equals(videoPath)) {
                                                    loadLocalThumbnailUrl = videoPath;
                                                }else{
                                                    return;
                                                }
                                                Log.d("Vpai_CameraControlView", " mFileScanner()" + " video Path=" + videoPath
                                                        + "...loadLocalThumbnailUrl:" + loadLocalThumbnailUrl);
                                                ThumbnailCacheManager.instance().getThumbnail(videoPath, videoPath, 3);
                                                // A new cache listener is added on every changed
                                                // path; each one updates the recent button when its
                                                // bitmap arrives.
                                                ThumbnailCacheManager.instance().addThumbnailCacheListener(new  ThumbnailCacheManager.ThumbnailCacheListener() {
                                                    @Override
                                                    public void onThumbnailCacheDone(String path, String thumbId, int thumbType, Bitmap bitmap) {
                                                        Log.d("Vpai_CameraControlView", " getView()" + " onThumbnailCacheDone" + path + "..." + thumbId+"..."+thumbType + "..."+bitmap);
                                                        // A recycled bitmap cannot be drawn, so it is
                                                        // skipped rather than set on the button.
                                                        if(bitmap != null && !bitmap.isRecycled()) {
                                                            mButtonRecent.setImageBitmap(bitmap);
                                                            ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                            animation.setDuration(500);
                                                            mButtonRecent.startAnimation(animation);
                                                        }
                                                    }
                                                });
                                            }else{
                                                String photoPath = "file://" +  " " + mFirstFile.getFullPath();
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = photoPath;
                                                }else if (!loadLocalThumbnailUrl.equals(photoPath)) {
                                                    loadLocalThumbnailUrl = photoPath;
                                                }else{
                                                    return;
                                                }
                                                Log.d("Vpai_CameraControlView", " mFileScanner()" + " photo Path=" + photoPath
                                                        + "...loadLocalThumbnailUrl:" + loadLocalThumbnailUrl);
                                                // Photos load through Picasso into this view, which
                                                // implements Target, scaled and center-cropped to
                                                // 320 by 320.
                                                VPaiPicasso.localPicasso(CameraControlView.this.getContext())
                                                        .load(photoPath)
                                                        .resize(320, 320)
                                                        .centerCrop()
                                                        .into(CameraControlView.this);
                                            }
                                        } else {
                                            mFirstFile = null;
                                            mButtonRecent.setImageResource(R.drawable.remotefile);
                                        }

                                    }
                                };
                            }
                            mFileScanner.startScanner(CAMERA_PATH, false);
                        }
                        mButtonTakePicture.setVisibility(View.VISIBLE);
                        mCameraModeAdapter.showDotView(true);
                        mRecordStatusText.setVisibility(View.INVISIBLE);
                    } else {
                        if (!mIsFullScreen){
                            mControlBgFadeAnimation.start(true);
                        }
                        mCameraModeView.setVisibility(View.INVISIBLE);
                        mButtonRecent.setVisibility(View.INVISIBLE);
                        mButtonTakePicture.setVisibility(View.INVISIBLE);
                        mCameraModeAdapter.showDotView(false);
                        mRecordStatusText.setVisibility(View.VISIBLE);
                        dismissControlTopView();
                    }
                    // The record button image is only swapped while no animation is running, so a
                    // running animation is not overwritten mid-way.
                    if (mAnimationEnded == true){
                        // camera modes: 1 video, 0 time lapse, 3 live streaming
                        if (mCameraMode == 1) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_start_record : R.drawable.btn_video_stop);
                        } else if (mCameraMode == 0) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_mode_lapse : R.drawable.btn_lapse_stop);
                        } else if (mCameraMode == 3) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_mode_live : R.drawable.btn_video_stop);
                        }
                    }
                    break;
                case MSG_CODE_CHANGE_CAMERA_FORMAT:
                    // The screen orientation follows the device type, switching to the USB-camera
                    // layout when mIsUSBCamera is true.
                    if (mCurVPaiDevice != null){
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);
                    }
                    break;
                case MSG_CODE_RECONNECT_CAMERA:
                {
                    removeMessages(msg.what);
                    // arg1 1 marks a message reposted by this case itself; any other value reports
                    // the disconnect to the listener and schedules one follow-up a second later,
                    // which then does nothing.
                    int isConnected = msg.arg1;
                    if (isConnected != 1){
                        // Because earlier copies are removed above, repeated requests within the
                        // second collapse into a single pending follow-up.
                        sendMessageDelayed(obtainMessage(msg.what, 1, 0), 1000);
                        if (mNetworkListener != null && mCurVPaiDevice != null) {
                            mNetworkListener.onDisconnected(mCurVPaiDevice);
                        }
                    }
                }
                    break;
                default:
                    break;
            }

        }

    };

    private FileInfo mFirstFile;
    private boolean mIsVolumeKeyDown = false;
    public static final int MSG_CODE_LIVE_TIMEOUT = 1009;


    private long mKeyDownTime = 0;

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                updateLocationInfo(location);
            } catch (SecurityException e) {
                Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            updateLocationInfo(location);

        }
    };

    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {

        @Override
        public void deviceNotify(ArrayList<VPaiDevice> deviceList, boolean updated) {
            VPaiDevice wifiDevice = null;
            // Every reported device is logged before selection; the iterator is only used for
            // logging.
            Iterator iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                Log.d("Vpai_CameraControlView", "DeviceFoundCallBack >>>>> deviceNotify: device: " + (VPaiDevice) iterator.next());
            }

            // a USB camera takes precedence over wifi cameras
            VPaiDevice usbDevice = null;
            // The first USB device in the list is taken, and it is posted only if it still needs a
            // connection.
            for (VPaiDevice device : deviceList) {
                if (device.isUSBDevice()) {
                    Log.d("Vpai_CameraControlView", "find new usb device:" + device.toString());
                    usbDevice = device;
                    break;
                }
            }

            if (usbDevice != null) {
                if (usbDevice.needConnect()) {
                    // Pending timeout and found-device messages are removed so only the newest
                    // device gets posted.
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    Message message = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, usbDevice);
                    mHandler.sendMessage(message);
                }
            } else if (mCurVPaiDevice == null || !mCurVPaiDevice.isUSBDevice()
                    || !checkCameraConnected(true, true)) {
                // the connected network name identifies the camera's access point
                String networkName = null;
                // When the phone is itself running an access point, no network name is read and
                // selection falls back to the first device with a serial number and name.
                if (!WifiHideAPI.isWifiApEnabled(getContext())) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                            .getSystemService("connectivity");
                    if (connectivityManager != null) {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // With no active network the callback stops and no device is posted.
                        if (activeNetworkInfo == null) {
                            return;
                        }
                        networkName = activeNetworkInfo.getExtraInfo();
                        if (networkName != null) {
                            // The prefix is stripped and quote marks are replaced by spaces before
                            // trimming, so a quoted network name is reduced to the part that is
                            // matched against serial numbers.
                            networkName = networkName.replace("720vpai-", "").replaceAll("\"", " ").trim();
                        }
                    }
                }
                if (networkName != null && !networkName.isEmpty()) {
                    for (VPaiDevice device : deviceList) {
                        if (!"".equals(device.serialNo) && !"".equals(device.name)) {
                            Log.d("Vpai_CameraControlView", "info.serialNo = " + device.serialNo + " info.name = " + device.name);
                            // A device whose serial number contains the network name is preferred;
                            // otherwise the first device with a non-empty serial number and name
                            // is used.
                            if (device.serialNo.contains(networkName)) {
                                wifiDevice = device;
                                break;
                            }
                        }
                    }
                }
                if (wifiDevice == null) {
                    for (VPaiDevice device : deviceList) {
                        if (!"".equals(device.serialNo) && !"".equals(device.name)) {
                            wifiDevice = device;
                            break;
                        }
                    }
                }
                // A wifi device is posted only if the user has not cancelled wifi connection and
                // the device still needs connecting.
                if (wifiDevice != null && !mCancelWifiConnection && wifiDevice.needConnect()) {
                    Log.d("Vpai_CameraControlView", "need open new VPaiDevice:" + wifiDevice);
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    Message message = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, wifiDevice);
                    mHandler.sendMessage(message);
                }
            }
        }
    };

    private DeviceMessage.DeviceMessageCallback mLiveStatusCb = new DeviceMessage.DeviceMessageCallback() {

        @Override
        public void onMessageResult(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // A missing ret counts as failure and a missing status as 2, so incomplete replies
                // fall back to preview mode.
                int ret = json.optInt("ret", -1);
                int status = json.optInt("status", 2);
                if (ret == 0 && status != 2) {
                    Log.d("Vpai_CameraControlView", " live mode");
                    mLiveStreamBroadcastLiving = true;
                    // streamid is read with getString, so a reply without it throws and is handled
                    // as bad JSON, leaving the live flag already set.
                    mLiveStreamBroadcastId = json.getString("streamid");
                    mLiveStreamBroadcastTitle = json.optString("title", null);
                    try {
                        String publishTime = json.optString("publishtime", "0");
                        // A non-numeric publish time leaves the previous publish time unchanged.
                        mLiveStreamBroadcastPublishTime = Long.parseLong(publishTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    showLiveStreamContent();
                } else {
                    Log.d("Vpai_CameraControlView", " preview mode");
                    mLiveStreamBroadcastLiving = false;
                    showPreviewContent();
                    startPreview();
                }
            } catch (JSONException e) {
                Log.w("Vpai_CameraControlView", "onMessage bad json: message = " + message);
            }
            // In live streaming mode the control bar is shown only when no broadcast is running,
            // even after a malformed reply.
            if (mCameraMode == 3) {
                toggleControlView(!mLiveStreamBroadcastLiving);
            }
        }
    };

    private LiveStreamer.StreamerStatusCb mMyLiveCb = new LiveStreamer.StreamerStatusCb() {

        @Override
        public void onLiveStreamStatusChanged(int status) {
            Log.d("Vpai_CameraControlView", "StreamerStatusCb:" + status);
            if (mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            }
        }
    };

    private boolean mCancelLiveTimer = false;
}
