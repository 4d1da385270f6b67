/*
 * Holds the two built-in storage targets (the SZ and US buckets), keyed by bucket name, together
 * with static settings: the context, the selected server id and optional CDN overrides. The static
 * settings can be set before the instance exists. init must store a context before the first
 * getInstance, which otherwise passes null to the base class. rewriteUrl and getCdnUrl work with
 * or without an instance, falling back to built-in prefixes and CDN defaults. getPreferredEndpoint
 * maps the base class's getBestEndpoint back to one of the entries.
 */
package com.pelvevan.vpaicloud.storage.internal;

import android.content.Context;

import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ShareEndpointRegistry extends EndpointBase {
    private static Context context;
    private static ShareEndpointRegistry instance;

    /**
     * 0 matches neither server code, so OssUploader keeps the caller's endpoint until setServer
     * picks one.
     */
    private static int serverId = 0;
    private static String szCdnUrl;
    private static String usCdnUrl;

    /**
     * Two entries keyed by bucket name; HashMap iteration order is unspecified, so the first-match
     * loops below rely on at most one entry matching.
     */
    private HashMap<String, OssInfo> endpoints = new HashMap<>();


    /**
     * registerDefaultEndpoints reads the CDN overrides current at creation; later changes arrive
     * through setCdnUrls.
     */
    private ShareEndpointRegistry(Context ctx) {
        super(ctx);

        registerDefaultEndpoints();
        // US is listed before SZ as the candidates handed to the base class.
        String[] endpoints = {AppConfig.ossEndpointUs, AppConfig.ossEndpointSz};
        setCandidateEndpoints(endpoints);
    }

    public static synchronized ShareEndpointRegistry getInstance() {
        if (instance == null) {
            instance = new ShareEndpointRegistry(context);
        }
        return instance;
    }

    /**
     * With preload true the instance is created immediately, using the context just stored.
     */
    public static void init(Context ctx, boolean preload) {
        context = ctx;

        if (preload) {
            getInstance();
        }
    }

    /**
     * A null argument restores that region's default CDN domain on existing entries; without an
     * instance the values are only stored and applied when the instance is created.
     */
    public static void setCdnUrls(String szUrl, String usUrl) {
        szCdnUrl = szUrl;
        usCdnUrl = usUrl;

        if (instance != null) {
            for (Map.Entry<String, OssInfo> entry : instance.endpoints.entrySet()) {
                OssInfo ossInfo = entry.getValue();
                if (ossInfo != null) {
                    if (ossInfo.server == Upload.OSS_SERVER_SZ) {
                        ossInfo.cdnDomain = (szCdnUrl != null) ? szCdnUrl : "http://share-sz.example";
                    }
                    else if (ossInfo.server == Upload.OSS_SERVER_US) {
                        ossInfo.cdnDomain = (usCdnUrl != null) ? usCdnUrl : "http://share-us1.example";
                    }
                }
            }
        }
    }

    public static int getServer() {
        return serverId;
    }

    public static void setServer(int server) {
        serverId = server;
    }

    /**
     * With an instance, returns the matching entry's cdnDomain. Otherwise it returns the override,
     * else the default, and null for an unknown server.
     */
    public static String getCdnUrl(int server) {
        if (instance != null) {
            for (Map.Entry<String, OssInfo> entry : instance.endpoints.entrySet()) {
                OssInfo ossInfo = entry.getValue();
                if (ossInfo != null && ossInfo.server == server) {
                    return ossInfo.cdnDomain;
                }
            }
        }

        if (server == Upload.OSS_SERVER_SZ) {
            return (szCdnUrl != null) ? szCdnUrl : "http://share-sz.example";
        }
        else if (server == Upload.OSS_SERVER_US) {
            return (usCdnUrl != null) ? usCdnUrl : "http://share-us1.example";
        }
        else {
            return null;
        }
    }

    public static String rewriteUrl(String ossFullUrl) {
        String rewritedUrl = ossFullUrl;

        if (instance != null) {
            for (Map.Entry<String, OssInfo> entry : instance.endpoints.entrySet()) {
                OssInfo ossInfo = entry.getValue();
                if (ossInfo != null) {
                    String ossUrl = "http://" + ossInfo.bucketName + "." + ossInfo.endpoint;
                    if (ossFullUrl.startsWith(ossUrl)) {
                        rewritedUrl = ossFullUrl.replaceFirst(ossUrl, ossInfo.cdnDomain);
                        break;
                    }
                }
            }
        }
        else {
            //未初始化时，按内置的默认OSS域名替换为CDN域名
            if (ossFullUrl.startsWith("http://share-sz-bucket." + AppConfig.ossEndpointSz)) {
                String cdnUrl = getCdnUrl(Upload.OSS_SERVER_SZ);
                if (cdnUrl != null) {
                    rewritedUrl = ossFullUrl.replaceFirst("http://share-sz-bucket." + AppConfig.ossEndpointSz, cdnUrl);
                }
            }
            else if (ossFullUrl.startsWith("http://share-us-bucket." + AppConfig.ossEndpointUs)) {
                String cdnUrl = getCdnUrl(Upload.OSS_SERVER_US);
                if (cdnUrl != null) {
                    rewritedUrl = ossFullUrl.replaceFirst("http://share-us-bucket." + AppConfig.ossEndpointUs, cdnUrl);
                }
            }
        }

        return rewritedUrl;
    }

    /**
     * ossDomain equals the prefix rewriteUrl tests for, and cdnDomain takes the override when one
     * was set before creation.
     */
    private void registerDefaultEndpoints() {
        OssInfo oss1 = new OssInfo();
        oss1.server = Upload.OSS_SERVER_SZ;
        oss1.bucketName = "share-sz-bucket";
        oss1.endpoint = AppConfig.ossEndpointSz;
        oss1.ossDomain = "http://share-sz-bucket." + AppConfig.ossEndpointSz;
        if (szCdnUrl != null) {
            oss1.cdnDomain = szCdnUrl;
        }
        else {
            oss1.cdnDomain = "http://share-sz.example";
        }

        OssInfo oss2 = new OssInfo();
        oss2.server = Upload.OSS_SERVER_US;
        oss2.bucketName = "share-us-bucket";
        oss2.endpoint = AppConfig.ossEndpointUs;
        oss2.ossDomain = "http://share-us-bucket." + AppConfig.ossEndpointUs;
        if (usCdnUrl != null) {
            oss2.cdnDomain = usCdnUrl;
        }
        else {
            oss2.cdnDomain = "http://share-us1.example";
        }

        endpoints.put("share-us-bucket", oss2);
        endpoints.put("share-sz-bucket", oss1);
    }

    /**
     * Matches endpoint and bucket ignoring case and returns null when none match; OssClientManager
     * then builds a bare OssInfo.
     */
    public OssInfo findEndpoint(String endpoint, String bucket) {
        OssInfo matchChoice = null;
        for (Map.Entry<String, OssInfo> entry : endpoints.entrySet()) {
            OssInfo item = entry.getValue();
            if (item != null && item.endpoint.equalsIgnoreCase(endpoint) && item.bucketName.equalsIgnoreCase(bucket)) {
                matchChoice = item;
                break;
            }
        }

        return matchChoice;
    }

    /**
     * Falls back to the US entry when the best endpoint matches no entry, including when it is
     * null.
     */
    public OssInfo getPreferredEndpoint() {
        OssInfo item;
        OssInfo defaultChoice = endpoints.get("share-us-bucket");
        OssInfo finalChoice = defaultChoice;
        String endpoint = getBestEndpoint();
        for (Map.Entry<String, OssInfo> entry : endpoints.entrySet()) {
            item = entry.getValue();
            if (item != null && item.endpoint.equalsIgnoreCase(endpoint)) {
                finalChoice = item;
                break;
            }
        }

        return finalChoice;
    }
}
