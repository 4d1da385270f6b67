/*
 * Mutable description of one storage target. The two registered instances are shared by the
 * registry and its callers, so setCdnUrls changes are visible to every holder.
 */
package com.pelvevan.vpaicloud.storage.internal;

public final class OssInfo {

    // OSS访问的终结点, 如: oss-us-west-1.aliyuncs.com
    public String endpoint;

    // 存储空间名称，如：myspace
    public String bucketName;

    // OSS直接访问的域名，如：http://myspace.oss-us-west-1.aliyuncs.com
    public String ossDomain;

    // CDN域名
    public String cdnDomain;

    // 存储区域，sz为深圳，us为美国
    public int server;

    @Override
    public String toString() {
        return "OSSInfo endpoint: " + endpoint
                + ", bucketname: " + bucketName
                + ", ossDomain: " + ossDomain
                + ", cdnDomain: " + cdnDomain;
    }
}
