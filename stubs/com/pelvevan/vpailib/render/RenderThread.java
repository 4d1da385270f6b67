// Stand-in for the 360 GL renderer (com.pelvevan.vpailib.render.RenderThread): it draws nothing, but
// keeps the state SphericalMediaPlayer sends it and does the work its callers see: the decode surface
// and onPrepareMedia, tap and pinch, loading a photo and saving it as a JPEG.
package com.pelvevan.vpailib.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.ILoadImageListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.ISaveFileListener;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.pelvevan.vpailib.vpaiinterface.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages are handled in order on this thread. The prepare, load and save callbacks are posted to
 * the main thread; tap and pinch come from the detectors, which run in the view's touch listener.
 */
public class RenderThread extends Thread {
    /** endSave(status, errorCode): status 0 saved or -1 failed; errorCode 0, 1 nothing to save, 2 write failed. */
    private static final int SAVE_OK = 0;
    private static final int SAVE_FAILED = -1;
    private static final int ERROR_NONE = 0;
    private static final int ERROR_NO_IMAGE = 1;
    private static final int ERROR_WRITE = 2;

    private final SphericalMediaPlayer mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Message> mQueue = new LinkedBlockingQueue<>();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    private volatile IOnPrepareMediaCallback mPrepareCallback;
    private volatile IGestureListener mGestureListener;
    private volatile ISaveFileListener mSaveListener;
    private volatile ILoadImageListener mLoadListener;
    private volatile boolean mTextureDestroyed;
    private volatile boolean mReleased;

    private volatile int mDisplayRotation;
    private volatile int mInteractionMode;
    private volatile int mVideoType = SphericalMediaPlayer.MEDIA_TYPE_UNKNOWN;
    private volatile int mVideoWidth, mVideoHeight;
    private volatile int mOffsetX, mOffsetY;
    private volatile int mProjectionMode = SphericalMediaPlayer.MODE_PANORAMA;
    private volatile boolean mMotionEnabled;
    private volatile float[] mRotation;
    private int mDisplayMode = SphericalMediaPlayer.DISPLAY_MODE_NORMAL;
    private int mSurfaceWidth, mSurfaceHeight;
    private int mFilterMode, mBeautyLevel;
    private boolean mPaused;
    private boolean mLogoEnabled;
    private int mLogoType;
    private SurfaceTexture mOutputTexture;
    private SurfaceTexture mDecodeTexture;
    private volatile Surface mDecodeSurface;
    private Bitmap mBitmap;

    /** A frame has nothing to draw here; SphericalMediaPlayer removes it when it releases. */
    public Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
        }
    };

    public RenderThread(String name, SphericalMediaPlayer view) {
        super(name);
        mView = view;
        Context context = view.getContext();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                IGestureListener listener = mGestureListener;
                if (listener != null) {
                    listener.onClick(e);
                }
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mScale;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Pinching in steps on through panorama, planet, fisheye; spreading steps back.
                if (mScale == 1f) {
                    return;
                }
                int mode = mScale < 1f ? Math.min(mProjectionMode + 1, SphericalMediaPlayer.MODE_FISHEYE)
                        : Math.max(mProjectionMode - 1, SphericalMediaPlayer.MODE_PANORAMA);
                mProjectionMode = mode;
                IGestureListener listener = mGestureListener;
                if (listener != null) {
                    listener.onProjectModeChange(mode);
                }
            }
        });
    }

    public void setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
    }

    public void setInteractionMode(int mode) {
        mInteractionMode = mode;
    }

    public ScaleGestureDetector getScaleGestureDetector() {
        return mScaleGestureDetector;
    }

    public GestureDetector getGestureDetector() {
        return mGestureDetector;
    }

    public void setVideoType(int type) {
        mVideoType = type;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setSurfaceSize(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    /** Null until the surface-available message has been handled. */
    public Surface getVideoDecodeSurface2() {
        return mDecodeSurface;
    }

    public void setOnPrepareMediaCallback(IOnPrepareMediaCallback callback) {
        mPrepareCallback = callback;
    }

    public void setGestureListener(IGestureListener listener) {
        mGestureListener = listener;
    }

    public void setSaveFileListener(ISaveFileListener listener) {
        mSaveListener = listener;
    }

    public void setLoadImageListener(ILoadImageListener listener) {
        mLoadListener = listener;
    }

    public void setTextureDestroyed(boolean destroyed) {
        mTextureDestroyed = destroyed;
    }

    public void onSensorChanged(SensorEvent event) {
        if (mMotionEnabled) {
            mRotation = event.values.clone();
        }
    }

    public void sendMessage(Message msg) {
        if (!mReleased) {
            mQueue.offer(msg);
        }
    }

    public void sendCommand(int command) {
        Message msg = Message.obtain();
        msg.what = command;
        sendMessage(msg);
    }

    @Override
    public void run() {
        try {
            for (Message msg = mQueue.take(); msg.what != 4; msg = mQueue.take()) {
                handle(msg);
            }
        } catch (InterruptedException e) {
            // ends like a release
        }
        release();
    }

    private void handle(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1: // surface available: the view's SurfaceTexture, width, height
                mOutputTexture = (SurfaceTexture) msg.obj;
                mSurfaceWidth = msg.arg1;
                mSurfaceHeight = msg.arg2;
                if (mDecodeSurface == null) {
                    // Texture name 0 is used with no GL context, so frames a decoder writes to
                    // this surface are never drawn, whereas the 360 renderer it imitates shows
                    // them.
                    mDecodeTexture = new SurfaceTexture(0);
                    mDecodeSurface = new Surface(mDecodeTexture);
                }
                mMainHandler.post(() -> {
                    IOnPrepareMediaCallback callback = mPrepareCallback;
                    if (callback != null && !mTextureDestroyed) {
                        callback.onPrepareMedia();
                    }
                });
                break;
            case 3:
                mPaused = false;
                break;
            case 21:
                mPaused = true;
                break;
            case 8:
                mMotionEnabled = msg.arg1 == 1;
                break;
            case 9:
                mDisplayMode = msg.arg1;
                break;
            case 16:
            case 32:
                mProjectionMode = msg.arg1;
                break;
            case 17:
                mSurfaceWidth = msg.arg1;
                mSurfaceHeight = msg.arg2;
                break;
            case 18:
                mBitmap = (Bitmap) msg.obj;
                break;
            case 19:
                mLogoEnabled = msg.arg1 == 1;
                mLogoType = msg.arg2;
                break;
            case 22: // video filter
            case 33: // its one caller, VPaiPhotoView.loadImage2, passes the photo's filter and beauty level
                mFilterMode = data.getInt(SphericalMediaPlayer.FILE_FILTER_MODE);
                mBeautyLevel = data.getInt(SphericalMediaPlayer.BEAUTY_LEVEL);
                break;
            case 24:
                save(data.getString(SphericalMediaPlayer.FILE_PATH), data.getString(SphericalMediaPlayer.FILTER_FOLD));
                break;
            case 25:
                loadPhoto(data);
                break;
            default:
                break;
        }
    }

    /** Decodes the file (or URL); a failed decode keeps the photo shown before. */
    private void loadPhoto(Bundle data) {
        mMainHandler.post(() -> {
            ILoadImageListener listener = mLoadListener;
            if (listener != null) {
                listener.startLoadImage();
            }
        });
        Bitmap bitmap = Utils.makeBitmap(-1, Integer.MAX_VALUE, data.getString(SphericalMediaPlayer.FILE_PATH));
        if (bitmap != null) {
            mBitmap = bitmap;
            mFilterMode = data.getInt(SphericalMediaPlayer.FILE_FILTER_MODE);
            mBeautyLevel = data.getInt(SphericalMediaPlayer.BEAUTY_LEVEL);
        }
        mMainHandler.post(() -> {
            ILoadImageListener listener = mLoadListener;
            if (listener != null) {
                listener.endLoadImage();
            }
        });
    }

    /**
     * Writes the current photo to path as a JPEG (no filter can be drawn here). First the file at
     * path is kept once, unchanged, as its original in the sibling folder filterFold, under the
     * panorama name for a _V3D file, as the viewer looks it up; the filter is recorded there.
     */
    private void save(String path, String filterFold) {
        mMainHandler.post(() -> {
            ISaveFileListener listener = mSaveListener;
            if (listener != null) {
                listener.startSave();
            }
        });
        int status = SAVE_OK;
        int error = ERROR_NONE;
        if (mBitmap == null || path == null) {
            status = SAVE_FAILED;
            error = ERROR_NO_IMAGE;
        } else {
            try {
                File file = new File(path);
                if (filterFold != null && file.exists()) {
                    String name = file.getName();
                    if (name.contains("_V3D")) {
                        name = name.substring(0, name.length() - 8) + ".jpg";
                    }
                    File original = new File(new File(file.getParentFile().getParentFile(), filterFold), name);
                    if (!original.exists()) {
                        original.getParentFile().mkdirs();
                        copy(file, original);
                    }
                    FilterData filterData = FilterData.getInstance(mView.getContext().getApplicationContext());
                    filterData.delete(original.getPath());
                    filterData.insert(original.getPath(), mFilterMode, mBeautyLevel);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        throw new IOException("JPEG compress failed");
                    }
                }
            } catch (IOException | RuntimeException e) {
                status = SAVE_FAILED;
                error = ERROR_WRITE;
            }
        }
        final int endStatus = status;
        final int endError = error;
        mMainHandler.post(() -> {
            ISaveFileListener listener = mSaveListener;
            if (listener != null) {
                listener.endSave(endStatus, endError);
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void release() {
        mReleased = true;
        mQueue.clear();
        if (mDecodeSurface != null) {
            mDecodeSurface.release();
            mDecodeSurface = null;
        }
        if (mDecodeTexture != null) {
            mDecodeTexture.release();
        }
        if (mOutputTexture != null) {
            mOutputTexture.release();
        }
        mBitmap = null;
    }
}
