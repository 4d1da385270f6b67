/*
 * Serializable banner entry parsed from JSON whose keys are capitalized, such as BannerID,
 * ImageURL and LinkURL.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class BannerAd implements Serializable {
    public int bannerid;
    public String imageurl;
    public String linkurl;
    public int rank;
    public int views;
    public int visible;

    /**
     * The four numeric fields use getInt, so a missing or non-numeric BannerID, Rank, Views or
     * Visible makes the whole result null. Missing URLs only become empty strings.
     */
    public static BannerAd fromJson(JSONObject json) {
        BannerAd bannerAd;
        try {
            bannerAd = new BannerAd();
            bannerAd.bannerid = json.getInt("BannerID");
            bannerAd.imageurl = json.optString("ImageURL");
            bannerAd.linkurl = json.optString("LinkURL");
            bannerAd.rank = json.getInt("Rank");
            bannerAd.views = json.getInt("Views");
            bannerAd.visible = json.getInt("Visible");
        } catch (Exception e) {
            Log.e("BannerAd", "fromJson exception:", e);
            bannerAd = null;
        }

        return bannerAd;
    }

}
