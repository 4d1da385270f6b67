package com.privaria.common.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A thread that runs queued WorkReq items one after another, oldest first. Requests that a
 * Match4Req selects can be cancelled while they wait; interrupting the thread ends it.
 */
public class WorkThread extends Thread {
    private final LinkedList<WorkReq> mQueue = new LinkedList<>();

    public WorkThread(String name) {
        super(name);
        // Nothing ends it; it must not keep the process alive.
        setDaemon(true);
    }

    public void addReq(WorkReq req) {
        synchronized (mQueue) {
            mQueue.add(req);
            // Wakes run() if it is waiting on an empty queue.
            mQueue.notifyAll();
        }
    }

    /**
     * Takes each waiting request the matcher selects out of the queue and cancels it.
     */
    public void cancelReqs(Match4Req match) {
        synchronized (mQueue) {
            Iterator<WorkReq> it = mQueue.iterator();
            while (it.hasNext()) {
                WorkReq req = it.next();
                // Only waiting requests can be cancelled; one already taken by run() finishes.
                if (match.matchs(req)) {
                    it.remove();
                    req.cancel();
                }
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            WorkReq req;
            synchronized (mQueue) {
                // The loop checks again after each wake-up, because wait can return while the
                // queue is still empty.
                while (mQueue.isEmpty()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread only while it waits; a running execute
                        // finishes first.
                        return;
                    }
                }
                req = mQueue.removeFirst();
            }
            // Runs outside the lock, so addReq and cancelReqs never wait for a request to finish.
            req.execute();
        }
    }
}
