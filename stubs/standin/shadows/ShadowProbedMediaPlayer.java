// Stand-in for the platform media player's reading of its source: Robolectric's MediaPlayer plays only the
// sources a test describes (ShadowMediaPlayer.addMediaInfo) and refuses any other. Any other source (a file
// or a URL) is read by Debian's ffmpeg, as a device's player reads it: one it reads plays for its duration;
// one it can't read fails as on a device, with MEDIA_ERROR_IO, once started. Described sources stay as described.
package standin.shadows;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MediaPlayer.class)
public class ShadowProbedMediaPlayer extends ShadowMediaPlayer {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            AtomicInteger ms = new AtomicInteger(-1);
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            new Ffmpeg().run(Arrays.asList("-rw_timeout", "5000000", "-i", source), null, line -> {
                Matcher m = DURATION.matcher(line);
                if (m.find()) {
                    ms.set(((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                            + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4)) * 10);
                }
            });
            MediaInfo info = new MediaInfo(Math.max(ms.get(), 0), 0);
            if (ms.get() < 0) {
                info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            addMediaInfo(dataSource, info);
        }
        super.doSetDataSource(dataSource);
    }
}
