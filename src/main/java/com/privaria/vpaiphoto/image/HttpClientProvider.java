package com.privaria.vpaiphoto.image;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the image code shares, with an HTTP cache in the app's cache folder.
 */
public class HttpClientProvider {
    private static final long CACHE_BYTES = 50L * 1024 * 1024;
    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getClient(Context context) {
        if (sClient == null) {
            File dir = new File(context.getApplicationContext().getCacheDir(), "okhttp");
            sClient = new OkHttpClient.Builder()
                    .cache(new Cache(dir, CACHE_BYTES))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
