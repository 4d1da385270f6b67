package com.privaria.camera;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import com.qantik.astro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortConn;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera page: previews the device stream, takes pictures, records locally or on the device SD
 * card, and starts live streams. Device replies arrive through callbacks; UI changes go through
 * mHandler or runOnUiThread.
 */
public class CameraControlView extends IPagerView implements
		MediaPlayer.OnErrorListener, View.OnClickListener, Target,
		IGestureListener, CtrlPortConn.ConnectionListener,
		DeviceMessage.DeviceMessageCallback, MediaPortListener {

	Handler mHandler;

	private Activity mMainActivity;

	private int mRecordStatus = 0;
	private int mCameraMode = 0;

	private LiveStreamer mStreamer;
	private LiveStreamer.StreamerStatusCb mMyLiveCb;

	VPaiDevice mCurVPaiDevice;
	private FlexibleRecorder mRecorder;
	private File mRecordingFile;

	private CircleImageView mButtonRecent;
	private ImageView mButtonRecord;
	private VideoView mCameraView;

	private boolean mActivate;
	private boolean mHasTakingPicktureCmd = false;

	private DownloadProgressView mDownloadProgressView;
	private VPaiMainView mMainView;
	private int mLapse = 0;

	private String mOldResolution;
	private boolean mLiveStreamBroadcastLiving;
	private boolean mIs180VrOn;

	private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

	public interface OnLiveStreamStatusCallback {
		void onLiveStreamStatusChanged(int statusCode);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("Vpai_CameraControlView", "onVideoError: " + what);
		// Only an error with what == 1 while at 2048x1024 triggers a fallback: the stored
		// resolution drops to 1920x960 and the preview restarts. Any other error is logged and
		// swallowed, because returning true stops the player from also raising its completion
		// callback.
		if (1 == what && "2048x1024".equals(getCurResolution())) {
			Log.d("Vpai_CameraControlView", "change to 1920X960");
			mHandler.sendEmptyMessage(1010);
			putCurResolution("1920x960");
			mMainActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Clearing mOldResolution makes startPreview send the new resolution to the
					// device. Without it the equality check would skip setResolution.
					mOldResolution = "";
					stopPreview();
					startPreview();					
				}	
			});
			
		}

		return true;
	}

	// call back for UI
	@Override
	public void onLivestreamStatusCallback(String errorMsg, final int errCode) {
		Log.d("Vpai_CameraControlView", "received livestream status: " + errCode
				+ " connected with wifi camera");
		if (mOnLiveStreamStatusCallback != null) {
			mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(errCode);
			// mCurVPaiDevice is dereferenced without a null check, so this callback assumes a
			// device is already set whenever a status listener is registered.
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
		mOnLiveStreamStatusCallback = callback;
	}

	/**
	 * Probes microphone access by opening and starting a 48 kHz stereo 16-bit recorder. A failed
	 * start throws IllegalStateException, which is read as no permission. The recorder is released
	 * on both paths so the microphone is not held.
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
	 * Coalesces visibility requests: any pending 1015 message is dropped and only the latest state
	 * is posted after 20 ms. arg1 is 1 for visible and 0 for hidden.
	 */
	public void toggleControlView(boolean visible){
		mHandler.removeMessages(1015);
		Message msg = mHandler.obtainMessage(1015, visible?1:0, 0);
		mHandler.sendMessageDelayed(msg, 20);
	}



	private boolean canLocalRecord() {
		return mCurVPaiDevice != null
				&& (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice
						.hasSDCard());
	}

	/**
	 * USB devices and devices without an SD card record on the phone. A phone recording that is
	 * already running is always stopped here, whatever the device is. Otherwise the device records
	 * to its own card, unless it runs on battery below 10, which returns -2.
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
			if (mCurVPaiDevice.mDeviceInfo.externalpower == 0
					&& mCurVPaiDevice.mDeviceInfo.remainbattery < 10) {
				VPaiApplication.showToast(R.string.device_battery_recorder);
				ret = -2;
			} else {
				mCurVPaiDevice.mediaPortConn.toggleRecord(null, null);
				// The button stays disabled for one second so repeated taps cannot send
				// overlapping toggle commands to the device.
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

	public boolean checkHasSDCard() {
		return  mCurVPaiDevice != null 
				&& (!mCurVPaiDevice.isUSBDevice()
				&& (mCurVPaiDevice.isUSBDevice() || mCurVPaiDevice.hasSDCard()));
	}

	/**
	 * Starts a phone-side recording when none is running, or stops the current one. It refuses
	 * when the application reports the current level as valid, or when less than 300,000,000 bytes
	 * are free in Config.cameraDir.
	 */
	private int toggleLocalRecord(int timeScale) {
		int ret = 0;
		if (mRecorder == null) {
			if (((VPaiApplication)mMainActivity.getApplication()).isCurrentLevelValid()) {
				mRecordStatus = 0;
				VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
				ret = -1;
			} else if(Util.getAvailableSpace(Config.cameraDir) < 300 * 1000 * 1000){
				mRecordStatus = 0;
				VPaiApplication.showToast(R.string.recorder_low_storage);
				ret = -1;
			} else {
				mRecorder = new FlexibleRecorder();
				toggleControlView(false);

				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// The name comes from the start time, for example V2020_01_31_13_45_10.mp4. With
				// 180 VR on, ".mp4" is replaced to give V2020_01_31_13_45_10_V3D.mp4.
				String outputfile = Config.cameraDir + "/" + "V"
						+ format.format(date) + ".mp4";
				if(mIs180VrOn == true){
					outputfile = outputfile.substring(0,outputfile.length() - 4)
						+ "_V3D.mp4";
				}
				mRecorder.setOutput(outputfile, 1);
				mRecorder.setTimeScale(timeScale);
				// mRecordingFile tracks the ".tmp" companion of the output path rather than the
				// final .mp4.
				mRecordingFile = new File(outputfile + ".tmp");
				String resolution = getCurResolution();
				// The resolution must look like "WIDTHxHEIGHT", for example "1920x960" gives 1920
				// and 960. A malformed value throws, because nothing here catches the exception.
				String[] size = resolution.split("x");
				int v_width = Integer.parseInt(size[0]);
				int v_height = Integer.parseInt(size[1]);
				mRecorder.configureVideo(v_width, v_height,
						25, 4194304,
						"video/avc", true);
				Log.d("Vpai_CameraControlView", "recording width:" + v_width + ",height:" + v_height);
				// Audio is only set up for normal-speed recording. If the microphone probe fails,
				// recording still starts, video-only, after a toast.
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
	 * Safe to call repeatedly: it does nothing once mRecorder is null. It always returns 0.
	 */
	private int stopLocalRecord() {
		if (mRecorder != null) {
			mRecorder.stopRecording();
			mRecordStatus = 0;
			mRecorder = null;
			mRecordingFile = null;
			toggleControlView(true);
		}

		return 0;
	}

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
		int ret = 0;
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		String resolution = getCurResolution();

		// Returns -1 when there is no device, or when the media port is not connected yet; a later
		// call is expected once it is.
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
				// Resolution is only sent when it differs from the last one sent. mOldResolution
				// must be non-null here.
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
				// USB devices always preview without audio. Other devices use the
				// CAMERA_AUDIO_FLAG preference, which defaults to off.
				if (mCurVPaiDevice.isUSBDevice()) {
					audioflag = false;
				} else {
					audioflag = sharedPreferences.getBoolean(
							"CAMERA_AUDIO_FLAG", false);
				}
				mpc.setAudioOn(audioflag ? 1 : 0,
						null);
				mpc.startPreview(new DeviceMessage.DeviceMessageCallback() {
					@Override
					public void onMessageResult(String messageInfo) {
						DeviceMessage.DeviceMessageResult res = DeviceMessage
								.parse(messageInfo);
						// Each reply replaces any pending 1016. A new 1016 is only scheduled, one
						// second later, when the reply parses with ret 0. The preview view is
						// shown and 1001 is cancelled regardless.
						mHandler.removeMessages(1016);
						if(res != null && res.ret == 0){
							mHandler.sendEmptyMessageDelayed(1016, 1000);
						}
						
						
						mCameraView.setVisibility(View.VISIBLE);
						mCameraView.mProgressBar.setVisibility(View.GONE);
						mHandler.removeMessages(1001);
					}
				});
				mCameraView.startVideo(null, mpc);
				mCameraView.getPlayer().setOnErrorListener(this);
				showPreviewContent();

				Log.d("Vpai_CameraControlView", "startPreview started.");
			}
		}

		return ret;
	}

	public int stopPreview() {
		int ret = 0;
		// While a live broadcast is running, the video view is kept alive and the live content is
		// shown instead of tearing the view down.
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

	public int takePicture() {
		int ret = 0;
		if (!isCameraConnected(false, true)) {
			ret = -1;
		} else {
			mButtonRecord.setEnabled(false);
			mButtonRecent.setClickable(false);
			// Timeout 1012 fires after 6 s if no reply re-arms or cancels it. The record and
			// recent buttons stay disabled until then.
			mHandler.sendEmptyMessageDelayed(1012, 6000);

			mCurVPaiDevice.mediaPortConn
					.takePicture(new DeviceMessage.DeviceMessageCallback() {
						@Override
						public void onMessageResult(String messageInfo) {
							DeviceMessage.TakePictureResult res = DeviceMessage
									.parseTakePictureResult(messageInfo);
							if (res == null) {
								Log.e("Vpai_CameraControlView", "not receive takepic response");
								mDownloadProgressView.setUnVisibility();
								mHandler.removeMessages(1013);
								mHandler.removeMessages(1012);
								mButtonRecord.setEnabled(true);
							} else if (res.ret == 0) {
								// mHasTakingPicktureCmd being set suppresses the popup, the sound
								// and the 1012/1013 re-arm for one result. The flag is then
								// cleared for the next picture.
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
									mHandler.removeMessages(1012);
									mHandler.sendEmptyMessageDelayed(1012,
											6000);
									mHandler.sendEmptyMessage(1013);
									
									
								}
								mHasTakingPicktureCmd = false;
								Log.d("Vpai_CameraControlView", "result.flag: " + res.flag
										+ ", isSmalleye1684: "
										+ mCurVPaiDevice.isSmalleye1684()
										+ ", module: "
										+ mCurVPaiDevice.mDeviceInfo.module
										+ ", " + mCurVPaiDevice.version);
								
								
								// A flag other than 0x01 on a device that is not isSmalleye1684
								// loads a 320x320 thumbnail from the device into this Target. All
								// other results download and delete the file.
								if (res.flag != 0x01
										&& !mCurVPaiDevice
												.isSmalleye1684()) {
									mHandler.removeMessages(1013);
									mHandler.removeMessages(1014);
									mHandler.sendEmptyMessage(1014);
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
		Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapLoaded" + bitmap);
		mButtonRecent.setImageBitmap(bitmap);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, 1, 0.5f,
				1, 0.5f);
		scaleAnimation.setDuration(500);
		mButtonRecent.startAnimation(scaleAnimation);
		// Playing the scale animation from 0 to 1, centred, marks a new thumbnail. The SD file
		// list is refreshed after each thumbnail load.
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
	 * Returns -1 only when there is no device. A missing media port returns 0 without streaming.
	 * USB devices stream from the phone through LiveStreamer, and only when no streamer exists
	 * yet; other devices stream from the device itself.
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
						// The camera is switched to the requested size when it differs, but the
						// encoder is always configured with the requested width and height.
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
						// This flag is set before preview starts so that stopPreview keeps the
						// live view instead of destroying it.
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
}
