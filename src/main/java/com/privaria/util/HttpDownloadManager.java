package com.privaria.util;

import com.privaria.gallery.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The download queue: DownloadTasks run one at a time, in the order they were requested. Listed
 * tasks (requestDownload) can be found by URL until they end or are cancelled; each task removes
 * itself through cancelDownload when its run ends.
 */
public class HttpDownloadManager {
    private static HttpDownloadManager sInstance;

    /**
     * One thread with an unbounded queue gives strict request order, one task at a time. execute
     * never rejects.
     */
    private final ThreadPoolExecutor mQueue = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Copy-on-write lets lookups iterate while tasks remove themselves from the worker thread.
     */
    private final List<DownloadTask> mTasks = new CopyOnWriteArrayList<>();
    /**
     * The FileInfo a page gave for each of its tasks. An entry outlives the task's run, so the
     * page's end callback can still find its FileInfo; it goes once nothing holds the task.
     */
    private final Map<DownloadTask, FileInfo> mDownloadInfos = Collections.synchronizedMap(new WeakHashMap<DownloadTask, FileInfo>());

    public interface OnDownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadProgress(DownloadTask task, int progress);

        /** Called once per run, success or not. */
        void onDownloadEnd(DownloadTask task, boolean success);
    }

    private HttpDownloadManager() {
        // the worker thread ends after a minute without work, and never holds the process
        mQueue.allowCoreThreadTimeOut(true);
        mQueue.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "download-queue");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized HttpDownloadManager instance() {
        if (sInstance == null) {
            sInstance = new HttpDownloadManager();
        }
        return sInstance;
    }

    /**
     * Lists the task and queues it.
     */
    public void requestDownload(DownloadTask task) {
        // The task is listed before it is queued, so it can be found by URL while it waits.
        // Listing the same URL twice makes getDownloadTask return the older task.
        mTasks.add(task);
        mQueue.execute(task);
    }

    /**
     * Queues the task without listing it, so getDownloadTask and getAllDownloadTask never show it
     * (the app's own update package).
     */
    public void requestDownloadWithNoAddToList(DownloadTask task) {
        mQueue.execute(task);
    }

    /**
     * Stops the task: a waiting task leaves the queue without running, a running one stops after
     * its current read. The task leaves the list either way.
     */
    public void cancelDownload(DownloadTask task) {
        if (task == null) {
            return;
        }
        // The flag is set first, so a task the worker takes between these two calls still sees it.
        task.cancelDownload();
        // This removes the task only while it waits, and only for the same instance given to
        // execute.
        mQueue.remove(task);
        mTasks.remove(task);
    }

    /**
     * The listed task for this URL, or null.
     */
    public DownloadTask getDownloadTask(String url) {
        if (url == null) {
            return null;
        }
        for (DownloadTask task : mTasks) {
            if (url.equals(task.getFileUrl())) {
                return task;
            }
        }
        return null;
    }

    /**
     * A copy of the listed tasks, oldest first.
     */
    public List<DownloadTask> getAllDownloadTask() {
        return new ArrayList<>(mTasks);
    }

    public Map<DownloadTask, FileInfo> getDownloadInfos() {
        return mDownloadInfos;
    }
}
