// Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponse.
package com.linecorp.linesdk;

/**
 * Unlike the LINE SDK's response, this carries no response code and no error data.
 */
public class LineApiResponse<R> {
    private final R responseData;

    public LineApiResponse(R responseData) {
        this.responseData = responseData;
    }

    /** The data of a successful call; null when the call failed. */
    public R getResponseData() {
        return responseData;
    }
}
