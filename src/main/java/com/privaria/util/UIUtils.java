/*
 * Window helpers: the full-screen pair sets and clears one window flag on the activity, and dp2px
 * scales by the current display metrics.
 */
package com.privaria.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Screen helpers.
 */
public class UIUtils {

    /**
     * Hides the status bar over this activity.
     */
    public static void fullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Returns the unrounded float, unlike GalleryUtil.dip2px; for example, 10dp at density 2.75
     * gives 27.5.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
