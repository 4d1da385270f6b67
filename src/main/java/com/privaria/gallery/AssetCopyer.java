/*
 * Copies every file in the "sound" assets folder into a "sound" directory under the app's cache,
 * on a background thread started when initialize builds the single instance, and exposes that
 * directory's path. getMusicPath reads the instance that initialize creates, so initialize has to
 * run first. The copy runs asynchronously, so the path can be returned before its files are
 * present. Each file goes to a ".tmp" sibling and is renamed only after a complete copy, and files
 * already present under their final name are skipped.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyer {

    private static final String TAG = "CarSvc_AssetCopyer";
    private static final String KEY_ASSET_COPY = "key_asset_copy";
    private Context mContext;
    private static final String DIR_NAME = "sound";
    private static AssetCopyer mAssetCopyer;

    public static void initialize(Context context) {
        mAssetCopyer = new AssetCopyer(context);
    }

    public static String getMusicPath() {
        return mAssetCopyer.getDiskCacheDir(mAssetCopyer.mContext, DIR_NAME).getAbsolutePath();
    }

    private AssetCopyer(Context context) {
        mContext = context;
        // The copy is skipped only when the key_asset_copy preference is true; it defaults to
        // false.
        boolean copyAssetFlag = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(KEY_ASSET_COPY, false);
        if (!copyAssetFlag) {
            copyAsset2SD();
        }

    }

    private void copyAsset2SD() {

        new Thread() {
            @Override
            public void run() {
                boolean ok = true;
                File assetDir = getDiskCacheDir(mContext, DIR_NAME);
                if (!assetDir.exists())
                    assetDir.mkdirs();
                AssetManager assetManager = mContext.getAssets();
                try {
                    for (String filename : assetManager.list(DIR_NAME)) {
                        File file = new File(assetDir, filename);
                        if (!file.exists()) {
                            // Writing to a temp name first means an interrupted or failed copy
                            // never leaves a partial file under the final name, which the exists()
                            // check would otherwise skip.
                            File fileTemp = new File(assetDir, filename + ".tmp");

                            InputStream in = assetManager.open(DIR_NAME + File.separator + filename);
                            OutputStream out = new FileOutputStream(fileTemp);
                            boolean copyok = copyFile(in, out);
                            if (copyok) {
                                fileTemp.renameTo(file);
                            } else {
                                ok = false;
                            }

                            // After a successful rename the temp file is gone; after a failure the
                            // partial temp file is removed and the overall result is marked false.
                            if (fileTemp.exists() )
                                fileTemp.delete();
                        }
                    }
                } catch (IOException e) {
                    ok = false;
                    Log.e(TAG, "IOException" + e);
                }
            }

        }.start();
    }


    /**
     * Uses the external cache when storage is mounted or is not removable, and the internal cache
     * otherwise; either way the result is that cache path plus "/" plus uniqueName, e.g.
     * ".../cache/sound".
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Copies in 1024-byte chunks and returns true only if every read and write succeeded. Both
     * streams are closed in every case once both are non-null; a null stream returns false at
     * once.
     */
    private boolean copyFile(InputStream is, OutputStream os) {
        if (is == null || os == null)
            return false;
        boolean ok = false;

        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            ok = true;
        } catch (Exception e) {
            ok = false;
            Log.i(TAG, "Exception:" + e);
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ok;
    }
}
