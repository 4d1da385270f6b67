package com.privaria;

/**
 * Build-time settings of the app: product flags, and every address the app reaches. Each address
 * defaults to the value the code has always used and can be overridden by the system property
 * {@code vpai.<name>}, so runs and tests can point the app at stand-ins on this machine.
 */
public class AppConfig {

    public static final String appName = "VPAI";
    public static final String appTag = null;
    public static final String websiteUrl = setting("websiteUrl", "https://www.camera-help.example/");
    /** CDN bases handed to VPaiCloud.setDomain; null leaves VPaiCloud's own defaults. */
    public static final String serverUrl = setting("serverUrl", null);
    public static final String downloadUrl = setting("downloadUrl", null);
    /** Default OSS server for VPaiCloud.setServer (Upload.OSS_SERVER_SZ = 1, OSS_SERVER_US = 16). */
    public static final int defaultFlags = 1;

    public static final String wechatAppId = "WECHAT_APP_ID";
    public static final String wechatAppSecret = "WECHAT_APP_SECRET";

    /** The camera must report this manufactory, or a device id within reserved[0]..reserved[1]. */
    public static final String channelId = "VPAI";
    /**
     * Index 0 is the low bound, index 1 the high bound.
     */
    public static final String[] reserved = {null, null};

    public static final boolean isDebug = false;
    public static final boolean isLocalEnabled = true;
    public static final boolean isAutoUpdate = true;
    public static final boolean isOssEnabled = true;
    public static final boolean isTestServer = true;
    public static final boolean isOverseas = true;
    public static final boolean isNoUpdate = true;
    public static final boolean isShowGuide = true;
    public static final boolean isLogEnabled = false;

    // camera
    public static final String cameraAddress = setting("cameraAddress", "192.168.5.1");
    public static final String multicastAddress = setting("multicastAddress", "224.0.1.1");
    public static final String broadcastAddress = setting("broadcastAddress", "255.255.255.255");

    // shell
    /** The update server: camera firmware, app and phone checks, and the device registration. */
    public static final String deviceCheckUrl = setting("deviceCheckUrl", "https://api.update-service.example/upgrade/devicecheck");
    public static final String appCheckUrl = setting("appCheckUrl", "https://api.upgrade-service.example/upgrade/appcheck?");
    public static final String phoneCheckUrl = setting("phoneCheckUrl", "https://api.vendor.example/upgrade/phonecheck?");
    public static final String deviceRegUrl = setting("deviceRegUrl", "https://api.vendor.example/api/");

    // cloud and community
    public static final String communityUrl = setting("communityUrl", "https://forum.community.example/api/");
    /** Aliyun OSS endpoints of the two share buckets (Shenzhen, US west) and the prefixes of their sign servers. */
    public static final String ossEndpointSz = setting("ossEndpointSz", "oss-cn-shenzhen.aliyuncs.com");
    public static final String ossEndpointUs = setting("ossEndpointUs", "oss-us-west-1.aliyuncs.com");
    public static final String ossSignUrlSz = setting("ossSignUrlSz", "https://forum.example/api/sign?content=");
    public static final String ossSignUrlUs = setting("ossSignUrlUs", "https://api.example/upgrade/sign?content=");
    /** The app server of the cloud login (AppServerTCPClient, plain TCP). */
    public static final String appServerHost = setting("appServerHost", "api.appserver.example");
    /**
     * A property value that isn't a number throws NumberFormatException and stops the class from
     * loading.
     */
    public static final int appServerPort = Integer.parseInt(setting("appServerPort", "8008"));
    /** WeChat OAuth (WXLoginHepler) and the Weibo API (WBManager): the bases their paths follow. */
    public static final String wechatApiUrl = setting("wechatApiUrl", "https://api.weixin.qq.com/sns/");
    public static final String weiboApiUrl = setting("weiboApiUrl", "https://api.weibo.com/");
    /** The FAQ page (FaqActivity) and the terms page (AboutActivity). */
    public static final String faqUrl = setting("faqUrl", "https://www.camera-help.example/faq.html");
    public static final String termsUrl = setting("termsUrl", "https://www.app-terms.example/cgu/");

    // media
    /** Root URL of the YouTube Data API client (YouTubeManager). */
    public static final String youtubeRootUrl = setting("youtubeRootUrl", "https://www.googleapis.com/");

    static String setting(String name, String def) {
        // Read once, at class load: setting "vpai.serverUrl" overrides serverUrl, and a property
        // set later has no effect.
        return System.getProperty("vpai." + name, def);
    }
}
