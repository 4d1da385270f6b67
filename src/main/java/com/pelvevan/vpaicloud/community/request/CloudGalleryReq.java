/*
 * Holds one cloud gallery file parsed from JSON. The short keys ep, bk and fp map to endpoint,
 * bucket and filePath, and thumburl maps to thumbUrl.
 */
package com.pelvevan.vpaicloud.community.request;

import android.util.Log;

import org.json.JSONObject;

public class CloudGalleryReq {
    private static final String TAG = "CloudGalleryReq";

    public int fileType;
    public String uuid;
    public String url;
    public String thumbUrl;
    public String endpoint;
    public String bucket;
    public String filePath;
    public long size;
    public long duration;

    public int width;
    public int height;

    /**
     * Only opt getters are used, so missing keys give empty strings or 0 instead of failing.
     * Failures such as a null json reach the catch and return null.
     */
    public static CloudGalleryReq fromJson(JSONObject json) {
        CloudGalleryReq cloudGalleryReq;
        try {
            cloudGalleryReq = new CloudGalleryReq();
            cloudGalleryReq.uuid = json.optString("uuid");
            cloudGalleryReq.url = json.optString("url");
            cloudGalleryReq.endpoint = json.optString("ep");
            cloudGalleryReq.bucket = json.optString("bk");
            cloudGalleryReq.filePath = json.optString("fp");
            cloudGalleryReq.thumbUrl = json.optString("thumburl");

            cloudGalleryReq.fileType = json.optInt("type");
            cloudGalleryReq.width = json.optInt("w");
            cloudGalleryReq.height = json.optInt("h");
            // size and duration are long fields but are read with optInt, so numbers outside the
            // int range do not keep their full value.
            cloudGalleryReq.size = json.optInt("size");
            cloudGalleryReq.duration = json.optInt("duration");
            // Logs the whole JSON at debug level on each successful parse.
            Log.d(TAG, "fromJson OK:" + json.toString());
        } catch (Exception e) {
            Log.e(TAG, "fromJson exception:", e);
            cloudGalleryReq = null;
        }

        return cloudGalleryReq;
    }
}
