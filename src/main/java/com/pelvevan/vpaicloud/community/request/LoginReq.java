/*
 * Plain request fields for logging a user in to a forum.
 */
package com.pelvevan.vpaicloud.community.request;

public class LoginReq {
    public String unionid;
    public String author;
    public String authorimg;
    public int plateId;                 // 论坛ID
}
