/*
 * Serializable record of one user who liked a post. It holds only userid, which is read from and
 * written to JSON under that same key.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Likes implements Serializable {

    /**
     * 点赞用户id
     */
    public long userid;

    /**
     * A missing userid gives 0. Failures are logged under the Attachment tag and return null.
     */
    public static Likes fromJson(JSONObject json) {
        Likes likes;
        try {
            likes = new Likes();
            likes.userid = json.optLong("userid");
        } catch (Exception e) {
            Log.e("Attachment", "fromJson exception:", e);
            likes = null;
        }

        return likes;
    }

    /**
     * Writes the single userid key, the same key fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userid", userid);
        return json;
    }
}
