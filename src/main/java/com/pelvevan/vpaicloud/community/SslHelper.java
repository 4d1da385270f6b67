/*
 * Builds TLS socket factories from optional certificate streams and an optional BKS key store, and
 * can install the result as the HttpsURLConnection defaults. installDefaultSsl opens the
 * certificate assets, then createSocketFactory turns them into trust managers and key managers for
 * a new SSLContext. Null managers make SSLContext.init use the platform defaults. When no assets
 * are opened, the hostname verifier is replaced by one that delegates to the platform verifier
 * captured at class load.
 */
package com.pelvevan.vpaicloud.community;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    /**
     * Asset names of X.509 certificates to trust. With this list empty, openAssets returns null
     * and the platform's trust store is used.
     */
    private static final String[] assetNames = {};

    /**
     * Captured once when the class loads, before installDefaultSsl can replace the default. This
     * lets AllowAllHostnameVerifier delegate to the platform verifier instead of calling itself
     * through the new default.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Either argument group may be null: no trust streams means platform trust, and no key store
     * or password means no client certificate.
     */
    public static SSLSocketFactory createSocketFactory(InputStream[] trustStores, InputStream serverStore, String storePassword) {
        try {
            TrustManager[] tm = loadTrustManagers(trustStores);
            KeyManager[] km = loadKeyManagers(serverStore, storePassword);
            SSLContext context = SSLContext.getInstance("TLS");
            // An empty array becomes null so that SSLContext.init falls back to the installed
            // default trust managers.
            if (tm == null || tm.length <= 0) {
                tm = null;
            }
            context.init(km, tm, new SecureRandom());
            return context.getSocketFactory();

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // These checked failures are rethrown as an unchecked AssertionError, so callers do
            // not have to handle them.
            throw new AssertionError(e);
        }
    }

    public static AllowAllHostnameVerifier createHostnameVerifier() {
        return new AllowAllHostnameVerifier();
    }

    /**
     * Changes process-wide defaults used by every HttpsURLConnection opened afterwards, so it
     * affects connections made by any code in the app.
     */
    public static void installDefaultSsl(Context context) {
        InputStream[] assets = openAssets(context, assetNames);
        HttpsURLConnection.setDefaultSSLSocketFactory(SslHelper.createSocketFactory(assets, null, null));
        // openAssets returns null both when there are no names and when any asset fails to open,
        // so either case installs the delegating verifier.
        if (assets == null) {
            HttpsURLConnection.setDefaultHostnameVerifier(SslHelper.createHostnameVerifier());
        }
        // 无ca证书，使用系统默认的证书与主机名校验
    }

    /**
     * Returns null for a null context, a null name array or an empty name array. If any single
     * open fails, it also returns null rather than a partial array.
     */
    public static InputStream[] openAssets(Context context, String... assetNames) {
        if (context == null || assetNames == null || assetNames.length <= 0) {
            return null;
        }
        InputStream[] result;
        try {
            result = new InputStream[assetNames.length];
            for (int i = 0; i < assetNames.length; i++) {
                result[i] = context.getAssets().open(assetNames[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Uses the same password for the key store and for its keys. Returns null when either argument
     * is null or loading fails, which leaves the context with no client keys.
     */
    private static KeyManager[] loadKeyManagers(InputStream serverStore, String keyStorePassword) {
        if (serverStore == null || keyStorePassword == null) {
            return null;
        }

        KeyManager[] result;

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(serverStore, keyStorePassword.toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassword.toCharArray());
            result = kmf.getKeyManagers();

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Puts each certificate into an in-memory key store under its position as alias; for two
     * streams the aliases are "0" and "1". If any certificate fails to parse, the whole result is
     * null.
     */
    private static TrustManager[] loadTrustManagers(InputStream... trustStores) {
        if (trustStores == null || trustStores.length <= 0) {
            return null;
        }

        TrustManager[] result;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; entries cannot be set until the store is
            // loaded.
            keyStore.load(null);
            int i = 0;
            for (InputStream is : trustStores) {
                keyStore.setCertificateEntry(Integer.toString(i++), cf.generateCertificate(is));
                // Each stream is closed only after its certificate has been read, and close errors
                // are ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            result = tmf.getTrustManagers();

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * It accepts a host only when the captured platform verifier exists and accepts it; it does
     * not accept every host.
     */
    private static class AllowAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return platformHostnameVerifier != null && platformHostnameVerifier.verify(s, sslSession);
        }
    }
}
