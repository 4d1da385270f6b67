/*
 * Lets the user view the camera device's Wi-Fi station list and point the device at a network,
 * forget a saved one, or switch station mode on and off. onCreate takes the device from
 * sVPaiDeviceArgument, registers as its connection listener and builds the views. onResume and the
 * switch ask the device for its list, on devices reporting version 1275 or later first setting a
 * quick scan interval and then repeating every 2000 ms. Each reply is parsed on the main thread
 * into mWifiListData, which every reader and writer locks. mHandler carries all list, timeout and
 * switch updates, and a null mCurWifiView tells late device replies that the screen is gone.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.device.DeviceMessage.DeviceMessageResult;
import com.privaria.device.VPaiDevice;
import com.privaria.widget.VPaiDialog;
import com.zcw.togglebutton.ToggleButton;
import com.zcw.togglebutton.ToggleButton.OnToggleChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to clicks on the connect form and the current-network bar, and to control-port events
 * that can close the screen or refresh the switch.
 */
public class WiFiListActivity extends Activity implements
		View.OnClickListener, CtrlPortConn.ConnectionListener {
	private static final String TAG = "VPAI_WiFiListActivity";
	/**
	 * Milliseconds before MSG_CODE_TIMEOUT hides the loading view when no list reply arrives; each
	 * request re-arms it, and a parsed list cancels it.
	 */
	private static final int  TIMEOUT   					= 30000;
	/**
	 * Codes handled by mHandler; for MSG_WIFI_STATUS, arg1 is 1 for station mode on and 0 for off.
	 */
	private static final int  MSG_CODE_TIMEOUT   			= 1000;
	private static final int  MSG_CODE_WIFILIST       		= 1001;
	private static final int  MSG_CODE_NO_DATA       		= 1002;
    private static final int  MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL = 1003;
    private static final int  MSG_WIFI_STATUS = 1004;

    /**
     * Passed to setWifiScanInterval before list refreshes on devices reporting version 1275 or
     * later.
     */
    private static final int QUICK_SCAN_WIFI_INTERVAL = 3;
	
	private View mWifiMainView;
	private View mLoadingView;
	private View mCurWifiView;
	private TextView mCurWifiSsid;
	private ListView mWifiListView;
	/**
	 * Row data for WiFiListAdapter, which holds this same list object; each map has Integer id and
	 * signal plus String ssid and security. Every access synchronizes on this list.
	 */
	private ArrayList<Map<String, Object>> mWifiListData = new ArrayList<Map<String, Object>>();
	private ToggleButton mWifiSwitch;
	
	private WiFiListAdapter mWiFiListAdapter;
	private ProgressDialog  mProgressDialog;

	private View mConnectWiFiView;
    private View mWiFiSsidTxtDivider;
	private TextView mWiFiSsidTxtView;
	private View mWiFiUnknownSsidView;
	private View mWiFiSecurityView;
	private View mWiFiPasswdView;
	private View mWiFiListMainView;
	private TextView mWiFiSecurityTextView;
	private AlertDialog mWiFiSecurityDialog;
	private WiFiSecurityListAdapter mWiFiSecurityListAdapter;
	private EditText mWiFiPasswdEdit;
	private EditText mWiFiSsidEdit;
	private TextView mShowOrHiddenPasswdView;
	/**
	 * True while the password field shows plain text; flipped by the show/hide view.
	 */
	private boolean mPasswdVisiable = false;
	private ImageView mCurWifiLockImg;
    private ImageView mCurWifiSignalImg;

	/**
	 * Map keys used for list rows, plus the security strings the rows and security chooser compare
	 * against.
	 */
	public static class WiFi {
	    public static final String SSID = "ssid";
	    public static final String SECURITY = "security";
	    public static final String SIGNAL = "signal";
        public static final String ID = "id";

	    public static final String SECURITY_NONE = "NONE";
	    public static final String SECURITY_WEP = "WEP";
	    public static final String SECURITY_PSK = "PSK";
	    public static final String SECURITY_EAP = "EAP";
	    
	    /**
	     * Sentinel SSID for the synthetic "other network" row added after each parsed list; it
	     * renders as others_wifi and opens the form with an editable SSID and security chooser.
	     */
	    public static final String MANUAL_SSID = "manual_ssid_123321456_fasdfwewqq";

	    /**
	     * Case-insensitive match; ssid must be non-null or this throws.
	     */
	    public static boolean isManual(String ssid) {
	    	return ssid.equalsIgnoreCase(MANUAL_SSID);
	    }
	    
	    public static enum SecurityType {
	        NONE,
	        WEP,
	        PSK,
	        EAP
	    }
	}
	
	/**
	 * Set by the caller before starting this activity; onCreate copies it and finishes at once
	 * when it is null.
	 */
	public static VPaiDevice sVPaiDeviceArgument;
    private VPaiDevice mVPaiDevice;
    /**
     * Mutable holder: mCurWiFiInfo is the network open in the connect form, mCurConnectedWiFiInfo
     * the list entry matching the device's current network.
     */
    public class WiFiInfo {
    	public String ssid;
    	public String security;
        public int signal;
        public int  id;
    }
    private WiFiInfo mCurWiFiInfo = new WiFiInfo();
    private WiFiInfo mCurConnectedWiFiInfo = new WiFiInfo();

    /**
     * Kept so a second copy of the same dialog is not built while one is showing.
     */
    private AlertDialog mForgetPwdDlg = null;
    private AlertDialog mWifiSavedDlg = null;
    /**
     * Built once in initView; shown after a connect request, its OK button opens the system Wi-Fi
     * settings.
     */
    private AlertDialog mWiFiStatusDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mVPaiDevice = sVPaiDeviceArgument;
        // The return skips layout and listener setup, so nothing else here runs without a device.
        if (mVPaiDevice == null) {
            finish();
            return;
        }
        // Registered before initView, which reads mVPaiDevice.mDeviceInfo; onDestroy unregisters
        // it.
        mVPaiDevice.ctrlPortConn.registerCallback(this);

		setContentView(R.layout.activity_wifi_list);

        Config.getInstance().init(this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
    		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(getString(R.string.config_camera_wifi), R.drawable.btn_back);
		}

		initView();
    }

	/**
	 * Returns true only when the form was visible and has now been hidden, restoring the
	 * back-arrow title and hiding the soft keyboard; back and home use this to close the form
	 * before leaving the screen.
	 */
	private boolean closeConnectWifiView() {
		boolean r = false;
		if (mConnectWiFiView.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.view_exit);
			mConnectWiFiView.setAnimation(anim);
			mConnectWiFiView.setVisibility(View.GONE);
			
			setActionBarMidtitleAndUpIndicator(getString(R.string.config_camera_wifi), R.drawable.btn_back);
			InputMethodManager systemService = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (systemService.isActive()) {
				systemService.hideSoftInputFromWindow(mConnectWiFiView.getWindowToken(), 0);
			}

			r = true;
		}
		return r;
	}
	
	@Override
	public void onBackPressed() {
		if (!closeConnectWifiView()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the current-network bar offers to forget that network; a blank bar does nothing.
		case R.id.cur_wifi_view:{
			String wifiSsid = mCurWifiSsid.getText().toString();
			if (wifiSsid == null || wifiSsid != null && wifiSsid.trim().isEmpty()) {
				LOGD("fail: Forget network password ssid is NULL");
				break;
			}
			forgetNetworkPassword(wifiSsid.trim());
		} break;
		// Manual entry takes the typed SSID and the chooser's text; a listed network uses
		// mCurWiFiInfo, filled by showConnectWiFiView.
		case R.id.connect_internet_txtview: {
			String ssid;
			String security;
			String passwd = "";
			
			if (WiFi.isManual(mCurWiFiInfo.ssid)) {
				ssid = mWiFiSsidEdit.getText().toString().trim();
				security = mWiFiSecurityTextView.getText().toString().trim();
			} else {
				ssid = mCurWiFiInfo.ssid;
				security = mCurWiFiInfo.security;
			}
			
			// Any security other than NONE (any case) needs a password of at least 8 bytes in the
			// platform charset, so "abc1234" (7 bytes) is rejected; for NONE an empty password is
			// sent.
			if (!security.equalsIgnoreCase("NONE")) {
				passwd = mWiFiPasswdEdit.getText().toString().trim();
				if (passwd.isEmpty() ||
					    passwd.getBytes().length < 8) {
					VPaiApplication.showToast(R.string.err_invalid_passwd_length);
					break;
				}
			}

            // Final copy so the reply callback can name the SSID in its toast.
            final String tmpSsid = ssid;

			// Only a failure is reported: a reply that fails to parse or has a nonzero ret shows a
			// toast, and success shows nothing further.
			mVPaiDevice.ctrlPortConn.setWiFiStationInfo(ssid, passwd, security,
					new DeviceMessageCallback() {
						@Override
						public void onMessageResult(String resut) {
							LOGD("setWiFiStationInfo onMessageResult: " + resut);
							DeviceMessageResult dmr = DeviceMessage.parse(resut);
                                if (dmr == null || dmr.ret != 0) {
                                    VPaiApplication.toast.show(WiFiListActivity.this.getString(R.string.err_camera_connect_internet, tmpSsid));
                                }
						}
			});
			
			// The form closes and the status dialog shows right after the request is sent, without
			// waiting for the reply.
			closeConnectWifiView();
			
			if (!mWiFiStatusDialog.isShowing()) {
				mWiFiStatusDialog.show();
			}
			
		} break;
		case R.id.wifi_security_txtview:{
			if (!mWiFiSecurityDialog.isShowing()) {
				mWiFiSecurityDialog.show();
			}
		} break;
		// Swaps the field between masked and plain text; the label then names the opposite action.
		case R.id.wifi_show_hidden_passwd_view: {
			if (mPasswdVisiable) {
				mWiFiPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mShowOrHiddenPasswdView.setText(getString(R.string.show_passwd_character));
			} else {
				mWiFiPasswdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				mShowOrHiddenPasswdView.setText(getString(R.string.hidden_passwd_character));
			}
			mPasswdVisiable = !mPasswdVisiable;

			mWiFiPasswdEdit.postInvalidate();
			
		} break;
		default:
			break;
		}
	}

	/**
	 * True only when the active network is Wi-Fi and CONNECTED; every device request in this
	 * screen is gated on it.
	 */
	public boolean isWifiNetworkConnected() {
		ConnectivityManager connectMgr =
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo wifiInfo = connectMgr.getActiveNetworkInfo();
			if (wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI &&
    		        wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends getWifiList and arms the timeout; off the main thread it reposts itself through
	 * mHandler, skipping the rerun once onDestroy has cleared mCurWifiView.
	 */
	private void requestWifiList() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCurWifiView != null) {
						requestWifiList();
					}
				}
			});
			return;
		}
		// Without Wi-Fi or a camera link the loading view is hidden and no timeout is armed.
		if (!isWifiNetworkConnected()) {
    		VPaiApplication.showToast(R.string.err_wifi_not_available);
    		mLoadingView.setVisibility(View.INVISIBLE);
        	return;
    	}
    	
    	// check the connect status of the camera
    	if (mVPaiDevice.ctrlStatus != 2) {
    		mLoadingView.setVisibility(View.INVISIBLE);
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		return;
    	}

		// The reply is reposted to the main thread before touching views or the list.
		mVPaiDevice.ctrlPortConn.getWifiList(new DeviceMessageCallback() {
			@Override
			public void onMessageResult(final String resut) {
				mHandler.post(new Runnable() {
				@Override
				public void run() {
				if (mCurWifiView == null) {
					return;
				}
				LOGD("getWifiList onMessageResult: " + resut);
				DeviceMessageResult dmr = DeviceMessage.parse(resut);
				// A missing or failed reply sends MSG_CODE_NO_DATA, which hides the loading view;
				// removing first keeps one such message queued.
				if (dmr == null || dmr.ret != 0) {
					mHandler.removeMessages(MSG_CODE_NO_DATA);
	    			mHandler.sendEmptyMessage(MSG_CODE_NO_DATA);
					return;
				}
				
				try {
					// A reply without a curwifi string throws JSONException and ends in
					// MSG_CODE_NO_DATA.
					final String curSsid = new JSONObject(resut).getString("curwifi");

                     // The bar shows only for a non-blank current SSID; otherwise it is hidden and
                     // its text cleared.
                     mHandler.post(new Runnable() {
                         @Override
                         public void run() {
                             if (curSsid != null && !curSsid.trim().isEmpty()) {
                                 mCurWifiView.setVisibility(View.VISIBLE);
                                 mCurWifiSsid.setText("" + curSsid);

                             } else {
                                 mCurWifiView.setVisibility(View.GONE);
                                 mCurWifiSsid.setText("");
                             }
                         }
                     });

					// The reply is handled on the main thread, where the adapter also reads the
					// list; every access to it still synchronizes on this list.
					synchronized (mWifiListData) {
						// The list is rebuilt from scratch per reply, so checkSSIDExist below only
						// finds duplicates within the same reply: entries A (id -1) then A (id 3)
						// leave one row A with id 3.
						mWifiListData.clear();
						
						JSONArray jsonArray = new JSONObject(resut).getJSONArray("list");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i ++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String ssid = jsonObject.getString(WiFi.SSID);
								String security = jsonObject.getString(WiFi.SECURITY);
								int signal = jsonObject.getInt(WiFi.SIGNAL);
                                // A missing id becomes -1; rows draw the saved mark and tapping
                                // opens the saved-network dialog only for id 0 or more.
                                int id = jsonObject.optInt(WiFi.ID, -1);
								
								// Blank SSIDs never become rows.
								if (ssid == null || ssid.trim().length() <= 0) {
									continue;
								}
								
								// The entry matching curwifi exactly (case-sensitive) is not
								// listed; it feeds the current-network bar's lock and signal icons
								// instead.
								if (ssid.equals(curSsid)) {
									mCurConnectedWiFiInfo.ssid = ssid;
									mCurConnectedWiFiInfo.security = security;
									mCurConnectedWiFiInfo.signal =signal;
                                    mCurConnectedWiFiInfo.id = id;

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The absolute value is the drawable level, so a
                                            // signal of -65 becomes level 65.
                                            mCurWifiSignalImg.setImageLevel(Math.abs(mCurConnectedWiFiInfo.signal));
                                            if (mCurConnectedWiFiInfo.security.equalsIgnoreCase("NONE")) {
                                                mCurWifiLockImg.setVisibility(View.INVISIBLE);
                                            } else {
                                                mCurWifiLockImg.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

								} else {
									int pos = checkSSIDExist(ssid);
									if (pos != -1) {
										// found the ssid in the list
										Map<String, Object> wifiInfo = mWifiListData.get(pos);
										wifiInfo.put(WiFi.SSID, ssid);
										wifiInfo.put(WiFi.SECURITY, security);
										wifiInfo.put(WiFi.SIGNAL, signal);
										wifiInfo.put(WiFi.ID, id);
									} else {	
										// not found, add a new data
										Map<String, Object> map = new HashMap<String, Object>();
					    				map.put(WiFi.SSID, ssid);
					    				map.put(WiFi.SECURITY, security);
					    				map.put(WiFi.SIGNAL, signal);
					    				map.put(WiFi.ID, id);
					    				mWifiListData.add(map);
									}
								}
							}

							// The other-network row always gets id -2, security NONE and signal 0.
							Map<String, Object> map = new HashMap<String, Object>();
    						map.put(WiFi.SSID, WiFi.MANUAL_SSID);
    						map.put(WiFi.SECURITY, WiFi.SECURITY_NONE);
    						map.put(WiFi.SIGNAL, 0);
    						map.put(WiFi.ID, -2);
    						mWifiListData.add(map);

							// Sorts by descending id via rid - lid, so ids 3, 0, -1, -2 appear in
							// that order: saved networks first, unsaved (-1) next, the
							// other-network row last; the sort is stable, so equal ids keep reply
							// order.
							Collections.sort(mWifiListData, new Comparator<Map<String, Object>>() {
								@Override
								public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
									Integer lid = (Integer)lhs.get(WiFi.ID);
									Integer rid = (Integer)rhs.get(WiFi.ID);
									return rid - lid;
								}
		    				});
						}
					}

					// The return skips the MSG_CODE_NO_DATA below once the list is built.
					mHandler.removeMessages(MSG_CODE_WIFILIST);
					mHandler.sendEmptyMessage(MSG_CODE_WIFILIST);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mHandler.removeMessages(MSG_CODE_NO_DATA);
				mHandler.sendEmptyMessage(MSG_CODE_NO_DATA);
				}
				});
			}
		});
		// Replaces any pending timeout, so only the latest request can time out.
		mHandler.removeMessages(MSG_CODE_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
	}

	/**
	 * Same guards as requestWifiList; when a guard fails cb is never called, and the switch is
	 * re-enabled only by the mWifiRunnable onToggle already scheduled.
	 */
	private void doEnableCameraInternet(boolean bool, DeviceMessageCallback cb) {
		if (!isWifiNetworkConnected()) {
			VPaiApplication.showToast(R.string.err_wifi_not_available);
			mLoadingView.setVisibility(View.INVISIBLE);
        	return;
    	}
    	
    	// check the connect status of the camera
    	if (mVPaiDevice.ctrlStatus != 2) {
    		mLoadingView.setVisibility(View.INVISIBLE);
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		return;
    	}

    	mVPaiDevice.ctrlPortConn.enableInternet(bool, cb);
	}

	/**
	 * Linear exact-match search returning the row index, or -1; the lock is reentrant, so calling
	 * it while the parse holds the list is allowed.
	 */
	private int checkSSIDExist(String ssid) {
		synchronized (mWifiListData) {
			for(int i = 0; i < mWifiListData.size(); i++) {
				Map<String, Object> info = mWifiListData.get(i);
				String inSsid = (String)info.get(WiFi.SSID);
				if (inSsid != null && inSsid.equals(ssid)) {
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Must run after mVPaiDevice is set, since the switch's first state comes from its cached
	 * device info.
	 */
	private void initView() {
		mWiFiListMainView = findViewById(R.id.wifi_list_main_view);
		mConnectWiFiView = findViewById(R.id.connect_wifi_view);
		mWiFiSsidTxtView = (TextView)findViewById(R.id.wifi_ssid_txtview);
		mWiFiUnknownSsidView = findViewById(R.id.wifi_unknown_ssid_view);
		mWiFiSecurityView = findViewById(R.id.wifi_security_view);
		mWiFiPasswdView = findViewById(R.id.wifi_passwd_view);
		mWiFiSecurityTextView = (TextView)findViewById(R.id.wifi_security_txtview);
		mWiFiSecurityTextView.setOnClickListener(this);
		
		findViewById(R.id.connect_internet_txtview).setOnClickListener(this);
		mWiFiPasswdEdit = (EditText)findViewById(R.id.wifi_passwd_edittext);
		mWiFiSsidEdit = (EditText)findViewById(R.id.wifi_ssid_edittext);
		
		mShowOrHiddenPasswdView = (TextView)findViewById(R.id.wifi_show_hidden_passwd_view);
		mShowOrHiddenPasswdView.setOnClickListener(this);
        mCurWifiLockImg = (ImageView)findViewById(R.id.cur_wifi_lock);
        mCurWifiSignalImg = (ImageView)findViewById(R.id.cur_wifi_signal);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.please_wait));
		mProgressDialog.setCancelable(true);

		// security dialog
		ListView listView = new ListView(this);
		ArrayList<String> list = new ArrayList<String>();
		list.add("NONE");
		list.add("WEP");
		list.add("PSK");
		list.add("EAP");
		mWiFiSecurityListAdapter = new WiFiSecurityListAdapter(list, this, "NONE");
		listView.setAdapter(mWiFiSecurityListAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String security = (String) mWiFiSecurityListAdapter.getItem(position);
				mWiFiSecurityListAdapter.setCurrent(security);
				
				mWiFiSecurityTextView.setText(security);
				if (security.equalsIgnoreCase("NONE")) {
					mWiFiPasswdView.setVisibility(View.GONE);
				} else {
					mWiFiPasswdView.setVisibility(View.VISIBLE);
				}
				mWiFiSecurityDialog.dismiss();
			}
		});
		
		VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
		builder.setTitle(R.string.wifi_security_type);
		builder.setView(listView);
        mWiFiSecurityDialog = builder.create();
        
		
		
		mWifiMainView = findViewById(R.id.wifi_main_view);
		mLoadingView = findViewById(R.id.loading_view);
		mCurWifiView = findViewById(R.id.cur_wifi_view);
		mCurWifiView.setOnClickListener(this);
		mCurWifiSsid = (TextView)findViewById(R.id.cur_wifi_ssid);
		
		mWifiListView = (ListView)findViewById(R.id.wifilist);
		mWiFiListAdapter = new WiFiListAdapter(this, mWifiListData);
		mWifiListView.setAdapter(mWiFiListAdapter);
		mWifiListView.setOnItemClickListener(mOnItemClickListener);
		
		// The first switch state goes through MSG_WIFI_STATUS so the same handler code sets the
		// views; the toggle listener is attached afterwards.
		mWifiSwitch = (ToggleButton)findViewById(R.id.swith_wifi);
		final DeviceInfo deviceInfo = mVPaiDevice.mDeviceInfo;
		boolean on = deviceInfo != null && deviceInfo.stationenabled == 1;
		mHandler.obtainMessage(MSG_WIFI_STATUS, on?1:0, 0).sendToTarget();
		mWifiSwitch.setOnToggleChanged(mOnToggleChanged);
		
		VPaiDialog.Builder builder3 = new VPaiDialog.Builder(this);
		builder3.setTitle(null);
		builder3.setMessage(getString(R.string.camera_wifi_disconnect));
		builder3.setCancelable(true);
		builder3.setPositiveButton(getString(android.R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system Wi-Fi settings through the settings action string.
						startActivity(new Intent("android.settings.WIFI_SETTINGS"));
						dialog.dismiss();
					}
				});
		builder3.setNegativeButton(getString(android.R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mWiFiStatusDialog = builder3.create();
	}

	/**
	 * Constructed with the activity on the main thread, so every message runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			// Drops queued duplicates; on shows the list area and loading view, which a list,
			// no-data or timeout message hides later, and off hides the list area.
			case MSG_WIFI_STATUS:
				removeMessages(MSG_WIFI_STATUS);
				if (msg.arg1 ==1) {
					mWifiMainView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.VISIBLE);
					mWifiSwitch.setToggleOn();
				} else {
					mWifiMainView.setVisibility(View.INVISIBLE);
					mWifiSwitch.setToggleOff();
				}
				break;
			// A parsed list cancels the pending timeout and redraws the rows under the list lock.
			case MSG_CODE_WIFILIST:
				mProgressDialog.dismiss();
        		removeMessages(MSG_CODE_TIMEOUT);
        		synchronized (mWifiListData) {
        			if (mWifiListData.size() == 0) {
        				mLoadingView.setVisibility(View.INVISIBLE);
        			} else {
        				mLoadingView.setVisibility(View.INVISIBLE);
        			}
        			mWiFiListAdapter.notifyDataSetChanged();
        		}
				break;
        	// Timeout and failed replies share this path: the loading view hides and the list
        	// keeps its current rows.
        	case MSG_CODE_TIMEOUT:
        	case MSG_CODE_NO_DATA:
        		mProgressDialog.dismiss();
        		mLoadingView.setVisibility(View.INVISIBLE);
        		mWiFiListAdapter.notifyDataSetChanged();
        		break;
            // Loop step scheduled by loopSendWifiScanInterval; skipped once onDestroy has cleared
            // mCurWifiView.
            case MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL:
                if (mCurWifiView != null) {
                    loopSendWifiScanInterval();
                }
                break;
        	default:
        		Log.d(TAG, "not support handler message");
        		break;
        	}
		}
	};
	
	/**
	 * Row taps go through showConnectWiFiView without force, so saved networks get the
	 * saved-network dialog.
	 */
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			showConnectWiFiView(position, false);
		}
    };

	private class WiFiSecurityViewHolder {
    	public TextView security;
    	public CheckBox check;
    }
	
	/**
	 * Lists the security choices with a check on the one equal (case-sensitive) to mCurrent,
	 * reusing the camera_resolution_item layout.
	 */
	class WiFiSecurityListAdapter extends BaseAdapter {
		private List<String> mList;
    	private Context mContext;
    	private String  mCurrent;

    	private LayoutInflater mInflater;

    	WiFiSecurityListAdapter(List<String> list, Context context, String current)
    	{
    		mList = list;
    		mContext = context;
    		mCurrent = current;
    		mInflater = LayoutInflater.from(mContext);
    	}
    	
    	/**
    	 * Redraws the rows so the check mark moves at once.
    	 */
    	public void setCurrent(String security) {
    		mCurrent = security;
    		notifyDataSetChanged();
    	}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			String rs = mList.get(position);
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.camera_resolution_item, null);
			}
			
			// The holder is cached in the view tag so recycled rows skip the findViewById lookups.
			WiFiSecurityViewHolder viewHolder = (WiFiSecurityViewHolder)view.getTag();
			if (viewHolder == null) {
				viewHolder = new WiFiSecurityViewHolder();
				viewHolder.security = (TextView)view.findViewById(R.id.txt_resolution);
				viewHolder.check = (CheckBox)view.findViewById(R.id.checkbox);
				view.setTag(viewHolder);
			}
			viewHolder.security.setText(rs);
			viewHolder.check.setChecked(rs.equals(mCurrent));
			
			return view;
		}
    }
	
	class WiFiListItemViewHolder {
    	public TextView ssidTxt;
    	public ImageView lockImg;
    	public ImageView signalImg;
    	public ImageView savedImg;
    }
	
	/**
	 * mList is the same object as mWifiListData, so locking mWifiListData guards every read here.
	 */
	class WiFiListAdapter extends BaseAdapter {
    	private Context mContext;
    	private LayoutInflater mInflater;
    	private List<Map<String, Object>> mList;

    	WiFiListAdapter(Context context, List<Map<String, Object>> list)
    	{
    		mContext = context;
    		mList = list;
    		mInflater = LayoutInflater.from(mContext);
    	}
    	
    	@Override
    	public int getCount()
    	{
    		synchronized (mWifiListData) {
    			return mList.size();
    		}
    	}

    	@Override
    	public Object getItem(int position)
    	{
    		synchronized (mWifiListData) {
    			return mList.get(position);
    		}
    	}

    	@Override
    	public long getItemId(int position)
    	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View view = convertView;
    		if (view == null) {
    			view = mInflater.inflate(R.layout.camera_wifilist_item, null);
    		}
    		
    		WiFiListItemViewHolder viewHolder = (WiFiListItemViewHolder)view.getTag();
    		if (viewHolder == null) {
    			viewHolder = new WiFiListItemViewHolder();
    			viewHolder.ssidTxt = (TextView)view.findViewById(R.id.wifi_ssid_tv);
    			viewHolder.lockImg = (ImageView)view.findViewById(R.id.wifi_lock_img);
    			viewHolder.signalImg = (ImageView)view.findViewById(R.id.wifi_signal_img);
                viewHolder.savedImg = (ImageView)view.findViewById(R.id.wifi_saved);
    			view.setTag(viewHolder);
    		}
    		
    		synchronized (mWifiListData) {
	    		Map<String, Object> map = mList.get(position);
	    		if (map != null) {
	    			String ssid = (String)map.get(WiFi.SSID);
	    			String security = (String)map.get(WiFi.SECURITY);
                    // Both casts assume Integer values, which the parse and the other-network row
                    // always store.
                    int id = (Integer)map.get(WiFi.ID);
                    int signal = (Integer)map.get(WiFi.SIGNAL);

                    // The other-network row shows a fixed label and hides all icons.
                    if (WiFi.isManual(ssid)) {
	    				viewHolder.ssidTxt.setText(getString(R.string.others_wifi));
	    				viewHolder.signalImg.setVisibility(View.INVISIBLE);
	    				viewHolder.lockImg.setVisibility(View.INVISIBLE);
                        viewHolder.savedImg.setVisibility(View.INVISIBLE);
	    			} else {
                        viewHolder.ssidTxt.setText(ssid);

                        // Saved: ID >= 0
                        viewHolder.savedImg.setVisibility(id >= 0 ? View.VISIBLE : View.INVISIBLE);

	    				if (security.equalsIgnoreCase("NONE")) {
	    					viewHolder.lockImg.setVisibility(View.GONE);
	    				} else {
	    					viewHolder.lockImg.setVisibility(View.VISIBLE);
	    				}
	    				viewHolder.signalImg.setImageLevel(Math.abs(signal));
	    			}
	    			
	    		}
    		}
    		return view;
    	}
    }

	/**
	 * Dialog for a saved network with three buttons: forget, reconnect through the forced connect
	 * form, or connect at once with an empty password; returns early if the SSID is blank or the
	 * dialog is already showing.
	 */
	private void networkSavedDialog(final Map<String, Object> wifi) {
		final String ssid = (String)wifi.get(WiFi.SSID);
		if (ssid == null || ssid != null && ssid.trim().isEmpty()) {
			LOGD("fail: networkSavedDialog\uff0c ssid is NULL");
			return;
		}

		// Dialog is already showing, return
        if (mWifiSavedDlg != null && mWifiSavedDlg.isShowing()) {
        	return;
        }
        
        VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
		builder.setTitle(ssid);
		
		builder.setPositiveButton(R.string.forget_wifi,
        new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mVPaiDevice.ctrlPortConn.forgetWifiApInfo(ssid.trim(), new DeviceMessageCallback() {
            		@Override
            		public void onMessageResult(String resut) {
            			LOGD("Forget network password JSON: " + resut);
            			DeviceMessageResult dmr = DeviceMessage.parse(resut);
            			if (dmr == null || dmr.ret != 0) {
            				return;
            			}
             			// On success the row is marked unsaved in place, then redrawn and the list
             			// requested again from the main thread.
             			wifi.put(WiFi.ID, -1);

            			mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWiFiListAdapter.notifyDataSetChanged();
                                requestWifiList();
                            }
                        });
            		}
            	});
            	mWifiSavedDlg.dismiss();
            }
        });
		
		builder.setNeutralButton(R.string.reconnect_wifi,
		new android.content.DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// forceConnect skips the saved check, so the form opens instead of this dialog
		    	// again.
		    	showConnectWiFiView(wifi, true);
		        mWifiSavedDlg.dismiss();
		    }
		});
		
		builder.setNegativeButton(R.string.connect_wifi,
		new android.content.DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	if (!mWiFiStatusDialog.isShowing()) {
					mWiFiStatusDialog.show();
				}
		    	
		    	String security = (String)wifi.get(WiFi.SECURITY);
                    // The empty password is sent with the row's stored security type.
                    mVPaiDevice.ctrlPortConn.setWiFiStationInfo(ssid, "", security,
					new DeviceMessageCallback() {
						@Override
						public void onMessageResult(String resut) {
							LOGD("setWiFiStationInfo onMessageResult: " + resut);
							DeviceMessageResult dmr = DeviceMessage.parse(resut);
							if (dmr == null || dmr.ret != 0) {
                                    VPaiApplication.toast.show(WiFiListActivity.this.getString(R.string.err_camera_connect_internet, ssid));
                                }
						}
					});
		    	
		    	mWifiSavedDlg.dismiss();
		    }
		});
		
		mWifiSavedDlg = builder.create();
		mWifiSavedDlg.show();
	}

    /**
     * Resolves the position to its row under the list lock.
     */
    private void showConnectWiFiView(int pos, boolean forceConnect) {
        synchronized (mWifiListData) {
            showConnectWiFiView(mWifiListData.get(pos), forceConnect);
        }
    }

	/**
	 * Saved rows go to the saved-network dialog unless forced; otherwise it fills mCurWiFiInfo
	 * (its id is left unchanged), clears both input fields and shapes the form: the other-network
	 * row shows the SSID field and chooser reset to NONE, a named row shows its name and a
	 * password field unless security is NONE.
	 */
	private void showConnectWiFiView(final Map<String, Object> wifi, boolean forceConnect) {
		if (wifi == null) {
			return;
		}
		
		synchronized (mWifiListData) {
            String ssid = (String)wifi.get(WiFi.SSID);
            String security = (String)wifi.get(WiFi.SECURITY);
            int signal = (Integer)wifi.get(WiFi.SIGNAL);
            // id >= 0 saved
            int id = (Integer)wifi.get(WiFi.ID);
			
            if (!forceConnect && id >= 0) {
	            networkSavedDialog(wifi);
	            return;
            }
            
            mCurWiFiInfo.ssid = ssid;
            mCurWiFiInfo.security = security;
            mCurWiFiInfo.signal = signal;

            mWiFiSsidEdit.setText("");
            mWiFiPasswdEdit.setText("");
			if (WiFi.isManual(ssid)) {
				mWiFiSecurityListAdapter.setCurrent("NONE");
				mWiFiSecurityTextView.setText("NONE");
				
				mWiFiSsidTxtView.setVisibility(View.GONE);
				mWiFiUnknownSsidView.setVisibility(View.VISIBLE);
				mWiFiSecurityView.setVisibility(View.VISIBLE);
				mWiFiPasswdView.setVisibility(View.GONE);
				mWiFiSecurityTextView.setText(getString(R.string.wifi_security_none));
			} else {
				mWiFiSsidTxtView.setText(getString(R.string.connect_to_wifi, ssid));
				mWiFiSsidTxtView.setVisibility(View.VISIBLE);
				mWiFiUnknownSsidView.setVisibility(View.GONE);
				mWiFiSecurityView.setVisibility(View.GONE);
				if (security.equalsIgnoreCase("NONE")) {
					mWiFiPasswdView.setVisibility(View.GONE);
				} else {
					mWiFiPasswdView.setVisibility(View.VISIBLE);
				}
			}
        }
		
		// The slide-in form gets the one-argument action bar title, which drops the back arrow.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.view_enter);
		mConnectWiFiView.startAnimation(anim);
		mConnectWiFiView.setVisibility(View.VISIBLE);
		setActionBarMidtitleAndUpIndicator(getString(R.string.connect_internet));
	}
	
	/**
	 * Form-mode action bar: no up arrow, the cancel string as the action bar title, and a centered
	 * white custom title.
	 */
	private void setActionBarMidtitleAndUpIndicator(String title) {
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setTitle(R.string.cancel);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayShowHomeEnabled(false);
			TextView customTitle = new TextView(this);
			customTitle.setText(title);
			customTitle.setTextColor(Color.WHITE);
			customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			actionbar.setCustomView(customTitle, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			actionbar.setDisplayShowCustomEnabled(true);
		}
	}
	/**
	 * Confirms, then asks the device to forget the SSID; on success it clears the current-network
	 * bar only if its text still equals that SSID when the reply reaches the main thread.
	 */
	private void forgetNetworkPassword(final String wifiSsid) {
		if (wifiSsid == null || wifiSsid != null && wifiSsid.trim().isEmpty()) {
			LOGD("fail: Forget network password ssid is NULL");
			return;
		}

		// Dialog is already showing, return
        if (mForgetPwdDlg != null && mForgetPwdDlg.isShowing()) {
        	return;
        }
        
        VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
		builder.setTitle(wifiSsid);
		
		builder.setPositiveButton(R.string.forget_wifi,
        new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mVPaiDevice.ctrlPortConn.forgetWifiApInfo(wifiSsid.trim(), new DeviceMessageCallback() {
            		@Override
            		public void onMessageResult(String resut) {
            			LOGD("Forget network password JSON: " + resut);
            			DeviceMessageResult dmr = DeviceMessage.parse(resut);
            			if (dmr == null || dmr.ret != 0) {
            				return;
            			}
            			mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurWifiView != null) {
                                    String curWifiSsid = mCurWifiSsid.getText().toString();
                                    if (curWifiSsid != null && wifiSsid.equals(curWifiSsid)) {
                                        mCurWifiSsid.setText("");
                                        mCurWifiView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            		}
            	});

            	mForgetPwdDlg.dismiss();
            }
        });
		
		builder.setNegativeButton(R.string.cancel,
		new android.content.DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	mForgetPwdDlg.dismiss();
		    }
		});
		
		mForgetPwdDlg = builder.create();
		mForgetPwdDlg.show();
	}

	private void showWiFiPasswdDialog(int position, View view) {
	}
	
	private void showPasswdEditDialog(final Map<String, Object> info) {
	}

    /**
     * Refreshes the list each time the screen returns, but only with Wi-Fi, a camera link and
     * station mode enabled; devices at version 1275 or later first get the quick scan interval and
     * then start the repeating loop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if (!isWifiNetworkConnected()) {
    		VPaiApplication.showToast(R.string.err_wifi_not_available);
    		mLoadingView.setVisibility(View.INVISIBLE);
        	return;
    	}
    	
    	// check the connect status of the camera
    	if (mVPaiDevice.ctrlStatus != 2) {
    		mLoadingView.setVisibility(View.INVISIBLE);
    		VPaiApplication.showToast(R.string.error_not_connect_camera);
    		return;
    	}

        final DeviceInfo deviceInfo = mVPaiDevice.mDeviceInfo;
        if (deviceInfo == null || deviceInfo.stationenabled != 1) {
            // disabled
            return;
        }

        if (deviceInfo.version >= 1275) {
            mVPaiDevice.ctrlPortConn.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL,
                    new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String resut) {
                            LOGD("setWifiScanInterval response: " + resut);
                            // This callback may arrive off the main thread; requestWifiList
                            // reposts itself there.
                            requestWifiList();
                            // Arming here as well covers a requestWifiList that was reposted and
                            // has not yet run.
                            mHandler.removeMessages(MSG_CODE_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);

                            // next message for async loop
                            loopSendWifiScanInterval();
                        }
                    });

        } else {
            requestWifiList();
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
        }
        
    }
    
    @Override
	protected void onPause() {
		super.onPause();
        // Stops the queued loop step so no rescan is scheduled while the screen is hidden.
        mHandler.removeMessages(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL);
	}

    @Override
    protected void onDestroy() {
        // Pending handler work is dropped; a cleared mCurWifiView tells late device replies that
        // the screen is gone.
        mCurWifiView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

        if (mVPaiDevice != null && mVPaiDevice.ctrlPortConn != null) {
            // Unregistered last so no control-port callbacks reach the destroyed screen.
            mVPaiDevice.ctrlPortConn.unregisterCallback(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home acts like back, closing the form first; every item, handled or not, returns true.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return true;
    }

    /**
     * Normal action bar: up arrow with the given icon (the setter needs API 18 or later) and a
     * centered white custom title.
     */
    private void setActionBarMidtitleAndUpIndicator(String title, int iconRes) {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= 18) {
                actionbar.setHomeAsUpIndicator(iconRes);
            }

            actionbar.setTitle(null);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayShowHomeEnabled(false);
            TextView customTitle = new TextView(this);
            customTitle.setText(title);
            customTitle.setTextColor(Color.WHITE);
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            actionbar.setCustomView(customTitle, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            actionbar.setDisplayShowCustomEnabled(true);
        }
    }


    private void LOGD(String s) {
    	Log.d(TAG, s);
    }

    /**
     * Each round sends the quick scan interval and, on its reply, requests the list and queues the
     * next round 2000 ms later; it stops when device info is missing, station mode is off or the
     * version is below 1275.
     */
    private void loopSendWifiScanInterval() {
        final DeviceInfo deviceInfo = mVPaiDevice.mDeviceInfo;
        if (deviceInfo == null || deviceInfo.stationenabled != 1 || deviceInfo.version < 1275) {
            // disabled
            return;
        }

        mVPaiDevice.ctrlPortConn.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL,
                new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String resut) {
                        // sync list after setWifiScanInterval
                        requestWifiList();

                        // next message for async loop
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL, 2000);
                    }
                });
    }

    /** WIFI 开启/关闭实现
     */
    Runnable mWifiRunnable = new Runnable() {
		@Override
		public void run() {
			mWifiSwitch.setEnabled(true);
			if (mVPaiDevice.ctrlPortConn != null) {
				mVPaiDevice.ctrlPortConn.getDeviceInfo(null);
			}
		}
	};
	/**
	 * Disables the switch, applies the new on/off views 100 ms later, then asks the device to
	 * enable or disable station mode with the progress dialog showing.
	 */
	private OnToggleChanged mOnToggleChanged = new OnToggleChanged() {
		@Override
		public void onToggle(final boolean on) {
			LOGD("onToggle " + on);
			mWifiSwitch.setEnabled(false);
			mHandler.removeMessages(MSG_WIFI_STATUS);
			// Replaces any queued status message, so rapid toggles apply only the last one.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WIFI_STATUS, on?1:0, 0), 100);
			mHandler.removeCallbacks(mWifiRunnable);
			mHandler.postDelayed(mWifiRunnable, 1000);
			
			if (on) {
				mProgressDialog.show();
				doEnableCameraInternet(true, new DeviceMessageCallback() {
					@Override
					public void onMessageResult(String resut) {
						final DeviceMessageResult dmr = DeviceMessage.parse(resut);
						mHandler.removeCallbacks(mWifiRunnable);
						mHandler.postDelayed(mWifiRunnable, 200);
						// On success the cached flag becomes 1 and the list refresh starts as in
						// onResume, including the scan-interval loop on version 1275 or later.
						if (dmr != null && dmr.ret == 0) {
							if (mVPaiDevice.mDeviceInfo != null) {
								mVPaiDevice.mDeviceInfo.stationenabled = 1;
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mWifiSwitch.setEnabled(true);
									mProgressDialog.dismiss();

                                    if (mVPaiDevice.mDeviceInfo != null && mVPaiDevice.mDeviceInfo.version >= 1275) {
                                        mVPaiDevice.ctrlPortConn.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL,
                                                new DeviceMessage.DeviceMessageCallback() {
                                                    @Override
                                                    public void onMessageResult(String resut) {
                                                        LOGD("setWifiScanInterval response: " + resut);

                                                        requestWifiList();
                                                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                                                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);

                                                        loopSendWifiScanInterval();
                                                    }
                                                });

                                    } else {
                                        requestWifiList();
                                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
                                    }
								}
							});
							
						}  else {
							// On failure the cached flag is set to the state before the toggle: a
							// failed turn-on leaves stationenabled 0.
							if (mVPaiDevice.mDeviceInfo != null) {
								mVPaiDevice.mDeviceInfo.stationenabled = 0;
							}
							VPaiApplication.showToast(R.string.err_enable_internet);
						}
					}
				});
			} else {
				mProgressDialog.show();
				doEnableCameraInternet(false, new DeviceMessageCallback() {
					@Override
					public void onMessageResult(String resut) {
						final DeviceMessageResult dmr = DeviceMessage.parse(resut);
						mHandler.removeCallbacks(mWifiRunnable);
						mHandler.postDelayed(mWifiRunnable, 200);
						if (dmr != null && dmr.ret == 0) {
							if (mVPaiDevice.mDeviceInfo != null) {
								mVPaiDevice.mDeviceInfo.stationenabled = 0;
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mWifiSwitch.setEnabled(true);
									mProgressDialog.dismiss();
									// Turning off cancels the timeout and the scan loop so no more
									// list requests go out.
									mHandler.removeMessages(MSG_CODE_TIMEOUT);
									mHandler.removeMessages(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL);
								}
							});
						}  else {
							if (mVPaiDevice.mDeviceInfo != null) {
								mVPaiDevice.mDeviceInfo.stationenabled = 1;
							}
							VPaiApplication.showToast(R.string.err_enable_internet);
						}
					}
				});
			}
		}
	};

    @Override
    public void onCtrlPortConnection(CtrlPortConn ctrlPort, DeviceInfo deviceInfo) {
        // && binds tighter than ||, so this finishes when the device has no control port, or when
        // this same port reports null device info.
        if (mVPaiDevice.ctrlPortConn == null || mVPaiDevice.ctrlPortConn == ctrlPort && deviceInfo == null) {
            finish();
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        // Replaces any queued status message and applies the new on/off state 100 ms later on the
        // main thread.
        mHandler.removeMessages(MSG_WIFI_STATUS);
        final boolean on = deviceInfo != null && deviceInfo.stationenabled == 1;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WIFI_STATUS, on?1:0, 0), 100);
    }
}
