// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginResult.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;

/**
 * Unlike the SDK's result, it holds no profile or credential.
 */
public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineApiError errorData;

    LineLoginResult(LineApiResponseCode responseCode, LineApiError errorData) {
        this.responseCode = responseCode;
        this.errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineApiError getErrorData() {
        return errorData;
    }
}
