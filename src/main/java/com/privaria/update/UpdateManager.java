/*
 * Checks a connected device's firmware against an update server, downloads any offered image over
 * Wi-Fi into the update directory, asks the user to install it, and then streams the file to the
 * device in numbered packets while relaying progress to a UI handler. The constructor starts two
 * handler threads and schedules a network check on the main-thread handler. The check runs on the
 * web thread, queries the server and posts the download to that same thread, which then posts a
 * delayed dialog message back to the main handler. Confirming the dialog opens
 * UpgradeDeviceActivity with a static reference to this manager; the handler given to
 * setUpgradeHandler then receives codes 1001–1004 and 1009 from sendFirmeareLength, the packet
 * runnable, onMessageResult and closeUpgradeDeviceActivity. destory, reached from most failure
 * paths, sets the cancel flag, drops the callback registration and the dialog, and quits both
 * threads.
 */
package com.privaria.update;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.qantik.astro.MainActivity;
import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.util.HttpRequestManager;
import com.privaria.util.Util;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the device response callback so that the registration in the constructor routes
 * control-port replies, including upgrade progress, into onMessageResult.
 */
public class UpdateManager implements DeviceMessage.DeviceMessageCallback {

    private static final String TAG = "Vpai_Upgrade";

    /**
     * Message codes handled only by mHandler on the main thread, not by the upgrade handler.
     */
    private static final int MSG_SHOW_DOWNLOAD_DIALOG = 10;
    private static final int MSG_START_CHECK_DEVICE_VPAISERVER = 11;

    private static final String UPDATE_FILENAME = "/update_";
    /**
     * Devices whose reported version is at or below this get 60 KB payloads per packet instead of
     * WEBSOCKET_SENDBUF_LEN.
     */
    public static final int mOldVersion = 1766; // old device version, we used a small send buffer len for websocket.
    /**
     * 4096 * 100 = 409600 payload bytes per packet for newer devices; each packet buffer adds 16
     * header bytes on top.
     */
    public static final int WEBSOCKET_SENDBUF_LEN = 4096*100;

    private Context mContext;
    private VPaiDevice mVPaiDevice;
    private DeviceInfo mDeviceInfo;

    private String mChangelog;
    private int mCookieNumber;
    private Dialog mDownloadFinishDlg;
    /**
     * Set true once a firmware file is present after the download step, and back to false when the
     * device reports 100 percent.
     */
    private boolean mUpgradeFileHasReadied = false;
    /**
     * Only destory sets this, and nothing resets it, so after teardown the download loop and its
     * post-download steps stop for the life of this instance.
     */
    private boolean mCancel = false;
    /**
     * Guards assignment of mDownloadFinishDlg between showUpgradeDialog, which creates it, and
     * destory, which clears it.
     */
    private Object mDownloadFinishDlgSyncLock = new Object();
    /**
     * The update thread runs the packet-sending runnable; the web thread runs the network check,
     * the server reply handling and the firmware download.
     */
    private HandlerThread mWorkThread;
    private HandlerThread mWorkWebThread;
    private Handler mWorkHandler;
    private Handler mWorkWebHandler;

    /**
     * Device-reported time value that came with the previous progress percentage; 0 means no
     * earlier sample, so no interval estimate is made yet.
     */
    private long mUploadStartTime = 0;
    /**
     * Sent as arg2 of message 1004. It starts at 100, is recomputed from the file size for non-USB
     * devices, and is recomputed again from reported progress times.
     */
    private int mUploadInterval = 100;

    /**
     * Last percentage the device reported. It is the baseline for the interval estimate in
     * onMessageResult.
     */
    private int mPercent = 0;

    /// the handler is use for show download finish dialog.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // ret keeps showUpgradeDialog's code: 0 shown or already showing, -1 control port not
            // ready, -2 main screen not on top, -3 USB battery level not yet read.
            int ret = -1;
            switch (message.what) {
                case MSG_SHOW_DOWNLOAD_DIALOG:

                    // Drops queued duplicates so a single dialog attempt runs per dispatch.
                    mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                    ret = showUpgradeDialog(message);
                    Log.d(TAG, "## MSG_SHOW_DOWNLOAD_DIALOG, ret = " + ret);
                    // For -2 and -3 the attempt is repeated every 2 s with a copy, because the
                    // looper recycles the original message once handleMessage returns. Any other
                    // nonzero code tears everything down.
                    if (ret == -3 || ret == -2) {
                        Message msgDownDialog = new Message();
                        msgDownDialog.copyFrom(message);
                        sendMessageDelayed(msgDownDialog, 2000);
                    } else if (ret != 0) {
                         destory();
                    }
                    break;

                // Arrives 2 s after construction and hands the connectivity check to the web
                // thread.
                case MSG_START_CHECK_DEVICE_VPAISERVER:
                    mHandler.removeMessages(MSG_START_CHECK_DEVICE_VPAISERVER);
                    upgradeCheckNetwork();
                    break;
            }
        }
    };

    /**
     * The device must already carry a DeviceInfo and a control connection, since both are
     * dereferenced here without checks.
     */
    public UpdateManager(Context context, VPaiDevice vpaiDevice) {
        Log.d(TAG, "UpdateManager()");

        mContext = context;

        // new work thread
        mWorkThread = new HandlerThread("Update Thread");
        // Each thread is started before getLooper is called, because a HandlerThread has no looper
        // until it runs.
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        mWorkWebThread = new HandlerThread("Web Thread");
        mWorkWebThread.start();
        mWorkWebHandler = new Handler(mWorkWebThread.getLooper());

        // get vpaiDevice and deviceInfo
        mVPaiDevice = vpaiDevice;
        // Shares the device's DeviceInfo object, so fields the download writes (changelog,
        // isupdate, newversion) are seen through the device as well.
        mDeviceInfo = mVPaiDevice.mDeviceInfo;

        // register ctrl port resonse
        mVPaiDevice.ctrlPortConn.registerDeviceResponseCallback(this);

        // send check network message
        mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_DEVICE_VPAISERVER, 2000);
        Util.getBatteryLevel(context);
    }

    // destory all
    public void destory() {
        // Can run on the main, web or update thread, depending on which failure path calls it.
        Log.d(TAG, "destory()");
        // The download loop polls this flag once per 1024-byte read, so an active download stops
        // at its next chunk.
        mCancel = true;

        if (mVPaiDevice != null && mVPaiDevice.ctrlPortConn != null) {
            mVPaiDevice.ctrlPortConn.unregisterDeviceResponseCallback(this);
        }

        // cancel runs before dismiss, so a cancel listener on the dialog still fires before the
        // reference is cleared below.
        if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()) {
            mDownloadFinishDlg.cancel();
        }

        // removeCallbacks only removes a runnable that is still queued. One that is already
        // running ends through mCancel instead.
        if (mDownFirmwareThreadRunnable != null) {
            mWorkHandler.removeCallbacks(mDownFirmwareThreadRunnable);
        }
        mDownFirmwareThreadRunnable = null;

        if (mDownloadFinishDlg != null) {
            if (mDownloadFinishDlg.isShowing()) {
                mDownloadFinishDlg.dismiss();
            }
            synchronized (mDownloadFinishDlgSyncLock) {
                mDownloadFinishDlg = null;
            }
        }

        // Quitting discards anything still queued on both loopers; later posts to mWorkHandler or
        // mWorkWebHandler never run.
        mWorkThread.quit();
        mWorkWebThread.quit();
    }

    // check newwork state
    private void upgradeCheckNetwork() {
        // ConnectivityManager is queried off the main thread, on the web thread.
        mWorkWebHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    Log.d(TAG, "Error:  connectivity");
                    destory();
                    return;
                }

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // The server is contacted only for a connected Wi-Fi network. Other network states
                // return quietly without destory, so the threads stay alive.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        upgradeCheckFromVpaiServer(mDeviceInfo);
                    }
                }
            }
        });
    }

    /**
     * The parameter shadows the field but receives the same object from upgradeCheckNetwork.
     */
    private void upgradeCheckFromVpaiServer(DeviceInfo mDeviceInfo) {
        String language = mContext.getResources().getConfiguration().locale.getLanguage();
        int version = 0;
        // An empty locale language falls back to "en" in the query.
        if (language.isEmpty()) {
            language = "en";
        }

        // versionCode belongs to this app, not to the device. It stays 0 if the package lookup
        // throws.
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A final copy, because the anonymous response listener below captures it.
        final DeviceInfo deviceInfo = mDeviceInfo;
        String server_url = AppConfig.deviceCheckUrl
                + "?product=" + mDeviceInfo.product
                + "&manufactory=" + mDeviceInfo.manufactory
                + "&module=" + mDeviceInfo.module
                + "&version=" + mDeviceInfo.version
                + "&language=" + language
                + "&mac=" + mDeviceInfo.mac
                + "&deviceid=" + mDeviceInfo.deviceid
                + "&versioncode=" + version;

        Log.d(TAG, "Vpai check device upgrade server_url=" + server_url);

        // A download starts only for a non-null reply whose "ret" is the string "0" and whose
        // "url" is non-empty. A null reply, another ret, an empty url or a JSON error (including a
        // missing key) all fall through to destory.
        HttpRequestManager.instance().requestHttps(server_url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                if (result != null) {
                    Log.d(TAG, "Vpai check device return =" + result);

                    try {
                        JSONObject jObj = new JSONObject(result);
                        String ret = jObj.getString("ret");
                        if ("0".equals(ret)) {
                            String url = jObj.getString("url");
                            if (!url.isEmpty()) {
                                Log.d(TAG, "start down firmware thread...");
                                mChangelog = jObj.getString("changelog");
                                deviceInfo.changelog = mChangelog;
                                // Kept in a field so destory can remove it if it has not started
                                // yet.
                                mDownFirmwareThreadRunnable = new DownFirmwareThreadRunnable(url, deviceInfo);
                                mWorkWebHandler.post(mDownFirmwareThreadRunnable);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                }

                destory();
            }
        });
    }

    /**
     * Downloads the firmware file to the update directory, records the new version on the shared
     * DeviceInfo, and schedules the install dialog.
     */
    private final class DownFirmwareThreadRunnable implements java.lang.Runnable {

        private DeviceInfo mDevInfo;

        private String mUrl = "";

        public DownFirmwareThreadRunnable(String url, DeviceInfo deviceInfo) {
            mUrl = url;
            mDevInfo = deviceInfo;
            Log.d(TAG, "DownFirmwareThreadRunnable() mUrl=" + mUrl);
        }

        /**
         * Runs on the web thread and blocks it for the whole transfer.
         */
        public void run() {

            String pathName = null;
            String tmpPathName = null;
            String newVersion = null;
            HttpURLConnection conn = null;

            long sdAvailsize = Util.getAvailableSpace(Config.updateDir);
            // Requires at least 300,000,000 bytes free in the update directory; below that the
            // whole manager is torn down.
            if (sdAvailsize < 300000000) {
                Log.d(TAG, "update firmware error reason: low storage");
                destory();
                return;
            }

            try {
                // openConnection sends no request. The network is only touched by getInputStream,
                // so an already downloaded file costs no transfer.
                conn = (HttpURLConnection) new URL(mUrl).openConnection();

                // For a URL ending in "/m1-1700-1800.zip", pathName is updateDir +
                // "/m1-1700-1800.zip" and newVersion is "1800". The name must follow getFileName's
                // pattern, or the later upgrade steps cannot find the file.
                pathName = Config.updateDir + "/" + mUrl.substring(mUrl.lastIndexOf("/") + 1);
                newVersion = pathName.substring(pathName.lastIndexOf("-") + 1, pathName.lastIndexOf("."));
                Log.d(TAG, "DownFirmwareThreadRunnable runing pathName=" + pathName + ", newversion=" + newVersion);

                // The data is written to a ".tmp" sibling and renamed only when complete, so the
                // existence test on realFile means a finished download.
                tmpPathName = pathName + ".tmp";

                File realFile = new File(pathName);
                File tmpFile = new File(tmpPathName);

                if (!realFile.exists()) {
                    // A non-numeric version segment makes Integer.valueOf throw
                    // NumberFormatException, which ends in the catch block and destory.
                    int newversion = Integer.valueOf(newVersion);
                    deleteOldFiles(mDevInfo.module, mDevInfo.version, newversion);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    InputStream in = conn.getInputStream();
                    tmpFile.getParentFile().mkdirs();
                    tmpFile.createNewFile();
                    OutputStream out = new FileOutputStream(tmpFile);

                    byte[] buf = new byte[1024];
                    // getContentLength returns -1 when the server sends no length. The percentage
                    // is then never positive and nothing is logged; the download itself still
                    // proceeds.
                    int total = conn.getContentLength();
                    int downloaded = 0;
                    int readSize;
                    int percent = 0;
                    int oldPercent = 0;

                    while ((readSize = in.read(buf)) != -1) {
                        // The flag is checked after a read, so on cancel the last chunk read is
                        // dropped and never written.
                        if (mCancel) {
                            break;
                        }
                        out.write(buf, 0, readSize);
                        downloaded += readSize;
                        // For example, 512000 of 1024000 bytes gives 0.5 * 100 = 50. Only rising
                        // whole percentages are logged.
                        percent = (int) ((downloaded * 1.0f / total) * 100);
                        if (percent > oldPercent) {
                            Log.d(TAG, "upgrade donwloading percent=" + percent);
                            oldPercent = percent;
                        }
                    }

                    out.flush();
                    out.close();
                    in.close();

                    // After a cancel the partial tmp file is deleted below and the method returns
                    // before any device state changes.
                    if (!mCancel) {
                        tmpFile.renameTo(realFile);
                    }

                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    if (mCancel) {
                        return;
                    }
                } else {
                    Log.i(TAG, "file exists, download return");
                }

                // This point is reached both after a fresh download and when the file already
                // existed.
                mUpgradeFileHasReadied = true;
                mDevInfo.isupdate = 1;
                mDevInfo.newversion = Integer.valueOf(newVersion);
                Log.d(TAG, "updateDeviceDB isupdate = 1, deviceid=" + mDevInfo.deviceid + ",newdeviceid=" + mDevInfo.newdeviceid + ",newversion=" + newVersion);

                // The dialog is scheduled only if the manager's current DeviceInfo still has the
                // same non-empty id and the same firmware version as the one the download was
                // started for.
                if (mDeviceInfo == null || mDeviceInfo.deviceid == null || mDeviceInfo.deviceid.isEmpty() ||
                        !mDeviceInfo.deviceid.equals(mDevInfo.deviceid)) {
                    return;
                }
                if (mDevInfo.version != mDeviceInfo.version) {
                    return;
                }

                // arg1 carries the new version, arg2 the current device version and obj the
                // changelog; showUpgradeDialog reads them back in that layout.
                Message msg = new Message();
                msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
                msg.obj = mDevInfo.changelog;
                msg.arg1 = mDevInfo.newversion;
                msg.arg2 = mDeviceInfo.version;

                Log.d(TAG, "upgrade donwloading finish to show dialog,newversion=" + newVersion + ", log=" + mDevInfo.changelog);
                mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                mHandler.sendMessageDelayed(msg, 1000);

            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                destory();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * USB devices count as low when the app-wide loadLevel is below 15. Other devices count as low
     * when DeviceInfo is null, or when externalpower is 0 and remainbattery is below 40. For
     * example, 0 and 39 gives true, but 1 and 10 gives false.
     */
    private boolean bBatteryLow() {
        // w/ battery tips , for low power charge
        boolean bBattUpgradeTips = false;

        if (mVPaiDevice.isUSBDevice()) {
            if (VPaiApplication.loadLevel < 15) {
                bBattUpgradeTips = true;
            }
        } else {
            DeviceInfo deviceInfo = mVPaiDevice.mDeviceInfo;
            if (deviceInfo == null || deviceInfo.externalpower == 0 && deviceInfo.remainbattery < 40) {
                bBattUpgradeTips = true;
            }
        }

        return bBattUpgradeTips;
    }

    /**
     * Runs on the main thread from mHandler. The codes it returns drive retry or teardown there.
     */
    private int showUpgradeDialog(Message inMessage) {
        int ret = -1;

        if (!(mVPaiDevice.ctrlStatus == 2)) {
            return ret;
        }

        if (!isTopActivity(mContext)) {
            ret = -2;
            return ret;
        }

        // A loadLevel of exactly 0 is treated as not yet measured, and the caller retries in 2 s.
        if (mVPaiDevice.isUSBDevice() && VPaiApplication.loadLevel == 0) {
            ret = -3;
            Log.w(TAG , "NOT get battery level. Will try again next 1 second.");
            return ret;
        }

        // w/ battery tips , for low power charge
        boolean bBattUpgradeTips = bBatteryLow();
        String strUpgradeBattTips = null;

        if (bBattUpgradeTips) {
            Log.d(TAG, "Battery too low , upgrade???");
            strUpgradeBattTips = mContext.getString(mVPaiDevice.isUSBDevice() ? 
                                                R.string.upgrade_battery_low_usb : R.string.upgrade_battery_low);
        }

        // check dialog showing to return
        if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()) {
            // A dialog already on screen counts as success, so no second one is stacked.
            ret = 0;
            return ret;
        }

        // A null or empty changelog becomes a single space before it goes into the HTML body.
        String changeLog = (String) inMessage.obj;
        if (changeLog == null) {
            changeLog = " ";
        } else if (changeLog.isEmpty()) {
            changeLog = " ";
        }

        int newVersion = inMessage.arg1;
        int curVersion = inMessage.arg2;

        Log.d(TAG, "to show download dialog,newversion=" + newVersion + ", changelog=" + changeLog);

        VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
        builder.setTitle(R.string.msg_update_dlg_title);


        // Built as HTML: the firmware text, an optional red battery warning, then "v" +
        // newVersion, the log label and the changelog, separated by <br/> tags.
        builder.setMessage(Html.fromHtml(mContext.getString(R.string.msg_update_dlg_firmware)
                + (bBattUpgradeTips ? ("<br/><font color=#ff0000>" + strUpgradeBattTips + "</font>") : "")
                + "<br/><br/>v" + newVersion + mContext.getString(R.string.msg_upgrade_loginfo) + "<br/>" + changeLog +
                "<br/>"
                )
        );

        // The battery is checked again at click time, so charging while the dialog is open lets
        // the upgrade go ahead.
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (bBatteryLow()) {
                            try {
                                // Reflection looks for a private "mShowing" field on the dialog's
                                // superclass. If the field is not found, the exception is printed
                                // and the click continues without that change.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为false，表示对话框已关闭
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为true，允许对话框关闭
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The activity gets this manager through a static field, not through
                            // the intent, so this instance must stay alive while that screen runs.
                            UpgradeDeviceActivity.sUpdateManager = UpdateManager.this;
                            Intent intent = new Intent();
                            intent.setClass(mContext, UpgradeDeviceActivity.class);
                            // The current version comes from the message's arg2, captured when the
                            // dialog was built.
                            intent.putExtra("upgrade_change_log", mChangelog);
                            intent.putExtra("curent_version", curVersion);
                            mContext.startActivity(intent);
                        }
                    }
                });

        // Declining tears down the whole manager, including both threads.
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        destory();
                    }
                });

        // Create, configure and show run under the same lock that destory uses to clear the field.
        synchronized (mDownloadFinishDlgSyncLock) {
            mDownloadFinishDlg = builder.create();
            mDownloadFinishDlg.setCanceledOnTouchOutside(false);
            mDownloadFinishDlg.show();
        }

        ret = 0;

        return ret;
    }

    /**
     * Set by the upgrade screen. It receives codes 1001 (device ready), 1002, 1003 (failure), 1004
     * (progress) and 1009.
     */
    private Handler mUpgradeHandler = null;
    /**
     * Assigned on the web thread and read by destory; it stays null until the server offers a URL.
     */
    private DownFirmwareThreadRunnable mDownFirmwareThreadRunnable = null;

    public void setUpgradeHandler(Handler handler) {
        mUpgradeHandler = handler;
    }

    public Handler getUpgradeHandler() {
        return mUpgradeHandler;
    }


    /**
     * Announces the firmware size to the device over the control port. It returns the byte count,
     * -1 when the file is missing or cannot be opened, or -2 on another IO error.
     */
    public int sendFirmeareLength() {
        InputStream in = null;
        int fileLen = -1;

        try {
            Log.d(TAG, "sendFirmeareLength() run");
            // The file is found only through the version pair stored on DeviceInfo, so the
            // download must have set newversion first.
            String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
            File file = new File(filename);
            if (!file.exists()) {
                Log.d(TAG, "the update file is not exists. filename=" + filename);
                return fileLen;
            }

            in = new FileInputStream(file);
            // available() on a freshly opened FileInputStream gives the remaining bytes, which for
            // a local file is its full length.
            fileLen = in.available();
            in.close();
            // The device's reply comes back asynchronously. A parsed ret of 0 posts 1001 once,
            // replacing any pending one; any other reply tears the manager down.
            mVPaiDevice.ctrlPortConn.upgradeDevice(fileLen, new DeviceMessage.DeviceMessageCallback() {
                public void onMessageResult(String data) {

                    DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(data);
                    if (result != null && result.ret == 0) {
                        Log.d(TAG, "onUpgradeDeviceReady()");

                        if (mUpgradeHandler != null) {
                            mUpgradeHandler.removeMessages(1001);
                            mUpgradeHandler.sendEmptyMessage(1001);
                        }
                    } else {
                        destory();
                    }
                }
            });


        } catch (FileNotFoundException e1) {
            Log.d(TAG, e1.getMessage());
        } catch (IOException e2) {
            Log.d(TAG, e2.getMessage());
            return -2;
        }

        return fileLen;
    }

    /**
     * Returns false without side effects unless ctrlStatus is 2 and the firmware file exists.
     * Otherwise the sender is queued on the update thread and true is returned.
     */
    public boolean startUpgradeDevice() {
        if (mVPaiDevice.ctrlStatus != 2) {
            Log.d(TAG, "ctrl port is not connected");
            return false;
        }

        String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
        File file = new File(filename);
        if (!file.exists()) {
            Log.d(TAG, "the update fine is not exists.");
            return false;
        }

        Log.d(TAG, "startUpgradeDevice()!");

        // The runnable captures the upgrade handler as it is now, so setUpgradeHandler must be
        // called before this.
        mUpgradeDeviceThreadRunnable = new UpgradeDeviceThreadRunnable(this.mUpgradeHandler);
        mWorkHandler.post(mUpgradeDeviceThreadRunnable);
        return true;
    }

    private UpgradeDeviceThreadRunnable mUpgradeDeviceThreadRunnable = null;

    /**
     * Streams the firmware file to the device as header-prefixed packets and reports start and
     * failure to the captured handler.
     */
    private final class UpgradeDeviceThreadRunnable implements Runnable {
        public Handler mHandler;
        /**
         * Read before every chunk, so a stop takes effect between packets and never in the middle
         * of a send.
         */
        public boolean mIsSendStop = false;

        public UpgradeDeviceThreadRunnable(Handler handler) {
            mHandler = handler;
        }

        /**
         * Clearing mHandler also silences the failure message if an exception follows the stop.
         */
        public void setStop() {
            mIsSendStop = true;
            mHandler = null;
        }

        public void run() {
            Log.d(TAG, "UpgradeDeviceThreadRunnable() runing....");
            int dataLen = 0;
            // For example, version 1766 gets 1024 * 60 = 61440 bytes per packet and version 1767
            // gets 409600.
            if (mDeviceInfo.version <= UpdateManager.mOldVersion) {
                dataLen = 1024 * 60;
            } else {
                dataLen = UpdateManager.WEBSOCKET_SENDBUF_LEN;  // default is 400K
            }

            // Packet layout: bytes 0–3 hold the fixed header value, 4–7 the packet id, 8–11 the
            // payload length and 16 onward the payload; bytes 12–15 are never written. The whole
            // dataLen + 16 array is sent each time, so only the length field tells how much
            // payload came from the current read.
            byte[] bytes = new byte[dataLen + 16];
            byte[] packageHeader = Util.intToByte(43521);
            byte[] rawBuffer = new byte[dataLen];
            int index = 0;
            byte[] lenBuffer = null;
            byte[] idBuffer = null;
            int length = 0;
            int count = 0;
            int id = 0;

            try {
                String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
                File file = new File(filename);
                InputStream in = new FileInputStream(file);

                // For example, a 970000-byte file gives percentLog 10000. count advances by at
                // most one per packet as index passes each multiple of it.
                int percentLog = in.available() / 97;

                if (this.mHandler != null) {
                    // 计算每次传输100K包的时间
                    if (!mVPaiDevice.isUSBDevice()) {
                        // For example, a 1,400,000-byte file gives 1,400,000 / 14000 = 100. USB
                        // devices keep the current value.
                        mUploadInterval = in.available() / 14000;
                    }

                    // The first 1004 carries 0 percent and the interval. It is delayed 80 for
                    // devices at version 1684 or below and 500 otherwise.
                    mHandler.removeMessages(1004);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(1004, 0, mUploadInterval, null),
                            mDeviceInfo.version <= 1684 ? 80 : 500);
                }

                do {

                    length = in.read(rawBuffer);

                    // The loop ends at end of file, on a zero-length read, or after setStop.
                    if (length <= 0 || mIsSendStop) {
                        Log.d(TAG, "UpgradeDeviceThreadRunnable() send data finish..");
                        break;
                    }

                    // Ids start at 1 and rise by one per packet, so the first packet carries id 1.
                    ++id;
                    idBuffer = Util.intToByte(id);
                    lenBuffer = Util.intToByte(length);
                    System.arraycopy(packageHeader, 0, bytes, 0, 4);
                    System.arraycopy(idBuffer, 0, bytes, 4, 4);
                    System.arraycopy(lenBuffer, 0, bytes, 8, 4);
                    System.arraycopy(rawBuffer, 0, bytes, 16, length);

                    if (mVPaiDevice.ctrlPortConn != null) {
                        mVPaiDevice.ctrlPortConn.send(bytes);
                    }
                    Log.d(TAG, "UpgradeDeviceThreadRunnable() id=" + id);

                    // A 10 ms pause between packets; an interrupt only prints and the loop
                    // continues.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException interr) {
                        interr.printStackTrace();
                    }

                    index += length;

                    if (index > percentLog * count) {
                        ++count;
                    }
                } while (true);

                // The stream is closed only on the normal path. An exception skips this line and
                // goes straight to the failure report.
                in.close();

            } catch (Exception e) {
                // A local copy, so a concurrent setStop nulling the field cannot fail between the
                // null check and the send.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(1003);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the sender between packets, removes it if still queued, drops the UI handler, and then
     * tears down the whole manager.
     */
    public void stopUpgradeDevice() {
        if (mUpgradeDeviceThreadRunnable != null) {
            mUpgradeDeviceThreadRunnable.setStop();
            mWorkHandler.removeCallbacks(mUpgradeDeviceThreadRunnable);
        }

        mUpgradeDeviceThreadRunnable = null;
        mUpgradeHandler = null;
        destory();
    }

    /**
     * Only "updatedevice_response" actions are handled. "finished" is the progress percentage and
     * "time" a device time used to estimate the interval. Only JSONException is caught, so a
     * non-numeric finished or time value raises NumberFormatException to the caller.
     */
    @Override
    public void onMessageResult(String inData) {
        String finished = null;
        String percentStr = null;

        try {
            JSONObject jObj = new JSONObject(inData);
            String action = jObj.getString("action");
            if (action.equals("updatedevice_response")) {
                Log.d(TAG, "onUpgradeDeviceResponse() message=" + inData);

                finished = jObj.getString("finished");
                percentStr = jObj.optString("time", "0");
                int percent = - 1;
                // finished "-1" is a failure. finished "0" is progress only when "time" is
                // non-empty: a missing "time" defaults to "0" and counts, but an empty string
                // means failure.
                if (!"-1".equals(finished) && (!"0".equals(finished) || percentStr != null && percentStr.length() >= 1)) {
                    percent = Integer.valueOf(finished).intValue();
                    Log.d(TAG, "UpgradeD Device percent=" + percent);
                    if (percent < 100 && mUpgradeHandler != null) {
                        // jusk used for update UI
                        long uploadTime = Long.valueOf(percentStr);

                        // When the percentage has not changed, the interval stays as it is, though
                        // the start time is still moved forward below.
                        if (percent != mPercent) {
                            if (mUploadStartTime != 0) {
                                // 取上个进度和这个进度间的时间，估算单步时间
                                int uploadPacTime = (int) ((uploadTime - mUploadStartTime) / (percent - mPercent));
                                mUploadInterval = uploadPacTime - 10;
                            }
                        }

                        Log.d(TAG, mPercent + "@" + mUploadStartTime + " >> " + percent + "@" + uploadTime + " >> mUploadInterval adjust to " + mUploadInterval);

                        mPercent = percent;
                        mUploadStartTime = uploadTime;
                        if (mUpgradeHandler != null) {
                            mUpgradeHandler.removeMessages(1004);
                            mUpgradeHandler.sendMessage(mUpgradeHandler.obtainMessage(1004, mPercent, mUploadInterval, null));
                        }
                    } else if (percent == 100) {
                        Log.d(TAG, "Upgrade Device successful ..");
                        mUpgradeFileHasReadied = false;

                        if (mUpgradeHandler != null) {
                            mUpgradeHandler.sendMessage(mUpgradeHandler.obtainMessage(1004, 100, -1, null));
                            mUpgradeHandler.removeMessages(1002);
                            mUpgradeHandler.sendEmptyMessageDelayed(1002, 1000);
                        }

                        // 版本不大于1684的USB设备升级后重启
                        if (mDeviceInfo.version <= 1684 && mVPaiDevice.isUSBDevice()) {
                            Log.d(TAG, "UpgradeD Device to restart decie as version = " + mDeviceInfo.version);
                            mVPaiDevice.ctrlPortConn.restartDevice(new DeviceMessage.DeviceMessageCallback() {

                                public void onMessageResult(String data) {
                                    destory();
                                }
                            });
                        }

                        // Cleared so the shared DeviceInfo no longer shows a pending update.
                        mDeviceInfo.isupdate = 0;
                    }
                } else {
                    Log.d(TAG, "UpgradeD Device fail ..");

                    // 1003 goes out before stopUpgradeDevice, because that call clears
                    // mUpgradeHandler.
                    if (mUpgradeHandler != null) {
                        mUpgradeHandler.removeMessages(1003);
                        mUpgradeHandler.sendEmptyMessage(1003);
                    }
                    stopUpgradeDevice();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Posts 1009 once, replacing any pending one, and does nothing when no upgrade handler is set.
     */
    public void closeUpgradeDeviceActivity() {
        Log.d(TAG, "closeUpgradeDeviceActivity()");

        if (mUpgradeHandler != null) {
            mUpgradeHandler.removeMessages(1009);
            mUpgradeHandler.sendEmptyMessage(1009);
        }
    }

    /**
     * The top activity of the first running task must be MainActivity exactly; any other activity,
     * a null component or another app gives false.
     */
    public static boolean isTopActivity(Context context) {
        boolean bTop = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(2);
        ComponentName componentInfo = runningTaskInfos.get(0).topActivity;
        if (componentInfo != null) {
            if (MainActivity.class.getName().equals(componentInfo.getClassName())) {
                bTop = true;
            }
        }

        return bTop;
    }

    // filename: updateDir + "/" + module + "-" + oldVersion + "-" + newVersion + ".zip";
    public String getFileName(String module, int oldVersion, int newVersion) {
        // sendFirmeareLength, startUpgradeDevice and the packet runnable all find the file only
        // through this name. It must match the name taken from the download URL's last path
        // segment.
        return Config.updateDir + "/" + module + "-" + oldVersion + "-" + newVersion + ".zip";
    }

    /**
     * Deletes top-level, non-hidden files whose names begin with module + "_" + oldVersion and
     * whose parsed version segment is below newVersion. The try wraps the whole loop, so one
     * unparsable name stops the scan of all remaining files.
     */
    private void deleteOldFiles(String module, int oldVersion, int newVersion) {
        File file = new File(Config.updateDir);
        String name = null;
        if (file.isDirectory() && file.exists()) {
            File files[] = file.listFiles();

            if (files == null) {
                return;
            }

            try {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        continue;
                    }
                    name = files[i].getName();
                    if (name.length() <= 0 || name.startsWith(".")) {
                        continue;
                    }

                    // delete old files.
                    if (name.startsWith(module + "_" + oldVersion)) {
                        String last = name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf(".") - 1);

                        int fileVersion = Integer.valueOf(last).intValue();
                        if (fileVersion < newVersion) {
                            Log.d(TAG, "deleteOldFiles() delete :" + name);
                            files[i].delete();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public VPaiDevice getVpaiDevice(){
        return mVPaiDevice;
    }

}
