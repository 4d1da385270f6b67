/*
 * Keeps one process-wide instance that owns the current VPaiDevice. create builds the instance and
 * fills the crash-report tag table. connectCurDevice closes any previous device and opens the new
 * device's control and media ports, with this class listening on the control port. When the
 * control port succeeds, an UpdateManager is made for the device; for non-USB devices the UI
 * language is sent and the crash-report scene tag is set. When it fails, mHandler retries every 10
 * seconds until Wi-Fi is connected. destory cancels pending retries and closes the device.
 */
package com.privaria.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.update.UpdateManager;
import com.privaria.util.Util;
import com.privaria.util.WifiHideAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RemoteCameraConnectManager implements CtrlPortConn.ConnectionListener{
	private static RemoteCameraConnectManager sIns;
	/**
	 * Returns null before create and after destory.
	 */
	public static VPaiDevice curDevice(){
		return sIns != null ? sIns.mCurDevice : null;
	}
		
	/**
	 * Puts the same four entries on each call, so calling it again leaves the table unchanged.
	 */
	public static void create(Context cxt){
		sIns = new RemoteCameraConnectManager(cxt);
		
		mBuglyCrashReportTagList.put(35881, "VTS8641");
		mBuglyCrashReportTagList.put(35882, "VTS8641C");
		mBuglyCrashReportTagList.put(35883, "smalleye");
		mBuglyCrashReportTagList.put(40654, "V760");
	}

	/**
	 * Does a case-insensitive linear search by tag. For example, "v760" gives 40654, while a null
	 * or unknown module falls back to 35881.
	 */
	public static int findBuglyCrashReportTag(String module){
		for(Map.Entry<Integer, String> e : mBuglyCrashReportTagList.entrySet()){
			int vid = e.getKey();
			String tag = e.getValue();
			if(tag != null && tag.equalsIgnoreCase(module))
				return vid;
		}
		return 35881;
	}
	
	public static RemoteCameraConnectManager instance(){
		return sIns;
	}
	
	/**
	 * Pending retries are removed before closing, so the handler does not reconnect a device that
	 * is being shut down.
	 */
	public static void destory(){
		Log.d(TAG, " destory()");
		
		if(sIns != null){
			sIns.mHandler.removeMessages(MSG_RESTART_CONNECT);
			sIns.finish();
		}
		sIns = null;
	}

	private RemoteCameraConnectManager(Context cxt){
		mContext = cxt;
	}
	
	private Context mContext;
	private VPaiDevice mCurDevice;
	private UpdateManager mUpdateManager;
	
	private final static String TAG = "VPaiDeviceManager";

	public void finish(){
		if(mCurDevice != null)
			mCurDevice.close();
	}
	
	/**
	 * The extra listener is registered only after connecting, and only if the device has a
	 * control-port connection.
	 */
	public void connectCurDevice(VPaiDevice newDevice, boolean foreConnectMediaPort, MediaPortListener mediaPortListener, CtrlPortConn.ConnectionListener connLis){
		connectCurDevice(newDevice, foreConnectMediaPort, mediaPortListener);
		if(connLis != null && mCurDevice != null && mCurDevice.ctrlPortConn != null){
			mCurDevice.ctrlPortConn.registerCallback(connLis);
		}
	}
	
	private MediaPortListener mMediaListener;
	/**
	 * The listener is stored for the handler's retry. Passing the same device reconnects it
	 * without closing it, and passing null closes the old device and leaves none. Exceptions are
	 * logged and swallowed.
	 */
	public void connectCurDevice(VPaiDevice newDevice, boolean foreConnectMediaPort, MediaPortListener mediaPortListener){
		try{
			mMediaListener = mediaPortListener;
			if(mCurDevice != null && mCurDevice != newDevice)
				mCurDevice.close();
			
			mCurDevice = newDevice;
			if(mCurDevice != null){
				mCurDevice.connectCtrlPort(this, foreConnectMediaPort);
				mCurDevice.connectMediaPort(mediaPortListener, foreConnectMediaPort);
			}
		}catch(Exception e){
			Log.d(TAG, "Exception:" + e);
		}
	}
	
	@Override
	public void onCtrlPortConnection(CtrlPortConn c, DeviceInfo info){
		Log.i(TAG, "onCtrlPortConnection " + c + ",ok=" + (info != null));
		// Events from any connection other than the current device's control port are ignored,
		// such as a late reply from a replaced device.
		if(mCurDevice != null && mCurDevice.ctrlPortConn == c){
			// Each event discards the old UpdateManager, so one exists only after a successful
			// connection.
			if(mUpdateManager != null){
				mUpdateManager.destory();
				mUpdateManager = null;
			}
			
			if(info != null){
				mUpdateManager = new UpdateManager(mContext, mCurDevice);
				if(!mCurDevice.isUSBDevice()){
					Locale cl = mContext.getResources().getConfiguration().locale;
					String language = cl.getLanguage();
					if(language.isEmpty()){
						language = "en"; // set default en
						Log.d(TAG, "set defaute language en");
					}
					// The callback argument is null, so no reply to the language command is
					// handled.
					c.setLanguage(language, null);
					CrashReport.setUserSceneTag(mContext, findBuglyCrashReportTag(info.module));
				}
			}else{
				// try reconnect ctrlPort
				mHandler.removeMessages(MSG_RESTART_CONNECT);
				// Removing first keeps at most one retry pending after repeated failures.
				mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 10 * 1000);
			}
		}else{
			Log.i(TAG, "onCtrlPortConnection ignore:" + mCurDevice);
		}
	}
	
	@Override
	public void onDeviceInfoChanged(DeviceInfo info) {
	}
	
	public void refreshDownloadingFileList(){}
	
    private static final int MSG_RESTART_CONNECT = 1;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the instance.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_RESTART_CONNECT:
			{
				mHandler.removeMessages(MSG_RESTART_CONNECT);
    			// Without Wi-Fi the handler re-arms itself. With Wi-Fi it reconnects without
    			// forcing the media port, and only if both a device and a stored listener exist.
    			if (WifiHideAPI.isWifiNetworkConnected(mContext)) {
    				if (mCurDevice != null && mMediaListener != null) {
    					connectCurDevice(mCurDevice, false, mMediaListener);
    				}
    			} else {
    				mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 10*1000);
    			}
			}
			break;
			}
		}
    	
    };
    
    public interface OnRemoteUpdateCallback{
    	void onUpgradeDeviceRespone(String responseResult);
    }
    public interface OnRemoteFileListChange{
    	void onRemoteFileListChange(int dir, List<FileInfo> allFiles);
    	void onDeleteFileResponse(int result);
    }
    
    public void onDeviceCustomCommand(byte cmd, byte[] payload) {
        String m = String.format("onCustomCommand cmd %d, payload[0]= %d", cmd, Util.bytes2Int(payload, 0));
        if (mUpdateManager == null) {
            return;
        }
        // The log below reads two 4-byte ints, at offsets 0 and 4, so shorter payloads are
        // dropped.
        if (payload.length < 8) {
            return;
        }
        Log.d(TAG, m + String.format(", payload[1]=%d", Util.bytes2Int(payload, 4)));
        Handler h = mUpdateManager.getUpgradeHandler();
        // Only cmd 80 is forwarded, as message 1006 with the cmd in arg1 and the raw bytes under
        // "payload".
        if (h != null && cmd == 80) {
            Message msg = new Message();
            msg.what = 1006;
            msg.arg1 = cmd;
            Bundle data = new Bundle();
            data.putByteArray("payload", payload);
            msg.setData(data);
            h.sendMessage(msg);
        }
    }
    
    /**
     * Maps a key to a module tag. It is static, so create fills it and findBuglyCrashReportTag
     * reads it.
     */
    private static HashMap<Integer, String> mBuglyCrashReportTagList = new HashMap<Integer, String>();
}
