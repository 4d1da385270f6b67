package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VideoView;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.NetworkListener;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.IPagerView;

import java.io.File;
import java.util.List;

public class CameraControlView extends IPagerView implements
	MediaPlayer.OnErrorListener, View.OnClickListener, Target,
	IGestureListener, CtrlPortConn.ConnectionListener, DeviceMessage.DeviceMessageCallback, MediaPortListener {

	private Activity mMainActivity;
	public ViewGroup mControlview;
	private RelativeLayout mCameraTopView;
	private RelativeLayout mActionBarView;
	private VideoView mCameraView;
	private ImageView mButtonRecord;
	private ImageView mFullScreenView;
	private ImageView mCountdownIcon;
	private ImageView mVR180Switch;
	private TextView mCountdownText;
	private TextView mCDAnimateView;
	private TextView mTxtTakePictureCountdown;
	private PopupWindow mCountdownPopupWindow;

	private ConnectViewPager mConnectView;
	private FileInfo mFirstFile;

	boolean mIsUSBCamera;

	private FlexibleRecorder mRecorder;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private DownloadProgressView mDownloadProgressView;

	private LiveStreamer mStreamer;
	private boolean mLiveStreamBroadcastLiving;

	VPaiDevice mCurVPaiDevice;

	private NetworkListener mNetworkListener;

	private boolean mActivate;

	private boolean mAnimationEnded;

	private int mCameraMode;

	private int mCountdownDelay;

	private int mCountdownNum;

	/**
	 * Pictures (type 1) and videos (type 2) open in the app's own viewers; any other type is
	 * handed to an external viewer with read permission on the file URI.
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
		// A missing handler for the intent is caught so a tap never crashes the view.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		Log.d("Vpai_CameraControlView", "onOptionsItemSelected id="+id);
		switch (id) {
		case android.R.id.home:
			// The home button toggles live streaming: a running broadcast offers a stop dialog,
			// otherwise the platform picker opens.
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
				// The device goes to SettingActivity through a static field, so it must be set
				// before the activity starts.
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

	private void showCountdownMenu(final View anchor) {
		View contentView = inflate(getContext(), R.layout.menu_countdown, null);
		contentView.findViewById(R.id.btn_menu_contdown_off).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the chosen delay and any running count, so the next shutter press
				// acts at once.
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
				// A running countdown is cancelled before the delay changes, so a new delay never
				// applies to a count already under way.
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
		// Width is capped at the anchor width and height left free, so the measured height fits
		// the popup to its content.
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
		// rect.top is the status bar bottom; adding the action bar height places the menu under
		// both.
		mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int y = rect.top;
		int tabHeight = mMainActivity.getActionBar().getHeight();
		// place the menu just below the action bar
		mCountdownPopupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, y+tabHeight);
	}

	/**
	 * With no delay the picture is taken at once; otherwise the first press starts the countdown
	 * and a press during it cancels.
	 */
	private void onClickTakePicture() {
		// Read before stopCountdown() clears mCountdownNum; a non-zero value means a countdown was
		// running, so this press only cancels it.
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
	 * Plays one scale animation per second of delay, then fires the action for mCameraMode; the
	 * countdown icon stays unclickable until stopCountdown().
	 */
	private void showCDAnimation(final int repeat) {
		mAnimationEnded = false;
		mCountdownIcon.setClickable(false);
		final ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 2.1f, 0.2f, 2.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setStartOffset(50);
		scaleAnimation.setDuration(930);
		// One-element array so the anonymous listener can change the pass counter; it is reset
		// only by building a new animation.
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
				// Each pass shows repeat - num[0] on start and bumps num[0] on end; with repeat 5
				// the view shows 5,4,3,2,1 and the action fires after the fifth end, when num[0]
				// == repeat.
				Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationEnd >>>> "+num[0]+"/"+repeat+", mCountdownNum:"+mCountdownNum);
				num[0]++;
				mCDAnimateView.setVisibility(View.INVISIBLE);
				// stopCountdown() sets mCountdownNum to 0, so a cancel mid-sequence ends the chain
				// here without firing the action, because num[0] is still below repeat.
				if (mCountdownNum <= 0 || num[0] >= repeat) {
					// Reached on cancel as well as on completion; only a full run of repeat passes
					// triggers the mode action.
					if (num[0] == repeat) {
						stopCountdown();
						// Mode 3 has no case, so a finished countdown in that mode does nothing.
						switch (mCameraMode) {
							case 0: // time lapse
								toggleLapse();
								break;
							case 1: // video
								toggleRecord();
								break;
							case 2: // photo
								takePicture();
								break;
						}
					}
				} else {
					// The same animation object is restarted rather than repeated, so
					// onAnimationEnd runs once per digit and can check for cancellation between
					// passes.
					mCDAnimateView.startAnimation(scaleAnimation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationRepeat >>>> "+num[0]);
			}
		});

		mCDAnimateView.setText(String.valueOf(repeat));
		mCDAnimateView.setVisibility(View.VISIBLE);
		mCDAnimateView.startAnimation(scaleAnimation);
	}

	/**
	 * Restores the shutter image for the current mode and clears all countdown state; safe to call
	 * when no countdown is running.
	 */
	private void stopCountdown() {
		if (mCameraMode == 2) {
			mButtonRecord.setImageResource(R.drawable.btn_shutter);
		}
		if (mCameraMode == 0) {
			mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
		}
		if (mCameraMode == 1) {
			mButtonRecord.setImageResource(R.drawable.record_normal);
		}
		mCDAnimateView.clearAnimation();
		mCDAnimateView.setVisibility(View.GONE);
		mCountdownNum = 0;
		mTxtTakePictureCountdown.setText("");
		mAnimationEnded = true;
		mCountdownIcon.setClickable(true);
	}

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
				mCountdownIcon.setVisibility(mCameraMode == 3 ? View.INVISIBLE : View.VISIBLE);
			}
			if (mCountdownText != null) {
				mCountdownText.setVisibility(mCameraMode == 3 ? View.INVISIBLE : View.VISIBLE);
			}
			ab.setCustomView(mActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -1, Gravity.LEFT));
			ab.setDisplayShowCustomEnabled(true);
		}
		mCameraView.onResume();
		mActivate = true;
		mNetworkListener.requestServerBroadcast();

		try {
			Location loc = null;
			// GPS is preferred over network; updates come at most every 10 s or 2 m, and are
			// removed in onDeactivate().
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
			// Called even when loc is null, since no provider or no last fix both leave it null.
			updateLocationInfo(loc);
		} catch (SecurityException e) {
			Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
		}
		// The USB flag, first pager page, landscape setting and full-screen button are set only
		// when a connection is started here.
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
		startPreview();
	}

	private void requestSDFile() {
		if (mCurVPaiDevice != null && mCurVPaiDevice.ctrlPortConn != null && checkHasSDCard()) {
			mCurVPaiDevice.ctrlPortConn.requestGetFileList(this);
		}
	}

	private String getCurResolution() {
		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Defaults to 1920x960 until a resolution has been saved.
		return sps.getString("CAMERA_RESOLUTION", "1920x960");
	}

	private void putCurResolution(String resolution) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("CAMERA_RESOLUTION", resolution);
		editor.apply();
	}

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
		// Preview is kept while recording or streaming, so leaving the page does not cut off an
		// active capture.
		if (mCurVPaiDevice != null && mRecorder == null && mStreamer == null) {
			stopPreview();
		}
		if (mCountdownNum > 0) {
			stopCountdown();
		}
	}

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

	@Override
	public void onActivityDestroy() {
		Log.d("Vpai_CameraControlView", "onActivityDestroy()");
		// Only a USB camera records locally, so only then is the recorder stopped before the view
		// is destroyed.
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

	@Override
	public void onActivityStop() {
		Log.d("Vpai_CameraControlView", "onActivityStop: isAppOnForeground=" + VPaiApplication.isAppForeground());
		// When the whole app goes to the background, local recording, live streaming and preview
		// all stop, not only this page.
		if (!VPaiApplication.isAppForeground()) {
			stopLocalRecord();
			stopLocalLiveStream();
			stopPreview();
		}
	}

	@Override
	public boolean onBackPressed() {
		// In landscape, back leaves full screen and is consumed; otherwise the caller handles it.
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

}
