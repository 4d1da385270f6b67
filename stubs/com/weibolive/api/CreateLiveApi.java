// Stand-in for Weibo's live sample class com.weibolive.api.CreateLiveApi: creates a live room from the
// request (title, size, type, privacy), keeps it (for com.weibo.api.UpdateStatusAPI to end) and answers, on
// the main thread, with its id, room_id and push url, or with an error when the token is empty or the size
// is missing.
package com.weibolive.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.signin.SignIn;

public class CreateLiveApi {
    private static final AtomicLong created = new AtomicLong();
    /** The rooms created: id to the uid of the user who created it. */
    private static final Map<String, String> rooms = new ConcurrentHashMap<>();

    private final String appKey;
    private final Oauth2AccessToken token;
    private String title;
    private String description;
    private String height;
    private String width;
    private String liveType;
    private String isPrivate;

    public CreateLiveApi(Context context, String appKey, Oauth2AccessToken token) {
        this.appKey = appKey;
        this.token = token;
    }

    public void setActivity(Activity activity) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setLiveType(String liveType) {
        this.liveType = liveType;
    }

    public void setPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void createLive(final RequestListener listener) {
        JSONObject answer = new JSONObject();
        try {
            if (token == null || token.getToken() == null || token.getToken().isEmpty()) {
                answer.put("error", "invalid_access_token").put("error_code", 21332);
            } else if (width == null || height == null) {
                answer.put("error", "miss required parameter (width, height)").put("error_code", 10016);
            } else {
                String id = SignIn.userId("live", appKey + "/" + token.getUid() + "/" + title + "/" + created.incrementAndGet());
                rooms.put(id, token.getUid());
                answer.put("id", id)
                        .put("room_id", "1022:" + id)
                        .put("url", "rtmp://127.0.0.1/live/" + id + "?w=" + width + "&h=" + height)
                        .put("title", title)
                        .put("summary", description)
                        .put("live_type", liveType)
                        .put("is_private", isPrivate);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String response = answer.toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** Whether uid created the room id here. */
    public static boolean isRoomOf(String id, String uid) {
        return id != null && uid != null && uid.equals(rooms.get(id));
    }
}
