package com.google.vr.sdk.widgets.a;

import android.util.Log;

/**
 * A receiver of loading state events; load errors are logged.
 */
public class VrEventListener {
  private static final String TAG = VrEventListener.class.getSimpleName();

  /**
   * Every callback but onLoadError does nothing here; receivers override what they need.
   */
  public void onLoadSuccess() {}
  public void onLoadError(String error) {
    // Prefixed by the hash code so messages from different receivers can be told apart.
    Log.e(TAG, hashCode() + ".onLoadError: " +  error);
  }

  public void onClick() {}
  public void onDisplayModeChanged(int newDisplayMode) {}
}
