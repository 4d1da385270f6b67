// Stand-in for the platform's MediaExtractor with the decoder of an audio file's track, which
// Robolectric's extractor does not have (it knows no file): setDataSource hands the file to Debian's
// ffmpeg, which decodes its first audio track to 16-bit stereo PCM at the track's sample rate, and the
// extractor gives that PCM as its one track, "audio/raw" as a WAV's track is. Its samples are pieces of
// 128 frames timed from the track's start; seekTo goes to the piece that holds the time. The decoder
// MediaCodec gives for "audio/raw" is Robolectric's, which passes the PCM through as the platform's raw
// decoder does, its output format the track's.
package standin.shadows;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private static final Pattern RATE = Pattern.compile("Audio: pcm_s16le, (\\d+) Hz");
    private static final int SAMPLE = 512;

    private byte[] pcm;
    private int rate;
    private boolean selected;
    private int position;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int[] rate = {0};
        Ffmpeg ffmpeg = new Ffmpeg();
        int status = ffmpeg.run(Arrays.asList("-i", path, "-map", "0:a:0", "-ac", "2", "-f", "s16le", "pipe:1"), out,
                new Ffmpeg.LineListener() {
                    @Override
                    public void onLine(String line) {
                        Matcher m = RATE.matcher(line);
                        if (m.find()) {
                            rate[0] = Integer.parseInt(m.group(1));
                        }
                    }
                });
        if (status != 0 || rate[0] == 0) {
            throw new IOException("no audio track in " + path + ": " + ffmpeg.tail());
        }
        pcm = out.toByteArray();
        this.rate = rate[0];
    }

    @Implementation
    protected int getTrackCount() {
        return pcm != null ? 1 : 0;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Any index gives this one track's format, where the platform throws
        // IllegalArgumentException for a track index it does not have.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        position = (int) Math.min(pcm.length, timeUs * rate / 1000000 * 4 / SAMPLE * SAMPLE);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || position >= pcm.length) {
            return -1;
        }
        int size = Math.min(SAMPLE, pcm.length - position);
        buffer.position(offset);
        buffer.put(pcm, position, size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && position < pcm.length ? position / 4 * 1000000L / rate : -1;
    }

    @Implementation
    protected boolean advance() {
        position += SAMPLE;
        return selected && position < pcm.length;
    }
}
