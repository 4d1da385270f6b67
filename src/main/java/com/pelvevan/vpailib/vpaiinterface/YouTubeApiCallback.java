/*
 * Receives upload outcomes: either the uploaded video's id or an authorization error the user can
 * resolve.
 */
package com.pelvevan.vpailib.vpaiinterface;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public interface YouTubeApiCallback {


    void onGotUploadVideoId(String videoId);

    void onUserRecoverableAuthIOException(UserRecoverableAuthIOException e);
}
