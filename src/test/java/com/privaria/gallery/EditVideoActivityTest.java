/*
 * Tests the video editor from its start intent, through trimming and choosing music, to
 * SendVideoActivity, which must produce a clip and hand it to SendActivity. Real media files are
 * made by running the ffmpeg command-line tool, and the resulting clips are inspected with ffprobe
 * and ffmpeg's volumedetect filter, so both tools must be on the host's PATH. Each test builds the
 * editor with editor(), drives its views directly and reads started intents from the activity's
 * shadow. The helper send() then runs SendVideoActivity until it starts SendActivity. The static
 * ffmpeg, maxVolume and ffprobe helpers are reachable from other tests in the package.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 2: trim a video and mix in a bundled sound in EditVideoActivity; SendVideoActivity makes the clip. */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    @Test
    public void trimAndMusicMakeTheClipHandedToSendActivity() throws Exception {
        // Both videos are written to the same path in Config.cameraDir; ffmpeg's -y flag
        // overwrites any earlier file.
        File video = new File(Config.cameraDir, "V2017_05_01_10_20_30.mp4");
        // Two synthetic inputs, a test pattern at 256x128 and 10 fps and a 300 Hz sine, are
        // encoded as H.264 and AAC; -t 6 is an output option, so both inputs stop at 6 s.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=256x128:rate=10", "-f", "lavfi", "-i", "sine=frequency=300",
                "-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath());
        Uri uri = Uri.fromFile(video);
        // The shadow retriever does not parse the file, so the 6000 ms duration must be registered
        // for this Uri's data source; the trim times asserted below are fractions of it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        EditVideoActivity edit = editor(video);

        // A frame: the bar sizes its handles as it is drawn, then gets the video's length.
        View decor = edit.getWindow().getDecorView();
        // Drawing into an offscreen bitmap runs the views' onDraw, and the bar needs that before
        // handle sizes exist.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // The tree observer's dispatchOnDraw is not public, so it is called by reflection to
        // notify the draw listeners.
        ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnDraw");
        // Runs the main-looper work posted during layout and drawing, such as handing the bar the
        // duration.
        shadowOf(Looper.getMainLooper()).idle();

        // Drag the left handle a quarter of the track: the clip starts at 1.5 s of 6 s.
        ClipBarView bar = (ClipBarView) edit.findViewById(R.id.edit_video_clip_bar);
        // The handle is 10 dp wide, converted to pixels; at density 1 that is 10 px.
        int handle = Math.round(10 * bar.getResources().getDisplayMetrics().density);
        // The track is the width between the two handles. With a 320 px bar and 10 px handles the
        // track is 300 px and a quarter is 75 px, which is 1500 ms of 6000.
        int quarter = (bar.getWidth() - 2 * handle) / 4;
        // The drag starts in the middle of the left handle, so the bar grabs that handle and not
        // the track.
        touch(bar, MotionEvent.ACTION_DOWN, handle / 2);
        touch(bar, MotionEvent.ACTION_MOVE, handle / 2 + quarter);
        touch(bar, MotionEvent.ACTION_UP, handle / 2 + quarter);

        ListView music = (ListView) edit.findViewById(R.id.edit_video_music_list);
        // The adapter's rows are no music (0), browse (1) and the two bundled sounds (2 and 3).
        assertEquals("no music, browse, the two bundled sounds", 4, music.getAdapter().getCount());
        // waitFor polls for up to 5 s until the sound file exists, then returns even if it never
        // appears; the MIX_AUDIO or send checks would fail later in that case.
        File sound = (File) music.getAdapter().getItem(2);
        waitFor(sound);
        // The view passed is null and the id equals the position; only the position selects the
        // row.
        music.performItemClick(null, 2, 2);
        edit.findViewById(R.id.edit_video_next).performClick();

        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is read once.
        Intent send = shadowOf(edit).getNextStartedActivity();
        assertEquals(SendVideoActivity.class.getName(), send.getComponent().getClassName());
        // The 30 ms tolerance absorbs the integer division of the track into quarters.
        assertEquals(1500, send.getLongExtra(SendVideoActivity.START_TIME, -1), 30);
        // The right handle is never touched, so the end stays at the full 6000 ms.
        assertEquals(6000, send.getLongExtra(SendVideoActivity.END_TIME, -1));
        assertEquals(sound.getPath(), send.getStringExtra(SendVideoActivity.MIX_AUDIO));

        // Runs the whole encoding and waits until SendActivity receives the clip's FileInfo.
        FileInfo clip = send(send);
        assertTrue(new File(clip.thumbnailPath).length() > 0);
        String probe = ffprobe(clip.path);
        // The first line from ffprobe() is the duration. 6.0 s minus the 1.5 s start gives 4.5 s,
        // accepted within 0.3 s.
        assertEquals(4.5, Double.parseDouble(probe.split("\n")[0]), 0.3);
        // ffprobe lists each stream's codec type, so "audio" is present only if the clip has a
        // sound stream.
        assertTrue("keeps its sound with the music mixed in", probe.contains("audio"));
    }

    /**
     * Picks music through the browse row instead of the bundled list. The picker's result is faked
     * with the Uri of an mp3 written to external storage.
     */
    @Test
    public void anMp3PickedAsMusicIsMixedIntoTheClip() throws Exception {
        File video = new File(Config.cameraDir, "V2017_05_01_10_20_30.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=256x128:rate=10", "-f", "lavfi", "-i", "sine=frequency=300",
                "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath());
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Tone.mp3");
        // ffmpeg picks the mp3 format from the file extension. The 2 kHz tone is far from the
        // video's own 300 Hz, so the two can be told apart by filtering.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=2000", "-t", "3", song.getPath());
        EditVideoActivity edit = editor(video);
        ((ListView) edit.findViewById(R.id.edit_video_music_list)).performItemClick(null, 1, 1);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(song)));
        edit.findViewById(R.id.edit_video_next).performClick();
        // No trim handles are moved, so the clip spans the whole 3 s video.
        String clip = send(shadowOf(edit).getNextStartedActivity()).path;
        // the video's own 300 Hz filtered out, the song's 2 kHz is left
        assertTrue("the song's tone is in the clip's sound", maxVolume(clip, "highpass=f=1500,highpass=f=1500") > -35);
    }

    /**
     * Covers the music scanner. It first refuses OK with nothing selected, then returns the picked
     * song, and the editor's browse row turns that result into a list entry that is sent as
     * MIX_AUDIO.
     */
    @Test
    public void musicPickedInTheScannerJoinsTheEditorsList() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Song.mp3");
        song.getParentFile().mkdirs();
        // The file is left empty; the loop below only needs the scanner to list it.
        new FileOutputStream(song).close();
        MusicScanerActivity picker = Robolectric.buildActivity(MusicScanerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.music_scan_listview);
        // Polls for up to 10 s, idling the main looper every 20 ms, until the scan has filled the
        // list; it fails once the deadline passes.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getCount() == 0; Thread.sleep(20)) {
            assertTrue("scanned", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // OK with no row selected must show a toast whose custom view holds the no_select_music
        // text.
        picker.findViewById(R.id.music_scan_ok).performClick();
        assertEquals(picker.getString(R.string.no_select_music),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        list.performItemClick(null, 0, 0);
        picker.findViewById(R.id.music_scan_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();

        // This editor gets no fileType or share_type and no registered duration, unlike the one
        // built by editor().
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class)
                .putExtra("FileInfo", new FileInfo("V2017_05_01_10_20_30.mp4", false))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Config.cameraDir, "V2017_05_01_10_20_30.mp4")));
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, start).setup().get();
        ListView music = (ListView) edit.findViewById(R.id.edit_video_music_list);
        music.performItemClick(null, 1, 1);
        // The ForResult variant returns the request as it was started for a result, which
        // receiveResult needs to route the answer back.
        Intent browse = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MusicScanerActivity.class.getName(), browse.getComponent().getClassName());
        shadowOf(edit).receiveResult(browse, Activity.RESULT_OK, picked);
        // The picked song lands at position 2, right after the no-music and browse rows.
        assertEquals(song.getPath(), ((File) music.getAdapter().getItem(2)).getPath());
        edit.findViewById(R.id.edit_video_next).performClick();
        assertEquals(song.getPath(), shadowOf(edit).getNextStartedActivity().getStringExtra(SendVideoActivity.MIX_AUDIO));
    }

    /**
     * Builds the start intent with the video's FileInfo (fileType 2), its file Uri as EXTRA_STREAM
     * and share_type 3. setup() takes the activity through create, start and resume.
     */
    private static EditVideoActivity editor(File video) {
        FileInfo info = new FileInfo(video.getName(), false);
        info.fileType = 2;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class)
                .putExtra("FileInfo", info).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)).putExtra("share_type", 3);
        return Robolectric.buildActivity(EditVideoActivity.class, start).setup().get();
    }

    /** Sends in SendVideoActivity; the clip it hands to SendActivity. */
    private static FileInfo send(Intent send) throws InterruptedException {
        // The SendVideoActivity is built from the editor's own intent, so it receives the trim and
        // music extras checked above.
        SendVideoActivity sender = Robolectric.buildActivity(SendVideoActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the send_ok menu item starts producing the clip.
        shadowOf(sender).clickMenuItem(R.id.send_ok);
        Intent upload = null;
        // Polls every 100 ms for up to 60 s. Each pass idles the main looper so results posted
        // back from other threads run, then checks whether SendActivity was started.
        for (long end = System.currentTimeMillis() + 60000; upload == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            upload = shadowOf(sender).getNextStartedActivity();
        }
        assertNotNull("the clip is handed to SendActivity", upload);
        assertEquals(SendActivity.class.getName(), upload.getComponent().getClassName());
        // SendVideoActivity passes the finished clip as the serializable FileInfo extra.
        return (FileInfo) upload.getSerializableExtra("FileInfo");
    }

    /**
     * Down, move and up all use the same timestamp for down time and event time, at the view's
     * vertical centre, with no meta state.
     */
    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
    }

    private static void waitFor(File f) throws InterruptedException {
        // Waits in 20 ms steps and gives up silently after 5 s; callers must not assume the file
        // exists afterwards.
        for (long end = System.currentTimeMillis() + 5000; !f.isFile() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    static void ffmpeg(String... args) throws Exception {
        // The last argument is always taken as the output path, so its folder is created first.
        new File(args[args.length - 1]).getParentFile().mkdirs();
        // Four slots are prepended: -y overwrites existing outputs, and -loglevel error keeps the
        // inherited output to errors only.
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-loglevel";
        cmd[3] = "error";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Any non-zero exit code fails the test; the process's output goes straight to the test
        // console.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** The loudest of the file's sound through the filter, in dB. */
    public static double maxVolume(String path, String filter) throws Exception {
        // The given filter chain runs before volumedetect, and the null muxer decodes without
        // writing a file. volumedetect reports on stderr, so that stream is merged into stdout.
        Process p = new ProcessBuilder("ffmpeg", "-i", path, "-af", filter + ",volumedetect", "-f", "null", "-")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // A log line such as "max_volume: -20.5 dB" yields -20.5. If no such line appears, the
        // assertion fails and shows the whole log.
        Matcher max = Pattern.compile("max_volume: (\\S+) dB").matcher(log);
        assertTrue(log, max.find());
        return Double.parseDouble(max.group(1));
    }

    /** The duration in seconds, then the codec types of the streams, one a line. */
    public static String ffprobe(String path) throws Exception {
        // The nw=1:nk=1 writer prints bare values, one a line, without section wrappers or keys.
        // Errors are merged into the same output.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // The output is read to the end before waiting, so the process cannot stall on a full
        // pipe.
        p.waitFor();
        String s = out.toString();
        // format's duration comes last in ffprobe's output; put it first
        String[] lines = s.trim().split("\n");
        // The duration appears twice, first and last. For example, "video\naudio\n4.5\n" becomes
        // "4.5\nvideo\naudio\n4.5\n".
        return lines[lines.length - 1] + "\n" + s;
    }
}
