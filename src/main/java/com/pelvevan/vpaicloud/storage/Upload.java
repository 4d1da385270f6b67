/*
 * Public upload facade. The constructor copies UploadOption into UploadParams and builds an
 * OssUploader, which picks the endpoint, bucket and client. start hands that uploader a listener
 * that reposts every event to the main thread through a Handler on the main looper. cancel
 * forwards to the uploader, so the call order is construct, start, then optionally cancel.
 */
package com.pelvevan.vpaicloud.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvevan.vpaicloud.storage.internal.OssInfo;
import com.pelvevan.vpaicloud.storage.internal.OssUploader;
import com.pelvevan.vpaicloud.storage.internal.UploadListener;
import com.pelvevan.vpaicloud.storage.internal.UploadParams;

public class Upload {
    /**
     * Server codes compared by OssUploader and the registry; any other value, such as the default
     * 0, makes OssUploader fall back to the registry's server setting.
     */
    public static final int OSS_SERVER_SZ = 1;
    public static final int OSS_SERVER_US = 16;

    /**
     * All three methods run on the main thread; filename receives the local file path that was
     * uploaded, not the object name.
     */
    public interface UploadCallback {
        void onSuccess(String filename, String fileUrl, String endpoint, String bucket);
        void onFailure(String filename);
        void onProgress(long uploadedSize, long totalSize);
    }

    /**
     * endpoint and bucket are only kept when server matches neither code, directly or through the
     * registry; otherwise OssUploader replaces them in its params.
     */
    public static final class UploadOption {

        public String fileName;
        public String filePath;
        public String userId;
        public String endpoint;
        public String bucket;
        public int server;

        public UploadOption() {}

        @Override
        public String toString() {
            return "fileName: " + fileName + ", filePath: " + filePath + ", userId: " + userId + ", bucket: " + bucket + ", endpoint: " + endpoint;
        }
    }

    private OssUploader uploader;
    private Handler handler;

    /**
     * option must be non-null because toString is called first; the main-looper Handler lets
     * callbacks reach the main thread whatever thread the SDK reports on.
     */
    public Upload(Context context, UploadOption option) {
        Log.d("CloudLib_Upload", "Upload option: " + option.toString());

        handler = new Handler(Looper.getMainLooper());
        UploadParams params = new UploadParams();
        params.userId = option.userId;
        params.fileName = option.fileName;
        params.filePath = option.filePath;
        params.endpoint = option.endpoint;
        params.bucket = option.bucket;
        params.server = option.server;

        uploader = new OssUploader(context, params);
    }

    /**
     * A null callback is allowed and drops all events; runnables already posted before cancel
     * still run, since the uploader's canceled flag only stops new events.
     */
    public void start(UploadCallback callback) {
        uploader.upload(new UploadListener() {

            @Override
            public void onFailure(final String filePath) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(filePath);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final String filePath, final String patfUrl, final OssInfo ossInfo) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(filePath, patfUrl, ossInfo.endpoint, ossInfo.bucketName);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final long uploadedSize, final long totalSize) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(uploadedSize, totalSize);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only effective after start has created a task; before that it does nothing.
     */
    public void cancel() {
        uploader.cancel();
    }
}
