/*
 * Ends a Facebook live video by sending an asynchronous Graph API POST with end_live_video set to
 * true to the node for the given id, using the current access token. It then reports to an
 * optional listener whether the response echoed that id.
 */
package com.privaria.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

public class FacebookSDKWrapper {
    public interface FacebookStopListener {
        void onStopLiveResult(boolean success);
    }
    public static void stopLiveStream(final String id, final FacebookStopListener listener) {
        Bundle parameters = new Bundle();
        parameters.putBoolean("end_live_video", true);
        // The id is used both in the request path and in the comparison below, so it must not be
        // null.
        GraphRequest stopReq = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + id,
                parameters,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse grs) {
                        String rawResponse = grs.getRawResponse();
                        Log.d("VPai_FacebookSDKWrapper", "stop facebook live, raw response: " + rawResponse);
                        boolean succeed = false;
                        JSONObject jsonResponse = null;
                        long liveId = 0;
                        jsonResponse = grs.getJSONObject();
                        // the stop succeeded when the response echoes the live video id
                        if (jsonResponse != null) {
                            liveId = jsonResponse.optLong("id", 0);
                            // optLong reads a numeric id even when it is sent as a string, so id
                            // "123" with response {"id":"123"} succeeds; a missing id or a null
                            // body leaves the result false.
                            succeed = id.equals("" + liveId);
                        }
                        Log.d("VPai_FacebookSDKWrapper", "stop facebook live success: " + succeed + ", id: " + id + ", response: " + String.valueOf(jsonResponse));

                        // When a listener is given, it is called on every completion, successful
                        // or not.
                        if (listener != null) {
                            listener.onStopLiveResult(succeed);
                        }
                    }

                });
        stopReq.executeAsync();
    }
}
