package com.privaria.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background threads.
 */
public class ThreadManager {
    private static ExecutorService sNormalPool;

    /**
     * For short jobs (file copies, HTTP requests): up to four run at once, the rest wait in
     * order; idle threads end after a minute.
     */
    public static synchronized ExecutorService getNormalPool() {
        if (sNormalPool == null) {
            // With an unbounded queue the pool never grows past its core size, so four is both the
            // minimum and the maximum.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger mCount = new AtomicInteger();

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "normal-pool-" + mCount.incrementAndGet());
                            // Daemon threads never keep the process alive.
                            t.setDaemon(true);
                            return t;
                        }
                    });
            // Core threads also time out, so an idle pool holds no threads at all.
            pool.allowCoreThreadTimeOut(true);
            sNormalPool = pool;
        }
        return sNormalPool;
    }
}
