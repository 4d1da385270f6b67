package com.privaria.camera;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 相机预览控制界面
 */
public class CameraControlView extends IPagerView implements IGestureListener,
        MediaPlayer.OnErrorListener,
        android.view.View.OnClickListener, CtrlPortConn.ConnectionListener,
        DeviceMessage.DeviceMessageCallback,
        MediaPortListener, Target {

    /**
     * 相机路径
     */
    private static final String CAMERA_PATH = Config.cameraPath;

    Handler mHandler;
    //---A2模式的推流 模式选择的popup窗口---
    private View mLiveStreamPlatformPopupWindowParentView;
    private PopupWindow mLiveStreamPlatformPopupWindow;
    /**
     * VideoView
     */
    private VideoView mCameraView;
    /**
     * 录像按钮
     */
    private ImageView mButtonRecord;
    /**
     * 圆形预览栏按钮
     */
    private CircleImageView mButtonRecent;
    /**
     * 录像模式
     */
    private int mCameraMode;
    /**
     * 录像状态
     */
    private int mRecordStatus;
    /**
     * 当前页面是否激活
     */
    private boolean mActivate;

    private boolean mHasClicked;

    private ModeAdapter mCameraModeAdapter;
    /**
     * 录像时间
     */
    private TextView mRecordStatusText;
    /**
     * #倒计时#
     */
    private int mCountdownNum;
    /**
     * #倒计时#动画部分
     */
    private TextView mCountdownText;
    /**
     * 倒计时图标
     */
    private ImageView mCountdownIcon;
    /**
     * 倒计时时间间隔
     */
    private int mCountdownDelay;
    private Activity mMainActivity;
    /**
     * 当前VPaiDevice
     */
    VPaiDevice mCurVPaiDevice;
    //---Main Lapse 参数配置---
    /**
     * Lapse录像间隔
     */
    private int mLapse;

    /**
     * FileScanner
     */
    private FileScanner mFileScanner;

    private FlexibleRecorder mRecorder;

    private boolean mLiveStreamBroadcastLiving;

    private ProgressDialog mProgressDialog;
    private Timer mLiveTimer;

    private boolean mIsVolumeKeyDown;
    private long mKeyDownTime;
    private int mCheckStorageTime;

    /**
     * 屏幕关闭时停止录像
     */
    public void onScreenEvent(boolean screenOn) {
        Log.e("Vpai_CameraControlView", "onScreenEvent screenOn : " + screenOn);
        if (!screenOn && mRecorder != null) {
            stopLocalRecord();
            Log.d("Vpai_CameraControlView", "screen off to stopRecording()");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyDown() keyCode=" + keyCode);
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            // Volume keys are consumed only while this page is active, so the system volume does
            // not change during capture; when inactive they pass through.
            if (mActivate) {
                consumed = true;
                int curCameraMode = mCameraMode;

                // A new press is accepted only if more than 200 ms have passed since the last
                // accepted one, the mode is not live (3), a camera is connected, the key was
                // released since the last press and the record button is enabled. Key repeat while
                // held is therefore ignored until onKeyUp clears mIsVolumeKeyDown.
                if (System.currentTimeMillis() - mKeyDownTime > 200
                        && curCameraMode != 3
                        && checkCameraConnected(false, true)
                        && !mIsVolumeKeyDown
                        && mButtonRecord.isEnabled()) {
                    mKeyDownTime = System.currentTimeMillis();
                    mIsVolumeKeyDown = true;
                    // Mode values: 0 lapse, 1 video record, 2 photo, 3 live; live is excluded
                    // above, so there is no case for it here.
                    switch (curCameraMode) {
                        case 0:
                            onClickTogglelapse();
                            break;
                        case 1:
                            onClickToggleRecord();
                            break;
                        case 2:
                            // The toast only warns; the picture is still attempted below.
                            if (OTGSupportPhoneManager.instance().isStopPrevView()
                                    && mCurVPaiDevice.isUSBDevice()
                                    && mRecorder != null) { //当USB录制情况下，拍照
                                VPaiApplication.showToast(R.string.can_not_takepicture);
                            }
                            onClickTakePicture();
                            break;
                    }
                }
            }
        }

        return consumed;
    }

    /**
     * #倒计时#
     */
    private void onClickTogglelapse() {
        // The countdown value is read before stopCountdown(), because stopping may reset it;
        // timeNum tells whether a countdown was already running.
        int timeNum = mCountdownNum;
        stopCountdown();
        // With no delay configured, or while lapse is running (mLapse == 1), the press toggles
        // lapse at once. Otherwise a press with no countdown running starts one of
        // mCountdownDelay, and a press during a countdown only cancels it.
        if (mCountdownDelay == 0 || mLapse == 1) {
            toggleLapse();
        } else if (mCountdownDelay > 0 && timeNum == 0) {
            mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
            mCountdownNum = mCountdownDelay;
            showCDAnimation(mCountdownDelay);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyUp() keyCode=" + keyCode);
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Cleared on release of either volume key so the next press can be accepted by
            // onKeyDown.
            mIsVolumeKeyDown = false;
            consumed = true;
        }

        return consumed;
    }

    /**
     * 初始化直播平台选择弹窗
     */
    private void initLiveStreamPlatformPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLiveStreamPlatformPopupWindowParentView = layoutInflater.inflate(R.layout.livestream_platform_selector, null);

        final View platformFacebook = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_facebook);
        final View platformYoutube = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_youtube);
        final View platformRTMP = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_rtmp);
        final View platformWeibo = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_weibo);

        // Weibo is shown only when isOverseas is set, and the RTMP entry only when isShowGuide is
        // set.
        if (!FeatureFlags.isOverseas) {
            platformWeibo.setVisibility(android.view.View.GONE);
        }

        if (!FeatureFlags.isShowGuide) {
            platformRTMP.setVisibility(android.view.View.GONE);
        }

        platformFacebook.setOnClickListener(this);
        platformYoutube.setOnClickListener(this);
        platformRTMP.setOnClickListener(this);
        platformWeibo.setOnClickListener(this);
    }

    private void showLiveStreamPlatformPopupWindow(final View parentView) {
        dismissControlTopView();

        // Measured with the parent's width as an upper bound and unbounded height so the popup
        // height can be taken before it is shown.
        mLiveStreamPlatformPopupWindowParentView.measure(
                View.MeasureSpec.makeMeasureSpec(parentView.getWidth(),
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        final int mPopupWindowHeight = mLiveStreamPlatformPopupWindowParentView.getMeasuredHeight();
        final int mPopupWindowWidth = mLiveStreamPlatformPopupWindowParentView.getMeasuredWidth();

        // 创建PopupWindow
        mLiveStreamPlatformPopupWindow = new PopupWindow(mLiveStreamPlatformPopupWindowParentView,
                ViewGroup.LayoutParams.MATCH_PARENT, mPopupWindowHeight);

        mLiveStreamPlatformPopupWindow.setFocusable(true);
        mLiveStreamPlatformPopupWindow.setTouchable(true);
        mLiveStreamPlatformPopupWindow.setOutsideTouchable(true);
        mLiveStreamPlatformPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLiveStreamPlatformPopupWindow
                .setAnimationStyle(R.style.PopupAnimation_up);

        mLiveStreamPlatformPopupWindow.update();

        int xPos[] = new int[2];
        parentView.getLocationOnScreen(xPos);

        Rect rect = new Rect();
        mMainActivity.getWindow()
                .getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        // statusBarHeight is read but not used in the offsets below.
        int statusBarHeight = rect.top;

        // Centres the popup horizontally over parentView and places its bottom edge at the
        // parent's top. Example: parent 400 wide at x=100, y=900, popup 300x200 gives
        // x=100+50=150, y=700.
        int offsetX = parentView.getWidth() / 2 - mPopupWindowWidth / 2;
        int offsetY = xPos[1] - mPopupWindowHeight;
        mLiveStreamPlatformPopupWindow.showAtLocation(parentView,
                Gravity.NO_GRAVITY, xPos[0] + offsetX, offsetY);
    }

    /**
     * 切换模式：延时拍摄、录像、拍照、直播
     */
    public void setCameraMode(int mode) {

        // Countdown widgets are shown by default and hidden only for live mode.
        mCountdownIcon.setVisibility(View.VISIBLE);
        mCountdownText.setVisibility(View.VISIBLE);

        stopCountdown();
        switch (mode) {
            case 0:
                mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
                break;
            case 1:
                mButtonRecord.setImageResource(R.drawable.btn_start_record);
                break;
            case 2:
                mButtonRecord.setImageResource(R.drawable.btn_shutter);
                break;
            case 3:
                mButtonRecord.setImageResource(R.drawable.btn_mode_live);
                mCountdownIcon.setVisibility(View.GONE);
                mCountdownText.setVisibility(View.GONE);
                break;
            // Unknown modes leave both the button image and mCameraMode unchanged, though the
            // countdown has already been stopped.
            default:
                return;
        }
        mCameraMode = mode;
    }

    /**
     * 设置相机相关参数
     *
     * @param type 参数类型
     * @param val  参数值
     */
    public void setFilterMode(int type, int val) {
        mCameraView.setFilterMode(type, val);
    }

    private boolean mCancelLiveTimer;

    private void updateLiveTime(final boolean isRecord, final int interval) {
        // The live timer display is shown only while a broadcast is running; otherwise the control
        // view is restored and the text is left as is.
        final boolean rec = (!mLiveStreamBroadcastLiving) ? false : isRecord;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleControlView(!rec);
                if (rec)
                    mRecordStatusText.setText(Html.fromHtml("<font color=#ffffff size=24px>LIVE </font>&ensp;" + Util.secToTime(interval)));
            }
        });
    }

    private void startLiveTimer() {
        // Any previous timer is cancelled first so two tasks never update the label at once.
        if (mLiveTimer != null) mLiveTimer.cancel();
        mCancelLiveTimer = false;
        mLiveTimer = new Timer();
        // Ticks every 1000 ms starting immediately, so the displayed count is seconds since start,
        // beginning at 0.
        mLiveTimer.scheduleAtFixedRate(new LiveTimerTask(), 0, 1000);
    }

    private void stopLiveTimer() {
        if (mLiveTimer != null) {
            mLiveTimer.cancel();
            // The flag is also set because a task already running when cancel() is called may
            // still finish; it then skips the update.
            mCancelLiveTimer = true;
        }
        // Always called, even with no timer, so the control view is restored.
        updateLiveTime(false, 0);
    }

    private boolean isUsbCamera() {
        return mCurVPaiDevice != null ? mCurVPaiDevice.isUSBDevice() : false;
    }

    /**
     * 直播状态回调
     */
    public interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int stopCode);
    }


    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {

        String broadcastId = null;
        boolean isOk = false;
        int errCode = -1;

        @Override
        protected void onPreExecute() {
            // 显示进度对话框
            mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            broadcastId = params[0];
            // isOk becomes true only if endEvent returns without throwing.
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException e) {
                if (e != null) {
                    String msg = e.getMessage();
                    Log.d("Vpai_CameraControlView", "GoogleJsonResponseException:" + msg);
                    if (msg != null && msg.contains("redundantTransition")) {
                        // A redundant transition means the broadcast already ended, so it is
                        // treated like success. Other Google JSON errors also keep errCode -1, so
                        // they are treated as stopped as well.
                        errCode = -1;//重复的状态转换，按已停止处理
                    }
                }

            } catch (Exception e) {
                errCode = -2;//未知错误
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void response) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // An error toast is shown only for errCode -2; every other outcome calls
            // onLivingStreamStopped().
            if (!isOk && errCode != -1) {
                String err = "" + errCode;
                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, err));
            } else {
                onLivingStreamStopped();
            }
        }

    }


    private class LiveTimerTask extends TimerTask {
        private int interval = 0;

        @Override
        public void run() {
            // interval increments only when an update is posted, so after cancellation the count
            // stops advancing.
            if (!mCancelLiveTimer)
                updateLiveTime(true, interval++);
        }

    }

    //************************************************
    //  RecorderStatusListener（录像启动与停止）
    //************************************************

    private class LocalRecorderStatusListener implements RecorderStatusListener {

        String mFilename;

        public LocalRecorderStatusListener(String fileName) {
            super();
            mFilename = fileName;
        }

        @Override
        public void onInfo(String message, boolean isLive) {

        }

        @Override
        public void onError(String message, boolean isLive) {

        }

        @Override
        public void onStart(int startCode, boolean isLive) {
            Log.d("Vpai_CameraControlView", "Recorder onStart status = " + startCode);

            if (startCode == 0) {
                // isLive selects mode 0, otherwise mode 1; mode here follows what the recorder
                // reports, not the earlier selection.
                final int targetMode = isLive ? 0 : 1;
                if (mCameraMode != targetMode) {
                    // The adapter is touched on the handler thread because this callback may
                    // arrive off the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraModeAdapter.setSelected(null, targetMode);
                        }
                    });
                }

                mCameraMode = targetMode;

                toggleControlView(false);

                // mCurVPaiDevice is used here without a null check, although it is checked further
                // down.
                mCurVPaiDevice.ctrlPortConn.startRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {

                    }
                });

                // The start sound plays only on the transition into status 2, so a repeated
                // onStart stays silent.
                if (mRecordStatus != 2) {
                    SoundPoolUtil.playSound4Record();
                    mRecordStatus = 2;
                }

                // -1 restarts the storage check count for the new recording.
                mCheckStorageTime = -1;
                // 更新录像时间
                Message updateMsg = Message.obtain();
                // Message 1005 with arg1 0 resets the shown recording time to zero seconds.
                updateMsg.what = 1005;
                updateMsg.arg1 = 0;
                mHandler.sendMessage(updateMsg);

                if (mCurVPaiDevice != null) {
                    mCurVPaiDevice.updateDeviceStatus(2);
                }
            } else {
                toggleControlView(true);
                printError(startCode, null);

                if (mCurVPaiDevice != null) {
                    mCurVPaiDevice.updateDeviceStatus(1);
                }
            }
        }

        @Override
        public void onStop(int stopCode, final boolean isLive) {
            Log.d("Vpai_CameraControlView", "Recorder onStop status = " + stopCode);

            // Without a device control connection nothing is updated, including mRecordStatus and
            // the control view.
            if (mCurVPaiDevice == null || mCurVPaiDevice.ctrlPortConn == null)
                return;
            mCurVPaiDevice.ctrlPortConn.stopRecord(new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String result) {

                }
            });
            if (stopCode == 0) {
                mRecordStatus = 0;
                SoundPoolUtil.playSound4StopRecord();

                final int targetMode = isLive ? 0 : 1;


                // The media scan broadcast for the new file is sent only when isLogEnabled is set
                // and a file name is known.
                if (FeatureFlags.isLogEnabled) {

                    if (mFilename != null) {
                        try {
                            Uri uri = Uri.fromFile(new File(mFilename));
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            mMainActivity.sendBroadcast(scanFileIntent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VPaiApplication.isAppForeground()) {
                            VPaiApplication.showToast(R.string.record_ok);
                            // mHasClicked is set only when the app is in the foreground.
                            mHasClicked = true;
                        } else {
                            VPaiApplication.showToast(R.string.record_stopped);
                        }

                        mCameraModeAdapter.setSelected(null, targetMode);

                        toggleControlView(true);

                        // The recent-file thumbnail is refreshed only with local storage enabled
                        // and an SD card present; the scanner is created once and reused.
                        if (FeatureFlags.isLocalEnabled && checkHasSDCard()) {
                            if (mFileScanner == null) {
                                mFileScanner = new FileScanner() {
                                    @Override
                                    public void onResult(int resultType, String filter, ArrayList<FileInfo> fileList) {
                                        mFileScanner.generateHeaderId(fileList);
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fileList) {
                                        // Only the first file of the list is used for the
                                        // thumbnail.
                                        if (fileList != null && fileList.size() > 0) {
                                            FileInfo info = fileList.get(0);
                                            // fileType 2 takes a cached video thumbnail; any other
                                            // type is loaded through Picasso at 320x320
                                            // centre-cropped, with this view as the Target.
                                            if (info.fileType == 2) {
                                                String videoPath = info.getFullPath();
                                                Log.d("Vpai_CameraControlView", " getView() video Path=" + videoPath);
                                                final ThumbnailCacheManager manager = ThumbnailCacheManager.instance();
                                                manager.getThumbnail(videoPath, videoPath, 3);
                                                // A new listener is added on every scan result; each
                                                // one sets the button image for whatever thumbnail
                                                // finishes.
                                                manager.addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                    @Override
                                                    public void onThumbnailCacheDone(String oldFilePath, String locationPath, int fileType, Bitmap bitmap) {
                                                        Log.d("Vpai_CameraControlView", " getView() onThumbnailCacheDone" + oldFilePath + "..." + locationPath + "..." + fileType + "..." + bitmap);
                                                        if (bitmap != null && !bitmap.isRecycled()) {
                                                            mButtonRecent.setImageBitmap(bitmap);
                                                            // Grows the thumbnail from zero to full size around
                                                            // its centre over 500 ms.
                                                            ScaleAnimation mShowAction = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                            mShowAction.setDuration(500);
                                                            mButtonRecent.startAnimation(mShowAction);
                                                        }
                                                    }
                                                });

                                            } else {
                                                String path = "file://" + " " + info.getFullPath();
                                                VPaiPicasso.localPicasso(getContext()).load(path).
                                                        resize(320, 320).centerCrop().into(CameraControlView.this);
                                            }
                                        }
                                    }
                                };
                            }
                            mFileScanner.startScanner(CAMERA_PATH, false);
                        }
                    }
                });


            } else {
                printError(stopCode, null);
                toggleControlView(true);
            }

            // Reset after any stop, successful or not.
            mCheckStorageTime = -1;

            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }


        }

        @Override
        public void onRecordingTime(long timeMillis, boolean isLive) {
            // Time updates are applied only while status is 2 (recording), so ticks arriving after
            // a stop do not change the display.
            if (mRecordStatus == 2) {
                Message msg = Message.obtain();
                msg.what = 1005;
                // Milliseconds are truncated to whole seconds, e.g. 61999 gives 61.
                msg.arg1 = (int) (timeMillis / 1000);
                mHandler.sendMessage(msg);
                //同步更新BUTTON与控制栏
                final int targetMode = isLive ? 0 : 1;
                if (mCameraMode != targetMode) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraModeAdapter.setSelected(null, targetMode);
                        }
                    });
                }

                mCameraMode = targetMode;
                toggleControlView(false);
            }
        }

    }

}
