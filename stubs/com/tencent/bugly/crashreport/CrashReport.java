// Stand-in for Bugly's com.tencent.bugly.crashreport.CrashReport: no crash-report service; the app id and
// the user scene tag are kept and logged.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static volatile String appId;
    private static volatile int userSceneTag;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
        Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug);
    }

    public static void setUserSceneTag(Context context, int tagId) {
        userSceneTag = tagId;
        Log.i(TAG, "setUserSceneTag " + tagId + " (app " + appId + ")");
    }
}
