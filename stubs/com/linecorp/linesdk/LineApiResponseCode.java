// Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponseCode.
package com.linecorp.linesdk;

/**
 * The LINE SDK's enum has more codes than these four.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    SERVER_ERROR,
    INTERNAL_ERROR
}
