/*
 * Plain request fields for viewing another user's profile from the current user's account.
 */
package com.pelvevan.vpaicloud.community.request;

public class UserCenterReq {
    public String unionid;           //ALL
    public long forumid;             //ALL
    public long userid;              //ALL
    public long lookeduserid;        //ALL
}
