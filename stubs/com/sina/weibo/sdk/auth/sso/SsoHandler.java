// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler. Its authorization answers the
// listener at once, on the main thread, with the outcome standin.signin.SignIn.next asks for: a token
// of the user Weibo signs in for the installed app key, a cancel or an error.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import standin.signin.SignIn;

public class SsoHandler {
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    public SsoHandler(Activity activity) {
    }

    /**
     * Unlike the Weibo SDK, this opens no Weibo app or web page, so no screen is shown.
     */
    public void authorize(final WbAuthListener listener) {
        final AuthInfo info = WbSdk.getAuthInfo();
        final SignIn.Outcome outcome = SignIn.next;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    listener.onFailure(new WbConnectErrorMessage("10001", "WbSdk.install was not called"));
                } else if (outcome == SignIn.Outcome.CANCEL) {
                    listener.cancel();
                } else if (outcome == SignIn.Outcome.ERROR) {
                    listener.onFailure(new WbConnectErrorMessage("21330", "access_denied: scope " + info.getScope()));
                } else {
                    String uid = SignIn.userId("Weibo", info.getAppKey());
                    long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
                    listener.onSuccess(new Oauth2AccessToken(uid,
                            SignIn.digest("Weibo", info.getAppKey(), uid, info.getScope(), Long.toString(expires)), expires));
                }
            }
        });
    }

    /** Authorization already answered its listener; nothing waits for an activity result. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
