package com.pelvevan.vpaicloud.community.request;

/**
 * history takes TYPE_NEWEST (0), TYPE_REFRESH (1) or TYPE_HISTORY (2). updatetm is used for
 * refresh and history. keywords applies to search, and userid to host or other-user lists.
 */
public class PostListReq {
    public static final int TYPE_NEWEST = 0;   // 最新
    public static final int TYPE_REFRESH = 1;  // 刷新
    public static final int TYPE_HISTORY = 2;  // 历史刷新
    public String unionid;                  //new pull refresh history search search other
    public long forumid;                    //new pull refresh history search search other
    public long updatetm;                   //pull refresh history search search other
    public int history;                     //pull refresh history search search other
    public int count;                       //new pull refresh history search search other
    public String keywords;                 //search search
    public long userid;                     //host & other
    public int best;                        //host
    public int isadmin;                     //host
    public String author;                   //other
}
