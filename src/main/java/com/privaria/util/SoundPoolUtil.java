/*
 * Plays three short feedback sounds through one SoundPool that init builds. Each play method
 * passes the ID that init loaded for its sound, and play starts it at full volume, once, at normal
 * rate.
 */
package com.privaria.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.qantik.astro.R;

/**
 * The camera page's feedback sounds: recording started, recording stopped, picture taken.
 * Loaded once by init; the play methods do nothing before it.
 */
public class SoundPoolUtil {
    private static SoundPool sSoundPool;
    private static int sRecordId;
    private static int sStopRecordId;
    private static int sTakePictureId;

    /**
     * Synchronized with the null check, so repeated calls build only one pool; later calls return
     * early, whatever context they pass.
     */
    public static synchronized void init(Context context) {
        if (sSoundPool != null) {
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most two of these sounds play at the same time.
        sSoundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        // load decodes in the background, so a play call made before a sound finishes loading
        // plays nothing.
        sRecordId = sSoundPool.load(context, R.raw.record_start, 1);
        sStopRecordId = sSoundPool.load(context, R.raw.record_stop, 1);
        sTakePictureId = sSoundPool.load(context, R.raw.take_picture, 1);
    }

    public static void playSound4Record() {
        play(sRecordId);
    }

    public static void playSound4StopRecord() {
        play(sStopRecordId);
    }

    public static void playSound4Takepicture() {
        play(sTakePictureId);
    }

    private static void play(int soundId) {
        if (sSoundPool != null) {
            // Full left and right volume, priority 1, no loop, normal playback rate.
            sSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
