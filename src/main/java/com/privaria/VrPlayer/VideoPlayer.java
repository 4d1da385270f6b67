/*
 * Decodes an H.264 Annex-B stream onto a Surface with an Android MediaCodec, pacing output against
 * wall-clock time and an AudioPlayer position. Callers push packets through addVideoPacket, which
 * waits for an SPS (alone or inside an SEI packet), then posts start and config messages and after
 * that a decode message per accepted packet. All codec work runs on one HandlerThread: decode
 * fills an input buffer and schedules show, which takes a decoded frame, sleeps in syncAudio and
 * renders it. State shared with caller threads (pause flag, flush bits, counters, fast mode) is
 * guarded by mObject, while a static counter under sMutex lets at most one decoder exist across
 * all instances at a time.
 */
package com.privaria.VrPlayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoPlayer {
    private String TAG = "Vpai_VideoPlayer";
    private final String mMimeString = "video/avc";
    /**
     * Type values compared against the low four bits of a NAL header byte in addVideoPacket.
     */
    private final int SLICE_TYPE = 0x01;
    private final int IDR_TYPE = 0x05;
    private final int SEI_TYPE = 0x06;
    private final int SPS_TYPE = 0x07;
    /**
     * Bits of mVideoFlush, both set by flush(): addVideoPacket clears PACKET_FLUSH once a resync
     * NAL arrives, and the decode handler clears FRAME_FLUSH after flushing the codec; while
     * either bit is set, decoded frames are released without rendering.
     */
    private final int PACKET_FLUSH = 0x01;
    private final int FRAME_FLUSH = 0x02;

    private Surface mSurface = null;
    private MediaCodec mMediaCodec = null;
    private ByteBuffer[] mCodecInputBuffers = null;

    private HandlerThread mWorkThread = null;
    private VideoHandler mVideoHandler = null;
    private AudioPlayer mAudioPlayer = null;

    private int mWidth = 1280;//default width
    private int mHeight = 720;//default height
    /**
     * 0 = no configuration requested, 1 = config message posted, 2 = codec configured and started;
     * a failed configure drops it back to 0 so the next SPS triggers another attempt.
     */
    private int mConfiged = 0;
    private byte[] mConfigData = null;

    private int mInputFrame = 0;
    private int mOutputFrame = 0;
    /**
     * Wall-clock time and video PTS in milliseconds of the last shown frame; syncAudio derives the
     * next sleep from both, and -1 means no reference frame yet, as after flush().
     */
    private long mLastDecodeTime = 0;
    private long mLastPacketVideoTime = -1;
    /**
     * Upper bound in milliseconds on any sleep before showing a frame.
     */
    private final long mDecodeInterval = 40;


    private int mVideoFlush = 0;
    private Object mObject = new Object();
    private int mPaused = 0;

    private int mAddFrameNumbers = 0;
    private int mDisplayFrameNumbers = 0;
    /**
     * Packets posted for decoding minus decode messages handled; reset by flush() and compared
     * with the two limits below to toggle mFastMode.
     */
    private int mBufferedFrameNumbers = 0;
    private final int mMaxBufferFrameNumber = 15;
    /**
     * Hysteresis band: fast mode turns on at 15 or more buffered packets and off only at 8 or
     * fewer, so it does not flip on every packet near one threshold.
     */
    private final int mMinBufferFrameNumber = 8;
    private int mDecodeErrorCounts ;
    private boolean mFastMode = false;
    /**
     * Tighter sleep cap used in fast mode so show can drain a backlog.
     */
    private final long mFastModeInterval = 30;// 30ms for fast mode.
    private static final int MSG_VIDEO_DECODER_START = 10000;
    private static final int MSG_VIDEO_DECODER_CONFIG = 10001;
    private static final int MSG_VIDEO_DECODER_DECODE = 10002;
    private static final int MSG_VIDEO_DECODER_SHOW = 10003;
    private static final int MSG_VIDEO_DECODER_STOP = 10004;

    /**
     * Live MediaCodec instances across all VideoPlayer objects; the start case and stop() both
     * wait on sMutex until it reaches zero.
     */
    private static int sMediaCodecCount = 0;
    private static final Object sMutex = new Object();
    /**
     * Error code passed to the Listener after 50 IllegalStateExceptions in the decode case.
     */
    public static final int VIDEO_DECODE_ERROR = 1;
    private Listener mListener = null;

    public interface Listener {
        public void onVideoError(int errorCode);
    }

    /**
     * The worker thread starts at once so every message below runs on it; the codec itself is
     * created later, by a start message.
     */
    public VideoPlayer(Surface surface, AudioPlayer audioPlayer) {
        mSurface = surface;
        mAudioPlayer = audioPlayer;
        mWorkThread = new HandlerThread("VideoPlayer");
        mWorkThread.start();
        mVideoHandler = new VideoHandler(mWorkThread.getLooper());
        Log.d(TAG, "create VideoPlayer, surface=" + surface);
    }

    class VideoHandler extends Handler {

        public VideoHandler(Looper looper) {
            super(looper);
            // setThreadPriority without a thread id affects the calling thread, which here is the
            // one constructing the VideoPlayer, not the looper thread.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Blocks the worker thread until any other instance releases its decoder; the null
                // check makes repeated start messages do nothing once a codec exists.
                case MSG_VIDEO_DECODER_START:
                    synchronized (sMutex) {
                        if (mMediaCodec == null) {
                            while (sMediaCodecCount > 0) {
                                try {
                                    sMutex.wait();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Video Decoder start :" + e.getMessage());
                                }
                            }
                            try {
                                mMediaCodec = MediaCodec.createDecoderByType("video/avc");
                                mDecodeErrorCounts =0;

                            } catch (Exception e) {
                                Log.e(TAG, "createDecoderByType:video/avc", e);
                            }
                            // The count rises only when creation succeeded; on failure mMediaCodec
                            // stays null.
                            if(mMediaCodec == null){
                                Log.e(TAG, "mMediaCodec Create Failed");
                            }
                            else{
                                sMediaCodecCount ++;
                            }
                            Log.d(TAG, "Video Decoder start Finish");
                        }
                    }
                    break;
                case MSG_VIDEO_DECODER_CONFIG:
                    // The packet sent as msg.obj becomes csd-0; the format uses the default
                    // 1280x720 size, since mWidth and mHeight are not assigned anywhere in this
                    // class.
                    if (mConfiged == 2) {
                        Log.e(TAG, "Video Decoder Has been configed");
                        return;
                    }
                    MediaFormat f = MediaFormat.createVideoFormat(mMimeString, mWidth, mHeight);
                    mConfigData = (byte[]) msg.obj;
                    f.setByteBuffer("csd-0", ByteBuffer.wrap(mConfigData));

                    try {
                        Log.d(TAG, "Video Decoder config start...");
                        // If creation failed, mMediaCodec is null here and the resulting exception
                        // is caught below, returning mConfiged to 0.
                        mMediaCodec.configure(f, mSurface, null, 0);
                        mMediaCodec.start();
                        // Cached once; the decode case indexes this array with the index
                        // dequeueInputBuffer returns.
                        mCodecInputBuffers = mMediaCodec.getInputBuffers();
                        Log.d(TAG, "Video Decoder config OK");
                        mConfiged = 2;
                    } catch (Exception e) {
                        Log.e(TAG, "Video Decoder config error:" + e.getMessage() + ",f=" +
                                f + ",surface=" + mSurface);
                        Log.e(TAG, "   data is:" + byte2hex(mConfigData));
                        mConfiged = 0;
                    }
                    break;

                case MSG_VIDEO_DECODER_DECODE:
                    synchronized (mObject) {
                        // Polls every 10 ms while paused, so pause() holds the worker thread here
                        // and every later message waits behind it.
                        while (mPaused == 1) {
                            try {
                                mObject.wait(10);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "MSG_VIDEO_DECODER_DECODE :" + e.getMessage());
                            }
                        }
                    }
                    try {
                        MediaPacket packet = (MediaPacket) msg.obj;
                        // First decode after flush(): drop what is inside the codec, clear the bit
                        // so it happens once, and zero this packet's PTS.
                        if ((mVideoFlush & FRAME_FLUSH) != 0) {
                            mVideoFlush &= ~FRAME_FLUSH;
                            if (mMediaCodec != null) {
                                mMediaCodec.flush();
                            }
                            packet.mPTS = 0;
                        }

                        if (mMediaCodec != null) {
                            // Waits up to 5000 microseconds for a free input buffer.
                            int index = mMediaCodec.dequeueInputBuffer(10 * 500);
                            if (index < 0) {
                                Log.e(TAG, "failed to dequeueInputBuffer buffer");
                                // No free buffer: the same packet is re-posted at the front of the
                                // queue, keeping packet order and retrying it next.
                                Message message =
                                        mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, packet);
                                sendMessageAtFrontOfQueue(message);
                            } else {
                                mCodecInputBuffers[index].rewind();
                                mCodecInputBuffers[index].put(packet.mData);
                                // mPTS is multiplied by 1000 because queueInputBuffer takes
                                // microseconds, treating mPTS as milliseconds.
                                mMediaCodec.queueInputBuffer(index, 0, packet.mData.length,
                                        packet.mPTS * 1000, 0);
                                mInputFrame++;
                            }
                            // Each decode puts a show request ahead of queued decodes so output is
                            // drained between inputs.
                            Message msgshow = obtainMessage(MSG_VIDEO_DECODER_SHOW);
                            sendMessageAtFrontOfQueue(msgshow);
                        }
                        // Runs on the retry path too, and notify wakes any waiter on mObject.
                        synchronized (mObject) {
                            mBufferedFrameNumbers--;
                            mObject.notify();
                        }
                    } catch (IllegalStateException e) {
                        // Only IllegalStateException counts; at 50 the listener is told and the
                        // count resets, but with no listener set the count keeps growing and
                        // nothing is reported.
                        mDecodeErrorCounts++;
                        if(mDecodeErrorCounts>=50){
                            if(mListener!=null){
                                mListener.onVideoError(VIDEO_DECODE_ERROR);
                                mDecodeErrorCounts = 0;
                            }
                        }

                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(TAG, "ArrayIndexOutOfBoundsException Video Decoder :" + e.getMessage());
                    }
                    break;
                case MSG_VIDEO_DECODER_SHOW:
                    try {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Waits up to 1000 microseconds; when no frame is ready the show chain
                        // stops until the next decode posts another show.
                        int index = mMediaCodec.dequeueOutputBuffer(info, 1000);
                        if (index >= 0) {
                            mOutputFrame++;
                            // Sleeps on this thread to pace output before the frame is released.
                            syncAudio(info.presentationTimeUs);
                            // Renders only when no flush bit is pending; otherwise the frame is
                            // discarded.
                            mMediaCodec.releaseOutputBuffer(index, mVideoFlush == 0);
                            addDisplayFrameNumber();
                            // Replaces any pending show with one 30 ms later, so at most one
                            // delayed poll is queued.
                            removeMessages(MSG_VIDEO_DECODER_SHOW);
                            sendEmptyMessageDelayed(MSG_VIDEO_DECODER_SHOW, 30);
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException Video Decoder show :" + e.getMessage());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(TAG, "ArrayIndexOutOfBoundsException Video Decoder show :" +
                                e.getMessage());
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException Video Decoder show :" + e.getMessage());
                    }
                    break;

                case MSG_VIDEO_DECODER_STOP:
                    Log.d(TAG, "MSG_VIDEO_DECODER_STOP");
                    synchronized (mObject) {
                        if (mPaused == 1) {
                            mPaused = 0;
                            mObject.notify();
                        }
                    }
                    if (mMediaCodec != null) {
                        try {
                            mMediaCodec.stop();
                            mMediaCodec.release();
                            mMediaCodec = null;
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "MSG_VIDEO_DECODER_STOP : " + e.getMessage());
                        }
                        // Decremented only when this instance held a codec, then every thread
                        // waiting in the start case or stop() is woken.
                        synchronized (sMutex) {
                            sMediaCodecCount--;
                            sMutex.notifyAll();
                        }
                    }

                    // Quitting the looper means later messages are not delivered, so this instance
                    // cannot be started again.
                    mWorkThread.quit();
                    Log.d(TAG, "Video Decoder stop Finish");
                    break;
            }
        }
    }

    /**
     * The codec is created asynchronously on the worker thread, so the return value is always 0
     * and says nothing about success.
     */
    public int start() {
        synchronized (mObject) {
            if (mPaused == 1) {
                Log.d(TAG, "start->resume()");
                mPaused = 0;
            }
        }
        mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
        return 0;
    }

    /**
     * Queued decode and show messages are dropped here; the codec itself is flushed later, by the
     * next decode on the worker thread.
     */
    public void flush() {
        synchronized (mObject) {
            mVideoFlush |= (PACKET_FLUSH | FRAME_FLUSH);
            mDisplayFrameNumbers =0;
            mBufferedFrameNumbers = 0;
            mLastPacketVideoTime = -1;
        }
        mVideoHandler.removeMessages(MSG_VIDEO_DECODER_DECODE);
        mVideoHandler.removeMessages(MSG_VIDEO_DECODER_SHOW);
    }

    /**
     * Holds the worker thread in the decode wait loop until resume(), start() or stop() clears the
     * flag.
     */
    public void pause() {
        synchronized (mObject) {
            if (mPaused == 0) {
                Log.d(TAG, "pause() ");
                mPaused = 1;
                mObject.notify();
            }
        }
    }

    public void resume() {
        synchronized (mObject) {
            if (mPaused == 1) {
                Log.d(TAG, "resume() ");
                mPaused = 0;
                mObject.notify();
            }
        }
    }

    /**
     * True whenever not paused, including before start and after stop.
     */
    public boolean isPlaying(){
        synchronized (mObject){
            return mPaused==0 ;
        }
    }

    /**
     * Clears pause so the worker can reach the stop message, then blocks the caller until the
     * static decoder count is zero, which can also depend on other instances.
     */
    public int stop() {
        Log.d(TAG, "stop() "+this);
        synchronized (mObject) {
            mPaused = 0;
        }
        flush();
        mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_STOP);
        synchronized (sMutex) {
            while (sMediaCodecCount > 0) {
                Log.d(TAG, "stop() while");
                try {
                    sMutex.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "stop() Exception: " + e.getMessage());
                }
            }
        }
        Log.d(TAG, "stop() end");
        return 0;
    }

    /**
     * Expects a four-byte start code with the NAL header byte at index 4, so packets need at least
     * five bytes; size goes to MediaPacket unchanged while the SEI scan uses packet.length.
     */
    public int addVideoPacket(byte[] packet, int size) {
        /* check NALU data */
        if (packet[0] != 0 && packet[1] != 0 && packet[2] != 0) {
            // Rejected only when all three leading bytes are nonzero; a zero in any one of them
            // lets the packet through.
            Log.e(TAG,
                    "Receive Error NALU data " + Integer.toHexString(packet[0])
                            + " " + Integer.toHexString(packet[1])
                            + " " + Integer.toHexString(packet[2]) + " "
                            + Integer.toHexString(packet[3]) + " "
                            + Integer.toHexString(packet[4]));
        } else {
            // Low four bits of the byte after the start code, e.g. 0x65 gives 5 (IDR) and 0x67
            // gives 7 (SPS).
            int frametype = packet[4] & 0x0F;
            mAddFrameNumbers++;
            synchronized (mObject) {
                if ((mVideoFlush & PACKET_FLUSH) != 0) {
                    // after a flush, wait for a key/config NAL before accepting packets again
                    if (frametype != IDR_TYPE && frametype != SPS_TYPE &&
                            frametype != SEI_TYPE) {
                        Log.d(TAG, "Skip the naltype " + frametype + " after flush");
                        return 0;
                    }
                    mVideoFlush &= ~PACKET_FLUSH;
                }
            }
            // Start is posted before config and the worker handles them in that order, so the
            // codec exists before configure; the SPS packet itself is not queued for decode, and
            // mConfiged = 1 stops another SPS from re-posting.
            if (frametype == SPS_TYPE && mConfiged == 0) {
                mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
                Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, packet);
                mVideoHandler.sendMessage(msg);
                mConfiged = 1;
            } else {
                if (frametype == SEI_TYPE && mConfiged == 0) {
                    int start = -1;
                    int end = -1;
                    int stmp = 0;
                    for (int i = 0; i < packet.length; i++) {
                        // stmp holds the last bytes shifted in and equals 1 after 00 00 00 01, so
                        // i is the last start-code byte, the NAL header is at i+1 and the code
                        // begins at i-3.
                        stmp = (stmp << 8) | packet[i];
                        if (stmp == 1) {
                            frametype = packet[i + 1] & 0x0F;
                            if (frametype == SPS_TYPE) {
                                // Each SPS found moves start, and the scan stops at the first IDR
                                // or slice; e.g. an SPS code at offset 20 and an IDR code at
                                // offset 60 copy bytes 20 to 59, including any PPS between them.
                                start = i - 3;
                                Log.d(TAG, "Find SPS after SEI, Pos = " + (i - 3));
                            }
                            if (frametype == IDR_TYPE || frametype == SLICE_TYPE) {
                                Log.d(TAG, "Find NAL " + frametype + " after SEI, Pos = " + (i - 3));
                                end = i - 3;
                                break;
                            }
                        }
                    }

                    Log.d(TAG, "spsstart = " + start + " spsend = " + end);
                    // Needs an SPS ahead of the first picture NAL; otherwise mConfiged stays 0.
                    if (start != -1 && end > start) {
                        byte[] data = new byte[end - start];
                        System.arraycopy(packet, start, data, 0, data.length);
                        mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
                        Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, data);
                        mVideoHandler.sendMessage(msg);
                        mConfiged = 1;
                    }
                }
                // Packets before any SPS are dropped; after an SEI scan frametype holds the last
                // type found there, so that is what the log shows.
                if (mConfiged == 0) {
                    Log.d(TAG, "H264 Raw Stream Error, sps/pps should come first, current NAL type "
                            + frametype);
                } else {
                    synchronized (mObject) {
                        // Incremented before posting, matching the decrement in the decode case.
                        mBufferedFrameNumbers++;
                        // handle the frame drop
                        if (mBufferedFrameNumbers >= mMaxBufferFrameNumber) {
                            // set to fast mode.
                            if (!mFastMode) {
                                Log.d(TAG, "goto fast mode");
                                mFastMode = true;
                            }
                        } else if (mBufferedFrameNumbers <= mMinBufferFrameNumber) {
                            // disable fast mode.
                            if (mFastMode) {
                                Log.d(TAG, "goto normal mode");
                                mFastMode = false;
                            }
                        }
                    }
                    // The whole packet, start code included, goes to the decoder; packets keep
                    // queueing even while paused.
                    MediaPacket mp = new MediaPacket(packet, size, false);
                    Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, mp);
                    mVideoHandler.sendMessage(msg);
                    if (mPaused == 1) {
                        Log.d(TAG, "addVideoPacket() when mPaused == 1");
                    }
                }
            }
        }
        return 0;
    }

    public void addVideoConfig(byte[] configData) {
        mConfigData = configData;
    }

    /**
     * diff is the video PTS step minus wall time since the last frame, e.g. PTS 1000 to 1040 ms
     * with 10 ms elapsed gives a 30 ms sleep; the cap is 40 ms, or 30 ms in fast mode, and a zero
     * or negative diff means no sleep.
     */
    public void syncAudio(long videotPTS) throws InterruptedException {
        long diff = 0;
        // With no reference frame diff stays 0, so the first frame after start or flush is shown
        // at once.
        if (mLastDecodeTime != 0 && mLastPacketVideoTime != -1) {
            long now = System.currentTimeMillis();
            long delay = now - mLastDecodeTime;
            long vdiffpts = videotPTS / 1000 - mLastPacketVideoTime;
            diff = vdiffpts - delay;
        }
        // A positive audio gap no larger than diff replaces it, shortening the sleep; the gap
        // subtracts the audio position, in whatever units AudioPlayer returns, from the
        // microsecond video PTS.
        if (mAudioPlayer.isPlaying()) {
            long audioPTS = mAudioPlayer.getCurrentPosition();
            if (audioPTS != -1) {
                long audioDiff = videotPTS - audioPTS;
                if (audioDiff > 0 && audioDiff <= diff) {
                    // audio may be behind
                    diff = audioDiff;
                }
            }
        }

        long sleep = Math.min(diff, mDecodeInterval);
        synchronized (mObject) {
            if (mFastMode) {
                sleep = Math.min(sleep, mFastModeInterval);
            }
        }
        // Blocks the worker thread, delaying every queued decode as well.
        if (sleep > 0) {
            Thread.sleep(sleep);
        }
        // This frame becomes the reference for the next call, with its PTS stored in milliseconds.
        mLastDecodeTime = System.currentTimeMillis();
        mLastPacketVideoTime = videotPTS / 1000;
    }

    /**
     * Millisecond PTS of the last shown frame, or -1 before the first frame and after flush().
     */
    public long getCurrentPosition() {
        return mLastPacketVideoTime;
    }

    /**
     * Frames released by show since the last flush(), including ones discarded while a flush bit
     * was set.
     */
    public int getDisplayFrameNumber() {
        synchronized (mObject) {
            return mDisplayFrameNumbers;
        }
    }

    private int addDisplayFrameNumber() {
        synchronized (mObject) {
            mDisplayFrameNumbers++;
            return 0;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits after a space, e.g. {0x67, 0x0A} gives " 67 0a";
     * used only in the config error log.
     */
    private static String byte2hex(byte[] buffer) {
        String h = "";
        for (int i = 0; i < buffer.length; i++) {
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }
        return h;
    }

    /**
     * Read on the worker thread without locking.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
