// Stand-in for the platform's AAC encoder (MediaCodec "audio/mp4a-latm"), which Robolectric's MediaCodec
// only passes through: the PCM it is given goes to Debian's ffmpeg, which encodes it to AAC-LC at the
// configured sample rate, channels and bit rate. As a real encoder does, its first output is the
// AudioSpecificConfig, flagged BUFFER_FLAG_CODEC_CONFIG, then each output holds one raw AAC frame, the
// next one ffmpeg has ready (none while it has none, the encoder's delay). Every other codec stays
// Robolectric's.
package standin.shadows;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(MediaCodec.class)
public class ShadowAacEncoder extends ShadowMediaCodec {
    private boolean aac;
    private boolean configNext = true;
    private int channels = 2;
    private int frequencyIndex = 3;
    private final Ffmpeg ffmpeg = new Ffmpeg();
    private OutputStream pcm;
    // ffmpeg's output: ADTS frames
    private final ByteArrayOutputStream adts = new ByteArrayOutputStream();

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        aac = encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name);
        if (aac) {
            // one frame's PCM (1024 stereo 16-bit samples) per input buffer
            addEncoder(name, new CodecConfig(4096, 8192, new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    try {
                        if (pcm != null) {
                            pcm.write(data);
                            pcm.flush();
                        }
                    } catch (IOException e) {
                        // ffmpeg has ended: no more frames
                    }
                    if (configNext) {
                        out.put(config());
                    } else {
                        nextFrame(out);
                    }
                    configNext = false;
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
                    frequencyIndex = ShadowMediaMuxer.frequencyIndex(rate, frequencyIndex);
                    // KEY_AAC_PROFILE is not read, so the output is always AAC-LC. The platform
                    // encoder also gives the HE-AAC profiles it is asked for.
                    pcm = ffmpeg.start(Arrays.asList("-f", "s16le", "-ar", Integer.toString(rate), "-ac",
                            Integer.toString(channels), "-i", "pipe:0", "-c:a", "aac", "-b:a",
                            Integer.toString(format.getInteger(MediaFormat.KEY_BIT_RATE, 64000)),
                            "-flush_packets", "1", "-f", "adts", "pipe:1"), adts, status -> { });
                }
            }));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs,
                aac && configNext ? flags | MediaCodec.BUFFER_FLAG_CODEC_CONFIG : flags);
    }

    /** AudioSpecificConfig: AAC-LC (2), the sampling frequency index, the channel configuration. */
    private byte[] config() {
        int v = (2 << 11) | (frequencyIndex << 7) | (channels << 3);
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    /** Moves the first whole ADTS frame ffmpeg has written, less its header, to out. */
    private void nextFrame(ByteBuffer out) {
        synchronized (adts) {
            byte[] a = adts.toByteArray();
            int length = a.length < 7 ? Integer.MAX_VALUE : (a[3] & 0x03) << 11 | (a[4] & 0xff) << 3 | (a[5] & 0xff) >> 5;
            if (length <= a.length) {
                int header = (a[1] & 0x01) == 0 ? 9 : 7;
                out.put(a, header, length - header);
                adts.reset();
                adts.write(a, length, a.length - length);
            }
        }
    }

    /** MediaCodec.release: ffmpeg's input ends. */
    @Implementation
    protected void native_release() {
        try {
            if (pcm != null) {
                pcm.close();
            }
        } catch (IOException ignored) {
            // ffmpeg has ended
        }
    }
}
