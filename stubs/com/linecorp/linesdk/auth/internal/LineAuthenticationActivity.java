// Stand-in for the LINE SDK's login screen com.linecorp.linesdk.auth.internal.LineAuthenticationActivity:
// it finishes at once with the outcome standin.signin.SignIn.next asks for: the user LINE signs in on
// the asked channel, a cancel or an error.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;

import standin.signin.SignIn;

public class LineAuthenticationActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "standin.line.channelId";
    public static final String EXTRA_CODE = "standin.line.code";
    public static final String EXTRA_ERROR = "standin.line.error";
    public static final String EXTRA_USER_ID = "standin.line.userId";
    public static final String EXTRA_DISPLAY_NAME = "standin.line.displayName";
    public static final String EXTRA_PICTURE_URL = "standin.line.pictureUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        Intent result = new Intent().putExtra(EXTRA_CHANNEL_ID, channelId);
        // Any value of SignIn.next other than SUCCESS or CANCEL reports SERVER_ERROR, with a
        // message made up here rather than one sent by LINE's servers.
        switch (SignIn.next) {
            case SUCCESS:
                String userId = "U" + SignIn.digest("LINE", channelId).substring(0, 32);
                result.putExtra(EXTRA_CODE, LineApiResponseCode.SUCCESS.name())
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra(EXTRA_DISPLAY_NAME, SignIn.userName("LINE", userId))
                        .putExtra(EXTRA_PICTURE_URL, SignIn.picture(userId, 200, 200));
                setResult(RESULT_OK, result);
                break;
            case CANCEL:
                setResult(RESULT_CANCELED, result.putExtra(EXTRA_CODE, LineApiResponseCode.CANCEL.name()));
                break;
            default:
                setResult(RESULT_OK, result.putExtra(EXTRA_CODE, LineApiResponseCode.SERVER_ERROR.name())
                        .putExtra(EXTRA_ERROR, "login refused on channel " + channelId));
                break;
        }
        finish();
    }
}
