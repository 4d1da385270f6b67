/*
 * Reads the app's channel tag from the manifest meta-data under a fixed key and compares it with
 * the known channel constants. getChannelName does the lookup, and isGooglePlayChannel builds on
 * it with a case-insensitive match.
 */
package com.privaria.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class APPChannelManager {
    /**
     * Meta-data key whose value is taken as the channel name.
     */
    private static final String VPAI_APP_CHANNEL_META = "VPAI_APP_CHANNEL";

    public static final String VPAI_APP_CHANNEL_GOOGLEPLAY = "googleplay";
    public static final String VPAI_APP_CHANNEL_VPAIWEB = "vpaiweb";
    public static final String VPAI_APP_CHANNEL_UNKNOWN = "unknown";

    /**
     * Gets app's channel.
     * @param context
     * @return Channel name string
     */
    public static String getChannelName(Context context) {
        // Stays the result when the package lookup throws NameNotFoundException, so callers get
        // the unknown constant instead of an exception.
        String channelName = VPAI_APP_CHANNEL_UNKNOWN;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            channelName = applicationInfo.metaData.getString(VPAI_APP_CHANNEL_META);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelName;
    }

    /**
     * Is app comes from google play store.
     * @param context
     */
    public static boolean isGooglePlayChannel(Context context) {
        // The constant is the receiver, so a null channel name gives false, and "GooglePlay" also
        // matches.
        return VPAI_APP_CHANNEL_GOOGLEPLAY.equalsIgnoreCase(getChannelName(context));
    }
}
