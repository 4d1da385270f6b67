/*
 * One post attachment, a photo or a video according to the type constants. fromJson reads it from
 * JSON and toJson writes it back; Post uses both methods for its atts array.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Attachment implements Serializable {

    public static final int TYPE_VIDEO = 1;

    public static final int TYPE_PHOTO = 2;
    public long attid;
    public long postid;
    public String name;
    public long size;
    public int type;
    public String url;

    /**
     * Missing keys become 0 or empty strings. A null json ends in the catch and returns null.
     */
    public static Attachment fromJson(JSONObject json) {
        Attachment attachment;
        try {
            attachment = new Attachment();
            attachment.attid = json.optLong("attid");
            attachment.postid = json.optLong("postid");
            attachment.name = json.optString("name");
            attachment.size = json.optLong("size");
            attachment.type = json.optInt("type");
            attachment.url = json.optString("url");
        } catch (Exception e) {
            Log.e("Attachment", "fromJson exception:", e);
            attachment = null;
        }

        return attachment;
    }

    /**
     * Writes only name, size, type and url. attid and postid are left out, so a round trip through
     * toJson and fromJson resets them to 0.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("size", size);
        json.put("type", type);
        json.put("url", url);
        return json;
    }

}
