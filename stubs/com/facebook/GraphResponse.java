// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the answer of the stand-in Graph API.
package com.facebook;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class GraphResponse {
    private final int httpCode;
    private final HttpURLConnection connection;
    private final JSONObject jsonObject;
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(final int httpCode, JSONObject jsonObject, String rawResponse, FacebookRequestError error) {
        this.httpCode = httpCode;
        // The connection the answer came over: it carries only the HTTP status and opens nothing.
        this.connection = new HttpURLConnection(null) {
            {
                responseCode = httpCode;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
        this.jsonObject = jsonObject;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + httpCode + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
