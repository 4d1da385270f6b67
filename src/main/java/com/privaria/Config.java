/*
 * Process-wide settings holder. Storage paths are derived from external storage when the class
 * loads. A single instance carries the retry count, request code, list scroll and selection, page
 * index and an orientation flag, plus two feature switches stored in the default shared
 * preferences. init must run once with a Context before getInstance is used, and later init calls
 * keep the first instance. Screens call applyOrientation after setting their layout so they all
 * follow the same flag.
 */
package com.privaria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

public class Config {

    /**
     * Computed once at class load from the external storage root; for example, a root of
     * /storage/emulated/0 gives /storage/emulated/0/720VPAI.
     */
    public final static String appRootDir = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/720VPAI";
    public static final String appDataDir = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/" + AppConfig.appName;
    public static final String dcimDir = Environment
            .getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath();
    /**
     * Subfolders under appDataDir, whose name comes from AppConfig.appName.
     */
    public static final String cameraDir = appDataDir + "/Camera";
    public static final String originalDir = appDataDir + "/Original";
    public static final String updateDir = appDataDir + "/update";
    public static final String editDir = appDataDir + "/edit";

    public static String serverDomain = "";
    public static String serverDomainBackup = "";
    public static String serverUrl = "";

    /**
     * Null until init. getInstance does not create it, so calls made before init get null.
     */
    private static Config instance = null;
    private Context context;
    /**
     * These defaults live in memory only; nothing here saves them, so they reset each time the
     * process starts.
     */
    private int retryCount = 3;
    private int requestCode = 101;
    private int scrollPosition = 0;
    private int selectedIndex = 0;
    /**
     * Public and read by applyOrientation. Changing it directly affects no screen until
     * applyOrientation is called again.
     */
    public boolean landscape = false;
    private int pageIndex = 0;



    private Config(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
    }

    public static Config getInstance() {
        return instance;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }



    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setScrollPosition(int pos) {
        this.scrollPosition = pos;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Stores the flag and applies it to this activity at once. Other open screens pick it up only
     * when they call applyOrientation themselves.
     */
    public void setLandscape(Activity activity, boolean force) {
        landscape = force;
        applyOrientation(activity);
    }

    public void applyOrientation(Activity activity) {
        // A set flag locks the screen to reverse portrait; otherwise it is locked to portrait.
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called from a screen's onCreate: the screen takes the current orientation flag, as the
     * screens that call applyOrientation do.
     */
    public void addActivity(Activity activity) {
        applyOrientation(activity);
    }

    /**
     * Both feature flags read false until they have been written.
     */
    public boolean isSupport3D() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SP_KEY_SUPPORT_3D", false);
    }

    public void setSupport3D(boolean support) {
        SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SP_KEY_SUPPORT_3D", support);
        // commit writes to storage before returning, so a read right after sees the new value; its
        // boolean result is ignored.
        editor.commit();
    }

    public void setSupport180(boolean support) {
        SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SP_KEY_SUPPORT_180", support);
        editor.commit();
    }

    public boolean isSupport180() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SP_KEY_SUPPORT_180", false);
    }

    /**
     * Case-sensitive substring test: "trip_V3D.mp4" gives true and "trip_v3d.mp4" gives false. A
     * null name throws NullPointerException.
     */
    public boolean is3DFileName(String name) {
        return name.contains("_V3D") ;
    }
}
