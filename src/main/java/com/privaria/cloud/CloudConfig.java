/*
 * Keeps a process-wide holder for the signed-in user's identity, which must be created once with
 * initialize before inst or curUser are used. The nested LoginUser mirrors five string fields to
 * the default shared preferences. It infers the social account type from which ids are set and
 * whether a Facebook profile is current, and logs in to the app server over a TCP client. A
 * successful connect stores the server-assigned user id and saves it. Failures and disconnects
 * drop the client so the next login builds a new one, and results are posted to the caller's
 * handler.
 */
package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Profile;
import com.privaria.util.AppServerTCPClient;

public final class CloudConfig {
    private static final String KEY_OPENID = "openid";
    private static final String KEY_UNIONID = "unionid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_USERID = "userid";
    private static CloudConfig sInst;
    private final LoginUser mCurUser;
    private Context mContext;

    public static void initialize(Context context) {
        // A second call throws instead of replacing the existing instance and its loaded user.
        if (sInst != null) {
            throw new RuntimeException("CloudConfig.initialize already called");
        }
        // The application context is stored instead of the caller's, so the long-lived singleton
        // holds no shorter-lived context.
        sInst = new CloudConfig(context.getApplicationContext());
    }

    public static CloudConfig inst() {
        if (sInst == null) {
            throw new RuntimeException("CloudConfig.initialize has not been called");
        }

        return sInst;
    }

    public static LoginUser curUser() {
        return inst().mCurUser;
    }

    private CloudConfig(Context context) {
        mContext = context;
        mCurUser = new LoginUser(mContext);
        // Fields are read from preferences at creation, so curUser reflects the last saved login
        // right after initialize.
        mCurUser.load();
    }

    public static final class LoginUser {
        private static final String TAG = "Vpai_LoginUser";
        public String openid = "";
        public String unionid = "";
        public String nickname = "";
        public String imageurl = "";
        public String userid = "";

        private AppServerTCPClient mTCPClient;
        // The latest login's handler and callback: the reused client's answers go to them.
        private Handler mUiHandler;
        private LoginResultCallback mCallback;

        private Context mContext;

        public LoginUser(Context context) {
            mContext = context;
        }

        /**
         * Clears every field and writes the empty values back, so isCloudLogin, isWXLogin and
         * isLINELogin then read false; isFBLogin still depends on the Facebook profile.
         */
        public void reset() {
            imageurl = "";
            nickname = "";
            unionid = "";
            openid = "";
            userid = "";
            save();
        }

        public boolean isWXLogin() {
            // Both ids set means WeChat; a unionid without openid means LINE, or Facebook when it
            // is the Facebook profile's id.
            return (!unionid.isEmpty() && !openid.isEmpty());
        }

        public boolean isLINELogin() {
            // True when only unionid is set and it does not match the current Facebook profile's
            // id.
            Profile fb = Profile.getCurrentProfile();
            return (!unionid.isEmpty() && openid.isEmpty() && !(fb != null && unionid.equals(fb.getId())));
        }


        public boolean isFBLogin() {
            // Depends only on the Facebook SDK's current profile, not on any stored field.
            return (Profile.getCurrentProfile() != null);
        }

        // unionid prefixed with the login account type
        public String getPrefixUUID() {
            // WeChat is checked before Facebook, so a user with both ids set gets "WX:" even when
            // a Facebook profile is present; when no type matches, the unionid is returned without
            // a prefix, so "abc" stays "abc".
            String uuid = this.unionid;
            if (isWXLogin())
                uuid = "WX:" + uuid;
            else if (isFBLogin())
                uuid = "FB:" + uuid;
            else if (isLINELogin()) {
                uuid = "LI:" + uuid;
            }
            return uuid;
        }

        public boolean isCloudLogin() {
            // The server-assigned id is set only by a successful connect or by load.
            return (userid != null && !userid.isEmpty());
        }

        public boolean isCommunityLogin() {
            return isWXLogin() || isFBLogin() || isLINELogin();
        }

        public void load() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            openid = pref.getString(KEY_OPENID, "");
            unionid = pref.getString(KEY_UNIONID, "");
            nickname = pref.getString(KEY_NICKNAME, "");
            imageurl = pref.getString(KEY_IMAGE_URL, "");
            userid = pref.getString(KEY_USERID, "");
        }

        @Override
        public String toString() {
            return "unionid=" + unionid + "," +
                    "nickname=" + nickname + "," +
                    "imageurl=" + imageurl + "," +
                    "authorid=" + userid;
        }

        public void save() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString(KEY_OPENID, openid);
            editor.putString(KEY_UNIONID, unionid);
            editor.putString(KEY_IMAGE_URL, imageurl);
            editor.putString(KEY_NICKNAME, nickname);
            editor.putString(KEY_USERID, userid);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }

        public void login(final Handler uiHandler, final LoginResultCallback cb) {
            // Stored in fields so that the listener of a client built by an earlier call answers
            // the newest caller.
            mUiHandler = uiHandler;
            mCallback = cb;
            // The client is built once and reused until an error or disconnect clears it.
            if (mTCPClient == null) {
                mTCPClient = new AppServerTCPClient(new AppServerTCPClient.Listener() {
                    @Override
                    public void onConnect(String authorId) {
                        // The id returned by the server becomes userid and is saved right after
                        // the success callback is posted.
                        userid = authorId;
                        Log.v(TAG, "onConnect " + userid + ", uiHandler = " + uiHandler);
                        if (mUiHandler != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "callback " + cb);
                                    if (mCallback != null) mCallback.onSuccess();
                                }
                            });
                        }
                        save();
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.v(TAG, "onMessage " + message);

                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        Log.v(TAG, "onDisconnect " + code + ", " + reason);
                        // Dropping the client makes the next login create a fresh one.
                        mTCPClient = null;
                        if (mUiHandler != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallback != null) mCallback.onFailure();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.v(TAG, "onError " + error);
                        mTCPClient = null;
                        if (mUiHandler != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallback != null) mCallback.onFailure();
                                }
                            });
                        }
                    }
                });
            }

            // Facebook is tried first, using the profile id rather than unionid, then WeChat, then
            // LINE, both with unionid.
            if (isFBLogin()) {
                Log.v(TAG, "fb login");
                mTCPClient.connect(Profile.getCurrentProfile().getId(),
                        AppServerTCPClient.TokenType.FB_TOKEN);
            } else if (isWXLogin()) {
                Log.v(TAG, "wx login");
                mTCPClient.connect(unionid,
                        AppServerTCPClient.TokenType.WX_TOKEN);
            } else if (isLINELogin()) {
                mTCPClient.connect(unionid,
                        AppServerTCPClient.TokenType.LI_TOKEN);
            } else {
                Log.w(TAG, "unkown login account type");
                // With no account type, the failure goes to this call's own handler and callback,
                // and no connect is attempted.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onFailure();
                        }
                    });
                }
            }
        }
    }

    public interface LoginResultCallback {
        void onSuccess();

        void onFailure();
    }
}
