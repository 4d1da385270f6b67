// Stand-in for the native libraries "ffmpeg"/"vpaimedia" behind com.pelvevan.vpailib.mediarecorder.MediaMuxer,
// as a Robolectric shadow of its static initializer and native methods; the muxing is handed on to Debian's
// ffmpeg, which is fed an MPEG-TS of the units as they arrive and writes the output (a file or a URL). The
// contract:
//   MuxerInit(type)             a handle; type TS (0), MP4 (1) or FLV (2) is the output format.
//   MuxerConfigVideo / MuxerConfigAudio(.., sample, chn)  the streams.
//   MuxerStart                  starts ffmpeg, reports MEDIA_MUXER_STARTED and returns 0 (-1 when ffmpeg
//                               can't start).
//   MuxerWriteEncodedData       type 1: H.264 Annex-B units (the codec-config unit included); type 2: AAC
//                               frames, the first with BUFFER_FLAG_CODEC_CONFIG being the AudioSpecificConfig;
//                               time their presentation time in microseconds.
//   MuxerStop                   blocks while ffmpeg writes the rest to the output.
//   An ffmpeg that fails (say the server can't be reached) reports MEDIA_MUXER_ERROR with its last lines.
//   MuxerRelease                ends an ffmpeg still running.
package standin.shadows;

import com.pelvevan.vpailib.mediarecorder.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = MediaMuxer.class, isInAndroidSdk = false)
public class ShadowMediaMuxer {
    private static final AtomicLong handles = new AtomicLong();
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    // MPEG-TS packet ids: the program map, the video and the audio stream
    private static final int PMT = 0x20, VIDEO = 0x21, AUDIO = 0x22;

    @RealObject
    private MediaMuxer realObject;

    private int outType;
    private String output;
    private boolean hasVideo;
    private boolean hasAudio;
    // ADTS fields: AAC object type, sampling frequency index, channel configuration
    private int aacObjectType = 2;
    private int aacFrequencyIndex = 4;
    private int aacChannels = 2;
    private byte[] videoConfig;
    private final int[] continuity = new int[AUDIO + 1];
    private Ffmpeg ffmpeg;
    private OutputStream ts;
    private final CountDownLatch ended = new CountDownLatch(1);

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
    }

    @Implementation
    protected void MuxerConfigAudio(long handle, int inMode, int sample, int chn) {
        hasAudio = true;
        aacFrequencyIndex = frequencyIndex(sample, aacFrequencyIndex);
        if (chn > 0) {
            aacChannels = chn;
        }
    }

    @Implementation
    protected synchronized int MuxerStart(long handle) {
        // the output opens once half a second of the input is seen (the default waits 5 s)
        List<String> args = new ArrayList<>(Arrays.asList("-analyzeduration", "500000", "-f", "mpegts", "-i", "pipe:0", "-c", "copy"));
        if (outType != MediaMuxer.MUXER_OUT_TYPE_TS && hasAudio) {
            args.addAll(Arrays.asList("-bsf:a", "aac_adtstoasc"));
        }
        args.addAll(Arrays.asList("-f", outType == MediaMuxer.MUXER_OUT_TYPE_MP4 ? "mp4"
                : outType == MediaMuxer.MUXER_OUT_TYPE_FLV ? "flv" : "mpegts", String.valueOf(output)));
        final Ffmpeg f = ffmpeg = new Ffmpeg();
        ts = f.start(args, null, status -> {
            if (status != 0) {
                realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_ERROR, status, 0, f.tail());
            }
            ended.countDown();
        });
        if (ts == null) {
            return -1;
        }
        // the program association table (program 1's map at PMT), then the map: no PCR, the streams
        List<Integer> map = new ArrayList<>(Arrays.asList(0x02, 0xb0, 0, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xff, 0xff, 0xf0, 0x00));
        if (hasVideo) {
            map.addAll(Arrays.asList(0x1b, 0xe0, VIDEO, 0xf0, 0x00));
        }
        if (hasAudio) {
            map.addAll(Arrays.asList(0x0f, 0xe0, AUDIO, 0xf0, 0x00));
        }
        map.set(2, map.size() + 1);
        try {
            packets(0, section(Arrays.asList(0x00, 0xb0, 13, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xe0, PMT)));
            packets(PMT, section(map));
            ts.flush();
        } catch (IOException e) {
            ts = null; // ffmpeg has ended: its end reports why
        }
        realObject.nativeCallback(MediaMuxer.MEDIA_MUXER_STARTED, 0, 0, null);
        return 0;
    }

    @Implementation
    protected synchronized void MuxerWriteEncodedData(long handle, int type, long time, byte[] buf, int size, int flags) {
        if (ts == null) {
            return;
        }
        byte[] data = Arrays.copyOf(buf, size);
        try {
            if (type == MediaMuxer.MUXER_DATA_TYPE_VIDEO && hasVideo) {
                if ((flags & MediaMuxer.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    videoConfig = data;
                    return;
                }
                // each key frame carries the parameter sets, for a viewer that joins later
                pes(VIDEO, 0xe0, time * 9 / 100, (flags & MediaMuxer.BUFFER_FLAG_KEY_FRAME) != 0 && videoConfig != null
                        ? concat(videoConfig, data) : data);
            } else if (type == MediaMuxer.MUXER_DATA_TYPE_AUDIO && hasAudio) {
                if ((flags & MediaMuxer.BUFFER_FLAG_CODEC_CONFIG) != 0 && size >= 2) {
                    aacObjectType = (buf[0] & 0xff) >> 3;
                    aacFrequencyIndex = ((buf[0] & 0x07) << 1) | ((buf[1] & 0xff) >> 7);
                    aacChannels = (buf[1] >> 3) & 0x0f;
                    return;
                }
                pes(AUDIO, 0xc0, time * 9 / 100, concat(adtsHeader(size), data));
            }
            ts.flush();
        } catch (IOException e) {
            ts = null; // ffmpeg has ended: its end reports why
        }
    }

    @Implementation
    protected synchronized void MuxerStop(long handle) {
        if (ts != null) {
            try {
                ts.close();
            } catch (IOException ignored) {
                // ffmpeg has ended: its end reports why
            }
            ts = null;
        }
        try {
            if (ffmpeg != null) {
                ended.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected synchronized void MuxerRelease(long handle) {
        if (ffmpeg != null) {
            ffmpeg.cancel();
        }
    }

    /** A PES packet of one unit with its presentation time (90 kHz), cut into transport packets. */
    private void pes(int pid, int streamId, long pts, byte[] data) throws IOException {
        int length = data.length + 8 > 0xffff ? 0 : data.length + 8;
        packets(pid, concat(new byte[] {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0e), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14) & 0xfe),
                (byte) (pts >> 7), (byte) (0x01 | (pts << 1) & 0xfe)}, data));
    }

    /** 188-byte transport packets of a payload, the last one filled out by adaptation-field stuffing. */
    private void packets(int pid, byte[] payload) throws IOException {
        for (int at = 0; at < payload.length; ) {
            int n = Math.min(184, payload.length - at);
            byte[] p = new byte[188];
            Arrays.fill(p, (byte) 0xff);
            p[0] = 0x47;
            p[1] = (byte) ((at == 0 ? 0x40 : 0) | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) ((n < 184 ? 0x30 : 0x10) | continuity[pid]++ & 0x0f);
            if (n < 184) {
                p[4] = (byte) (183 - n);
                if (n < 183) {
                    p[5] = 0;
                }
            }
            System.arraycopy(payload, at, p, 188 - n, n);
            ts.write(p);
            at += n;
        }
    }

    /** A table section after its pointer field, with its CRC-32/MPEG-2. */
    private static byte[] section(List<Integer> bytes) {
        byte[] s = new byte[bytes.size() + 5];
        int crc = -1;
        for (int i = 0; i < bytes.size(); i++) {
            s[i + 1] = (byte) (int) bytes.get(i);
            crc ^= (bytes.get(i) & 0xff) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            s[bytes.size() + 1 + i] = (byte) (crc >> (24 - 8 * i));
        }
        return s;
    }

    /** The AAC sampling frequency index of a sample rate (otherwise when it has none). */
    static int frequencyIndex(int rate, int otherwise) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == rate) {
                return i;
            }
        }
        return otherwise;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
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
}
