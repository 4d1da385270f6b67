package com.privaria.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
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
import com.privaria.gallery.RemoteFileActivity;
import com.privaria.util.NetworkListener;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Camera page: live preview, capture controls, filter and beauty pickers, projection switching and
 * the connect-to-device screen shown while no camera is attached.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener,
		Target, IGestureListener, CtrlPortConn.ConnectionListener, DeviceMessage.DeviceMessageCallback, MediaPortListener {

	// top
	private RelativeLayout mActionBarView;
	private ImageView mCountdownIcon;
	private TextView mCountdownText;
	private ImageView mSettingView;
	private ImageView mCameraSdAlbumView;

	private RelativeLayout mCameraTopView;

	private ProgressDialog mProgressDialog;

	private ConnectViewPager mConnectView;
	private View mLiveView;
	private Button mLiveHistoryBtn;
	private Button mLiveShareBtn;
	private View mPreviewView;
	private View mPlayerModeView;
	private VideoView mCameraView;
	private ImageView mFullScreenView;
	private ImageView mVR180Switch;
	private TextView mCDAnimateView;
	private TextView mRecordStatusText;
	private ImageView mBatteryView;

	private CircleTabView mCircleTabView;

	private DownloadProgressView mDownloadProgressView;

	private RelativeLayout mBeautyPicker;
	private FilterPickView mFilterPicker;
	private LinearLayout mPickerBack;

	private GridView mBeautyView;
	private BeautyAdapter mBeautyModeAdapter;
	private FilterAdapter mFilterPickerAdapter;

	// Bottom
	public ViewGroup mControlview;
	private ImageView mButtonRecord;
	private TextView mTxtTakePictureCountdown;
	private ImageView mButtonTakePicture;
	private CircleImageView mButtonRecent;
	private RecyclerView mCameraModeView;
	private ModeAdapter mCameraModeAdapter;

	private DisplayModeSwitcher mDisplayModeSwitcher;
	private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;

	private FadeAnimation mFadeInAnimation;
	private FadeAnimation mFadeOutAnimation;
	private VerticalBgFadeAnimation mControlBgFadeAnimation;
	private int mControlViewHeight;

	private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack;
	private NetworkListener mNetworkListener;
	private boolean mDeviceDiscoveryInit = false;
	private boolean mControlSimpled = false;
	private boolean mCancelWifiConnection;
	Handler mHandler;

	VPaiDevice mCurVPaiDevice;

	private LocationManager mLocationManager;
	private Activity mMainActivity;

	private int mCameraMode;

	private boolean mHasClicked;

	/**
	 * Inflates the action bar and the control layout, wires every listener, restores saved display
	 * and interaction modes, and starts device discovery. It expects mHandler and mMainActivity to
	 * be set already.
	 */
	private void initView() {
        Log.d("Vpai_CameraControlView", "initView() ");
		mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
					// The settings screen reads the device from this static field, so it must be
					// set before the activity starts.
					SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
					Intent intent = new Intent(getContext(), SettingActivity.class);
					getContext().startActivity(intent);
				}
			}
		});

		mCameraSdAlbumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The album opens only when a device is attached and reports an SD card; otherwise
				// the user gets a toast.
				if (mCurVPaiDevice != null && mCurVPaiDevice.hasSDCard()) {
					RemoteFileActivity.sVPaiDevice = mCurVPaiDevice;
					Intent intent = new Intent(mMainActivity, RemoteFileActivity.class);
					mMainActivity.startActivity(intent);
				} else {
					VPaiApplication.showToast(R.string.camera_check_no_sd);
				}
			}
		});

		// The layout is inflated into this view, so every findViewById below depends on this call
		// coming first.
		inflater.inflate(R.layout.camera_control_view, this);

		mFadeInAnimation = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(300);

		mFadeOutAnimation = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(300);

		mCameraTopView = (RelativeLayout) findViewById(R.id.camera_toplayout);

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so a wait in progress cannot be dismissed with the back key.
		mProgressDialog.setCancelable(false);
		mCircleTabView = (CircleTabView) findViewById(R.id.tab_circle);

		mConnectView = (ConnectViewPager) findViewById(R.id.view_connect);
		// Connection pages always start from the first page.
		mConnectView.setCurrentItem(mConnectView.getFirstPage());
		mConnectView.addOnPageChangeListener(new TabController(mConnectView, mCircleTabView));
		mConnectView.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {
			@Override
			public void onClick(int viewID) {
				switch (viewID) {
				case R.id.btn_connect_wifi:
					mCancelWifiConnection = false;
					// Request code 1 identifies the Wi-Fi settings result in the host activity.
					mMainActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
					break;
				case R.id.btn_cancel_wifi:
					// The flag must be set before showNoPreviewContent, which passes it to the
					// connect view.
					mCancelWifiConnection = true;
					showNoPreviewContent();
					// drop the pending connection timeout
					mHandler.removeMessages(1001);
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
		// Keeps the display awake while the camera view is attached.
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
		mFilterPickerAdapter.remove(1);
		mFilterPickerAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Position 2 is the only entry that opens the beauty grid; every other filter
				// position hides it. The list has already had entry 1 removed, so positions here
				// are indices into the shortened list.
				if (position + 1 == 3) {
					mBeautyPicker.setVisibility(View.VISIBLE);
				} else {
					mBeautyPicker.setVisibility(View.GONE);
				}
				Config.getInstance().setScrollPosition(position);
				// Selection is read back from Config rather than from the click arguments, so both
				// adapters show whatever Config holds after the update.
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
		mDisplayModeViews[0].setSelect(true);

		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		// 2: touch only, 1: motion only, otherwise both
		int interactiveMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("player_interactive_mode", 3);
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
		// Applies the stored preference to the player so it matches the highlighted buttons.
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

		// The offset is the control bar height minus the action bar height. For example, 120px
		// minus 56px gives 64px, so rendering is shifted clear of the part of the bar that
		// overlaps the video.
		mControlViewHeight = (int) (getResources().getDimension(R.dimen.control_bar_height) - getResources().getDimension(R.dimen.actionbar_height));
		mCameraView.setRenderOffset(0, mControlViewHeight);

		mControlview = (ViewGroup) findViewById(R.id.control_view);
		mCameraModeView = (RecyclerView) findViewById(R.id.camera_mode);
		LinearLayoutManager layoutmanager = new LinearLayoutManager(mMainActivity);
		layoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mCameraModeView.setLayoutManager(layoutmanager);
		mCameraModeAdapter = new ModeAdapter(mCameraModeView, this);
		mCameraModeView.setAdapter(mCameraModeAdapter);
		// Highlights the current camera mode before any user interaction.
		mCameraModeAdapter.setSelected(null, mCameraMode);

		mControlBgFadeAnimation = new VerticalBgFadeAnimation(mControlview, getResources().getColor(R.color.control_bg));

		mCameraModeAdapter.setOnItemClickListener(new ModeAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mCameraModeAdapter.setSelected(view, position);
			}
		});

		final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// In the simplified control layout, horizontal scrolling does not switch camera
				// modes.
				if (mControlSimpled) {
					return false;
				}
				// A zero result from the mode adapter means it took the scroll, so the gesture is
				// consumed; any other value lets it pass on.
				if (mCameraModeAdapter.onScroll(distanceX) == 0) {
					return true;
				}
				return false;
			}
		});

		final OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mControlSimpled){
					mGestureDetector.onTouchEvent(event);
				}

				// Always returns false so the buttons and the mode list still get their normal
				// clicks and scrolls after the detector has seen the event.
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

		mNetworkListener = new NetworkListener();
		// Guards against registering the discovery callback with the network listener more than
		// once.
		if (!mDeviceDiscoveryInit) {
			mDeviceDiscoveryInit = true;
			mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
			showNoPreviewContent();
			// The timeout is armed only when Wi-Fi is already up. Removing any pending message
			// first keeps a single timeout queued.
			if (WifiHideAPI.isWifiNetworkConnected(getContext())) {
				// connection timeout after 20 seconds
				mHandler.removeMessages(1001);
				mHandler.sendEmptyMessageDelayed(1001, 20 * 1000);
			}
		}

		mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
			@Override
			public void onDisplayModeSelected(int i) {
                Log.d("Vpai_CameraControlView", "setOnDisplayModeSwitchListener() i=" + i);
				// Switcher indices 1, 2 and 3 map to projection modes 0, 2 and 1.
				// changeProjectionModeViews maps them back to switcher modes 0, 1 and 2. Keep both
				// tables in step when adding a mode.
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
		// Restores the last projection mode saved in Config. changeProjectionModeViews writes the
		// same value back.
		mCameraView.setProjectionMode(Config.getInstance().getPageIndex());
		changeProjectionModeViews(Config.getInstance().getPageIndex());


		mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);

		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

		initLiveStreamPlatformPopupWindow();
	}

	// 0: panorama, 2: crystal ball, 1: asteroid
	private void changeProjectionModeViews(int projectionMode) {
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
		// Stored even when the mode matches none of the branches above, in which case the views
		// are left unchanged.
		Config.getInstance().setPageIndex(projectionMode);
	}

    /**
     * Switches to the connect screen. It hides the preview, live and album views, stops any
     * countdown, and chooses the Wi-Fi or no-Wi-Fi content from the current network state.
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
        // The player is torn down, not just hidden, whenever the preview is replaced by the
        // connect screen.
        mCameraView.onDestroy();
        mCameraView.setVisibility(View.INVISIBLE);

        mCameraSdAlbumView.setVisibility(View.GONE);
        // Clearing the click latch here lets the next connection accept a new click.
        mHasClicked = false;
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
        dismissControlTopView();
        // The full control bar is restored, so no simplified layout carries over to the
        // disconnected state.
        toggleControlView(true);
        stopCountdown();
    }


}
