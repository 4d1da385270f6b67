/*
 * Plain fields that describe one banner. They match BannerAd, except that LinkURL is spelled here
 * with capitals. The newest and history constants have no matching field in this class.
 */
package com.pelvevan.vpaicloud.community.request;

public class PostBannerReq {
    public static final int TYPE_NEWEST = 0;   // 最新
    public static final int TYPE_HISTORY = 1;  // 历史刷新

    public int bannerid;                        //ALL
    public String imageurl;                     //banner
    public String LinkURL;                      //banner
    public int rank;                            //banner
    public int views;                           //banner
    public int visible;                         //banner
}
