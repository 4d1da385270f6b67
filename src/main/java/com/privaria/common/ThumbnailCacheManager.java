/*
 * A process-wide singleton, created by initialize and fetched with instance, that keeps decoded
 * thumbnails in a least-recently-used cache sized in bytes and keyed by the caller's key rather
 * than by path. getThumbnail is the only way in. A hit returns the bitmap. A miss marks the key
 * pending, so that repeated requests start one job, and runs makeThumbnail on the normal pool.
 * That job clears the mark, caches any result and posts it to the registered listeners on the main
 * looper. Callers register a listener first and redraw when a callback carries their key.
 */
package com.privaria.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import com.privaria.util.ThreadManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thumbnails of the gallery's files, kept in memory. getThumbnail answers at once from the cache;
 * on a miss it makes the thumbnail on a background thread and hands it to every listener on the
 * main thread.
 */
public class ThumbnailCacheManager {
    private static final String TAG = "ThumbnailCacheManager";
    /** A local video: the thumbnail is one of its frames. Other types decode the file as a picture. */
    public static final int TYPE_LOCAL_VIDEO = 3;
    /**
     * Target edge in pixels for decoded pictures. The sample size doubles while both halved edges
     * stay at or above it, so a source at least this large on its shorter side decodes to at least
     * this on that side.
     */
    private static final int THUMB_SIZE = 320;

    /**
     * Set once, under the class lock, in initialize.
     */
    private static ThumbnailCacheManager sInstance;

    private final LruCache<String, Bitmap> mCache;
    /**
     * Keys whose job is queued or running. A plain HashSet used from callers and pool threads, so
     * every access synchronizes on it.
     */
    private final Set<String> mPending = new HashSet<>();
    /**
     * Copy-on-write lets the main-thread loop iterate while listeners are added or removed, even
     * from inside a callback.
     */
    private final List<ThumbnailCacheListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ThumbnailCacheListener {
        void onThumbnailCacheDone(String path, String key, int type, Bitmap bitmap);
    }

    private ThumbnailCacheManager(Context context) {
        // An eighth of the app's memory class, in bytes.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to 16 MB without the service. Example: a memory class of 256 gives
        // 256*1024*1024/8 = 33,554,432 bytes.
        int memoryMb = am != null ? am.getMemoryClass() : 16;
        mCache = new LruCache<String, Bitmap>(memoryMb * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must be in the same unit as the maximum size passed above, which is bytes.
                return value.getByteCount();
            }
        };
    }

    /**
     * Synchronized so two first calls build one instance; later calls ignore their context.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbnailCacheManager(context);
        }
    }

    /**
     * Null until initialize has run.
     */
    public static ThumbnailCacheManager instance() {
        return sInstance;
    }

    public void addThumbnailCacheListener(ThumbnailCacheListener listener) {
        // Keeps one listener from being called twice for the same thumbnail.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeThumbnailCacheListener(ThumbnailCacheListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Null while the thumbnail is being made, or when it cannot be made (no listener is called
     * then).
     */
    public Bitmap getThumbnail(final String path, final String key, final int type) {
        Bitmap bitmap = mCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (mPending) {
            // add is false when the key is already pending: the caller gets null and waits for the
            // callback of the job already started.
            if (!mPending.add(key)) {
                return null;
            }
        }
        ThreadManager.getNormalPool().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = makeThumbnail(path, type);
                // Cleared whether or not a bitmap was made, so a key that failed can be asked for
                // again.
                synchronized (mPending) {
                    mPending.remove(key);
                }
                if (thumb == null) {
                    Log.d(TAG, "no thumbnail for " + path);
                    return;
                }
                // Cached before the listeners run, so a listener that calls getThumbnail in its
                // callback gets a hit.
                mCache.put(key, thumb);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ThumbnailCacheListener l : mListeners) {
                            l.onThumbnailCacheDone(path, key, type, thumb);
                        }
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap makeThumbnail(String path, int type) {
        try {
            if (type == TYPE_LOCAL_VIDEO) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels; an unreadable file
            // leaves the loop below at 1 and the second decode returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Example: 4000x3000 goes to 2 (2000x1500 halved is still ≥320), 4, then 8; 4000/16 =
            // 250 stops it, so the result is 500x375.
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e(TAG, "thumbnail of " + path + " failed: " + e);
            return null;
        }
    }
}
