/*
 * Reads device tilt from an OrientationEventListener and requests an activity orientation based on
 * which degree sector the tilt falls in. onCreate must run first, because every other method uses
 * the listener it creates. enterVR, onPause and onDestroy stop the updates, and exitVR and
 * onResume restart them.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.privaria.Config;

public class OrientationController {
    /**
     * Sector bounds in degrees, within the 0–359 range reported by OrientationEventListener.
     */
    private final static int LU = 225;  // Left Upside
    private final static int RU = 135;  // Right Upside
    private final static int RD = 45;   // Right Downside
    private final static int LD = 315;  // Left Downside

    private OrientationEventListener orientationEventListener;

    public void onCreate(final Activity activity) {
        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports -1 when the tilt is unknown, for example when the device
                // lies flat. This is ignored, leaving the last request in place.
                if (orientation < 0) {
                    return;
                }
                // The outer range is 45 to 315 inclusive. Values such as 10 or 340 go to the else
                // branch.
                if (orientation <= LD && orientation >= RD) {
                    // 136 to 224 requests reverse portrait in both Config branches.
                    if (orientation < LU && orientation > RU) {
                        if (Config.getInstance().landscape) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                    } else if (orientation < LD && orientation > LU) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (orientation > RD && orientation < RU) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    // Near 0 degrees, the Config landscape flag decides between reverse portrait
                    // and portrait.
                    if (Config.getInstance().landscape) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

            }
        };
        orientationEventListener.enable();
    }

    public void enterVR() {
        orientationEventListener.disable();
    }

    public void exitVR() {
        orientationEventListener.enable();
    }

    public void onDestroy() {
        orientationEventListener.disable();
    }

    public void onResume() {
        orientationEventListener.enable();
    }

    public void onPause() {
        orientationEventListener.disable();
    }
}
