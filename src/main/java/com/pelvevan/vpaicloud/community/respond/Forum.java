/*
 * Serializable forum entry holding an id and a category read from JSON. The key class maps to the
 * field _class because class is a reserved word in Java.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Forum implements Serializable {

    /**
     * 论坛ID
     */
    public static final long ID = 1;

    /**
     * 论坛id
     */
    public long id;

    /**
     * 分类
     */
    public String _class;

    /**
     * A null json returns null and is logged under the tag Post. Missing keys give 0 and an empty
     * string.
     */
    public static Forum fromJson(JSONObject json) {
        Forum forum;
        try {
            forum = new Forum();
            forum.id     = json.optLong("id");
            forum._class       = json.optString("class");
        } catch (Exception e) {
            Log.e("Post", "fromJson exception:", e);
            forum = null;
        }

        return forum;
    }
}
