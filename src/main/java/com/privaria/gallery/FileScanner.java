package com.privaria.gallery;

import android.util.Log;

import com.privaria.Config;
import com.privaria.common.util.FileMediaType;
import com.privaria.util.ThreadManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Lists a gallery: the photos and videos of a folder on the phone (startScanner, on a background
 * thread) or of the camera's "filelist" reply (readJSONArray). generateHeaderId puts a list in the
 * order the gallery shows it, newest first, with one header per day.
 */
public abstract class FileScanner {
    private static final String TAG = "FileScanner";
    /** onResult status: the folder was read. */
    public static final int STATUS_OK = 0;
    /** onResult status: the folder does not exist or cannot be read; the list is empty. */
    public static final int STATUS_NO_DIR = -1;

    /**
     * The files found by startScanner, in folder order, with the folder that was scanned.
     */
    public abstract void onResult(int status, String path, ArrayList<FileInfo> list);

    /**
     * The list generateHeaderId was given, sorted and grouped.
     */
    public abstract void onResultList(List<FileInfo> list);

    /**
     * Reads the photos and videos (by extension) in dir on a background thread and hands them to
     * onResult; with recursive, the files of its subfolders too, else its subfolders as entries
     * (and "..", in a folder below Config.cameraDir). Other files are left out.
     */
    public void startScanner(final String dir, final boolean recursive) {
        ThreadManager.getNormalPool().execute(new Runnable() {
            @Override
            public void run() {
                File folder = new File(dir);
                ArrayList<FileInfo> list = new ArrayList<>();
                // A missing or unreadable folder still reaches onResult, with STATUS_NO_DIR and an
                // empty list.
                int status = folder.isDirectory() && folder.canRead() ? STATUS_OK : STATUS_NO_DIR;
                if (status == STATUS_OK) {
                    // Below the gallery's folder, ".." leads back up (GalleryView opens the parent).
                    if (!recursive && folder.getAbsolutePath().startsWith(Config.cameraDir + "/")) {
                        FileInfo up = new FileInfo("..", true);
                        up.modifytime = folder.lastModified();
                        list.add(up);
                    }
                    scan(folder, recursive, list);
                }
                Log.d(TAG, "scanned " + dir + ": " + list.size() + " files");
                // Called on the pool thread, not the main thread.
                onResult(status, folder.getAbsolutePath(), list);
            }
        });
    }

    private static void scan(File folder, boolean recursive, List<FileInfo> out) {
        File[] files = folder.listFiles();
        // null when the folder cannot be listed; those files are skipped.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    // Recursive scans flatten the tree: subfolders add their files but are not
                    // listed themselves.
                    scan(f, true, out);
                } else {
                    FileInfo dir = new FileInfo(f.getName(), true);
                    dir.path = f.getAbsolutePath();
                    dir.modifytime = f.lastModified();
                    out.add(dir);
                }
                continue;
            }
            int type = FileMediaType.getMediaType(f.getName());
            if (type == FileMediaType.TYPE_UNKNOWN) {
                continue;
            }
            FileInfo info = new FileInfo(f.getName(), false);
            info.path = f.getAbsolutePath();
            info.fileType = type;
            info.lsize = f.length();
            long named = name2Date(f.getName());
            // A date in the name wins over the file's own time, which copying can change.
            info.modifytime = named > 0 ? named : f.lastModified();
            out.add(info);
        }
    }

    /**
     * Sorts the list newest first (by modifytime; equal times keep their order), after ".." and the
     * folders, and gives every entry of one calendar day the same headerId (yyyyMMdd), then hands
     * it to onResultList.
     */
    public void generateHeaderId(List<FileInfo> list) {
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                int rank = rank(a) - rank(b);
                if (rank != 0) {
                    return rank;
                }
                // b before a puts the newest first. Collections.sort is stable, so entries with
                // equal times keep their order.
                return Long.compare(b.modifytime, a.modifytime);
            }
        });
        Calendar cal = Calendar.getInstance();
        for (FileInfo info : list) {
            cal.setTimeInMillis(info.modifytime);
            // Month counts from 1, in the phone's time zone: the 3rd of month 4 gives year × 10000
            // + 403. Folders and ".." get a header too.
            info.setHeaderId(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                    + cal.get(Calendar.DAY_OF_MONTH));
        }
        onResultList(list);
    }

    /** ".." 0, a folder 1, a file 2. */
    private static int rank(FileInfo info) {
        return info.name.equals("..") ? 0 : info.isDirectory ? 1 : 2;
    }

    /**
     * The camera's "filelist" entries: {"filename": name, "url": http address of the file,
     * "thumbnail": http address of a small picture (optional), "filesize": bytes, "time": Unix
     * seconds (optional; else the date in the name)}. A missing filename is taken from the url's
     * last segment. With sort, the list comes back newest first.
     */
    public static ArrayList<FileInfo> readJSONArray(JSONArray array, boolean sort) {
        ArrayList<FileInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String url = entry.optString("url", null);
            String name = entry.optString("filename", null);
            if (name == null && url != null) {
                // A url with no "/" is taken whole; one ending in "/" gives an empty name, which
                // is kept.
                name = url.substring(url.lastIndexOf('/') + 1);
            }
            if (name == null) {
                continue;
            }
            FileInfo info = new FileInfo(name, false);
            info.url = url;
            info.thumbnailUrl = entry.optString("thumbnail", null);
            info.lsize = entry.optLong("filesize", 0);
            long time = entry.optLong("time", 0);
            // "time" is in seconds, hence × 1000. Without it the name's date is used, or 0 when
            // the name holds none.
            info.modifytime = time > 0 ? time * 1000 : name2Date(name);
            info.fileType = FileMediaType.getMediaType(name);
            list.add(info);
        }
        // Unsorted, the list keeps the reply's order.
        if (sort) {
            Collections.sort(list, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo a, FileInfo b) {
                    return Long.compare(b.modifytime, a.modifytime);
                }
            });
        }
        return list;
    }

    /**
     * Epoch ms of the date in a name such as "P2017_05_01_10_20_30-….jpg" (phone time zone), or 0
     * when the name holds none.
     */
    public static long name2Date(String name) {
        int[] f = GalleryUtil.nameFields(name);
        if (f == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        // Clearing first keeps the current milliseconds out of the result.
        cal.clear();
        // Calendar months count from 0.
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal.getTimeInMillis();
    }

    /**
     * root plus "-" and a random octal number, so two names made in the same second differ (as
     * FileInfo.newRandFileName4* name files).
     */
    public static String newRandNameRoot(String root) {
        // nextLong may be negative; toOctalString reads it unsigned, so the part after "-" has no
        // sign and up to 22 digits.
        return root + "-" + Long.toOctalString(new Random().nextLong());
    }
}
