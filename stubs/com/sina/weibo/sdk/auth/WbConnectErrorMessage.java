// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WbConnectErrorMessage.
package com.sina.weibo.sdk.auth;

/**
 * Lacks the SDK's getErrorCode and getErrorMessage getters.
 */
public class WbConnectErrorMessage {
    private final String errorCode;
    private final String errorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "WbConnectErrorMessage{" + errorCode + ": " + errorMessage + "}";
    }
}
