/*
 * Runs uploads of photos, videos and their thumbnails one at a time through a queue. A caller
 * builds an UploadBean per file, wraps it with createTask, which attaches the subclass's IUpload
 * handler, and passes the tasks to startUpload. Each success updates progress, calls the handler,
 * removes the head of the queue and starts the next task, and it clears mUploading when the queue
 * is empty. A failure stops the chain and asks CloudService to delete the other file of the
 * photo/video-thumbnail pair; the receiver registered in onCreate turns that result into
 * customFail. onCreate must run before tasks are built, because each Upload is created with
 * mContext.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.Config;
import com.privaria.broadcast.NotifyReceiver;
import com.privaria.cloud.CloudService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public abstract class BaseUploadController {
    private static final String TAG = "Vpai_" + BaseUploadController.class.getSimpleName();
    /**
     * Upload kinds: the type picks the server name and local path in UploadBean, and it decides
     * whether the local thumbnail is deleted after a successful upload.
     */
    protected static final int UPLOAD_PHOTO_THUMBNAIL = 0;
    protected static final int UPLOAD_PHOTO = 1;
    protected static final int UPLOAD_VIDEO = 2;
    protected static final int UPLOAD_VIDEO_THUMBNAIL = 3;
    /**
     * Tasks wait here in order; the running task stays at the head until it succeeds. mUploading
     * tells whether the head has been started.
     */
    private Queue<UploadTask> mUploadQueue = new LinkedList<>();
    private boolean mUploading;
    private NotifyReceiver mNotifyReceiver = new NotifyReceiver();
    protected Context mContext;

    protected void onCreate(Context context) {
        mContext = context;
        mNotifyReceiver.register(mContext);
        mNotifyReceiver.setCallback(new NotifyReceiver.Callback2() {

            @Override
            public void run(Object... args) {
                int mResult = (Integer) args[0];
                // The failed upload's counterpart delete has finished: 0 deleted (args[1] holds
                // its name), 2 not deleted. Either way the upload failed.
                if (mResult == 0 || mResult == 2) {
                    String error = mResult == 0 ? (String) args[1] : null;
                    customFail(error);
                }
            }
        });
    }

    protected void onDestroy() {
        mNotifyReceiver.unregister(mContext);
    }

    /**
     * The head of the queue is started unless a task is still running. Calling this again while a
     * task is still running only adds the new tasks to the queue. With an empty queue and no
     * tasks, peek() returns null and this throws.
     */
    public void startUpload(UploadTask... uploadTasks) {
        Collections.addAll(mUploadQueue, uploadTasks);
        if (!mUploading) {
            mUploading = true;
            mUploadQueue.peek().start();
        }
    }

    /**
     * Calls stop on every queued task, including ones never started, which cancels each Upload and
     * calls deleteThumbnail. The tasks stay queued, so a later startUpload starts the same head
     * again.
     */
    public void stopUpload() {
        mUploading = false;
        for (UploadTask uploadTask : mUploadQueue) {
            uploadTask.stop();
        }
    }

    public UploadTask createTask(UploadBean uploadBean) {
        UploadTask task = new UploadTask(uploadBean);
        task.mCurrentUploadBean.mIUpload = getIUpload();
        return task;
    }

    /**
     * On success, the task built here copies the endpoint and bucket its upload reported into
     * lastUploadBean.
     */
    public UploadTask createTask(UploadBean uploadBean, UploadBean lastUploadBean) {
        UploadTask task = new UploadTask(uploadBean, lastUploadBean);
        task.mCurrentUploadBean.mIUpload = getIUpload();
        return task;
    }

    abstract void customFail(String error);

    protected interface IUpload {
        void success(UploadBean uploadBean);
    }

    protected abstract IUpload getIUpload();

    public class UploadTask {
        private Upload mUpload;
        protected UploadBean mCurrentUploadBean;
        private UploadBean mLastUploadBean;

        private UploadTask(UploadBean uploadBean, UploadBean lastUploadBean) {
            this(uploadBean);
            mLastUploadBean = lastUploadBean;
        }

        /**
         * The Upload is built at once from the bean's current name, path, endpoint and bucket, so
         * later changes to the bean do not change this Upload's options.
         */
        private UploadTask(UploadBean uploadBean) {
            mCurrentUploadBean = uploadBean;
            Upload.UploadOption uploadOption = new Upload.UploadOption();
            uploadOption.userId = uploadBean.mUserId;
            uploadOption.fileName = uploadBean.getFileName();
            uploadOption.filePath = uploadBean.getFilePath();
            uploadOption.endpoint = uploadBean.mEndpoint;
            uploadOption.bucket = uploadBean.mBucket;
            mUpload = new Upload(mContext, uploadOption);
        }

        private void start() {
            Log.d(TAG, "uploadtask start");
            mUpload.start(createCallback());
        }

        private void stop() {
            Log.d(TAG, "uploadtask stop");
            if (mUpload != null) {
                mUpload.cancel();
                mCurrentUploadBean.mFileInfo.deleteThumbnail();
            }
        }

        private Upload.UploadCallback createCallback() {
            return new Upload.UploadCallback() {
                @Override
                public void onSuccess(String filePath, String ossFile, String endPoint, String bucket) {
                    Log.d(TAG, "upload success\nfilepath: " + filePath + "\nossFile: " + ossFile + "\nendpoint: " + endPoint + "\nbucket: " + bucket);
                    mCurrentUploadBean.mUploadUrl = ossFile;
                    // Video and video-thumbnail uploads keep the local thumbnail file; photo and
                    // photo-thumbnail uploads delete it here.
                    if (mCurrentUploadBean.mType == UPLOAD_VIDEO_THUMBNAIL || mCurrentUploadBean.mType == UPLOAD_VIDEO) {
                        Log.d(TAG, "upload thumb success not delete video thumb: " + mCurrentUploadBean.mFileInfo.thumbnailPath);
                    } else {
                        Log.d(TAG, "upload thumb success delete file fileName: " + mCurrentUploadBean.mFileInfo.thumbnailPath);
                        mCurrentUploadBean.mFileInfo.deleteThumbnail();
                    }
                    if (mLastUploadBean != null) {
                        mLastUploadBean.mEndpoint = endPoint;
                        mLastUploadBean.mBucket = bucket;
                    }
                    // Forces the display to 100% before the handler and the next task run.
                    mCurrentUploadBean.progress();

                    mCurrentUploadBean.mIUpload.success(mCurrentUploadBean);

                    // Only the queue head is ever started, so poll removes the task that just
                    // finished before its successor starts.
                    mUploadQueue.poll();
                    if (mUploadQueue.peek() != null) {
                        mUploadQueue.peek().start();
                    } else {
                        mUploading = false;
                    }
                }

                @Override
                public void onFailure(String filePath) {
                    Log.d(TAG, "upload fail\nfilePath: " + filePath);
                    // The queue is not polled here, so the failed task stays at the head and the
                    // next startUpload restarts it ahead of any tasks it adds.
                    mUploading = false;
                    // The delete targets the other file of the pair: a photo or video failure
                    // deletes the server thumbnail name, and a thumbnail failure deletes the
                    // server file name. The bean's own FileInfo is reused, so its name is
                    // overwritten.
                    if (mCurrentUploadBean.mType != UPLOAD_VIDEO_THUMBNAIL && mCurrentUploadBean.mType != UPLOAD_PHOTO_THUMBNAIL) {
                        FileInfo fileInfo = mCurrentUploadBean.mFileInfo;
                        fileInfo.name = mCurrentUploadBean.mFileInfo.serverThumbnailFileName;
                        CloudService.startDeleteFile(mContext, fileInfo);
                    } else {
                        FileInfo fileInfo = mCurrentUploadBean.mFileInfo;
                        fileInfo.name = mCurrentUploadBean.mFileInfo.serverFileName;
                        CloudService.startDeleteFile(mContext, fileInfo);
                    }
                }

                @Override
                public void onProgress(long currentSize, long totalSize) {
                    Log.d(TAG, "upload onProgress: totalSize: " + totalSize + ", currentSize: " + currentSize);
                    mCurrentUploadBean.progress(currentSize, totalSize);
                }

            };
        }
    }

    public class UploadBean {
        private String mProgressText;
        private TextView mProgressTextView;
        private ProgressBar mProgressBar;
        protected FileInfo mFileInfo;
        protected int mType;
        private String mUserId;
        protected String mUploadUrl;
        private IUpload mIUpload;

        protected String mEndpoint;
        protected String mBucket;

        /**
         * Thumbnail types set their server names here; a photo thumbnail is also created locally
         * at this point. Photo and video types keep whatever names fileInfo already holds.
         */
        public UploadBean(FileInfo fileInfo, String userId, int type, ProgressBar progressBar, TextView progressTextView, String progressText) {

            if (type == UPLOAD_PHOTO_THUMBNAIL) {
                fileInfo.setServerFileName(FileInfo.newRandFileName4Photo());
                if (Config.getInstance().is3DFileName(fileInfo.name)) {
                    // A 3D file keeps the random name without its 4-character extension and adds
                    // "_V3D.jpg".
                    String name = FileInfo.newRandFileName4Photo();
                    fileInfo.setServerFileName(name.substring(0, name.length() - 4) + "_V3D.jpg");
                }
                fileInfo.createThumbnail();
            } else if (type == UPLOAD_VIDEO_THUMBNAIL) {
                fileInfo.serverFileName = FileInfo.newRandFileName4EditVideo();
                if (Config.getInstance().is3DFileName(fileInfo.name)) {
                    // A random "clip.mp4" for a 3D file becomes "clip_V3D.mp4", and its thumbnail
                    // name then becomes "clip_V3D_thumb.jpg".
                    fileInfo.serverFileName = fileInfo.serverFileName.substring(0, fileInfo.serverFileName.length() - 4) + "_V3D.mp4";
                }
                fileInfo.serverThumbnailFileName = fileInfo.serverFileName.replace(".mp4", "_thumb.jpg");
            }
            mProgressBar = progressBar;
            mProgressTextView = progressTextView;
            mProgressText = progressText;
            mFileInfo = fileInfo;
            mUserId = userId;
            mType = type;
        }

        public UploadBean(FileInfo fileInfo, String userId, int type) {
            this(fileInfo, userId, type, null, null, null);
        }

        /**
         * Thumbnail types upload under the server thumbnail name, and the others under the server
         * file name.
         */
        public String getFileName() {
            return mType == UPLOAD_VIDEO_THUMBNAIL || mType == UPLOAD_PHOTO_THUMBNAIL ?
                    mFileInfo.serverThumbnailFileName : mFileInfo.serverFileName;
        }

        public void progress(long currentSize, long totalSize) {
            // The percentage is computed in long arithmetic before the int cast: 512 of 2048 gives
            // 25, shown as "Uploading 25%" when the prefix is "Uploading ".
            int progress = (int) (currentSize * 100 / totalSize);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
            if (mProgressTextView != null) {
                mProgressTextView.setText(String.format("%s%d%%", mProgressText, progress));
            }
        }

        public void progress() {
            int progress = 100;
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
            if (mProgressTextView != null) {
                mProgressTextView.setText(String.format("%s%d%%", mProgressText, progress));
            }

        }

        /**
         * Thumbnail types read the local thumbnail path, a photo reads its full path, and a video
         * reads its path field.
         */
        public String getFilePath() {
            return mType == UPLOAD_VIDEO_THUMBNAIL || mType == UPLOAD_PHOTO_THUMBNAIL ?
                    mFileInfo.thumbnailPath : (mType == UPLOAD_PHOTO ? mFileInfo.getFullPath() : mFileInfo.path);
        }
    }
}
