/*
 * Wraps a native media processor for two jobs, chosen by the type given to the constructor:
 * cutting a clip and grabbing a thumbnail. The setters pass straight through, except the audio
 * settings, which are held back when a music file is given. start() first feeds the music as
 * 16-bit PCM, read raw from a PCM WAV file or decoded by the platform codec, and only then runs
 * the processor, which blocks until it is done. stop() may come from another thread and ends both
 * the feeding and the processing.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.pelvevan.vpailib.mediarecorder.MediaProcess;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Thin wrapper over the native MediaProcess: type 1 makes a clip (trim, scale, keep or drop the
 * video's audio, mix in music), type 2 grabs a thumbnail. Times are in milliseconds. The music is
 * decoded here to 16-bit PCM and fed to the processor, which mixes it in.
 */
public class MediaProcessApi implements MediaProcess.ProcessListener {
    private static final String TAG = "Vpai_MediaProcessApi";
    public static final int TYPE_CONVERT = MediaProcess.CONVERT;
    public static final int TYPE_THUMBNAIL = MediaProcess.THUMBNAIL;

    public interface MediaProcessApiListener {
        /** msgType 1: progress in percent (arg1); 2: a thumbnail (bitmap). Called on the main thread. */
        void onMediaProcessCallback(int msgType, int arg1, Bitmap bitmap);
    }

    private final MediaProcess mProcess;
    private MediaProcessApiListener mListener;
    private boolean mKeepAudio = true;
    private String mMixFile;
    private int mMixStart;
    private int mMixEnd;
    /**
     * Volatile because stop() is called from another thread while start() blocks in the feed
     * loops, which poll this flag.
     */
    private volatile boolean mStopped;

    public MediaProcessApi(int type) {
        mProcess = new MediaProcess(type);
        mProcess.setListener(this);
    }

    public void setMediaProcessApiListener(MediaProcessApiListener listener) {
        mListener = listener;
    }

    public int setInputFile(String path) {
        return mProcess.setInputFile(path);
    }

    public int setOutFile(String path) {
        return mProcess.setOutFile(path);
    }

    public int setOutResolution(int width, int height) {
        return mProcess.setOutResolution(width, height);
    }

    /** The thumbnail is taken at timeMs; one frame is all the processor gives. */
    public int setThumbnailInfo(int timeMs, int count) {
        // The processor gets a zero-length clip at timeMs, so it yields one frame whatever count
        // asks for.
        return mProcess.setOutClip(timeMs, 0);
    }

    /** The clip runs from startMs to endMs. */
    public int setOutClip(int startMs, int endMs) {
        // The processor takes a start and a length, so 2000..5000 becomes (2000, 3000).
        return mProcess.setOutClip(startMs, endMs - startMs);
    }

    /**
     * keep: keep the video's own audio. mixFile (or null): music mixed in, from mixStartMs to
     * mixEndMs (0 or less: to its end).
     */
    public int setOutAudio(boolean keep, String mixFile, int mixStartMs, int mixEndMs) {
        mKeepAudio = keep;
        mMixFile = mixFile;
        mMixStart = mixStartMs;
        mMixEnd = mixEndMs;
        // With music, the processor's audio setup waits until the music's rate and channels are
        // known, inside feedWav or feedDecoded. Until then 0 is returned.
        return mMixFile == null ? mProcess.setOutAudio(keep, null, 0, 0) : 0;
    }

    /** Blocks until done: 0, or -1 on failure or stop(). */
    public int start() {
        // Cleared here so a stop() from an earlier run doesn't cancel this one.
        mStopped = false;
        if (mMixFile != null && feedMusic() != 0) {
            Log.e(TAG, "can't read the music " + mMixFile);
            return -1;
        }
        // A stop() during the music feed also skips the processing run itself.
        return mStopped ? -1 : mProcess.start();
    }

    public void stop() {
        mStopped = true;
        mProcess.stop();
    }

    public void destroy() {
        mProcess.destroy();
    }

    @Override
    public void MediaProcessCallback(int msg, int arg1, Bitmap bitmap) {
        // Read once into a local so a listener cleared between the check and the call can't give a
        // null call.
        MediaProcessApiListener listener = mListener;
        if (listener != null) {
            listener.onMediaProcessCallback(msg, arg1, bitmap);
        }
    }

    /** A PCM WAV file is read as it is; anything else goes through the platform's decoder. */
    private int feedMusic() {
        try {
            int ret = feedWav();
            // 1 means the file isn't a usable PCM WAV, so the codec path is tried instead; 0 and
            // -1 are final.
            return ret != 1 ? ret : feedDecoded();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "music: " + e);
            return -1;
        }
    }

    /** 1 when the file is no 16-bit PCM WAV. */
    private int feedWav() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(mMixFile, "r")) {
            byte[] head = new byte[12];
            // A RIFF header is 12 bytes: "RIFF", a size, and "WAVE".
            if (in.read(head) != 12 || !"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                return 1;
            }
            int rate = 0, channels = 0, bits = 0;
            byte[] chunk = new byte[8];
            while (in.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Masked so sizes of 2 GB or more aren't read as negative.
                long size = le(chunk, 4) & 0xffffffffL;
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    // Format tag 1 is uncompressed PCM; any other WAV goes to the decoder.
                    if (le16(fmt, 0) != 1) {
                        return 1;
                    }
                    channels = le16(fmt, 2);
                    rate = le(fmt, 4);
                    bits = le16(fmt, 14);
                    // Skips any fmt bytes past the 16 read, plus the pad byte of an odd chunk,
                    // e.g. size 18 skips 2 more.
                    in.seek(in.getFilePointer() + size - 16 + (size & 1));
                } else if ("data".equals(id)) {
                    // A data chunk before any fmt chunk leaves bits at 0 and falls back too.
                    if (bits != 16 || channels <= 0) {
                        return 1;
                    }
                    int frame = 2 * channels;
                    // Sample count is taken before multiplying by the frame, so the offset stays
                    // frame-aligned: 1500 ms at 44100 Hz stereo gives 66150 × 4 = 264600 bytes.
                    long from = (long) mMixStart * rate / 1000 * frame;
                    // Capped at the chunk size, so an end past the music's length reads to its
                    // end.
                    long to = mMixEnd > 0 ? Math.min(size, (long) mMixEnd * rate / 1000 * frame) : size;
                    mProcess.setOutAudio(mKeepAudio, "s16le", rate, channels);
                    // A start past the data skips the whole chunk; to - from is then not positive
                    // and nothing is written.
                    in.seek(in.getFilePointer() + Math.min(from, size));
                    byte[] buf = new byte[8192];
                    for (long left = to - from; left > 0 && !mStopped; ) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n <= 0) {
                            break;
                        }
                        left -= n;
                        mProcess.writeInput(buf, n, 0);
                    }
                    // After the loop ends for any reason, a zero-length write with flag 1 is sent.
                    mProcess.writeInput(buf, 0, 1);
                    return 0;
                } else {
                    // RIFF chunks are padded to an even length, so a 7-byte chunk skips 8.
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            // Reached when the file ends with no data chunk.
            return 1;
        }
    }

    /** Decodes the first audio track between the music times to 16-bit PCM. */
    private int feedDecoded() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(mMixFile);
            MediaFormat format = null;
            // Takes the first track whose MIME type starts with "audio/". The loop stops once it
            // is found.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                return -1;
            }
            // Seeking to the sync sample at or before the start can decode earlier audio. The time
            // filter on output drops it.
            extractor.seekTo(mMixStart * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long endUs = mMixEnd > 0 ? mMixEnd * 1000L : Long.MAX_VALUE;
            boolean inputDone = false, configured = false;
            byte[] pcm = new byte[0];
            while (!mStopped) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // Input ends when the extractor runs dry (n < 0) or the sample just read
                        // lies past the end. That last buffer carries the end-of-stream flag.
                        inputDone = n < 0 || extractor.getSampleTime() > endUs;
                        // n is -1 at the end of the file, so an empty buffer is queued then.
                        codec.queueInputBuffer(in, 0, Math.max(n, 0), Math.max(extractor.getSampleTime(), 0),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // Negative results (no buffer yet, format or buffer changes) just loop, so input
                // keeps being fed.
                if (out < 0) {
                    continue;
                }
                // The first real output buffer sets up the processor with the decoded rate and
                // channels. These can differ from the container's.
                if (!configured) {
                    MediaFormat f = codec.getOutputFormat();
                    mProcess.setOutAudio(mKeepAudio, "s16le", f.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    configured = true;
                }
                ByteBuffer buffer = codec.getOutputBuffer(out);
                if (info.size > 0 && info.presentationTimeUs >= mMixStart * 1000L && info.presentationTimeUs <= endUs) {
                    // The buffer only grows, so it is reused across outputs of equal or smaller
                    // size.
                    if (pcm.length < info.size) {
                        pcm = new byte[info.size];
                    }
                    // Positions the buffer at its offset so the copy starts at the valid data.
                    buffer.position(info.offset);
                    buffer.get(pcm, 0, info.size);
                    mProcess.writeInput(pcm, info.size, 0);
                }
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            // The zero-length write with flag 1 is sent even after stop() or an empty decode.
            mProcess.writeInput(pcm, 0, 1);
            // -1 when no output ever came, so the processor's audio was never set up.
            return configured ? 0 : -1;
        } finally {
            // Released on every path, including exceptions, which feedMusic turns into -1.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    private static int le(byte[] b, int off) {
        // Builds a 32-bit little-endian value from two 16-bit halves.
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    private static int le16(byte[] b, int off) {
        // Bytes 0x44, 0xAC give 0xAC44 = 44100.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }
}
