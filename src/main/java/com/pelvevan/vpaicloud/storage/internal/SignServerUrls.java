package com.pelvevan.vpaicloud.storage.internal;

/**
 * OSS 签名URL管理
 */
public class SignServerUrls {

    /**
     * Any endpoint other than the Shenzhen one, including an unknown endpoint, uses the US sign
     * service. A null endpoint throws.
     */
    public static String getSignUrlPrefix(String endpoint) {
        return endpoint.equals("oss-cn-shenzhen.aliyuncs.com")
                ? "https://forum.example/api/sign?content="
                : endpoint.equals("oss-us-west-1.aliyuncs.com")
                ? "https://api.example/upgrade/sign?content="
                : "https://api.example/upgrade/sign?content=";
    }
}
