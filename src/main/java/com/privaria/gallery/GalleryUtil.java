package com.privaria.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gallery helpers: dates from file names, sizes as text, dp to px, video frames.
 */
public class GalleryUtil {
    /**
     * Stands for "no thumbnail": compared by identity (==), never drawn for its content.
     */
    public static final Bitmap sNullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** Names the app and the camera give files: type letter, then yyyy_MM_dd_HH_mm_ss. */
    private static final Pattern NAME_DATE = Pattern.compile("^[A-Za-z]*(\\d{4})_(\\d{2})_(\\d{2})_(\\d{2})_(\\d{2})_(\\d{2})");

    /**
     * "yyyy/MM/dd HH:mm" from a name such as "P2017_05_01_10_20_30-….jpg", or null when the name
     * holds no date.
     */
    public static String name2DateString(String name) {
        // A null or dateless name returns null instead of a partial date.
        int[] f = nameFields(name);
        if (f == null) {
            return null;
        }
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", f[0], f[1], f[2], f[3], f[4]);
    }

    /**
     * "HH:mm:ss" from such a name, or null.
     */
    public static String name2TimeString(String name) {
        int[] f = nameFields(name);
        if (f == null) {
            return null;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", f[3], f[4], f[5]);
    }

    /**
     * Bytes as "512B", "1.5KB", "2.0MB", "1.2GB": one decimal, cut rather than rounded (as the
     * share screen shows sizes).
     */
    public static String fileSizeMsg(long size) {
        long kb = 1024, mb = kb * 1024, gb = mb * 1024;
        if (size >= gb) {
            return tenths(size, gb) + "GB";
        } else if (size >= mb) {
            return tenths(size, mb) + "MB";
        } else if (size >= kb) {
            return tenths(size, kb) + "KB";
        }
        return size + "B";
    }

    private static String tenths(long size, long unit) {
        // Cut, not rounded: 1587 bytes gives 15870 / 1024 = 15, shown as "1.5KB". Anything under
        // 1024 stays in bytes, for example "1023B".
        long t = size * 10 / unit;
        return (t / 10) + "." + (t % 10);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 5dp at density
        // 1.5 is 7.5 + 0.5, which gives 8.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A full-size frame of the video, or null when it cannot be read.
     */
    public static Bitmap createVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including after a frame is returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * year, month, day, hour, minute, second of a name such as "P2017_05_01_10_20_30-….jpg", or
     * null.
     */
    static int[] nameFields(String name) {
        if (name == null) {
            return null;
        }
        // The pattern is anchored with ^, so the date must follow only letters at the start of the
        // name. Anything after the seconds is ignored.
        Matcher m = NAME_DATE.matcher(name);
        if (!m.find()) {
            return null;
        }
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            // The groups are all digits, so parseInt cannot fail here. Values are not
            // range-checked, so "2017_13_45…" yields month 13.
            f[i] = Integer.parseInt(m.group(i + 1));
        }
        return f;
    }
}
