// Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClient: the profile of the user signed in on
// the channel.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClient {
    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Unlike the LINE SDK, this makes no network call and only reads the user kept at login.
     */
    public LineApiResponse<LineProfile> getProfile() {
        return new LineApiResponse<>(LineLoginApi.signedInUser(channelId));
    }
}
