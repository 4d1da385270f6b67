/*
 * Maps an endpoint to a sign URL prefix. Only an exact match on the SZ endpoint gets the SZ URL;
 * every other endpoint gets the US URL, and null throws.
 */
package com.pelvevan.vpaicloud.storage.internal;

import com.privaria.AppConfig;

/**
 * OSS 签名URL管理
 */
public class SignServerUrls {

    public static String getSignUrlPrefix(String endpoint) {
        return endpoint.equals(AppConfig.ossEndpointSz)
                ? AppConfig.ossSignUrlSz
                : endpoint.equals(AppConfig.ossEndpointUs)
                ? AppConfig.ossSignUrlUs
                : AppConfig.ossSignUrlUs;
    }
}
