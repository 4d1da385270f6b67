package com.pelvevan.vpaicloud.community.callback;

import java.util.List;

/**
 * 论坛相关网络请求之后通知返回数据的回调
 */

public interface CommunityHttpCallback {
    /**
     * @param currentRequestType    当前请求的类型
     * @param returnCode            请求返回码
     * @param results               返回的数据
     */
    void onCommunityHttpCallback(int currentRequestType, int returnCode, List results);
}
