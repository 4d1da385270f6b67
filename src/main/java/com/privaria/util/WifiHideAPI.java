package com.privaria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wi-Fi state, including the hotspot state that WifiManager only has as a hidden method.
 */
public class WifiHideAPI {
    private static final String TAG = "WifiHideAPI";

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * True when the phone's Wi-Fi hotspot is on (WifiManager.isWifiApEnabled, reached by
     * reflection); false when the phone cannot tell.
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }
        try {
            Method method = wm.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wm);
        } catch (Exception e) {
            Log.d(TAG, "isWifiApEnabled unavailable: " + e);
            return false;
        }
    }
}
