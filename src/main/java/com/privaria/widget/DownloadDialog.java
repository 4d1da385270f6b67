/*
 * Shows the progress of one HTTP download in a dialog fragment. startDownload checks free space
 * and whether the file already exists, then shows the dialog and queues a new DownloadTask with
 * HttpDownloadManager, first cancelling any task for the same URL. The manager's callbacks become
 * Messages on a Handler, which update the bar and percent text and dismiss the dialog at the end.
 * The end result is also passed to an optional DownloadDialogListener, and the cancel button stops
 * the task.
 */
package com.privaria.widget;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.gallery.FileInfo;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.Util;

public class DownloadDialog extends DialogFragment implements View.OnClickListener, IDownload {
    private final static String TAG = DownloadDialog.class.getSimpleName();

    /**
     * Message codes: the progress message carries percent in arg1, the finish message carries 1 or
     * 0 for success.
     */
    private final static int MSG_PROGRESS_CHANGE = 0;
    private final static int MSG_DOWNLOAD_FINISH = 1;
    private final static String KEY_SUCCESS = "KEY_SUCCESS";

    private Button bt_cancel;
    private ProgressBar pb_download;
    private TextView tv_download;
    private DownloadTask downloadTask;
    private DownloadDialogListener mDownloadDialogListener;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so the callbacks
     * reach the views through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROGRESS_CHANGE:
                    pb_download.setProgress(msg.arg1);
                    // Progress 42 shows as "42%".
                    tv_download.setText(msg.arg1+"%");
                    break;
                case MSG_DOWNLOAD_FINISH:
                    if (msg.arg1 == 1) {
                        VPaiApplication.showToast(R.string.download_success);
                    }
                    // dismissAllowingStateLoss does not throw if the fragment's state has already
                    // been saved, which a plain dismiss would.
                    dismissAllowingStateLoss();
                    break;
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
        tv_download = (TextView) view.findViewById(R.id.tv_download);
        // The layout must hold a SeekBar at this id; it is kept in a ProgressBar field, which
        // SeekBar extends.
        pb_download = (SeekBar) view.findViewById(R.id.pb_download);
        bt_cancel.setOnClickListener(this);
        getDialog().setTitle(getResources().getString(R.string.wait_for_download));
        return view;
    }

    @Override
    public void startDownload(FileInfo data, FragmentManager fragmentManager) {
        // When a check fails, a toast has already been shown and neither the dialog nor the
        // download starts.
        if (isDownload(data)) {
            show(fragmentManager, TAG);
            downloadFile(data);
        }
    }

    @Override
    public void stopDownload() {
        // downloadTask is set only by downloadFile, so this must follow a startDownload whose
        // checks passed.
        downloadTask.cancelDownload();
        dismiss();
    }

    @Override
    public void onClick(View v) {
        stopDownload();
    }


    private void downloadFile(FileInfo fileInfo) {
        // The earlier task is found by the file's URL.
        DownloadTask downloadTask = HttpDownloadManager.instance().getDownloadTask(fileInfo.url);
        if (downloadTask != null) {//如果之前没下载完，先取消掉
            HttpDownloadManager.instance().cancelDownload(downloadTask);
        }

        this.downloadTask = new DownloadTask(fileInfo.name, fileInfo.url, onDownloadListener);
        // The FileInfo is stored against the new task before requestDownload is called.
        HttpDownloadManager.instance().getDownloadInfos().put(this.downloadTask, fileInfo);
        HttpDownloadManager.instance().requestDownload(this.downloadTask);
    }

    private HttpDownloadManager.OnDownloadListener onDownloadListener = new HttpDownloadManager.OnDownloadListener() {

        @Override
        public void onDownloadProgress(DownloadTask task, int progress) {
            Message message = Message.obtain();
            message.arg1 = progress;
            message.what = MSG_PROGRESS_CHANGE;
            handler.sendMessage(message);
        }
        @Override
        public void onDownloadStart(DownloadTask task) {

        }
        @Override
        public void onDownloadEnd(DownloadTask task, boolean success) {
            if (mDownloadDialogListener != null) {
                // Passes the path only on success and null on failure; the listener is called
                // directly rather than through the handler.
                String path = success ? task.getFilePath():null;
                mDownloadDialogListener.onDownloadEnd(path);
            }
            Message message = Message.obtain();
            message.what = MSG_DOWNLOAD_FINISH;
            message.arg1 = success ? 1 : 0;
            handler.sendMessage(message);
        }
    };

    private boolean isDownload(FileInfo data) {
        boolean isDownload = true;
        // Keep a 300 MB reserve of free space
        long spaceSize = Util.getAvailableSpace(Config.cameraDir);
        if (data.lsize > spaceSize - 300 * 1000 * 1000) {
            VPaiApplication.showToast(R.string.download_low_storage);
            isDownload = false;
        }
        if (Util.isFileExist(data.getFullPath())) {
            VPaiApplication.showToast(R.string.already_downloaded);
            isDownload = false;
        }
        return isDownload;
    }

    public void setDownloadDialogListener(DownloadDialogListener downloadDialogListener){
        mDownloadDialogListener = downloadDialogListener;
    }

    public interface DownloadDialogListener{
        public void onDownloadEnd(String filePath);
    }

}
