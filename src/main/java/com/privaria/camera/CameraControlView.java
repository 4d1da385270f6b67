/*
 * Drives the camera page: it finds a camera through discovery, connects its control and media
 * ports, shows the live preview, and turns button, volume-key and gesture input into photo, local
 * or on-device recording, time-lapse and live-stream commands. Device, recorder, download and
 * timer callbacks report back mostly through mHandler message codes, so mActivate, mCurVPaiDevice,
 * mRecorder, mStreamer and the live-stream fields are shared state read on many paths. Video
 * frames from the media port enter through onVideoDataCallback and go to the preview player while
 * the page is active, and to the local recorder or streamer whenever one exists. init must be
 * called with the main view and activity before the page is activated, because onActivate and most
 * click paths use mMainActivity and mMainView.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AppConfig;
import com.privaria.BuildConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortConn;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.facebook.FacebookSDKWrapper;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.RemoteFileActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.NetworkListener;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.WifiHideAPI;
import com.privaria.weibo.WeiboSDKWrapper;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;
import com.privaria.widget.VPaiDialog;
import com.qantik.astro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import de.hdodenhof.circleimageview.CircleImageView;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相机预览控制界面
 * <p>
 * Camera page: live preview, capture controls, filter and beauty pickers, projection switching and
 * the connect-to-device screen shown while no camera is attached.
 * <p>
 * Camera page: previews the device stream, takes pictures, records locally or on the device SD
 * card, and starts live streams. Device replies arrive through callbacks; UI changes go through
 * mHandler or runOnUiThread.
 * <p>
 * Camera page view. Every state change funnels through mHandler messages so that device, recorder
 * and discovery callbacks only touch views on the handler's thread.
 * <p>
 * This one view takes player errors, clicks, Picasso image loads, gestures, control-port
 * connection events, device messages and media-port events. Picasso keeps a Target only by weak
 * reference, so making this long-lived view the Target keeps the load's result from being dropped
 * early.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target,
        IGestureListener, CtrlPortConn.ConnectionListener, DeviceMessage.DeviceMessageCallback, MediaPortListener {
    /**
     * The same key string is put on the intent as false in openSDFile before a device file is
     * opened.
     */
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";
    private final String TAG = "Vpai_CameraControlView";

    /**
     * The mode values also serve as positions in the mode picker: the code calls
     * mCameraModeAdapter.setSelected(null, mode) with them directly, for example setSelected(null,
     * 1) when device recording starts.
     */
    private static final int CAMERA_MODE_LAPSE = 0;
    private static final int CAMERA_MODE_VIDEO = 1;
    private static final int CAMERA_MODE_PHOTO = 2;
    private static final int CAMERA_MODE_LIVE = 3;

    /**
     * Only NOT_START and STARTED are ever assigned in the shown code; isRecording reads STARTED
     * for cameras that are not on USB.
     */
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;

    private static final int FILTER_MODE_AUTO = 0;

    /**
     * Neither constant is read; the same values appear as literals, 20 * 1000 for the discovery
     * timeout and 1000 ms for the live timer period.
     */
    private static final int MESSAGE_TIMEOUT = 20000;
    private static final int LIVE_TIMER_INTERVAL = 1000;

    public static final String PLAYER_INTERACTIVE_MODE = "player_interactive_mode";

    /**
     * Both codes come back through onActivityResult: the first from the system Wi-Fi settings
     * screen, the second from the live-stream creation activities started for a result.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
    private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;

    /**
     * Several public codes share a value with the private names below, and the handler matches on
     * value alone, so a message sent as MSG_CODE_STOP_PREVIEW (1009) runs the live-timeout branch
     * and MSG_CODE_PREVIEW_STARTED (1016) runs the format-change branch.
     */
    public final static int MSG_CODE_ERROR = 1000;
    public final static int MSG_CODE_TIMEOUT = 1001;
    public final static int MSG_CODE_FOUND_DEVICE = 1002;
    public final static int MSG_CODE_STOP_RECORD = 1004;
    public final static int MSG_CODE_START_RECORD = 1005;
    public final static int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    public final static int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    public final static int MSG_REFRESH_BATTERY = 1008;

    public final static int MSG_CHANGE_CAMERA_RESOLUTION = 1010;

    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;


    public static final int MSG_CODE_TAKEPIC_TIMEOUT = 1012;

    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    public static final int MSG_CODE_TAKE_PICTURE_END_WORKAROUND = 1014;
    public static final int MSG_REFRESH_CONTROL_VIEW = 1015;

    public static final int MSG_CODE_PREVIEW_STARTED = 1016;

    public static final int MSG_DISCONNECTED = 1017;

    // Other names for message codes 1004 to 1017, used by mHandler below.
    private static final int MSG_CODE_RECORDER_START_CAPTURE = 1004;
    private static final int MSG_CODE_UPDATE_RECORDER_TIME = 1005;
    private static final int MSG_CODE_DEVICE_DISCONNECTED = 1007;
    private static final int MSG_CODE_REFRESH_BATTERY = 1008;
    private static final int MSG_CODE_SHOW_CONTROL_BAR = 1015;
    private static final int MSG_CODE_CHANGE_CAMERA_FORMAT = 1016;
    private static final int MSG_CODE_RECONNECT_CAMERA = 1017;
    private static final int MSG_CODE_CHANGED_RESOLUTION = 1010;
    private static final int MSG_CODE_HIDE_DISPLAYMODE_SWITCHER = 1011;
    private static final int MSG_CODE_RENEW_TAKEPICTURE_STATUS = 1012;
    private static final int MSG_CODE_OVERLAY_PROGRESS = 1013;
    private static final int MSG_CODE_DOWNPROGRESS_TO_100 = 1014;
    /**
     * Shares 1009 with MSG_CODE_STOP_PREVIEW; on delivery the handler restores the live or
     * no-preview screen and stops any countdown.
     */
    public static final int MSG_CODE_LIVE_TIMEOUT = 1009;

    /**
     * Not read; the battery loop in mHandler reschedules itself with the same 10000 ms as a
     * literal.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10000;

    /**
     * 相机路径
     */
    private static final String CAMERA_PATH = Config.cameraDir;

    /**
     * Holds the last path loaded into the recent-file button; when a scan reports the same first
     * file again the thumbnail load is skipped, so the button does not re-animate.
     */
    private String loadLocalThumbnailUrl;

    private Activity mMainActivity;
    private VPaiMainView mMainView;

    /**
     * 当前VPaiDevice
     */
    VPaiDevice mCurVPaiDevice = null;
    /**
     * Refreshed from mCurVPaiDevice.isUSBDevice() on connect, activation and format change, and
     * cleared on media disconnect; it picks the first connect page and the landscape setting.
     */
    boolean mIsUSBCamera = false;

    private ConnectViewPager mConnectView;

    private View mPlayerModeView;
    private View mPreviewView;
    private View mLiveView;

    /**
     * VideoView
     */
    private VideoView mCameraView;

    private RelativeLayout mCameraTopView;
    private RelativeLayout mActionBarView;
    private CircleTabView mCircleTabView;

    private ImageView mBatteryView;
    private ImageView mCameraSdAlbumView;
    private ImageView mSettingView;
    private ImageView mVR180Switch;

    private ImageView mButtonTakePicture;
    /**
     * 录像按钮
     */
    private ImageView mButtonRecord;
    /**
     * 录像时间
     */
    private TextView mRecordStatusText;
    /**
     * 圆形预览栏按钮
     */
    private CircleImageView mButtonRecent;

    private RecyclerView mCameraModeView;
    private RelativeLayout mBeautyPicker;
    private GridView mBeautyView;

    private FilterPickView mFilterPicker;
    private LinearLayout mPickerBack;

    private HorizontalImageText mInteractiveModeTouchView;
    private HorizontalImageText mInteractiveModeMotionView;

    private ImageView mFullScreenView;

    private DownloadProgressView mDownloadProgressView;

    private DisplayModeSwitcher mDisplayModeSwitcher;

    public ViewGroup mControlview;
    private int mControlViewHeight;

    private ModeAdapter mCameraModeAdapter;
    private FilterAdapter mFilterPickerAdapter;

    private BeautyAdapter mBeautyModeAdapter;

    private Button mLiveShareBtn;
    private Button mLiveHistoryBtn;

    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;

    /**
     * 录像状态
     * Record status 2 means recording has started; 0 is idle.
     */
    private int mRecordStatus = RECORD_STATUS_NOT_START;

    /**
     * 录像模式
     * Camera modes used below: 0 time lapse, 1 video, 3 live streaming; the view starts in mode 2.
     */
    private int mCameraMode = CAMERA_MODE_PHOTO;

    /**
     * Set from the device's reported duration in onStartRecordCallback; onClickToggleRecord treats
     * a value above 0 as "recording is running" and skips the countdown.
     */
    private int mRecordTime = 0;

    /**
     * #倒计时#
     */
    private int mCountdownNum;
    /**
     * 倒计时时间间隔
     */
    private int mCountdownDelay;

    /**
     * Gate for opening the newest file from the camera's SD card instead of the phone: set true
     * after a capture or recording succeeds, set false whenever the device shows no SD card or the
     * connect screen is shown.
     */
    private boolean mHasClicked = false;

    /**
     * 当前页面是否激活
     */
    private boolean mActivate = false;
    /**
     * Set by the cancel button on the connect page; while true, discovery results do not start a
     * Wi-Fi camera connection. Opening Wi-Fi settings or losing the media port clears it.
     */
    private boolean mCancelWifiConnection = false;
    private boolean mIsFullScreen = false;
    /**
     * True while the control bar is in its reduced recording form (MSG_CODE_SHOW_CONTROL_BAR with
     * arg1 0); taps on the video and scroll gestures over the controls are ignored then.
     */
    private boolean mControlSimpled = false;

    /**
     * Slot 0 is the projection button, slot 1 the VR display toggle, slot 2 the 180 view; initView
     * fills all three and selects slot 0.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];


    /**
     * Set by onTakingPicture when the device announces the shutter; takePicture's reply then skips
     * its own sound and progress popup and clears the flag, so each capture gets them only once.
     */
    private boolean mHasTakingPicktureCmd = false;

    private TextView mCDAnimateView;

    /**
     * FileScanner
     */
    private FileScanner mFileScanner;
    /**
     * Newest file found by the last local scan or device file-list reply; null means the recent
     * button shows the placeholder and a click only toasts.
     */
    private FileInfo mFirstFile;
    private TextView mTxtTakePictureCountdown;

    /**
     * Rebuilt on each showCountdownMenu call; the item handlers dismiss it after storing the
     * chosen delay.
     */
    private PopupWindow mCountdownPopupWindow;

    /**
     * #倒计时#动画部分
     */
    private TextView mCountdownText;

    /**
     * 倒计时图标
     */
    private ImageView mCountdownIcon;

    //---A2模式的推流 模式选择的popup窗口---
    private PopupWindow mLiveStreamPlatformPopupWindow;
    /**
     * Inflated once in initLiveStreamPlatformPopupWindow and reused as the content of every
     * platform popup created later.
     */
    private View mLiveStreamPlatformPopupWindowParentView;

    // for record
    private final int VIDEO_FPS_CONSTANT = 25;
    /**
     * These constants are not read; toggleLocalRecord and startLiveStream pass the same numbers as
     * literals to configureVideo and configureAudio.
     */
    private final int VIDEO_BITRATE_CONSTANT = 4194304;
    private final String VIDEO_MIME = "video/avc";
    private final int AUDIO_CHANNELS = 2;
    private final int AUDIO_SAMPLERATE = 48000;
    private final int AUDIO_BITRATE = 60000;
    private final String AUDIO_MIME = "audio/mp4a-latm";
    /**
     * Points at the recorder's output path plus ".tmp"; the minute check in mHandler reads its
     * length to stop a recording that grows past the size limit.
     */
    private File mRecordingFile = null;
    /**
     * Non-null exactly while a phone-side recording runs: toggleLocalRecord creates it and
     * stopLocalRecord clears it. onVideoDataCallback feeds it every frame, and onDeactivate keeps
     * the preview alive while it exists.
     */
    private FlexibleRecorder mRecorder = null;
    private Object mRecorderObjLock = new Object();

    /**
     * Phone-side streamer used only for USB cameras; created in startLiveStream and cleared in
     * stopLiveStream, and fed the same frames as mRecorder.
     */
    private LiveStreamer mStreamer = null;

    //---Main Lapse 参数配置---
    /**
     * Lapse录像间隔
     */
    private int mLapse = 0;
    /**
     * Last resolution sent to the camera by startPreview; setting it to "" forces the next
     * startPreview to send the resolution again.
     */
    private String mOldResolution = "";
    private NetworkListener mNetworkListener;
    /**
     * Guards the one-time start of device discovery and the first 20-second connection timeout in
     * initView.
     */
    private boolean mDeviceDiscoveryInit = false;
    /**
     * Platform of the current broadcast as returned by the live-stream activity;
     * stopLocalLiveStream branches on it (1 first stops through the Facebook wrapper, 0 ends the
     * YouTube event, 4 goes through the Weibo wrapper, 2 needs no extra step).
     */
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0L;
    private String mLiveStreamBroadcastWatchUrl = null;
    /**
     * Central live flag: it chooses the live or preview screen on discovery, lets frames reach
     * mStreamer, and decides whether stopping the preview keeps the live screen.
     */
    private boolean mLiveStreamBroadcastLiving = false;

    /**
     * Toggled by the 180 switch; it adds the "_V3D" suffix to local recording names and is handed
     * to each photo DownloadTask.
     */
    private boolean mIs180VrOn = false;
    private Timer mLiveTimer;

    private LocationManager mLocationManager;

    private ProgressDialog mProgressDialog = null;

    /**
     * Set on the first accepted volume-key press and cleared in onKeyUp, so holding the key down
     * triggers only one capture.
     */
    private boolean mIsVolumeKeyDown = false;
    /**
     * Time of the last accepted volume-key press; presses within 200 ms of it are consumed without
     * action.
     */
    private long mKeyDownTime = 0;
    /**
     * Minute of recording at which storage and battery were last checked; the recorder's onStart
     * and onStop reset it to -1 so the check runs at second 0 of the next recording.
     */
    private int mCheckStorageTime = 0;

    /**
     * 直播状态回调
     */
    public interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int status);
    }

    /**
     * Set from outside; receives status codes from the USB streamer through mMyLiveCb and from
     * onLivestreamStatusCallback.
     */
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

    /**
     * Kept so that showStopLiveDialog opens no second dialog while one is showing.
     */
    private AlertDialog mShowliveDlg = null;

    /**
     * False from the start of a countdown animation until stopCountdown; while false, the
     * control-bar message leaves the record button's icon alone so the countdown icon stays.
     */
    private boolean mAnimationEnded = true;

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built the view; every case below changes views and relies on that.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Any reported error resets the record status; if a recording had been marked
                // started, the mode icon and full control bar are restored first, then the text
                // from msg.obj is toasted.
                case MSG_CODE_ERROR:
                    String promptError = (String) msg.obj;
                    Log.d("Vpai_CameraControlView", "MSG_CODE_ERROR: " + promptError);
                    // 2: recording started
                    if (mRecordStatus == RECORD_STATUS_STARTED){
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                    }
                    mRecordStatus = RECORD_STATUS_NOT_START;
                    VPaiApplication.toast.show(promptError);
                    break;
                // Removing a queued found-device message keeps a late discovery from switching to
                // preview after the timeout; the toast appears only when the connect pager is on
                // its second page.
                case MSG_CODE_TIMEOUT:
                    Log.i("Vpai_CameraControlView", "MSG_CODE_TIMEOUT");
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    if (mConnectView.getCurrentItem() == 1) {
                        VPaiApplication.showToast(R.string.connect_timeout);
                    }
                    showNoPreviewContent();
                    break;
                // msg.obj carries the VPaiDevice chosen by the discovery callback, which removes
                // any older found-device and timeout messages before sending this one.
                case MSG_CODE_FOUND_DEVICE:
                    Log.i("Vpai_CameraControlView", "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);

                    // While a broadcast is known to be live the device is not stored or connected
                    // here; only the live screen is requested.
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

                        // Connection starts only when the main view is set and the page is active;
                        // otherwise the device stays in mCurVPaiDevice and onActivate connects it
                        // when needConnect() still holds.
                        if (mMainView != null && mActivate) {
                            RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice,true,CameraControlView.this,CameraControlView.this);

                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                            // USB cameras make page 0 of the connect pager the first page and hide
                            // the full-screen button; Wi-Fi cameras use page 1 and show it.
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
                // Clears the battery icon, overlays and any countdown and falls back to the
                // connect screen; no device state is changed here.
                case MSG_CODE_DEVICE_DISCONNECTED:
                    mBatteryView.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
                    showNoPreviewContent();
                    stopCountdown();
                    break;
                // Value 1004 is also public MSG_CODE_STOP_RECORD; either way the branch toasts
                // success, enables the recent button's SD path, and restores the mode icon and
                // full controls.
                case MSG_CODE_RECORDER_START_CAPTURE:
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                    break;
                // msg.arg1 holds elapsed seconds; Util.secToTime formats them after a red dot for
                // the status line.
                case MSG_CODE_UPDATE_RECORDER_TIME:
                    Log.d("Vpai_CameraControlView", "recordtime: " + msg.arg1);
                    String strTime = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>\u25cf </font></small>&ensp;" + strTime));
                    synchronized (this) {
                        if ((mRecorder != null) && (mRecordingFile != null)) {
                            // The check runs once per new minute: at 125 s, checkTime is 2, and if
                            // the last checked minute was 1 the checks run and 2 is stored, so the
                            // next check waits until second 180.
                            int checkTime = msg.arg1 / 60;
                            //check storage every miniute
                            if (checkTime > mCheckStorageTime) {
                                long diskFreeSpace = Util.getAvailableSpace(Config.cameraDir);
                                Log.d("Vpai_CameraControlView", "file size:" + mRecordingFile.length() + ",max size:1937768448");
                                // Recording stops when free space in Config.cameraDir falls below
                                // 300,000,000 bytes or the temporary file reaches the fixed size
                                // limit; the toast names whichever cause applies, low space taking
                                // priority.
                                if (diskFreeSpace < 300000000L || (mRecordingFile.length() >= 1937768448L)) {
                                    stopLocalRecord();
                                    if (diskFreeSpace < 300000000L) {
                                        VPaiApplication.showToast(R.string.recorder_low_storage );
                                    } else {
                                        VPaiApplication.toast.show("recording stopped because file is too large");
                                    }
                                }
                                // The phone battery is checked separately; at 5 percent or less
                                // recording stops. If a limit above already stopped it, this
                                // second stopLocalRecord finds mRecorder null and does nothing.
                                if (Util.getBatteryLevel(getContext()) <= 5) {
                                    VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                    stopLocalRecord();
                                }
                                mCheckStorageTime = checkTime;
                            }
                        }
                    }
                    break;
                // Removing pending copies first keeps a single 10-second loop running no matter
                // how often refreshBattery is called.
                case MSG_CODE_REFRESH_BATTERY: {
                    mHandler.removeMessages(MSG_CODE_REFRESH_BATTERY);
                    if (mCurVPaiDevice == null || mCurVPaiDevice.ctrlPortConn == null) {
                        mBatteryView.setVisibility(View.INVISIBLE);
                        Log.d("Vpai_CameraControlView", "RemoteCameraConnectManager has destory");
                        break;
                    }
                    if (checkCameraConnected(true, false) && mActivate) {
                        DeviceInfo info = mCurVPaiDevice.mDeviceInfo;
                        if ((info != null)) {
                            int batteryLevel = info.remainbattery;
                            // With externalpower 0 the level picks one of four icons: 0–21
                            // battery0, 22–50 battery1, 51–90 battery2, above 90 battery3, so a
                            // level of 50 shows battery1. Values 1 and 2 show the adapter icon;
                            // other values keep the current icon.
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
                        if (!mIsFullScreen && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                            mBatteryView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only Wi-Fi cameras keep the loop alive; for USB cameras, or once the device
                    // is gone, the icon is hidden and no further refresh is scheduled.
                    if (null != mCurVPaiDevice && !mCurVPaiDevice.isUSBDevice()) {
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_REFRESH_BATTERY, 10000);
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                    }
                }
                    break;
                // Also reached by a message sent as MSG_CODE_STOP_PREVIEW, which shares the value
                // 1009.
                case MSG_CODE_LIVE_TIMEOUT:
                    if (mLiveStreamBroadcastLiving) {
                        showLiveStreamContent();
                    } else {
                        showNoPreviewContent();
                    }
                    stopCountdown();
                    break;
                // The text always names 1920x960, the resolution onError falls back to when the
                // 2048x1024 preview fails.
                case MSG_CODE_CHANGED_RESOLUTION:
                    String resolutionTip = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                    VPaiApplication.toast.show(resolutionTip);
                    break;
                // Fires 6 s after showPlayerModeView makes the bar visible; it fades the bar only
                // if the page is still active and the bar still showing.
                case MSG_CODE_HIDE_DISPLAYMODE_SWITCHER:
                    if (mActivate && mPlayerModeView != null && mPlayerModeView.getVisibility() == View.VISIBLE) {
                        mFadeOutAnimation.start(mPlayerModeView);
                        mDisplayModeSwitcher.closePopup();
                    }
                    mHandler.removeMessages(MSG_CODE_HIDE_DISPLAYMODE_SWITCHER);
                    break;
                // Fallback that re-enables the shutter after a capture: while the page is inactive
                // it retries every second, and once active it hides any progress popup and enables
                // the record button.
                case MSG_CODE_RENEW_TAKEPICTURE_STATUS:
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
                // Slow progress creep while the device prepares the picture: each step adds 1 and
                // waits progress+50 ms, so from 10 the bar shows 11 and the next step comes 60 ms
                // later; it stops at 100 or when the popup is hidden.
                case MSG_CODE_OVERLAY_PROGRESS:
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        int progress = mDownloadProgressView.getProgress();
                        if (progress < 100) {
                            mDownloadProgressView.setProgress(progress + 1);
                            progress += 50;
                            sendEmptyMessageDelayed(MSG_CODE_OVERLAY_PROGRESS, progress);
                        }
                    }
                    break;
                // Fast finish for pictures that are not downloaded: +30 every 100 ms until the sum
                // passes 100. From 45 it shows 75, then 105 is capped to 100 and success is
                // reported; from 70 the sum is exactly 100, so it shows 100 and takes one more
                // step before finishing.
                case MSG_CODE_DOWNPROGRESS_TO_100:
                    removeMessages(msg.what);
                    int progress = mDownloadProgressView.getProgress() + 30;

                    if (progress > 100) {
                        mDownloadProgressView.setProgress(100);
                        sendEmptyMessage(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                        VPaiApplication.showToast(R.string.takepic_ok);

                        mButtonRecent.setClickable(true);
                        mHasClicked = true;

                    } else {
                        mDownloadProgressView.setProgress(progress);
                        sendEmptyMessageDelayed(MSG_CODE_DOWNPROGRESS_TO_100, 100);
                    }
                    break;
                // arg1 1 restores the full control bar; arg1 0 shows the reduced recording bar
                // with the timer text. toggleControlView posts this with a 20 ms delay after
                // removing pending copies, so only the last request in a burst is applied.
                case MSG_CODE_SHOW_CONTROL_BAR:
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
                        // The local gallery is scanned only for local builds when the device has
                        // no usable SD card; otherwise the recent button follows the device's file
                        // list.
                        if (AppConfig.isLocalEnabled && !checkHasSDCard()) {
                            if (mFileScanner == null) {
                                // The scanner is created once and reused, so later calls only
                                // restart scanning of CAMERA_PATH.
                                mFileScanner = new FileScanner() {

                                    @Override
                                    public void onResult(int what, String path, ArrayList<FileInfo> fileInfoList) {
                                        // The scan ends on a worker thread; the list sets the recent
                                        // button, so it is handed on on the main thread.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mFileScanner.generateHeaderId(fileInfoList);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fileInfoList) {
                                        // Only the first entry matters: it becomes mFirstFile and
                                        // supplies the recent-button thumbnail. File type 2 is
                                        // handled as video through the thumbnail cache, anything
                                        // else as an image through Picasso.
                                        if (fileInfoList != null && fileInfoList.size() > 0){
                                            mFirstFile = fileInfoList.get(0);
                                            // 2: video file
                                            if (mFirstFile.fileType == 2){
                                                String videoPath = mFirstFile.getFullPath();
                                                // A new path is stored and loaded; the same path as
                                                // last time returns early, so an unchanged gallery
                                                // does not re-animate the button.
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = videoPath;
                                                }else if (!loadLocalThumbnailUrl.equals(videoPath)) {
                                                    loadLocalThumbnailUrl = videoPath;
                                                }else{
                                                    return;
                                                }
                                                Log.d("Vpai_CameraControlView", " mFileScanner()" + " video Path=" + videoPath
                                                        + "...loadLocalThumbnailUrl:" + loadLocalThumbnailUrl);
                                                // The trailing 3 is passed through to the cache
                                                // unchanged; the bitmap arrives in the listener
                                                // added just below, which also starts the 0-to-full
                                                // scale animation.
                                                ThumbnailCacheManager.instance().getThumbnail(videoPath, videoPath, 3);
                                                ThumbnailCacheManager.instance().addThumbnailCacheListener(new  ThumbnailCacheManager.ThumbnailCacheListener() {
                                                    @Override
                                                    public void onThumbnailCacheDone(String path, String thumbId, int thumbType, Bitmap bitmap) {
                                                        Log.d("Vpai_CameraControlView", " getView()" + " onThumbnailCacheDone" + path + "..." + thumbId+"..."+thumbType + "..."+bitmap);
                                                        if(bitmap != null && !bitmap.isRecycled()) {
                                                            mButtonRecent.setImageBitmap(bitmap);
                                                            ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                            animation.setDuration(500);
                                                            mButtonRecent.startAnimation(animation);
                                                        }
                                                    }
                                                });
                                            }else{
                                                String photoPath = "file://" + mFirstFile.getFullPath();
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = photoPath;
                                                }else if (!loadLocalThumbnailUrl.equals(photoPath)) {
                                                    loadLocalThumbnailUrl = photoPath;
                                                }else{
                                                    return;
                                                }
                                                Log.d("Vpai_CameraControlView", " mFileScanner()" + " photo Path=" + photoPath
                                                        + "...loadLocalThumbnailUrl:" + loadLocalThumbnailUrl);
                                                // The view itself is the Picasso Target, so the
                                                // 320x320 centre-cropped result arrives in
                                                // onBitmapLoaded, which also asks the device for its
                                                // file list.
                                                VPaiPicasso.localPicasso(CameraControlView.this.getContext())
                                                        .load(photoPath)
                                                        .resize(320, 320)
                                                        .centerCrop()
                                                        .into(CameraControlView.this);
                                            }
                                        } else {
                                            // An empty or null scan result clears mFirstFile and
                                            // shows the placeholder icon.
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
                        // Hiding the controls means recording or live streaming is under way, so
                        // mode picker, recent and effect buttons are hidden and the status text
                        // takes their place.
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
                    // The record button icon is only swapped when no countdown animation is
                    // running; photo mode keeps its icon either way.
                    if (mAnimationEnded == true){
                        // camera modes: 1 video, 0 time lapse, 3 live streaming
                        if (mCameraMode == CAMERA_MODE_VIDEO) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_start_record : R.drawable.btn_video_stop);
                        } else if (mCameraMode == CAMERA_MODE_LAPSE) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_mode_lapse : R.drawable.btn_lapse_stop);
                        } else if (mCameraMode == CAMERA_MODE_LIVE) {
                            mButtonRecord.setImageResource(msg.arg1 == 1 ? R.drawable.btn_mode_live : R.drawable.btn_video_stop);
                        }
                    }
                    break;
                // Sent 1 s after a successful startPreview reply; the landscape setting is applied
                // from the connected device's USB flag.
                case MSG_CODE_CHANGE_CAMERA_FORMAT:
                    if (mCurVPaiDevice != null){
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);
                    }
                    break;
                // First delivery (arg1 0) notifies the network listener of the disconnect and
                // re-queues itself with arg1 1 for one second later; that copy does nothing, but
                // while it is queued the hasMessages guards in the disconnect callbacks post no
                // second notice.
                case MSG_CODE_RECONNECT_CAMERA:
                {
                    removeMessages(msg.what);
                    int isConnected = msg.arg1;
                    if (isConnected != 1){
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

    /**
     * Pushes coordinates to the camera each time a location update arrives, and the last known fix
     * when a provider is turned on; updateLocationInfo drops them unless the media port is
     * connected.
     */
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

    /**
     * Called by NetworkListener with the current device list; it picks at most one device and
     * hands it to mHandler as MSG_CODE_FOUND_DEVICE, cancelling the pending connection timeout.
     */
    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {

        @Override
        public void deviceNotify(ArrayList<VPaiDevice> deviceList, boolean updated) {
            VPaiDevice wifiDevice = null;
            Iterator iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                Log.d("Vpai_CameraControlView", "DeviceFoundCallBack >>>>> deviceNotify: device: " + (VPaiDevice) iterator.next());
            }

            // a USB camera takes precedence over wifi cameras
            VPaiDevice usbDevice = null;
            for (VPaiDevice device : deviceList) {
                if (device.isUSBDevice()) {
                    Log.d("Vpai_CameraControlView", "find new usb device:" + device.toString());
                    usbDevice = device;
                    break;
                }
            }

            // A USB camera is announced only while needConnect() says it is not yet connected, so
            // repeated discovery rounds do not reconnect it.
            if (usbDevice != null) {
                if (usbDevice.needConnect()) {
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    Message message = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, usbDevice);
                    mHandler.sendMessage(message);
                }
            } else if (mCurVPaiDevice == null || !mCurVPaiDevice.isUSBDevice()
                    || !checkCameraConnected(true, true)) {
                // the connected network name identifies the camera's access point
                String networkName = null;
                // While the phone itself runs a hotspot no network name is read, so matching falls
                // straight through to the first named device.
                if (!WifiHideAPI.isWifiApEnabled(getContext())) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                            .getSystemService("connectivity");
                    if (connectivityManager != null) {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // With no active network the callback returns at once and no Wi-Fi device
                        // is chosen this round.
                        if (activeNetworkInfo == null) {
                            return;
                        }
                        networkName = activeNetworkInfo.getExtraInfo();
                        if (networkName != null) {
                            // The name has a fixed prefix removed, quotes turned to spaces and is
                            // trimmed: "\"720vpai-ABC123\"" becomes "ABC123", which is then looked
                            // for inside each serial number.
                            networkName = networkName.replace("720vpai-", "").replaceAll("\"", " ").trim();
                        }
                    }
                }
                // Devices with an empty serial or name are skipped; the first serial containing
                // the network name wins.
                if (networkName != null && !networkName.isEmpty()) {
                    for (VPaiDevice device : deviceList) {
                        if (!"".equals(device.serialNo) && !"".equals(device.name)) {
                            Log.d("Vpai_CameraControlView", "info.serialNo = " + device.serialNo + " info.name = " + device.name);
                            if (device.serialNo.contains(networkName)) {
                                wifiDevice = device;
                                break;
                            }
                        }
                    }
                }
                // Without a match the first device with both a serial and a name is used.
                if (wifiDevice == null) {
                    for (VPaiDevice device : deviceList) {
                        if (!"".equals(device.serialNo) && !"".equals(device.name)) {
                            wifiDevice = device;
                            break;
                        }
                    }
                }
                // A device is only announced if the user has not cancelled Wi-Fi connection and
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

    /**
     * Parses a device's live-status reply: ret defaults to -1 and status to 2, so only an explicit
     * ret 0 with a status other than 2 counts as live. For example
     * {"ret":0,"status":1,"streamid":"s1"} sets the live fields and shows the live screen; a
     * missing streamid throws after the flag is set, lands in the JSON catch and skips the screen
     * change.
     */
    private DeviceMessage.DeviceMessageCallback mLiveStatusCb = new DeviceMessage.DeviceMessageCallback() {

        @Override
        public void onMessageResult(String message) {
            try {
                JSONObject json = new JSONObject(message);
                int ret = json.optInt("ret", -1);
                int status = json.optInt("status", 2);
                if (ret == 0 && status != 2) {
                    Log.d("Vpai_CameraControlView", " live mode");
                    mLiveStreamBroadcastLiving = true;
                    mLiveStreamBroadcastId = json.getString("streamid");
                    mLiveStreamBroadcastTitle = json.optString("title", null);
                    try {
                        String publishTime = json.optString("publishtime", "0");
                        mLiveStreamBroadcastPublishTime = Long.parseLong(publishTime);
                    } catch (NumberFormatException e) {
                        // A publish time that is not a number keeps the previous value; only the
                        // stack trace is printed.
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
            // In live mode the full controls are shown only when no broadcast is running.
            if (mCameraMode == CAMERA_MODE_LIVE) {
                toggleControlView(!mLiveStreamBroadcastLiving);
            }
        }
    };

    /**
     * Forwards the USB streamer's status codes unchanged to the outside callback, if one is set.
     */
    private LiveStreamer.StreamerStatusCb mMyLiveCb = new LiveStreamer.StreamerStatusCb() {

        @Override
        public void onLiveStreamStatusChanged(int status) {
            Log.d("Vpai_CameraControlView", "StreamerStatusCb:" + status);
            if (mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            }
        }
    };

    /**
     * Checked by each LiveTimerTask run so a run already under way after Timer.cancel does not
     * update the screen.
     */
    private boolean mCancelLiveTimer = false;

    /**
     * All three constructors end in initView, which builds every child view and starts device
     * discovery; init must still be called later with the main view and activity.
     */
    public CameraControlView(Context context) {
        super(context);

		initView();
	}

    public CameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

	/**
	 * Precondition: mFirstFile is non-null; onClick checks this before calling. Type 1 opens the
	 * photo viewer and type 2 the video viewer inside the app; other types go to any app that
	 * handles ACTION_VIEW for the file's MIME type.
	 */
	private void openLocalFile() {
		final String path = mFirstFile.getFullPath();
		final File file = new File(path);
		Intent it = null;
		if (mFirstFile.fileType == 1) {
			// picture
			it = new Intent(getContext(), PhotoActivity.class);
			it.putExtra("key_photo_path", mFirstFile.path);
			it.putExtra("key_photo_current", mFirstFile.name);
			it.putExtra("key_file_size", mFirstFile.lsize);
			it.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			it.putExtra("fileinfo", mFirstFile);
		} else if (mFirstFile.fileType == 2) {
			// video
			it = new Intent(getContext(), VideoActivity.class);
			it.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			it.putExtra("key_file_size", mFirstFile.lsize);
			it.putExtra("fileinfo", mFirstFile);
			if (mFirstFile.is3DVideo()) {
				it.putExtra("key_is_stereo", true);
			} else {
				it.putExtra("key_is_stereo", false);
			}
		} else {
			it = new Intent();
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setAction(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// A failure to start the activity, for example when no app can handle the type, is only
		// logged.
		try {
			getContext().startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}

	/**
	 * The home item acts as the live-stream button. Countdown needs the media port and settings
	 * need both ports; isCameraConnected toasts when they are missing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		Log.d("Vpai_CameraControlView", "onOptionsItemSelected id="+id);
		switch (id) {
		case android.R.id.home:
			if (isCameraConnected(false, true)) {
				if (mLiveStreamBroadcastLiving) {
					showStopLiveDialog();
				} else {
					showLiveStreamPlatformPopupWindow(mControlview);
				}
			}
			break;
		case R.id.camera_countdown:
			if (isCameraConnected(false, true)) {
				showCountdownMenu(this);
				ret = true;
			}
			break;
		case R.id.camera_setting:
			if (isCameraConnected(true, true)) {
				SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
				Intent SettingPage = new Intent(getContext(), SettingActivity.class);
				getContext().startActivity(SettingPage);
				ret = true;
			}
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * "Off" clears both the delay and any running countdown; 5 and 10 stop a running countdown and
	 * store the new delay, which takes effect on the next shutter or record press.
	 */
	private void showCountdownMenu(final View anchor) {
		View contentView = inflate(getContext(), R.layout.menu_countdown, null);
		contentView.findViewById(R.id.btn_menu_contdown_off).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCountdownDelay = mCountdownNum = 0;
				mCDAnimateView.clearAnimation();
				mCDAnimateView.setVisibility(View.GONE);
				mCountdownPopupWindow.dismiss();
				mCountdownText.setText("");
				stopCountdown();
			}
		});
		contentView.findViewById(R.id.btn_menu_contdown_5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopCountdown();
				mCountdownDelay = 5;
				mCountdownPopupWindow.dismiss();
				mCountdownText.setText(R.string.camera_countdown_5);
			}
		});
		contentView.findViewById(R.id.btn_menu_contdown_10).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopCountdown();
				mCountdownDelay = 10;
				mCountdownPopupWindow.dismiss();
				mCountdownText.setText(R.string.camera_countdown_10);
			}
		});
		dismissControlTopView();
		// Width is capped at the anchor's width and height left free, so the measured height can
		// size the popup before it is shown.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(anchor.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int menuHeight = contentView.getMeasuredHeight();
		contentView.getMeasuredWidth();
		// -1 is MATCH_PARENT, so the menu spans the full width.
		mCountdownPopupWindow = new PopupWindow(contentView, -1, menuHeight);
		mCountdownPopupWindow.setFocusable(true);
		mCountdownPopupWindow.setTouchable(true);
		mCountdownPopupWindow.setOutsideTouchable(true);
		mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mCountdownPopupWindow.setAnimationStyle(R.style.PopupAnimation_down);
		mCountdownPopupWindow.update();
		Rect rect = new Rect();
		mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// rect.top is the top of the visible window frame; adding the action bar height puts the
		// menu directly below the action bar.
		int y = rect.top;
		int tabHeight = mMainActivity.getActionBar().getHeight();
		// place the menu just below the action bar
		mCountdownPopupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, y+tabHeight);
	}

	/**
	 * The running count is read before stopCountdown clears it: with no delay the picture is taken
	 * at once; with a delay and no countdown running a countdown starts; a press during a
	 * countdown just cancels it.
	 */
	private void onClickTakePicture() {
		int countdownNum = mCountdownNum;
		stopCountdown();
		if (mCountdownDelay == 0) {
			takePicture();
		} else if (mCountdownDelay > 0 && countdownNum == 0) {
			mButtonRecord.setImageResource(R.drawable.btn_shutter_off);
			mCountdownNum = mCountdownDelay;
			showCDAnimation(mCountdownDelay);
		}
	}

	/**
	 * Each cycle waits 50 ms and then scales for 930 ms, about one second per digit; the end
	 * listener restarts the same animation until repeat cycles are done.
	 */
	private void showCDAnimation(final int repeat) {
		mAnimationEnded = false;
		mCountdownIcon.setClickable(false);
		final ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 2.1f, 0.2f, 2.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setStartOffset(50);
		scaleAnimation.setDuration(930);
		// A one-element array serves as a counter the listener can change, since local variables
		// captured by the anonymous class cannot be reassigned.
		final int[] num = {0};
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationStart >>>> "+num[0]);
				mCDAnimateView.setVisibility(View.VISIBLE);
				mCDAnimateView.setText(String.valueOf(repeat - num[0]));
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationEnd >>>> "+num[0]+"/"+repeat+", mCountdownNum:"+mCountdownNum);
				num[0]++;
				mCDAnimateView.setVisibility(View.INVISIBLE);
				// With repeat 5 the digits show 5, 4, 3, 2, 1; after the fifth end num is 5, the
				// countdown is cleared and the mode's action runs. If stopCountdown has set
				// mCountdownNum to 0 meanwhile, the loop ends at the next end and nothing is
				// triggered, since num is still below repeat. Live mode has no case here.
				if (mCountdownNum <= 0 || num[0] >= repeat) {
					if (num[0] == repeat) {
						stopCountdown();
						switch (mCameraMode) {
							case CAMERA_MODE_LAPSE: // time lapse
								toggleLapse();
								break;
							case CAMERA_MODE_VIDEO: // video
								toggleRecord();
								break;
							case CAMERA_MODE_PHOTO: // photo
								takePicture();
								break;
						}
					}
				} else {
					mCDAnimateView.startAnimation(scaleAnimation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationRepeat >>>> "+num[0]);
			}
		});

		// The first digit is set before the first animation starts, so it is visible during the 50
		// ms start offset.
		mCDAnimateView.setText(String.valueOf(repeat));
		mCDAnimateView.setVisibility(View.VISIBLE);
		mCDAnimateView.startAnimation(scaleAnimation);
	}

	/**
	 * Live mode keeps its icon; the other modes get their idle icon back. Setting mAnimationEnded
	 * lets the control-bar message update the record button again.
	 */
	private void stopCountdown() {
		if (mCameraMode == CAMERA_MODE_PHOTO) {
			mButtonRecord.setImageResource(R.drawable.btn_shutter);
		}
		if (mCameraMode == CAMERA_MODE_LAPSE) {
			mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
		}
		if (mCameraMode == CAMERA_MODE_VIDEO) {
			mButtonRecord.setImageResource(R.drawable.record_normal);
		}
		mCDAnimateView.clearAnimation();
		mCDAnimateView.setVisibility(View.GONE);
		mCountdownNum = 0;
		mTxtTakePictureCountdown.setText("");
		mAnimationEnded = true;
		mCountdownIcon.setClickable(true);
	}

	/**
	 * Resets filter scroll and selection to 0, asks the device for its file list, installs the
	 * custom action bar, resumes the player, and starts location updates. Then it reconnects a
	 * stored device that still needs connecting and finally calls startPreview.
	 */
	@Override
	public void onActivate() {
		Log.d("Vpai_CameraControlView", "onActivate()");
		if (mCameraTopView != null) {
			mCameraTopView.setBackground(null);
		}
		Config.getInstance().setScrollPosition(0);
		Config.getInstance().setSelectedIndex(0);
		requestSDFile();
		toggleControlView(true);
		ActionBar ab = mMainActivity.getActionBar();
		if (ab != null && mActionBarView != null) {
			// the countdown is hidden in mode 3
			if (mCountdownIcon != null) {
				mCountdownIcon.setVisibility(mCameraMode == CAMERA_MODE_LIVE ? View.INVISIBLE : View.VISIBLE);
			}
			if (mCountdownText != null) {
				mCountdownText.setVisibility(mCameraMode == CAMERA_MODE_LIVE ? View.INVISIBLE : View.VISIBLE);
			}
			// The custom view is the bar inflated in initView, which carries the countdown,
			// settings and SD-album buttons.
			ab.setCustomView(mActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -1, Gravity.LEFT));
			ab.setDisplayShowCustomEnabled(true);
		}
		mCameraView.onResume();
		// Set before discovery is re-requested, so a device found in reply is connected right away
		// by the found-device branch.
		mActivate = true;
		mNetworkListener.requestServerBroadcast();

		try {
			Location loc = null;
			// GPS is preferred over the network provider; updates are requested every 10000 ms or
			// 2 m, and the last known fix, possibly null, is sent immediately. A missing location
			// permission surfaces as the SecurityException caught below.
			List<String> providerList = mLocationManager.getProviders(true);
			String provider = null;
			if (providerList.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} else {
				Log.d("Vpai_CameraControlView", "can not get the location information");
			}
			if (provider != null) {
				mLocationManager.requestLocationUpdates(provider, 10000, 2, mLocationListener);
			}
			updateLocationInfo(loc);
		} catch (SecurityException e) {
			Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
		}
		// Covers a device found while the page was inactive: the found-device branch stored it but
		// skipped connecting.
		if (mCurVPaiDevice != null && mCurVPaiDevice.needConnect()) {
			RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, false, this, this);

			mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
			if (mIsUSBCamera) {
				mConnectView.saveFirstPage(0);
				mFullScreenView.setVisibility(View.INVISIBLE);
			} else {
				mConnectView.saveFirstPage(1);
				mFullScreenView.setVisibility(View.VISIBLE);
			}
			if (Config.getInstance().isSupport180()) {
				mVR180Switch.setVisibility(View.VISIBLE);
			}
			Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);
		}
		// Also runs when no device is connected; startPreview then returns -1 without side
		// effects.
		startPreview();
	}

	/**
	 * Only for a Wi-Fi camera with an SD card; the reply comes back in onMessageResult under the
	 * "filelist" action.
	 */
	private void requestSDFile() {
		if (mCurVPaiDevice != null && mCurVPaiDevice.ctrlPortConn != null && checkHasSDCard()) {
			mCurVPaiDevice.ctrlPortConn.requestGetFileList(this);
		}
	}

	/**
	 * Defaults to 1920x960 until onError or another writer stores a different value; callers split
	 * it on "x" into width and height.
	 */
	private String getCurResolution() {
		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sps.getString("CAMERA_RESOLUTION", "1920x960");
	}

	private void putCurResolution(String resolution) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("CAMERA_RESOLUTION", resolution);
		editor.apply();
	}

	/**
	 * Stops the preview only when neither a local recording nor a USB stream is running, since
	 * both depend on frames still arriving from the media port.
	 */
	@Override
	public void onDeactivate() {
		Log.d("Vpai_CameraControlView", "onDeactivate()");
		mActivate = false;
		if (mCameraTopView != null) {
			mCameraTopView.setBackgroundResource(R.color.black);
		}
		mDownloadProgressView.setUnVisibility();
		dismissControlTopView();
		mCameraView.onPause();
		mCameraView.getPlayer().flush();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		if (mCurVPaiDevice != null && mRecorder == null && mStreamer == null) {
			stopPreview();
		}
		if (mCountdownNum > 0) {
			stopCountdown();
		}
	}

	/**
	 * The mActivate checks here and in onAcitvityResume keep activation and deactivation from
	 * running twice in a row.
	 */
	@Override
	public void onActivityPause() {
		Log.d("Vpai_CameraControlView", "onActivityPause: isAppOnForeground=" + VPaiApplication.isAppForeground());
		if (mActivate) {
			onDeactivate();
		}
	}

	@Override
	public void onAcitvityResume() {
		Log.d("Vpai_CameraControlView", "onAcitvityResume: isAppOnForeground=" + VPaiApplication.isAppForeground());
		mNetworkListener.requestServerBroadcast();
		if (!mActivate) {
			onActivate();
		}
	}

	/**
	 * A running phone-side recording of a USB camera is closed before the preview stops so its
	 * file is finished; discovery is then shut down and the player released.
	 */
	@Override
	public void onActivityDestroy() {
		Log.d("Vpai_CameraControlView", "onActivityDestroy()");
		if (isRecording() && mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
			synchronized (CameraControlView.this) {
				if (mRecorder != null) {
					stopLocalRecord();
					Log.d("Vpai_CameraControlView", "stopRecording()");
				}
			}
		}
		stopPreview();
		if (mNetworkListener != null) {
			mNetworkListener.deInit();
			mNetworkListener = null;
		}
		mCameraView.onDestroy();
	}

	@Override
	public void onActivityStart() {
		Log.d("Vpai_CameraControlView", "onActivityStart: isAppOnForeground=" + VPaiApplication.isAppForeground());

	}

	/**
	 * Recording, streaming and preview stop only when the whole app has left the foreground, not
	 * when another activity of the app covers this one.
	 */
	@Override
	public void onActivityStop() {
		Log.d("Vpai_CameraControlView", "onActivityStop: isAppOnForeground=" + VPaiApplication.isAppForeground());
		if (!VPaiApplication.isAppForeground()) {
			stopLocalRecord();
			stopLocalLiveStream();
			stopPreview();
		}
	}

	/**
	 * In landscape the press leaves full screen and is consumed; otherwise false lets the activity
	 * handle it.
	 */
	@Override
	public boolean onBackPressed() {
		boolean value = false;
		if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			exitFullScreen();
			value = true;
		}
		return value;
	}

	@Override
	public void refresh() {
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == REQUEST_CODE_OPEN_WIFI)
    	{
    		// Returning from Wi-Fi settings is handled on RESULT_CANCELED. With Wi-Fi connected,
    		// discovery is re-requested and a new 20-second timeout replaces any pending one.
    		if(resultCode == Activity.RESULT_CANCELED)
        	{	
        		if (WifiHideAPI.isWifiNetworkConnected(this.getContext()) == false)
    			{
        			VPaiApplication.toast.show(R.string.wifi_not_enabled, Toast.LENGTH_LONG);
    			}
        		else
        		{
        			mNetworkListener.requestServerBroadcast();
                	showNoPreviewContent();
                	
                	// network broadcast timeout check
                	mHandler.removeMessages(MSG_CODE_TIMEOUT);
                	mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, 20*1000);
        		}
        	}
    	}
    	else if(requestCode == REQUEST_CODE_REQUEST_LIVESTREAM)
    	{
    		// Any result other than OK leaves the live fields untouched.
    		if(resultCode != Activity.RESULT_OK)
    			return;
    		
    		mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
    		mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
    		mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
    		mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
    		mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
    		mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
    		
    		// When the returned broadcast is not live, clearing the stored resolution makes the
    		// next startPreview send the resolution to the camera again.
    		if(!mLiveStreamBroadcastLiving)
        		mOldResolution = "";
        	
        	if(mCurVPaiDevice != null)
        	{
        		// 3: living, 1: online
        		mCurVPaiDevice.updateDeviceStatus(mLiveStreamBroadcastLiving?3:1);
        	}
    	}
    	
	}
    
    public boolean getActivate()
	{
		return mActivate;
	}
    
    /**
     * Port status 2 counts as connected. With (false, true) only the media port is checked; a null
     * device always fails.
     */
    private boolean checkCameraConnected(boolean ctrlSocket, boolean mediaSocket)
    {   
    	if (mCurVPaiDevice == null ||
    		(ctrlSocket && mCurVPaiDevice.ctrlStatus != 2) ||
    		(mediaSocket && mCurVPaiDevice.mediaStatus != 2))
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Same check as checkCameraConnected, plus the "not connected" toast on failure.
     */
    private boolean isCameraConnected(boolean ctrlSocket, boolean mediaSocket)
    {   
    	if (!checkCameraConnected(ctrlSocket, mediaSocket))
    	{
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		return false;
    	}
    	
    	return true;
    }
	
	/**
	 * Projection modes cycle 0 → 1 → 2 → 0; a stored index outside 0–2 leaves newpageindex at 0,
	 * so the cycle restarts at 0.
	 */
	private void onClickMode()
    {
		int oldpageindex = Config.getInstance().getPageIndex();
		int newpageindex = 0;

		// cycle projection mode 0 -> 1 -> 2 -> 0
		if(oldpageindex == 0)
    	{
			newpageindex = 1;
    	}
    	else if(oldpageindex == 1)
    	{
    		newpageindex = 2;
    	}
    	else if(oldpageindex == 2)
    	{
    		newpageindex = 0;
    	}
		
    	{
			mCameraView.setProjectionMode(newpageindex);
			changeProjectionModeViews(newpageindex);
    	}
    }
	
	//click
	@Override
	public void onClick(View v) 
	{	
		// Single click handler for every button registered with this view, including those in the
		// platform popup; each action first checks the port it needs.
		switch (v.getId()) 
		{
		case R.id.btn_recent:
			
			if (mFirstFile == null)
			{
				VPaiApplication.showToast(R.string.no_file);
				break;
			}
			
			// The device file opens only when the control port is up, the camera is on Wi-Fi with
			// an SD card, and this session produced a file (mHasClicked); otherwise the local file
			// is opened. A device file without a URL yet only toasts.
			if (checkCameraConnected(true, false) && checkHasSDCard() && 
				mHasClicked && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) 
			{
				if (mFirstFile.url != null)
				{
					openSDFile();
				}
				else 
				{
					VPaiApplication.showToast(R.string.sd_first_file_loading);
				}
			}
			else
			{
				openLocalFile();
			}
			break;
		case R.id.btn_effect:
			
			if (isCameraConnected(false, true))
				toggleControlTopView(mPickerBack);
			
			break;
			
		case R.id.btn_record:
			
			// Dispatches on mCameraMode: 0 time lapse, 1 video, 2 photo with countdown, 3 live
			// stream (stop dialog while live, platform chooser otherwise).
			if (isCameraConnected(false, true)) 
			{
				
				switch (mCameraMode) 
				{
				case CAMERA_MODE_LAPSE:// CAMERA.MODE.LAPSE
					onClickTogglelapse();
					break;
				case CAMERA_MODE_VIDEO:// CAMERA.MODE.RECORD
					onClickToggleRecord();
					break;
				case CAMERA_MODE_PHOTO://CAMERA.MODE.CAPTURE
					
					if (isCameraConnected(false, true))
					{
						// For phones flagged by OTGSupportPhoneManager, a USB camera that is
						// recording locally cannot take pictures, so the press only toasts.
						if(OTGSupportPhoneManager.instance().isStopPrevView())
						{
							if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice() && mRecorder != null)
							{
								VPaiApplication.showToast(R.string.can_not_takepicture);
								break;
							}
						}
						onClickTakePicture();
					}
					break;
				case CAMERA_MODE_LIVE://CAMERA.MODE.LIVESTREAM
					if(isCameraConnected(false, true))
					{
						if(mLiveStreamBroadcastLiving)
						{	
							showStopLiveDialog();
						}
						else
						{	
							showLiveStreamPlatformPopupWindow(mControlview);
						}
					}
					break;
				default:
					break;
				}
				
			}
			break;
		case R.id.fullscreen:
			
			if (mIsFullScreen)
				exitFullScreen();
			else 
				fullScreen();		
			break;
			
		case R.id.vr180_switch:		
			if(isCameraConnected(false, true))
			{
				// Only the icon and mIs180VrOn change here; the flag takes effect in the next
				// local recording name and photo download.
				if (mIs180VrOn) {
					mVR180Switch.setImageResource(R.drawable.vr180_off);
				}else{
					mVR180Switch.setImageResource(R.drawable.vr180_on);
				}
				mIs180VrOn = !mIs180VrOn;
				
			}
			break;
				
		case R.id.btn_live_history:
			showLiveHistory();
			break;
			
		case R.id.btn_live_share:
			shareLiveUrl();
			break;
			
		case R.id.livestream_platform_youtube:
			mLiveStreamPlatformPopupWindow.dismiss();
			if(YouTubeApi.hasGoogleService(getContext()))
			{
				if(mLiveStreamBroadcastLiving)
				{
					showStopLiveDialog();
				}
				else
				{
					
					// A live broadcast cannot start during a recording. Otherwise the creation
					// screen gets the device and this view through static fields and returns its
					// result through onActivityResult.
					if(isRecording())
					{
						VPaiApplication.showToast(R.string.livestream_to_stop_recording);
					}
					else
					{
						Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
			    		Bundle bundle = new Bundle();
			    		CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
			    		CreateLiveStreamActivity.sCameraControlView = this;
			    		bundle.putInt("type", 0);	// 0:youtube 1:facebook
			    	
			    		intent.putExtras(bundle);
			    		((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
					}
				}
			}
			else
			{
				VPaiApplication.showToast(R.string.err_not_install_google_service);
			}
			break;
			
		// Facebook, Weibo and RTMP open their screens without the Google-service and recording
		// checks done for YouTube.
		case R.id.livestream_platform_facebook:
			mLiveStreamPlatformPopupWindow.dismiss();
			Intent intent;
			Bundle bundle;
			intent = new Intent(this.getContext(), CreateLiveStreamActivity.class);
    		bundle = new Bundle();
    		CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
    		CreateLiveStreamActivity.sCameraControlView = this;
    		bundle.putInt("type", 1);	// 0:youtube 1:facebook
    		intent.putExtras(bundle);
    		((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
    		break;
    		
		case R.id.livestream_platform_weibo:
			mLiveStreamPlatformPopupWindow.dismiss();
			intent = new Intent(this.getContext(), CreateLiveStreamActivity.class);
    		bundle = new Bundle();
    		CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
    		CreateLiveStreamActivity.sCameraControlView = this;
    		bundle.putInt("type", 4);	// 4:weibo
    		intent.putExtras(bundle);
    		((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
    		break;
		
		case R.id.livestream_platform_rtmp:
			mLiveStreamPlatformPopupWindow.dismiss();
			intent = new Intent(this.getContext(), CreateLiveRTMPActivity.class);
			CreateLiveRTMPActivity.sVPaiDevice = mCurVPaiDevice;
			CreateLiveRTMPActivity.sCameraControlView = this;
			((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
			break;
		
		case R.id.displaymode_panorama:
			if(isCameraConnected(false, true))
			{
				// With the AppConfig.isAutoUpdate flag set, the projection button hides and the
				// popup switcher takes over; otherwise each click steps to the next projection.
				if(AppConfig.isAutoUpdate)
				{
					mDisplayModeViews[0].setVisibility(View.INVISIBLE);
					mDisplayModeSwitcher.showSwitcher();
				}
				else
				{
					onClickMode();
				}
			}
			break;
			
		case R.id.displaymode_vr:
			if(isCameraConnected(false, true))
			{
				// Turning VR off returns to display mode 101 and leaves full screen. Turning it on
				// selects mode 102, forces motion control on and enters full screen, or hides
				// battery and full-screen buttons if already there.
				if(mDisplayModeViews[1].isSelected())
				{
					//normal mode
					if (Config.getInstance().isSupport180()) {
						mVR180Switch.setVisibility(View.VISIBLE);
					}
					mDisplayModeViews[1].setSelect(false);
		    		mCameraView.setDisplayMode(101);
		    		if(isUsbCamera())
		    		{
		    			mFullScreenView.setVisibility(View.INVISIBLE);
		    		}
		    		else
		    		{
		    			mFullScreenView.setVisibility(View.VISIBLE);
		    		}
		    		exitFullScreen();
		    		
		    		if(checkCameraConnected(false, true))
		    		{
		    			if (mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice())
		    			{
		    				mBatteryView.setVisibility(View.VISIBLE);
		    			}
		    		}
				}
				else
				{
					//vr mode
					mVR180Switch.setVisibility(View.GONE);
		    		mDisplayModeViews[1].setSelect(true);
		    		mCameraView.setDisplayMode(102);
		    		mInteractiveModeMotionView.setSelect(true);
		    		updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
		    		
		    		if(!mIsFullScreen)
		    		{
		    			//full screen mode
		    			fullScreen();
		    		}
		    		else
		    		{
		    			//already full screen
		    			mBatteryView.setVisibility(View.INVISIBLE);
		    			mFullScreenView.setVisibility(View.INVISIBLE);
		    		}
				}
			}
			break;
			
		case R.id.interactivemode_touch:
			if(isCameraConnected(false, true))
			{
				// At least one control must stay selected: touch can be turned off only while
				// motion is on. For example, with touch on and motion off a click changes nothing.
				if(!mInteractiveModeTouchView.isSelected() || mInteractiveModeMotionView.isSelected())
				{
					mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
				}
			}
			break;
		case R.id.interactivemode_motion:
			if(isCameraConnected(false, true))
			{
				// Motion follows the same rule and also cannot be turned off in display mode 102,
				// where VR is shown.
				if((!mInteractiveModeMotionView.isSelected() || mInteractiveModeTouchView.isSelected()) && 
					(!mInteractiveModeMotionView.isSelected() || mCameraView.getDisplayMode() != 102))
				{
					mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
				}
			}
			break;
		}
	}
	
	/**
	 * Stopping never waits for a countdown: a running local recorder or a non-zero device
	 * recording time goes straight to toggleRecord. Otherwise the countdown logic matches
	 * onClickTakePicture.
	 */
	private void onClickToggleRecord() 
	{
		int seconds = mCountdownNum;
		stopCountdown();
		if (mCountdownDelay == 0 || (mRecorder != null)  || mRecordTime > 0)
		{
			toggleRecord();
		}
		else 
		{
			if (mCountdownDelay > 0 && seconds == 0)
			{
				this.mButtonRecord.setImageResource(R.drawable.btn_video_stop);
				mCountdownNum = mCountdownDelay;
				showCDAnimation(mCountdownDelay);
			}
		}
	}
	
	/**
	 * Opens the newest device file from its URL; the MIME type comes from the file name, and
	 * stereo videos are flagged for the player.
	 */
	private void openSDFile() 
	{ 
		Intent intent = new Intent();
		
		if (mFirstFile.fileType == 1)
		{
			// photo
			intent = new Intent(this.getContext(), PhotoActivity.class);
			intent.putExtra("key_remote", true);
			intent.putExtra("key_photo_current", mFirstFile.name);
			intent.putExtra("key_url_string", mFirstFile.url);
			intent.putExtra("key_file_size", mFirstFile.lsize);
			int mimteType = FileMediaType.getMediaType(mFirstFile.name);
			intent.setDataAndType(Uri.parse(mFirstFile.url), FileMediaType.getOpenMIMEType(mimteType));
			intent.putExtra("key_fileinfo", mFirstFile);
		} 
		else if (mFirstFile.fileType == 2)
		{
			// video
			intent = new Intent(this.getContext(),VideoActivity.class);
			String url = mFirstFile.url;
			int mimteType = FileMediaType.getMediaType(mFirstFile.name);
			intent.setDataAndType(Uri.parse(url), FileMediaType.getOpenMIMEType(mimteType));
			intent.putExtra("key_file_time", mFirstFile.modifytime);
			intent.putExtra("key_remote", true);
			intent.putExtra("key_file_name", mFirstFile.name);
			intent.putExtra("key_file_size", mFirstFile.lsize);
			intent.putExtra("fileinfo", mFirstFile);
			
			if(mFirstFile.is3DVideo())
	    		intent.putExtra("key_is_stereo", true);
	    	else
	    		intent.putExtra("key_is_stereo", false);
			
			Log.d("Vpai_CameraControlView", "VideoActivity.KEY_FILE_SIZE="+mFirstFile.lsize);
		}
		else 
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.VIEW");  
			int mimteType = FileMediaType.getMediaType(mFirstFile.getFullPath());
			intent.setDataAndType(Uri.parse(""), FileMediaType.getOpenMIMEType(mimteType));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		try {
			intent.putExtra("cloud_gallery_key", false);
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before the page is activated. On API 19 and later the top layout is pushed down by
	 * the action bar height, and exitFullScreen restores the same margin.
	 */
	public void init(View view, Activity activity)
	{
		this.mMainView = (VPaiMainView) view;
		this.mMainActivity = activity ;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.camera_toplayout);
			if(relativeLayout != null)
			{
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)relativeLayout.getLayoutParams();
				int height = (int)this.getResources().getDimension(R.dimen.actionbar_height);
				params.topMargin = height;
				relativeLayout.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Coordinates go to the camera only while its media port is connected; a null location is
	 * ignored.
	 */
	private void updateLocationInfo(Location location) 
	{
		if (location != null && checkCameraConnected(false, true))
		{
			if (mCurVPaiDevice != null)
			{
				mCurVPaiDevice.mediaPortConn.updateLocation(location.getLatitude(), location.getLongitude(), null);
			}
		}
	}

	/**
	 * Builds the whole page once per instance: action bar contents, preview, pickers, display-mode
	 * controls, gestures and the platform popup. It also starts device discovery and shows the
	 * connect screen until a camera is found.
	 */
	private void initView() {
        Log.d("Vpai_CameraControlView", "initView() ");
		mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The action bar view is inflated on its own and only attached in onActivate, so its
		// buttons are wired here but appear later.
		mActionBarView = (RelativeLayout) inflater.inflate(R.layout.actionbar_preview, null);
		mCountdownIcon = (ImageView) mActionBarView.findViewById(R.id.actionbar_countdown);
		mCountdownIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCameraConnected(false, true)) {
					showCountdownMenu(CameraControlView.this);
				}
			}
		});
		mCountdownText = (TextView) mActionBarView.findViewById(R.id.actionbar_countdown_text);
		mSettingView = (ImageView) mActionBarView.findViewById(R.id.actionbar_setting);
		mCameraSdAlbumView = (ImageView) mActionBarView.findViewById(R.id.actionbar_camera_sd_album);

		mSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCameraConnected(true, true)) {
					SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
					Intent intent = new Intent(getContext(), SettingActivity.class);
					getContext().startActivity(intent);
				}
			}
		});

		mCameraSdAlbumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurVPaiDevice != null && mCurVPaiDevice.hasSDCard()) {
					RemoteFileActivity.sVPaiDevice = mCurVPaiDevice;
					Intent intent = new Intent(mMainActivity, RemoteFileActivity.class);
					mMainActivity.startActivity(intent);
				} else {
					VPaiApplication.showToast(R.string.camera_check_no_sd);
				}
			}
		});

		// Inflating into this view makes the layout's children reachable through findViewById from
		// here on.
		inflater.inflate(R.layout.camera_control_view, this);

		mFadeInAnimation = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(300);

		mFadeOutAnimation = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(300);

		mCameraTopView = (RelativeLayout) findViewById(R.id.camera_toplayout);

		// One shared indeterminate dialog that cannot be cancelled, reused by every live-stop
		// path, which change its message before showing it.
		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mCircleTabView = (CircleTabView) findViewById(R.id.tab_circle);

		mConnectView = (ConnectViewPager) findViewById(R.id.view_connect);
		mConnectView.setCurrentItem(mConnectView.getFirstPage());
		mConnectView.addOnPageChangeListener(new TabController(mConnectView, mCircleTabView));
		// Opening settings clears the cancel flag so discovery may connect again; cancelling sets
		// it, shows the connect screen and drops the pending timeout.
		mConnectView.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {
			@Override
			public void onClick(int viewID) {
				switch (viewID) {
				case R.id.btn_connect_wifi:
					mCancelWifiConnection = false;
					mMainActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_OPEN_WIFI);
					break;
				case R.id.btn_cancel_wifi:
					mCancelWifiConnection = true;
					showNoPreviewContent();
					// drop the pending connection timeout
					mHandler.removeMessages(MSG_CODE_TIMEOUT);
					break;
				default:
					break;
				}
			}
		});

		mLiveView = findViewById(R.id.view_livestream);

		mLiveHistoryBtn = (Button) findViewById(R.id.btn_live_history);
		mLiveHistoryBtn.setOnClickListener(this);

		mLiveShareBtn = (Button) findViewById(R.id.btn_live_share);
		mLiveShareBtn.setOnClickListener(this);

		mPreviewView = findViewById(R.id.view_preview);
		mRecordStatusText = (TextView) findViewById(R.id.record_status);
		mRecordStatusText.setVisibility(View.INVISIBLE);
		mBatteryView = (ImageView) findViewById(R.id.battery);
		mPlayerModeView = findViewById(R.id.player_mode_view);
		mFullScreenView = (ImageView)findViewById(R.id.fullscreen);
		mFullScreenView.setOnClickListener(this);
		mVR180Switch = (ImageView)findViewById(R.id.vr180_switch);
		mVR180Switch.setOnClickListener(this);
		mFullScreenView.setVisibility(View.INVISIBLE);
		mCameraView = (VideoView)findViewById(R.id.camera_view);
		mCameraView.setKeepScreenOn(true);
		mCameraView.setOnGestureListener(this);

		mCDAnimateView = (TextView) findViewById(R.id.countdown_digital);
		mCDAnimateView.setVisibility(View.GONE);

		mBeautyPicker = (RelativeLayout) findViewById(R.id.beauty_picker);
		mFilterPicker = (FilterPickView) findViewById(R.id.picker_view);
		mPickerBack = (LinearLayout) findViewById(R.id.picker_back);

		mFilterPicker.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
		mFilterPicker.setAdapter(mFilterPickerAdapter);
		// The adapter's item 1 is removed before any selection, so picker positions are counted
		// after the removal.
		mFilterPickerAdapter.remove(1);
		mFilterPickerAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Position 2 is the entry that opens the beauty grid; any other position hides it.
				// Both listeners store their choice in Config so onActivate can reset them to 0.
				if (position + 1 == 3) {
					mBeautyPicker.setVisibility(View.VISIBLE);
				} else {
					mBeautyPicker.setVisibility(View.GONE);
				}
				Config.getInstance().setScrollPosition(position);
				mFilterPickerAdapter.setSelected(Config.getInstance().getScrollPosition(), Config.getInstance().getSelectedIndex());
				mBeautyModeAdapter.onSelect(Config.getInstance().getSelectedIndex());
			}
		});
		mBeautyView = (GridView) findViewById(R.id.beauty_view);
		mBeautyModeAdapter = new BeautyAdapter(CameraControlView.this);
		mBeautyView.setAdapter(mBeautyModeAdapter);
		mBeautyView.setNumColumns(5);
		mBeautyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Config.getInstance().setSelectedIndex(position);
				mFilterPickerAdapter.setSelected(Config.getInstance().getScrollPosition(), Config.getInstance().getSelectedIndex());
				mBeautyModeAdapter.onSelect(Config.getInstance().getSelectedIndex());
			}
		});

		mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		mDisplayModeViews[0].setOnClickListener(this);
		mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		mDisplayModeViews[1].setOnClickListener(this);
		mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		// Only the first two display-mode views get this view as click listener; slot 2 is read in
		// exitFullScreen.
		mDisplayModeViews[0].setSelect(true);

		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		// 2: touch only, 1: motion only, otherwise both
		int interactiveMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("player_interactive_mode", 3);
		// The stored value uses the same codes updateInteractiveMode writes: 2 touch only, 1
		// motion only, any other value, including the default 3, both.
		boolean touchSelect = true;
		boolean motionSelect = true;
		if (interactiveMode == 2) {
			touchSelect = true;
			motionSelect = false;
		} else if (interactiveMode == 1) {
			touchSelect = false;
			motionSelect = true;
		} else {
			touchSelect = true;
			motionSelect = true;
		}
		mInteractiveModeTouchView.setSelect(touchSelect);
		mInteractiveModeMotionView.setSelect(motionSelect);
		updateInteractiveMode(touchSelect, motionSelect);
		mButtonRecord = (ImageView)findViewById(R.id.btn_record);
		mButtonRecord.setOnClickListener(this);

		mTxtTakePictureCountdown = (TextView) findViewById(R.id.txt_takepicture_countdown);

		mButtonTakePicture = (ImageView)findViewById(R.id.btn_effect);
		mButtonTakePicture.setOnClickListener(this);

		mButtonRecent = (CircleImageView)findViewById(R.id.btn_recent);
		if (!AppConfig.isLocalEnabled) {
			mButtonRecent.setVisibility(View.INVISIBLE);
		}
		mButtonRecent.setOnClickListener(this);

		// The preview is drawn with a vertical offset equal to the control bar height minus the
		// action bar height; fullScreen sets the offset to 0 and exitFullScreen restores it.
		mControlViewHeight = (int) (getResources().getDimension(R.dimen.control_bar_height) - getResources().getDimension(R.dimen.actionbar_height));
		mCameraView.setRenderOffset(0, mControlViewHeight);

		mControlview = (ViewGroup) findViewById(R.id.control_view);
		mCameraModeView = (RecyclerView) findViewById(R.id.camera_mode);
		LinearLayoutManager layoutmanager = new LinearLayoutManager(mMainActivity);
		layoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mCameraModeView.setLayoutManager(layoutmanager);
		mCameraModeAdapter = new ModeAdapter(mCameraModeView, this);
		mCameraModeView.setAdapter(mCameraModeAdapter);
		// The initial mode is photo, so the picker starts on position 2.
		mCameraModeAdapter.setSelected(null, mCameraMode);

		mControlBgFadeAnimation = new VerticalBgFadeAnimation(mControlview, getResources().getColor(R.color.control_bg));

		mCameraModeAdapter.setOnItemClickListener(new ModeAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mCameraModeAdapter.setSelected(view, position);
			}
		});

		// Horizontal scrolls over the control area are handed to the mode adapter; a return value
		// of 0 from its onScroll marks the gesture as used. Nothing scrolls while the reduced
		// recording bar is shown.
		final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mControlSimpled) {
					return false;
				}
				if (mCameraModeAdapter.onScroll(distanceX) == 0) {
					return true;
				}
				return false;
			}
		});

		// The listener always returns false, so buttons still get their clicks after the gesture
		// detector has seen the touch.
		final OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mControlSimpled){
					mGestureDetector.onTouchEvent(event);
				}

				return false;
			}
		};

		View controlTop = findViewById(R.id.control_top);
		controlTop.setClickable(true);
		controlTop.setOnTouchListener(touchListener);
		mCameraModeView.setOnTouchListener(touchListener);
		mButtonRecord.setOnTouchListener(touchListener);
		mButtonRecent.setOnTouchListener(touchListener);
		mButtonTakePicture.setOnTouchListener(touchListener);

		// Discovery results arrive in mVpaiDiscoveryFoundCallBack; if Wi-Fi is already connected,
		// a 20-second timeout shows the connect-timeout state when no camera answers.
		mNetworkListener = new NetworkListener();
		if (!mDeviceDiscoveryInit) {
			mDeviceDiscoveryInit = true;
			mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
			showNoPreviewContent();
			if (WifiHideAPI.isWifiNetworkConnected(getContext())) {
				// connection timeout after 20 seconds
				mHandler.removeMessages(MSG_CODE_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, 20 * 1000);
			}
		}

		mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		// The switcher's items are numbered 1 to 3 and map to projections 0, 2 and 1;
		// changeProjectionModeViews maps back the other way.
		mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
			@Override
			public void onDisplayModeSelected(int i) {
                Log.d("Vpai_CameraControlView", "setOnDisplayModeSwitchListener() i=" + i);
				switch (i) {
				case 1:
					mCameraView.setProjectionMode(0);
					changeProjectionModeViews(0);
					break;
				case 2:
					mCameraView.setProjectionMode(2);
					changeProjectionModeViews(2);
					break;
				case 3:
					mCameraView.setProjectionMode(1);
					changeProjectionModeViews(1);
					break;
				}
			}
		});
		mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
		// The projection chosen last time, kept in Config's page index, is restored to both the
		// player and the button.
		mCameraView.setProjectionMode(Config.getInstance().getPageIndex());
		changeProjectionModeViews(Config.getInstance().getPageIndex());


		mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);

		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

		// Builds the platform chooser once; showLiveStreamPlatformPopupWindow wraps it in a new
		// popup each time.
		initLiveStreamPlatformPopupWindow();
	}

	// 0: panorama, 2: crystal ball, 1: asteroid
	private void changeProjectionModeViews(int projectionMode) {
		// Projection 2 corresponds to switcher index 1 and projection 1 to index 2, so the two
		// numberings are swapped for those modes. The chosen projection is also stored as Config's
		// page index, which onClickMode cycles from.
		if (projectionMode == 0) {
			mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
			mDisplayModeSwitcher.setCurrentMode(0);
		} else if (projectionMode == 2) {
			mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing, R.string.str_crystalball);
			mDisplayModeSwitcher.setCurrentMode(1);
		} else if (projectionMode == 1) {
			mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
			mDisplayModeSwitcher.setCurrentMode(2);
		}
		Config.getInstance().setPageIndex(projectionMode);
	}

    /**
     * Shows the connect pager and releases the player. The pager gets the current Wi-Fi state and
     * the cancel flag so it shows the matching step.
     */
    public void showNoPreviewContent() {
        Log.d("Vpai_CameraControlView",">> showNoPreviewContent");
        boolean isWifiConnected = WifiHideAPI.isWifiNetworkConnected(getContext());
        if (isWifiConnected) {
            mConnectView.showConnectContent(true, mCancelWifiConnection);
        } else {
            mConnectView.showConnectContent(false, mCancelWifiConnection);
        }
        mConnectView.setVisibility(View.VISIBLE);
        mCircleTabView.setVisibility(View.VISIBLE);
        mCameraView.onDestroy();
        mCameraView.setVisibility(View.INVISIBLE);

        mCameraSdAlbumView.setVisibility(View.GONE);
        mHasClicked = false;
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
        dismissControlTopView();
        toggleControlView(true);
        stopCountdown();
    }

    /**
     * Shows the player with its spinner; the spinner is hidden by the startPreview reply.
     */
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

    /**
     * Has an empty body, so the live branches in the handler, mLiveStatusCb and stopPreview leave
     * the current views as they are.
     */
    public void  showLiveStreamContent(){
        // do nothing
    }

    /**
     * Accepted only for the current device and only if it has no media connection yet or this is
     * that connection. Events from older connections are logged and ignored.
     */
    @Override
    public int onMediaPortConnectted(MediaPortConn conn) {
        if(mCurVPaiDevice != null && (mCurVPaiDevice.mediaPortConn == null || conn == mCurVPaiDevice.mediaPortConn)) {
            mConnectView.saveFirstPage(isUsbCamera() ? 0 : 1);
            Config.getInstance().setLandscape(mMainActivity, mCurVPaiDevice.isUSBDevice());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Sends the stored auto-shutdown time, default "5", to the camera on every media
            // connection.
            String shuttimes = prefs.getString("CAMERA_SHUTDOWN_TIME", "5");
            mCurVPaiDevice.ctrlPortConn.setDeviceShutdownTime(shuttimes, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String s) {
                    Log.d("Vpai_CameraControlView", "onMessageResult: ");
                }
            });

            // For Wi-Fi cameras with an SD card a new scanner replaces any local one; its result
            // list sets mFirstFile, and the "filelist" reply in onMessageResult passes through
            // this scanner.
            if(checkHasSDCard()){
                mFileScanner = new FileScanner() {
                    @Override
                    public void onResult(int nError, String strError, ArrayList<FileInfo> arrFile) {
                    }

                    @Override
                    public void onResultList(List<FileInfo> arrFile) {
                        mFirstFile = arrFile.isEmpty() ? null : arrFile.get(0);
                        if(mFirstFile == null){
                            mButtonRecent.setImageResource(R.drawable.remotefile);
                        }
                    }
                };

            }
            // This is the second half of startPreview: the first call only asked for the media
            // port and returned -1, and this call finds it connected.
            startPreview();
            mHasClicked = false;
        }else{
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortConnectted event: " + (mCurVPaiDevice != null ? mCurVPaiDevice.mediaPortConn : "[no device]") + " >> " + conn);
        }
        return 0;
    }

    @Override
    public int onMediaPortDisconnected(MediaPortConn conn) {
        // Also runs when no device or media connection is stored, so a disconnect never leaves the
        // preview visible.
        if(mCurVPaiDevice == null || mCurVPaiDevice.mediaPortConn == null || conn == mCurVPaiDevice.mediaPortConn) {
            Log.e("Vpai_CameraControlView", "onMediaPortDisconnected()");

            mConnectView.setCurrentItem(mConnectView.getFirstPage());

            if (mCameraView.getPlayer() != null) {
                mCameraView.getPlayer().stop();
            }
            mCancelWifiConnection = false;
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
            // Camera-type state is cleared and a pending format change dropped, so the next camera
            // sets its own orientation.
            mIsUSBCamera = false;
            mHandler.removeMessages(MSG_CODE_CHANGE_CAMERA_FORMAT);
            mRecordStatus = RECORD_STATUS_NOT_START;

            if(mLiveStreamBroadcastLiving){
                mLiveStreamBroadcastLiving = false;
                mControlview.setVisibility(View.VISIBLE);
            }
            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(0);
            }

            // A reconnect notice is queued only if none is pending; see the reconnect branch of
            // mHandler.
            if (!mHandler.hasMessages(MSG_CODE_RECONNECT_CAMERA)) {
                mHandler.sendEmptyMessage(MSG_CODE_RECONNECT_CAMERA);
            }
        }else {
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortDisconnected event: " + mCurVPaiDevice.mediaPortConn + " >> " + conn);
        }
        return 0;
    }

    /**
     * Device-side recording reply: on 0 it marks recording, switches to video mode and the reduced
     * control bar, and pushes the reported duration. The sound plays only on the first such reply.
     */
    @Override
    public void onStartRecordCallback(int ret, int duration, String s) {
        if(ret == 0) {
            if(mRecordStatus != RECORD_STATUS_STARTED) {
                SoundPoolUtil.playSound4Record();
                mRecordStatus = RECORD_STATUS_STARTED;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraModeAdapter.setSelected(null,1);
                    }
                });
            }
            mCameraMode = CAMERA_MODE_VIDEO;
            toggleControlView(false);

            Message msg = Message.obtain();
            msg.what = MSG_CODE_UPDATE_RECORDER_TIME;
            msg.arg1 = duration;
            mRecordTime = duration;
            mHandler.sendMessage(msg);

            if(mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(2);
            }
        }else if(ret == -3) {
            // Code -3 falls back to recording on the phone; toggleLocalRecord(0) records video
            // with audio if the microphone is available.
            toggleLocalRecord(0);
        }else {
            printError(ret, s);
        }
    }

    /**
     * Code 0 plays the stop sound and loads the recording's thumbnail through Picasso into this
     * view; -5 (too short) just restores the controls; other codes go through printError.
     */
    @Override
    public void onStopRecordCallback(int ret, final String filename) {
        if(ret == 0) {
            mRecordStatus = RECORD_STATUS_NOT_START;
            SoundPoolUtil.playSound4StopRecord();
            // Fetch a thumb file here
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    // The thumbnail URL is built from the file name the device reported; a null
                    // URL leaves the recent button unchanged.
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
            // A too-short recording is treated as stopped: status reset, stop sound, and the
            // device marked back to status 1.
            mRecordStatus = RECORD_STATUS_NOT_START;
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
            printError(ret, null);
            toggleControlView(true);
        }
    }

    /**
     * Downloads a picture from the camera, tags it and deletes the original on the camera;
     * progress and completion are shown through the download popup on the UI thread.
     */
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

        // The file name is everything after the last "/" of the forwarded URL, for example
        // "a/b/IMG_1.jpg" gives "IMG_1.jpg"; the same name is used to delete the file on the
        // camera.
        final String filename = newremoteurl.substring(newremoteurl.lastIndexOf("/")+1);
        HttpDownloadManager.OnDownloadListener onDownloadListener = new HttpDownloadManager.OnDownloadListener() {
            @Override
            public void onDownloadStart(DownloadTask downloadTask) {
                Log.d("Vpai_CameraControlView","onDownloadStart");
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The popup is shown only while the page is active, but the 10-second
                        // re-enable fallback is set in every case.
                        if(mActivate) {
                            if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                int[] location = new int[2];
                                mMainView.getGalleryLocationOnScreen(location);
                                mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                                mDownloadProgressView.showPopupWindow(null);
                            }
                        }
                        mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS, 1000 * 10);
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

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the image bounds are decoded, giving width and height without
                        // loading pixels; JpegInsertTag then writes its tag into the saved JPEG
                        // with those sizes.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(mMainActivity.getContentResolver().openFileDescriptor(imageUri, "r").getFileDescriptor(), null, options);

                        int width = options.outWidth;
                        int height = options.outHeight;

                        JpegInsertTag jpegInsertTag = new JpegInsertTag();
                        jpegInsertTag.repalcePanoTag(saveName, width, height);
                        // The media scan broadcast is sent only in debug builds.
                        if (BuildConfig.DEBUG) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                            mMainActivity.sendBroadcast(mediaScanIntent);
                        }

                    } catch (Exception e) {
                        Log.d("Vpai_CameraControlView","e:" + e.toString());
                    }
                    // The camera's copy is deleted after any successful download, even if tagging
                    // threw.
                    mCurVPaiDevice.ctrlPortConn.requestDeleteRemoteFile(filename, null);
                }else{
                    VPaiApplication.showToast(R.string.err_download_photo_from_camera);
                }

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mActivate) {
                            // hidePopupWindow returning false means no hide animation runs, so the
                            // button is enabled at once; otherwise the animation's end listener
                            // enables it.
                            if (!mDownloadProgressView.hidePopupWindow(new DownloadProgressView.MyAnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    Log.d("Vpai_CameraControlView","onAnimationEnd() setEanble");
                                    mButtonRecord.setEnabled(true);
                                    mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                                }
                            })) {
                                Log.d("Vpai_CameraControlView","isHide==false to setEanble");
                                mButtonRecord.setEnabled(true);
                                mDownloadProgressView.setUnVisibility();
                                mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
                            }

                            VPaiApplication.showToast(R.string.takepic_ok);

                            mButtonRecent.setClickable(true);
                            mHasClicked = true;
                            toggleControlView(true);
                        }else{
                            // When the page is inactive the button is enabled now, and a renew
                            // message 100 ms later retries its work once the page becomes active.
                            Log.d("Vpai_CameraControlView","mActivate==false to setEanble");
                            mButtonRecord.setEnabled(true);
                            mDownloadProgressView.setUnVisibility();
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS, 100);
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
                            // Only forward progress is shown, so a lower value arriving late does
                            // not move the bar back.
                            if(mDownloadProgressView.getProgress() <= progress)
                                mDownloadProgressView.setProgress(progress);
                        }
                    }
                });
            }
        };

        // The 180 flag goes with the task so the download can take it into account.
        DownloadTask downloadTask = new DownloadTask(filename, newremoteurl,mIs180VrOn,onDownloadListener);
        HttpDownloadManager.instance().requestDownload(downloadTask);
    }


    /**
     * Device-pushed capture result: flag 1, or a device for which isSmalleye1684() is true,
     * downloads the file; other results only finish the progress bar.
     */
    @Override
    public void onTakePicture(String jsonMsg) {
        DeviceMessage.TakePictureResult  result = DeviceMessage.parseTakePictureResult(jsonMsg);
        if(result == null){
            Log.e("Vpai_CameraControlView","received null takePic response");
            return;
        }
        if(result.ret == 0) {
            if(result.flag == 1 || (mCurVPaiDevice != null && mCurVPaiDevice.isSmalleye1684())){
                downloadAndDeleteFile(result.url);
            }else{
                mHandler.removeMessages(MSG_CODE_OVERLAY_PROGRESS);
                mHandler.removeMessages(MSG_CODE_DOWNPROGRESS_TO_100);
                mHandler.sendEmptyMessage(MSG_CODE_DOWNPROGRESS_TO_100);
            }
        }else{
            printError(result.ret, null);
        }
    }

    /**
     * The shutter sound and progress popup start here and mHasTakingPicktureCmd tells
     * takePicture's reply not to repeat them; the 10-second fallback re-enables the button if no
     * result follows.
     */
    @Override
    public void onTakingPicture(int success) {
        if(success == 0) {
            SoundPoolUtil.playSound4Takepicture();
            mHasTakingPicktureCmd = true;
            if(mActivate && mDownloadProgressView.getVisibility() != View.VISIBLE) {
                int[] location = new int[2];
                mMainView.getGalleryLocationOnScreen(location);
                mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                mDownloadProgressView.showPopupWindow(null);
            }
            mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS, 1000 * 10);
            mHandler.sendEmptyMessage(MSG_CODE_OVERLAY_PROGRESS);
        }else{
            Log.d("Vpai_CameraControlView","onTakingPicture ret: " + success);
        }
    }

    /**
     * Only command -1 has a toast; other codes are ignored.
     */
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

    /**
     * A control-port event counts when it is for the current connection or the device's control
     * status is 0. A null DeviceInfo means the camera was lost: a reconnect notice is queued, the
     * device cleared and portrait restored.
     */
    @Override
    public void onCtrlPortConnection(CtrlPortConn ctrlPortConn,DeviceInfo deviceInfo) {
        Log.e("Vpai_CameraControlView", "## onCtrlPortConnection, deviceinfo:" + deviceInfo);

            if (mCurVPaiDevice != null && mCurVPaiDevice.ctrlPortConn == ctrlPortConn
                    || (mCurVPaiDevice != null && mCurVPaiDevice.ctrlStatus == 0)) {
                if (deviceInfo == null) {
                    if (!mHandler.hasMessages(MSG_CODE_RECONNECT_CAMERA)) {
                        mHandler.sendEmptyMessage(MSG_CODE_RECONNECT_CAMERA);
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

    /**
     * Re-posts the control bar in its current state and restarts the battery loop so new device
     * info shows at once.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Log.d("Vpai_CameraControlView", "## onDeviceInfoChanged, deviceinfo:" + deviceInfo);
        toggleControlView(!mControlSimpled);
        refreshBattery();
    }

    /**
     * Only successful "filelist" replies are used; the JSON list is turned into FileInfo entries
     * for mFileScanner. Parse errors, including no scanner yet, end in the catch.
     */
    @Override
    public void onMessageResult(String s) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(s);
        if (result == null) {
            return;
        }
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
        // Reading the buffer moves its position, so the bytes are copied once and the same array
        // goes to streamer, recorder and player.
        byte[] dataBytes = new byte[data.remaining()];
        data.get(dataBytes);

        // width and height carry the frame's audio flag and time (MediaPortListener); the
        // recorders take the video frames, their sound comes from the phone
        if (mLiveStreamBroadcastLiving && mStreamer != null) {
            mStreamer.feedPesData(dataBytes, dataBytes.length, width != 1, height);
        }
        if (mRecorder != null) {
            mRecorder.feedPesData(dataBytes, dataBytes.length, width != 1, height);
        }

        if(mActivate) {
            mCameraView.getPlayer().writeRawData(dataBytes, 0, width, height);
        }
    }

	/**
	 * A player error of type 1 while the stored resolution is 2048x1024 switches to 1920x960 and
	 * restarts the preview on the UI thread. Clearing mOldResolution makes startPreview send the
	 * new size.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("Vpai_CameraControlView", "onVideoError: " + what);
		if (1 == what && "2048x1024".equals(getCurResolution())) {
			Log.d("Vpai_CameraControlView", "change to 1920X960");
			mHandler.sendEmptyMessage(MSG_CODE_CHANGED_RESOLUTION);
			putCurResolution("1920x960");
			mMainActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mOldResolution = "";
					stopPreview();
					startPreview();					
				}	
			});
			
		}

		// Returning true tells MediaPlayer the error was handled, so its completion listener is
		// not called.
		return true;
	}

	// call back for UI
	@Override
	public void onLivestreamStatusCallback(String errorMsg, final int errCode) {
		// Runs only when an outside callback is registered; it then restarts the camera preview,
		// shows the reduced bar and starts the live timer.
		Log.d("Vpai_CameraControlView", "received livestream status: " + errCode
				+ " connected with wifi camera");
		if (mOnLiveStreamStatusCallback != null) {
			mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(errCode);
			MediaPortConn mpc = mCurVPaiDevice.mediaPortConn;
			if(mpc != null){
				mpc.startPreview(new DeviceMessage.DeviceMessageCallback() {
					
					@Override
					public void onMessageResult(String messageInfo) {
					}
				});
				toggleControlView(false);
				startLiveTimer();
			}

		}
	}

	// ///////// audio record interface
	public void setOnLiveStreamStatusCallback(
			OnLiveStreamStatusCallback callback) {
		// The callback receives status codes from both the USB streamer and
		// onLivestreamStatusCallback.
		mOnLiveStreamStatusCallback = callback;
	}

	/**
	 * Probes microphone access by starting and stopping a 48 kHz stereo AudioRecord; an
	 * IllegalStateException means no access. The recorder is released in both cases.
	 */
	private boolean hasAudioRecordPermission() {
		boolean success = true;
		int buffsize = AudioRecord.getMinBufferSize(48000,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord mRecorder = new AudioRecord(
				MediaRecorder.AudioSource.MIC, 48000,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				buffsize);
		try {
			mRecorder.startRecording();
			mRecorder.stop();
		} catch (IllegalStateException e) {
			success = false;
		}
		mRecorder.release();
		Log.d("Vpai_CameraControlView", "hasAudioRecordPermission:" + success);
		return success;
	}

	// //////// camera control interface

	public int toggleLapse() {
		// Returns -1 only when the media port is down. Each call that reaches toggleLocalRecord
		// flips mLapse: the first starts a time-scale-1 recording and shows the stop icon, the
		// next stops it and restores the controls.
		Log.d("Vpai_CameraControlView", "toggleLapse mode:" + mCameraMode);
		int ret = 0;
		if (!isCameraConnected(false, true)) {
			ret = -1;
		} else if (toggleLocalRecord(1) == 0) {
			if (mLapse == 0) {
				// start
				mLapse = 1;
				mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
				toggleControlView(false);
			} else {
				mLapse = 0;
				mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
				toggleControlView(true);
			}
		}
		return ret;
	}

	/**
	 * Any pending control-bar message is replaced, so two quick calls apply only the last
	 * visibility, 20 ms later.
	 */
	public void toggleControlView(boolean visible){
		mHandler.removeMessages(MSG_CODE_SHOW_CONTROL_BAR);
		Message msg = mHandler.obtainMessage(MSG_CODE_SHOW_CONTROL_BAR, visible?1:0, 0);
		mHandler.sendMessageDelayed(msg, 20);
	}



	/**
	 * Same condition as the local-recording branch of toggleRecord: a USB camera, or a Wi-Fi
	 * camera without an SD card, records on the phone.
	 */
	private boolean canLocalRecord() {
		return mCurVPaiDevice != null
				&& (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice
						.hasSDCard());
	}

	/**
	 * Needs both ports. A USB camera, a camera without an SD card, or a running local recording
	 * toggles the phone recorder; otherwise the camera records to its card.
	 */
	public int toggleRecord() {
		int ret = 0;

		if (!checkCameraConnected(true, true)) {
			VPaiApplication.showToast(R.string.error_not_connect_camera);
			ret = -1;
		} else if ((mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice
				.hasSDCard()) || mRecorder != null) {
			toggleLocalRecord(0);
		} else {
			// On battery, under 10 percent the camera is not asked to record and -2 is returned.
			if (mCurVPaiDevice.mDeviceInfo.externalpower == 0
					&& mCurVPaiDevice.mDeviceInfo.remainbattery < 10) {
				VPaiApplication.showToast(R.string.device_battery_recorder);
				ret = -2;
			} else {
				mCurVPaiDevice.mediaPortConn.toggleRecord(null, null);
				// The button is disabled for one second after sending the toggle so a double tap
				// does not send a second toggle.
				mButtonRecord.setEnabled(false);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mButtonRecord.setEnabled(true);
					}
				}, 1000);
			}
		}

		return ret;
	}

	/**
	 * The expression reduces to: a device is present, it is not on USB, and hasSDCard() is true.
	 */
	public boolean checkHasSDCard() {
		return  mCurVPaiDevice != null 
				&& (!mCurVPaiDevice.isUSBDevice()
				&& (mCurVPaiDevice.isUSBDevice() || mCurVPaiDevice.hasSDCard()));
	}

	/**
	 * Starts the phone recorder when none exists and stops it otherwise. Start fails with -1 for
	 * the low-battery check or under 300,000,000 bytes free; on success -0 is returned before the
	 * recorder reports back through LocalRecorderStatusListener.
	 */
	private int toggleLocalRecord(int timeScale) {
		int ret = 0;
		if (mRecorder == null) {
			// A true result from the application's isCurrentLevelValid() refuses recording with
			// the low-battery toast.
			if (((VPaiApplication)mMainActivity.getApplication()).isCurrentLevelValid()) {
				mRecordStatus = RECORD_STATUS_NOT_START;
				VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
				ret = -1;
			} else if(Util.getAvailableSpace(Config.cameraDir) < 300 * 1000 * 1000){
				mRecordStatus = RECORD_STATUS_NOT_START;
				VPaiApplication.showToast(R.string.recorder_low_storage);
				ret = -1;
			} else {
				mRecorder = new FlexibleRecorder();
				toggleControlView(false);

				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// Files are named "V" plus a yyyy_MM_dd_HH_mm_ss stamp and ".mp4"; with the 180
				// switch on, the last four characters are replaced so the name ends in "_V3D.mp4".
				String outputfile = Config.cameraDir + "/" + "V"
						+ format.format(date) + ".mp4";
				if(mIs180VrOn == true){
					outputfile = outputfile.substring(0,outputfile.length() - 4)
						+ "_V3D.mp4";
				}
				mRecorder.setOutput(outputfile, 1);
				mRecorder.setTimeScale(timeScale);
				// The recorder's temporary file is the output name with ".tmp"; the minute check
				// watches its size.
				mRecordingFile = new File(outputfile + ".tmp");
				String resolution = getCurResolution();
				String[] size = resolution.split("x");
				int v_width = Integer.parseInt(size[0]);
				int v_height = Integer.parseInt(size[1]);
				mRecorder.configureVideo(v_width, v_height,
						25, 4194304,
						"video/avc", true);
				Log.d("Vpai_CameraControlView", "recording width:" + v_width + ",height:" + v_height);
				// Audio is added only when timeScale is not 1, so time lapse is always silent;
				// without microphone access video records silently after a toast.
				if (timeScale != 1) {
					if (hasAudioRecordPermission()) {
						mRecorder.configureAudio(
								2,
								48000,
								60000,
								1,
								"audio/mp4a-latm", false);
					} else {
						VPaiApplication.showToast(R.string.audio_record_disable);
					}
				}

				mRecorder.startRecording(new LocalRecorderStatusListener(outputfile));
			}
		} else {
			stopLocalRecord();
		}

		return ret;
	}

	/**
	 * Calling it with no recorder does nothing, so the several stop paths may overlap; it always
	 * returns 0.
	 */
	private int stopLocalRecord() {
		if (mRecorder != null) {
			mRecorder.stopRecording();
			mRecordStatus = RECORD_STATUS_NOT_START;
			mRecorder = null;
			mRecordingFile = null;
			toggleControlView(true);
		}

		return 0;
	}

	/**
	 * Asks the camera to stop its own recording; the reply is ignored and the result arrives
	 * through onStopRecordCallback.
	 */
	public int stopRecord() {
		if (checkCameraConnected(false, true)) {
			mCurVPaiDevice.mediaPortConn
					.stopRecord(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String messageInfo) {
						}
					});
		}
		return 0;
	}

	// ////////// camera connecter control

	public int startPreview() {
		// Two-step start: the first call only asks for the media port and returns -1;
		// onMediaPortConnectted calls this again once the port is up, and then the preview is
		// configured and started.
		int ret = 0;
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		String resolution = getCurResolution();

		if (mCurVPaiDevice == null) {
			Log.d("Vpai_CameraControlView", "startPreview no device.");
			ret = -1;
		} else {
			mCurVPaiDevice.connectMediaPort(this, false);
			if (!checkCameraConnected(false, true)) {
				Log.d("Vpai_CameraControlView", "startPreview wait mediaport connected.");
				ret = -1;
			} else {
				final MediaPortConn mpc = mCurVPaiDevice.mediaPortConn;
				// The resolution is sent only when it differs from the last one sent; a malformed
				// stored string is caught and logged, and the preview still starts.
				if (!mOldResolution.equals(resolution)) {
					mOldResolution = resolution;
					try {
						String[] size = resolution.split("x");
						int v_width = Integer.parseInt(size[0]);
						int v_height = Integer.parseInt(size[1]);
						mpc.setResolution(v_width, v_height,
								new DeviceMessage.DeviceMessageCallback() {
									@Override
									public void onMessageResult(
											String messageInfo) {
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final boolean audioflag;
				// USB cameras never get audio; Wi-Fi cameras use the stored audio setting, off by
				// default.
				if (mCurVPaiDevice.isUSBDevice()) {
					audioflag = false;
				} else {
					audioflag = sharedPreferences.getBoolean(
							"CAMERA_AUDIO_FLAG", false);
				}
				mpc.setAudioOn(audioflag ? 1 : 0,
						null);
				// The reply hides the spinner and cancels the discovery timeout; a success also
				// queues the orientation update 1 s later.
				mpc.startPreview(new DeviceMessage.DeviceMessageCallback() {
					@Override
					public void onMessageResult(String messageInfo) {
						DeviceMessage.DeviceMessageResult res = DeviceMessage
								.parse(messageInfo);
						mHandler.removeMessages(MSG_CODE_CHANGE_CAMERA_FORMAT);
						if(res != null && res.ret == 0){
							mHandler.sendEmptyMessageDelayed(MSG_CODE_CHANGE_CAMERA_FORMAT, 1000);
						}
						
						
						mCameraView.setVisibility(View.VISIBLE);
						mCameraView.mProgressBar.setVisibility(View.GONE);
						mHandler.removeMessages(MSG_CODE_TIMEOUT);
					}
				});
				// The player reads the media connection directly; registering this view as error
				// listener lets onError react to resolution failures.
				mCameraView.startVideo(null, mpc);
				mCameraView.getPlayer().setOnErrorListener(this);
				showPreviewContent();

				Log.d("Vpai_CameraControlView", "startPreview started.");
			}
		}

		return ret;
	}

	/**
	 * While live, the live screen is kept; otherwise the player is released and hidden. The camera
	 * is asked to stop its preview only if its media port is connected.
	 */
	public int stopPreview() {
		int ret = 0;
		if (mLiveStreamBroadcastLiving) {
			showLiveStreamContent();
		} else {
			mCameraView.onDestroy();
			mCameraView.setVisibility(INVISIBLE);
			mCameraView.mProgressBar.setVisibility(INVISIBLE);
			dismissControlTopView();
		}
		stopCountdown();
		if (!checkCameraConnected(false, true)) {
			ret = -1;
		} else {
			mCurVPaiDevice.mediaPortConn
					.stopPreview(null);
		}
		return ret;
	}

	/**
	 * Disables record and recent buttons and sets a 6-second fallback to re-enable them; the reply
	 * either finishes the progress bar with a Picasso thumbnail or downloads the file.
	 */
	public int takePicture() {
		int ret = 0;
		if (!isCameraConnected(false, true)) {
			ret = -1;
		} else {
			mButtonRecord.setEnabled(false);
			mButtonRecent.setClickable(false);
			mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS, 6000);

			mCurVPaiDevice.mediaPortConn
					.takePicture(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String messageInfo) {
							DeviceMessage.TakePictureResult res = DeviceMessage
									.parseTakePictureResult(messageInfo);
							if (res == null) {
								Log.e("Vpai_CameraControlView", "not receive takepic response");
								mDownloadProgressView.setUnVisibility();
								mHandler.removeMessages(MSG_CODE_OVERLAY_PROGRESS);
								mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
								mButtonRecord.setEnabled(true);
							} else if (res.ret == 0) {
								// If onTakingPicture already announced this capture, sound and
								// popup are skipped; either way the flag is cleared for the next
								// capture.
								if (!mHasTakingPicktureCmd) {
									if (mActivate) {
										if (mDownloadProgressView
												.getVisibility() != View.VISIBLE) {
											int[] location = new int[2];
											mMainView
													.getGalleryLocationOnScreen(location);
											mDownloadProgressView
													.initStranslateAnimation(
															location[0],
															location[1]);
											mDownloadProgressView.showPopupWindow(null);
										}
										SoundPoolUtil.playSound4Takepicture();
										
									}
									mHandler.removeMessages(MSG_CODE_RENEW_TAKEPICTURE_STATUS);
									mHandler.sendEmptyMessageDelayed(MSG_CODE_RENEW_TAKEPICTURE_STATUS,
											6000);
									mHandler.sendEmptyMessage(MSG_CODE_OVERLAY_PROGRESS);
									
									
								}
								mHasTakingPicktureCmd = false;
								Log.d("Vpai_CameraControlView", "result.flag: " + res.flag
										+ ", isSmalleye1684: "
										+ mCurVPaiDevice.isSmalleye1684()
										+ ", module: "
										+ mCurVPaiDevice.mDeviceInfo.module
										+ ", " + mCurVPaiDevice.version);
								
								
								// The same rule as onTakePicture: unless flag is 1 or
								// isSmalleye1684() is true, the picture stays on the camera and
								// only its thumbnail is loaded.
								if (res.flag != 0x01
										&& !mCurVPaiDevice
												.isSmalleye1684()) {
									mHandler.removeMessages(MSG_CODE_OVERLAY_PROGRESS);
									mHandler.removeMessages(MSG_CODE_DOWNPROGRESS_TO_100);
									mHandler.sendEmptyMessage(MSG_CODE_DOWNPROGRESS_TO_100);
									VPaiPicasso
											.localPicasso(getContext())
											.load(mCurVPaiDevice
													.getDownloadUrl(res.url))
											.placeholder(R.drawable.remotefile)
											.error(R.drawable.remotefile)
											.resize(320, 320).centerCrop()
											.into(CameraControlView.this);
								} else {
									downloadAndDeleteFile(res.url);
								}
							} else {
								printError(res.ret, null);
							}
						}
					});
		}
		return ret;
	}

	// ///////// camera view change
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// Picasso delivers here every thumbnail loaded into this view, from local scans, finished
		// recordings and pictures.
		Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapLoaded" + bitmap);
		mButtonRecent.setImageBitmap(bitmap);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, 1, 0.5f,
				1, 0.5f);
		scaleAnimation.setDuration(500);
		mButtonRecent.startAnimation(scaleAnimation);
		// A new thumbnail means the files changed, so the device file list is requested again for
		// mFirstFile.
		requestSDFile();
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapFailed");
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

	/**
	 * USB cameras stream from the phone through a new LiveStreamer fed by onVideoDataCallback;
	 * Wi-Fi cameras are told to stream themselves. It returns -1 without a device and 0 otherwise,
	 * even when no media connection exists or a streamer is already running.
	 */
	public int startLiveStream(final String pushUrlApp,String guid, int width,
			int height, final String m3uUrl,long broadcastid,DeviceMessage.DeviceMessageCallback messageCallback) {
		Log.d("Vpai_CameraControlView", "startLiveStream: " + pushUrlApp + "______" + guid);
		int ret = 0;
		if (mCurVPaiDevice != null) {
			final MediaPortConn mpc = mCurVPaiDevice.mediaPortConn;
			if (mpc != null) {
				if(mCurVPaiDevice.isUSBDevice()){
					if(mStreamer == null){
						mStreamer = new LiveStreamer();
						mStreamer.setStreamerStatusCb(mMyLiveCb);
						mStreamer.setLiveStreamingInfo(guid, m3uUrl, Long.toString(broadcastid));
						mStreamer.setOutput(pushUrlApp, 2);
						
						String resolution = getCurResolution();
						String[] size = resolution.split("x");
						int v_width = Integer.parseInt(size[0]);
						int v_height = Integer.parseInt(size[1]);
						// If the requested size differs from the stored preview resolution, the
						// camera is asked for the requested size so frames match the encoder.
						if(v_width != width || v_height != height){
							setResolution(width,height);
						}
						

						mStreamer.configureVideo(width, height,
								25, 4194304,
								"video/avc", true);
						Log.d("Vpai_CameraControlView", "live streaming width:" + width + ",height:" + height);
						if (hasAudioRecordPermission()) {
							mStreamer.configureAudio(
									2,
									48000,
									60000,
									1,
									"audio/mp4a-latm", false);
						} else {
							VPaiApplication.showToast(R.string.audio_record_disable);
						}
						
						mStreamer.startStreaming(messageCallback);
						Log.d("Vpai_CameraControlView", "will start preview for live stream:" + mpc);
						mLiveStreamBroadcastLiving = true;
						mpc.startPreview(new DeviceMessage.DeviceMessageCallback() {
							@Override
							public void onMessageResult(String messageInfo) {
							}
						});
						toggleControlView(false);						
						startLiveTimer();
					}
				} else {
					// For Wi-Fi cameras the reply goes straight to the caller's callback; the live
					// flag is not set here.
					mpc.startLiveStream(pushUrlApp, guid,
							width, height, m3uUrl,broadcastid,
							messageCallback);
				}
			} else {
				ret = 0;
			}

		} else {
			ret = -1;
		}
		return ret;

	}

    /**
     * Stops the live timer first. A USB stream ends with its streamer and the camera preview; a
     * Wi-Fi camera is asked to stop and its reply is forwarded to the callback. The device is then
     * marked status 1 and 0 is returned.
     */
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



    /**
     * Forwards both integers unchanged to the camera's setResolution and ignores the reply; -1
     * only when no device is stored.
     */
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

    /**
     * For USB cameras the streamer answers through the callback, or, with no streamer, the page
     * returns to preview mode. For Wi-Fi cameras the query is sent and its reply ignored.
     */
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



    /**
     * Keeps the projection button and switcher in step with a projection change from the player
     * and closes the switcher popup.
     */
    @Override
    public void onProjectModeChange(int projectMode) {
        changeProjectionModeViews( projectMode );
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    /**
     * A tap on the video closes the switcher and toggles the display-mode bar, but only with the
     * media port connected and the full controls shown.
     */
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



    /**
     * Hides both top overlays at once, cancelling their fade animations.
     */
    private void dismissControlTopView() {
        mPlayerModeView.clearAnimation();
        mPlayerModeView.setVisibility(View.GONE);
        mPickerBack.clearAnimation();
        mPickerBack.setVisibility(View.GONE);
    }

    /**
     * Keeps the two overlays exclusive. A tap on the video toggles the mode bar, or just fades out
     * the picker if that is open. The effect button toggles the picker; if the mode bar is open it
     * is hidden first, and the fade-out end listener calls back here so the picker opens after the
     * fade.
     */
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



    /**
     * Undoes fullScreen: the orientation follows the camera type through Config, the top offsets
     * and bars return, and any VR or 180 display mode falls back to 101.
     */
    public void exitFullScreen() {

        mIsFullScreen = false;
        Config.getInstance().setLandscape(mMainActivity, 
                                    isUsbCamera());

        // On API 19 and later the view moves down by the status bar height and the top layout gets
        // back the action bar margin that fullScreen removed.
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

    /**
     * Locks to sensor landscape, hides action and navigation bars and the controls, and draws the
     * preview with no offset. In display mode 102 the battery and full-screen buttons are hidden
     * too.
     */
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

    /**
     * Callers pass the touch selection first and the motion selection second. Both give 3, only
     * the first 2, only the second 1; the value goes to the player and Config's retry count and is
     * stored under "player_interactive_mode". With neither, nothing changes but the previous value
     * is stored again.
     */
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

    /**
     * Maps a device or recorder code to a message: -3 and unknown codes storage error, -4 not
     * enough storage, -5 too short, -40 battery too low. The message goes to mHandler as
     * MSG_CODE_ERROR; code 0 sends nothing, and 0 is always returned.
     */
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
            msg.what = MSG_CODE_ERROR;
            msg.obj = errorString;
            mHandler.sendMessage(msg);
        }
        return 0;
    } //end of printError


    /**
     * Does nothing unless a broadcast is live. Type 1 first stops through the Facebook wrapper and
     * only then the camera; other types stop the camera first and finish per platform on the UI
     * thread.
     */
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
                                    // A missing or unparsable reply is reported as code 404, a
                                    // non-zero ret with its own value; the local stop runs in both
                                    // cases.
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
                                // Type 0 ends the YouTube event in the background, 2 needs no
                                // platform step, 4 stops through the Weibo wrapper; other types
                                // dismiss the dialog without restoring the preview.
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

    /**
     * Nothing happens while a stop dialog is already showing.
     */
    private void showStopLiveDialog() {
        if (mShowliveDlg == null || !mShowliveDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());

            String message = getResources().getString(R.string.livestream_stop_confirm);
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.stop_live, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Type 2 streams skip the progress dialog since their stop needs no platform
                    // call.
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


    /**
     * Common end of every stop path: clears the live flag, restores full controls and preview, and
     * forces the resolution to be sent again before startPreview.
     */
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

    /**
     * The share text gets a watch link built from mLiveStreamBroadcastId, so it is only meaningful
     * for YouTube broadcasts.
     */
    private void shareLiveUrl() {
        String url = "http://www.youtube.com/watch?v=" + mLiveStreamBroadcastId;
        SocialShareUtil.instance().shareLink2Others((Activity) getContext(),
                getResources().getString(R.string.share_live_watch_msg, url));
    }

    /**
     * Showing the bar also arms the 6-second auto-hide; hiding it closes the switcher popup first.
     */
    public void showPlayerModeView(int visibility) {

        if (visibility == View.VISIBLE) {
            mFadeInAnimation.start(mPlayerModeView);
        } else {
            mDisplayModeSwitcher.closePopup();
            mFadeOutAnimation.start(mPlayerModeView);
        }
        // auto-hide the player mode bar after a delay
        if (visibility == View.VISIBLE) {
            mHandler.removeMessages(MSG_CODE_HIDE_DISPLAYMODE_SWITCHER);
            Message msg = Message.obtain();
            msg.what = MSG_CODE_HIDE_DISPLAYMODE_SWITCHER;
            msg.arg1 = visibility;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }



    /**
     * Starts or restarts the 10-second battery loop in mHandler.
     */
    public void refreshBattery ()
    {
        mHandler.sendEmptyMessage(MSG_CODE_REFRESH_BATTERY);
    }



    /**
     * For USB cameras, recording means the phone recorder exists; for other devices or no device,
     * the status set by the camera's replies decides.
     */
    public boolean isRecording() {
        if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
            if (mRecorder != null) {
                return true;
            }
        } else {
            return mRecordStatus == RECORD_STATUS_STARTED;
        }
        return false;
    }

    /**
     * 屏幕关闭时停止录像
     */
    public void onScreenEvent(boolean screenOn) {
        // Turning the screen off ends a phone-side recording; recordings on the camera continue.
        Log.e("Vpai_CameraControlView", "onScreenEvent screenOn : " + screenOn);
        if (!screenOn && mRecorder != null) {
            stopLocalRecord();
            Log.d("Vpai_CameraControlView", "screen off to stopRecording()");
        }
    }

    /**
     * While the page is active, volume keys are always consumed and act as the shutter or record
     * button, except in live mode. A press counts only after 200 ms since the last one, with the
     * media port up, no key held and the record button enabled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyDown() keyCode=" + keyCode);
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            if (mActivate) {
                consumed = true;
                int curCameraMode = mCameraMode;

                if (System.currentTimeMillis() - mKeyDownTime > 200
                        && curCameraMode != CAMERA_MODE_LIVE
                        && checkCameraConnected(false, true)
                        && !mIsVolumeKeyDown
                        && mButtonRecord.isEnabled()) {
                    mKeyDownTime = System.currentTimeMillis();
                    mIsVolumeKeyDown = true;
                    switch (curCameraMode) {
                        case CAMERA_MODE_LAPSE:
                            onClickTogglelapse();
                            break;
                        case CAMERA_MODE_VIDEO:
                            onClickToggleRecord();
                            break;
                        case CAMERA_MODE_PHOTO:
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
        // The countdown only delays starting: with mLapse 1 a press stops the lapse at once.
        int timeNum = mCountdownNum;
        stopCountdown();
        if (mCountdownDelay == 0 || mLapse == 1) {
            toggleLapse();
        } else if (mCountdownDelay > 0 && timeNum == 0) {
            mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
            mCountdownNum = mCountdownDelay;
            showCDAnimation(mCountdownDelay);
        }
    }

    /**
     * Releasing either volume key allows the next press to count.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyUp() keyCode=" + keyCode);
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mIsVolumeKeyDown = false;
            consumed = true;
        }

        return consumed;
    }

    /**
     * 初始化直播平台选择弹窗
     */
    private void initLiveStreamPlatformPopupWindow() {
        // The Weibo entry stays only when AppConfig.isOverseas is set, and RTMP only when
        // AppConfig.isShowGuide is set; all entries route clicks to onClick.
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLiveStreamPlatformPopupWindowParentView = layoutInflater.inflate(R.layout.livestream_platform_selector, null);

        final View platformFacebook = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_facebook);
        final View platformYoutube = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_youtube);
        final View platformRTMP = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_rtmp);
        final View platformWeibo = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_weibo);

        if (!AppConfig.isOverseas) {
            platformWeibo.setVisibility(android.view.View.GONE);
        }

        if (!AppConfig.isShowGuide) {
            platformRTMP.setVisibility(android.view.View.GONE);
        }

        platformFacebook.setOnClickListener(this);
        platformYoutube.setOnClickListener(this);
        platformRTMP.setOnClickListener(this);
        platformWeibo.setOnClickListener(this);
    }

    /**
     * The popup is centred on parentView and placed directly above it. With parentView 1080 px
     * wide at x 0 and top 1600, and a 1080 x 400 popup, it appears at x 0, y 1200.
     */
    private void showLiveStreamPlatformPopupWindow(final View parentView) {
        dismissControlTopView();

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
        int statusBarHeight = rect.top;

        int offsetX = parentView.getWidth() / 2 - mPopupWindowWidth / 2;
        int offsetY = xPos[1] - mPopupWindowHeight;
        mLiveStreamPlatformPopupWindow.showAtLocation(parentView,
                Gravity.NO_GRAVITY, xPos[0] + offsetX, offsetY);
    }

    /**
     * 切换模式：延时拍摄、录像、拍照、直播
     */
    public void setCameraMode(int mode) {

        // Countdown controls are shown for every mode but live, which hides them again below.
        mCountdownIcon.setVisibility(View.VISIBLE);
        mCountdownText.setVisibility(View.VISIBLE);

        stopCountdown();
        switch (mode) {
            case CAMERA_MODE_LAPSE:
                mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
                break;
            case CAMERA_MODE_VIDEO:
                mButtonRecord.setImageResource(R.drawable.btn_start_record);
                break;
            case CAMERA_MODE_PHOTO:
                mButtonRecord.setImageResource(R.drawable.btn_shutter);
                break;
            case CAMERA_MODE_LIVE:
                mButtonRecord.setImageResource(R.drawable.btn_mode_live);
                mCountdownIcon.setVisibility(View.GONE);
                mCountdownText.setVisibility(View.GONE);
                break;
            // An unknown mode returns before mCameraMode is set, so only the countdown reset and
            // icon visibility have changed.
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
        // Passes the filter type and value straight to the player.
        mCameraView.setFilterMode(type, val);
    }

    /**
     * The recording look is used only while a broadcast is live: then the reduced bar shows "LIVE"
     * and the elapsed time; otherwise the full controls return.
     */
    private void updateLiveTime(final boolean isRecord, final int interval) {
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

    /**
     * Any older timer is cancelled first, so only one LiveTimerTask counts; the new one starts at
     * 0 and ticks every second.
     */
    private void startLiveTimer() {
        if (mLiveTimer != null) mLiveTimer.cancel();
        mCancelLiveTimer = false;
        mLiveTimer = new Timer();
        mLiveTimer.scheduleAtFixedRate(new LiveTimerTask(), 0, 1000);
    }

    /**
     * Cancels the timer, sets the flag so a run already under way shows nothing, and restores the
     * full controls through updateLiveTime(false, 0).
     */
    private void stopLiveTimer() {
        if (mLiveTimer != null) {
            mLiveTimer.cancel();
            mCancelLiveTimer = true;
        }
        updateLiveTime(false, 0);
    }

    private boolean isUsbCamera() {
        return mCurVPaiDevice != null ? mCurVPaiDevice.isUSBDevice() : false;
    }

    /**
     * Ends a YouTube event off the main thread while the shared progress dialog shows; success, or
     * any Google JSON error, ends in onLivingStreamStopped.
     */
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
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException e) {
                if (e != null) {
                    String msg = e.getMessage();
                    Log.d("Vpai_CameraControlView", "GoogleJsonResponseException:" + msg);
                    if (msg != null && msg.contains("redundantTransition")) {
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

            if (!isOk && errCode != -1) {
                String err = "" + errCode;
                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, err));
            } else {
                onLivingStreamStopped();
            }
        }

    }


    /**
     * Counts whole seconds of a broadcast; the interval starts at 0 for each new task.
     */
    private class LiveTimerTask extends TimerTask {
        private int interval = 0;

        @Override
        public void run() {
            if (!mCancelLiveTimer)
                updateLiveTime(true, interval++);
        }

    }

    //************************************************
    //  RecorderStatusListener（录像启动与停止）
    //************************************************

    private class LocalRecorderStatusListener implements RecorderStatusListener {

        /**
         * Final output path of the recording, used for the media scan after a successful stop.
         */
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

            // On success the mode follows isLive (0 time lapse, 1 video), the reduced bar is
            // shown, the control port is told a recording started, and the timer starts at 0. Any
            // other code restores the controls and reports it through printError.
            if (startCode == 0) {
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

                mCurVPaiDevice.ctrlPortConn.startRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {

                    }
                });

                if (mRecordStatus != RECORD_STATUS_STARTED) {
                    SoundPoolUtil.playSound4Record();
                    mRecordStatus = RECORD_STATUS_STARTED;
                }

                // -1 makes the first minute check run at second 0, since checkTime 0 is greater.
                mCheckStorageTime = -1;
                // 更新录像时间
                Message updateMsg = Message.obtain();
                updateMsg.what = MSG_CODE_UPDATE_RECORDER_TIME;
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

        /**
         * The control port is told to stop before the result is handled; with no device or control
         * port nothing at all happens.
         */
        @Override
        public void onStop(int stopCode, final boolean isLive) {
            Log.d("Vpai_CameraControlView", "Recorder onStop status = " + stopCode);

            if (mCurVPaiDevice == null || mCurVPaiDevice.ctrlPortConn == null)
                return;
            mCurVPaiDevice.ctrlPortConn.stopRecord(new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String result) {

                }
            });
            if (stopCode == 0) {
                mRecordStatus = RECORD_STATUS_NOT_START;
                SoundPoolUtil.playSound4StopRecord();

                final int targetMode = isLive ? 0 : 1;


                // The new file is announced to the media scanner only when AppConfig.isLogEnabled
                // is set.
                if (AppConfig.isLogEnabled) {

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
                            mHasClicked = true;
                        } else {
                            VPaiApplication.showToast(R.string.record_stopped);
                        }

                        mCameraModeAdapter.setSelected(null, targetMode);

                        toggleControlView(true);

                        // After a successful stop the local gallery is rescanned only for local
                        // builds whose device has an SD card, so the recent button shows the new
                        // recording.
                        if (AppConfig.isLocalEnabled && checkHasSDCard()) {
                            if (mFileScanner == null) {
                                mFileScanner = new FileScanner() {
                                    @Override
                                    public void onResult(int resultType, String filter, ArrayList<FileInfo> fileList) {
                                        mFileScanner.generateHeaderId(fileList);
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fileList) {
                                        if (fileList != null && fileList.size() > 0) {
                                            FileInfo info = fileList.get(0);
                                            if (info.fileType == 2) {
                                                String videoPath = info.getFullPath();
                                                Log.d("Vpai_CameraControlView", " getView() video Path=" + videoPath);
                                                final ThumbnailCacheManager manager = ThumbnailCacheManager.instance();
                                                manager.getThumbnail(videoPath, videoPath, 3);
                                                manager.addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                    @Override
                                                    public void onThumbnailCacheDone(String oldFilePath, String locationPath, int fileType, Bitmap bitmap) {
                                                        Log.d("Vpai_CameraControlView", " getView() onThumbnailCacheDone" + oldFilePath + "..." + locationPath + "..." + fileType + "..." + bitmap);
                                                        if (bitmap != null && !bitmap.isRecycled()) {
                                                            mButtonRecent.setImageBitmap(bitmap);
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

            // Reset for either outcome, so the next recording checks storage from its first
            // second.
            mCheckStorageTime = -1;

            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }


        }

        /**
         * Called with elapsed milliseconds while recording: 125400 ms becomes arg1 125 for the
         * timer text. It also keeps the mode picker and the reduced bar in step with the recorder.
         */
        @Override
        public void onRecordingTime(long timeMillis, boolean isLive) {
            if (mRecordStatus == RECORD_STATUS_STARTED) {
                Message msg = Message.obtain();
                msg.what = MSG_CODE_UPDATE_RECORDER_TIME;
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
