/*
 * Decides whether the running app is signed with one of a fixed set of certificates. getSignature
 * asks PackageManager for the app's own signing certificates, hashes each with SHA, Base64-encodes
 * each digest and joins them into one string that is cached on the instance. signatureCheck looks
 * for any of the four stored Base64 values inside that string and reports false when none matches
 * or when anything throws. A private helper separately reads the manifest debuggable flag.
 */
package com.privaria.viafacedetectlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class APKStatus {

    private final String TAG = this.getClass().getName();

    /**
     * Created eagerly at class load, and getInstance returns this one instance, so callers that go
     * through it share the cached signature.
     */
    private static APKStatus mAPKStatus = new APKStatus();

    private String mSignature = null;

    /**
     * Expected digests as Base64 text, filled by the constructor; the app passes if any single
     * entry occurs in the computed signature string.
     */
    private ArrayList<String> mGoldenSignatureList = new ArrayList<String>();

    public APKStatus() {
        mGoldenSignatureList.add("4bKZ8kzdDn4Bei3gEYBDoCI3SoU=");
        mGoldenSignatureList.add("ao1IJD2o8P56cHR1Ey+JFsybFCU=");
        mGoldenSignatureList.add("a3hGoIGEAS2dcQgo53nd8fCcNpE=");
        mGoldenSignatureList.add("73aTfWTGuuczTUnq+OmgjnKKpVQ=");
    }

    public static APKStatus getInstance() {
        return mAPKStatus;
    }

    private boolean isReleaseMode(Context context) {

        // Starts as true, so a failed package lookup reports release mode; only a set
        // FLAG_DEBUGGABLE bit makes it false.
        boolean isRelease = true;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int flags = packageInfo.applicationInfo.flags;

            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                isRelease = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRelease;
    }

    public String getSignature(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        // Computed on the first call only; later calls return the cached string, whatever Context
        // they pass.
        if (mSignature == null) {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < packageInfo.signatures.length; i++) {
                Signature signature = packageInfo.signatures[i];

                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends each encoded digest with a newline, so the per-certificate
                // values stay separated in the joined string.
                String key = new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT));

                stringBuilder.append(key);
                Log.d(TAG, "key = " + key);
            }
            mSignature = stringBuilder.toString();
        }
        return mSignature;
    }

    public boolean signatureCheck(Context context) {

        boolean isLegal = false;
        try {
            for (int i = 0; i < mGoldenSignatureList.size(); i++) {
                String goldenSignature = mGoldenSignatureList.get(i);
                String signature = getSignature(context);
                // contains rather than equals lets one golden value match a single certificate
                // among several joined digests.
                if (signature.contains(goldenSignature)) {
                    isLegal = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing package or SHA provider, leaves isLegal false.
            e.printStackTrace();
        }

        return isLegal;
    }
}
