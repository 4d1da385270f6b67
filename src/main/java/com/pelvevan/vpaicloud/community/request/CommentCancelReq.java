/*
 * Plain request fields that identify a comment to cancel, by forum, post, comment and replied
 * user.
 */
package com.pelvevan.vpaicloud.community.request;

public class CommentCancelReq {
    public long forumid;                    //ALL
    public String replyuid;                 //ALL
    public long postid;                     //ALL
    public long commentid;                  //ALL
    public long replyid;                    //看图说吧显示
}
