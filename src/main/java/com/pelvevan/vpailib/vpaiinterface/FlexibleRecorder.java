package com.pelvevan.vpailib.vpaiinterface;

import com.pelvevan.vpailib.mediarecorder.Recorder;

import java.util.Arrays;

/**
 * Records or streams the camera's H.264 frames on the phone: a facade over
 * {@link Recorder}. Video comes in through {@link #feedPesData}, audio from the phone's
 * microphone. Output format 1 is an MP4 file, 2 an FLV stream (see MediaMuxer).
 */
public class FlexibleRecorder {
    private final Recorder mRecorder = new Recorder();
    /**
     * Null unless configureVideo ran with customSource true; until then feedPesData drops every
     * frame.
     */
    private Recorder.EncodingThread mVideoInput = null;

    public FlexibleRecorder() {
    }

    public void setOutput(String url, int format) {
        mRecorder.setUrl(url);
        mRecorder.setMuxerFormat(format);
    }

    /** 0 records every frame; n > 0 keeps only every n-th key frame (time-lapse). */
    public void setTimeScale(int scale) {
        mRecorder.setRecordScale(scale);
    }

    public void configureVideo(int width, int height, int fps, int bitrate, String mime,
                               boolean customSource) {
        mRecorder.setResolution(width, height);
        mRecorder.setFrameRate(fps);
        mRecorder.setVideoBitrate(bitrate);
        mRecorder.setVideoMime(mime);
        if (customSource) {
            mVideoInput = mRecorder.enableCustomedVideoSource();
        }
    }

    public void configureAudio(int channels, int sampleRate, int bitrate, int source, String mime,
                               boolean customSource) {
        mRecorder.setAudioChannels(channels);
        mRecorder.setAudioSampleRate(sampleRate);
        mRecorder.setAudioBitrate(bitrate);
        mRecorder.setAudioSource(source);
        mRecorder.setAudioMime(mime);
        if (customSource) {
            mRecorder.enableCustomedAudioSource();
        }
    }

    /**
     * Starts the muxer and encoders. The listener hears the recording time in milliseconds
     * (the recorder counts microseconds).
     */
    public void startRecording(final RecorderStatusListener listener) {
        // A null listener is passed on as null rather than wrapped.
        mRecorder.setStatusListener(listener == null ? null : new RecorderStatusListener() {
            @Override
            public void onStart(int code, boolean scaled) {
                listener.onStart(code, scaled);
            }

            @Override
            public void onStop(int code, boolean scaled) {
                listener.onStop(code, scaled);
            }

            @Override
            public void onError(String message, boolean scaled) {
                listener.onError(message, scaled);
            }

            @Override
            public void onInfo(String message, boolean scaled) {
                listener.onInfo(message, scaled);
            }

            @Override
            public void onRecordingTime(long timeUs, boolean scaled) {
                listener.onRecordingTime(timeUs / 1000, scaled);
            }
        });
        // Settings from setOutput and the configure calls must come before this.
        mRecorder.prepare();
        mRecorder.start();
    }

    public void stopRecording() {
        mRecorder.stop();
    }

    /**
     * Feeds one video frame from the camera: H.264 Annex-B units, {@code timeMs} its time in
     * milliseconds. The recorder takes one unit kind per packet, so parameter sets in front of
     * the frame's slice go in as a packet of their own. Audio frames are not used.
     */
    public void feedPesData(byte[] data, int length, boolean isVideo, int timeMs) {
        if (!isVideo || mVideoInput == null) {
            return;
        }
        // Multiplied as long: in int, times above 2,147,483 ms, about 35.8 minutes, would
        // overflow.
        long timeUs = timeMs * 1000L;
        int slice = firstSlice(data, length);
        // A slice of 0 means the data starts with a slice or has none, so it goes in as one
        // packet.
        if (slice > 0) {
            mVideoInput.feedInput(Arrays.copyOfRange(data, 0, slice), slice, timeUs);
        }
        // The slice packet also carries any units after the first slice.
        mVideoInput.feedInput(Arrays.copyOfRange(data, slice, length), length - slice, timeUs);
    }

    /** Offset of the start code of the first slice unit (types 1-5), or 0 when none follows. */
    private static int firstSlice(byte[] d, int length) {
        // The bound keeps d[i + 3] inside the data.
        for (int i = 0; i + 3 < length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                // The low five bits of the byte after the start code are the H.264 unit type.
                int type = d[i + 3] & 0x1f;
                if (type >= 1 && type <= 5) {
                    // A four-byte start code moves back one byte, e.g. 00 00 00 01 at offset 20 is
                    // found at 21 and gives 20.
                    return i > 0 && d[i - 1] == 0 ? i - 1 : i;
                }
            }
        }
        return 0;
    }
}
