package com.google.vr.sdk.widgets.a;

import android.content.pm.PackageManager;

/**
 * A utility class to check whether the device has the gyroscope and accelerometer sensors needed
 * to render the scene properly.
 */
public class SensorsChecker {
  /**
   * Overrides the sensor check and reports support regardless of hardware.
   */
  public static boolean forceSupported = false;
  /**
   * Reports no support when forceSupported is false, skipping the feature query.
   */
  public static boolean forceUnsupported = false;
  /**
   * Static like the force flags, so setting it affects every checker; it is read only through
   * isFeatureFlagSet().
   */
  public static boolean featureFlag = false;
  PackageManager packageManager;

  /**
   * The manager is queried on each hasRequiredSensors() call, and only when neither force flag is
   * set.
   */
  public SensorsChecker(PackageManager pm) {
    packageManager = pm;
  }

  /**
   * Checks whether the device has the sensors required for running VR scene correctly.
   *
   * @return True if {@link #forceSupported} is set, or if {@link #forceUnsupported} is not set and
   *     the device has both gyroscope and accelerometer sensors. False otherwise.
   */
  public boolean hasRequiredSensors() {
    // The forceSupported flag wins over forceUnsupported; only with both false does the hardware
    // decide.
    return forceSupported ||
        (!forceUnsupported &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
  }

  /**
   * Returns the value of the flag {@link #featureFlag}.
   *
   * @return The value of the feature flag.
   */
  public boolean isFeatureFlagSet() {
    return featureFlag;
  }
}
