/*
 * Supplies the upload-complete handler for BaseUploadController. For a photo or video it stores
 * the uploaded URL as the share URL, registers the file in the cloud gallery, and reports the
 * outcome through customSuccess or customFail. For thumbnail types it only stores the URL as the
 * thumbnail URL and calls neither subclass method.
 */
package com.privaria.gallery;

import android.util.Log;

import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.CloudGalleryManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUpdateController extends BaseUploadController {
    private final String TAG = "Vpai_" + BaseUpdateController.class.getSimpleName();

    @Override
    protected IUpload getIUpload() {
        // A new handler object is made for each task by createTask.
        return new IUpload() {
            @Override
            public void success(final UploadBean uploadBean) {
                if (uploadBean.mType == UPLOAD_VIDEO || uploadBean.mType == UPLOAD_PHOTO) {
                    uploadBean.mFileInfo.shareUrl = uploadBean.mUploadUrl;
                    CloudGalleryReq cloudGallery = uploadBean.mFileInfo.toCloudGalleryReq();
                    List<CloudGalleryReq> clouldGalleries = new ArrayList<>();
                    clouldGalleries.add(cloudGallery);
                    CloudGalleryManager.getInstance().addCloudGallery(clouldGalleries, new CloudGalleryManager.GalleryOpCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "updateCloudGallery:success");
                            // customSuccess runs only when the gallery add succeeds. A gallery
                            // failure is logged and reported through customFail.
                            customSuccess(uploadBean);
                        }

                        @Override
                        public void onFailure(int code) {
                            Log.d(TAG, "updateCloudGallery:failed");
                            customFail("updateCloudGallery:failed " + code);
                        }
                    });
                } else {
                    // Thumbnail types land here. The URL goes onto the same FileInfo that the main
                    // upload converts with toCloudGalleryReq, so it reaches the gallery entry when
                    // the thumbnail task is queued ahead of it.
                    uploadBean.mFileInfo.thumbnailUrl = uploadBean.mUploadUrl;
                }
            }
        };
    }

    abstract void customSuccess(UploadBean uploadBean);

    abstract void customFail(String error);
}
