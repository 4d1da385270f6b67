package com.pelvevan.vpaicloud.community.request;

/**
 * The fields that are used depend on type, as listed above.
 */
public class ReportAddReq {
    //当type = 1 举报帖子使用 forumid + unionid + postid + content，其余默认
    //当type = 2 举报评论使用 forumid + unionid + postid + commentid + content, reporteduserid 其余默认
    //当type = 3 举报用户使用 forumid + unionid + content, reporteduserid 其余默认
    public long forumid;            //ALL
    public String unionid;          //ALL
    public int type;                //ALL
    public long userid;             //on the drawer(self)
    public long postid;             //post report comment report
    public long commentid;          //comment report
    public long reporteduserid;     //other
    public String content;          //ALL
}
