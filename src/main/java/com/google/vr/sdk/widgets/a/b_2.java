package com.google.vr.sdk.widgets.a;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A helper class locking the activity's requested orientation to the current one and restoring
 * the original request afterwards.
 */
class b_2 {

  private Activity a;
  private int c;
  private boolean b;

  public b_2(Activity activity) {
    this.a = activity;
  }

  public boolean a() {
    return a.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  public void b() {
    if (!b) {
      // Saved only on the first lock, so calling b() twice keeps the request from before locking
      // instead of the locked one.
      c = a.getRequestedOrientation();
      a.setRequestedOrientation(
          a()
              ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      b = true;
    }
  }

  /**
   * Restores the saved request even if b() never ran, in which case c is 0.
   */
  public void c() {
    b = false;
    a.setRequestedOrientation(c);
  }

  /**
   * Keys must match those read in a(Bundle) so the lock survives activity recreation.
   */
  public Bundle d() {
    Bundle bundle;
    bundle = new Bundle();
    bundle.putBoolean("isOrientationLocked", this.b);
    bundle.putInt("originalRequestedOrientation", c);
    return bundle;
  }

  public void a(Bundle state) {
    c = state.getInt("originalRequestedOrientation");
    b = state.getBoolean("isOrientationLocked");
  }
}
