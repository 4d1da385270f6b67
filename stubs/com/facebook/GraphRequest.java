// Stand-in for the Facebook SDK's com.facebook.GraphRequest: a small in-memory Graph API that answers the
// requests the app makes from the request itself. GET /me gives the asked fields of the signed-in
// user; POST /{user}/live_videos makes a live video (id, stream_url) and POST /{id} with
// end_live_video ends it (echoes the id); POST /{user}/photos reads the photo, reporting progress, and
// gives its id. Live videos and photos need a token of that user holding publish_actions.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.signin.SignIn;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    /** Live video id -> its status (LIVE, then VOD once ended). */
    private static final Map<String, String> liveVideos = new ConcurrentHashMap<>();
    private static final AtomicLong created = new AtomicLong();

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private File photo;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Uri photoUri,
            String caption, Bundle params, Callback callback) throws FileNotFoundException {
        if (!"file".equals(photoUri.getScheme()) || !new File(photoUri.getPath()).isFile()) {
            throw new FileNotFoundException("no photo file: " + photoUri);
        }
        GraphRequest request = new GraphRequest(accessToken, graphPath, params, HttpMethod.POST, callback);
        request.photo = new File(photoUri.getPath());
        if (caption != null) {
            request.parameters.putString("caption", caption);
        }
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    /** Answers on the main thread, as the SDK's callbacks arrive. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    response = answer();
                } catch (JSONException | IOException e) {
                    response = error(1, e.toString());
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() throws JSONException, IOException {
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "An active access token must be used to query information about the current user.");
        }
        String userId = accessToken.getUserId();
        String[] path = graphPath.split("/");
        if (httpMethod == HttpMethod.GET && path.length == 1 && (path[0].equals("me") || path[0].equals(userId))) {
            return ok(me(parameters.getString("fields", "id,name")));
        }
        if (httpMethod != HttpMethod.POST) {
            return error(100, "Unsupported " + httpMethod + " request: /" + graphPath);
        }
        if (path.length == 2 && path[0].equals(userId) && (path[1].equals("live_videos") || path[1].equals("photos"))) {
            if (!accessToken.getPermissions().contains("publish_actions")) {
                return error(200, "(#200) Requires publish_actions permission");
            }
            return path[1].equals("photos") ? uploadPhoto() : createLiveVideo(userId);
        }
        if (path.length == 1 && parameters.getBoolean("end_live_video") && liveVideos.containsKey(path[0])) {
            liveVideos.put(path[0], "VOD");
            return ok(new JSONObject().put("id", path[0]));
        }
        return error(100, "Unsupported post request: /" + graphPath);
    }

    private JSONObject me(String fields) throws JSONException {
        Profile profile = Profile.getCurrentProfile();
        JSONObject me = new JSONObject();
        if (profile == null || !profile.getId().equals(accessToken.getUserId())) {
            return me.put("id", accessToken.getUserId());
        }
        for (String field : fields.split(",")) {
            String value = null;
            switch (field.trim()) {
                case "id": value = profile.getId(); break;
                case "name": value = profile.getName(); break;
                case "first_name": value = profile.getFirstName(); break;
                case "middle_name": value = profile.getMiddleName(); break;
                case "last_name": value = profile.getLastName(); break;
                case "link":
                    if (accessToken.getPermissions().contains("user_link") && profile.getLinkUri() != null) {
                        value = profile.getLinkUri().toString();
                    }
                    break;
                default: break;
            }
            if (value != null) {
                me.put(field.trim(), value);
            }
        }
        return me;
    }

    private GraphResponse createLiveVideo(String userId) throws JSONException {
        String id = SignIn.userId("live_video", userId + "/" + parameters.getString("title") + "/" + created.incrementAndGet());
        liveVideos.put(id, parameters.getString("status", "UNPUBLISHED"));
        return ok(new JSONObject().put("id", id).put("stream_url", "rtmp://127.0.0.1/rtmp/" + id));
    }

    private GraphResponse uploadPhoto() throws JSONException, IOException {
        String metadata = parameters.getString("spherical_metadata");
        if (metadata != null) {
            JSONObject pano = new JSONObject(metadata);
            if (pano.optInt("FullPanoWidthPixels") <= 0 || pano.optInt("FullPanoHeightPixels") <= 0) {
                return error(100, "Invalid parameter: spherical_metadata");
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long max = photo.length();
        long current = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(photo)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
                current += n;
                if (callback instanceof OnProgressCallback) {
                    ((OnProgressCallback) callback).onProgress(current, max);
                }
            }
        }
        String id = new java.math.BigInteger(1, digest.digest()).toString().substring(0, 15);
        return ok(new JSONObject().put("id", id).put("post_id", accessToken.getUserId() + "_" + id));
    }

    private static GraphResponse ok(JSONObject object) {
        return new GraphResponse(200, object, object.toString(), null);
    }

    private static GraphResponse error(int code, String message) {
        String raw;
        try {
            raw = new JSONObject().put("error", new JSONObject()
                    .put("message", message).put("type", "OAuthException").put("code", code)).toString();
        } catch (JSONException e) {
            raw = message;
        }
        return new GraphResponse(400, null, raw, new FacebookRequestError(code, message));
    }
}
