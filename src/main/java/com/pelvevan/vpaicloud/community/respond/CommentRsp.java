/*
 * Serializable comment record filled by fromJson from a server JSON object. It holds the ids of
 * the forum, post, replied comment and users, plus the text, time, IP location and visibility.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 评论
 */
public final class CommentRsp implements Serializable {

    /**
     * 评论id
     */
    public long commentid;

    /**
     * 论坛id
     */
    public long forumid;

    /**
     * 帖子ID
     */
    public long postid;

    /**
     * 被回复的评论ID
     */
    public long replyid;

    /**
     * 评论人的用户ID
     */
    public long userid;

    /**
     * 被回复的用户，第三方唯一标识
     */
    public String replyuid;

    /**
     * 回复的用户名
     */
    public String replyname;

    /**
     * 回复人的头像
     */
    public String replyImg;

    /**
     * @ 人的用户ID
     */
    public long at;

    /**
     * @ 的用户名
     */
    public String atname;

    /**
     * 评论时间
     */
    public String time;

    /**
     * 评论内容
     */
    public String content;

    /**
     * 评论人ip属地，格式：省、城市|网络环境，例如：广东东莞|电信4G
     */
    public String ipaddr;

    /**
     * 是否可见
     */
    public int visible;

    /**
     * Every field is read with an opt getter, so missing keys give 0 or empty strings instead of
     * an error. Only a failure such as a null json reaches the catch and returns null.
     */
    public static CommentRsp fromJson(JSONObject json) {
        CommentRsp commentRsp;
        try {
            commentRsp = new CommentRsp();
            commentRsp.commentid     = json.optLong("commentid");
            commentRsp.forumid       = json.optLong("forumid");
            commentRsp.postid        = json.optLong("postid");
            commentRsp.replyid       = json.optLong("replyid");
            commentRsp.userid        = json.optLong("userid");
            commentRsp.replyuid      = json.optString("replyuid");
            commentRsp.replyname     = json.optString("replyname");
            // The JSON key is the lowercase replyimg, while the field is named replyImg.
            commentRsp.replyImg      = json.optString("replyimg");
            commentRsp.at            = json.optLong("at");
            commentRsp.atname        = json.optString("atname");
            // time keeps the raw server string and is not parsed into a date.
            commentRsp.time          = json.optString("time");
            commentRsp.content       = json.optString("content");
            commentRsp.ipaddr        = json.optString("ipaddr");
            // visible is 0 when the key is missing.
            commentRsp.visible       = json.optInt("visible");
        } catch (Exception e) {
            Log.e("CommentRsp", "fromJson exception:", e);
            commentRsp = null;
        }

        return commentRsp;
    }
}
