/*
 * Keeps one process-wide WorkerPool for background work, with 3 core threads, 3 maximum threads
 * and a 5000 ms keep-alive. The ThreadPoolExecutor inside is built on the first execute call, and
 * built again if it has been shut down.
 */
package com.pelvevan.vpaicloud.community;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared worker pool used for community requests.
 */
public class ExecutorHolder {
    /**
     * Created when the class loads; every caller of getExecutor gets this same instance.
     */
    private static WorkerPool executor = new WorkerPool(3, 3, 5000);

    public static WorkerPool getExecutor() {
        return executor;
    }

    public static class WorkerPool {
        private final int corePoolSize;
        private final int maxPoolSize;
        private final long keepAliveTime;
        private ThreadPoolExecutor pool;

        public WorkerPool(int corePoolSize, int maxPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        private void ensurePool() {
            // A shut-down executor would reject all new work, so a fresh executor replaces it
            // instead of being reused.
            if (pool == null || pool.isShutdown()) {
                ThreadFactory factory = Executors.defaultThreadFactory();
                // The queue has no bound, so extra tasks wait in line and no threads are started
                // beyond the core size. A task the executor rejects is dropped by DiscardPolicy
                // without an exception, so the caller is never told.
                pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(), factory, new ThreadPoolExecutor.DiscardPolicy());
            }
        }

        public void execute(Runnable command) {
            ensurePool();
            pool.execute(command);
        }
    }
}
