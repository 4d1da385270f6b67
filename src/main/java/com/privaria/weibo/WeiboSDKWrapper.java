/*
 * Asks Weibo to end a live broadcast: it reads the stored OAuth2 token, builds an UpdateStatusAPI
 * with an app key and that token, sets the live id and runs the request.
 */
package com.privaria.weibo;

import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.weibo.api.UpdateStatusAPI;

public class WeiboSDKWrapper {
    public interface WeiboStopListener {
        void onStopLiveResult();
    }
    public static void stopLiveStream(final String id, final Context context, final WeiboStopListener listener) {
        Oauth2AccessToken mAccessToken
                = com.sina.weibo.sdk.auth.AccessTokenKeeper.readAccessToken(context);
        UpdateStatusAPI mUpdateStatusAPI
                = new UpdateStatusAPI(context, "YOUR_WEIBO_APP_KEY", mAccessToken);
        // only request the stop when a stored token is present
        if (mAccessToken != null && !mAccessToken.getToken().equals("")) {
            mUpdateStatusAPI.setLiveId(id);
            // The listener is called only from onComplete; a WeiboException is logged and nothing
            // is reported. With no usable token no request is sent and the listener is never
            // called.
            mUpdateStatusAPI.execute(new RequestListener() {
                @Override
                public void onComplete(String response) {
                    Log.d("Vapi_WeiboSDKWrapper", "onComplete:—— " + response);
                    if (listener != null)
                    {
                        listener.onStopLiveResult();
                    }
                }

                @Override
                public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
                    Log.w("Vapi_WeiboSDKWrapper", "onWeiboException: " + e.getMessage());
                }
            });
        }

    }
}
