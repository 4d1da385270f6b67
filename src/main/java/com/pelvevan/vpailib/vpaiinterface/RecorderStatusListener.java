package com.pelvevan.vpailib.vpaiinterface;

/**
 * Status of a recording or live stream. The boolean tells a time-lapse recording (the recorder's
 * record scale is set) from a normal one.
 */
public interface RecorderStatusListener {
    void onStart(int code, boolean scaled);

    void onStop(int code, boolean scaled);

    void onError(String message, boolean scaled);

    void onInfo(String message, boolean scaled);

    /** Recorded time so far: microseconds from Recorder, milliseconds through FlexibleRecorder. */
    void onRecordingTime(long timeUs, boolean scaled);
}
