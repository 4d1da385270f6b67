package com.privaria.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import com.privaria.VPaiApplication;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the pages: phone state (battery, network, storage), packet bytes and
 * text formatting.
 */
public class Util {

    /**
     * The phone's battery level in percent; it is also kept in VPaiApplication.loadLevel, which the
     * recording and firmware-update battery rules read. 0 when the level cannot be read.
     */
    public static int getBatteryLevel(Context context) {
        int level = 0;
        // Registering a null receiver registers nothing but returns the last sticky battery
        // broadcast.
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (raw >= 0 && scale > 0) {
                // Scaled to percent: a level of 45 on a scale of 50 gives 90.
                level = raw * 100 / scale;
            }
        } else {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // A negative value, meaning unknown, becomes 0.
                level = Math.max(0, bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            }
        }
        // Stored even when the level is 0.
        VPaiApplication.loadLevel = level;
        return level;
    }

    /**
     * Free bytes on the storage that holds path; a path not made yet is measured at its nearest
     * existing parent.
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        // Walks up to the nearest existing folder. For example, "/sdcard/a/b.mp4" is measured at
        // "/sdcard/a". Returns 0 when no parent exists.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Little-endian, as the camera's packets are (com.velbevia.ByteUtils).
     */
    public static byte[] intToByte(int value) {
        byte[] b = new byte[4];
        // Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) ((value >> 8) & 0xff);
        b[2] = (byte) ((value >> 16) & 0xff);
        b[3] = (byte) ((value >> 24) & 0xff);
        return b;
    }

    /**
     * Reads the little-endian int at offset, the inverse of intToByte.
     */
    public static int bytes2Int(byte[] bytes, int offset) {
        // Masking with 0xff stops bytes above 0x7F from sign-extending. offset + 3 must lie inside
        // the array.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, so the height is 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * [0] is the broadcast address of the first active IPv4 network and [1] the phone's address on
     * it; null when there is no such network.
     */
    public static Object[] getBroadcast() {
        try {
            // getNetworkInterfaces can return null, which Collections.list turns into the
            // NullPointerException caught below.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped. The first match in the system's
                // enumeration order wins.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress broadcast = ia.getBroadcast();
                    // Only IPv4 addresses have a broadcast address, so IPv6 entries never match.
                    if (ia.getAddress() instanceof Inet4Address && broadcast != null) {
                        return new Object[]{broadcast, ia.getAddress()};
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to read
        }
        return null;
    }

    /**
     * The version code inside an APK file, or -1 when it is not a readable APK.
     */
    public static int getApkVersion(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? -1 : info.versionCode;
    }

    public static String getPhoneid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Turns backslash-u escapes of four hex digits (as the WeChat user info has them) into their
     * characters.
     */
    public static String decodeUnicode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: copied as it is
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Seconds as "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String secToTime(int seconds) {
        if (seconds < 0) {
            // Negative input shows as "00:00".
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For example, 3725 s gives "01:02:05" and 125 s gives "02:05". Hours are not capped, so
        // 100 hours shows "100:00:00".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * A string of n random decimal digits.
     */
    public static String getRandom(int n) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(n);
        // Digits come from java.util.Random. Leading zeros are kept, and n <= 0 gives "".
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public static boolean isArLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language of the configuration's primary locale, ignoring region.
        return "ar".equals(locale.getLanguage());
    }
}
