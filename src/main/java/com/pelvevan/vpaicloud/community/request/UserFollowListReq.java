package com.pelvevan.vpaicloud.community.request;

/**
 * history takes 0, 1 or 2 as defined below. updatetm is the time boundary for refresh and history.
 * userid is used for your own list, lookeduserid for another user's.
 */
public class UserFollowListReq {
    //查关注列表 forumid + lookeduserid+ userid  + unionid + updatetm + history + count
    //updatetm history 根据实际情况使用
    public static final int TYPE_NEWEST = 0;   // 最新
    public static final int TYPE_REFRESH = 1;  // 刷新
    public static final int TYPE_HISTORY = 2;  // 历史刷新
    public String unionid;                  //new pull refresh history
    public long userid;                     //host
    public long forumid;                    //new pull refresh history
    public long lookeduserid;               //other
    public long updatetm;                   //pull refresh history
    public int count;                       //new pull refresh history
    public int history;                     //pull refresh history
}
