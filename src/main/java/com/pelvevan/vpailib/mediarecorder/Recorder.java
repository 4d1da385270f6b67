/*
 * Records a video stream, and optionally microphone audio, into a container written by the
 * package's MediaMuxer, either to a local path or to a network URL. Callers set the parameters and
 * take the video EncodingThread from enableCustomedVideoSource, then feed NAL units into it, then
 * call setUrl, prepare, start and finally stop. Audio moves from an AudioRecord SourceThread into
 * a MediaCodec-backed EncodingThread, and its output, like the video packets, is written to the
 * muxer while holding the shared lock mLock. Video packets are held back until an SPS is written
 * and, when audio is on, until the audio codec config is in the muxer; audio capture only passes
 * data on after that SPS, so both streams share mStartTime. stop raises mReqStop, wakes the paused
 * threads and finishes the muxer and temp file on a separate thread.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Receives muxer events through MuxerListener and forwards them to the RecorderStatusListener in
 * onEvent.
 */
public class Recorder implements MediaMuxer.MuxerListener {
    private final String TAG = "Recorder";
    /**
     * The recorder's own monitor, so synchronizing on the Recorder instance takes the same lock.
     * It serializes muxer writes, lets the video thread wait for the audio codec config, and
     * guards the shutdown in stop.
     */
    final Object mLock = this;
    /**
     * In stop, a temp file must be larger than 102400 bytes, with data written, to be renamed to
     * mUrl; otherwise it is deleted.
     */
    private final int MIN_VALID_FILE_SIZE = 100 * 1024;

    // Basic params
    private String mUrl = null;
    /**
     * Set only for local outputs by setUrl; when non-null, prepare writes here and stop renames or
     * deletes it.
     */
    private String mTempPath = null;
    /**
     * Passed unchanged to the MediaMuxer constructor in prepare.
     */
    private int mMuxerFormat = 1;

    // Video params
    private int mVideoSource = -1;
    private int mVideoBitrate = 4 * 1024 * 1024; // 4Mbps.
    private String mVideoMime = null;
    private int mVideoWidth = 1280;
    private int mVideoHeight = 720;
    /**
     * Both rates are set together by setFrameRate and passed to configVideo; this one also divides
     * the written video timestamps when mRecordScale is non-zero.
     */
    int mFrameRate = 30; // source frame rate (fps)
    private int mEncFrameRate = 30; // encoder frame rate (fps)
    int mRecordScale = 0; // Record frame scale, 0=record all frames,
                          // n>0: non-key frames are dropped and only
                          // every n-th key frame is recorded.
    int mScaleCounter = 0; // Recorded key frame counter.

    // Audio params
    int mAudioSource = -1;
    private String mAudioMime = null;
    int mAudioChannels = 2;
    int mAudioSampleRate = 48000;
    /**
     * In bits per second, e.g. 60000; used for configAudio and for KEY_BIT_RATE in the audio
     * MediaFormat.
     */
    private int mAudioBitrate = 60 * 1000;

    /**
     * Stop flag read by every thread loop; set by stop or by a failed initCodec.
     */
    boolean mReqStop = false;

    // Sources
    private SourceThread mAudioSrcThread = null;
    private SourceThread mVideoSrcThread = null;

    // Muxer
    MediaMuxer mMuxer = null;

    // Encoders
    private EncodingThread mVideoEncoder = null;
    /**
     * Created in prepare only when audio is configured; the video thread checks it to decide
     * whether to wait for the audio config.
     */
    EncodingThread mAudioEncoder = null;
    /**
     * Set by the first SPS packet; it gates all video writes and lets the audio source start
     * passing samples on.
     */
    boolean mHeaderWritten = false;
    /**
     * Set by the audio encoder once its codec-config buffer is in the muxer; the video thread
     * waits on mLock until then.
     */
    boolean mAudioConfigWritten = false;
    /**
     * Set after a video packet passes the header and key-frame checks; stop keeps the temp file
     * only when this is true.
     */
    boolean mHasWrittenData = false;
    /**
     * Wall-clock milliseconds when the first SPS was written; the base for audio sample timestamps
     * and audio PTS.
     */
    protected long mStartTime = 0;

    RecorderStatusListener mListener = null;
    /**
     * Every callback site checks for null, so no listener means events are dropped.
     */
    public void setStatusListener(RecorderStatusListener listener) {
    	mListener = listener;
    }

    /**
     * Builds the video EncodingThread without a MediaCodec: feedInput queues NAL units and
     * drainOutput writes them straight to the muxer. Call before prepare, which configures the
     * muxer's video stream only when this encoder exists; start then runs the thread.
     */
    public EncodingThread enableCustomedVideoSource() {
        Log.d(TAG, "enableCustomedVideoSource");
        // Video Encoder Thread
        mVideoEncoder = new EncodingThread(true) {
            // Queue guarded by this thread's own monitor; feedInput appends and notifies, and
            // drainOutput removes from the head.
            private ArrayList<NaluPacket> mNaluList = new ArrayList<NaluPacket>();
            // Timestamp of the first written packet; written timestamps are measured from it.
            private long mBaseTimeStampUs = 0;
            // True until an IDR NAL arrives, and set again by a paused feed; no frame is written
            // while it is true.
            private boolean mWaitForFirstKeyFrame = true;

            class NaluPacket {
                public byte[] data;
                public long timestampUs;

                NaluPacket(byte[] naluData, long timestamp) {
                    data = naluData;
                    timestampUs = timestamp;
                }
            }

            @Override
            protected void initCodec() {
                // Recreates the queue if releaseCodec has set it to null.
                synchronized (this) {
                    if (mNaluList == null) {
                        mNaluList = new ArrayList<NaluPacket>();
                    }
                }
            }

            @Override
            protected void drainOutput() {
                NaluPacket packet;
                byte[] outData;
                // Takes one packet per call; with an empty queue it waits for feedInput's notify,
                // or returns at once when stopping, and run then calls it again.
                synchronized (this) {
                    if (mNaluList.size() > 0) {
                        packet = mNaluList.get(0);
                        outData = packet.data;
                        mNaluList.remove(0);
                    } else {
                        if (!mReqStop) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        return;
                    }
                }

                // Data failing this check on its first bytes is only logged and never written.
                if (outData[0] == 0 || outData[1] == 0 || outData[2] == 0) {
                    int nal_unit_type = outData[4] & 0xf;
                    // All muxer writes and the wait for the audio config happen under mLock, which
                    // the audio encoder also holds while it writes.
                    synchronized (mLock) {
                        if (mMuxer != null) {
                            boolean needWrite = true;
                            int writeFlag = MediaCodec.BUFFER_FLAG_SYNC_FRAME;

                            // isVideo is true for this thread, so the flag starts at 0 and only
                            // IDR frames are marked as sync frames.
                            if (isVideo)
                                writeFlag = 0;
                            if (isVideo) {
                                // Only the first SPS packet is written, as codec config at time 0,
                                // and it starts the clock; later SPS packets are never written.
                                if (nal_unit_type == 7) { // SPS
                                    if (!mHeaderWritten) {
                                        mStartTime = System.currentTimeMillis();
                                        mHeaderWritten = true;
                                        mMuxer.writeEncodedData(1, 0, outData,
                                                                outData.length,
                                                                MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                        Log.i(TAG, "feed sps pps size:" + outData.length + ",mStartTime:" + mStartTime);
                                    }
                                    needWrite = false;
                                } else if (nal_unit_type == 5) { // IDR NAL, key frame
                                    if (mWaitForFirstKeyFrame) {
                                        mWaitForFirstKeyFrame = false;
                                        Log.d(TAG, "first key frame comes");
                                    }
                                    // Example with mRecordScale 3: key frames counted 0 and 3 are
                                    // written and 1 and 2 are dropped, because the counter is
                                    // tested before it is incremented.
                                    if (mRecordScale != 0) {
                                        if (mScaleCounter % mRecordScale != 0) {
                                        	needWrite = false;
                                        }
                                        mScaleCounter++;
                                    }
                                    writeFlag = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                                } else {
                                    // In scaled mode every non-key frame is dropped.
                                    if (mRecordScale != 0) {
                                    	needWrite = false;
                                    }
                                }
                            }
                            if (mHeaderWritten) {
                                if (!mWaitForFirstKeyFrame) {
                                	// wait until the audio specific config has been written
                                	if (mAudioEncoder != null && !mAudioConfigWritten) {
                                        try {
                                            Log.d(TAG, "wait for audio specific data");
                                            mLock.wait();
                                        } catch (InterruptedException e) {
                                            Log.d(TAG, "e:" + e.toString());
                                            return;
                                        }
                                    }

                                    if (mMuxer != null) {
                                    	long writePts = 0;
                                        long curTimeMs = System.currentTimeMillis();
                                        long curPtsMs = curTimeMs - mStartTime - pausedDurationUs;

                                        // The first packet to reach this point fixes the base
                                        // timestamp.
                                        if (mBaseTimeStampUs == 0) {
                                            mBaseTimeStampUs = packet.timestampUs;
                                        }
                                        // Example: base 1,000,000 and a packet at 3,000,000 with
                                        // no pause give 2,000,000.
                                        writePts = packet.timestampUs - mBaseTimeStampUs - pausedDurationUs;

                                        // Scaled mode shrinks the timeline: 900000 with mFrameRate
                                        // 30 and mRecordScale 3 becomes 30000, then 10000.
                                        if (mRecordScale != 0) {
                                            writePts /= mFrameRate;
                                            writePts /= mRecordScale;
                                        }

                                        if (needWrite) {
                                        	int streamID = 1; //H.264
        									if (!isVideo) {
        										streamID = 2; //AAC
        									}
                                        	mMuxer.writeEncodedData(streamID, writePts, outData,
        															outData.length,
        															writeFlag);
                                        }
                                        // The listener gets the unscaled elapsed time, including
                                        // for frames that scaling dropped.
                                        if (mListener != null) {
                                        	mListener.onRecordingTime(packet.timestampUs - mBaseTimeStampUs - pausedDurationUs, mRecordScale != 0);
                                        }
                                        // Set whether or not needWrite allowed the write.
                                        mHasWrittenData = true;
                                    } //end if mMuxer != null
                                }// end if !mWaitForFirstKeyFrame
                            } //end if mHeaderWritten
                        }
                    }
                } else {
                    Log.e(TAG,
                            "Receive Error NALU data "
                                    + Integer.toHexString(outData[0]) + " "
                                    + Integer.toHexString(outData[1]) + " "
                                    + Integer.toHexString(outData[2]) + " "
                                    + Integer.toHexString(outData[3]));
                }
            }

            @Override
            protected void releaseCodec() {
                // Clears and drops the queue; later feedInput calls then store nothing because
                // they check for null.
                synchronized (this) {
                    if (mNaluList != null) {
                        mNaluList.clear();
                        mNaluList = null;
                    }
                }
            }

            @Override
            public void feedInput(byte[] data, int length, long timestampUs) {
                synchronized (this) {
                    // While paused, fed data is thrown away and the queue emptied, and writing
                    // resumes only at the next IDR frame.
                    if (paused) {
                        if (mNaluList != null) {
                            mNaluList.clear();
                        }
                        mWaitForFirstKeyFrame = true;
                    } else {
                        if (mNaluList != null) {
                            NaluPacket packet = new NaluPacket(data,
                                    timestampUs);
                            mNaluList.add(packet);
                            notify();
                        }
                    }
                }
            }
        };
        Log.d(TAG, "enableCustomedVideoSource done");
        return mVideoEncoder;
    }
    

    public void setVideoMime(String mime) {
        mVideoMime = mime;
    }

    /**
     * Negative sizes are logged and ignored; zero is accepted.
     */
    public void setResolution(int width, int height) {
        if (width < 0 || height < 0) {
            Log.e(TAG, "Illegal resolution:" + width + "x" + height);
        } else {
            mVideoWidth = width;
            mVideoHeight = height;
        }
    }

    /**
     * Negative values are logged and ignored.
     */
    public void setVideoBitrate(int bitrate) {
        if (bitrate < 0) {
            Log.e(TAG, "Illegal bitrate:" + bitrate);
        } else {
            mVideoBitrate = bitrate;
        }
    }

    /**
     * Source and encoder rates always get the same value here.
     */
    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
        mEncFrameRate = frameRate;
    }

    /**
     * 0 records every frame; n>0 turns on key-frame-only recording, and prepare then leaves audio
     * out.
     */
    public void setRecordScale(int frameScale) {
        Log.d(TAG, "record scale is " + frameScale);
        mRecordScale = frameScale;
    }

    /**
     * Returns null; audio is set up by setAudioSource, setAudioMime and prepare instead.
     */
    public EncodingThread enableCustomedAudioSource() {
        Log.d(TAG, "enableCustomedAudioSource");
        return null;
    }

    /**
     * Any value but -1 turns on audio in prepare, given a mime and a zero record scale; it is
     * passed to AudioRecord as the source.
     */
    public void setAudioSource(int source) {
        mAudioSource = source;
    }

    public void setAudioMime(String mime) {
        mAudioMime = mime;
    }

    /**
     * 2 selects stereo capture; any other value selects mono.
     */
    public void setAudioChannels(int channels) {
        mAudioChannels = channels;
    }

    public void setAudioSampleRate(int rate) {
        mAudioSampleRate = rate;
    }

    // bitrates in bps
    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    /**
     * Matches the scheme anywhere in the string, not only at its start; null counts as not a
     * network URL.
     */
    private boolean isNetworkUrl(String path) {
        return (path != null && (path.contains("rtmp://") || path
                .contains("http://") || path.contains("tcp://")
                || path.contains("rtsp://") || path.contains("rtp://") || path
                    .contains("udp://")));
    }

    /**
     * For a local path such as /sdcard/a.mp4, recording goes to /sdcard/a.mp4.tmp and stop renames
     * it. Call before prepare.
     */
    public void setUrl(String url) {
        this.mUrl = url;
        if (!isNetworkUrl(mUrl)) {
            // Local files are recorded to a temporary file first
            mTempPath = mUrl + ".tmp";
        }
    }

    public void setMuxerFormat(int format) {
        mMuxerFormat = format;
    }

    /**
     * Base for capture threads: run calls readSample and dispatchFrame in a loop until mReqStop,
     * and subclasses override the hooks.
     */
    class SourceThread extends Thread {
        protected EncodingThread encoder = null;
        // Current data
        protected SourceFrame frame = new SourceFrame();

        protected void initSource() {
        }

        protected boolean readSample(SourceFrame frame) {
            return false;
        }

        protected void releaseSource() {
        }

        protected void onFrameSkipped(SourceFrame frame) {
        }

        /**
         * feedInput may block until the codec has taken every byte, so capture pauses while the
         * encoder is behind.
         */
        protected void dispatchFrame(SourceFrame frame) {
            if (encoder != null) {
                encoder.feedInput(frame.data, frame.size, frame.timestampUs);
            }
            if (!frame.skipped) {
                onFrameSkipped(frame);
            }
        }

        public void setEncoder(EncodingThread encoder) {
            this.encoder = encoder;
        }

        private boolean paused = false;
        /**
         * Clears the pause flag and wakes run if it is waiting in the pause check.
         */
        public void resumeSource() {
            synchronized (this) {
                if (paused) {
                    paused = false;
                    notify();
                }
            }
        }

        @Override
        public void run() {
            // Capture runs at minimum priority.
            int pri = getPriority();
            setPriority(Thread.MIN_PRIORITY);
            Log.d(TAG, "priority:" + pri + ", changed to:"
                    + Thread.MIN_PRIORITY);

            initSource();

            // A false readSample just retries; the audio subclass sleeps 1 ms before returning
            // false.
            while (!mReqStop) {
                synchronized (this) {
                    if (paused) {
                        try {
                            Log.d(TAG, "SourceThread pause");
                            wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "audio source pause error:" + e);
                        }
                    }
                }

                if (!readSample(frame)) {
                    continue;
                }
                dispatchFrame(frame);
            }
            Log.d(TAG, "SourceThread mReqStop:" + mReqStop);
            // Runs after the loop exits, so the thread that opened the source also releases it.
            releaseSource();
        }
    }

    /**
     * One reused frame per source thread: data is allocated once and refilled on each read.
     */
    class SourceFrame {
        public byte[] data;
        public int size;
        public long timestampUs;
        public boolean skipped;

        private SourceFrame() {
        }
    }

    /**
     * Builds the muxer and, when enabled, the audio capture and encoder threads. Call after setUrl
     * and enableCustomedVideoSource and before start; with no URL nothing is created.
     */
    public void prepare() {

        if (mUrl != null) {
            mMuxer = new MediaMuxer(mMuxerFormat);
            mMuxer.setListener(this);
            mMuxer.setOutput(mTempPath != null ? mTempPath : mUrl);
        }

        if (mMuxer != null) {
            if (mVideoEncoder != null) {
                mMuxer.configVideo(mVideoBitrate, mVideoWidth, mVideoHeight,
                        mEncFrameRate, mFrameRate);
                Log.d(TAG, "mVideoSource:" + mVideoSource + ",mVideoMime:" + mVideoMime);
            }

            // Audio needs a source, a mime and unscaled recording.
            if (mAudioSource != -1 && mAudioMime != null && mRecordScale == 0) {
                mMuxer.configAudio(mAudioBitrate, mAudioSampleRate,
                        mAudioChannels);
                mAudioSrcThread = new SourceThread() {
                    private AudioRecord audioRecord;

                    @Override
                    protected void initSource() {
                        setName("audioCapture");
                        int audioChannelConfig;
                        if (mAudioChannels == 2) {
                            audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
                        } else {
                            audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                        }
                        // The minimum buffer size sets both the AudioRecord buffer and frame.data.
                        int bufferSize = AudioRecord.getMinBufferSize(
                                mAudioSampleRate, audioChannelConfig,
                                AudioFormat.ENCODING_PCM_16BIT);
                        audioRecord = new AudioRecord(mAudioSource,
                                mAudioSampleRate, audioChannelConfig,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        audioRecord.startRecording();
                        frame.data = new byte[bufferSize];
                        // With skipped true, dispatchFrame does not call onFrameSkipped for audio
                        // frames.
                        frame.skipped = true;
                        Log.d(TAG, "buffer size:" + bufferSize);
                    }

                    @Override
                    protected boolean readSample(SourceFrame sample) {
                        boolean result = false;
                        // Reads a quarter of the buffer per call: a 3840-byte buffer gives reads
                        // of up to 960 bytes.
                        int len = audioRecord.read(sample.data, 0,
                                sample.data.length / 4);
                        // Audio read before the first SPS sets mHeaderWritten is thrown away, so
                        // no audio precedes the video header. The timestamp is milliseconds since
                        // mStartTime.
                        if (mHeaderWritten && len > 0) {
                            sample.size = len;
                            sample.timestampUs = System.currentTimeMillis()
                                    - mStartTime;
                            result = true;
                        } else {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void releaseSource() {
                        // Stops and releases the recorder once; the null check makes a repeat call
                        // harmless.
                        if (audioRecord != null) {
                            audioRecord.stop();
                            audioRecord.release();
                            audioRecord = null;
                        }
                    }
                };
                // initCodec creates the encoder from this format's KEY_MIME.
                MediaFormat format = MediaFormat.createAudioFormat(mAudioMime,
                        mAudioSampleRate, mAudioChannels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
                mAudioEncoder = new EncodingThread(format, false);
                mAudioSrcThread.setEncoder(mAudioEncoder);
            }
        }

    }

    /**
     * Wraps an encoder: the producer thread calls feedInput, while run drains output to the muxer
     * until mReqStop and then releases the codec. The custom video source replaces initCodec,
     * drainOutput, releaseCodec and feedInput.
     */
    public class EncodingThread extends Thread {
        private MediaFormat format = null;
        private MediaCodec codec = null;
        private MediaCodec.BufferInfo bufferInfo = null;
        private ByteBuffer[] inputBuffers = null;
        private ByteBuffer[] outputBuffers = null;
        /**
         * Guards codec and inputBuffers between feedInput and releaseCodec.
         */
        private final Object codecLock = new Object();
        protected boolean paused = false;
        /**
         * Pause time added by run after each wait and subtracted from written timestamps.
         */
        protected long pausedDurationUs = 0;
        /**
         * Last PTS handled by drainOutput; output that is not newer is dropped.
         */
        protected long lastPtsUs = 0;
        /**
         * Marks that a codec-config output was seen; later config buffers are not written.
         */
        private boolean configReceived = false;
        protected final boolean isVideo;

        EncodingThread(MediaFormat format, boolean isVideo) {
            this.format = format;
            this.isVideo = isVideo;
            if (this.isVideo) {
                setName("videoEncoding");
            } else {
                setName("audioEncoding");
            }
        }

        /**
         * Used by the custom video source, which has no MediaFormat or codec.
         */
        EncodingThread(boolean isVideo) {
            this.isVideo = isVideo;
            if (this.isVideo) {
                setName("videoEncoding");
            } else {
                setName("audioEncoding");
            }
            Log.d(TAG, "EncodingThread, mIsVideo:" + this.isVideo);
        }

        /**
         * Clears paused and wakes run if it is waiting; stop relies on this so paused threads can
         * see mReqStop.
         */
        public void resumeEncoding() {
            synchronized (this) {
                if (paused) {
                    paused = false;
                    notify();
                }
            }
        }

        /**
         * Splits data across input buffers: 5000 bytes with 4096-byte buffers are queued as 4096
         * then 904, both with the same timestamp. Returns once every byte is queued or mReqStop is
         * set, retrying after each 1 ms dequeue timeout.
         */
        public void feedInput(byte[] data, int length, long timestampUs) {
            long timeoutUs = 1000;
            int index = -1;
            int inOffset = 0;
            int writeSize = 0;
            int left = length;

            while (!mReqStop && left > 0) {
                synchronized (this) {
                    if (!paused) {
                        synchronized (codecLock) {
                            if (codec != null && inputBuffers != null) {
                                index = codec.dequeueInputBuffer(timeoutUs);
                                if (index >= 0) {
                                    ByteBuffer buffer = inputBuffers[index];
                                    buffer.clear();
                                    if (left < buffer.capacity()) {
                                        writeSize = left;
                                    } else {
                                        writeSize = buffer.capacity();
                                        Log.d(TAG, "data len:" + data.length + ", capacity:"
                                                + buffer.capacity()
                                                + ",write len" + writeSize
                                                + ", left size:" + left);
                                    }
                                    buffer.put(data, inOffset, writeSize);
                                    codec.queueInputBuffer(index, 0,
                                            writeSize, timestampUs, 0);
                                    inOffset += writeSize;
                                    // left is recomputed from length, so the loop ends when
                                    // inOffset reaches length.
                                    left = length - inOffset;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Default codec based implementations, overridden by the custom video source.
        protected void initCodec() {
            // On failure it sets mReqStop, which ends every thread loop, and reports the error to
            // the listener.
            try {
            	codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                bufferInfo = new MediaCodec.BufferInfo();
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                inputBuffers = codec.getInputBuffers();
                outputBuffers= codec.getOutputBuffers();
            } catch (IOException e) {
                e.printStackTrace();
                mReqStop = true;
                if (mListener != null) {
                    mListener.onError(e.toString(), mRecordScale != 0);
                }
            }
        }

        /**
         * Takes at most one output buffer per call, waiting up to 5 ms.
         */
        protected void drainOutput() {
            long timeoutUs = 5000;
            boolean doMuxer = false;
            int writeFlag = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            int streamID = 1;

            // Audio buffers default to sync frames, video buffers to no flag.
            if (isVideo)
                writeFlag = 0;

            if (codec != null) {
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if(outputIndex >= 0){
                    doMuxer = true;
                    // Only the first codec config buffer is passed to the muxer
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (configReceived) {
                            doMuxer = false;
                        } else {
                            configReceived = true;
                            writeFlag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                        }
                    }

                    if (doMuxer) {
                        ByteBuffer buffer = outputBuffers[outputIndex];
						
                        synchronized (mLock) {
                            if (mMuxer != null) {
                                long writePts = 0;
                                // The PTS is wall-clock time since mStartTime minus the paused
                                // time, in microseconds, not the codec's own timestamp.
                                bufferInfo.presentationTimeUs = (System.currentTimeMillis() - mStartTime - pausedDurationUs) * 1000;
                                // Example: 10500 ms after mStartTime with 500 paused gives
                                // 10,000,000.
                                writePts = bufferInfo.presentationTimeUs;

                                // Buffers whose PTS does not exceed the previous one are dropped,
                                // e.g. two buffers in the same millisecond.
                                if (lastPtsUs < writePts) {
									byte[] outData = null;
									if (bufferInfo.size > 0) {
										outData = new byte[bufferInfo.size];
										buffer.get(outData,
													bufferInfo.offset,
													bufferInfo.size);
										buffer.clear();
									}

									if (outData != null) {
										if (!isVideo)
											streamID = 2; //AAC
										mMuxer.writeEncodedData(streamID, writePts,
																outData, outData.length,
																writeFlag);
										// The first audio config write sets mAudioConfigWritten
										// and wakes the video thread waiting on mLock.
										if (!isVideo && writeFlag == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
											mAudioConfigWritten = true;
											mLock.notify();
										}
									}
                                }
                                // Updated even when the buffer had no data.
                                lastPtsUs = writePts;
                            }//end if mMuxer != null
                        }
                    }//end if doMuxer
					
					// Every dequeued buffer goes back to the codec, whether written or not.
					codec.releaseOutputBuffer(outputIndex, false);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Refreshes the cached array so later indexes point at the codec's current
					// output buffers.
					outputBuffers = codec.getOutputBuffers();
				}
            }
        }

        protected void releaseCodec() {
            // Held so that feedInput cannot use the codec while it is being released.
            synchronized (codecLock) {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }

        }

        @Override
        public void run() {
            // Only the audio encoder drops to minimum priority.
            if (!isVideo) {
                setPriority(MIN_PRIORITY);
                Log.d(TAG, "setPriority for audio encoder!!");
            }
            initCodec();

            while (!mReqStop) {
                synchronized (this) {
                    if (paused) {
                        try {
                            // The pause is measured in wall-clock milliseconds and added to
                            // pausedDurationUs.
                            long pauseStartTime = System.currentTimeMillis();
                            wait();
                            pausedDurationUs += System.currentTimeMillis() - pauseStartTime;
                        } catch (InterruptedException e) {
                            Log.d(TAG, "codec pause error:" + e);
                        }
                    }
                }
                // Reached after each wake-up as well, since wait happens only while paused.
                drainOutput();
            }
            // Releases the codec on this thread once the loop ends.
            releaseCodec();
        }
    }

    /**
     * Starts the muxer, then the encoders, then the sources, so consumers are running before
     * producers feed them. Call after prepare.
     */
    public void start() {
        // Start all the threads.
        if (mMuxer != null) {
            mMuxer.start();
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.start();
        }
        if (mVideoSrcThread != null) {
            mVideoSrcThread.start();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.start();
        }
        if (mAudioSrcThread != null) {
            mAudioSrcThread.start();
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Every loop checks this flag; the threads are woken below so they see it.
        mReqStop = true;
        if (mVideoEncoder != null) {
            mVideoEncoder.resumeEncoding();
            // the customed video source waits for its next packet on the thread's own monitor
            synchronized (mVideoEncoder) {
                mVideoEncoder.notify();
            }
            // Only the references are dropped; each thread ends on its own once it sees mReqStop.
            mVideoEncoder = null;
        } //end if mVideoEncoder != null
        if (mAudioEncoder != null) {
            mAudioEncoder.resumeEncoding();
            mAudioEncoder = null;
        }
        if (mAudioSrcThread != null) {
            mAudioSrcThread.resumeSource();
            mAudioSrcThread = null;
        }
		
        // Muxer shutdown runs on a new thread so stop returns at once; it takes mLock, so it waits
        // for any write in progress.
        new Thread() {
            @Override
            public void run() {
            	int errCode = 0;
                synchronized (mLock) {
                    if (mMuxer != null) {
                        mMuxer.stop();
                        mMuxer = null;
                    }

					if (mTempPath != null) {
						File file = new File(mTempPath);
						if (file.exists()) {
							// Example: a 50000-byte temp file is deleted and onStop gets -5; a
							// 200000-byte file with data written is renamed to mUrl.
							if (mHasWrittenData && file.length() > MIN_VALID_FILE_SIZE) {
								file.renameTo(new File(mUrl));
							} else {
								Log.d(TAG, "delete file size:" + file.length() + ",mUrl:" + mUrl + " without video data!");
								file.delete();
								errCode = -5;
							}
						}
					}
			
                    if (mListener != null) {
                    	// Reports 0 or -5, and whether scaled recording was used.
                    	mListener.onStop(errCode, mRecordScale != 0);
                    }
					
                    // Wakes a video thread that is still waiting on mLock for the audio config.
                    mLock.notify();
                    Log.d(TAG, "thread muxer stop" );
                }
            }
        }.start();
    }

    /**
     * Maps muxer events to listener calls: -1 to onError, 1 to onStart, 2 to onStop, 3 to onInfo;
     * other events are ignored. isFromScreen is true whenever the record scale is non-zero.
     */
    @Override
    public void onEvent(int event, int arg1, int arg2, String info) {
        boolean isFromScreen = mRecordScale != 0;
        switch(event) {
            case -1:
            	if (null != mListener) {
            		mListener.onError(info, isFromScreen);
            	}
            	break;
			case 1:
				if (null != mListener) {
            		mListener.onStart(0, isFromScreen);
            	}
				break;
            case 2:
            	if (null != mListener) {
            		mListener.onStop(0, isFromScreen);
            	}
            	break;
            case 3:
            	if (null != mListener) {
            		mListener.onInfo(info, isFromScreen);
            	}
            	break;
            default:
            	break;
        }
    }	
    
}
