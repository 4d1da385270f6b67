/*
 * Creates two Picasso singletons on first use, both on the application context, and supplies the
 * helpers they use. Network images go through MemDiskCache, which keeps bitmaps in Picasso's
 * LruCache and mirrors each one into a size-capped cache folder, with file names built from MD5
 * hashes of the key. Local images use Picasso's default cache. CircleTransform is a Transformation
 * that turns any picture into a round one.
 */
package com.privaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.util.Log;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's two Picasso instances: one for network images, whose bitmaps are also kept on disk,
 * and one for local files, kept in memory only.
 */
public class VPaiPicasso {
    private static Picasso sNetworkPicasso;
    private static Picasso sLocalPicasso;

    public static synchronized Picasso networkPicasso(Context context) {
        if (sNetworkPicasso == null) {
            // The application context keeps the long-lived singleton from holding an activity.
            Context app = context.getApplicationContext();
            sNetworkPicasso = new Picasso.Builder(app).memoryCache(new MemDiskCache(app)).build();
        }
        return sNetworkPicasso;
    }

    public static synchronized Picasso localPicasso(Context context) {
        if (sLocalPicasso == null) {
            sLocalPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sLocalPicasso;
    }

    /**
     * A Picasso memory cache that also writes each bitmap to the app's cache folder, so network
     * images survive a restart. Reads from the main thread use memory only; Picasso's workers
     * also look on disk. The disk part is kept under DISK_MAX_BYTES, oldest files going first.
     */
    public static class MemDiskCache implements Cache {
        private static final String TAG = "MemDiskCache";
        private static final long DISK_MAX_BYTES = 50L * 1024 * 1024;
        /** Picasso's keys are the image URI, this separator, then the request's options. */
        private static final char KEY_SEPARATOR = '\n';

        private final LruCache mMemory;
        private final File mDir;

        /**
         * The folder is created once here; set writes into it without checking, and any write
         * failure is only logged.
         */
        public MemDiskCache(Context context) {
            mMemory = new LruCache(context);
            mDir = new File(context.getCacheDir(), "picasso-mem-disk");
            mDir.mkdirs();
        }

        @Override
        public Bitmap get(String key) {
            Bitmap bitmap = mMemory.get(key);
            // A main-thread miss returns null at once, so a file is never decoded on the UI
            // thread.
            if (bitmap != null || Looper.myLooper() == Looper.getMainLooper()) {
                return bitmap;
            }
            File file = fileFor(key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // Touching the file moves it to the back of trimDisk's oldest-first order, so
                    // images that are read outlive those that are not.
                    file.setLastModified(System.currentTimeMillis());
                    mMemory.set(key, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        public void set(String key, Bitmap bitmap) {
            // Memory is filled first, so the bitmap is served even when the disk write fails.
            mMemory.set(key, bitmap);
            File file = fileFor(key);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // PNG keeps transparency; opaque bitmaps are stored as JPEG at quality 90 to
                    // save space.
                    if (bitmap.hasAlpha()) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "can not write " + file + ": " + e);
                // A partly written file is removed, so a later get does not find a broken file.
                file.delete();
            }
            // Each write rescans the whole folder, so the cost of set grows with the number of
            // cached files.
            trimDisk();
        }

        @Override
        public int size() {
            // size and maxSize count only the memory part; disk files are not included.
            return mMemory.size();
        }

        @Override
        public int maxSize() {
            return mMemory.maxSize();
        }

        @Override
        public void clear() {
            mMemory.clear();
            File[] files = mDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        @Override
        public void clearKeyUri(String keyPrefix) {
            mMemory.clearKeyUri(keyPrefix);
            String prefix = md5(keyPrefix) + "-";
            File[] files = mDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(prefix)) {
                        f.delete();
                    }
                }
            }
        }

        /**
         * "<md5 of the URI>-<md5 of the whole key>", so clearKeyUri finds every size of one image.
         */
        private File fileFor(String key) {
            // A key "U\nO" maps to md5(U)-md5(U\nO); a key with no separator hashes the same text
            // twice.
            int sep = key.indexOf(KEY_SEPARATOR);
            String uri = sep < 0 ? key : key.substring(0, sep);
            return new File(mDir, md5(uri) + "-" + md5(key));
        }

        /**
         * Synchronized so that concurrent writes do not trim at once. Files are deleted only when
         * the total exceeds 52,428,800 bytes, oldest modified first, until it fits; for example,
         * 52 MB with a 3 MB oldest file deletes just that file and stops at 49 MB.
         */
        private synchronized void trimDisk() {
            File[] files = mDir.listFiles();
            if (files == null) {
                return;
            }
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            if (total <= DISK_MAX_BYTES) {
                return;
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                if (total <= DISK_MAX_BYTES) {
                    break;
                }
                total -= f.length();
                f.delete();
            }
        }

        private static String md5(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                // %032x restores leading zeros that BigInteger drops, so every name half has 32
                // hex digits.
                return String.format("%032x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                // Java platforms are required to provide MD5, so this path is not expected.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Crops the picture to the largest centred circle.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // For example, 300x200 gives size 200, x 50 and y 0: the middle 200x200 square.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers it all, and recycling
            // it then would destroy the square; Picasso expects a transform that returns a new
            // bitmap to recycle its input.
            if (square != source) {
                source.recycle();
            }
            // getConfig is null for formats with no public config, so ARGB_8888 is used instead.
            Bitmap.Config config = square.getConfig() != null ? square.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap circle = Bitmap.createBitmap(size, size, config);
            Canvas canvas = new Canvas(circle);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The clamped shader paints the square's pixels only inside the drawn circle; the
            // corners stay untouched.
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The square has been copied into the circle, so it can be freed here.
            square.recycle();
            return circle;
        }

        @Override
        public String key() {
            // A fixed key is enough because the transform takes no parameters.
            return "circle";
        }
    }
}
