/*
 * Checks that HttpRequestManager.requestHttps reports a failure to its listener as null. One case
 * is an error status from a local HTTPS server, built on Tls.serverContext, that answers every
 * path with 500. The other is a port where nothing listens.
 */
package com.privaria.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.Tls;

/**
 * The update and OTG checks GET their server over https and read null as "request failed" (the
 * answered request: UpdateManagerTest, OnlineUpgradeManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class HttpRequestManagerTest {
    private HttpsServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", exchange -> {
            byte[] body = "no".getBytes(StandardCharsets.UTF_8);
            // Every path gets status 500 with a two-byte body, so the first request reaches the
            // server and fails on the status, not on the connection.
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Blocks the test thread until the listener runs. The initial value "not called" keeps a
     * missing callback apart from a null result, and the latch fails the test after 20 seconds.
     */
    private static String get(String url) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>("not called");
        HttpRequestManager.instance().requestHttps(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String r) {
                result.set(r);
                done.countDown();
            }
        });
        assertTrue("listener called", done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void failuresReachTheListenerAsNull() throws Exception {
        assertNull("error status", get(base + "/upgrade/phonecheck"));
        int closedPort;
        // Binding port 0 and closing the socket yields a port that was just free, so a connection
        // to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNull("connection refused", get("https://127.0.0.1:" + closedPort + "/upgrade/phonecheck"));
    }
}
