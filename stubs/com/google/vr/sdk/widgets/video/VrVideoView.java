// Stand-in for the GVR video widget com.google.vr.sdk.widgets.video.VrVideoView (a native GL renderer): a
// plain view that plays no pixels but keeps the player's clock. Loading reads the video's duration,
// playing advances the position on the main thread with onNewFrame until onCompletion, a tap is
// onClick, a display mode change is onDisplayModeChanged. It holds the widget's back button view.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VrVideoView extends FrameLayout {
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private static final long FRAME_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener listener = new VrVideoEventListener();
    private volatile long durationMs;
    private volatile long positionMs;
    private volatile boolean playing;
    private long lastTickMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            positionMs += now - lastTickMs;
            lastTickMs = now;
            if (durationMs > 0 && positionMs >= durationMs) {
                positionMs = durationMs;
                playing = false;
                listener.onNewFrame();
                listener.onCompletion();
                return;
            }
            listener.onNewFrame();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public VrVideoView(Context context) {
        this(context, null);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A bare View that only carries the widget's back-button id so that lookups of that id
        // find a child; it has no image and draws nothing.
        View backButton = new View(context);
        backButton.setId(com.pelvevan.stereoplayerlib.R.id.fullscreen_back_button);
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    /** May run off the main thread; the outcome reaches the listener on the main thread. */
    public void loadVideo(Uri uri, Options options) throws IOException {
        playing = false;
        positionMs = 0;
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only a path with no scheme or a file: URI is read; any other URI loads successfully
            // with duration 0, so playback then never reaches onCompletion, whereas the GVR widget
            // would open it as a stream.
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                if (!new File(uri.getPath()).isFile()) {
                    throw new FileNotFoundException("no video at " + uri);
                }
                retriever.setDataSource(uri.getPath());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = value == null ? 0 : Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            final String message = e.toString();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadError(message);
                }
            });
            return;
        } finally {
            retriever.release();
        }
        durationMs = duration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadSuccess();
            }
        });
    }

    public void setEventListener(VrVideoEventListener listener) {
        this.listener = listener == null ? new VrVideoEventListener() : listener;
    }

    public void playVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!playing) {
                    playing = true;
                    lastTickMs = SystemClock.uptimeMillis();
                    handler.post(tick);
                }
            }
        });
    }

    public void pauseVideo() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public void pauseRendering() {
        pauseVideo();
    }

    public void shutdown() {
        // Nothing is freed here beyond stopping the clock and dropping the listener, whereas the
        // GVR view releases its player and renderer on shutdown.
        pauseVideo();
        listener = new VrVideoEventListener();
    }

    public void setDisplayMode(int mode) {
        listener.onDisplayModeChanged(mode);
    }

    // The stand-in draws no buttons, transition view or head-tracked image; these only take the setting.
    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    public void setPureTouchTracking(boolean enabled) {
    }
}
