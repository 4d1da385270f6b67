package com.privaria.camera;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.BuildConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortConn;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener,View.OnClickListener,Target,IGestureListener
        ,CtrlPortConn.ConnectionListener,DeviceMessage.DeviceMessageCallback,MediaPortListener {

    Handler mHandler;

    VPaiDevice mCurVPaiDevice;
    private View mPreviewView;
    private View mLiveView;
    private VPaiMainView mMainView;
    private Activity mMainActivity;

    private CircleTabView mCircleTabView;

    private int mRecordStatus;// 0: stopped; 2: started.

    private ImageView mButtonRecord;
    private int mCameraMode;// 1: video.

    private ModeAdapter mCameraModeAdapter;

    private boolean mHasTakingPicktureCmd;

    private VideoView mCameraView;
    private ConnectViewPager mConnectView;

    public ViewGroup mControlview;
    private ImageView mBatteryView;
    private CircleImageView mButtonRecent;
    private boolean mHasClicked;

    private ImageView mCameraSdAlbumView;
    private boolean mActivate;
    private int mRecordTime;
    private boolean mCancelWifiConnection;

    private boolean mControlSimpled;         // whether the control bar is simplified

    boolean mIsUSBCamera;
    private FileInfo mFirstFile;// SDCard's first File
    private FileScanner mFileScanner;

    private boolean mIs180VrOn;

    private DownloadProgressView mDownloadProgressView;

    private boolean mIsFullScreen;

    private FlexibleRecorder mRecorder;
    private LiveStreamer mStreamer;
    private boolean mLiveStreamBroadcastLiving;

    public void showPreviewContent(){
        Log.d("Vpai_CameraControlView", ">> showPreviewContent");
        mConnectView.setVisibility(View.INVISIBLE);
        mCircleTabView.setVisibility(View.INVISIBLE);
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.VISIBLE);
        mCameraView.mProgressBar.setVisibility(View.VISIBLE);

        if(mCurVPaiDevice != null){
            if (mCurVPaiDevice.hasSDCard()) {
                mCameraSdAlbumView.setVisibility(View.VISIBLE);
            } else {
                mCameraSdAlbumView.setVisibility(View.GONE);
                mHasClicked = false;
            }
        }
    }

    public void  showLiveStreamContent(){
        // do nothing
    }

    @Override
    public int onMediaPortConnectted(MediaPortConn conn) {
        // Events are accepted only while a device is selected and either it has no media
        // connection yet or the event comes from that same connection; stale connections from an
        // earlier device fall through to the log below.
        if(mCurVPaiDevice != null && (mCurVPaiDevice.mediaPortConn == null || conn == mCurVPaiDevice.mediaPortConn)) {
            // Saves the connect pager's first page: 0 for a USB camera, 1 otherwise, so a later
            // disconnect returns to the matching page.
            mConnectView.saveFirstPage(isUsbCamera() ? 0 : 1);
            Config.getInstance().setLandscape(mMainActivity, mCurVPaiDevice.isUSBDevice());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The stored shutdown time is sent as a string; "5" is used when the user has never
            // set one.
            String shuttimes = prefs.getString("CAMERA_SHUTDOWN_TIME", "5");
            mCurVPaiDevice.ctrlPortConn.setDeviceShutdownTime(shuttimes, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String s) {
                    Log.d("Vpai_CameraControlView", "onMessageResult: ");
                }
            });

            if(checkHasSDCard()){
                mFileScanner = new FileScanner() {
                    @Override
                    public void onResult(int nError, String strError, ArrayList<FileInfo> arrFile) {
                    }

                    @Override
                    public void onResultList(List<FileInfo> arrFile) {
                        // An empty list leaves mFirstFile null, which resets the recent-files
                        // button to the generic remote-file icon.
                        mFirstFile = arrFile.isEmpty() ? null : arrFile.get(0);
                        if(mFirstFile == null){
                            mButtonRecent.setImageResource(R.drawable.remotefile);
                        }
                    }
                };

            }
            // Preview starts only after the shutdown time and file scanner are set up, and
            // mHasClicked is cleared so the recent button starts unpressed for the new connection.
            startPreview();
            mHasClicked = false;
        }else{
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortConnectted event: " + (mCurVPaiDevice != null ? mCurVPaiDevice.mediaPortConn : "[no device]") + " >> " + conn);
        }
        return 0;
    }

    @Override
    public int onMediaPortDisconnected(MediaPortConn conn) {
        // Unlike the connect handler, a disconnect is handled when no device or no media
        // connection is known, so the UI is always reset to the no-preview state.
        if(mCurVPaiDevice == null || mCurVPaiDevice.mediaPortConn == null || conn == mCurVPaiDevice.mediaPortConn) {
            Log.e("Vpai_CameraControlView", "onMediaPortDisconnected()");

            mConnectView.setCurrentItem(mConnectView.getFirstPage());

            if (mCameraView.getPlayer() != null) {
                mCameraView.getPlayer().stop();
            }
            mCancelWifiConnection = false;
            // Recorder access is guarded by this object's lock so that a local recording is
            // stopped at most once while the stream goes away.
            synchronized (this) {
                if (mRecorder != null) {
                    stopLocalRecord();
                    Log.d("Vpai_CameraControlView", "onMediaPortDisconnected() to stopRecording()");
                }
            }
            mDownloadProgressView.hideWindow();
            mBatteryView.setVisibility(View.INVISIBLE);
            showNoPreviewContent();

            if (mIsFullScreen) {
                exitFullScreen();
            }
            mIsUSBCamera = false;
            // Pending 1016 messages are dropped and the record state is forced back to 0 (stopped)
            // so no stale timer or status survives the lost stream.
            mHandler.removeMessages(1016);
            mRecordStatus = 0;

            // A live broadcast ends with the stream, and the control bar it hid is shown again.
            if(mLiveStreamBroadcastLiving){
                mLiveStreamBroadcastLiving = false;
                mControlview.setVisibility(View.VISIBLE);
            }
            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(0);
            }

            // 1017 is queued only if one is not already pending, so repeated disconnect and
            // control-port events collapse into a single message.
            if (!mHandler.hasMessages(1017)) {
                mHandler.sendEmptyMessage(1017);
            }
        }else {
            // Reached only when a device with a media connection exists, so dereferencing
            // mCurVPaiDevice here is not reached with null.
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortDisconnected event: " + mCurVPaiDevice.mediaPortConn + " >> " + conn);
        }
        return 0;
    }

    @Override
    public void onStartRecordCallback(int ret, int duration, String s) {
        if(ret == 0) {
            // The start sound and mode selection run only on the first transition into status 2,
            // so repeated start callbacks during one recording stay silent.
            if(mRecordStatus != 2) {
                SoundPoolUtil.playSound4Record();
                mRecordStatus = 2;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraModeAdapter.setSelected(null,1);
                    }
                });
            }
            mCameraMode = 1;
            // Called directly on the callback thread, unlike the adapter update that is posted to
            // mHandler.
            toggleControlView(false);

            // Message 1005 carries the duration already recorded in arg1; mRecordTime keeps the
            // same value.
            Message msg = Message.obtain();
            msg.what = 1005;
            msg.arg1 = duration;
            mRecordTime = duration;
            mHandler.sendMessage(msg);

            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(2);
            }
        }else if(ret == -3) {
            toggleLocalRecord(0);
        }else {
            printError(ret, s);
        }
    }

    @Override
    public void onStopRecordCallback(int ret, final String filename) {
        if(ret == 0) {
            mRecordStatus = 0;
            SoundPoolUtil.playSound4StopRecord();
            // Fetch a thumb file here
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    // The remote name from the device is turned into a download URL; null skips
                    // the thumbnail but the controls are still restored.
                    String remoteurl = mCurVPaiDevice.getDownloadUrl(filename);
                    Log.d("Vpai_CameraControlView","got video thumb: " + remoteurl);

                    if(remoteurl !=null){
                        VPaiPicasso.networkPicasso(getContext()).load(remoteurl).placeholder(R.drawable.remotefile).error(R.drawable.remotefile).
                                transform(new VPaiPicasso.CircleTransform()).into(CameraControlView.this);
                    }
                    toggleControlView(true);
               }
            });

            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
        }else if(ret == -5){
            mRecordStatus = 0;
            SoundPoolUtil.playSound4StopRecord();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_too_short);
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                }
            });

            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
        }else{
            // On other failures mRecordStatus is left unchanged, and toggleControlView is called
            // from the callback thread.
            printError(ret, null);
            toggleControlView(true);
        }
    }

    private void downloadAndDeleteFile(String remoteurl){
        if(mCurVPaiDevice == null){
            Log.d("Vpai_CameraControlView","downloadAndDeleteFile mCurVPaiDevice is null");
            return;
        }

        String newremoteurl = mCurVPaiDevice.getDownloadUrl(remoteurl);
        Log.d("Vpai_CameraControlView","onTakePictureCallback remoteurl: " + remoteurl + ", forward url: " + newremoteurl);

        if(newremoteurl == null){
            VPaiApplication.showToast(R.string.err_download_photo_from_camera);
            return;
        }

        // The local file name is the last path segment of the forwarded URL, e.g. ".../DCIM/a.jpg"
        // gives "a.jpg"; the same name is used to delete the remote file.
        final String filename = newremoteurl.substring(newremoteurl.lastIndexOf("/")+1);
        HttpDownloadManager.OnDownloadListener onDownloadListener = new HttpDownloadManager.OnDownloadListener() {
            @Override
            public void onDownloadStart(DownloadTask downloadTask) {
                Log.d("Vpai_CameraControlView","onDownloadStart");
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress popup is shown only while this page is active, but the
                        // 10-second 1012 timeout is re-armed either way.
                        if(mActivate) {
                            if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                int[] location = new int[2];
                                mMainView.getGalleryLocationOnScreen(location);
                                mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                                mDownloadProgressView.showPopupWindow(null);
                            }
                        }
                        mHandler.removeMessages(1012);
                        mHandler.sendEmptyMessageDelayed(1012, 1000 * 10);
                    }
                });
            }

            @Override
            public void onDownloadEnd(DownloadTask downloadTask, final boolean success) {
                Log.d("Vpai_CameraControlView","onDownloadEnd success: " + success);
                if(success){
                    try {
                        String saveName = downloadTask.getFilePath();

                        Uri imageUri = Uri.fromFile(new File(saveName));

                        // Only the image bounds are decoded, with no pixel data loaded, to get the
                        // width and height passed to the pano tag rewrite.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(mMainActivity.getContentResolver().openFileDescriptor(imageUri, "r").getFileDescriptor(), null, options);

                        int width = options.outWidth;
                        int height = options.outHeight;

                        JpegInsertTag jpegInsertTag = new JpegInsertTag();
                        jpegInsertTag.repalcePanoTag(saveName, width, height);
                        if (BuildConfig.DEBUG) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                            mMainActivity.sendBroadcast(mediaScanIntent);
                        }

                    } catch (Exception e) {
                        Log.d("Vpai_CameraControlView","e:" + e.toString());
                    }
                    mCurVPaiDevice.ctrlPortConn.requestDeleteRemoteFile(filename, null);
                }else{
                    VPaiApplication.showToast(R.string.err_download_photo_from_camera);
                }

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mActivate) {
                            // hidePopupWindow returns false when there was nothing to animate;
                            // then the record button is enabled and the timeout cleared at once,
                            // otherwise that happens when the animation ends.
                            if (!mDownloadProgressView.hidePopupWindow(new DownloadProgressView.MyAnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    Log.d("Vpai_CameraControlView","onAnimationEnd() setEanble");
                                    mButtonRecord.setEnabled(true);
                                    mHandler.removeMessages(1012);
                                }
                            })) {
                                Log.d("Vpai_CameraControlView","isHide==false to setEanble");
                                mButtonRecord.setEnabled(true);
                                mDownloadProgressView.setUnVisibility();
                                mHandler.removeMessages(1012);
                            }

                            VPaiApplication.showToast(R.string.takepic_ok);

                            mButtonRecent.setClickable(true);
                            mHasClicked = true;
                            toggleControlView(true);
                        }else{
                            Log.d("Vpai_CameraControlView","mActivate==false to setEanble");
                            mButtonRecord.setEnabled(true);
                            mDownloadProgressView.setUnVisibility();
                            mHandler.sendEmptyMessageDelayed(1012, 100);
                        }
                    }
                });
            }

            @Override
            public void onDownloadProgress(DownloadTask downloadTask, final int progress) {
                Log.w("Vpai_CameraControlView", "onDownloadProgress oprogress: " + progress);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mActivate) {
                            // Progress is never moved backwards, so late or out-of-order updates
                            // cannot make the bar shrink.
                            if(mDownloadProgressView.getProgress() <= progress)
                                mDownloadProgressView.setProgress(progress);
                        }
                    }
                });
            }
        };

        // mIs180VrOn is passed to each download task.
        DownloadTask downloadTask = new DownloadTask(filename, newremoteurl,mIs180VrOn,onDownloadListener);
        HttpDownloadManager.instance().requestDownload(downloadTask);
    }


    @Override
    public void onTakePicture(String jsonMsg) {
        DeviceMessage.TakePictureResult  result = DeviceMessage.parseTakePictureResult(jsonMsg);
        if(result == null){
            Log.e("Vpai_CameraControlView","received null takePic response");
            return;
        }
        if(result.ret == 0) {
            // The photo is downloaded and removed from the camera when the device sets flag 1 or
            // is a 1684 small-eye model; otherwise 1013 and 1014 are cleared and a single 1014 is
            // sent.
            if(result.flag == 1 || (mCurVPaiDevice != null && mCurVPaiDevice.isSmalleye1684())){
                downloadAndDeleteFile(result.url);
            }else{
                mHandler.removeMessages(1013);
                mHandler.removeMessages(1014);
                mHandler.sendEmptyMessage(1014);
            }
        }else{
            printError(result.ret, null);
        }
    }

    @Override
    public void onTakingPicture(int success) {
        if(success == 0) {
            SoundPoolUtil.playSound4Takepicture();
            mHasTakingPicktureCmd = true;
            // The 1012 timeout is set for 10 seconds from the shutter event, and 1013 is sent
            // right away.
            if(mActivate && mDownloadProgressView.getVisibility() != View.VISIBLE) {
                int[] location = new int[2];
                mMainView.getGalleryLocationOnScreen(location);
                mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                mDownloadProgressView.showPopupWindow(null);
            }
            mHandler.removeMessages(1012);
            mHandler.sendEmptyMessageDelayed(1012, 1000 * 10);
            mHandler.sendEmptyMessage(1013);
        }else{
            Log.d("Vpai_CameraControlView","onTakingPicture ret: " + success);
        }
    }

    @Override
    public void onToastCommand(int cmd) {
        switch (cmd){
            case -1:
                VPaiApplication.showToast(R.string.device_toast);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCtrlPortConnection(CtrlPortConn ctrlPortConn,DeviceInfo deviceInfo) {
        Log.e("Vpai_CameraControlView", "## onCtrlPortConnection, deviceinfo:" + deviceInfo);

            // By operator precedence this accepts either the current device's own control
            // connection or any connection while the current device's ctrlStatus is 0.
            if (mCurVPaiDevice != null && mCurVPaiDevice.ctrlPortConn == ctrlPortConn
                    || (mCurVPaiDevice != null && mCurVPaiDevice.ctrlStatus == 0)) {
                // A null deviceInfo means the control link was lost: one 1017 is queued, the
                // device is dropped and landscape mode is turned off.
                if (deviceInfo == null) {
                    if (!mHandler.hasMessages(1017)) {
                        mHandler.sendEmptyMessage(1017);
                    }
                    mCurVPaiDevice = null;
                    Config.getInstance().setLandscape(mMainActivity,false);
                }else{
                    Util.getBatteryLevel(getContext());
                }
            }else{
                Log.i("Vpai_CameraControlView", "onCtrlPortConnection ignore:" + mCurVPaiDevice );
            }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Log.d("Vpai_CameraControlView", "## onDeviceInfoChanged, deviceinfo:" + deviceInfo);
        toggleControlView(!mControlSimpled);
        refreshBattery();
    }

    @Override
    public void onMessageResult(String s) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(s);
        if (result == null) {
            return;
        }
         // Only file lists are processed; "deletefiles" results are ignored, and a parse failure
         // is only printed.
         if (result.action.equals("filelist")) {
            if (result.ret == 0) {
                Log.d("Vpai_CameraControlView","onFileListMessage():" + s);
                try {
                    JSONObject jsobj = new JSONObject(s);
                    JSONArray list = jsobj.getJSONArray("list");
                    ArrayList<FileInfo> arrFile = FileScanner.readJSONArray(list, false);
                    mFileScanner.generateHeaderId(arrFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (result.action.equals("deletefiles")) {
        }
    }


    @Override
    public void onVideoDataCallback(ByteBuffer data, boolean isKeyFrame, int width, int height) {
        // The buffer is copied once into an array so the streamer, recorder and player all get the
        // same bytes, and the buffer's position is moved to its limit.
        byte[] dataBytes = new byte[data.remaining()];
        data.get(dataBytes);

        if (mLiveStreamBroadcastLiving && mStreamer != null) {
            mStreamer.feedPesData(dataBytes, dataBytes.length, true, height);
        }
        if (mRecorder != null) {
            mRecorder.feedPesData(dataBytes, dataBytes.length, true, height);
        }

        if(mActivate) {
            // Frames reach the player only while this page is active, but streaming and recording
            // continue in the background.
            mCameraView.getPlayer().writeRawData(dataBytes, 0, width, height);
        }
    }


}
