package com.pelvevan.vpaicloud.storage.internal;

/**
 * What one upload needs, copied from the caller's Upload.UploadOption. OssUploader fills endpoint
 * and bucket from the server id and sets url to the uploaded object's address.
 */
public class UploadParams {
    /**
     * Plain fields with no checks; each stays null, and server 0, until assigned.
     */
    public String userId;
    public String fileName;
    public String filePath;
    public String endpoint;
    public String bucket;
    public String url;
    public int server;
}
