/*
 * Holds one Weibo user profile as public fields and builds it from a users/show JSON object.
 * WBManager fills it through fromJson after a network fetch and rebuilds it from SharedPreferences
 * under keys with the same names as these fields.
 */
package com.privaria.util.weibo;

import android.util.Log;

import org.json.JSONObject;

public class WBUserInfo {
    public long id;
    public String idstr;
    public String name;
    public String screen_name;
    public String province;
    public String city;
    public String location;
    public String description;
    public String url;
    public String profile_image_url;
    public String cover_image_phone;
    public String gender;
    public int followers_count;
    public int friends_count;
    public int statuses_count;
    public int favourites_count;
    public boolean verified;

    /**
     * The opt getters do not throw on a missing key; they fall back to 0, an empty string or
     * false, so a sparse object still gives a profile. A null json argument throws
     * NullPointerException on the first call, which the catch turns into a null return.
     */
    public static WBUserInfo fromJson(JSONObject json) {
        WBUserInfo info = null;
        try {
            info = new WBUserInfo();
            info.id = json.optLong("id");
            info.idstr = json.optString("idstr");
            info.screen_name = json.optString("screen_name");
            info.name = json.optString("name");
            info.province = json.optString("province");
            info.city = json.optString("city");
            info.location =json.optString("location");
            info.description = json.optString("description");
            info.url = json.optString("url");
            info.profile_image_url = json.optString("profile_image_url");
            info.cover_image_phone = json.optString("cover_image_phone");
            info.gender = json.optString("gender");
            info.followers_count = json.optInt("followers_count");
            info.friends_count = json.optInt("friends_count");
            info.statuses_count = json.optInt("statuses_count");
            info.favourites_count = json.optInt("favourites_count");
            info.verified = json.optBoolean("verified");
        } catch (Exception e) {
            Log.e("user", "fromJson exception:", e);
            info = null;
        }
        return info;
    }
}
