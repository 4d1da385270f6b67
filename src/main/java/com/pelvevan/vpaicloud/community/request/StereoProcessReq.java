/*
 * Plain request fields linking an original video to its generated stereo video and cover image.
 */
package com.pelvevan.vpaicloud.community.request;

public class StereoProcessReq {

    public String uuid;
    public String videoUrl;                 //原始视频url
    public String stereoVideoUrl;           //生成的立体视频url，此时不能为空
    public String thumbUrl;                 //封面图的url

}
