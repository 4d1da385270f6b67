/*
 * Upload events from OssUploader; patfUrl is the URL the uploader computed before the put.
 */
package com.pelvevan.vpaicloud.storage.internal;

public interface UploadListener {
    void onSuccess(String filePath, String patfUrl, OssInfo ossInfo);
    void onFailure(String filePath);
    void onProgress(long uploadedSize, long totalSize);
}
