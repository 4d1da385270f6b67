package com.privaria.vpaiphoto.image;

import android.net.Uri;
import android.support.annotation.IntRange;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Picasso's downloader on OkHttp, telling a listener how far each image has come: the percent
 * of its bytes read (when the server gives the length), and the end of each image.
 */
public class PicassoDownloader implements Downloader {
    private final OkHttpClient client;
    private final ProgressListener listener;

    public interface ProgressListener {
        void onProgress(@IntRange(from = 0, to = 100) int percent, String url);

        void onComplete();
    }

    public PicassoDownloader(OkHttpClient client, ProgressListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                builder.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                CacheControl.Builder cache = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cache.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cache.noStore();
                }
                builder.cacheControl(cache.build());
            }
        }
        okhttp3.Response response = client.newCall(builder.build()).execute();
        int code = response.code();
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }
        boolean fromCache = response.cacheResponse() != null;
        ResponseBody body = response.body();
        long length = body.contentLength();
        InputStream stream = body.byteStream();
        if (listener != null) {
            stream = new ProgressStream(stream, length, uri.toString());
        }
        return new Response(stream, fromCache, length);
    }

    @Override
    public void shutdown() {
        okhttp3.Cache cache = client.cache();
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reports the percent read each time it grows, then onComplete once: when all bytes are read or
     * the stream ends.
     */
    private class ProgressStream extends FilterInputStream {
        private final long length;
        private final String url;
        private long read;
        private int percent = -1;
        private boolean done;

        ProgressStream(InputStream in, long length, String url) {
            super(in);
            this.length = length;
            this.url = url;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            advance(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            advance(n);
            return n;
        }

        private void advance(int n) {
            if (done) {
                return;
            }
            if (n >= 0) {
                read += n;
                if (length <= 0) {
                    return;
                }
                int now = (int) Math.min(100, read * 100 / length);
                if (now > percent) {
                    percent = now;
                    listener.onProgress(now, url);
                }
                if (percent < 100) {
                    return;
                }
            } else if (percent < 100) {
                listener.onProgress(100, url);
            }
            done = true;
            listener.onComplete();
        }
    }
}
