/*
 * Serializable forum post parsed from a server JSON object, including nested attachment and like
 * arrays built with Attachment.fromJson and Likes.fromJson. equals compares only the identity
 * fields forumid, postid, authorid and authoruid. toJson writes back a subset of the fields,
 * including attachments but not likes.
 */
package com.pelvevan.vpaicloud.community.respond;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子
 */
public final class Post implements Serializable {

    public final static int STATUS_INIT = 0;
    public final static int STATUS_REVIEWED = 1;
    public final static int STATUS_REJECT = 2;
    /**
     * 论坛id
     */
    public long forumid;

    /**
     * 帖子id
     */
    public long postid;

    /**
     * 作者id
     */
    public long authorid;

    /**
     * 作者第三方唯一标识
     */
    public String authoruid;

    /**
     * 作者
     */
    public String author;

    /**
     * 作者头像
     */
    public String authorimg;

    /**
     * 视频缩略图
     */
    public String thumburl;

    /**
     * 发表帖子人ip
     */
    public String ipaddr;

    /**
     * 摘要内容
     */
    public String content;

    /**
     * 发表时间
     */
    public String createtime;

    /**
     * 所在地地址
     */
    public String addr;

    /**
     * 标识
     */
    public long rank;

    /**
     * 浏览量
     */
    public long views;

    /**
     * 收藏数
     */
    public long favs;

    /**
     * 点赞总数
     */
    public long up;

    /**
     * 踩数
     */
    public long down;

    /**
     * 评论总数
     */
    public long comments;

    /**
     * 是否为最佳
     */
    public int isbest;

    /**
     * 状态：0，初始；1，审核通过；2，审核拒绝
     */
    public int status;

    /**
     * 图片或视频文件
     */
    public Attachment[] atts;

    /**
     * 点赞数组
     */
    public Likes[] likes;

    /**
     * Scalar fields use opt getters, so missing keys give 0 or empty strings. Inside the arrays
     * getJSONObject is used, so one element that is not an object drops the whole post to null.
     */
    public static Post fromJson(JSONObject json) {
        Post post;
        try {
            post = new Post();
            post.postid     = json.optLong("postid");
            post.forumid    = json.optLong("forumid");
            post.authorid   = json.optLong("authorid");
            post.authoruid  = json.optString("authoruid");
            post.author     = json.optString("author");
            post.authorimg  = json.optString("authorimg");
            post.thumburl   = json.optString("thumburl");
            post.ipaddr     = json.optString("ipaddr");
            post.content    = json.optString("content");
            post.addr       = json.optString("addr");
            post.createtime = json.optString("createtime");
            post.rank       = json.optLong("rank");
            post.views      = json.optLong("views");
            post.favs       = json.optLong("favs");
            post.up         = json.optLong("up");
            post.down       = json.optLong("down");
            post.comments   = json.optLong("comments");
            post.isbest     = json.optInt("isbest");
            post.status     = json.optInt("status");

            // atts stays null when the key is absent or the array is empty; it is never set to a
            // zero-length array.
            JSONArray attachments = json.optJSONArray("atts");
            if (attachments != null) {
                int count = attachments.length();
                if (count > 0) {
                    post.atts = new Attachment[count];
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = attachments.getJSONObject(i);
                        Attachment attachment = Attachment.fromJson(obj);
                        // When Attachment.fromJson returns null, that slot stays null and the
                        // array keeps its full length, so code reading atts must allow null
                        // elements.
                        if (attachment != null) {
                            post.atts[i] = attachment;
                        }
                    }
                }
            }

            // Same rules as for atts: likes stays null when the array is missing or empty, and
            // each parsed like keeps its index.
            JSONArray likesId = json.optJSONArray("likes");
            if (likesId != null) {
                int count = likesId.length();
                if (count > 0) {
                    post.likes = new Likes[count];
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = likesId.getJSONObject(i);
                        Likes likes = Likes.fromJson(obj);
                        if (likes != null) {
                            post.likes[i] = likes;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Post", "fromJson exception:", e);
            post = null;
        }

        return post;
    }

    /**
     * Two posts are equal when the forum id, post id, author id and author uid all match. Content,
     * counts and status are ignored, so a copy with newer counts still compares equal, and
     * TextUtils.equals treats two null uids as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Post) {
            Post tmp = (Post)o;
            return (forumid == tmp.forumid && postid == tmp.postid && authorid == tmp.authorid && TextUtils.equals(authoruid, tmp.authoruid));
        }
        return false;
    }

    /**
     * Writes only the ids, author fields, thumbnail and content, plus the attachments. Counts,
     * status, times, addresses and likes are left out, so fromJson on this output gives 0 or empty
     * values for them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("forumid", forumid);
        json.put("postid", postid);
        json.put("authorid", authorid);
        json.put("authoruid", authoruid);
        json.put("author", author);
        json.put("authorimg", authorimg);

        json.put("thumburl", thumburl);
        json.put("content", content);

        // The atts key is left out for a null or empty array, which matches how fromJson leaves
        // atts null in that case.
        if (atts != null && atts.length > 0) {
            JSONArray jsonAtts = new JSONArray();
            for (Attachment att : atts) {
                jsonAtts.put(att.toJson());
            }
            json.put("atts", jsonAtts);
        }

        return json;
    }
}
