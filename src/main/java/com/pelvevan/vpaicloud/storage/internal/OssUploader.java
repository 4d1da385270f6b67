/*
 * Runs one object upload through the OSS SDK. The constructor resolves endpoint and bucket from
 * the explicit server code, then from the registry's server, and otherwise keeps the caller's
 * values. It then takes a client from OssClientManager and copies the manager's current info.
 * upload builds the object key and its URL, then starts an asynchronous put. Its progress, success
 * and failure go to the listener unless cancel has set the canceled flag.
 */
package com.pelvevan.vpaicloud.storage.internal;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.AppConfig;

import java.io.File;

public class OssUploader {
    private UploadParams params;
    private OSSClient ossClient;
    private boolean canceled = false;
    private OSSAsyncTask uploadTask;
    private OssInfo ossInfo;

    public OssUploader(Context context,  UploadParams uploadParams) {
        params = uploadParams;
        // An explicit server code overrides any endpoint and bucket given in the option.
        if (params.server == Upload.OSS_SERVER_SZ) {
            params.endpoint = AppConfig.ossEndpointSz;
            params.bucket = "share-sz-bucket";
        }
        else if (params.server == Upload.OSS_SERVER_US) {
            params.endpoint = AppConfig.ossEndpointUs;
            params.bucket = "share-us-bucket";
        }
        else {
            if (ShareEndpointRegistry.getServer() == Upload.OSS_SERVER_SZ) {
                params.endpoint = AppConfig.ossEndpointSz;
                params.bucket = "share-sz-bucket";
            }
            else if (ShareEndpointRegistry.getServer() == Upload.OSS_SERVER_US) {
                params.endpoint = AppConfig.ossEndpointUs;
                params.bucket = "share-us-bucket";
            }
        }

        // Both values must be set to get a specific client; if only one is set, it is ignored and
        // the preferred endpoint is used.
        if (params.endpoint != null && params.bucket != null) {
            Log.d("CloudLib_OSSUpload", "use special oss client, endpoint: " + params.endpoint + ", bucket: " + params.bucket);
            ossClient = OssClientManager.getInstance().getClientForEndpoint(context, params.endpoint, params.bucket);
        }
        else {
            Log.d("CloudLib_OSSUpload", "create new oss client");
            ossClient = OssClientManager.getInstance().getClient(context);
        }

        // Read straight after the client is obtained, so it describes that client; it drives the
        // URL and bucket name used by upload.
        ossInfo = OssClientManager.getInstance().getCurrentInfo();
    }

    /**
     * Returns the last path segment; filePath must be non-null when no fileName was given.
     */
    private String getFileName(String filePath) {
        File file = new File(filePath);
        return file.getName();
    }

    /**
     * Sets canceled before cancelling the task, so the failure the cancelled put reports
     * afterwards is not forwarded; before upload it does nothing.
     */
    public void cancel() {
        if (uploadTask != null) {
            canceled = true;
            uploadTask.cancel();
            uploadTask = null;
        }
    }

    public void upload(final UploadListener listener) {
        String newOssFileName;
        if (params.fileName != null && !params.fileName.isEmpty()) {
            newOssFileName = params.fileName;
        }
        else {
            newOssFileName = getFileName(params.filePath);
        }

        // Example: userId "u1", empty fileName and filePath "/sdcard/a.jpg" give the key
        // "media/u1/a.jpg".
        String ossFileName = "media/" + params.userId + "/" + newOssFileName;
        String localFile = params.filePath;

        params.url = "http://" + ossInfo.bucketName + "." + ossInfo.endpoint + "/" + ossFileName;
        if (ossInfo.endpoint.startsWith("http://")) {
            // An endpoint given with its scheme is an IP address (a store on this network), which the
            // SDK addresses by path: http://<ip:port>/<bucket>/<key>.
            params.url = ossInfo.endpoint + "/" + ossInfo.bucketName + "/" + ossFileName;
        }
        // Reset so an uploader reused after a cancel forwards events for the new upload.
        canceled = false;
        PutObjectRequest putObjectRequest = new PutObjectRequest(ossInfo.bucketName, ossFileName, localFile);
        putObjectRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (listener != null && !canceled) {
                    listener.onProgress(currentSize, totalSize);
                }
            }
        });

        Log.d("CloudLib_OSSUpload", "start upload filepath: " + params.filePath + ", newOssFileName: " + newOssFileName);

        // Kept so cancel can reach the running task; the SDK calls these callbacks off the main
        // thread, and Upload reposts them.
        uploadTask = ossClient.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("CloudLib_OSSUpload", "upload success, filepath: " + params.filePath + ", ossfileurl: " + params.url + ", canceled: " + canceled);
                // Reports the URL computed before the put, not data from the result.
                if (listener != null && !canceled) {
                    listener.onSuccess(params.filePath, params.url, ossInfo);
                }
            }
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                Log.e("CloudLib_OSSUpload", "upload error, filepath: " + params.filePath);

                if (clientExcepion != null) {
                    Log.e("CloudLib_OSSUpload", "oss ClientException: " + clientExcepion.getMessage() + ", isCanceledException: " + clientExcepion.isCanceledException());
                }
                if (serviceException != null) {
                    Log.e("CloudLib_OSSUpload", "ErrorCode: " + serviceException.getErrorCode());
                    Log.e("CloudLib_OSSUpload", "RequestId: " + serviceException.getRequestId());
                    Log.e("CloudLib_OSSUpload", "HostId: " + serviceException.getHostId());
                    Log.e("CloudLib_OSSUpload", "RawMessage: " + serviceException.getRawMessage());
                }
                if (listener != null && !canceled) {
                    listener.onFailure(params.filePath);
                }
            }
        });
    }
}
