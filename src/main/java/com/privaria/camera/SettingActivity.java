/*
 * Settings screen for one camera device: it shows the device's details, stores resolution, audio
 * and shutdown-time choices in the default SharedPreferences, changes the camera's hotspot
 * password over the control connection, and hides an authorization flow behind five quick taps.
 * The caller must set sVPaiDeviceArgument before starting the activity. onCreate takes the device
 * from that field and initView wires every row to it. The panels share mVPaiDevice and mSp, and
 * mHandler carries results from device callbacks and the HTTP worker thread back onto the main
 * thread. Resolution and shutdown time use the same dialog builder, setDialogChoice, and the same
 * adapter class.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.CtrlPortConn.ConnectionListener;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.device.DeviceMessage.DeviceMessageResult;
import com.privaria.device.VPaiDevice;
import com.privaria.widget.VPaiDialog;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectionListener so the device's control connection can close this screen when it
 * drops. The listener is registered in onCreate and unregistered in onDestroy under the same null
 * check.
 */
public class SettingActivity extends Activity implements ConnectionListener {

    private static final String TAG = "VPai_SettingActivity";

    /**
     * Carries one device into one launch: the caller sets it before startActivity, and onCreate
     * reads it and clears it.
     */
    public static VPaiDevice sVPaiDeviceArgument;

    /**
     * Preference key for the chosen resolution, stored as its display string such as "1920x960".
     * setDialogChoice also uses this key to choose the dialog title and to apply the recording
     * check.
     */
    public static final String CAMERA_RESOLUTION = "CAMERA_RESOLUTION";
    private TextView mTxtResolution;
    /**
     * Shows the opened or closed text taken from DeviceInfo.stationenabled.
     */
    private TextView mCameraInternetInabledView;
    /**
     * The main settings panel and the hotspot password panel share the screen. onBackPressed uses
     * the password panel's visibility to decide whether back closes that panel or the activity.
     */
    private View mCameraSettingView;
    private View mConfigHotpotPasswdView;
    private TextView mHotpotPasswdTips;
    private TextView mHotpotPasswdSwitchView;
    private EditText mHotpotPasswdEdit;
    /**
     * True while the password field shows plain text; the panel resets it to false each time it
     * opens.
     */
    private boolean mPasswdVisiable = false;
    private VPaiDevice mVPaiDevice;
    private TextView deviceTypeView;
    private TextView deviceSerialNoView;
    private RelativeLayout deviceSerialNoLayout;
    private TextView deviceSDCapacityView;
    private TextView deviceVersionView;
    /**
     * Set in onDestroy so that showDeviceInfo leaves the views alone from then on.
     */
    private boolean mIsDestory = false;
    /**
     * Adapter for the resolution list only; initOtherSetting builds its own local adapter for
     * shutdown time.
     */
    private ResolutionListAdapter mResolutionListAdapter;
    private Dialog mResolutionDialog;

    private TextView mShutDownTime;
    private RelativeLayout mShutDownView;
    private LinearLayout mOtherSetting;

    /**
     * Shutdown time is stored as minutes in text form, and "0" means never. The row shows the
     * number followed by the mins string, and onItemClick strips that back to one of these values.
     */
    public static final String CAMERA_SHUTDOWN_TIME = "CAMERA_SHUTDOWN_TIME";
    public static final String CAMERA_SHUTDOWN_TIME_FIVE = "5";
    public static final String CAMERA_SHUTDOWN_TIME_TEN = "10";
    public static final String CAMERA_SHUTDOWN_TIME_NEVER = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Config.getInstance().init(this);

        // The device is handed over through a static field that the caller sets before starting
        // this activity. It is cleared right away so the static does not keep the device alive.
        // A screen the system recreates finds it empty and closes.
        mVPaiDevice = sVPaiDeviceArgument;
        // Clearing the field keeps the static from holding the device after this screen has it. A
        // recreated activity therefore finds it empty and finishes.
        sVPaiDeviceArgument = null;
        if (mVPaiDevice == null) {
            finish();
            return;
        }

        // Only a device with a control connection can report connection changes, so registration
        // is skipped without one.
        if (mVPaiDevice.ctrlPortConn != null)
            mVPaiDevice.ctrlPortConn.registerCallback(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting),
                    R.drawable.btn_back);
        }
        initView();
    }

    private void initView() {
        // mSp has to be assigned first, because every later step in this method reads preferences
        // through it.
        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        mCameraSettingView = findViewById(R.id.camera_setting_view);
        mConfigHotpotPasswdView = findViewById(R.id.config_hotpot_passwd_view);
        mCameraInternetInabledView = (TextView) findViewById(R.id.camera_internet_enabled);
        mHotpotPasswdTips = (TextView) findViewById(R.id.update_hotpot_passwd_tips);
        mHotpotPasswdEdit = (EditText) findViewById(R.id.hotpot_passwd_edittext);
        mHotpotPasswdSwitchView = (TextView) findViewById(R.id.show_hidden_passwd_view);
        // Flips the field between masked and plain text, then relabels the switch to offer the
        // opposite action.
        mHotpotPasswdSwitchView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPasswdVisiable) {
                    mHotpotPasswdEdit
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                    mHotpotPasswdSwitchView
                            .setText(getString(R.string.show_passwd_character));
                } else {
                    mHotpotPasswdEdit
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                    mHotpotPasswdSwitchView
                            .setText(getString(R.string.hidden_passwd_character));
                }
                mPasswdVisiable = !mPasswdVisiable;
                mHotpotPasswdEdit.postInvalidate();
            }
        });

        final ListView list = new ListView(this);
        list.setDividerHeight(1);
        list.setDivider(getResources().getDrawable(R.drawable.white));

        // Only these two resolutions are offered. With nothing stored the value defaults to
        // 1920x960, and the adapter ticks the entry equal to the stored string.
        List<String> resolutionList = new ArrayList<String>();
        resolutionList.add(CAMERA_RESOLUTION_2048X1024);
        resolutionList.add(CAMERA_RESOLUTION_1920X960);
        mResolutionListAdapter = new ResolutionListAdapter(resolutionList, this,
                mSp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_1920X960));

        mTxtResolution = (TextView) findViewById(R.id.txt_resolution);
        mTxtResolution.setText(mSp.getString(CAMERA_RESOLUTION,
                CAMERA_RESOLUTION_1920X960));

        // Ties the resolution row to a single-choice dialog that saves the picked string under
        // CAMERA_RESOLUTION.
        setDialogChoice(findViewById(R.id.view_resolution),
                mTxtResolution, mResolutionListAdapter, CAMERA_RESOLUTION);

        mAudioSwitch = (ToggleButton) findViewById(R.id.swith_audio);
        // Restores the switch from the stored flag, which defaults to off.
        if (mSp.getBoolean(CAMERA_AUDIO_FLAG, false)) {
            mAudioSwitch.setToggleOn();
        } else {
            mAudioSwitch.setToggleOff();
        }

        // For a USB device only a toast is shown and the stored flag is left as it was.
        mAudioSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (mVPaiDevice.isUSBDevice())
                    VPaiApplication.showToast(R.string.not_support_function);
                else {
                    // commit writes synchronously, so the flag is on disk before the toggle
                    // handler returns.
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .edit();
                    if (on) {
                        editor.putBoolean(CAMERA_AUDIO_FLAG, true);
                    } else {
                        editor.putBoolean(CAMERA_AUDIO_FLAG, false);
                    }
                    editor.commit();
                }
            }
        });

        findViewById(R.id.config_camera_internet_view).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mVPaiDevice.isUSBDevice())
                            VPaiApplication.showToast(R.string.not_support_function);
                        else {
                            // Passes the device on the same way this activity receives it: set the
                            // static field first, then start the activity.
                            WiFiListActivity.sVPaiDeviceArgument = mVPaiDevice;
                            Intent intent = new Intent(SettingActivity.this,
                                    WiFiListActivity.class);
                            startActivity(intent);
                        }
                    }
                });

        findViewById(R.id.config_hotpot_passwd_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mVPaiDevice.isUSBDevice())
                            VPaiApplication.showToast(R.string.not_support_function);
                        else {
                            // Wi-Fi must be connected, because the tips text names the SSID of the
                            // current Wi-Fi connection.
                            if (!isWifiNetworkConnected())
                                VPaiApplication.showToast(R.string.err_wifi_not_available);
                            else {
                                String curWifiSsid = getConnectedWifiSsid();
                                Log.d(TAG, "curWifiSsid: " + curWifiSsid
                                        + ", upper: " + curWifiSsid.toUpperCase());

                                // The password panel slides in over the settings panel. The action
                                // bar then switches to a cancel title with no up arrow.
                                mConfigHotpotPasswdView
                                        .setAnimation(AnimationUtils.loadAnimation(
                                                SettingActivity.this,
                                                R.anim.view_enter));
                                mCameraSettingView
                                        .startAnimation(AnimationUtils.loadAnimation(
                                                SettingActivity.this,
                                                R.anim.view_exit));
                                mConfigHotpotPasswdView.setVisibility(View.VISIBLE);

                                setActionBarMidtitleAndUpIndicator(getString(R.string.hotpot_passwd));

                                mHotpotPasswdTips
                                        .setText(getString(R.string.update_hotpot_passwd_tips,
                                                getConnectedWifiSsid()));

                                // Each opening starts with an empty, masked field, so an earlier
                                // entry is not left visible.
                                mHotpotPasswdEdit.setText("");

                                mHotpotPasswdEdit.setTransformationMethod(PasswordTransformationMethod
                                        .getInstance());
                                mHotpotPasswdSwitchView
                                        .setText(getString(R.string.show_passwd_character));
                                mPasswdVisiable = false;
                                mHotpotPasswdEdit.postInvalidate();
                            }
                        }
                    }
                });

        deviceTypeView = (TextView) findViewById(R.id.device_type);
        deviceSerialNoView = (TextView) findViewById(R.id.device_serialno);
        deviceSerialNoLayout = (RelativeLayout) findViewById(R.id.device_serialno_layout);
        // Five quick taps on the serial number open the authorization dialog
        deviceSerialNoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap restarts a one-second timer, and MSG_CLICK_STEPS resets the count when
                // it fires. Example: taps at 0, 0.5, 0.9, 1.3 and 1.7 s reach five, but any gap of
                // more than one second drops the count back to zero.
                mHandler.removeMessages(MSG_CLICK_STEPS);
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_STEPS, 1000);
                mClickCount++;
                // At five taps the count resets, and the dialog opens only while mAuthorized is
                // false.
                if (mClickCount >= 5) {
                    mClickCount = 0;
                    if (!mAuthorized)
                        authorizationDialog();
                } else if (mClickCount >= 1) {
                    // Any of the first four taps clears mAuthorized. Only a matching status reply
                    // in the callback below can set it back to true.
                    mAuthorized = false;
                    DeviceMessageCallback deviceMessageCallback = new DeviceMessageCallback() {

                        @Override
                        public void onMessageResult(String jsonString) {
                            try {
                                JSONObject json = new JSONObject(jsonString);
                                Log.d(TAG, "<<< getTestResult of Authorization, JSON info=" + jsonString);

                                // A reply counts as authorized only when action is devicereg, ret
                                // is 0 and result is 1. For example, ret 0 with result 2 turns ret
                                // into -1 and leaves mAuthorized false.
                                String strF = json.optString("action");
                                if ("devicereg".equals(strF)) {
                                    int ret = json.optInt("ret", -1);
                                    if (ret == 0) {
                                        int result = json.optInt("result",
                                                -1);
                                        if (result == 1) {
                                            ret = 0;
                                        } else {
                                            ret = -1;
                                        }
                                    }
                                    mAuthorized = ret == 0;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    JSONObject json = new JSONObject();
                    try {
                        json.put("action", "devicereg");
                        json.put("query", "status");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        deviceVersionView = (TextView) findViewById(R.id.device_version);
        deviceSDCapacityView = (TextView) findViewById(R.id.device_sdcard_capacity);

        // USB devices do not show an SD card line.
        if (mVPaiDevice.isUSBDevice())
            deviceSDCapacityView.setVisibility(View.GONE);

        // Fills the info rows now, and onResume fills them again each time the screen returns.
        showDeviceInfo(mVPaiDevice.mDeviceInfo);

        findViewById(R.id.update_hotpot_passwd_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mVPaiDevice.isUSBDevice())
                            VPaiApplication.showToast(R.string.not_support_function);
                        else {
                            if (!isWifiNetworkConnected())
                                VPaiApplication.showToast(R.string.err_wifi_not_available);
                            else {
                                final CtrlPortConn ctrlPortConn = mVPaiDevice.ctrlPortConn;
                                if (ctrlPortConn == null) {
                                    VPaiApplication.showToast(R.string.error_not_connect_camera);
                                } else {
                                    final String passwd = mHotpotPasswdEdit.getText()
                                            .toString().trim();
                                    // The password is checked after trimming and must be at least
                                    // 8 characters. For example, "  abc12345 " trims to 8
                                    // characters and passes, while "abc1234" is rejected.
                                    if (passwd.isEmpty()) {
                                        VPaiApplication.showToast(R.string.input_passwd);
                                    } else if (passwd.length() < 8) {
                                        VPaiApplication.showToast(R.string.err_invalid_passwd_length);
                                    } else {
                                        final DeviceMessageCallback deviceMessageCallback = new DeviceMessageCallback() {

                                            @Override
                                            public void onMessageResult(
                                                    final String jsonString) {
                                                Log.d(TAG,
                                                        "setWifiApInfo onMessageResult: "
                                                                + jsonString);
                                                // The reply is handled through mHandler, so the
                                                // toast and the activity start run on the main
                                                // thread whatever thread delivers the callback.
                                                mHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        DeviceMessageResult deviceMessageResult = DeviceMessage
                                                                .parse(jsonString);
                                                        // Success needs a parsed result with ret 0; a null
                                                        // parse counts as failure.
                                                        if (deviceMessageResult != null
                                                                && deviceMessageResult.ret == 0) {
                                                            VPaiApplication.showToast(R.string.ok_update_camera_wifi_passwd);
                                                            // On success the system Wi-Fi settings open so the
                                                            // phone can rejoin with the new password, and this
                                                            // screen closes.
                                                            Intent intent = new Intent(
                                                                    android.provider.Settings.ACTION_WIFI_SETTINGS);
                                                            startActivityForResult(
                                                                    intent, 1);
                                                            finish();
                                                        } else {
                                                            VPaiApplication.showToast(R.string.err_update_camera_wifi_passwd);
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                        ctrlPortConn.setWifiApInfo(passwd,
                                                deviceMessageCallback);
                                    }
                                }
                            }
                        }
                    }
                });

        initOtherSetting();
        // USB devices hide the network, audio and SD card sections entirely.
        if (mVPaiDevice.isUSBDevice()) {
            findViewById(R.id.camera_network_view).setVisibility(View.GONE);
            findViewById(R.id.audio_switch_view).setVisibility(View.GONE);
            findViewById(R.id.camera_sdcard_view).setVisibility(View.GONE);
        }
    }

    private void initOtherSetting() {
        mOtherSetting = (LinearLayout) findViewById(R.id.other_setting_view);
        mShutDownView = (RelativeLayout) findViewById(R.id.view_device_shutdown_time);
        mShutDownTime = (TextView) findViewById(R.id.device_shutdown_time);
        // An idletime of -1 hides the whole other-settings block. A null DeviceInfo leaves the
        // block shown.
        if (mVPaiDevice.mDeviceInfo != null && mVPaiDevice.mDeviceInfo.idletime == -1) {
            mOtherSetting.setVisibility(View.GONE);
        }

        // The stored value is in minutes. For example, "10" is shown as "10" plus the mins string,
        // and "0" is shown as the never text.
        String shutdownTime = mSp.getString(CAMERA_SHUTDOWN_TIME,
                CAMERA_SHUTDOWN_TIME_FIVE);
        if (shutdownTime.equals(CAMERA_SHUTDOWN_TIME_NEVER)) {
            shutdownTime = getString(R.string.shutdown_time_never);
        } else {
            shutdownTime += getString(R.string.mins);
        }
        mShutDownTime.setText(shutdownTime);

        List<String> shutdownTimelist = new ArrayList<String>();
        shutdownTimelist.add(CAMERA_SHUTDOWN_TIME_FIVE + getString(R.string.mins));
        shutdownTimelist.add(CAMERA_SHUTDOWN_TIME_TEN + getString(R.string.mins));
        shutdownTimelist.add(getString(R.string.shutdown_time_never));
        // This local variable shadows the field of the same name, so the field still holds the
        // resolution adapter. The current value passed in is the display text, which matches one
        // of the list entries.
        ResolutionListAdapter mResolutionListAdapter = new ResolutionListAdapter(
                shutdownTimelist, this, shutdownTime);

        setDialogChoice(mShutDownView, mShutDownTime, mResolutionListAdapter,
                CAMERA_SHUTDOWN_TIME);
    }

    /**
     * Builds one single-choice dialog for a preference key and attaches it to row v. Picking an
     * entry moves the tick, updates the row text and stores the value under key. For shutdown time
     * the display text is first mapped back to minutes and also sent to the device.
     */
    private void setDialogChoice(View v, final TextView text,
            final ResolutionListAdapter adapter, final String key) {
        final ListView list = new ListView(this);
        VPaiDialog.Builder b = new VPaiDialog.Builder(this);
        // Only these two keys get a dialog title.
        if (key.equals(CAMERA_SHUTDOWN_TIME)) {
            b.setTitle(R.string.device_shutdown_time);
        }
        if (key.equals(CAMERA_RESOLUTION)) {
            b.setTitle(R.string.video_resolution);
        }
        b.setView(list);
        final AlertDialog operationDialog = b.create();

        list.setDividerHeight(1);
        list.setDivider(getResources().getDrawable(R.drawable.white));

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                SharedPreferences.Editor editor = mSp.edit();

                String str = (String) adapter.getItem(position);

                // The display text goes to the UI before any mapping, so the row shows "5" plus
                // mins while "5" is what gets stored.
                adapter.setCurrent(str);
                text.setText(str);

                // Reverses the display text built in initOtherSetting; for example, "10" plus mins
                // becomes "10". Text that matches none of the three entries is stored unchanged.
                if (key.equals(CAMERA_SHUTDOWN_TIME)) {
                    if (str.equals(CAMERA_SHUTDOWN_TIME_FIVE
                            + getString(R.string.mins))) {
                        str = CAMERA_SHUTDOWN_TIME_FIVE;
                    }
                    if (str.equals(CAMERA_SHUTDOWN_TIME_TEN
                            + getString(R.string.mins))) {
                        str = CAMERA_SHUTDOWN_TIME_TEN;
                    }
                    if (str.equals(getString(R.string.shutdown_time_never))) {
                        str = CAMERA_SHUTDOWN_TIME_NEVER;
                    }
                    // Sent only over a live control connection; the click handler only checks the
                    // media connection before it opens this dialog.
                    if (mVPaiDevice.ctrlPortConn != null)
                    mVPaiDevice.ctrlPortConn.setDeviceShutdownTime(str,
                            new DeviceMessageCallback() {

                                @Override
                                public void onMessageResult(String message) {
                                    Log.d(TAG, "onMessageResult: " + message);
                                }
                            });
                }
                // Resolution is stored exactly as its display string.
                editor.putString(key, str);
                editor.commit();

                operationDialog.dismiss();
            }

        });

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both dialogs need a media connection; without one, a toast is all that appears.
                if (mVPaiDevice == null || mVPaiDevice.mediaPortConn == null) {
                    VPaiApplication
                            .showToast(R.string.error_not_connect_camera);
                    return;
                }

                // A resolution change is refused while the device cannot update it, and the toast
                // is anchored to the tapped row. Shutdown time is never blocked here.
                if (!mVPaiDevice.canUpdateResolution() && key.equals(CAMERA_RESOLUTION)) {
                    VPaiApplication.toast.setAnchorView(v);
                    VPaiApplication
                            .showToast(R.string.recording_resolution_tip);
                } else if (!operationDialog.isShowing()) {
                    operationDialog.show();
                }

            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the info rows on each resume, for example after returning from the Wi-Fi list,
        // using whatever DeviceInfo the device holds at that moment.
        showDeviceInfo(mVPaiDevice.mDeviceInfo);
    }

    public static final String CAMERA_RESOLUTION_2048X1024 = "2048x1024";
    public static final String CAMERA_RESOLUTION_1920X960 = "1920x960";
    public static final String CAMERA_AUDIO_FLAG = "CAMERA_AUDIO_FLAG";
    private ToggleButton mAudioSwitch;

    @Override
    protected void onDestroy() {
        // Set before anything else so that no later showDeviceInfo call touches the views.
        mIsDestory = true;
        super.onDestroy();
        // The null checks are needed because onCreate finishes early when no device was passed in.
        if (mVPaiDevice != null && mVPaiDevice.ctrlPortConn != null)
            mVPaiDevice.ctrlPortConn.unregisterCallback(this);
    }

    /**
     * Title for the main panel: an up arrow with the given icon, plus the title centred in a
     * custom TextView. setHomeAsUpIndicator needs API 18, so older versions keep the default
     * arrow.
     */
    private void setActionBarMidtitleAndUpIndicator(String str,
            int upIndicatorResId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(upIndicatorResId);
            }
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView tv = new TextView(this);
            tv.setText(str);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.title_size));

            ActionBar.LayoutParams mLp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            actionBar.setCustomView(tv, mLp);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Title for the password panel: no up arrow, the system title reads cancel, and the given text
     * is centred as a custom view.
     */
    private void setActionBarMidtitleAndUpIndicator(String str) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.cancel);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView tv = new TextView(this);
            tv.setText(str);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.title_size));

            ActionBar.LayoutParams mLp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            actionBar.setCustomView(tv, mLp);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is routed through onBackPressed so that it closes the password panel first when that
        // panel is shown. Every menu item is reported as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the password panel, restores the main title and hides the keyboard. Only
        // when the panel is hidden does back leave the activity.
        if (mConfigHotpotPasswdView.getVisibility() == View.VISIBLE) {
            mConfigHotpotPasswdView
                    .setAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.view_exit));
            mCameraSettingView
                    .startAnimation(AnimationUtils.loadAnimation(this,
                            R.anim.view_enter));
            mConfigHotpotPasswdView.setVisibility(View.GONE);
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting),
                    R.drawable.btn_back);

            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr.isActive())
                inputMgr.hideSoftInputFromWindow(mConfigHotpotPasswdView.getWindowToken(), 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Message codes for mHandler: server reply, timeout text, dialog text, delayed dismiss and
     * tap-count reset.
     */
    private final int MSG_AUTHORIZE_RESPONSE = 100;
    private final int MSG_AUTHORIZE_TIMEOUT = 101;
    private final int MSG_AUTHORIZE_INFO = 102;
    private final int MSG_PROGRESSDIALOG_DISMISS = 103;
    private final int MSG_CLICK_STEPS = 104;
    /**
     * Preference keys that remember the last name and code typed into the authorization dialog.
     */
    private final String KEY_AUTHORIZE_NAME = "authorize_name";
    private final String KEY_AUTHORIZE_CODE = "authorize_code";
    /**
     * Set by the status reply in the tap handler. While it is true, five taps do not open the
     * dialog.
     */
    private boolean mAuthorized = false;
    private AlertDialog mDialogManufactory;
    private ProgressDialog mDialogAuthorize;
    private int mClickCount = 0;
    private SharedPreferences mSp = null;
    /**
     * The handler is created with the activity on the main thread and so runs there. The HTTP
     * worker and the device callbacks reach the UI only through it.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_AUTHORIZE_RESPONSE:
                Bundle data = msg.getData();
                if (data != null) {
                    String manufactory = data.getString("manufactory");
                    String json = data.getString("data");
                    authorizeResult(manufactory, json);
                }
                break;
            case MSG_AUTHORIZE_TIMEOUT:
                // On timeout the progress text changes and the dialog closes 1.2 s later.
                // Dismissing the dialog also removes any pending timeout through its listener.
                mDialogAuthorize.setMessage(getString(R.string.authorize_timeout));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                break;
            case MSG_AUTHORIZE_INFO:
                // Drops older queued text so only the newest is shown; the text is parsed as HTML.
                removeMessages(MSG_AUTHORIZE_INFO);
                if (mDialogAuthorize != null) {
                    Bundle bandle = msg.getData();
                    if (bandle != null) {
                        mDialogAuthorize.setMessage(Html.fromHtml(bandle.getString("text")));
                    }
                }
                break;
            case MSG_PROGRESSDIALOG_DISMISS:
                if (mDialogAuthorize != null) {
                    mDialogAuthorize.dismiss();
                }
                break;
            case MSG_CLICK_STEPS:
                mClickCount = 0;
                break;
            default:
                break;
            }
        };
    };

    public String getConnectedWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns the SSID as WifiInfo reports it, which may be wrapped in double quotes.
        return wifiInfo.getSSID();
    }

    /**
     * Returns true only for an active network of Wi-Fi type in the CONNECTED state, so mobile data
     * alone returns false.
     */
    public boolean isWifiNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
            if (netinfo != null
                    && netinfo.getType() == ConnectivityManager.TYPE_WIFI
                    && netinfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void showDeviceInfo(DeviceInfo deviceInfo) {
        if (mIsDestory)
            return;

        // A null DeviceInfo clears every info row.
        if (deviceInfo == null) {
            deviceTypeView.setText("");
            deviceSerialNoView.setText("");
            deviceVersionView.setText("");
            deviceSDCapacityView.setText("");
            mCameraInternetInabledView.setText("");
        } else {
            Log.d(TAG, "showDeviceInfo()");

            String module = "";
            if (deviceInfo.module != null && !deviceInfo.module.isEmpty()) {
                // The model row shows only the text before the first underscore, so "abc_v2"
                // becomes "abc". With no underscore, or one at index 0, the whole string is kept.
                int i = deviceInfo.module.indexOf("_", 0);
                if (i > 0)
                    module = deviceInfo.module.substring(0, i);
                else
                    module = deviceInfo.module;
            }
            deviceTypeView.setText(module);
            deviceSerialNoView.setText("" + deviceInfo.deviceid);
            deviceVersionView.setText(deviceInfo.version + "");
            // Free space is (sdsize - sdused) divided by 1,000,000 in long arithmetic and
            // truncated. For example, 8,000,000,000 - 3,500,000,000 shows "4500MB".
            String deviceCapacity = getString(R.string.sdcard_cap_free_memory,
                    (deviceInfo.sdsize - deviceInfo.sdused) / 1000000L + "MB");
            deviceSDCapacityView.setText(deviceCapacity);
            // stationenabled equal to 1 shows opened; any other value shows closed.
            if (deviceInfo.stationenabled == 1) {
                mCameraInternetInabledView.setText(getString(R.string.opened));
            } else {
                mCameraInternetInabledView.setText(getString(R.string.closed));
            }
            mCameraInternetInabledView.invalidate();
            deviceSDCapacityView.invalidate();
            deviceVersionView.invalidate();
            deviceSerialNoView.invalidate();
            deviceTypeView.invalidate();
        }
    }

    /**
     * Shows the manufacturer and code dialog, prefilled with the last saved values; the name
     * defaults to "temp". The content is added after show, and FLAG_ALT_FOCUSABLE_IM is cleared so
     * the edit fields can bring up the keyboard.
     */
    private void authorizationDialog() {
        VPaiDialog.Builder b = new VPaiDialog.Builder(this);
        mDialogManufactory = b.create();

        mDialogManufactory.setCanceledOnTouchOutside(false);
        mDialogManufactory.show();
        View view = LayoutInflater.from(this).inflate(R.layout.manufactory, null);
        final EditText edittext = (EditText) view.findViewById(R.id.manufactory_name);
        final EditText editkey = (EditText) view.findViewById(R.id.manufactory_key);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String oValue = sp.getString(KEY_AUTHORIZE_NAME, "temp");
        edittext.setText(oValue);
        edittext.setSelection(oValue.length());
        final String oValueKey = sp.getString(KEY_AUTHORIZE_CODE, "");
        editkey.setText(oValueKey);
        editkey.setSelection(oValueKey.length());
        Button button = (Button) view.findViewById(R.id.manufactory_set);
        Button btnCancel = (Button) view.findViewById(R.id.manufactory_cancel);
        btnCancel.requestFocus();
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialogManufactory.cancel();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String manufactory = edittext.getText().toString();
                String key = editkey.getText().toString();

                // An empty name or code does nothing, and the dialog stays open.
                if (manufactory.length() == 0 || key.length() == 0) {
                    return;
                }
                // Saves only when a field differs from what was prefilled.
                if (!oValue.equals(manufactory.toString())
                        || !oValueKey.equals(key.toString())) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(KEY_AUTHORIZE_NAME, manufactory);
                    editor.putString(KEY_AUTHORIZE_CODE, key);
                    editor.commit();
                }
                DeviceInfo devinfo = null;

                // Device info is read only when RemoteCameraConnectManager.instance() is non-null.
                // Otherwise it stays null and the device-info error toast is shown.
                if (RemoteCameraConnectManager.instance() != null)
                    devinfo = mVPaiDevice.mDeviceInfo;
                Log.d(TAG, "  >> authorizationDialog, devinfo:" + devinfo);
                if (devinfo == null || devinfo.deviceid == null
                        || devinfo.deviceid.length() == 0) {
                    VPaiApplication.showToast(R.string.test_authorize_err_deviceinfo);
                    return;
                }
                {
                    // Any connected network type passes. A network that exists but is not
                    // CONNECTED counts as none.
                    ConnectivityManager connectivityManager = (ConnectivityManager) SettingActivity.this
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    if (netInfo != null) {
                        NetworkInfo.State nState = netInfo.getState();
                        Log.d(TAG, "<<< netInfo, type: " + netInfo.getType() + ", state: " + nState);
                        if (nState != NetworkInfo.State.CONNECTED)
                            netInfo = null;
                    }
                    if (netInfo == null) {
                        VPaiApplication.showToast(R.string.test_authorize_err_network);
                        return;
                    }
                }
                // The dialog closes only after every check passes, so a failed check leaves the
                // entries in place for another try.
                mDialogManufactory.cancel();

                authorization(manufactory, key);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDialogManufactory.addContentView(view, layoutParams);
        mDialogManufactory.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Opens a progress dialog and arms a 15 s timeout. For USB devices it then posts registration
     * data over HTTP on a worker thread, and the reply returns to the main thread as
     * MSG_AUTHORIZE_RESPONSE.
     */
    private void authorization(String manufactory, String key) {
        // The progress dialog is created once and reused. Back cannot cancel it, and dismissing it
        // cancels any pending timeout.
        if (mDialogAuthorize == null) {
            mDialogAuthorize = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Dialog);
            mDialogAuthorize.setIndeterminate(false);
            mDialogAuthorize.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                }
            });
            mDialogAuthorize.setCancelable(false);
        }
        mDialogAuthorize.setMessage(getString(R.string.authorize_process));
        mDialogAuthorize.show();

        mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 15000);
        if (mVPaiDevice.isUSBDevice()) {
            Log.d(TAG, "  >> authorization of USB Camera");

            final String manufactory2 = manufactory;
            final String key2 = key;
            // Network I/O runs off the main thread. Only a 200 status posts a message, so any
            // other status or exception leaves the 15 s timeout to end the wait.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    DeviceInfo devinfo2 = null;

                    if (RemoteCameraConnectManager.instance() != null)
                        devinfo2 = mVPaiDevice.mDeviceInfo;

                    Log.d(TAG, "  >> authorization manufactory:" + manufactory2
                            + ", devinfo:" + devinfo2);
                    if (devinfo2 == null)
                        VPaiApplication.showToast(R.string.test_authorize_err_deviceinfo);
                    else {
                        HttpPost entry = new HttpPost(
                                AppConfig.deviceRegUrl);
                        entry.addHeader("Content-Type","text/plain; charset=utf-8");

                        // The body is the literal prefix devicereg followed by a JSON object with
                        // serial, manufacturer, version, model, product and key.
                        String data = String.format(
                                        "devicereg{\"serialnum\":\"%s\", \"manufactor\":\"%s\", \"version\":\"%s\", \"model\":\"%s\", \"product\":\"%s\", \"key\":\"%s\"}",
                                        devinfo2.deviceid, manufactory2,
                                        Integer.valueOf(devinfo2.version),
                                        devinfo2.module, devinfo2.product, key2);
                        try {
                            Log.d(TAG, "authorization  >> httpRequest");
                            entry.setEntity(new StringEntity(data, "utf-8"));

                            HttpResponse response = new DefaultHttpClient().execute(entry);
                            Log.d(TAG, "authorization  >> getStatusCode:" + response.getStatusLine().getStatusCode());

                            if (response.getStatusLine().getStatusCode() == 200) {
                                String strResult = EntityUtils.toString(response.getEntity(), "utf-8");

                                Log.d(TAG, "authorization  >> strResult:"+ strResult);
                                Message msg = new Message();
                                msg.what = MSG_AUTHORIZE_RESPONSE;
                                msg.getData().putString("manufactory",
                                        manufactory2);
                                msg.getData().putString("data", strResult);
                                mHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {

            // For a non-USB device the timeout is removed, the dialog shows the network error text
            // and closes 1.2 s later.
            Log.d(TAG, "  >> authorization of Web Camera");
            JSONObject json = new JSONObject();
            try {
                json.put("action", "devicereg");
                json.put("key", key);
                json.put("manufactory", manufactory);
                mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread through MSG_AUTHORIZE_RESPONSE. Device info needs a product, a model
     * and a serial of at least 10 characters; otherwise the error text shows and the dialog closes
     * after 1.2 s.
     */
    private void authorizeResult(String manufactory, String data) {
        try {
            mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);

            DeviceInfo devinfo = null;
            if (RemoteCameraConnectManager.instance() != null)
                devinfo = mVPaiDevice.mDeviceInfo;

            Log.d(TAG, "authorizeResult  >> authorization manufactory:"
                            + manufactory + ", json:" + data + ", devinfo:"
                            + devinfo);
            if (devinfo == null
                    || devinfo.product == null
                    || devinfo.module == null
                    || devinfo.deviceid == null
                    || devinfo.deviceid.length() < 10) {
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_deviceinfo));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                return;
            }

            JSONObject json = new JSONObject(data);
            String f = json.optString("f");
            // A reply whose f field is not devicereg is reported as a network error.
            if (f == null || !f.equals("devicereg")) {
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
            } else {
                int ret = json.optInt("ret", -1);
                String error = json.optString("err");
                String checksum = json.optString("checksum");
                int count = json.optInt("count", -1);
                String strResult = new StringBuilder(String.valueOf(""))
                        .append("strResult:f:").append(f).append(", ret:")
                        .append(ret).append(", err:").append(error)
                        .append(", checksum:").append(checksum)
                        .append(", count:").append(count).append("\n")
                        .toString();
                Log.d(TAG, ">>> getTestResult() , strResult="
                        + strResult);

                String info;
                // Maps ret to a message. 0 with a checksum moves on to the save step and 0 without
                // one is a server error. 1 is checked against the device, 2 means full, 500 means
                // a bad key, and any other value uses the server's servmsg text.
                switch (ret) {
                case 0:
                    if (checksum == null || checksum.length() == 0) {
                        info = getString(R.string.test_authorize_err_server);
                    } else {
                        json = new JSONObject();
                        try {
                            json.put("action", "devicereg");
                            json.put("manufactory", manufactory);
                            json.put("checksum", checksum);
                            mDialogAuthorize.setMessage(getString(R.string.authorize_save));

                            // This branch returns early with a new 20 s timeout, so the 4 s
                            // dismiss further down is not scheduled.
                            mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 20000);
                            info = getString(R.string.test_authorize_err_network);
                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        info = "";
                    }
                    break;
                case 1:
                    // For ret 1, success is reported only for model smalleye whose devcheck is
                    // non-empty, differs from the fixed value listed, and equals the returned
                    // checksum. Every other case shows the duplicate message.
                    if ("smalleye".equals(devinfo.module)) {
                        Log.d(TAG, ">>> mDeviceInfo.devcheck:  " + devinfo.devcheck);

                        if (devinfo.devcheck == null
                                || devinfo.devcheck.length() == 0
                                || "b346a64503eda2e521aa34daa9e2769c40e8b1c8".equals(devinfo.devcheck)) {
                            info = getString(R.string.test_authorize_err_duplicate);
                        } else if (checksum == null || !checksum.equals(devinfo.devcheck)) {
                            info = getString(R.string.test_authorize_err_duplicate);
                        } else {
                            info = getString(R.string.test_authorize_successed);
                        }
                    } else {
                        info = getString(R.string.test_authorize_err_duplicate);
                    }
                    break;
                case 2:
                    info = getString(R.string.test_authorize_err_full);
                    break;
                case 500:
                    info = getString(R.string.test_authorize_err_key);
                    break;
                default:
                    info = json.optString("servmsg");
                    break;
                }
                // Empty text, such as a default case with no servmsg, falls back to the
                // unknown-error message.
                if (info.length() == 0) {
                    info = getString(R.string.test_authorize_err_unknow);
                }

                // The result text is sent as MSG_AUTHORIZE_INFO, and the dialog closes 4 s later,
                // replacing any dismiss already pending.
                mHandler.removeMessages(MSG_AUTHORIZE_INFO);
                Message msg = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
                msg.getData().putString("text", info);
                msg.sendToTarget();
                mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 4000);
            }
        } catch (Exception e3) {
            // Any failure here, such as a reply that is not JSON, is only logged.
            e3.printStackTrace();
        }
    }

    @Override
    public void onCtrlPortConnection(CtrlPortConn from, DeviceInfo deviceInfo) {
        // Closes the screen when the device has lost its control connection, or when its own
        // connection reports no DeviceInfo.
        if (mVPaiDevice.ctrlPortConn == null
                || (mVPaiDevice.ctrlPortConn == from && deviceInfo == null))
            finish();
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    /**
     * Single-choice list adapter used for both resolution and shutdown time. Each row shows one
     * string and ticks the row equal to mCurrent.
     */
    static class ResolutionListAdapter extends BaseAdapter {

        private List<String> mList;
        private Context mContext;
        private LayoutInflater mInflater;
        private String mCurrent;

        ResolutionListAdapter(List<String> list, Context context, String current) {
            mList = list;
            mContext = context;
            mCurrent = current;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setCurrent(String current) {
            mCurrent = current;
            // notifyDataSetChanged redraws the rows so the tick moves to the new choice.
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
            // The row position doubles as its id.
            return position;
        }

        private static class ViewHolder {
            TextView mResolution;
            CheckBox mCheck;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            String str = mList.get(pos);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_resolution_item, null);
            }
            // A recycled row keeps its holder in the view tag, so the two findViewById lookups
            // happen once per row view.
            mHolder = (ViewHolder) convertView.getTag();
            if (mHolder == null) {
                mHolder = new ViewHolder();
                mHolder.mResolution = (TextView) convertView.findViewById(R.id.txt_resolution);
                mHolder.mCheck = (CheckBox) convertView.findViewById(R.id.checkbox);

                convertView.setTag(mHolder);
            }
            mHolder.mResolution.setText(str);
            // The match is exact and case-sensitive.
            mHolder.mCheck.setChecked(str.equals(mCurrent));
            return convertView;
        }
    }

    /**
     * Checks, ignoring case, whether the value is one of the two offered resolutions; null returns
     * false. For example, "1920X960" passes and "1280x720" does not.
     */
    public static boolean isPhoneResolutionSupported(String resolution) {
        return resolution != null
                && (CAMERA_RESOLUTION_2048X1024.equalsIgnoreCase(resolution) || CAMERA_RESOLUTION_1920X960
                        .equalsIgnoreCase(resolution));
    }

}
