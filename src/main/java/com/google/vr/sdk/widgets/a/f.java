package com.google.vr.sdk.widgets.a;

import android.util.Log;

/**
 * A receiver of loading state events; load errors are logged.
 */
public class f {
  private static final String a = f.class.getSimpleName();

  public void a() {}
  public void a(String error) {
    // Prefixed by the hash code so messages from different receivers can be told apart.
    Log.e(a, hashCode() + ".onLoadError: " +  error);
  }

  public void b() {}
  public void a(int i) {}
}
