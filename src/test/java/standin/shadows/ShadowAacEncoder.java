// Stand-in for the platform's AAC encoder (MediaCodec "audio/mp4a-latm"), which Robolectric's MediaCodec
// only passes through: as a real encoder does, its first output is the AudioSpecificConfig, flagged
// BUFFER_FLAG_CODEC_CONFIG, then one silent AAC-LC frame for each PCM buffer it is given. Every other
// codec stays Robolectric's.
package standin.shadows;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowAacEncoder extends ShadowMediaCodec {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private boolean aac;
    private boolean configNext = true;
    private int channels = 2;
    private int frequencyIndex = 3;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        aac = encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name);
        if (aac) {
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(configNext ? config() : silentFrame());
                    configNext = false;
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
                    for (int i = 0; i < SAMPLE_RATES.length; i++) {
                        if (SAMPLE_RATES[i] == rate) {
                            frequencyIndex = i;
                        }
                    }
                }
            });
        }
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

    /** One raw data block of silence: an SCE (mono) or CPE (stereo) with no spectral data, then END. */
    private byte[] silentFrame() {
        long bits = 0;
        int n = 0;
        bits = (bits << 3) | (channels == 1 ? 0 : 1); // id_syn_ele
        bits <<= 4; // element_instance_tag
        n += 7;
        if (channels != 1) {
            bits <<= 1; // common_window
            n += 1;
        }
        for (int ch = 0; ch < (channels == 1 ? 1 : 2); ch++) {
            // global_gain 100; ics_info all zero (11 bits); no pulse, tns or gain control data
            bits = (bits << 22) | (100L << 14);
            n += 22;
        }
        bits = (bits << 3) | 7; // END
        n += 3;
        int bytes = (n + 7) / 8;
        bits <<= bytes * 8 - n;
        byte[] frame = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            frame[i] = (byte) (bits >> (8 * (bytes - 1 - i)));
        }
        return frame;
    }
}
