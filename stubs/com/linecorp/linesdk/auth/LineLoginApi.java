// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi: the login intent opens the stand-in
// login screen (LineAuthenticationActivity); its result intent gives the login result, and a signed-in
// user is kept per channel for LineApiClient.getProfile.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LineLoginApi {
    /** Channel id -> the user signed in on it. */
    private static final Map<String, LineProfile> signedIn = new ConcurrentHashMap<>();

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("Callback intent is null"));
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(LineAuthenticationActivity.EXTRA_CODE));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, new LineApiError(intent.getStringExtra(LineAuthenticationActivity.EXTRA_ERROR)));
        }
        LineProfile profile = new LineProfile(intent.getStringExtra(LineAuthenticationActivity.EXTRA_USER_ID),
                intent.getStringExtra(LineAuthenticationActivity.EXTRA_DISPLAY_NAME),
                (Uri) intent.getParcelableExtra(LineAuthenticationActivity.EXTRA_PICTURE_URL));
        // The user is kept only in memory, unlike the LINE SDK, which stores the login so it
        // outlives the process.
        signedIn.put(intent.getStringExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID), profile);
        return new LineLoginResult(code, null);
    }

    /** The user signed in on a channel, or null. */
    public static LineProfile signedInUser(String channelId) {
        return signedIn.get(channelId);
    }
}
