/*
 * Handles logging in to and out of live-streaming accounts on YouTube, Weibo and Facebook. Each
 * do*LiveLogin method first checks whether that platform is already signed in. If it is not, the
 * method starts a login and reports through LiveLoginCallback.onLiveLoginResponse. If it is, the
 * method opens a confirm dialog whose positive button logs out and calls onLiveLogoutResponse. The
 * Context and Handler are static and replaced on every getManager call, so all methods use the
 * latest caller's Context and post work to the latest caller's Handler.
 */
package com.privaria.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.facebook.login.LoginManager;
import com.qantik.astro.R;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.VPaiApplication;
import com.privaria.util.weibo.WBManager;
import com.privaria.util.weibo.WBUserInfo;
import com.privaria.widget.VPaiDialog;

import java.util.Arrays;

public class LiveLoginManager {
    /**
     * The single shared instance; the private constructor means getManager is the only way to
     * obtain it.
     */
    private static LiveLoginManager manager;
    /**
     * The most recently created logout dialog, kept so that a second request while it is showing
     * opens no duplicate.
     */
    private AlertDialog mLogoutDlg;
    private static Context context;
    private static Handler mHandler;

    private LiveLoginManager() {
    }

    /**
     * Context and handler are overwritten before the null check, so they change even when the
     * instance already exists; an earlier caller's handler then no longer receives posts.
     */
    public static LiveLoginManager getManager(Context context, Handler handler) {
        LiveLoginManager.context = context;
        LiveLoginManager.mHandler = handler;
        if (manager == null) {
            synchronized (LiveLoginManager.class) {
                if (manager == null)
                    manager = new LiveLoginManager();
            }
        }
        return manager;
    }

    /**
     * Without Google services only a toast is shown and the callback is never called; when not
     * logged in, the callback gets null at once rather than user info.
     */
    public void doYouTuboLiveLogin(LiveLoginCallback callback) {
        if (YouTubeApi.hasGoogleService(context)) {
            if (!YouTubeApi.checkLogin()) {
                callback.onLiveLoginResponse(null);
            } else {
                showLogoutLiveAccountDialog(callback, 1);
            }
        } else {
            VPaiApplication.showToast(R.string.err_not_install_google_service);
        }
    }

    /**
     * Only the user-info success path reaches the callback, posted to the shared handler; on ok,
     * cancel or fail the callback is not called.
     */
    public void doWeiBoLiveLogin(LiveLoginCallback callback) {
        if (!WBManager.getInstance(context).checkIsAuthorizeWB()) {
            WBManager.getInstance(context).authorizeWB(new WBManager.WBRequestCallback() {
                @Override
                public void WBRequestOk() {
                }

                @Override
                public void WBRequestCancel() {
                }

                @Override
                public void WBRequestFail() {
                }

                @Override
                public void WBRequestWBUserInfoOk(final WBUserInfo wbUserInfo) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLiveLoginResponse(wbUserInfo);
                        }
                    });
                }
            });
        } else {
            showLogoutLiveAccountDialog(callback, 2);
        }
    }

    /**
     * The callback gets null right after the Facebook login is started, before its result is
     * known; context must be an Activity or the cast throws ClassCastException.
     */
    public void doFacebookLiveLogin(LiveLoginCallback callback) {
        if (!CloudConfig.curUser().isFBLogin()) {
            // Only the public_profile read permission is requested.
            String[] permissions = new String[]{"public_profile"};
            LoginManager.getInstance()
                    .logInWithReadPermissions((Activity) context, Arrays.asList(permissions));
            callback.onLiveLoginResponse(null);
        } else {
            showLogoutLiveAccountDialog(callback, 3);
        }
    }

    // platform: 1 = YouTube, 2 = Weibo, 3 = Facebook
    private void showLogoutLiveAccountDialog(final LiveLoginCallback callback, int platform) {
        // While a dialog is showing, further calls do nothing; a platform other than 1 to 3 gives
        // a dialog with just the title and a cancel button.
        if (mLogoutDlg == null || !mLogoutDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(context);
            switch (platform) {
                case 1:
                    builder.setMessage(context.getResources().getString(R.string.quit_live_confirm));
                    builder.setPositiveButton(R.string.quit_live_account, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            logoutYouTubo(callback);
                            // mLogoutDlg is set at create() below, before any button can be
                            // clicked, so it is not null here.
                            mLogoutDlg.dismiss();
                        }
                    });
                    break;
                case 3:
                    builder.setMessage(context.getString(R.string.livestream_logout_facebook_message));
                    builder.setPositiveButton(R.string.quit_live_account, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the other two platforms, the Facebook logout and dismiss run
                            // through the shared handler.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    logoutFacebook(callback);
                                    mLogoutDlg.dismiss();
                                }
                            });

                        }
                    });
                    break;
                case 2:
                    builder.setMessage(context.getResources().getString(R.string.livestream_logout_weibo_message));
                    builder.setPositiveButton(R.string.quit_live_account, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            logoutWeiBo(callback);
                            mLogoutDlg.dismiss();
                        }
                    });
                    break;
            }
            // Title and cancel button are shared by all platforms.
            builder.setTitle(context.getString(R.string.tips));
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mLogoutDlg.dismiss();
                }
            });
            mLogoutDlg = builder.create();
            mLogoutDlg.show();
        }
    }

    private void logoutFacebook(LiveLoginCallback callback) {
        // The callback is told of logout before the SDK logout runs.
        callback.onLiveLogoutResponse();
        LoginManager.getInstance().logOut();
    }

    /**
     * The revoke reads the stored token first; then the stored token is emptied. onLiveLogoutResponse
     * is called here and again once revocation succeeds, so the callback can see two logout responses.
     */
    private void logoutWeiBo(final LiveLoginCallback callback) {
        Oauth2AccessToken token = AccessTokenKeeper
                .readAccessToken(context);
        WBManager.getInstance(context).cancelAuthorizeWB(new WBManager.WBRequestCallback() {
            @Override
            public void WBRequestOk() {
                // This is the second logout response, sent only when revocation succeeds.
                mHandler.post(new Runnable() {
                    public void run() {
                        callback.onLiveLogoutResponse();
                    }
                });
            }

            @Override
            public void WBRequestCancel() {
            }

            @Override
            public void WBRequestFail() {
            }

            @Override
            public void WBRequestWBUserInfoOk(WBUserInfo wbUserInfo) {
            }
        });
        token.setToken("");
        AccessTokenKeeper.writeAccessToken(context, token);
        callback.onLiveLogoutResponse();
    }

    /**
     * The account is logged out first, then the callback is notified.
     */
    private void logoutYouTubo(LiveLoginCallback callback) {
        YouTubeApi.logoutGoogleAccount();
        callback.onLiveLogoutResponse();
    }

    public interface LiveLoginCallback {
        /**
         * Receives null for YouTube and Facebook, and a WBUserInfo for Weibo.
         */
        public void onLiveLoginResponse(Object platformUserInfo);

        public void onLiveLogoutResponse();
    }
}
