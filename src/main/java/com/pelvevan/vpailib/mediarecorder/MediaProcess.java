/*
 * Drives a native media processor created in CONVERT or THUMBNAIL mode. Native setters set input,
 * output, resolution, audio and clip range before start and stop, and destroy frees the native
 * side. Results come through nativeCallback, which for thumbnails builds an ARGB_8888 Bitmap from
 * an int pixel array and posts a CallbackRunnable to the main thread.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MediaProcess {
    static {
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("vpaimedia");
        } catch (Throwable e) {
            Log.e("Vpai_MediaProcess", "can't load JNI library:" + e.toString());
        }
    }


    public static final int CONVERT = 1;
    public static final int THUMBNAIL = 2;
    public static final int MSG_CONVERT_PROGRESS = 1;
    public static final int MSG_THUMBNAIL = 2;
    public int mMediaProcess = 0;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProcessListener listener;

    public native void create(int mediaProcess);

    public native void destroy();

    public interface ProcessListener {
        void MediaProcessCallback(int msg, int arg1, Bitmap bitmap);
    }

    public void setListener(ProcessListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    /**
     * The listener is captured under the lock when the callback arrives; with no listener nothing
     * is built or posted, so the event is dropped.
     */
    public void nativeCallback(int msg, int arg1, int arg2, Object obj) {
        final ProcessListener listener;
        synchronized (this) {
            listener = MediaProcess.this.listener;
        }

        Bitmap bitmap = null;
        if (listener != null) {
            if (msg == MSG_THUMBNAIL) {
                int[] rgb = (int[]) obj;
                // arg2 packs the size as width in the low 16 bits and height above them, e.g.
                // 0x01E00280 gives w = 640, h = 480.
                int w = arg2 & 0xffff;
                int h = arg2 >> 16;

                try {
                    // createBitmap throws if the array holds fewer than w * h pixels; the
                    // exception is logged and the callback is still posted with a null bitmap.
                    bitmap = Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888);
                    if (bitmap == null)
                        return;
                } catch (Exception e) {
                    Log.d("Vpai_MediaProcess", e.toString());
                }
            }

            // For message types other than MSG_THUMBNAIL the bitmap passed on is null.
            CallbackRunnable callbackRunnable = new CallbackRunnable(listener, msg, arg1, bitmap);
            mainHandler.post(callbackRunnable);
        }
    }

    /**
     * The native processor is created with the given mode, CONVERT or THUMBNAIL, before any setter
     * can run.
     */
    public MediaProcess(int mode) {
        create(mode);
    }

    public native int setInputFile(String filePath);

    public native int setOutFile(String filePath);

    public native int setThumbnailInfo(int width, int height);

    public native int setOutResolution(int width, int height);

    public native int setOutAudio(boolean enable, String sampFmt, int sampRate, int chn);

    public native int setOutClip(int start, int duration);

    public native int writeInput(byte[] data, int size, int end);

    public native int start();

    public native int stop();

    /**
     * Static and holding the listener captured in nativeCallback, so a later setListener does not
     * affect events already posted.
     */
    private static final class CallbackRunnable implements Runnable {
        private Bitmap bitmap;
        private ProcessListener listener;
        private int msgType;
        private int value;

        public CallbackRunnable(ProcessListener listener, int msgType, int value, Bitmap bitmap) {

            this.listener = listener;
            this.msgType = msgType;
            this.value = value;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            listener.MediaProcessCallback(msgType, value, bitmap);
        }
    }

}
