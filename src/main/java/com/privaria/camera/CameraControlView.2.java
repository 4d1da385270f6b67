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
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.AppConfig;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera page view. Every state change funnels through mHandler messages so that device, recorder
 * and discovery callbacks only touch views on the handler's thread.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target, IGestureListener, CtrlPortConn.ConnectionListener, DeviceMessage.DeviceMessageCallback, MediaPortListener {

    private static final String CAMERA_PATH = Config.cameraDir;

	private final String TAG = "Vpai_CameraControlView";
	private Activity mMainActivity;

	private LocationManager mLocationManager;
    VPaiDevice mCurVPaiDevice = null;
    boolean mIsUSBCamera = false;
	private View mPlayerModeView;
	private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
	private DisplayModeSwitcher mDisplayModeSwitcher;
	private ImageView mButtonRecord;
	private TextView mRecordStatusText;
	private CircleImageView mButtonRecent;
	private ImageView mButtonTakePicture;
	private ImageView mBatteryView;
	private boolean mHasClicked = false;
	private RecyclerView mCameraModeView;
	private ModeAdapter mCameraModeAdapter;
	private DownloadProgressView mDownloadProgressView;
    private boolean mActivate = false;
	private VPaiMainView mMainView;
    private ImageView mFullScreenView;
    private int mRecordStatus = 0;
    private int mCameraMode = 2;
    private int mRecordTime = 0;
	private boolean mCancelWifiConnection = false;
	private boolean mIsFullScreen = false;
    private boolean mControlSimpled = false;
	private File mRecordingFile = null;
	private FlexibleRecorder mRecorder = null;
	private Object mRecorderObjLock = new Object();

    private LiveStreamer mStreamer = null;

	private VideoView mCameraView;
	private ImageView mCameraSdAlbumView;

    private int mLapse = 0;

    private ImageView mVR180Switch;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;

    private String loadLocalThumbnailUrl;
    private ConnectViewPager mConnectView;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;
    private FadeAnimation mFadeOutAnimation;
    private FileScanner mFileScanner;
    private FileInfo mFirstFile;
    private NetworkListener mNetworkListener;
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    private boolean mHasTakingPicktureCmd = false;
    private final int VIDEO_FPS_CONSTANT = 25;
    private final int VIDEO_BITRATE_CONSTANT = 4194304;
    private final String VIDEO_MIME = "video/avc";
    private final int AUDIO_CHANNELS = 2;
    private final int AUDIO_SAMPLERATE = 48000;
    private final int AUDIO_BITRATE = 60000;
    private final String AUDIO_MIME = "audio/mp4a-latm";
    private String mOldResolution = "";
    private boolean mDeviceDiscoveryInit = false;
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0L;
    private String mLiveStreamBroadcastWatchUrl = null;
    private boolean mLiveStreamBroadcastLiving = false;
    private boolean mIs180VrOn = false;
    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0L;
    private int mCheckStorageTime = 0;
    private boolean mAnimationEnded = true;
    private LocationListener mLocationListener;
    Handler mHandler;
    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack;
    private DeviceMessage.DeviceMessageCallback mLiveStatusCb;
    private LiveStreamer.StreamerStatusCb mMyLiveCb;
    private boolean mCancelLiveTimer = false;

    public CameraControlView(Context context) {
        super(context);

        mLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {
                try {
                    Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
                    updateLocationInfo(lastKnownLocation);
                } catch (SecurityException e) {
                    Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onLocationChanged(Location location) {
                updateLocationInfo(location);
            }
        };

        // Message codes 1000 to 1017 are posted by this class and its callbacks. Several cases
        // remove their own pending copies first, so reposting never stacks duplicate timers.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // error reported by the device
                    case 1000: {
                        String errorText = (String) message.obj;
                        Log.d("Vpai_CameraControlView", "MSG_CODE_ERROR: " + errorText);
                        // The full controls are restored only when a recording was in progress
                        // (status 2). In every case the status then drops back to 0.
                        if (mRecordStatus == 2) {
                            setCameraMode(mCameraMode);
                            toggleControlView(true);
                        }
                        mRecordStatus = 0;
                        VPaiApplication.toaster.show(errorText);
                        break;
                    }
                    // connecting timed out
                    case 1001: {
                        Log.i("Vpai_CameraControlView", "MSG_CODE_TIMEOUT");
                        // A timeout cancels any pending connect, and a successful connect (1002)
                        // cancels the timeout, so only one outcome of an attempt is ever handled.
                        mHandler.removeMessages(1002);
                        if (mConnectView.getCurrentItem() == 1) {
                            VPaiApplication.showToast(R.string.connect_timeout);
                        }
                        showNoPreviewContent();
                        break;
                    }
                    // a device to connect was found
                    case 1002: {
                        Log.i("Vpai_CameraControlView", "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);
                        mHandler.removeMessages(1001);
                        // While a broadcast is live, the live view is shown instead of the
                        // preview, and the device is not assigned or connected here.
                        if (mLiveStreamBroadcastLiving) {
                            Log.d("Vpai_CameraControlView", "mLiveStreamBroadcastLiving:" + mLiveStreamBroadcastLiving);
                            showLiveStreamContent();
                            break;
                        }
                        mCameraView.mProgressBar.setVisibility(VISIBLE);
                        showPreviewContent();
                        VPaiDevice device = (VPaiDevice) message.obj;
                        mCurVPaiDevice = device;
                        // Without an SD card, the SD album entry is hidden and mHasClicked is
                        // cleared.
                        if (mCurVPaiDevice.hasSDCard()) {
                            mCameraSdAlbumView.setVisibility(VISIBLE);
                        } else {
                            mCameraSdAlbumView.setVisibility(GONE);
                            mHasClicked = false;
                        }
                        // The connection opens only while the page is active and attached to the
                        // main view. Otherwise the device is remembered but left unconnected.
                        if (mMainView != null && mActivate) {
                            RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, true,
                                    CameraControlView.this, CameraControlView.this);
                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                            // A USB camera starts on pager page 0 and hides the full-screen
                            // button. A network camera starts on page 1.
                            if (mIsUSBCamera) {
                                mConnectView.saveFirstPage(0);
                                mFullScreenView.setVisibility(INVISIBLE);
                            } else {
                                mConnectView.saveFirstPage(1);
                                mFullScreenView.setVisibility(VISIBLE);
                            }
                            if (Config.getInstance().isSupport180()) {
                                mVR180Switch.setVisibility(VISIBLE);
                            }
                        }
                        break;
                    }
                    case 1004: {
                        VPaiApplication.showToast(R.string.record_ok);
                        mHasClicked = true;
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                        break;
                    }
                    // recording time tick, arg1 holds the seconds recorded
                    case 1005: {
                        Log.d("Vpai_CameraControlView", "recordtime: " + message.arg1);
                        String timeText = Util.secToTime(message.arg1);
                        mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>\u25cf </font></small>&ensp;"
                                + timeText));
                        // This locks on the Handler instance, not on the outer view and not on
                        // mRecorderObjLock.
                        synchronized (this) {
                            if (mRecorder != null && mRecordingFile != null) {
                                // storage, file size and battery are checked once a minute
                                int minutes = message.arg1 / 60;
                                if (minutes > mCheckStorageTime) {
                                    long availableSpace = Util.getAvailableSpace(Config.cameraDir);
                                    Log.d("Vpai_CameraControlView", "file size:" + mRecordingFile.length()
                                            + ",max size:1937768448");
                                    // Recording stops when free space falls below 300000000 bytes
                                    // or the file reaches 1937768448 bytes. The toast names
                                    // whichever limit was hit, with low storage taking priority.
                                    if (availableSpace < 300000000L || mRecordingFile.length() >= 1937768448L) {
                                        stopLocalRecord();
                                        if (availableSpace < 300000000L) {
                                            VPaiApplication.showToast(R.string.recorder_low_storage);
                                        } else {
                                            VPaiApplication.toaster.show("recording stopped because file is too large");
                                        }
                                    }
                                    // At a battery level of 5 or below recording stops. This can
                                    // be reached even when the storage check above has already
                                    // stopped it.
                                    if (Util.getBatteryLevel(getContext()) <= 5) {
                                        VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                        stopLocalRecord();
                                    }
                                    mCheckStorageTime = minutes;
                                }
                            }
                        }
                        break;
                    }
                    case 1006: {
                        Log.d("Vpai_CameraControlView", "MSG_CODE_MEDIA_CONNECTED");
                        mCameraView.mProgressBar.setVisibility(VISIBLE);
                        break;
                    }
                    case 1007:
                        mBatteryView.setVisibility(INVISIBLE);
                        dismissControlTopView();
                        showNoPreviewContent();
                        stopCountdown();
                        break;
                    // periodic battery refresh
                    case 1008: {
                        // This clears any queued refresh so the repost below leaves exactly one
                        // pending 1008.
                        mHandler.removeMessages(1008);
                        if (mCurVPaiDevice != null && mCurVPaiDevice.ctrlPortConn != null) {
                            if (checkCameraConnected(true, false) && mActivate) {
                                DeviceInfo deviceInfo = mCurVPaiDevice.mDeviceInfo;
                                if (deviceInfo != null) {
                                    int remainBattery = deviceInfo.remainbattery;
                                    // Power source 0 picks an icon from the battery percentage: 0
                                    // to 21, 22 to 50, 51 to 90, and above 90. Sources 1 and 2
                                    // show the adapter icon. Any other value keeps the current
                                    // icon.
                                    switch (deviceInfo.externalpower) {
                                        case 0:
                                            if (remainBattery <= 21) {
                                                mBatteryView.setImageResource(R.drawable.battery0);
                                            } else if (remainBattery <= 50) {
                                                mBatteryView.setImageResource(R.drawable.battery1);
                                            } else if (remainBattery <= 90) {
                                                mBatteryView.setImageResource(R.drawable.battery2);
                                            } else {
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
                                    Log.d("Vpai_CameraControlView", "refresh externalpower=" + deviceInfo.externalpower
                                            + ",battery=" + remainBattery);
                                }
                                if (!mIsFullScreen && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                                    mBatteryView.setVisibility(VISIBLE);
                                }
                            }
                            // Only network cameras are polled again, every 10 seconds. For a USB
                            // camera the polling stops and the icon is hidden.
                            if (mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                                mHandler.sendEmptyMessageDelayed(1008, 10000L);
                            } else {
                                mBatteryView.setVisibility(INVISIBLE);
                            }
                        } else {
                            mBatteryView.setVisibility(INVISIBLE);
                            Log.d("Vpai_CameraControlView", "RemoteCameraConnectManager has destory");
                        }
                        break;
                    }
                    case 1009:
                        if (mLiveStreamBroadcastLiving) {
                            showLiveStreamContent();
                        } else {
                            showNoPreviewContent();
                        }
                        stopCountdown();
                        break;
                    case 1010: {
                        String text = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                        VPaiApplication.toaster.show(text);
                        break;
                    }
                    // hide the display mode bar
                    case 1011:
                        if (mActivate && mPlayerModeView != null && mPlayerModeView.getVisibility() == VISIBLE) {
                            mFadeOutAnimation.start(mPlayerModeView);
                            mDisplayModeSwitcher.closePopup();
                        }
                        mHandler.removeMessages(1011);
                        break;
                    case 1012: {
                        mHandler.removeMessages(1012);
                        if (!mActivate) {
                            // While the page is inactive the timeout is retried every second, so
                            // the record button is re-enabled only once the view is active again.
                            mHandler.sendEmptyMessageDelayed(1012, 1000L);
                            break;
                        }
                        if (mDownloadProgressView.getVisibility() == VISIBLE) {
                            mDownloadProgressView.setUnVisibility();
                        }
                        mButtonRecord.setEnabled(true);
                        Log.d("Vpai_CameraControlView", "TakePicture() Timeout to setEnable button");
                        break;
                    }
                    case 1013:
                        if (mDownloadProgressView.getVisibility() == VISIBLE) {
                            int progress = mDownloadProgressView.getProgress();
                            if (progress < 100) {
                                mDownloadProgressView.setProgress(progress + 1);
                                // The fake progress gets slower as it grows: the next tick comes
                                // after progress + 50 ms, for example 60 ms when the progress is
                                // 10. It stops at 100 or once the progress view is hidden.
                                sendEmptyMessageDelayed(1013, progress + 50);
                            }
                        }
                        break;
                    case 1014: {
                        removeMessages(1014);
                        // Each tick adds 30. From 0 the progress reaches 30, 60 and 90, and the
                        // fourth tick exceeds 100, which completes the picture and posts 1012 to
                        // re-enable the button.
                        int progress = mDownloadProgressView.getProgress() + 30;
                        if (progress > 100) {
                            mDownloadProgressView.setProgress(100);
                            sendEmptyMessage(1012);
                            VPaiApplication.showToast(R.string.takepic_ok);
                            mButtonRecent.setClickable(true);
                            mHasClicked = true;
                            break;
                        }
                        mDownloadProgressView.setProgress(progress);
                        sendEmptyMessageDelayed(1014, 100L);
                        break;
                    }
                    // arg1 == 1 shows the full controls, otherwise the simple recording controls
                    case 1015: {
                        // mControlSimpled becomes true only for arg1 == 0, yet the else branch
                        // below also runs for any other value that is not 1.
                        mControlSimpled = message.arg1 == 0;
                        if (message.arg1 == 1) {
                            if (!mIsFullScreen) {
                                mControlBgFadeAnimation.start(false);
                            }
                            mCameraModeView.setVisibility(VISIBLE);
                            if (AppConfig.isLocalEnabled) {
                                mButtonRecent.setVisibility(VISIBLE);
                            }
                            if (mCurVPaiDevice != null) {
                                if (mCurVPaiDevice.hasSDCard()) {
                                    mCameraSdAlbumView.setVisibility(VISIBLE);
                                } else {
                                    mCameraSdAlbumView.setVisibility(GONE);
                                    mHasClicked = false;
                                }
                            }
                            // The newest local file is used as the thumbnail of the recent button
                            // only when the device has no SD card.
                            if (AppConfig.isLocalEnabled && !checkHasSDCard()) {
                                // The scanner is created once and reused by later refreshes of the
                                // full controls.
                                if (mFileScanner == null) {
                                    mFileScanner = new FileScanner() {
                                        @Override
                                        public void onResult(int code, String path, ArrayList<FileInfo> files) {
                                            CameraControlView.this.mFileScanner.generateHeaderId(files);
                                        }

                                        @Override
                                        public void onResultList(List<FileInfo> files) {
                                            if (files != null && files.size() > 0) {
                                                CameraControlView.this.mFirstFile = files.get(0);
                                                if (CameraControlView.this.mFirstFile.fileType == 2) {
                                                    String fullPath = CameraControlView.this.mFirstFile.getFullPath();
                                                    // The last loaded path is remembered, so a rescan
                                                    // that finds the same newest file returns early and
                                                    // does not reload its thumbnail.
                                                    if (TextUtils.isEmpty(CameraControlView.this.loadLocalThumbnailUrl)) {
                                                        CameraControlView.this.loadLocalThumbnailUrl = fullPath;
                                                    } else {
                                                        if (CameraControlView.this.loadLocalThumbnailUrl.equals(fullPath)) {
                                                            return;
                                                        }
                                                        CameraControlView.this.loadLocalThumbnailUrl = fullPath;
                                                    }
                                                    Log.d("Vpai_CameraControlView", " mFileScanner() video Path=" + fullPath
                                                            + "...loadLocalThumbnailUrl:"
                                                            + CameraControlView.this.loadLocalThumbnailUrl);
                                                    // A fresh cache listener is registered on every new
                                                    // video thumbnail, so earlier listeners may still
                                                    // fire.
                                                    ThumbnailCacheManager.instance().getThumbnail(fullPath, fullPath, 3);
                                                    ThumbnailCacheManager.instance()
                                                            .addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                        @Override
                                                        public void onThumbnailCacheDone(String key, String path, int type,
                                                                Bitmap bitmap) {
                                                            Log.d("Vpai_CameraControlView", " getView() onThumbnailCacheDone"
                                                                    + key + "..." + path + "..." + type + "..." + bitmap);
                                                            // A recycled or missing bitmap is ignored, so the
                                                            // recent button keeps its current image.
                                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                                CameraControlView.this.mButtonRecent.setImageBitmap(bitmap);
                                                                ScaleAnimation animation = new ScaleAnimation(0.0F, 1.0F,
                                                                        0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                                                                        Animation.RELATIVE_TO_SELF, 0.5F);
                                                                animation.setDuration(500L);
                                                                CameraControlView.this.mButtonRecent.startAnimation(animation);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    String photoUrl = "file:// "
                                                            + CameraControlView.this.mFirstFile.getFullPath();
                                                    if (TextUtils.isEmpty(CameraControlView.this.loadLocalThumbnailUrl)) {
                                                        CameraControlView.this.loadLocalThumbnailUrl = photoUrl;
                                                    } else {
                                                        if (CameraControlView.this.loadLocalThumbnailUrl.equals(photoUrl)) {
                                                            return;
                                                        }
                                                        CameraControlView.this.loadLocalThumbnailUrl = photoUrl;
                                                    }
                                                    Log.d("Vpai_CameraControlView", " mFileScanner() photo Path=" + photoUrl
                                                            + "...loadLocalThumbnailUrl:"
                                                            + CameraControlView.this.loadLocalThumbnailUrl);
                                                    // The photo thumbnail is decoded at 320x320,
                                                    // center-cropped, and delivered to this view as the
                                                    // Picasso Target.
                                                    VPaiPicasso.localPicasso(CameraControlView.this.getContext())
                                                            .load(photoUrl).resize(320, 320).centerCrop()
                                                            .into(CameraControlView.this);
                                                }
                                            } else {
                                                CameraControlView.this.mFirstFile = null;
                                                // When the folder is empty, the stored file is
                                                // cleared and the default remote-file icon is shown.
                                                CameraControlView.this.mButtonRecent.setImageResource(R.drawable.remotefile);
                                            }
                                        }
                                    };
                                }
                                mFileScanner.startScanner(CAMERA_PATH, false);
                            }
                            mButtonTakePicture.setVisibility(VISIBLE);
                            mCameraModeAdapter.showDotView(true);
                            mRecordStatusText.setVisibility(INVISIBLE);
                        } else {
                            if (!mIsFullScreen) {
                                mControlBgFadeAnimation.start(true);
                            }
                            mCameraModeView.setVisibility(INVISIBLE);
                            mButtonRecent.setVisibility(INVISIBLE);
                            mButtonTakePicture.setVisibility(INVISIBLE);
                            mCameraModeAdapter.showDotView(false);
                            mRecordStatusText.setVisibility(VISIBLE);
                            dismissControlTopView();
                        }
                        // The record button image is swapped only after the mode animation has
                        // ended. Mode 2 and unknown modes keep the current image.
                        if (mAnimationEnded) {
                            if (mCameraMode == 1) {
                                mButtonRecord.setImageResource(message.arg1 == 1
                                        ? R.drawable.btn_start_record : R.drawable.btn_video_stop);
                            } else if (mCameraMode == 0) {
                                mButtonRecord.setImageResource(message.arg1 == 1
                                        ? R.drawable.btn_mode_lapse : R.drawable.btn_lapse_stop);
                            } else if (mCameraMode == 3) {
                                mButtonRecord.setImageResource(message.arg1 == 1
                                        ? R.drawable.btn_mode_live : R.drawable.btn_video_stop);
                            }
                        }
                        break;
                    }
                    case 1016:
                        if (mCurVPaiDevice != null) {
                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                            Config.getInstance().setUsbCameraMode(mMainActivity, mIsUSBCamera);
                        }
                        break;
                    // disconnect notice, repeats are suppressed for one second
                    case 1017:
                        // The first notice (arg1 != 1) calls onDisconnected and queues a copy with
                        // arg1 = 1 one second later. Any notice inside that second cancels the
                        // copy and is handled again, and the copy itself does nothing when it
                        // arrives.
                        removeMessages(message.what);
                        if (message.arg1 != 1) {
                            sendMessageDelayed(obtainMessage(message.what, 1, 0), 1000L);
                            if (mNetworkListener != null && mCurVPaiDevice != null) {
                                mNetworkListener.onDisconnected(mCurVPaiDevice);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {
            @Override
            public void deviceNotify(ArrayList<VPaiDevice> devices, boolean changed) {
                VPaiDevice matchedDevice = null;
                for (VPaiDevice device : devices) {
                    Log.d("Vpai_CameraControlView", "DeviceFoundCallBack >>>>> deviceNotify: device: " + device);
                }
                // a USB camera takes precedence over network cameras
                VPaiDevice usbDevice = null;
                for (VPaiDevice device : devices) {
                    if (device.isUSBDevice()) {
                        Log.d("Vpai_CameraControlView", "find new usb device:" + device.toString());
                        usbDevice = device;
                        break;
                    }
                }
                if (usbDevice != null) {
                    // A USB device that does not need connecting posts nothing, and any pending
                    // timeout stays queued.
                    if (usbDevice.needConnect()) {
                        mHandler.removeMessages(1001);
                        mHandler.removeMessages(1002);
                        Message message = mHandler.obtainMessage(1002, usbDevice);
                        mHandler.sendMessage(message);
                    }
                } else if (mCurVPaiDevice == null || !mCurVPaiDevice.isUSBDevice()
                        || !checkCameraConnected(true, true)) {
                    // the serial number is taken from the name of the connected wifi network
                    String networkName = null;
                    // The wifi name is read only when this phone is not running a hotspot. With no
                    // active network the whole notification is dropped.
                    if (!WifiHideAPI.isWifiApEnabled(getContext())) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                                .getSystemService("connectivity");
                        if (connectivityManager != null) {
                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeNetworkInfo == null) {
                                return;
                            }
                            networkName = activeNetworkInfo.getExtraInfo();
                            if (networkName != null) {
                                // Any "720vpai-" prefix and any quotes are stripped from the
                                // network name. What remains must be contained in the device
                                // serial number to count as a match.
                                networkName = networkName.replace("720vpai-", "").replaceAll("\"", " ").trim();
                            }
                        }
                    }
                    if (networkName != null && !networkName.isEmpty()) {
                        for (VPaiDevice device : devices) {
                            // These checks compare references, not contents. Only the exact ""
                            // literal is excluded, and null fields are not.
                            if (device.serialNo != "" && device.name != "") {
                                Log.d("Vpai_CameraControlView",
                                        "info.serialNo = " + device.serialNo + " info.name = " + device.name);
                                if (device.serialNo.contains(networkName)) {
                                    matchedDevice = device;
                                    break;
                                }
                            }
                        }
                    }
                    VPaiDevice targetDevice = matchedDevice;
                    // With no name match, the first device that passes the same check is used.
                    if (targetDevice == null) {
                        for (VPaiDevice device : devices) {
                            if (device.serialNo != "" && device.name != "") {
                                targetDevice = device;
                                break;
                            }
                        }
                    }
                    // mCancelWifiConnection blocks only network connects. The USB path above
                    // ignores it.
                    if (targetDevice != null && !mCancelWifiConnection && targetDevice.needConnect()) {
                        Log.d("Vpai_CameraControlView", "need open new VPaiDevice:" + targetDevice);
                        mHandler.removeMessages(1001);
                        mHandler.removeMessages(1002);
                        Message message = mHandler.obtainMessage(1002, targetDevice);
                        mHandler.sendMessage(message);
                    }
                }
            }
        };

        mLiveStatusCb = new DeviceMessage.DeviceMessageCallback() {
            @Override
            public void onMessageResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing ret is read as -1 and a missing status as 2, so incomplete replies
                    // fall back to preview. Only ret 0 with a status other than 2 counts as live.
                    int ret = object.optInt("ret", -1);
                    int status = object.optInt("status", 2);
                    if (ret == 0 && status != 2) {
                        Log.d("Vpai_CameraControlView", " live mode");
                        mLiveStreamBroadcastLiving = true;
                        // getString throws JSONException when streamid is missing. Control then
                        // jumps to the catch, leaving the live flag already true and the live view
                        // not shown.
                        mLiveStreamBroadcastId = object.getString("streamid");
                        mLiveStreamBroadcastTitle = object.optString("title", null);
                        try {
                            // An unparsable publish time keeps the earlier value of
                            // mLiveStreamBroadcastPublishTime.
                            String publishTime = object.optString("publishtime", "0");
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
                    Log.w("Vpai_CameraControlView", "onMessage bad json: message = " + result);
                }
                // In live mode (3) the full controls are shown only when no broadcast is running.
                // This also runs after a malformed reply.
                if (mCameraMode == 3) {
                    toggleControlView(!mLiveStreamBroadcastLiving);
                }
            }
        };

        mMyLiveCb = new LiveStreamer.StreamerStatusCb() {
            @Override
            public void onLiveStreamStatusChanged(int status) {
                Log.d("Vpai_CameraControlView", "StreamerStatusCb:" + status);
                // Status changes are only forwarded. Without a registered callback they are only
                // logged.
                if (mOnLiveStreamStatusCallback != null) {
                    mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
                }
            }
        };

		// initView runs after every callback field is assigned, so anything it registers already
		// sees non-null handlers.
		initView();
	}
}
