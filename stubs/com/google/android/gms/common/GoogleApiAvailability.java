// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: answers from the
// device's package manager whether the Play services package is installed and enabled.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            // The version is ignored; the library may answer SERVICE_VERSION_UPDATE_REQUIRED.
            return info.applicationInfo != null && !info.applicationInfo.enabled
                    ? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
