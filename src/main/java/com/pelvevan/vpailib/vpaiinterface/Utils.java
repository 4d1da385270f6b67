/*
 * Decodes bitmaps from a local path or a URL, with optional downsampling. A res_height of
 * Integer.MAX_VALUE first tries a full-size decode and falls back to a bounded decode on any
 * failure. A bounded decode reads the image size first, then picks inSampleSize from res_width as
 * a minimum side and res_height as a pixel budget, where -1 means no limit.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap decoding helpers for local files and URLs.
 */
public class Utils {
    public static boolean mLogoEnabled = true;

    public static Bitmap makeBitmap (int res_width, int res_height, String path) {
        Bitmap b = null;
        // Any non-null path that does not begin with "/" is treated as a URL.
        if(path!=null&&!path.startsWith("/")){
            b = makeNetBitmap(res_width,res_height,path);
        }else{
            if(res_height == Integer.MAX_VALUE) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    return BitmapFactory.decodeFile(path, options);
                } catch (Throwable th) {
                    // After a failed full-size decode, the budget becomes 2,097,152 pixels for the
                    // sampled retry.
                    res_height = 1024*2048;
                }
            }
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);

                // The bounds pass leaves outWidth or outHeight at -1 when the file cannot be
                // decoded, so null is returned before sampling.
                if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
                    return null;
                }
                opts.inSampleSize = computeSampleSize(opts,res_width, res_height);
                opts.inJustDecodeBounds = false;
                opts.inDither = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                b = BitmapFactory.decodeFile(path, opts);
            } catch (OutOfMemoryError ex) {
            }
        }
        return b;
    }

    /**
     * The stream is opened twice, because the bounds pass consumes the first stream. Exceptions
     * are printed and the result stays null.
     */
    public static Bitmap makeNetBitmap (int res_width, int res_height, String path) {
        Bitmap b = null;
        if(res_height == Integer.MAX_VALUE) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                URL url =   new URL(path);
                InputStream is =   url.openStream();
                b = BitmapFactory.decodeStream(is, null, options);
                is.close();
                return b;
            } catch (Throwable th) {
                res_height = 1024*2048;
            }
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            URL url =   new URL(path);
            InputStream is =   url.openStream();
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            options.inSampleSize = computeSampleSize(options,res_width, res_height);
            options.inJustDecodeBounds = false;
            is =   url.openStream();
            b = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Initial sizes up to 8 round up to a power of two, for example 3 becomes 4 and 5 becomes 8.
     * Larger sizes round up to a multiple of 8, for example 10 becomes 16.
     */
    public static  int computeSampleSize(BitmapFactory.Options options,int res_width,int res_height) {
        int initialSize = computeInitialSampleSize(options,res_width,res_height);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * For a 4000x2000 image with a budget of 1,000,000 pixels, lowerBound is ceil(sqrt(8)) = 3.
     * With res_width 500, upperBound is min(8, 4) = 4 and is returned. With res_width -1, 3 is
     * returned.
     */
    private static  int computeInitialSampleSize(BitmapFactory.Options options,int res_width,int res_height) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (res_height == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / res_height));
        int upperBound = (res_width == -1) ? 128 :
                (int) Math.min(Math.floor(w / res_width), Math.floor(h / res_width));
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((res_height == -1) && (res_width == -1)) {
            return 1;
        } else if (res_width == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
