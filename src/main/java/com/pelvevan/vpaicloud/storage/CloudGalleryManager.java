/*
 * Wraps four community-client requests: starting a stereo process, and listing, adding and
 * deleting cloud gallery entries. Each request's raw callback is reduced to a success or failure
 * call on the caller's callback. An httpResultCode of 0 counts as success, and any other code is
 * passed to onFailure unchanged. The ret argument is never read, and resultData is forwarded only
 * by the list request. Callbacks are invoked directly from the client's callback, with no thread
 * switch here.
 */
package com.pelvevan.vpaicloud.storage;

import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;

import java.util.List;

public class CloudGalleryManager {
    private static CloudGalleryManager instance = null;

    /**
     * Created on first call and reused afterwards; the manager holds no per-instance state, so any
     * instance behaves the same.
     */
    public static CloudGalleryManager getInstance() {
        if (instance == null) {
            instance = new CloudGalleryManager();
        }
        return instance;
    }

    /**
     * Only httpResultCode decides the outcome; ret and resultData are dropped.
     */
    public void startStereoProcess(StereoProcessReq stereoProcessReq, final GalleryOpCallback callback) {
        CommunityClient.getClient().requestStartStereoProcess(stereoProcessReq, new CommunityHttpCallback() {
            @Override
            public void onCommunityHttpCallback(int httpResultCode, int ret, List resultData) {
                if (httpResultCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(httpResultCode);
                }
            }
        });
    }

    /**
     * On success the raw, untyped resultData list is handed over as is; on failure no data is
     * delivered.
     */
    public void fetchCloudGalleryList(final String userAccount, final GalleryListCallback callback) {
        CommunityClient.getClient().requestCloudGalleryList(userAccount, new CommunityHttpCallback() {
            @Override
            public void onCommunityHttpCallback(int httpResultCode, int ret, List resultData) {
                if (httpResultCode == 0) {
                    callback.onSuccess(resultData);
                } else {
                    callback.onFailure(httpResultCode);
                }
            }
        });
    }

    /**
     * The whole list goes out in one request, so a single success or failure covers the entire
     * batch.
     */
    public void addCloudGallery(List<CloudGalleryReq> cloudGalleryReqs, final GalleryOpCallback callback) {
        CommunityClient.getClient().requestCloudGalleryAdd(cloudGalleryReqs, new CommunityHttpCallback() {
            @Override
            public void onCommunityHttpCallback(int httpResultCode, int ret, List resultData) {
                if (httpResultCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(httpResultCode);
                }
            }
        });
    }

    /**
     * The whole list goes in one request, and one callback reports the result for all entries.
     */
    public void deleteCloudGallery(List<CloudGalleryReq> cloudGalleryReqs, final GalleryOpCallback callback) {
        CommunityClient.getClient().requestCloudGalleryDelete(cloudGalleryReqs, new CommunityHttpCallback() {
            @Override
            public void onCommunityHttpCallback(int httpResultCode, int ret, List resultData) {
                if (httpResultCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(httpResultCode);
                }
            }
        });
    }

    /**
     * Used by the three operations that return no data; onFailure receives the nonzero
     * httpResultCode.
     */
    public interface GalleryOpCallback {
        void onSuccess();
        void onFailure(int code);
    }

    /**
     * Used by the list request; onSuccess receives the client's resultData list without
     * conversion.
     */
    public interface GalleryListCallback {
        void onSuccess(List resultData);
        void onFailure(int code);
    }
}
