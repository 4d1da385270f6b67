/*
 * Exercises the HttpDownloadManager singleton against a local HttpServer that answers every path
 * with 4096 bytes. Before answering, a request whose path starts with /slow waits on a latch. The
 * test queues four tasks: one with a registered FileInfo, one cancelled while waiting, a third
 * listed one and a fourth unlisted one. It then waits for the fourth task's end callback and
 * checks which tasks ran, which files exist and what is left in the manager's lists. Start and end
 * flags are kept by file name in concurrent maps, since download callbacks write them and the test
 * thread reads them.
 */
package com.privaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privaria.gallery.FileInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The gallery's download queue: one download at a time; a cancelled waiting task never runs and
 * leaves the list; a finished task leaves the list but its FileInfo stays reachable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class HttpDownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<String, Boolean> ended = new ConcurrentHashMap<>();
    private final Map<String, Boolean> started = new ConcurrentHashMap<>();
    private final CountDownLatch lastEnded = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    // The wait is capped at 20 seconds, so a held request cannot block its handler
                    // indefinitely.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Every answer is status 200 with 4096 zero bytes and a declared length.
            byte[] body = new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/DCIM/";
    }

    @After
    public void stopServer() {
        // Opening the latch first lets any held handler finish; the server then stops with no
        // grace delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds a task that saves into the temporary folder; its listener records start and end by
     * file name, and the end of P4.jpg opens lastEnded.
     */
    private DownloadTask task(String name) {
        return new DownloadTask(name, base + name, new HttpDownloadManager.OnDownloadListener() {
            @Override
            public void onDownloadStart(DownloadTask t) {
                started.put(t.getFileName(), true);
            }

            @Override
            public void onDownloadProgress(DownloadTask t, int progress) {
            }

            @Override
            public void onDownloadEnd(DownloadTask t, boolean success) {
                // The success flag is stored, so Boolean.TRUE below means the download ended
                // successfully, not merely that it ended.
                ended.put(t.getFileName(), success);
                if (t.getFileName().equals("P4.jpg")) {
                    lastEnded.countDown();
                }
            }
        }, folder.getRoot().getPath());
    }

    @Test
    public void cancelledTasksNeverRunAndEndedTasksLeaveTheList() throws Exception {
        HttpDownloadManager manager = HttpDownloadManager.instance();
        DownloadTask running = task("slow1.jpg");
        DownloadTask waiting = task("P2.jpg");
        DownloadTask last = task("P3.jpg");
        FileInfo info = new FileInfo("slow1.jpg", false);
        // The FileInfo is registered under the task before the request, so the last check can show
        // that it outlives the task's listing.
        manager.getDownloadInfos().put(running, info);
        manager.requestDownload(running);
        manager.requestDownload(waiting);
        // Both requested tasks are listed and can be found by URL.
        assertSame(waiting, manager.getDownloadTask(base + "P2.jpg"));
        assertEquals(2, manager.getAllDownloadTask().size());

        manager.cancelDownload(waiting);
        // Cancelling a waiting task removes it from the URL lookup at once.
        assertNull(manager.getDownloadTask(base + "P2.jpg"));
        manager.requestDownload(last);
        // unlisted, queued last: once it ends, every run before it has ended
        manager.requestDownloadWithNoAddToList(task("P4.jpg"));
        release.countDown();
        // Opening the latch frees any held request; the test then waits up to 20 seconds for P4's
        // end.
        assertTrue(lastEnded.await(20, TimeUnit.SECONDS));

        assertEquals(Boolean.TRUE, ended.get("slow1.jpg"));
        assertEquals(Boolean.TRUE, ended.get("P3.jpg"));
        assertEquals(Boolean.TRUE, ended.get("P4.jpg"));
        // P2.jpg must show neither a start callback nor a file on disk.
        assertFalse("cancelled while waiting: never started", started.containsKey("P2.jpg"));
        assertFalse(new File(folder.getRoot(), "P2.jpg").exists());
        assertTrue(new File(folder.getRoot(), "slow1.jpg").exists());
        // a task unregisters itself as its run ends
        List<DownloadTask> left = manager.getAllDownloadTask();
        assertTrue(left.toString(), left.isEmpty());
        assertNull(manager.getDownloadTask(base + "slow1.jpg"));
        // The FileInfo map still holds the same entry after its task has left the list.
        assertSame(info, manager.getDownloadInfos().get(running));
    }
}
