// Stand-in for the native libraries "ffmpeg"/"vpaimedia" behind
// com.pelvevan.vpailib.mediarecorder.MediaProcess, as a Robolectric shadow of its static initializer and
// native methods; the work is handed on to Debian's ffmpeg. The contract:
//   create(mode)                 CONVERT (1) makes a clip, THUMBNAIL (2) grabs one frame.
//   setInputFile(path)           0, or -1 when it is not a file.   setOutFile(path): the clip file.
//   setOutClip(startMs, durMs)   the range; durMs <= 0 means to the end. A thumbnail is taken at startMs.
//   setOutResolution(w, h)       the clip's video size (0 keeps the source size).
//   setThumbnailInfo(w, h)       the thumbnail size (0 uses setOutResolution, else the source size).
//   setOutAudio(keep, fmt, rate, chn)  keep: keep the source's audio; fmt non-null: raw PCM in ffmpeg
//                                sample format fmt (e.g. "s16le") at rate Hz with chn channels comes
//                                through writeInput and is mixed in (or is the only audio when !keep).
//   writeInput(data, size, end)  appends PCM; returns size.
//   start()                      blocks until done: 0, or -1 on failure or stop(). CONVERT reports
//                                MSG_CONVERT_PROGRESS with the percentage; THUMBNAIL reports MSG_THUMBNAIL
//                                with arg1 0, arg2 = height << 16 | width and the ARGB pixels.
//   stop()                       ends a running start().   destroy(): stop() and forget the PCM.
package standin.shadows;

import com.pelvevan.vpailib.mediarecorder.MediaProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = MediaProcess.class, isInAndroidSdk = false)
public class ShadowMediaProcess {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    @RealObject
    private MediaProcess realObject;

    private int mode;
    private String input;
    private String output;
    private int clipStartMs;
    private int clipDurationMs;
    private int outWidth;
    private int outHeight;
    private int thumbWidth;
    private int thumbHeight;
    private boolean keepAudio = true;
    private String pcmFormat;
    private int pcmRate;
    private int pcmChannels;
    private File pcmFile;
    private OutputStream pcmOut;
    private volatile boolean stopped;
    private final Ffmpeg ffmpeg = new Ffmpeg();

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void create(int mediaProcess) {
        mode = mediaProcess;
    }

    @Implementation
    protected void destroy() {
        stop();
        closePcm();
        if (pcmFile != null) {
            pcmFile.delete();
            pcmFile = null;
        }
    }

    @Implementation
    protected int setInputFile(String filePath) {
        input = filePath;
        return filePath != null && new File(filePath).isFile() ? 0 : -1;
    }

    @Implementation
    protected int setOutFile(String filePath) {
        output = filePath;
        return 0;
    }

    @Implementation
    protected int setThumbnailInfo(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        return 0;
    }

    @Implementation
    protected int setOutResolution(int width, int height) {
        outWidth = width;
        outHeight = height;
        return 0;
    }

    @Implementation
    protected int setOutAudio(boolean enable, String sampFmt, int sampRate, int chn) {
        keepAudio = enable;
        pcmFormat = sampFmt;
        pcmRate = sampRate;
        pcmChannels = chn;
        return 0;
    }

    @Implementation
    protected int setOutClip(int start, int duration) {
        clipStartMs = Math.max(start, 0);
        clipDurationMs = duration;
        return 0;
    }

    @Implementation
    protected int writeInput(byte[] data, int size, int end) {
        try {
            if (pcmOut == null) {
                pcmFile = File.createTempFile("mediaprocess", ".pcm");
                pcmOut = new FileOutputStream(pcmFile);
            }
            pcmOut.write(data, 0, size);
            if (end != 0) {
                closePcm();
            }
            return size;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int start() {
        stopped = false;
        if (input == null || !new File(input).isFile()) {
            return -1;
        }
        return mode == MediaProcess.THUMBNAIL ? thumbnail() : convert();
    }

    @Implementation
    protected int stop() {
        stopped = true;
        ffmpeg.cancel();
        return 0;
    }

    private int convert() {
        if (output == null) {
            return -1;
        }
        closePcm();
        boolean pcm = pcmFormat != null && pcmFile != null;
        List<String> args = new ArrayList<>();
        args.addAll(Arrays.asList("-ss", seconds(clipStartMs), "-i", input));
        if (pcm) {
            args.addAll(Arrays.asList("-f", pcmFormat, "-ar", Integer.toString(pcmRate), "-ac",
                    Integer.toString(pcmChannels), "-i", pcmFile.getPath()));
        }
        String video = outWidth > 0 && outHeight > 0 ? "[0:v:0]scale=" + outWidth + ":" + outHeight + "[v]" : null;
        String audio = null;
        if (pcm && keepAudio) {
            audio = "[0:a:0][1:a:0]amix=inputs=2:duration=first[a]";
        } else if (pcm) {
            audio = "[1:a:0]apad[a]";
        }
        if (video != null || audio != null) {
            args.add("-filter_complex");
            args.add(video != null && audio != null ? video + ";" + audio : video != null ? video : audio);
        }
        args.addAll(Arrays.asList("-map", video != null ? "[v]" : "0:v:0"));
        if (audio != null) {
            args.addAll(Arrays.asList("-map", "[a]", "-shortest"));
        } else if (keepAudio) {
            args.addAll(Arrays.asList("-map", "0:a:0?"));
        }
        if (clipDurationMs > 0) {
            args.addAll(Arrays.asList("-t", seconds(clipDurationMs)));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac", output));

        final double[] totalSeconds = {clipDurationMs > 0 ? clipDurationMs / 1000.0 : 0};
        final int[] reported = {-1};
        int status = ffmpeg.run(args, null, new Ffmpeg.LineListener() {
            @Override
            public void onLine(String line) {
                Matcher m = DURATION.matcher(line);
                if (totalSeconds[0] <= 0 && m.find()) {
                    totalSeconds[0] = toSeconds(m) - clipStartMs / 1000.0;
                }
                m = TIME.matcher(line);
                if (totalSeconds[0] > 0 && m.find()) {
                    int percent = (int) Math.min(99, toSeconds(m) * 100 / totalSeconds[0]);
                    if (percent > reported[0]) {
                        reported[0] = percent;
                        realObject.nativeCallback(MediaProcess.MSG_CONVERT_PROGRESS, percent, 0, null);
                    }
                }
            }
        });
        if (status != 0 || stopped || !new File(output).isFile()) {
            android.util.Log.e("MediaProcess", "ffmpeg failed (" + status + "): " + ffmpeg.tail());
            return -1;
        }
        realObject.nativeCallback(MediaProcess.MSG_CONVERT_PROGRESS, 100, 0, null);
        return 0;
    }

    private int thumbnail() {
        int w = thumbWidth > 0 ? thumbWidth : outWidth;
        int h = thumbWidth > 0 ? thumbHeight : outHeight;
        List<String> args = new ArrayList<>(Arrays.asList("-ss", seconds(clipStartMs), "-i", input, "-frames:v", "1"));
        if (w > 0 && h > 0) {
            args.addAll(Arrays.asList("-vf", "scale=" + w + ":" + h));
        }
        args.addAll(Arrays.asList("-f", "image2pipe", "-vcodec", "ppm", "pipe:1"));
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        int status = ffmpeg.run(args, ppm, null);
        int[] size = new int[2];
        int[] pixels = status == 0 && !stopped ? ppmToArgb(ppm.toByteArray(), size) : null;
        if (pixels == null) {
            android.util.Log.e("MediaProcess", "no thumbnail (" + status + "): " + ffmpeg.tail());
            return -1;
        }
        realObject.nativeCallback(MediaProcess.MSG_THUMBNAIL, 0, size[1] << 16 | size[0], pixels);
        return 0;
    }

    /** The pixels of a binary PPM (P6, maxval 255) as packed ARGB; size gets width and height. */
    static int[] ppmToArgb(byte[] ppm, int[] size) {
        int[] header = new int[3];
        int pos = 2;
        if (ppm.length < 2 || ppm[0] != 'P' || ppm[1] != '6') {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            while (pos < ppm.length && Character.isWhitespace(ppm[pos])) {
                pos++;
            }
            int value = 0;
            while (pos < ppm.length && Character.isDigit(ppm[pos])) {
                value = value * 10 + (ppm[pos++] - '0');
            }
            header[i] = value;
        }
        pos++;
        int width = header[0];
        int height = header[1];
        if (width <= 0 || height <= 0 || header[2] != 255 || ppm.length - pos < width * height * 3) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++, pos += 3) {
            argb[i] = 0xff000000 | (ppm[pos] & 0xff) << 16 | (ppm[pos + 1] & 0xff) << 8 | (ppm[pos + 2] & 0xff);
        }
        size[0] = width;
        size[1] = height;
        return argb;
    }

    private void closePcm() {
        if (pcmOut != null) {
            try {
                pcmOut.close();
            } catch (IOException ignored) {
                // nothing more to write
            }
            pcmOut = null;
        }
    }

    private static String seconds(int ms) {
        return String.format(Locale.ROOT, "%.3f", ms / 1000.0);
    }

    private static double toSeconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
