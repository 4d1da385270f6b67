/*
 * Builds a share-page link from an uploaded object URL. The registry first rewrites the storage
 * host to its CDN host. Then the first "/media/" becomes "/share.html?url=media/", and "&r=" plus
 * the account ("app" when null) is appended. A URL without "/media/" keeps its path but still gets
 * "&r=".
 */
package com.pelvevan.vpaicloud.storage;

import com.pelvevan.vpaicloud.storage.internal.ShareEndpointRegistry;

/**
 *  share.html页面地址前缀，用于生成分享页面地址
 */
public class Share {
    public static final String SHARE_URL_PREFIX = "http://share.example/share.html";
    public static final String SHARE_SZ_URL_PREFIX = "http://share-sz.example/share.html";

    public static String generateSharePageUrl(String imgUrl, String userAccount) {
        String sharePrefixUrl = null;
        if (userAccount == null) {
            userAccount = "app";
        }

        // Any exception, such as the one a null imgUrl raises inside rewriteUrl, makes the method
        // return null.
        try {
            String rewritedOssUrl = ShareEndpointRegistry.rewriteUrl(imgUrl);

            // 将 /media/ 路径改为分享页面地址
            sharePrefixUrl = rewritedOssUrl.replaceFirst("/media/", "/share.html?url=media/");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return sharePrefixUrl + "&r="+userAccount;
    }
}
