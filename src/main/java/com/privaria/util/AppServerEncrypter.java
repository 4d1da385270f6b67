/*
 * Exposes a native library's timestamp, encrypt, decrypt and hash routines to Java, loading the
 * library once when the class is first initialized.
 */
package com.privaria.util;

import android.util.Log;

public class AppServerEncrypter {
    private static final String TAG = "Vpai_AppServerEncrypter";

    static {
        Log.v(TAG, "before  loadLibrary encrypter");
        System.loadLibrary("encrypter");
        Log.v(TAG, "loadLibrary ok");
    }

    public static native boolean setTimeStamp(String timeStamp);

    public static native byte[] encrypt(String jsonMsg);
    public static native String decrypt(byte[] encryptedBytes);

    public static native String getHash(String jsonString);
}
