/*
 * Walks external storage depth-first on one background thread, skipping names that start with a
 * dot, and reports files with audio extensions to every registered callback on that thread. Each
 * scan sends onScanStart, then onNewMediaFolder before the first audio file of each folder, then
 * onNewMediaFile with a running id, and onScanFinished unless interrupted. The callback list is
 * static and shared by all scans. A new request interrupts the previous thread.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the audio files on the phone's storage, on a worker thread, and reports them to the
 * registered callbacks as they are found (the callbacks run on that thread).
 */
public class MediaDirScanner {
    private static final String TAG = "Vpai_MediaDirScanner";
    /**
     * Matched against the end of the lower-cased name.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".aac", ".m4a", ".ogg", ".flac", ".amr", ".wma"};

    public interface Callback {
        void onScanStart();
        void onNewMediaFolder();
        void onNewMediaFile(String path, int id);
        void onScanFinished();
    }

    /**
     * A copy-on-write list lets callbacks be added or removed while the scan thread iterates; each
     * loop sees a snapshot.
     */
    private static final CopyOnWriteArrayList<Callback> sCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Only the latest thread is tracked, and it is changed under the class lock.
     */
    private static Thread sScanThread;

    /** Registers the callback and starts a scan of the storage. */
    public static synchronized void startMediaDirScanReq(Callback callback) {
        // A repeated or null callback is not added, but a scan still starts.
        if (callback != null && !sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
        // The old thread is interrupted but not waited for, so a callback it is already delivering
        // can still finish.
        stopScan();
        final File root = Environment.getExternalStorageDirectory();
        sScanThread = new Thread("MediaDirScanner") {
            @Override
            public void run() {
                for (Callback c : sCallbacks) {
                    c.onScanStart();
                }
                // A one-element array lets every recursive call share one counter, giving ids 0,
                // 1, 2... in discovery order across folders.
                scan(root, new int[1]);
                if (!isInterrupted()) {
                    for (Callback c : sCallbacks) {
                        c.onScanFinished();
                    }
                }
            }
        };
        sScanThread.start();
    }

    public static void unregisterCallback(Callback callback) {
        sCallbacks.remove(callback);
    }

    /** Ends a running scan. */
    public static synchronized void onDestroy() {
        stopScan();
    }

    private static void stopScan() {
        if (sScanThread != null) {
            sScanThread.interrupt();
            sScanThread = null;
        }
    }

    private static void scan(File dir, int[] count) {
        // listFiles returns null for unreadable folders.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        // Counts only direct files of this folder. Example: /Music holding a.mp3 and b.mp3 sends
        // one onNewMediaFolder, then ids 0 and 1.
        boolean folderReported = false;
        for (File f : files) {
            // Checked before each entry; every recursion level checks too, so an interrupt unwinds
            // the whole walk.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                scan(f, count);
            } else if (isAudio(f.getName())) {
                if (!folderReported) {
                    folderReported = true;
                    for (Callback c : sCallbacks) {
                        c.onNewMediaFolder();
                    }
                }
                Log.d(TAG, "found " + f);
                int id = count[0]++;
                for (Callback c : sCallbacks) {
                    c.onNewMediaFile(f.getAbsolutePath(), id);
                }
            }
        }
    }

    /**
     * Example: "Song.MP3" matches ".mp3", while "a.mp3.txt" matches nothing.
     */
    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
