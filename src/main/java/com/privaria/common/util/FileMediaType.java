package com.privaria.common.util;

import java.util.Locale;

/**
 * Media type of a file by its name: 1 photo, 2 video, 0 anything else; and the MIME type used to
 * open or share each.
 */
public class FileMediaType {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Takes a name or a full path; the extension decides, in any case.
     */
    public static int getMediaType(String name) {
        if (name == null) {
            return TYPE_UNKNOWN;
        }
        // Locale.US makes the lowercasing the same in every device locale.
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return TYPE_PHOTO;
        }
        if (lower.endsWith(".mp4")) {
            return TYPE_VIDEO;
        }
        // Any other extension, or none at all, counts as unknown.
        return TYPE_UNKNOWN;
    }

    public static String getOpenMIMEType(int type) {
        if (type == TYPE_PHOTO) {
            return "image/*";
        } else if (type == TYPE_VIDEO) {
            return "video/*";
        }
        return "*/*";
    }
}
