/*
 * Serializable profile summary of a viewed user, parsed from JSON. Several fields are renamed from
 * their keys: nickname becomes lookedUserName, userimg becomes lookedUserHeadImg, location becomes
 * lookedUserLocation, createtime becomes time and userid becomes lookedUserId.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class UserCenterInfo implements Serializable {

    /**
     * 注册昵称
     */
    public String lookedUserName;

    /**
     * 头像
     */
    public String lookedUserHeadImg;

    /**
     * 用户所在地
     */
    public String lookedUserLocation;

    /**
     * 创建时间
     */
    public String time;

    /**
     * 用户ID
     */
    public long lookedUserId;

    /**
     * 发表的帖子
     */
    public long postnum;

    /**
     * 赞过的帖子
     */
    public long likenum;

    /**
     * 关注数
     */
    public long follownum;

    /**
     * 粉丝数
     */
    public long fannum;

    /**
     * 此用户是否是登录用户的粉丝,0 否、1 是
     */
    public int isFan;

    /**
     * 此用户是否被登录用户关注,0 否、1 是
     */
    public int isFollowed;


    /**
     * Only opt getters are used, so missing counts read as 0 and missing isfan or isfollowed read
     * as 0, the same value as no. A null json returns null through the catch.
     */
    public static UserCenterInfo fromJson(JSONObject json) {
        UserCenterInfo userCenterInfo;
        try {
            userCenterInfo = new UserCenterInfo();
            userCenterInfo.lookedUserName = json.optString("nickname");
            userCenterInfo.lookedUserHeadImg = json.optString("userimg");
            userCenterInfo.lookedUserLocation = json.optString("location");
            userCenterInfo.time = json.optString("createtime");
            userCenterInfo.lookedUserId = json.optLong("userid");
            // The four counts are read as long values, so numbers above the int range are kept in
            // full.
            userCenterInfo.postnum = json.optLong("postnum");
            userCenterInfo.likenum = json.optLong("likenum");
            userCenterInfo.follownum = json.optLong("follownum");
            userCenterInfo.fannum = json.optLong("fannum");
            // The lowercase keys isfan and isfollowed fill the camel-case fields isFan and
            // isFollowed.
            userCenterInfo.isFan = json.optInt("isfan");
            userCenterInfo.isFollowed = json.optInt("isfollowed");
        } catch (Exception e) {
            Log.e("UserCenterInfo", "fromJson exception:", e);
            userCenterInfo = null;
        }

        return userCenterInfo;
    }
}
