// Stand-in for the native libraries "ffmpeg"/"vpaimedia" behind com.pelvevan.vpailib.mediarecorder.MediaMuxer,
// as a Robolectric shadow of its static initializer and native methods; the muxing is handed on to Debian's
// ffmpeg. The contract:
//   MuxerInit(type)             a handle; type TS (0), MP4 (1) or FLV (2) is the output format.
//   MuxerConfigVideo(.., fps, ..) / MuxerConfigAudio(.., sample, chn)  the streams (fps sets video timing).
//   MuxerStart                  reports MEDIA_MUXER_STARTED and returns 0.
//   MuxerWriteEncodedData       type 1: H.264 Annex-B units (the codec-config unit included); type 2: AAC
//                               frames, the first with BUFFER_FLAG_CODEC_CONFIG being the AudioSpecificConfig.
//   MuxerStop                   blocks while ffmpeg writes what was received to the output (a file or a URL);
//                               a failure reports MEDIA_MUXER_ERROR with ffmpeg's last lines.
//   MuxerRelease                forgets the received data.
package standin.shadows;

import com.pelvevan.vpailib.mediarecorder.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = MediaMuxer.class, isInAndroidSdk = false)
public class ShadowMediaMuxer {
    private static final AtomicLong handles = new AtomicLong();
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    @RealObject
    private MediaMuxer realObject;

    private int outType;
    private String output;
    private int fps = 25;
    private boolean hasVideo;
    private boolean hasAudio;
    // ADTS fields: AAC object type, sampling frequency index, channel configuration
    private int aacObjectType = 2;
    private int aacFrequencyIndex = 4;
    private int aacChannels = 2;
    private File videoFile;
    private File audioFile;
    private OutputStream videoOut;
    private OutputStream audioOut;
    private boolean videoWritten;
    private boolean audioWritten;

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long MuxerInit(int outType) {
        this.outType = outType;
        return handles.incrementAndGet();
    }

    @Implementation
    protected void MuxerSetOutput(long handle, String output) {
        this.output = output;
    }

    @Implementation
    protected void MuxerConfigVideo(long handle, int inMode, int width, int height, int fps, int duration) {
        hasVideo = true;
        if (fps > 0) {
            this.fps = fps;
        }
    }

    @Implementation
    protected void MuxerConfigAudio(long handle, int inMode, int sample, int chn) {
        hasAudio = true;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sample) {
                aacFrequencyIndex = i;
            }
        }
        if (chn > 0) {
            aacChannels = chn;
        }
    }

    @Implementation
    protected synchronized int MuxerStart(long handle) {
        try {
            if (hasVideo) {
                videoFile = File.createTempFile("muxer", ".h264");
                videoOut = new BufferedOutputStream(new FileOutputStream(videoFile));
            }
            if (hasAudio) {
                audioFile = File.createTempFile("muxer", ".aac");
                audioOut = new BufferedOutputStream(new FileOutputStream(audioFile));
            }
        } catch (IOException e) {
            realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_ERROR, -1, 0, e.toString());
            return -1;
        }
        realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_STARTED, 0, 0, null);
        return 0;
    }

    @Implementation
    protected synchronized void MuxerWriteEncodedData(long handle, int type, long time, byte[] buf, int size, int flags) {
        try {
            if (type == MediaMuxer.MUXER_DATA_TYPE_VIDEO && videoOut != null) {
                videoOut.write(buf, 0, size);
                videoWritten = true;
            } else if (type == MediaMuxer.MUXER_DATA_TYPE_AUDIO && audioOut != null) {
                if ((flags & MediaMuxer.BUFFER_FLAG_CODEC_CONFIG) != 0 && size >= 2) {
                    aacObjectType = (buf[0] & 0xff) >> 3;
                    aacFrequencyIndex = ((buf[0] & 0x07) << 1) | ((buf[1] & 0xff) >> 7);
                    aacChannels = (buf[1] >> 3) & 0x0f;
                } else {
                    audioOut.write(adtsHeader(size));
                    audioOut.write(buf, 0, size);
                    audioWritten = true;
                }
            }
        } catch (IOException e) {
            realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_ERROR, -1, 0, e.toString());
        }
    }

    @Implementation
    protected synchronized void MuxerStop(long handle) {
        closeStreams();
        if (output == null || (!videoWritten && !audioWritten)) {
            return;
        }
        List<String> args = new ArrayList<>();
        if (videoWritten) {
            args.addAll(Arrays.asList("-framerate", Integer.toString(fps), "-f", "h264", "-i", videoFile.getPath()));
        }
        if (audioWritten) {
            args.addAll(Arrays.asList("-f", "aac", "-i", audioFile.getPath()));
        }
        args.addAll(Arrays.asList("-c", "copy"));
        if (outType != MediaMuxer.MUXER_OUT_TYPE_TS && audioWritten) {
            args.addAll(Arrays.asList("-bsf:a", "aac_adtstoasc"));
        }
        args.addAll(Arrays.asList("-f", outType == MediaMuxer.MUXER_OUT_TYPE_MP4 ? "mp4"
                : outType == MediaMuxer.MUXER_OUT_TYPE_FLV ? "flv" : "mpegts", output));
        Ffmpeg ffmpeg = new Ffmpeg();
        int status = ffmpeg.run(args, null, null);
        if (status != 0) {
            realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_ERROR, status, 0, ffmpeg.tail());
        }
    }

    @Implementation
    protected synchronized void MuxerRelease(long handle) {
        closeStreams();
        for (File file : new File[] {videoFile, audioFile}) {
            if (file != null) {
                file.delete();
            }
        }
        videoFile = null;
        audioFile = null;
        videoWritten = false;
        audioWritten = false;
    }

    private byte[] adtsHeader(int payload) {
        int length = payload + 7;
        int profile = aacObjectType - 1;
        return new byte[] {
                (byte) 0xff,
                (byte) 0xf1,
                (byte) (((profile & 0x03) << 6) | (aacFrequencyIndex << 2) | ((aacChannels >> 2) & 0x01)),
                (byte) (((aacChannels & 0x03) << 6) | ((length >> 11) & 0x03)),
                (byte) ((length >> 3) & 0xff),
                (byte) (((length & 0x07) << 5) | 0x1f),
                (byte) 0xfc,
        };
    }

    private void closeStreams() {
        for (OutputStream out : new OutputStream[] {videoOut, audioOut}) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing more to write
                }
            }
        }
        videoOut = null;
        audioOut = null;
    }
}
