package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortConn;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.facebook.FacebookSDKWrapper;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.weibo.WeiboSDKWrapper;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;
import com.privaria.widget.VPaiDialog;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener,
                                                            View.OnClickListener,
                                                            Target,
                                                            IGestureListener,
                                                            CtrlPortConn.ConnectionListener,
                                                            DeviceMessage.DeviceMessageCallback,
                                                            MediaPortListener {

    private Activity mMainActivity;
    private VPaiMainView mMainView;
    public ViewGroup mControlview;
    VPaiDevice mCurVPaiDevice;

    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;

    private int mControlViewHeight;
    private boolean mControlSimpled;
    private boolean mIsFullScreen;
    private int mRecordStatus;

    private View mPlayerModeView;
    private LinearLayout mPickerBack;

    private ImageView mFullScreenView;
    private RelativeLayout mCameraTopView;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private ImageView mVR180Switch;
    private HorizontalImageText[] mDisplayModeViews;
    private ImageView mBatteryView;

    private VideoView mCameraView;
    private FlexibleRecorder mRecorder;
    private LiveStreamer mStreamer;

    private String mOldResolution;


    /*---livestream---*/
    private String mLiveStreamBroadcastId;
    private boolean mLiveStreamBroadcastLiving;
    private int mLiveStreamType;

    private ProgressDialog mProgressDialog;
    private AlertDialog mShowliveDlg;

    /*---handler---*/
    Handler mHandler;

    public int stopLiveStream(String id, DeviceMessage.DeviceMessageCallback callback) {

        if( null == mCurVPaiDevice){
            return -1;
        }

        stopLiveTimer();

        if( mCurVPaiDevice.isUSBDevice() ){

            if( null != mStreamer ){
                mStreamer.stopStreaming(callback);
                mStreamer = null;
                stopPreview();
            }

        }  else {

            MediaPortConn mediaPortConn = mCurVPaiDevice.mediaPortConn;
            if(mediaPortConn != null) {

                mediaPortConn.stopLiveStream(id, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String s) {
                        if(callback != null) {
                            callback.onMessageResult(s);
                        }
                    }
                });
            }

        }

        if(mCurVPaiDevice != null){
            mCurVPaiDevice.updateDeviceStatus( 1 );
        }

        return 0;
    }



    public int setResolution(int mb_per_sec ,int targetFrame){

        if( null == mCurVPaiDevice){
            return -1;
        }

        MediaPortConn mediaPortConn = mCurVPaiDevice.mediaPortConn;
        if (mediaPortConn != null) {
            mediaPortConn.setResolution(mb_per_sec, targetFrame, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String s) {
                    // ignore result
                }
            });
        }
        return 0;
    }

    public int getLivestreamStatus( DeviceMessage.DeviceMessageCallback callback) {

        if (mCurVPaiDevice == null) {
            Log.w("Vpai_CameraControlView", "no device connected");
            return -1;
        }

        if (mCurVPaiDevice.isUSBDevice()) {

            if( mStreamer != null ){

                mStreamer.getLivestreamStatus(callback);

            } else {

                Log.d("Vpai_CameraControlView","preview mode");
                mLiveStreamBroadcastLiving = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPreviewContent();
                        startPreview();
                    }
                });
            }

        } else {

            /* --- Check if livestream still alive --- */
            MediaPortConn mediaPortConn = mCurVPaiDevice.mediaPortConn;
            if (mediaPortConn != null) {
                mediaPortConn.getLiveStreamStatus(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                        //ignore result
                    }
                });

            }       //end of if( mediaPortConn != null)


        } //end of if-else (mCurVPaiDevice.isUSBDevice())


        return 0;

    } //end of getLivestreamStatus



    @Override
    public void onProjectModeChange(int projectMode) {
        changeProjectionModeViews( projectMode );
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    @Override
    public void onClick(MotionEvent event) {

        if (!checkCameraConnected(false, true)) {
            return;
        }

        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }

        if (!mControlSimpled) {
            toggleControlTopView(mPlayerModeView);
        }
    }



    private void dismissControlTopView() {
        mPlayerModeView.clearAnimation();
        mPlayerModeView.setVisibility(View.GONE);
        mPickerBack.clearAnimation();
        mPickerBack.setVisibility(View.GONE);
    }

    private void toggleControlTopView(View viewClicked) {

        if (viewClicked == mPlayerModeView) {

            if (mPlayerModeView.getVisibility() == View.VISIBLE){
                showPlayerModeView(View.GONE);
            } else if (mPickerBack.getVisibility() == View.VISIBLE) {
                mFadeOutAnimation.start(mPickerBack);
            } else {
                showPlayerModeView(View.VISIBLE);
            }

        } else if (viewClicked == mPickerBack) {

            if (mPickerBack.getVisibility() == View.VISIBLE) {
                mFadeOutAnimation.start(mPickerBack);
            } else if (mPlayerModeView.getVisibility() == View.VISIBLE) {

                showPlayerModeView(View.GONE);

                mFadeOutAnimation.setAnimationEndListener(new FadeAnimation.onAnimationEnd() {
                    @Override
                    public void onAnimationEnd() {
                        toggleControlTopView(mPickerBack);
                    }
                });
            } else {
                mFadeInAnimation.start(mPickerBack);
            }
        }
    }



    public void exitFullScreen() {

        mIsFullScreen = false;
        Config.getInstance().setLandscape(mMainActivity, 
                                    mCurVPaiDevice.isUSBDevice());

        if (Build.VERSION.SDK_INT >= 19) {
            setY(Util.getStatusBarHeight(getContext()));
            if (mCameraTopView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCameraTopView
                        .getLayoutParams();
                lp.topMargin = (int) getResources().getDimension(
                        R.dimen.actionbar_height);
                mCameraTopView.setLayoutParams(lp);
            }
        }

        android.app.ActionBar bar = mMainActivity.getActionBar();
        if (bar != null) {
            bar.show();
        }
        UIUtils.exitFullScreen(mMainActivity);
        mMainView.setNaviBarVisibility(View.VISIBLE);
        mControlview.setVisibility(View.VISIBLE);
        mCameraView.setRenderOffset(0, mControlViewHeight);

        if (checkCameraConnected(false, true)) {
            showPlayerModeView(mControlSimpled ? View.INVISIBLE : View.VISIBLE);
        }

        if (mDisplayModeViews[1].isSelected() || mCameraView.getDisplayMode() == 102) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[1].setSelect(false);
        }

        if (mDisplayModeViews[2].isSelected() || mCameraView.getDisplayMode() == 103) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[2].setSelect(false);
            mVR180Switch.setImageResource(R.drawable.vr180_off);
        }
        mFullScreenView.setImageResource(R.drawable.fullscreen);

        if (isUsbCamera()) {
            mFullScreenView.setVisibility(View.INVISIBLE);
        } else {
            mFullScreenView.setVisibility(View.VISIBLE);
        }

        if (checkCameraConnected(false, true) && (mCurVPaiDevice != null &&
                !mCurVPaiDevice.isUSBDevice())) {
            mBatteryView.setVisibility(View.VISIBLE);
        }
    }

    private void fullScreen() {

        mIsFullScreen = true;
        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        android.app.ActionBar bar = mMainActivity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
        if (Build.VERSION.SDK_INT >= 19) {
            setY(0);
            if (mCameraTopView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCameraTopView
                        .getLayoutParams();
                lp.topMargin = 0;
                mCameraTopView.setLayoutParams(lp);
            }
        }
        UIUtils.fullScreen(mMainActivity);

        mMainView.setNaviBarVisibility(View.GONE);
        dismissControlTopView();
        mControlview.setVisibility(View.GONE);
        mCameraView.setRenderOffset(0, 0);
        mDisplayModeSwitcher.closePopup();

        if (mCameraView.getDisplayMode() == 102 ) {
            mBatteryView.setVisibility(View.INVISIBLE);
            mFullScreenView.setVisibility(View.INVISIBLE);
        }
        mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }

    private void updateInteractiveMode( boolean is3D, boolean is180 ){
        if (is3D && is180) {
            Config.getInstance().setRetryCount(3);
            mCameraView.setInteractiveMode(3);
        } else if (is3D) {
            Config.getInstance().setRetryCount(2);
            mCameraView.setInteractiveMode(2);
        } else if (is180) {
            Config.getInstance().setRetryCount(1);
            mCameraView.setInteractiveMode(1);
        }


        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("player_interactive_mode", Config.getInstance().getRetryCount());
        editor.commit();
    }

    private int printError(int error, String display_name) {

        if (error != 0) {
            String errorString;

            switch (error) {

                case -3: {
                    errorString = getResources().getString(R.string.err_mediarecorder_storage);
                    break;
                }

                case -40: {
                    errorString = getResources().getString(R.string.device_battery_recorder);
                    break;
                }
                case -5: {
                    errorString = getResources().getString(R.string.record_too_short);
                    break;
                }
                case -4: {
                    errorString = getResources().getString(R.string.err_mediarecorder_storage_not_enough);
                    break;
                }

                default:
                    errorString = getResources().getString(R.string.err_mediarecorder_storage);
            }
            Log.e("Vpai_CameraControlView", "errorString : " + errorString);

            Message msg = Message.obtain();
            msg.what = 1000;
            msg.obj = errorString;
            mHandler.sendMessage(msg);
        }
        return 0;
    } //end of printError


    private void stopLocalLiveStream() {

        if (mLiveStreamBroadcastLiving) {

            if(mLiveStreamType == 1){

                mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }

                FacebookSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, new FacebookSDKWrapper.FacebookStopListener() {
                    @Override
                    public void onStopLiveResult(boolean success) {

                        stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String s) {
                                Log.d("Vpai_CameraControlView", "stopLive facebook resp: " + s);
                                DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(s);
                                if (result == null || result.ret != 0) {
                                    int code = result == null ? 404 : result.ret;
                                    String error = getResources().getString(R.string.livestream_stopped_err, code + "");
                                    VPaiApplication.toast.show(error);

                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                        onLivingStreamStopped();
                                    }
                                });
                            }
                        });

                    }

                    public void onNotLogin() {

                    }

                    public void onNoLivePermission() {

                    }
                });


                return;
            }


            stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String s) {
                    Log.d("Vpai_CameraControlView", "stopLive resp: " + s);
                    DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(s);
                    if (result == null || result.ret != 0) {
                        int code = result == null ? 404 : result.ret;
                        String error = getResources().getString(R.string.livestream_stopped_err, code + "");
                        VPaiApplication.toast.show(error);
                    }
                    
                    if (mMainActivity != null) {
                        mMainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                switch (mLiveStreamType) {
                                    case 0:
                                        new StopLiveStreamEventAsyncTask().execute(mLiveStreamBroadcastId);
                                        break;
                                    case 2:
                                        onLivingStreamStopped();
                                        break;

                                    case 4:
                                        mProgressDialog.setMessage(getResources().
                                                getString(R.string.livestream_stopping_youtube));
                                        if (!mProgressDialog.isShowing()) {
                                            mProgressDialog.show();
                                        }
                                        WeiboSDKWrapper.stopLiveStream(mLiveStreamBroadcastId,
                                                mMainActivity.getApplicationContext(),
                                                new WeiboSDKWrapper.WeiboStopListener() {

                                                    @Override
                                                    public void onStopLiveResult() {
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mProgressDialog.isShowing()) {
                                                                    mProgressDialog.dismiss();
                                                                }
                                                                onLivingStreamStopped();
                                                            }
                                                        });
                                                    }

                                                    public void onNotLogin() {
                                                    }

                                                    public void onNoLivePermission() {
                                                    }
                                                });
                                        break;

                                }
                            }
                        });
                    }
                }
            } ); //end of  stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {


        } //end of if( mLiveStreamBroadcastLiving )

    } //end of stopLocalLiveStream()

    private void showStopLiveDialog() {
        if (mShowliveDlg == null || !mShowliveDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());

            String message = getResources().getString(R.string.livestream_stop_confirm);
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.stop_live, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( mLiveStreamType != 2) {
                        mProgressDialog.setMessage(getResources()
                                .getString(R.string.livestream_stopping_camera));
                        if (!mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    }

                    stopLocalLiveStream();
                    mShowliveDlg.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShowliveDlg.dismiss();
                }
            });
            mShowliveDlg = builder.create();
            mShowliveDlg.show();
        }
    }


    private void onLivingStreamStopped() {
        VPaiApplication.showToast(R.string.livestream_stopped);
        mLiveStreamBroadcastLiving = false;
        toggleControlView(true);
        showPreviewContent();
        mOldResolution = "";
        startPreview();
    }

    private void showLiveHistory() {
        if (YouTubeApi.hasGoogleService(getContext()) ) {
            Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity) getContext()).startActivity(intent);
        } else {
            VPaiApplication.showToast(R.string.err_not_install_google_service);
        }
    }

    private void shareLiveUrl() {
        String url = "http://www.youtube.com/watch?v=" + mLiveStreamBroadcastId;
        SocialShareUtil.instance().shareLink2Others((Activity) getContext(),
                getResources().getString(R.string.share_live_watch_msg, url));
    }

    public void showPlayerModeView(int visibility) {

        if (visibility == View.VISIBLE) {
            mFadeInAnimation.start(mPlayerModeView);
        } else {
            mDisplayModeSwitcher.closePopup();
            mFadeOutAnimation.start(mPlayerModeView);
        }
        // auto-hide the player mode bar after a delay
        if (visibility == View.VISIBLE) {
            mHandler.removeMessages(1011);
            Message msg = Message.obtain();
            msg.what = 1011;
            msg.arg1 = visibility;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }



    public void refreshBattery ()
    {
        mHandler.sendEmptyMessage(1008);
    }



    public boolean isRecording() {
        if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
            if (mRecorder != null) {
                return true;
            }
        } else {
            return mRecordStatus == 2;
        }
        return false;
    }

}
