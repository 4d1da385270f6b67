/*
 * Keeps a WebSocket control channel to a device. Each request is a JSON object with an "action"
 * and a rising "cookie", and a reply whose cookie has a registered callback goes to that one-shot
 * callback, while other replies go to every response callback. On open it syncs the clock and asks
 * for device info; the first info reply, or a 20-second timeout, decides what ConnectionListeners
 * get through onCtrlPortConnection on the main thread. A work thread then requests device info
 * every 5 seconds for onDeviceInfoChanged. Close, error and timeout each stop the timeout and
 * report a null DeviceInfo.
 */
package com.privaria.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.gallery.FileInfo;
import com.privaria.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtrlPortConn extends WebSocketClient {

    private static final String TAG = "Vpai_CtrlPortConn";

    private static final int MSG_CONNECT_TIMEOUT = 1;
    /**
     * Twenty seconds, armed twice: from connect() until onOpen, and again from onOpen until the
     * first device-info reply.
     */
    private static final long TIMEOUT_VALUE = 20 * 1000;

    private static final int MSG_REQUEST_DEVICEINFO = 100;
    /**
     * Delay between periodic getdeviceinfo requests once the first reply has been handled.
     */
    private static final int MSG_REQUEST_DEVICEINFO_INTERVAL = 5 * 1000;

    /**
     * Every access shown here synchronizes on the list itself, including the notification loops.
     */
    private List<ConnectionListener> mListCallbacks = new ArrayList<ConnectionListener>();
    /**
     * Last cookie handed out; starting at 0 means the first request carries 1, which keeps -1 free
     * as onMessage's no-cookie marker.
     */
    private int mCookie = 0;
    private Object mCookieLock = new Object();

    /**
     * One-shot callbacks keyed by the cookie of the request they answer; onMessage removes an
     * entry when its reply arrives.
     */
    private HashMap<Integer, DeviceMessage.DeviceMessageCallback> mDeviceMessageCallbackList = new HashMap<Integer, DeviceMessage.DeviceMessageCallback>();
    /**
     * Callbacks that see every reply not taken by a cookie callback, including messages without a
     * cookie.
     */
    private List<DeviceMessage.DeviceMessageCallback> mDeviceResponseCallbackList = new ArrayList<DeviceMessage.DeviceMessageCallback>();
    
    /**
     * Runs the periodic device-info loop off the main thread; onClose quits it, so one instance
     * polls for one connection only.
     */
    private HandlerThread mWorkThread = null;
    private Handler mWorkHandler = null;

    public interface ConnectionListener {
    	
        void onCtrlPortConnection(CtrlPortConn conn, DeviceInfo di);
        
        void onDeviceInfoChanged(DeviceInfo di);
    }

    CtrlPortConn(URI serverUri) {
        super(serverUri);

        mWorkThread = new HandlerThread("VPDeviceWorkThread");
        mWorkThread.start();
        
        mWorkHandler = new Handler(mWorkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_REQUEST_DEVICEINFO:
                    // Dropping any queued copy first keeps at most one pending poll message.
                    removeMessages(MSG_REQUEST_DEVICEINFO);

                    // The reply arrives on the thread that calls onMessage, not this work thread;
                    // a reply that fails to parse still notifies listeners, with null.
                    getDeviceInfo(new DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String result) {
                            DeviceInfo di = parseDevicesInfo(result);
                            
                            synchronized (mListCallbacks) {
                                for (ConnectionListener l : mListCallbacks) {
                                    l.onDeviceInfoChanged(di);
                                }
                            }
                        }
                    });

                    // Rescheduled unconditionally, so polling continues every 5 seconds until
                    // onClose removes the message; requests made while the socket is not open are
                    // dropped by requestAction.
                    sendEmptyMessageDelayed(MSG_REQUEST_DEVICEINFO, MSG_REQUEST_DEVICEINFO_INTERVAL);
                    break;

                default:
                    break;
                }
            }
        };

    }

    public void registerCallback(ConnectionListener l) {
        synchronized (mListCallbacks) {
            mListCallbacks.add(l);
        }
    }

    public void unregisterCallback(ConnectionListener l) {
        synchronized (mListCallbacks) {
            mListCallbacks.remove(l);
        }
    }

    public void clearCallback() {
        synchronized (mListCallbacks) {
            mListCallbacks.clear();
        }
    }

    /**
     * Arms the timeout after starting the connection; if onOpen does not cancel it within 20
     * seconds, mUiHandler closes and reports null.
     */
    @Override
    public void connect() {
        super.connect();

        mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mUiHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, TIMEOUT_VALUE);
    }

    /**
     * Cancelling the timeout first keeps a deliberate close from later producing a timeout report.
     */
    @Override
    public void close() {
        Log.d(TAG, "close");

        mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        super.close();
    }

    /**
     * Accepts or rejects the device, then tells every listener on the main thread. Filtering
     * applies only when AppConfig.channelId or both AppConfig.reserved bounds are set. A device
     * passes if its manufactory equals channelId, or if its deviceid has the same length as both
     * bounds and sorts between them inclusive. Example: bounds "A100" and "A199" accept "A150" but
     * reject "A2" (length) and "A200" (order). A rejected device is closed and reported as null.
     */
    private void reportConnectionStatus(DeviceInfo di) {
        if (di != null && (AppConfig.channelId != null || (AppConfig.reserved[0] != null && AppConfig.reserved[1] != null))) {
            if (AppConfig.channelId != null && AppConfig.channelId.equals(di.manufactory)) {
                bMismatchDevice = false;
            }
            else if (AppConfig.reserved[0] != null && AppConfig.reserved[1] != null 
                    && di.deviceid.length() == AppConfig.reserved[0].length() && di.deviceid.compareTo(AppConfig.reserved[0]) >= 0 
                    && di.deviceid.length() == AppConfig.reserved[1].length() && di.deviceid.compareTo(AppConfig.reserved[1]) <= 0) {
                bMismatchDevice = false;
            }
            else {
                Log.d(TAG, ">> reportConnectionStatus, MismatchDevice:"+di);
                bMismatchDevice = true;
                di = null;
                close();
            }
        }
        // The close that follows a rejection reports null again; the rejection is kept for it.
        else if (di != null) {
            bMismatchDevice = false;
        }

    	// Copied to finals for the posted Runnable; info is null on failure or rejection.
    	final CtrlPortConn self = this;
    	final DeviceInfo info = di;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListCallbacks) {
                    for (ConnectionListener l : mListCallbacks) {
                        l.onCtrlPortConnection(self, info);
                    }
                }
            }
        });
    }
    
    /**
     * Lets callers tell a rejected device from a lost connection after a null report; a later
     * accepted or unfiltered device clears it.
     */
    public boolean bMismatchDevice = false;

    /**
     * A null callback is ignored, and registering the same cookie again replaces the earlier
     * callback.
     */
    public void registerDeviceMessageCallback(int cookie, DeviceMessageCallback c) {
        if (c == null)
            return;

        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.put(cookie, c);
        }
    }

    public void unregisterDeviceMessageCallback(int cookie) {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.remove(cookie);
        }
    }

    public void clearDeviceMessageCallback() {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.clear();
        }
    }

    public void registerDeviceResponseCallback(DeviceMessageCallback c) {
        if (c == null)
            return;
        synchronized (mDeviceResponseCallbackList) {
            mDeviceResponseCallbackList.add(c);
        }
    }

    public void unregisterDeviceResponseCallback(DeviceMessageCallback c) {
        synchronized (mDeviceResponseCallbackList) {
            mDeviceResponseCallbackList.remove(c);
        }
    }

    public void clearDeviceResponseCallback() {
        synchronized (mDeviceResponseCallbackList) {
            mDeviceResponseCallbackList.clear();
        }
    }

    /**
     * Re-arms the timeout to bound the wait for the first device-info reply. The time sync has no
     * callback, so its reply goes to the response callbacks.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "onOpen");

        mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mUiHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, TIMEOUT_VALUE);
        
        // sync time
        requestSyncDeviceTime(null);

        // get device info
        getDeviceInfo(new DeviceMessageCallback() {
            @Override
            public void onMessageResult(String result) {
                // A reply that fails to parse gives null, which reportConnectionStatus reports as
                // a failed connection; polling starts either way.
                DeviceInfo di = parseDevicesInfo(result);
                mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);

                reportConnectionStatus(di);

                // start periodic device info request
                mWorkHandler.removeMessages(MSG_REQUEST_DEVICEINFO);
                mWorkHandler.sendEmptyMessage(MSG_REQUEST_DEVICEINFO);
            }
        });
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose code=" + code + ",reason=" + reason + ",remote=" + remote);

        // Stops both timers and quits the work thread before reporting; a quit thread cannot
        // restart, so polling does not resume on this instance.
        mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mWorkHandler.removeMessages(MSG_REQUEST_DEVICEINFO);
        mWorkThread.quit();

        reportConnectionStatus(null);
    }

    @Override
    public void onError(Exception ex) {
        Log.i(TAG, "onError, ex=" + ex);

        // Unlike onClose, this leaves the poll loop and work thread running.
        mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);

        reportConnectionStatus(null);
    }

    /**
     * Messages without an action are dropped. A cookie with a registered callback goes only to
     * that callback, which is then removed, so each callback fires at most once. Any other
     * message, with an unknown cookie or none, goes to every response callback. Callbacks run on
     * the thread that delivers onMessage, and any exception, from parsing or from a callback, is
     * only printed.
     */
    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage:message = " + message);

        try {
            JSONObject jsonObj = new JSONObject(message);
            String action = jsonObj.optString("action", null);
            if (null == action) {
                Log.w(TAG, "received unknown message: " + message);
                return;
            }

            int cookie = jsonObj.optInt("cookie", -1);
            if (cookie != -1) {
                // messages has cookie
                DeviceMessageCallback c = mDeviceMessageCallbackList.get(cookie);
                if (c != null) {
                    // cookie matches, callback directly and remove
                    c.onMessageResult(message);

                    unregisterDeviceMessageCallback(cookie);
                    return;
                }
                else {
                	// Removing an unknown cookie changes nothing, and the message falls through to
                	// the broadcast below.
                	unregisterDeviceMessageCallback(cookie);
                }
            }

            synchronized (mDeviceResponseCallbackList) {
                for (DeviceMessageCallback c : mDeviceResponseCallbackList) {
                    c.onMessageResult(message);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void send(String msg) {
        // messages carrying a password are not written to the log
        Log.d(TAG, "====> send msg to remote:" + (msg != null && msg.contains("\"password\"") ? "<redacted>" : msg));
        super.send(msg);
    }

    /**
     * Pre-increment under a lock, so concurrent requests never share a cookie.
     */
    private int generateCookie() {
        synchronized (mCookieLock) {
            ++mCookie;
            return mCookie;
        }
    }
    
    /**
     * With no field, only the action and the cookie are sent.
     */
    private void requestAction(String action, DeviceMessageCallback c) {
        requestAction(action, null, 0, c);
    }

    /**
     * If building or sending throws, the callback receives an empty string on the main thread;
     * parseDevicesInfo turns "" into null.
     */
    private void requestAction(String action, String field, String value, DeviceMessageCallback c) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", action);
            if (field != null) {
                object.put(field, value);
            }
            requestAction(object, c);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            if (c != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onMessageResult("");
                    }
                });
            }
        }
    }
    
    /**
     * Same as the String overload, but the value goes in as a JSON number, for example status 1 or
     * 0 from enableInternet.
     */
    private void requestAction(String action, String field, int value, DeviceMessageCallback c) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", action);
            if (field != null) {
                object.put(field, value);
            }
            requestAction(object, c);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            if (c != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onMessageResult("");
                    }
                });
            }
        }
    }

    /**
     * When the socket is not open, nothing is sent and the callback is never called, neither with
     * a reply nor with an empty string.
     */
    private void requestAction(JSONObject object, DeviceMessageCallback c) throws JSONException {
        if (isOpen() == false) {
            Log.w(TAG, "not connect to server");
            return;
        }

        int cookie = generateCookie();
        object.put("cookie", cookie);
        // The callback is registered before sending, so a fast reply finds it.
        if (c != null) {
            registerDeviceMessageCallback(cookie, c);
        }

        send(object.toString());
    }

    /**
     * Returns null unless the reply parses and has ret 0; a missing ret defaults to 8 and so
     * counts as a failure. Absent fields take the org.json opt defaults (0, or the empty string
     * for deviceid), except idletime, which becomes -1. The deviceid prefix checks only ever
     * switch the Config support flags on.
     */
    public DeviceInfo parseDevicesInfo(String result) {
        DeviceInfo info = null;
        try {
            JSONObject obj = new JSONObject(result);
            if (obj.optInt("ret", 8) == 0) {
                DeviceInfo di = new DeviceInfo();

                di.version = obj.optInt("version");
                di.product = obj.optString("product");
                di.manufactory = obj.optString("manufactory");
                di.module = obj.optString("module");
                di.sdsize = obj.optLong("sdsize");
                di.remainbattery = obj.optInt("remainbattery");
                di.sdused = obj.optLong("sdused");
                di.devicestatus = obj.optInt("devicestatus");
                di.externalpower = obj.optInt("externalpower");
                di.deviceid = obj.optString("deviceid", "");
                di.mac = obj.optString("mac");
                di.stationenabled = obj.optInt("stationenabled");
                di.devcheck = obj.optString("devcheck");
                if (obj.has("idletime"))
                	di.idletime = obj.getInt("idletime");
                else 
                	di.idletime = -1;
                
                if (di.deviceid.startsWith("JDG00H")) {
                    Config.getInstance().setSupport3D(true);
                }
                if (di.deviceid.startsWith("PV180")) {
                    Config.getInstance().setSupport180(true);
                }
                info = di;
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return info;
    }

    /**
     * Sends one action with a list of {filename} objects. An empty list sends an empty array; a
     * null list throws inside the try, so the callback gets an empty string.
     */
    public void requestDeleteRemoteFiles(List<FileInfo> list, DeviceMessageCallback c) {
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("action", "deletefiles");

            JSONArray jsonArray = new JSONArray();

            for (FileInfo f : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("filename", f.name);
                jsonArray.put(jsonObject);
            }
            jsonObj.put("list", jsonArray);

            requestAction(jsonObj, c);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            if (c != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onMessageResult("");
                    }
                });
            }
        }
    }

    /**
     * Wraps the single name in a one-element list and reuses the batch request.
     */
    public void requestDeleteRemoteFile(String fileName, DeviceMessageCallback c) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        FileInfo info = new FileInfo(fileName, false);
        list.add(0, info);

        requestDeleteRemoteFiles(list, c);
    }

    public void requestGetFileList(DeviceMessageCallback c) {
        requestAction("filelist", c);
    }

    /**
     * Sends the phone's local time without zero padding, with Calendar's 0-based month made
     * 1-based, so 09:05:07 is sent as 9:5:7. The timezone is the short standard-time name,
     * ignoring daylight saving.
     */
    public void requestSyncDeviceTime(DeviceMessageCallback c) {
        Calendar c1 = Calendar.getInstance();
        int year = c1.get(Calendar.YEAR);
        int month = c1.get(Calendar.MONTH) + 1;
        int day = c1.get(Calendar.DATE);
        int hour = c1.get(Calendar.HOUR_OF_DAY);
        int minute = c1.get(Calendar.MINUTE);
        int second = c1.get(Calendar.SECOND);
        TimeZone tz = TimeZone.getDefault();

        String date = String.format(Locale.US, "%d/%d/%d", year, month, day);
        String time = String.format(Locale.US, "%d:%d:%d", hour, minute, second);
        String tzStr = tz.getDisplayName(false, TimeZone.SHORT);

        try {
            JSONObject object = new JSONObject();
            object.put("action", "synctime");
            object.put("date", date);
            object.put("time", time);
            object.put("timezone", tzStr);

            requestAction(object, c);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            if (c != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onMessageResult("");
                    }
                });
            }
        }
    }

    public void setWiFiStationInfo(String ssid, String password, String security,
                                   DeviceMessageCallback c) {

        try {
            JSONObject object = new JSONObject();
            object.put("action", "setwifistationinfo");
            object.put("ssid", ssid);
            object.put("password", password);
            object.put("security", security);

            requestAction(object, c);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());

            if (c != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onMessageResult("");
                    }
                });
            }
        }
    }

    /**
     * Each request carries a value from Util.getRandom(14) under "random"; callers parse the reply
     * with parseDevicesInfo.
     */
    public void getDeviceInfo(DeviceMessageCallback c) {
        requestAction("getdeviceinfo", "random", Util.getRandom(14), c);
    }

    public void setLanguage(String language, DeviceMessageCallback c) {
        requestAction("setlanguage", "language", language, c);
    }

    public void setWifiApInfo(String password, DeviceMessageCallback c) {
        requestAction("setwifiapinfo", "password", password, c);
    }

    public void forgetWifiApInfo(String ssid, DeviceMessageCallback c) {
        requestAction("forgetnetwork", "ssid", ssid, c);
    }

    public void getWifiList(DeviceMessageCallback c) {
        requestAction("getwifilist", c);
    }

    public void enableInternet(boolean enable, DeviceMessageCallback c) {
        requestAction("enableinternet", "status", enable ? 1 : 0, c);
    }

    /**
     * The size is sent as a string, unlike enableInternet and setWifiScanInterval, which send
     * numbers.
     */
    public void upgradeDevice(int size, DeviceMessageCallback c) {
        requestAction("updatedevice", "filesize", String.valueOf(size), c);
    }
    
    public void setWifiScanInterval(int interval, DeviceMessageCallback c) {
        requestAction("setwifiscaninterval", "interval", interval, c);
    }

    public void restartDevice(DeviceMessageCallback c) {
        requestAction("restartdevice", c);
    }

    public void startRecord(DeviceMessageCallback c) {
        requestAction("startRec", c);
    }

    public void stopRecord(DeviceMessageCallback c) {
        requestAction("stopRec", c);
    }
    
    /**
     * idletime is sent as the caller's string, unchanged.
     */
    public void setDeviceShutdownTime(String value, DeviceMessageCallback c) {
    	requestAction("setconfig", "idletime", value, c);
    }

    /**
     * Bound to the main looper, so the timeout handling and all listener notifications run on the
     * main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONNECT_TIMEOUT) {
                Log.w(TAG, "connect timeout");
                mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);

                close();
                // Reports null here directly, so listeners learn of the timeout whatever socket
                // callbacks follow the close.
                reportConnectionStatus(null);
            }
        }
    };
}
