package com.google.vr.sdk.widgets.a;

import android.content.pm.PackageManager;

/**
 * A utility class to check whether the device has the gyroscope and accelerometer sensors needed
 * to render the scene properly.
 */
public class d {
  /**
   * Overrides the sensor check and reports support regardless of hardware.
   */
  public static boolean a = false;
  /**
   * Reports no support when a is false, skipping the feature query.
   */
  public static boolean b = false;
  public static boolean c = false;
  PackageManager d;

  public d(PackageManager pm) {
    d = pm;
  }

  /**
   * Checks whether the device has the sensors required for running VR scene correctly.
   *
   * @return True if {@link #a} is set, or if {@link #b} is not set and the device has both
   *     gyroscope and accelerometer sensors. False otherwise.
   */
  public boolean a() {
    // The a flag wins over b; only with both false does the hardware decide.
    return a ||
        (!b &&
            d.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
            d.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
  }

  /**
   * Returns the value of the flag {@link #c}.
   *
   * @return The value of the feature flag.
   */
  public boolean b() {
    return c;
  }
}
