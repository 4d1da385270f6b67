/*
 * Plain request fields identifying a post and a user for a like.
 */
package com.pelvevan.vpaicloud.community.request;

public class PraiseReq {
    public long postid;
    public long forumid;
    public long userid;
    public String unionid;
}
