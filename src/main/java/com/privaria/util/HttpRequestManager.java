/*
 * Runs GET requests off the calling thread. Each of the four request methods funnels into request,
 * which hands the work to the shared four-thread normal pool. There get opens the connection,
 * checks the status and reads the body as UTF-8 text. The listener then receives that text, or
 * null, on the pool thread, so a caller that touches views must switch threads itself. The four
 * methods differ only in name: the URL's scheme alone decides between http and https.
 */
package com.privaria.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous HTTP GET. The listener is called on a background thread with the response body,
 * or with null when the request fails (no connection, error status, unreadable body).
 */
public class HttpRequestManager {
    private static final String TAG = "HttpRequestManager";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private static HttpRequestManager sInstance;

    public interface OnHttpResponseListener {
        void onHttpResponse(String result);
    }

    public static synchronized HttpRequestManager instance() {
        if (sInstance == null) {
            sInstance = new HttpRequestManager();
        }
        return sInstance;
    }

    public void requestHttp(String url, OnHttpResponseListener listener) {
        httpGet(url, listener);
    }

    public void requestHttps(String url, OnHttpResponseListener listener) {
        httpsGet(url, listener);
    }

    public void httpGet(String url, OnHttpResponseListener listener) {
        request(url, listener);
    }

    public void httpsGet(String url, OnHttpResponseListener listener) {
        request(url, listener);
    }

    private void request(final String url, final OnHttpResponseListener listener) {
        // With four jobs already running on the pool, the request waits in its unbounded queue
        // instead of failing.
        ThreadManager.getNormalPool().execute(new Runnable() {
            @Override
            public void run() {
                String result = get(url);
                // A null listener still lets the request run, and the result is dropped.
                if (listener != null) {
                    listener.onHttpResponse(result);
                }
            }
        });
    }

    /**
     * http and https alike: an https URL gets an HttpsURLConnection with the default trust.
     */
    private static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // getResponseCode sends the request and blocks until the status arrives, bounded by
            // the two timeouts.
            int code = conn.getResponseCode();
            // Any status outside 2xx yields null, the same as a network error; for example, 304 or
            // 404 is logged and returns null.
            if (code < 200 || code >= 300) {
                Log.e(TAG, "GET failed with status " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "GET failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
