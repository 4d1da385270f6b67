/*
 * Keeps one shared OSSClient plus the OssInfo it was built for. getClient picks the registry's
 * preferred endpoint and getClientForEndpoint a named one. Both go through useEndpoint, which
 * reuses the cached client when endpoint and bucket match and otherwise builds a new one. Each
 * client signs requests through fetchSignature, which sends the URL-encoded content to a sign
 * server and reads back a signature. getCurrentInfo reports the info of the most recently selected
 * client, so callers read it right after asking for a client.
 */
package com.pelvevan.vpaicloud.storage.internal;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OssClientManager {
    private static OssClientManager instance;
    private OSSClient client;
    private OssInfo currentInfo = null;

    private OssClientManager() {

    }

    public static synchronized OssClientManager getInstance() {
        if (instance == null) {
            instance = new OssClientManager();
        }

        return instance;
    }

    /**
     * Returns the "signature" field only when the JSON "ret" is the string "0". A different ret is
     * logged and gives null, and any exception during the request or parsing is caught and also
     * gives null.
     */
    private String fetchSignature(String content, String endpoint) {
        String signUrl = null;
        String signature = null;

        try {
            Log.d("CloudLib_OSSManager", "start getSignature");

            String encodedContent = URLEncoder.encode(content, "utf-8");
            // The sign server is chosen from the endpoint the signing client was created
            // with, not the endpoint that is current at signing time.
            signUrl = SignServerUrls.getSignUrlPrefix(endpoint) + encodedContent;
            String httpBody = HttpUtil.httpGet(signUrl);
            JSONObject rootObject = new JSONObject(httpBody);
            String errCode = rootObject.getString("ret");
            if ("0".equals(errCode)) {
                signature = rootObject.getString("signature");
            }
            else {
                Log.e("CloudLib_OSSManager", "check vpai server return " + errCode);
            }

            Log.d("CloudLib_OSSManager", "finish getSignature");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Compares endpoint and bucket case-sensitively, while registry lookups ignore case. A switch
     * replaces the shared client and currentInfo together. Holders of the previous client keep
     * using it, and its signer keeps the sign server it was created with. Example: US selected,
     * then SZ requested, then US again builds three clients.
     */
    private OSSClient useEndpoint(Context ctx, OssInfo matchedOssInfo) {
        if (currentInfo != null && currentInfo.endpoint.equals(matchedOssInfo.endpoint) && currentInfo.bucketName.equals(matchedOssInfo.bucketName)) {
            Log.d("CloudLib_OSSManager", "use old endpoint: " + matchedOssInfo.endpoint + ", client: " + client);
            return client;
        }

        currentInfo = matchedOssInfo;

        // 30*1000 ms is a 30-second connection timeout.
        ClientConfiguration conf = ClientConfiguration.getDefaultConf();
        conf.setConnectionTimeout(30*1000);
        conf.setConnectionTimeout(30*1000);
        final String signEndpoint = matchedOssInfo.endpoint;
        client = new OSSClient(ctx, matchedOssInfo.endpoint, new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                return fetchSignature(content, signEndpoint);
            }
        }, conf);

        Log.d("CloudLib_OSSManager", "switched to new endpoint: " + matchedOssInfo.endpoint + ", client: " + client);
        return client;
    }

    /**
     * getPreferredEndpoint falls back to the US bucket entry, so targetOssInfo is expected to be
     * non-null here.
     */
    public OSSClient getClient(Context ctx) {
        OssInfo targetOssInfo = ShareEndpointRegistry.getInstance().getPreferredEndpoint();
        Log.d("CloudLib_OSSManager", "found better endpoint: " + targetOssInfo.endpoint);

        return useEndpoint(ctx, targetOssInfo);
    }

    /**
     * When the registry has no match, a bare OssInfo holding only endpoint and bucket is built,
     * with null domains and server 0. A client is then still created for it.
     */
    public OSSClient getClientForEndpoint(Context ctx, String endpoint, String bucket) {
        OssInfo fetchedInfo = ShareEndpointRegistry.getInstance().findEndpoint(endpoint, bucket);
        if (fetchedInfo == null) {
            fetchedInfo = new OssInfo();
            fetchedInfo.endpoint = endpoint;
            fetchedInfo.bucketName = bucket;
        }
        else {
            Log.d("CloudLib_OSSManager", "matched endpoint: " + fetchedInfo.endpoint);
        }

        return useEndpoint(ctx, fetchedInfo);
    }

    /**
     * Null until a client has been requested for the first time.
     */
    public OssInfo getCurrentInfo() {
        return currentInfo;
    }
}
