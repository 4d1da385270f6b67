/*
 * Plain request fields for following or unfollowing a user, where lookeduserid names the target
 * user.
 */
package com.pelvevan.vpaicloud.community.request;

public class FollowReq {
    public String unionid;                      //ALL
    public long forumid;                        //ALL
    public long userid;                         //ALL
    /**
     * 关注
     */
    public long lookeduserid;                   //关注
    public int type;                            //关注,取消关注
}
