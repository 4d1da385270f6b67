package com.privaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.qantik.astro.R;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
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
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

public class CameraControlView extends IPagerView implements  
								MediaPlayer.OnErrorListener, 
								View.OnClickListener, 
								Target, 
								IGestureListener, 
								CtrlPortConn.ConnectionListener,
								DeviceMessage.DeviceMessageCallback,
								MediaPortListener
{
	
	//view
	private VPaiMainView 		mMainView;
	private VideoView 			mCameraView;
	private ImageView 			mButtonRecord;
	private ImageView 			mFullScreenView;
	private ImageView 			mVR180Switch;
	private ImageView 			mBatteryView;
	private Activity 			mMainActivity;
	public ViewGroup 			mControlview;
	private LinearLayout 		mPickerBack;
	
	private HorizontalImageText[] mDisplayModeViews;
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;
	private DisplayModeSwitcher mDisplayModeSwitcher;
	private PopupWindow mLiveStreamPlatformPopupWindow;
	
	private boolean 			mActivate = false;
	private int 				mCameraMode = 0;
	private int					mCountdownNum;
	private int					mCountdownDelay;
	private int 				mRecordTime;
	private boolean 			mIsFullScreen;
	private FlexibleRecorder 	mRecorder;
	
	private FileInfo 			mFirstFile;
	private boolean 			mHasClicked;
	
	///////////  device ///////////
    VPaiDevice mCurVPaiDevice;
    
    private String mOldResolution;
  
    //live stream
    private int mLiveStreamType;
    private String mLiveStreamBroadcastId;
    private String mLiveStreamBroadcastTitle;
    private long  mLiveStreamBroadcastPublishTime;
    private String mLiveStreamBroadcastWatchUrl;
    private boolean mLiveStreamBroadcastLiving;
    
    private boolean mIs180VrOn;
    
    private NetworkListener mNetworkListener;
    
    Handler mHandler;
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == 1)
    	{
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
                	mHandler.removeMessages(1001);
                	// Arms a timeout for the broadcast request: any pending 1001 is removed first,
                	// so repeated cancels keep a single timer that fires 20*1000 = 20000 ms after
                	// the latest request.
                	mHandler.sendEmptyMessageDelayed(1001, 20*1000);
        		}
        	}
    	}
    	else if(requestCode == 2001)
    	{
    		if(resultCode != Activity.RESULT_OK)
    			return;
    		
    		// Result of the live stream setup screen. All broadcast fields are overwritten
    		// together, so missing extras reset them to 0, null or false rather than keeping
    		// values from an earlier broadcast.
    		mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
    		mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
    		mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
    		mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
    		mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
    		mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
    		
    		// When the broadcast is not living, the saved resolution is cleared to the empty
    		// string.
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
    
    private boolean checkCameraConnected(boolean ctrlSocket, boolean mediaSocket)
    {   
    	// Status 2 counts as connected. A socket is only checked when its flag is true, and a null
    	// device always fails.
    	if (mCurVPaiDevice == null ||
    		(ctrlSocket && mCurVPaiDevice.ctrlStatus != 2) ||
    		(mediaSocket && mCurVPaiDevice.mediaStatus != 2))
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    private boolean isCameraConnected(boolean ctrlSocket, boolean mediaSocket)
    {   
    	// Same check as checkCameraConnected, but it also shows a toast on failure. Use
    	// checkCameraConnected for silent checks.
    	if (!checkCameraConnected(ctrlSocket, mediaSocket))
    	{
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		return false;
    	}
    	
    	return true;
    }
	
	private void onClickMode()
    {
		// Any page index outside 0..2 falls through with newpageindex still 0, so an unknown mode
		// resets to 0.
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
		switch (v.getId()) 
		{
		case R.id.btn_recent:
			
			if (mFirstFile == null)
			{
				VPaiApplication.showToast(R.string.no_file);
				break;
			}
			
			// The SD card copy is opened only for a non-USB device with a live control socket, an
			// SD card and mHasClicked set. Otherwise the local file is opened, even when a device
			// is connected.
			if (checkCameraConnected(true, false) && checkHasSDCard() && 
				mHasClicked && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) 
			{
				// A null url means the SD listing for the first file has not finished, so the user
				// gets a loading toast instead of a broken intent.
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
			
			if (isCameraConnected(false, true)) 
			{
				
				switch (mCameraMode) 
				{
				case 0:// CAMERA.MODE.LAPSE
					onClickTogglelapse();
					break;
				case 1:// CAMERA.MODE.RECORD
					onClickToggleRecord();
					break;
				case 2://CAMERA.MODE.CAPTURE
					
					// The outer case already checked the media socket. This repeated check only
					// shows a second toast if the state has changed since then.
					if (isCameraConnected(false, true))
					{
						if(OTGSupportPhoneManager.instance().isStopPrevView())
						{
							// On phones where OTG preview is stopped, a USB camera cannot take a
							// picture while mRecorder is active.
							if (mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice() && mRecorder != null)
							{
								VPaiApplication.showToast(R.string.can_not_takepicture);
								break;
							}
						}
						onClickTakePicture();
					}
					break;
				case 3://CAMERA.MODE.LIVESTREAM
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
					
					// A new live stream cannot start while a recording is running. The Facebook,
					// Weibo and RTMP branches below have no such check.
					if(isRecording())
					{
						VPaiApplication.showToast(R.string.livestream_to_stop_recording);
					}
					else
					{
						Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
			    		Bundle bundle = new Bundle();
			    		// The device and this view reach CreateLiveStreamActivity through static
			    		// fields instead of the intent. They must be set before
			    		// startActivityForResult, and the activity's result comes back under
			    		// request code 2001.
			    		CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
			    		CreateLiveStreamActivity.sCameraControlView = this;
			    		bundle.putInt("type", 0);	// 0:youtube 1:facebook
			    	
			    		intent.putExtras(bundle);
			    		((Activity)getContext()).startActivityForResult(intent, 2001);
					}
				}
			}
			else
			{
				VPaiApplication.showToast(R.string.err_not_install_google_service);
			}
			break;
			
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
    		((Activity)getContext()).startActivityForResult(intent, 2001);
    		break;
    		
		case R.id.livestream_platform_weibo:
			mLiveStreamPlatformPopupWindow.dismiss();
			intent = new Intent(this.getContext(), CreateLiveStreamActivity.class);
    		bundle = new Bundle();
    		CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
    		CreateLiveStreamActivity.sCameraControlView = this;
    		bundle.putInt("type", 4);	// 4:weibo
    		intent.putExtras(bundle);
    		((Activity)getContext()).startActivityForResult(intent, 2001);
    		break;
		
		case R.id.livestream_platform_rtmp:
			mLiveStreamPlatformPopupWindow.dismiss();
			// The RTMP screen gets no "type" extra. Its result is still handled under request code
			// 2001.
			intent = new Intent(this.getContext(), CreateLiveRTMPActivity.class);
			CreateLiveRTMPActivity.sVPaiDevice = mCurVPaiDevice;
			CreateLiveRTMPActivity.sCameraControlView = this;
			((Activity)getContext()).startActivityForResult(intent, 2001);
			break;
		
		case R.id.displaymode_panorama:
			if(isCameraConnected(false, true))
			{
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
				// The selected state of mDisplayModeViews[1] marks VR mode. Display mode 101 is
				// normal and 102 is VR, and getDisplayMode() == 102 is tested elsewhere to tell
				// them apart.
				if(mDisplayModeViews[1].isSelected())
				{
					//normal mode
					if (Config.getInstance().isSupport180()) {
						mVR180Switch.setVisibility(View.VISIBLE);
					}
					mDisplayModeViews[1].setSelect(false);
		    		mCameraView.setDisplayMode(101);
		    		// The full screen button is hidden for USB cameras, and the battery view is
		    		// shown only for connected non-USB devices.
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
		    		// Entering VR always turns motion on while keeping touch as it was, so at
		    		// least one interactive mode stays selected.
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
				// Touch can be turned off only while motion is selected, so the two can never both
				// be off.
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
				// Motion can be turned off only when touch is on and the display is not in VR mode
				// 102, because VR needs motion.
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
	
	private void onClickToggleRecord() 
	{
		// The countdown value is saved before stopCountdown() because that call may reset it. A
		// nonzero value means a countdown was running, and this click just cancels it.
		int seconds = mCountdownNum;
		stopCountdown();
		// Recording toggles at once when there is no delay, a recorder exists or recording time
		// has started. Otherwise a fresh countdown of mCountdownDelay seconds begins.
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
	
	private void openSDFile() 
	{ 
		Intent intent = new Intent();
		
		// fileType 1 opens in PhotoActivity and 2 in VideoActivity, each with the remote url. Any
		// other type falls back to a generic VIEW intent.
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
			// The video branch passes the FileInfo under "fileinfo", while the photo branch uses
			// "key_fileinfo".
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
		
		// Exceptions from startActivity are caught and printed, so a failed launch does not crash
		// the view.
		try {
			intent.putExtra("cloud_gallery_key", false);
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void init(View view, Activity activity)
	{
		this.mMainView = (VPaiMainView) view;
		this.mMainActivity = activity ;
		
		// From KitKat on, the top layout is pushed down by the action bar height. This assumes its
		// parent is a FrameLayout, since the cast would fail otherwise.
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
	
	private void updateLocationInfo(Location location) 
	{
		// The location is forwarded only when a location is present and the media socket is
		// connected.
		if (location != null && checkCameraConnected(false, true))
		{
			if (mCurVPaiDevice != null)
			{
				mCurVPaiDevice.mediaPortConn.updateLocation(location.getLatitude(), location.getLongitude(), null);
			}
		}
	}
}
