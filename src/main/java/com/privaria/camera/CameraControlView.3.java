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

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target,
        IGestureListener , CtrlPortConn.ConnectionListener,
        DeviceMessage.DeviceMessageCallback, MediaPortListener {
    private final String TAG = "Vpai_CameraControlView";
    private static final String CAMERA_PATH = Config.cameraDir;

    VPaiDevice mCurVPaiDevice = null;
    private Activity mMainActivity;
    private VPaiMainView mMainView;

    private ImageView  mFullScreenView;

    private VideoView mCameraView;
    private ImageView mCameraSdAlbumView;

    private ModeAdapter mCameraModeAdapter;

    /**
     * Holds exactly three display-mode entries.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];

    private TextView mRecordStatusText;

    private DownloadProgressView mDownloadProgressView;
    private ImageView    mButtonTakePicture;
    private ImageView    mButtonRecord;
    private CircleImageView   mButtonRecent;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private ConnectViewPager mConnectView;
    private View mPlayerModeView;

    private RecyclerView mCameraModeView;
    private ImageView    mBatteryView;
    private ImageView    mVR180Switch;
    private FadeAnimation mFadeOutAnimation;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;

    private NetworkListener mNetworkListener;
    private String loadLocalThumbnailUrl;
    private FileInfo mFirstFile;

    boolean mIsUSBCamera = false;
    private boolean mHasClicked = false;
    private boolean mActivate = false;
    private int mRecordStatus = 0;
    /**
     * Camera modes used here: 0 lapse, 1 video, 3 live; 2 is the initial value.
     */
    private int mCameraMode = 2;
    private int mRecordTime = 0;
    private boolean mCancelWifiConnection = false;
    private boolean mIsFullScreen = false;

    private boolean mControlSimpled = false;
    private boolean mHasTakingPicktureCmd = false;

    private final int VIDEO_FPS_CONSTANT                            = 25;
    private final int VIDEO_BITRATE_CONSTANT            = 4 * 1024 * 1024;
    private final String VIDEO_MIME                                 = "video/avc";
    private final int AUDIO_CHANNELS                                = 2;
    private final int AUDIO_SAMPLERATE                              = 48000;
    private final int AUDIO_BITRATE                                 = 60 * 1000;
    private final String AUDIO_MIME                                 = "audio/mp4a-latm";

    private File mRecordingFile = null;
    private FlexibleRecorder mRecorder = null;
    private Object mRecorderObjLock = new Object();
    private LiveStreamer mStreamer = null;
    private int mLapse = 0;
    private String mOldResolution = "";
    private FileScanner mFileScanner;

    private boolean mDeviceDiscoveryInit = false;

    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0;
    private String mLiveStreamBroadcastWatchUrl = null;
    private boolean mLiveStreamBroadcastLiving = false;
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

    private boolean mIs180VrOn = false;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;

    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0;

    private int mCheckStorageTime = 0;

    private boolean mAnimationEnded = true;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            try{
                // getLastKnownLocation may throw SecurityException when location permission is
                // missing; the error is only logged.
                Location loc = mLocationManager.getLastKnownLocation(provider);
                updateLocationInfo(loc);
            }  catch (SecurityException e) {
                Log.e(TAG, "getLastKnownLocation SecurityException: " , e);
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

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000: {
                    String error = (String) msg.obj;
                    Log.d(TAG, "MSG_CODE_ERROR: " + error);
                    // A failure while in record status 2 restores the mode controls; the status is
                    // reset to 0 for every error.
                    if (mRecordStatus == 2) {
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                    }
                    mRecordStatus = 0;
                    VPaiApplication.toast.show(error);
                    break;
                }
                case 1001: {
                    Log.i(TAG, "MSG_CODE_TIMEOUT");
                    mHandler.removeMessages(1002);
                    // The timeout toast is shown only when the connect pager is on page 1.
                    if(mConnectView.getCurrentItem()==1) {
                        VPaiApplication.showToast(R.string.connect_timeout);
                    }
                    showNoPreviewContent();
                    break;
                }
                case 1002: {
                    Log.i(TAG, "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);
                    // A found device cancels the pending connection timeout, and the timeout
                    // (1001) in turn cancels a pending found message, so only one of the two
                    // outcomes is handled.
                    mHandler.removeMessages(1001);
                    // While a broadcast is live, the live-stream content is shown and the device
                    // is neither stored nor connected.
                    if(mLiveStreamBroadcastLiving) {
                        Log.d(TAG,"mLiveStreamBroadcastLiving:"+mLiveStreamBroadcastLiving);
                        showLiveStreamContent();
                        break;
                    }
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    showPreviewContent();
                    VPaiDevice dev = (VPaiDevice) msg.obj;
                    mCurVPaiDevice = dev;
                    if(mCurVPaiDevice.hasSDCard()) {
                        mCameraSdAlbumView.setVisibility(View.VISIBLE);
                    }else{
                        mCameraSdAlbumView.setVisibility(View.GONE);
                        mHasClicked = false;
                    }
                    // Connection is only started while the page is active; otherwise the device is
                    // stored and the SD album icon updated, but nothing connects.
                    if (mMainView != null && mActivate) {
                        RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, true, CameraControlView.this, CameraControlView.this);
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        // USB cameras start on page 0 and hide the full-screen button; Wi-Fi
                        // cameras start on page 1.
                        if (mIsUSBCamera) {
                            mConnectView.saveFirstPage(0);
                            mFullScreenView.setVisibility(INVISIBLE);
                        } else {
                            mConnectView.saveFirstPage(1);
                            mFullScreenView.setVisibility(VISIBLE);
                        }
                        if(Config.getInstance().isSupport180()){
                            mVR180Switch.setVisibility(View.VISIBLE);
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

                case 1005: {
                    Log.d(TAG, "recordtime: " + msg.arg1);
                    String recordTimeStr = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>" + "\u25CF" + " " + "</font></small>" + "&ensp;" + recordTimeStr));

                    //Check space
                    synchronized (this) {
                        if (mRecorder != null && mRecordingFile != null) {
                            // arg1 is elapsed seconds; dividing by 60 gives whole minutes.
                            // Combined with mCheckStorageTime, the storage and battery checks run
                            // once per new minute instead of on every per-second tick, e.g. at
                            // 60s, 120s, 180s.
                            int realRecordTime = msg.arg1/60;
                            if(realRecordTime > mCheckStorageTime) {
                                long leftSpace = Util.getAvailableSpace(Config.cameraDir);
                                Log.d(TAG, "file size:"+mRecordingFile.length()+",max size:1937768448");
                                // Recording stops when free space on the camera directory falls
                                // below 300,000,000 bytes (about 286 MiB) or when the file reaches
                                // 1,937,768,448 bytes. Both limits are checked only at minute
                                // boundaries, so a file can grow by up to a minute of video past
                                // the size limit.
                                if (leftSpace < 300000000L || mRecordingFile.length() >= 1937768448L) {
                                    stopLocalRecord();
                                    if (leftSpace < 300000000L) {
                                        VPaiApplication.showToast(R.string.recorder_low_storage);
                                    } else {
                                        VPaiApplication.toast.show("recording stopped because file is too large");
                                    }
                                }

                                int batteryLevel = Util.getBatteryLevel(getContext());
                                // At 5% phone battery or below, the local recording is stopped as
                                // well, independent of the storage result above.
                                if (batteryLevel <= 5) {
                                    VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                    stopLocalRecord();
                                }
                                // Remembers the minute just checked so the next check waits for
                                // the following minute. It is not reset here, so a new recording
                                // needs it cleared elsewhere or the checks resume only after the
                                // old minute count is passed.
                                mCheckStorageTime = realRecordTime;
                            }
                        }
                    }
                    break;
                }

                case 1006:{
                    Log.d(TAG,"MSG_CODE_MEDIA_CONNECTED");
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    break;
                }

                case 1007:{
                    mBatteryView.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
                    showNoPreviewContent();
                    stopCountdown();
                    break;
                }
                case 1008:{
                    // Drops any queued refresh first so that at most one 10-second battery poll
                    // loop is pending at a time.
                    mHandler.removeMessages(1008);
                    if(mCurVPaiDevice==null||mCurVPaiDevice.ctrlPortConn==null){
                        mBatteryView.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "RemoteCameraConnectManager has destory");
                        break;
                    }
                    // When the camera is not connected or the view is inactive, a Wi-Fi device
                    // keeps being polled every 10 seconds, while a USB device ends the loop and
                    // hides the icon.
                    if(!checkCameraConnected(true,false)||!mActivate){
                        if(mCurVPaiDevice!=null&&!mCurVPaiDevice.isUSBDevice()){
                            mHandler.sendEmptyMessageDelayed(1008,10000L);
                        }else{
                            mBatteryView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                    DeviceInfo deviceInfo = mCurVPaiDevice.mDeviceInfo;
                    if(deviceInfo!=null){
                        int batteryPercent = deviceInfo.remainbattery;
                        int pwr = deviceInfo.externalpower;
                        // externalpower 1 or 2 shows the adapter icon; 0 picks one of four battery
                        // levels from remainbattery; any other value leaves the previous image.
                        switch (pwr){
                            case 1:
                            case 2:
                                mBatteryView.setImageResource(R.drawable.battery_adp);
                                break;
                            case 0:
                                // Bands are 0–21, 22–50, 51–90 and above 90 percent; negative
                                // values fall into the lowest band.
                                if(batteryPercent<=21){
                                    mBatteryView.setImageResource(R.drawable.battery0);
                                }else if(batteryPercent>21&&batteryPercent<=50){
                                    mBatteryView.setImageResource(R.drawable.battery1);
                                }else if(batteryPercent>50&&batteryPercent<=90){
                                    mBatteryView.setImageResource(R.drawable.battery2);
                                }else if(batteryPercent>90){
                                    mBatteryView.setImageResource(R.drawable.battery3);
                                }
                                break;
                        }
                        Log.d(TAG,"refresh externalpower="+deviceInfo.externalpower+",battery="+batteryPercent);
                    }
                    // The battery icon is not shown in full-screen mode or for USB cameras.
                    if(!mIsFullScreen&&mCurVPaiDevice!=null&&!mCurVPaiDevice.isUSBDevice()){
                        mBatteryView.setVisibility(View.VISIBLE);
                    }
                    if(mCurVPaiDevice!=null&&!mCurVPaiDevice.isUSBDevice()){
                        mHandler.sendEmptyMessageDelayed(1008,10000L);
                    }else{
                        mBatteryView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

                case 1009:{
                    if(mLiveStreamBroadcastLiving){
                        showLiveStreamContent();
                    }else{
                        showNoPreviewContent();
                    }
                    stopCountdown();
                    break;
                }

                case 1010:{
                    String message = getContext().getString(R.string.change_camera_resolution)
                            + "1920x960";
                    VPaiApplication.toast.show(message);
                    break;
                }
                case 1011:{
                    if(mActivate&&mPlayerModeView!=null&&mPlayerModeView.getVisibility()==View.VISIBLE){
                        mFadeOutAnimation.start(mPlayerModeView);
                        mDisplayModeSwitcher.closePopup();
                    }
                    mHandler.removeMessages(1011);
                    break;
                }
                // Re-posts itself every second while the view is inactive, so the button re-enable
                // is deferred until the page is active again rather than lost.
                case 1012:{
                    mHandler.removeMessages(1012);
                    if(!mActivate){
                        mHandler.sendEmptyMessageDelayed(1012,1000);
                        break;
                    }
                    if(mDownloadProgressView.getVisibility()==View.VISIBLE){
                        mDownloadProgressView.setUnVisibility();
                    }
                    mButtonRecord.setEnabled(true);
                    Log.d(TAG,"TakePicture() Timeout to setEnable button");
                    break;
                }
                case 1013:{
                    if(mDownloadProgressView.getVisibility()==View.VISIBLE){
                        int progress = mDownloadProgressView.getProgress();
                        if(progress<100){
                            mDownloadProgressView.setProgress(progress+1);
                            // The delay grows with progress, from 50 ms at 0% to 149 ms at 99%, so
                            // the simulated bar slows as it nears 100 and stops advancing once it
                            // reaches 100.
                            int delay = progress + 50;
                            sendEmptyMessageDelayed(1013,delay);
                        }
                    }
                    break;
                }
                case 1014:{
                    removeMessages(1014);
                    // Each step adds 30 points every 100 ms; from 50, the bar goes 80, then above
                    // 100, where it is clamped to 100 and completion is signalled. A start at
                    // exactly 70 gives 100 and needs one more step.
                    int handledProgress = mDownloadProgressView.getProgress()+30;
                    if(handledProgress>100){
                        mDownloadProgressView.setProgress(100);
                        // Completion reuses the 1012 path to hide the progress view and re-enable
                        // the record button.
                        sendEmptyMessage(1012);
                        VPaiApplication.showToast(R.string.takepic_ok);
                        mButtonRecent.setClickable(true);
                        mHasClicked = true;
                    }else{
                        mDownloadProgressView.setProgress(handledProgress);
                        sendEmptyMessageDelayed(1014,100);
                    }
                    break;
                }
                case 1015:{
                    // arg1 1 shows the full control set and arg1 0 the reduced set used during
                    // recording; mControlSimpled is true for the reduced one.
                    mControlSimpled = msg.arg1==0;
                    if(msg.arg1==1) {
                        if(!mIsFullScreen) {
                            mControlBgFadeAnimation.start(false);
                        }
                        mCameraModeView.setVisibility(View.VISIBLE);
                        if(AppConfig.isLocalEnabled) {
                            mButtonRecent.setVisibility(View.VISIBLE);
                        }
                        if(mCurVPaiDevice!=null) {
                            if (mCurVPaiDevice.hasSDCard()) {
                                mCameraSdAlbumView.setVisibility(View.VISIBLE);
                            } else {
                                mCameraSdAlbumView.setVisibility(View.GONE);
                                mHasClicked = false;
                            }
                        }
                        // The most recent local file is only scanned for when local storage is
                        // enabled and the device has no SD card.
                        if(AppConfig.isLocalEnabled&&!checkHasSDCard()){
                            // The scanner is created once and reused on later 1015 messages.
                            if(mFileScanner==null) {
                                mFileScanner = new FileScanner() {
                                    @Override
                                    public void onResult(int i, String s, ArrayList<FileInfo> arrayList) {
                                        mFileScanner.generateHeaderId(arrayList);
                                    }
                                    @Override
                                    public void onResultList(List<FileInfo> fileInfoList) {
                                        if (fileInfoList != null && fileInfoList.size() > 0) {
                                            mFirstFile = fileInfoList.get(0);
                                            String path;
                                            String mUrl = "";
                                            if (mFirstFile.fileType == 2) {
                                                path = mFirstFile.getFullPath();
                                                // loadLocalThumbnailUrl prevents reloading the
                                                // thumbnail when the newest file has not changed
                                                // since the last scan.
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = path;
                                                } else {
                                                    if (loadLocalThumbnailUrl.equals(path)) {
                                                        return;
                                                    }
                                                    loadLocalThumbnailUrl = path;
                                                }
                                                Log.d(TAG," mFileScanner() video Path="+path+"...loadLocalThumbnailUrl:"+loadLocalThumbnailUrl);
                                                ThumbnailCacheManager.instance().getThumbnail(path, path, 3);
                                                // A new cache listener is added on every changed
                                                // video path; each one updates the recent-files
                                                // button when its thumbnail is ready.
                                                ThumbnailCacheManager.instance().addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                            @Override
                                                            public void onThumbnailCacheDone(String sdcardPath, String vlcDevPath, int type, Bitmap bm) {
                                                                Log.d(TAG," getView() onThumbnailCacheDone"+sdcardPath+"..."+vlcDevPath+"..."+type+"..."+bm);
                                                                if (bm != null && !bm.isRecycled()) {
                                                                    mButtonRecent.setImageBitmap(bm);

                                                                    ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                                                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                                    animation.setDuration(500);
                                                                    mButtonRecent.startAnimation(animation);
                                                                }
                                                            }
                                                        });
                                            } else {
                                                // fileType values other than 2 are loaded as images
                                                // through Picasso, with this view as the Target,
                                                // after being cropped to 320x320.
                                                mUrl = "file:// "+mFirstFile.getFullPath();
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = mUrl;
                                                } else {
                                                    if (loadLocalThumbnailUrl.equals(mUrl)) {
                                                        return;
                                                    }
                                                    loadLocalThumbnailUrl = mUrl;
                                                }
                                                Log.d(TAG," mFileScanner() photo Path="+mUrl+"...loadLocalThumbnailUrl:"+loadLocalThumbnailUrl);
                                                VPaiPicasso.localPicasso(getContext()).load(mUrl).resize(320, 320).centerCrop().into(CameraControlView.this);
                                            }
                                        } else {
                                            // An empty scan resets the button to the default
                                            // remote-file icon.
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
                        mRecordStatusText.setVisibility(INVISIBLE);
                    }else{
                        if(!mIsFullScreen) {
                            mControlBgFadeAnimation.start(true);
                        }
                        mCameraModeView.setVisibility(View.INVISIBLE);
                        mButtonRecent.setVisibility(View.INVISIBLE);
                        mButtonTakePicture.setVisibility(View.INVISIBLE);
                        mCameraModeAdapter.showDotView(false);
                        mRecordStatusText.setVisibility(View.VISIBLE);
                        dismissControlTopView();
                    }
                    // The record button image is only swapped after an animation has ended. Modes
                    // 1, 0 and 3 each have their own start and stop images; other modes keep the
                    // current image.
                    if(mAnimationEnded) {
                        if (mCameraMode == 1) {
                            mButtonRecord.setImageResource(msg.arg1 == 1?R.drawable.btn_start_record:R.drawable.btn_video_stop);
                        } else if (mCameraMode == 0) {
                            mButtonRecord.setImageResource(msg.arg1 == 1?R.drawable.btn_mode_lapse:R.drawable.btn_lapse_stop);
                        } else if (mCameraMode == 3) {
                            mButtonRecord.setImageResource(msg.arg1 == 1?R.drawable.btn_mode_live:R.drawable.btn_video_stop);
                        }
                    }
                    break;
                }
                case 1016:{
                    if(mCurVPaiDevice!=null){
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        Config.getInstance().setLandscape(mMainActivity,mIsUSBCamera);
                    }
                    break;
                }
                case 1017:{
                    removeMessages(msg.what);
                    // A message with arg1 other than 1 re-posts itself once with arg1 1 after a
                    // second and reports the disconnect. The follow-up does nothing, which turns
                    // the first message into a one-second debounce, because any newer 1017 message
                    // removes the pending one.
                    if(msg.arg1 != 1) {
                        Message message = this.obtainMessage(msg.what,1,0);
                        sendMessageDelayed(message,1000);
                        if (mNetworkListener != null && mCurVPaiDevice!=null) {
                            mNetworkListener.onDisconnected(mCurVPaiDevice);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {
        @Override
        public void deviceNotify(final ArrayList<VPaiDevice> deviceList, boolean added) {
            VPaiDevice info = null;
            for (VPaiDevice mVPaiDevice : deviceList) {
                Log.d(TAG, "DeviceFoundCallBack >>>>> deviceNotify: device: " + mVPaiDevice);
            }
            // A USB device always wins: the first USB entry in the list is used, ahead of any
            // Wi-Fi match.
            for (VPaiDevice device : deviceList) {
                if (device.isUSBDevice()) {
                    info = device;
                    Log.d(TAG,"find new usb device:"+info.toString());
                    break;
                }
            }

            if (info != null) {
                if(info.needConnect()) {
                    mHandler.removeMessages(1001);
                    mHandler.removeMessages(1002);
                    Message msg = mHandler.obtainMessage(1002, info);
                    mHandler.sendMessage(msg);
                }
            }else if(mCurVPaiDevice!=null&&mCurVPaiDevice.isUSBDevice()&&checkCameraConnected(true,true)) {
                    return;
            }else {
                String wifiSSID = null;
                // The SSID is read only when this phone is not acting as a hotspot; otherwise no
                // SSID match is tried and the fallback below applies.
                if (!WifiHideAPI.isWifiApEnabled(getContext())) {
                    ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connManager != null) {
                        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                        // No active network means no device is chosen from this notification at
                        // all.
                        if (mWifi == null) {
                            return;
                        }
                        String vpaiSSID = mWifi.getExtraInfo();
                        if (vpaiSSID != null) {
                            // The prefix is removed and quotes are turned into spaces that are
                            // trimmed, leaving the text to be matched as a substring of a serial
                            // number.
                            wifiSSID = vpaiSSID.replace("720vpai-", "")
                                    .replaceAll("\"", " ").trim();
                        }
                    }
                }
                if (wifiSSID != null && !wifiSSID.isEmpty()) {
                    // prefer the device whose serial number matches the current network
                    for (final VPaiDevice info1 : deviceList) {
                        // These are reference comparisons: only entries holding the same
                        // empty-string instance are skipped, and entries with null fields are not
                        // skipped.
                        if (info1.serialNo == "" || info1.name == "") {
                            continue;
                        }
                        Log.d(TAG,"info.serialNo = " + info1.serialNo + " info.name = " + info1.name);
                        if (info1.serialNo.contains(wifiSSID)) {
                            info = info1;
                            break;
                        }
                    }
                }
                // otherwise take the first device that has a serial number and a name
                if (info == null) {
                    for (final VPaiDevice info1 : deviceList) {
                        if (info1.serialNo == "" || info1.name == "") {
                            continue;
                        }
                        info = info1;
                        break;
                    }
                }

                // mCancelWifiConnection suppresses Wi-Fi auto-connect only; the USB path above
                // ignores it.
                if (info != null && !mCancelWifiConnection && info.needConnect()) {
                    Log.d(TAG, "need open new VPaiDevice:" + info);
                    mHandler.removeMessages(1001);
                    mHandler.removeMessages(1002);
                    Message msg = mHandler.obtainMessage(1002, info);
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    private DeviceMessage.DeviceMessageCallback mLiveStatusCb = new DeviceMessage.DeviceMessageCallback(){
        @Override
        public void onMessageResult(String message){
            try{
                JSONObject msg = new JSONObject(message);
                int ret = msg.optInt("ret", -1);
                int status =  msg.optInt("status", 2);
                // ret must be 0 and status anything but 2 to count as live; a missing status
                // defaults to 2, which means preview.
                if(ret == 0 && status != 2) {
                    Log.d(TAG," live mode");
                    mLiveStreamBroadcastLiving = true;
                    // getString throws when streamid is missing, so such a reply is handled as bad
                    // JSON and the live or preview state stays as it was.
                    mLiveStreamBroadcastId = msg.getString("streamid");
                    mLiveStreamBroadcastTitle = msg.optString("title", null);
                    try {
                        String publishTime = msg.optString("publishtime", "0");
                        // A publishtime that does not parse as a number leaves the previous
                        // publish time in place, while the rest of the live state is still
                        // applied.
                        mLiveStreamBroadcastPublishTime = Long.parseLong(publishTime);
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                    showLiveStreamContent();
                }else{
                    Log.d(TAG," preview mode");
                    mLiveStreamBroadcastLiving = false;
                    showPreviewContent();
                    startPreview();
                }
            }catch (JSONException e1){
                Log.w(TAG, "onMessage bad json: " + "message = " + message);
            }
            // In live mode 3 the controls are hidden while a broadcast runs and shown otherwise,
            // even when the JSON failed to parse.
            if(mCameraMode == 3){
                toggleControlView(mLiveStreamBroadcastLiving?false:true);
            }
        }
    };

    private LiveStreamer.StreamerStatusCb mMyLiveCb = new LiveStreamer.StreamerStatusCb(){
        @Override
        public void onLiveStreamStatusChanged(int streamerStatus){
            Log.d(TAG,"StreamerStatusCb:"+streamerStatus);
            if(mOnLiveStreamStatusCallback!=null){
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(streamerStatus);
            }
        }
    };

    private boolean mCancelLiveTimer = false;
    public CameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

}
