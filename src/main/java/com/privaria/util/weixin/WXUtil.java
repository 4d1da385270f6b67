package com.privaria.util.weixin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Bitmap helpers for WeChat shares.
 */
public class WXUtil {
    private static final String TAG = "Vpai_WXUtil";

    /**
     * Decodes the image at path scaled to width x height. With crop the image fills that size and
     * the overflow is cut evenly from both sides; without it the image fits inside, keeping its
     * aspect ratio. Returns null when path is null or the image cannot be decoded.
     */
    public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
        if (path == null || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "extractThumbNail: cannot decode " + path);
            return null;
        }
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        double wScale = srcWidth / (double) width;
        double hScale = srcHeight / (double) height;
        // Subsample while decoding, but never below the size the scale step needs.
        double scale = crop ? Math.min(wScale, hScale) : Math.max(wScale, hScale);
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 <= scale) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm == null) {
            Log.e(TAG, "extractThumbNail: decode failed " + path);
            return null;
        }

        int newWidth = (int) Math.round(srcWidth / scale);
        int newHeight = (int) Math.round(srcHeight / scale);
        Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(newWidth, 1), Math.max(newHeight, 1), true);
        if (scaled != bm) {
            bm.recycle();
        }
        if (!crop || (scaled.getWidth() == width && scaled.getHeight() == height)) {
            return scaled;
        }
        int x = Math.max((scaled.getWidth() - width) / 2, 0);
        int y = Math.max((scaled.getHeight() - height) / 2, 0);
        Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
        if (cropped != scaled) {
            scaled.recycle();
        }
        return cropped;
    }
}
