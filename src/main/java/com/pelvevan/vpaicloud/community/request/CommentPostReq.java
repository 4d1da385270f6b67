/*
 * Plain request fields for posting a comment on a post, with the replied user's id, name and
 * image, and optional reply and at-mention targets.
 */
package com.pelvevan.vpaicloud.community.request;

public class CommentPostReq {
    public long forumid;                    //ALL
    public String replyuid;                 //ALL
    public String replyname;                //ALL
    public String replyimg;                 //ALL
    public long postid;                     //ALL
    public String content;                  //ALL
    public long replyid;                    //无,看图说吧显示
    public long atuserid;                   //无,看图说吧显示
    public String atname;                   //无,看图说吧显示
}
