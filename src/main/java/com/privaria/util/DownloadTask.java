/*
 * Downloads one URL to a file in a save directory on the calling thread and reports start,
 * percentage progress and a success or failure end to an optional listener. A caller builds a
 * task, may cancel it, and runs it. The body streams into a ".tmp" sibling and renames it to the
 * final name only after an uncancelled, complete read, so a partial download never sits under the
 * final name. In every outcome, early returns included, the task is handed back to
 * HttpDownloadManager when run ends.
 */
package com.privaria.util;

import android.util.Log;

import com.privaria.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
    private static final String TAG = "Vpai_DownloadTask";
    private String mFileUrl;
    private String mFilePath;
    private String mFileName;
    private HttpDownloadManager.OnDownloadListener mListener;
    /**
     * Read between buffer reads in run; once true, the loop stops and the end is reported as
     * failed.
     */
    private boolean mCancel = false;
    private boolean mDownloadSuccess = false;
    private boolean mIs180VrOn;

    public DownloadTask(String filename, String fileUrl, HttpDownloadManager.OnDownloadListener listener) {
        mFileName = filename;
        // Field initializers run before this body, so the path here is built from
        // Config.cameraDir.
        mFilePath = mDownloadSavePath + "/" + filename;
        mFileUrl = fileUrl;
        mListener = listener;
    }

    public DownloadTask(String filename, String fileUrl, boolean is180VrOn, HttpDownloadManager.OnDownloadListener listener) {
        mFileName = filename;
        mFilePath = mDownloadSavePath + "/" + filename;
        mFileUrl = fileUrl;
        mListener = listener;
        mIs180VrOn = is180VrOn;
    }

    public DownloadTask(String filename, String fileUrl, HttpDownloadManager.OnDownloadListener listener, String downloadPath) {
        this(filename, fileUrl, listener);
        // Runs after the delegated constructor, so both the save directory and the file path it
        // built are replaced.
        mDownloadSavePath = downloadPath;
        mFilePath = mDownloadSavePath + "/" + filename;
    }

    public DownloadTask cloneTask() {
        return new DownloadTask(mFileName, mFileUrl, mListener, mDownloadSavePath);
    }

    public void cancelDownload() {
        if(!mCancel){
            mCancel = true;
        }
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getFilePath(){
        return mFilePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Last percentage reported to the listener; set to 100 on success and left at its last value
     * on cancel or failure.
     */
    private int mProgress = 0;

    public void setListener(HttpDownloadManager.OnDownloadListener listener) {
        mListener = listener;
    }

    private String mDownloadSavePath = Config.cameraDir;
    private boolean mDeleteAfterDownload = false;

    public void setDeleteAfterDownload(boolean deleteAfterDownload) {
        mDeleteAfterDownload = deleteAfterDownload;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            int curProgress = 0;
            if (mListener != null) {
                mListener.onDownloadStart(this);
                mListener.onDownloadProgress(this, 0);
            }
            URL url = new URL(mFileUrl);
            connection = (HttpURLConnection) url.openConnection();

            String pathName = mFilePath;

            // Takes off the last four characters, assumed to be the extension, and appends a tag:
            // "clip.jpg" becomes "clip_V3D.jpg", and any name not ending ".jpg" gets "_V3D.mp4".
            if (mIs180VrOn) {
                String topath = pathName.substring(0, pathName.length() - 4);
                if (pathName.endsWith(".jpg")) {
                    pathName = topath + "_V3D.jpg";
                } else {
                    pathName = topath + "_V3D.mp4";
                }
            }

            Log.d(TAG, "run: ___" + pathName);
            String pathNameTemp = pathName + ".tmp";
            Log.d(TAG, "pathName = " + pathName);
            // Returns -1 when the server sends no length, so the space check and the percentages
            // below depend on the header.
            int fileSize = connection.getContentLength();
            // keep a reserve of free space on the target storage
            if (fileSize > Util.getAvailableSpace(mDownloadSavePath) - 300000000L) {
                if (mListener != null) {
                    mListener.onDownloadEnd(this, false);
                }
                return;
            }
            File file = new File(pathName);
            File fileTemp = new File(pathNameTemp);
            InputStream is = connection.getInputStream();
            // Old final and temp files are removed so the download starts from an empty temp file.
            if (file.exists()) {
                Log.i(TAG, "file exists,delete it");
                file.delete();
            }

            if (fileTemp.exists()) {
                fileTemp.delete();
            }

            String dir = file.getParentFile().getAbsolutePath();
            Log.i(TAG, "dir = " + dir);
            File parent = new File(dir);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fileTemp.createNewFile();
            OutputStream output = new FileOutputStream(fileTemp);
            byte buffer[] = new byte[1024];
            int nextCount = 0;
            int offset = 0;
            int progressLast = curProgress;
            // The read happens before the cancel flag is tested, so a chunk read just after
            // cancelling is dropped.
            while ((nextCount = is.read(buffer)) != -1 && !mCancel) {
                output.write(buffer, 0, nextCount);
                offset += nextCount;
                // Whole percent of bytes so far: 512,000 of 1,024,000 gives 50. The listener is
                // told only when the value rises, so there is at most one call per percent.
                progressLast = (int) (offset * 1.0f / fileSize * 100);
                if (progressLast > curProgress) {
                    curProgress = progressLast;
                    mProgress = curProgress;
                    if (mListener != null) {
                        mListener.onDownloadProgress(this, curProgress);
                    }
                }
            }
            output.flush();
            output.close();
            is.close();
            if (mCancel) {
                if (mListener != null) {
                    mListener.onDownloadEnd(this, false);
                }
            } else {
                // The temp file becomes the final file only here; on cancel it stays temporary and
                // is deleted below.
                fileTemp.renameTo(file);
                mProgress = 100;
                mDownloadSuccess = true;
                if (mListener != null) {
                    mListener.onDownloadProgress(this, 100);
                    mListener.onDownloadEnd(this, true);
                }
            }
            if (fileTemp.exists()) {
                fileTemp.delete();
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            if (mListener != null) {
                mListener.onDownloadEnd(this, false);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (mListener != null) {
                mListener.onDownloadEnd(this, false);
            }
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
            // Runs on success, failure, cancel and the low-space return alike.
            HttpDownloadManager.instance().cancelDownload(this);
        }
    }
}
