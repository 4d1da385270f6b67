package com.google.vr.sdk.widgets.a;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A helper class locking the activity's requested orientation to the current one and restoring
 * the original request afterwards.
 */
class OrientationHelper {

  private Activity activity;
  private int originalRequestedOrientation;
  private boolean isOrientationLocked;

  public OrientationHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Any orientation other than portrait, square included, counts as landscape when locking.
   */
  public boolean isInPortraitOrientation() {
    return activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  public void lockOrientation() {
    if (!isOrientationLocked) {
      // Saved only on the first lock, so calling lockOrientation() twice keeps the request from
      // before locking instead of the locked one.
      originalRequestedOrientation = activity.getRequestedOrientation();
      // Only plain PORTRAIT or LANDSCAPE is requested, so a device held in reverse landscape is
      // locked to the non-reversed variant.
      activity.setRequestedOrientation(
          isInPortraitOrientation()
              ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      isOrientationLocked = true;
    }
  }

  /**
   * Restores the saved request even if lockOrientation() never ran, in which case
   * originalRequestedOrientation is 0.
   */
  public void unlockOrientation() {
    // Clearing the flag lets the next lockOrientation() save the request anew.
    isOrientationLocked = false;
    activity.setRequestedOrientation(originalRequestedOrientation);
  }

  /**
   * Keys must match those read in restoreState(Bundle) so the lock survives activity recreation.
   */
  public Bundle saveState() {
    Bundle bundle;
    bundle = new Bundle();
    bundle.putBoolean("isOrientationLocked", this.isOrientationLocked);
    bundle.putInt("originalRequestedOrientation", originalRequestedOrientation);
    return bundle;
  }

  /**
   * Only fields are set; no orientation is requested here. Missing keys read as 0 and false.
   */
  public void restoreState(Bundle state) {
    originalRequestedOrientation = state.getInt("originalRequestedOrientation");
    isOrientationLocked = state.getBoolean("isOrientationLocked");
  }
}
