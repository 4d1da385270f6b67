/*
 * Wraps a native muxer from the vpaimedia library behind a handle created for one output
 * container. Callers set the output, configure video and audio, start, write encoded samples
 * repeatedly, then stop, which also releases the native handle. Events reach nativeCallback, which
 * posts them to the main looper, where EventRunnable hands them to whichever listener is set at
 * that moment.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MediaMuxer 
{
	static {
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("vpaimedia");
		} catch (Throwable e) {
			Log.e("MediaMuxer", "can't load JNI library:" + e.toString());
		}
	}

	/**
	 * Output container types passed to MuxerInit.
	 */
	public static final int MUXER_OUT_TYPE_TS     = 0;  //  MPEG-TS
	public static final int MUXER_OUT_TYPE_MP4    = 1;  
	public static final int MUXER_OUT_TYPE_FLV    = 2;

	/**
	 * Input modes passed as in_mode to configVideo and configAudio.
	 */
	public static final int MUXER_DATA_MODE_UNDEF   = 0;
	public static final int MUXER_DATA_MODE_RAW     = 1;
	public static final int MUXER_DATA_MODE_ENCODED = 2;

	/**
	 * Sample types for writeEncodedData, each a separate bit value.
	 */
	public static final int MUXER_DATA_TYPE_VIDEO   = 1;
	public static final int MUXER_DATA_TYPE_AUDIO   = 2;
	public static final int MUXER_DATA_TYPE_SUB     = 4;

	public static final int MEDIA_MUXER_ERROR   = -1;
	public static final int MEDIA_MUXER_STARTED = 1;
	public static final int MEDIA_MUXER_STOPPED = 2;
	public static final int MEDIA_MUXER_INFO    = 3;

	public static final int BUFFER_FLAG_KEY_FRAME    = 1;
	public static final int BUFFER_FLAG_CODEC_CONFIG = 2;
	
    private final String TAG = "MediaMuxer";
    private final Handler mainHandler;
	/**
	 * Handle from MuxerInit, passed to every native call; stop releases it, so nothing should be
	 * called on this object afterwards.
	 */
	private final long nativeHandle;
	public long mNativeCookie = 0;

    public interface MuxerListener
    {
        public void onEvent(int msg, int arg1, int arg2, String d);
    }
    private MuxerListener listener = null;

    public MediaMuxer(int out_type)
    {
        nativeHandle = MuxerInit(out_type);
		mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setOutput(String output)
    {
    	MuxerSetOutput(nativeHandle, output);
    }

    public void configVideo(int in_mode, int width, int height, int fps, int duration)
    {
    	MuxerConfigVideo(nativeHandle, in_mode, width, height, fps, duration);
    }

    public void configAudio(int in_mode, int sample, int chn)
    {
    	MuxerConfigAudio(nativeHandle, in_mode, sample, chn);
    }

    public int start()
    {
		return MuxerStart(nativeHandle);
    }

    /**
     * Stops before releasing, so the native side finishes the output before its handle is freed;
     * the instance cannot be started again.
     */
    public void stop()
    {
    	MuxerStop(nativeHandle);
		MuxerRelease(nativeHandle);
    }

    public void writeEncodedData(int type, long time, byte[] buf, int size, int flags)
    {
       Log.d(TAG, "WriteEncodedData length:" + buf.length + ", pts:" + time + ", flag:" + flags);
    	MuxerWriteEncodedData(nativeHandle, type, time, buf, size, flags);
    }

    /**
     * Locks on MediaMuxer.class, a lock shared by all instances, and the same lock
     * EventRunnable.run takes to read the listener.
     */
    public void setListener(MuxerListener listener) {
        synchronized (MediaMuxer.class) {
            this.listener = listener;
        }
    }

	/**
	 * Posting to the main looper makes the listener run on the main thread whatever thread calls
	 * this; obj must be a String or null, otherwise the cast in EventRunnable throws on the
	 * calling thread.
	 */
	public void nativeCallback(int msg, int arg1, int arg2, Object obj) {
		EventRunnable eventRunnable = new EventRunnable(msg, arg1, arg2, obj);
		mainHandler.post(eventRunnable);
		Log.d(TAG, "nativeCallback msgType = " +msg + " value = "+ arg1 +" value2 = "+ arg2 
			+ " obj = "+obj);
	}

	private final class EventRunnable implements Runnable {

        private int msgType;
        private int value;
        private int value2;
		private String data;

        EventRunnable(int msgType, int value, int value2, Object obj) {
            this.msgType = msgType;
            this.value = value;
            this.value2 = value2;
            this.data = (String)obj;
        }

        /**
         * The listener is read when the event runs, not when it is posted, so a listener set or
         * cleared in between is the one used.
         */
        @Override
        public void run() {
            MuxerListener listener;
            synchronized (MediaMuxer.class) {
                listener = MediaMuxer.this.listener;
            }
            if (listener != null) {
                listener.onEvent(msgType, value, value2, data);
            }
        }
    }
    
	private native long MuxerInit(int out_type);
	private native void MuxerSetOutput(long handle, String output);
	private native void MuxerConfigVideo(long handle, int in_mode, int width, int height, int fps, int duration);
	private native void MuxerConfigAudio(long handle, int in_mode, int sample, int chn);
	private native int MuxerStart(long handle);
	private native void MuxerStop(long handle);
	private native void MuxerWriteEncodedData(long handle, int type, long time, byte[] buf, int size, int flags);
	private native void MuxerRelease(long handle);

}
