/*
 * Background service that deletes one gallery file from cloud storage on request. startDeleteFile
 * packs the file into an explicit intent, and onStartCommand dispatches on its action. deleteFile
 * sends a single-item delete request when the current user is logged in to the cloud, and reports
 * success or failure through NotifyReceiver notifications.
 */
package com.privaria.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.CloudGalleryManager;
import com.privaria.broadcast.NotifyReceiver;
import com.privaria.gallery.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudService extends Service {
    private static final String TAG = CloudService.class.getSimpleName();
    private static final String ACTION_DELETEFILE = "ACTION_DELETEFILE";
    private static final String KEY_FILE = "KEY_FILE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the delete action is handled; any other action is ignored.
        switch (intent.getAction()) {
            case ACTION_DELETEFILE:
                deleteFile((FileInfo) intent.getSerializableExtra(KEY_FILE));
                break;
        }
        // With START_NOT_STICKY, the system does not restart the service to redeliver a request if
        // it is killed.
        return START_NOT_STICKY;
    }

    public static void startDeleteFile(Context context, FileInfo selectedFile){
        Intent intent = new Intent(ACTION_DELETEFILE);
        intent.setClass(context, CloudService.class);
        // The FileInfo travels as a Serializable extra and is read back with getSerializableExtra.
        intent.putExtra(KEY_FILE, selectedFile);
        context.startService(intent);
    }

    private void deleteFile(final FileInfo fileInfo) {
        // Without a cloud user id, no request is sent and the failure notification is shown right
        // away.
        if (CloudConfig.curUser().isCloudLogin()) {
            CloudGalleryReq cloudGalleryReq = fileInfo.toCloudGalleryReq();
            List<CloudGalleryReq> cloudGalleryReqList = new ArrayList<>();
            cloudGalleryReqList.add(cloudGalleryReq);
            CloudGalleryManager.getInstance().deleteCloudGallery(cloudGalleryReqList, new CloudGalleryManager.GalleryOpCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "cloudservice delete file success fileName: " + fileInfo.name);
                    // Code 0 with the file name reports success; the failure paths use code 2
                    // without a name.
                    NotifyReceiver.sendNotification(CloudService.this, 0, fileInfo.name);
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.d(TAG, "cloudservice delete file fail fileName: " + fileInfo.name);
                    NotifyReceiver.sendNotification(CloudService.this, 2);
                }
            });
        }else{
            Log.d(TAG, "cloudservice not login delete file fail fileName: " + fileInfo.name);
            NotifyReceiver.sendNotification(CloudService.this, 2);
        }
    }
}
