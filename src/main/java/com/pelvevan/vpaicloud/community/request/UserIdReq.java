/*
 * Plain request fields identifying the current user within a forum.
 */
package com.pelvevan.vpaicloud.community.request;

public class UserIdReq {
    public String unionid;          //ALL
    public long userid;             //ALL
    public long forumid;            //ALL
}
