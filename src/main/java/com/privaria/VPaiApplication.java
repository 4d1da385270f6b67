/*
 * Application object that runs one-time setup in onCreate. It also offers static helpers for
 * toasts, a foreground check, a level limit and a touch-blocking listener. Application.onCreate
 * runs before any activity is created, so Config and YouTubeApi are ready by the time screens call
 * them.
 */
package com.privaria;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.view.MotionEvent;
import android.view.View;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpaicloud.community.SslHelper;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.weixin.WXManager;
import com.privaria.widget.VPaiToast;

import java.util.List;

public class VPaiApplication extends MultiDexApplication {
    private static Context appContext;
    public static int loadLevel = 0;
    public static VPaiToast toast;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that static helpers such as isAppForeground have a context to use.
        appContext = this;
        initSdks();
    }


    private void initSdks(){
        toast = new VPaiToast(this);
        CrashReport.initCrashReport(this.getApplicationContext(), "BUGLY_APP_ID", true);
        ThumbnailCacheManager.initialize(this);
        SoundPoolUtil.init(this);
        Config.init(this);
        YouTubeApi.init(this);
        WXManager.initialize(this);
        CloudConfig.initialize(this);

        AuthInfo authInfo = new AuthInfo(this, "WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email");
        WbSdk.install((this), authInfo);

        //server
        SslHelper.installDefaultSsl(this);
        // Runs after the default SSL setup above; setDomain and setServer then configure the
        // client with AppConfig values.
        VPaiCloud.init(this);

        VPaiCloud.setDomain(AppConfig.serverUrl, AppConfig.downloadUrl);

        int flags;
        flags = AppConfig.defaultFlags;
        VPaiCloud.setServer(flags);

    }

    public static boolean isLevelBelowLimit(int level) {
        // The limit is 15: a level of 14 passes, a level of 15 does not.
        return (level < 1 * 15);
    }

    public boolean isCurrentLevelValid() {
        return isLevelBelowLimit(VPaiApplication.loadLevel);
    }

    public static void showToast(int resId) {
        // Toasts requested before initSdks creates the toast are dropped silently.
        if (toast != null) {
            toast.show(resId);
        }
    }

    public static boolean isAppForeground() {
        // True only if a process with this package's name has foreground importance; a null
        // process list gives false.
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = appContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning true consumes every touch event, so a view given this listener never reacts to
     * touches itself.
     */
    public static View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}
