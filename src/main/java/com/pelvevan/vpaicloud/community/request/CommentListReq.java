/*
 * Plain request fields for fetching the comments of one post relative to the time in updatetm,
 * with count and history.
 */
package com.pelvevan.vpaicloud.community.request;

public class CommentListReq {

    /**
     * Mode constants 0 and 1 for newest and history refresh.
     */
    public static final int TYPE_NEWEST = 0;   // 最新
    public static final int TYPE_HISTORY = 1;  // 历史刷新
    public long postid;                        //ALL
    public long updatetm;                      //下拉刷新、加载更多，使用数据库中最旧或最新评论时间
    public int history;                        //下拉刷新加其他
    public int count;                          //ALL
}
