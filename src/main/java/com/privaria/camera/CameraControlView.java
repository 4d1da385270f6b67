package com.privaria.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.NetworkListener;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Timer;

/**
 * This one view takes player errors, clicks, Picasso image loads, gestures, control-port
 * connection events, device messages and media-port events. Picasso keeps a Target only by weak
 * reference, so making this long-lived view the Target keeps the load's result from being dropped
 * early.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target,
        IGestureListener, CtrlPortConn.ConnectionListener, DeviceMessage.DeviceMessageCallback, MediaPortListener {
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";
    /**
     * A blank final with no initializer here, so every constructor has to assign it exactly once
     * or the class will not compile.
     */
    private final String TAG;

    /**
     * The four camera modes are 0 to 3 and are told apart only by value, so each value must stay
     * distinct.
     */
    private static final int CAMERA_MODE_LAPSE = 0;
    private static final int CAMERA_MODE_VIDEO = 1;
    private static final int CAMERA_MODE_PHOTO = 2;
    private static final int CAMERA_MODE_LIVE = 3;

    /**
     * Recording moves from 0 to 1 to 2. STARTING lies between the other two so that a start
     * already in progress can be told apart from one that is finished.
     */
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;

    private static final int FILTER_MODE_AUTO = 0;

    /**
     * 20000 is twenty times LIVE_TIMER_INTERVAL.
     */
    private static final int MESSAGE_TIMEOUT = 20000;
    private static final int LIVE_TIMER_INTERVAL = 1000;

    public static final String PLAYER_INTERACTIVE_MODE = "player_interactive_mode";

    /**
     * The two request codes, 1 and 2001, are kept apart so that replies to them cannot be
     * confused.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
    private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;

    /**
     * The message codes run from 1000 to 1017 with 1003 unused. Each must stay unique, because a
     * message is identified only by its code. STOP_PREVIEW, at 1009, is listed out of numeric
     * order but does not clash with 1007 or 1008.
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

    /**
     * The taking-picture and picture-end codes, 1013 and 1014, form a pair. Renumbering one of
     * them without the other breaks the pair.
     */
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    public static final int MSG_CODE_TAKE_PICTURE_END_WORKAROUND = 1014;
    public static final int MSG_REFRESH_CONTROL_VIEW = 1015;

    public static final int MSG_CODE_PREVIEW_STARTED = 1016;

    public static final int MSG_DISCONNECTED = 1017;

    /**
     * This holds the value 10000. It follows the naming of the message codes but lies outside the
     * range 1000 to 1017, so it cannot be mistaken for one of them.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10000;

    private static final String CAMERA_PATH = Config.cameraDir;

    private String loadLocalThumbnailUrl;

    private Activity mMainActivity;
    private VPaiMainView mMainView;

    VPaiDevice mCurVPaiDevice;
    boolean mIsUSBCamera;

    private ConnectViewPager mConnectView;

    private View mPlayerModeView;
    private View mPreviewView;
    private View mLiveView;

    private VideoView mCameraView;

    private RelativeLayout mCameraTopView;
    private RelativeLayout mActionBarView;
    private CircleTabView mCircleTabView;

    private ImageView mBatteryView;
    private ImageView mCameraSdAlbumView;
    private ImageView mSettingView;
    private ImageView mVR180Switch;

    private ImageView mButtonTakePicture;
    private ImageView mButtonRecord;
    private TextView mRecordStatusText;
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

    private int mRecordStatus;

    private int mCameraMode;

    private int mRecordTime;

    private int mCountdownNum;
    private int mCountdownDelay;

    private boolean mHasClicked;

    private boolean mActivate;
    private boolean mCancelWifiConnection;
    private boolean mIsFullScreen;
    private boolean mControlSimpled;

    private HorizontalImageText[] mDisplayModeViews;


    private boolean mHasTakingPicktureCmd;

    private TextView mCDAnimateView;

    private FileScanner mFileScanner;
    private FileInfo mFirstFile;
    private TextView mTxtTakePictureCountdown;

    private PopupWindow mCountdownPopupWindow;

    private TextView mCountdownText;

    private ImageView mCountdownIcon;

    private PopupWindow mLiveStreamPlatformPopupWindow;
    private View mLiveStreamPlatformPopupWindowParentView;

    // for record
    private final int VIDEO_FPS_CONSTANT;
    private final int VIDEO_BITRATE_CONSTANT;
    private final String VIDEO_MIME;
    private final int AUDIO_CHANNELS;
    private final int AUDIO_SAMPLERATE;
    private final int AUDIO_BITRATE;
    private final String AUDIO_MIME;
    private File mRecordingFile;
    private FlexibleRecorder mRecorder;
    /**
     * This is a plain Object, not final, so reassigning it would leave threads that use it as a
     * lock holding different monitors.
     */
    private Object mRecorderObjLock;

    private LiveStreamer mStreamer;

    private int mLapse;
    private String mOldResolution;
    private NetworkListener mNetworkListener;
    private boolean mDeviceDiscoveryInit;
    private int mLiveStreamType;
    private String mLiveStreamBroadcastId;
    private String mLiveStreamBroadcastTitle;
    private long mLiveStreamBroadcastPublishTime;
    private String mLiveStreamBroadcastWatchUrl;
    private boolean mLiveStreamBroadcastLiving;

    private boolean mIs180VrOn;
    private Timer mLiveTimer;

    private LocationManager mLocationManager;

    private ProgressDialog mProgressDialog;

    private boolean mIsVolumeKeyDown;
    private long mKeyDownTime;
    private int mCheckStorageTime;

    public interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int status);
    }

    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

    private AlertDialog mShowliveDlg;

    private boolean mAnimationEnded;

    private LocationListener mLocationListener;
    Handler mHandler;

    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack;
    private DeviceMessage.DeviceMessageCallback mLiveStatusCb;
    private LiveStreamer.StreamerStatusCb mMyLiveCb;
    /**
     * This flag is separate from mLiveTimer, so cancelling the live timer can be recorded even
     * when mLiveTimer itself is left untouched.
     */
    private boolean mCancelLiveTimer;
}
