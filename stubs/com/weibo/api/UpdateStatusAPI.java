// Stand-in for Weibo's live sample class com.weibo.api.UpdateStatusAPI: ends the live room it is given, one
// com.weibolive.api.CreateLiveApi created for the same user, and answers, on the main thread, with that live
// id and the ended status, or with an error when no live id was set or it names no such room.
package com.weibo.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.weibolive.api.CreateLiveApi;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatusAPI {
    private final Oauth2AccessToken token;
    private String liveId;

    public UpdateStatusAPI(Context context, String appKey, Oauth2AccessToken token) {
        this.token = token;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public void execute(final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (liveId == null || liveId.trim().isEmpty()) {
                    listener.onWeiboException(new WeiboException("miss required parameter (id)"));
                    return;
                }
                if (!CreateLiveApi.isRoomOf(liveId, token.getUid())) {
                    listener.onWeiboException(new WeiboException("{\"error\":\"parameter (id)'s value invalid\","
                            + "\"error_code\":10017,\"request\":\"/2/proxy/live/update\"}"));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("id", liveId).put("status", 3)
                            .put("uid", token.getUid()).toString());
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.toString()));
                }
            }
        });
    }
}
