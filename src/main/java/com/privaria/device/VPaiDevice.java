package com.privaria.device;

import android.util.Log;

import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.VPaiApplication;

import java.net.InetSocketAddress;
import java.net.URI;

public final class VPaiDevice implements
        CtrlPortConn.ConnectionListener,
        MediaPortConn.ConnectionListener {
    private static final String TAG = "Vpai_Device";

    /**
     * Loopback address that marks a USB-attached device; initUSBDevice writes it into ipAddr, and
     * isUSBDevice and hasBattery test for it.
     */
    private static final String USB_DEVICE_ADDRESS = "127.0.0.1";
    /**
     * Values for ctrlStatus and mediaStatus; this class itself only ever assigns DISCONNECT,
     * CONNECTTING and CONNECTED.
     */
    public static final int STATUS_DISCONNECT = 0;
    public static final int STATUS_CONNECTTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_RECORD_READY = 3;
    public static final int STATUS_RECORD_RUNNING = 4;
    public static final int STATUS_RECORD_STOPPED = 5;
    public String name = "";
    public String ipAddr = AppConfig.cameraAddress;
    public String serialNo = "";
    public String version = "";
    public String module = "720vpai";

    public int mediaPort = 8720;

    public int ctrlPort = 8721;

    public MediaPortConn mediaPortConn;

    public CtrlPortConn ctrlPortConn;
    public int receiveCount = 0;
    public String remoteCtrlPointAddress = null; // host:port used to build download urls

    public int ctrlStatus = STATUS_DISCONNECT;

    public int mediaStatus = STATUS_DISCONNECT;

    /**
     * Last DeviceInfo from the control connection, null before a handshake and after a failed one;
     * assignments and the module checks hold mDeviceInfoObjLock.
     */
    public DeviceInfo mDeviceInfo = null;
    private final Object mDeviceInfoObjLock = new Object();

    public boolean isUSBDevice() {
        return USB_DEVICE_ADDRESS.equals(ipAddr);
    }

    public boolean is5MCamera() {
        synchronized(mDeviceInfoObjLock) {
            return (mDeviceInfo != null && mDeviceInfo.module != null) ? mDeviceInfo.module.contains("OV5653") : false;
        }
    }

    public boolean isSmalleye1684() {
        boolean r = false;
        synchronized (mDeviceInfoObjLock) {
            r = mDeviceInfo != null
                    && mDeviceInfo.module != null
                    && mDeviceInfo.module.contains("smalleye")
                    && mDeviceInfo.version <= 1684;
        }
        return r;
    }

    public boolean hasSDCard() {
        return mDeviceInfo != null && mDeviceInfo.sdsize > 0;
    }

    public String getDownloadUrl(String url) {
        String ret = null;
        if (url != null && remoteCtrlPointAddress != null) {
            int p0 = url.indexOf("://");
            if (p0 >= 0) {
                int p1 = url.indexOf("/", p0+3);
                if (p1 > p0 + 3) {
                    ret = url.substring(0, p0+3) + remoteCtrlPointAddress + url.substring(p1);
                }
            }
        }
        return ret;
    }

    public boolean hasBattery() {
        if (isUSBDevice()) {
            return false;
        } else {
            return true;
        }
    }

    public VPaiDevice() {
        Log.d(TAG, "create a VPaiDevice:" + this);
    }

    public String toString() {
        return String.format("Device name:%s, ipAddr:%s, serialNo:%s, version:%s, module:%s, mediaPort:%d, ctrlPort:%d",
                name, ipAddr, serialNo, version, module, mediaPort, ctrlPort);
    }

    /**
     * Points this object at the USB address and clears serial and version; it opens no connection
     * and always returns true.
     */
    public boolean initUSBDevice(String module) {
        this.ipAddr = USB_DEVICE_ADDRESS;
        this.serialNo = "";
        this.version = "";
        this.module = module;
        return true;
    }

    public boolean needConnect() {
        return mediaPortConn == null || ctrlPortConn == null;
    }

    public void close() {
        Log.d(TAG, "close, ctrlPortConn=" + ctrlPortConn + ",mediaPortConn=" + mediaPortConn);
        if (ctrlPortConn != null) {
            // Callbacks are cleared before the control connection closes. The media connection is
            // closed without that, but a later event from it is ignored because mediaPortConn no
            // longer refers to it.
            ctrlPortConn.clearCallback();
            ctrlPortConn.close();
            ctrlPortConn = null;
        }
        if (mediaPortConn != null) {
            mediaPortConn.close();
            mediaPortConn = null;
        }
        mediaStatus = STATUS_DISCONNECT;
        ctrlStatus = STATUS_DISCONNECT;

        updateDeviceStatus(DeviceStatus.IDLE);
    }

    /**
     * Opens the control WebSocket unless one exists and force is false. When it replaces a
     * connection, this object is unregistered from the old one first, and it is registered on the
     * new one before listener. Any exception, such as a bad URI built from ipAddr, is only logged.
     */
    public void connectCtrlPort(CtrlPortConn.ConnectionListener listener, boolean force) {
        String addr = "";
        try {
            addr = "ws://" + ipAddr + ":" + ctrlPort + "/req";

            Log.d(TAG, "connectCtrlPort uri = " + addr + ",ctrlPortConn="+ctrlPortConn);
            if (force || ctrlPortConn == null) {
                if (ctrlPortConn != null) {
                    ctrlPortConn.unregisterCallback(this);
                    ctrlPortConn.close();
                }
                ctrlPortConn = new CtrlPortConn(new URI(addr));
                ctrlPortConn.registerCallback(this);
                ctrlPortConn.registerCallback(listener);
                ctrlPortConn.connect();
                ctrlStatus = STATUS_CONNECTTING;
            } else {
                Log.d(TAG, "connectCtrlPort not necessary, force=" + force);
            }
        } catch (Exception ex) {
            Log.d(TAG, "connectCtrlPort Exception:" + ex);
        }
    }

    /**
     * Same replace-or-keep rule as connectCtrlPort, with listener and this object passed to the
     * constructor. mediaStatus is set before connect() so that a result reported during that call
     * is not overwritten.
     */
    public void connectMediaPort(MediaPortListener listener, boolean force) {

        String addr = "";

        try {

            addr = "ws://" + ipAddr + ":" + mediaPort + "/Vpaimedia";

            Log.d(TAG, "connectMediaPort uri = " + addr + ",mediaPortConn="+mediaPortConn);
            if (force || mediaPortConn == null) {
                if (mediaPortConn != null)
                    mediaPortConn.close();
                mediaPortConn = new MediaPortConn(new URI(addr), listener, this);
                mediaStatus = STATUS_CONNECTTING;
                mediaPortConn.connect();
            } else {
                Log.d(TAG, "connectMediaPort not necessary, force=" + force);
            }
        } catch (Exception ex) {
            Log.d(TAG, "connectMediaPort Exception:" + ex);
        }
    }

    @Override
    public void onCtrlPortConnection(CtrlPortConn connection, DeviceInfo deviceInfo) {
        // A late event from a replaced or dropped connection falls into this branch and cannot
        // change the current state.
        if (connection != ctrlPortConn) {
            Log.d(TAG, "ignore unknown ctrlPortConnection event:" + connection + ",ok=" + (deviceInfo != null));
        } else {
            synchronized (mDeviceInfoObjLock) {
                mDeviceInfo = deviceInfo;
            }
            // A non-null DeviceInfo means the handshake succeeded; the peer's host:port is kept
            // for getDownloadUrl.
            if (deviceInfo != null) {
                ctrlStatus = STATUS_CONNECTED;
                InetSocketAddress remoteAddress = connection.getRemoteSocketAddress();
                if (remoteAddress != null) {
                    remoteCtrlPointAddress = remoteAddress.getHostString() + ":" + remoteAddress.getPort();
                }
                Log.d(TAG, "remote crtl point address: " + remoteCtrlPointAddress);
            } else {
                // On failure the media link is also closed if the device was flagged as a
                // mismatch. Either way the connection and its address are dropped, so needConnect
                // turns true.
                ctrlStatus = STATUS_DISCONNECT;
                connection.clearDeviceResponseCallback();
                if (ctrlPortConn.bMismatchDevice && mediaPortConn != null) {
                    VPaiApplication.toast.show(R.string.tip_mismatch_device);
                    mediaPortConn.close();
                } else {
                    VPaiApplication.showToast(R.string.error_disconnect);
                }
                ctrlPortConn = null;
                remoteCtrlPointAddress = null;
            }
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        synchronized (mDeviceInfoObjLock) {
            mDeviceInfo = deviceInfo;
        }
    }

    @Override
    public void onMediaPortConnection(MediaPortConn connection, boolean ok) {
        // Only the current media connection may change state; a failure also puts the device
        // status back to IDLE.
        if (connection != mediaPortConn) {
            Log.d(TAG, "ignore unknown mediaPortConnection event:" + connection + ",ok=" + ok);
        } else {
            if (ok) {
                mediaStatus = STATUS_CONNECTED;
                updateDeviceStatus(DeviceStatus.PREVIEWING);
            } else {
                mediaStatus = STATUS_DISCONNECT;
                mediaPortConn = null;
                updateDeviceStatus(DeviceStatus.IDLE);
            }
        }
    }

    //是否能切换分辨率
    private int mDeviceStatus = DeviceStatus.IDLE;

    /**
     * States held in mDeviceStatus; this class sets only IDLE and PREVIEWING, and the other values
     * arrive through updateDeviceStatus.
     */
    public static class DeviceStatus {
        public static final int IDLE = 0;
        public static final int PREVIEWING= 1;
        public static final int RECORDING = 2;
        public static final int LIVING = 3;
    }

    public boolean canUpdateResolution() {
        // Only PREVIEWING allows a resolution change, so IDLE, RECORDING and LIVING all give
        // false.
        return mDeviceStatus == DeviceStatus.PREVIEWING;
    }

    public void updateDeviceStatus(int status) {
        mDeviceStatus = status;
    }

}
