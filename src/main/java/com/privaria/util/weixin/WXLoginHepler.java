/*
 * Runs a WeChat OAuth login: loginWX starts the SDK login, requestGetToken trades the
 * authorization code for an access token, and requestGetUserInfo fetches the profile and saves it
 * into CloudConfig.curUser(). Both HTTP steps answer through asynchronous callbacks, and the
 * progress dialog stays up from the token request until the chain ends. Every failure branch
 * dismisses the dialog, shows a toast and sends -1 to onWXLoginError. Success calls
 * onWXLoginSuccess instead.
 */
package com.privaria.util.weixin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.HttpRequestManager;
import com.privaria.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLoginHepler {
    private static final String TAG = "Vpai_WXLogin";
    private Context mContext;
    public class WechatUserInfo {
        public String openid;
        public String unionid;
        public String nickname;
        public String  headimgurl;
        @Override
        public String toString() {
            return "openid:" + openid
                    + ", unionid:" + unionid
                    + ", nickname:" + nickname
                    + ", headimgurl:" + headimgurl;
        }
    }

    /**
     * Receives the outcome of the login chain. Every error branch passes -1 as errCode, and each
     * callback is skipped when the listener is null.
     */
    public interface WXLoginListener {
        void onWXLoginSuccess();
        void onWXLoginError(int errCode);
    }
    private WXLoginListener mWXLoginListener;

    /**
     * loginWX sets this and requestGetToken clears it to null before anything else.
     * currentWXLoginHepler therefore returns an instance only between those two calls, and a
     * second loginWX replaces the first.
     */
    private static WXLoginHepler mCurrentWXLoginHepler;
    public static WXLoginHepler currentWXLoginHepler() {
        return mCurrentWXLoginHepler;
    }

    Handler mHandler;

    private ProgressDialog mProgressDialog;

    public WXLoginHepler(Context context, WXLoginListener listener) {
        mContext = context;
        mWXLoginListener = listener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.msg_cloud_get_accountinfo));
        mHandler = new Handler();
    }

    /**
     * Publishes this instance statically before handing off to WXManager's login.
     */
    public void loginWX() {
        mCurrentWXLoginHepler = this;
        WXManager.getInstance().loginWeChat();
    }

    // Drops the query string, which carries secrets and tokens, before logging.
    private static String stripQuery(String url) {
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * Clears the static helper reference first, then shows the dialog. Each later branch is
     * responsible for dismissing it.
     */
    public void requestGetToken(String code) {
        mCurrentWXLoginHepler = null;
        mProgressDialog.show();

        final String url = AppConfig.wechatApiUrl + "oauth2/access_token?appid="
                + AppConfig.wechatAppId + "&secret=" + AppConfig.wechatAppSecret
                + "&code=" + code + "&grant_type=authorization_code";
        Log.i(TAG, "url = " + stripQuery(url));
        HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(final String result) {
                if (result == null) {
                    Log.i(TAG, "request url:" + stripQuery(url) + ", but response is null");
                    showGetUserInfoError();
                    if (mWXLoginListener != null) {
                        mWXLoginListener.onWXLoginError(-1);
                    }
                } else {
                    try {
                        JSONObject json_data = new JSONObject(result);
                        // getString throws JSONException when a key is absent. A reply lacking
                        // access_token, openid or unionid therefore fails the whole login through
                        // the catch below, unlike the lenient optString reads in the profile step.
                        String token = json_data.getString("access_token");
                        String openid = json_data.getString("openid");
                        String unionid = json_data.getString("unionid");

                        Log.i(TAG, "openid = " + openid);
                        Log.i(TAG, "unionid = " + unionid);

                        requestGetUserInfo(token, openid, unionid);
                    } catch (JSONException e) {
                        Log.i(TAG, "JSONException:" + e);
                        showGetUserInfoError();
                        if (mWXLoginListener != null) {
                            mWXLoginListener.onWXLoginError(-1);
                        }
                    }
                }
            }
        });
    }

    /**
     * The openid and unionid from the token step are captured by the callback and reused in the
     * catch branch, where the openid parsed inside the try is out of scope.
     */
    private void requestGetUserInfo(String access_token, String openid, final String unionid) {
        final String url = AppConfig.wechatApiUrl + "userinfo?access_token="
                + access_token + "&openid=" + openid;

        Log.i(TAG, "requestGetUserInfo url = " + stripQuery(url));
        HttpRequestManager.instance().httpGet(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(final String result) {
                Log.i(TAG, "requestGetUserInfo result = " + result);
                if (result == null) {
                    Log.i(TAG, "request url:" + stripQuery(url) + ", but response is null");
                    showGetUserInfoError();
                    if (mWXLoginListener != null) {
                        mWXLoginListener.onWXLoginError(-1);
                    }
                } else {
                    String utfResult = Util.decodeUnicode(result);
                    Log.d(TAG, "raw result: " + result);
                    Log.d(TAG, "unicode result: " + utfResult);
                    try {
                        JSONObject json_data = new JSONObject(utfResult);
                        // Missing profile fields become empty strings rather than errors, so only
                        // malformed JSON reaches the catch.
                        String openid = json_data.optString("openid", "");
                        Log.d(TAG, "openid: " + openid);
                        String unionid = json_data.optString("unionid", "");
                        String nickname= json_data.optString("nickname", "");
                        String headimgurl= json_data.optString("headimgurl", "");

                        // Overwrites four fields of the shared current user and persists them
                        // before the listener hears of success, so the listener sees the saved
                        // values. The dialog is dismissed only after that callback returns.
                        CloudConfig.LoginUser user = CloudConfig.curUser();
                        user.openid = openid;
                        user.nickname = nickname;
                        user.unionid = unionid;
                        user.imageurl = headimgurl;
                        user.save();

                        if (mWXLoginListener != null) {
                            mWXLoginListener.onWXLoginSuccess();
                        }
                        mProgressDialog.dismiss();
                    } catch (JSONException e) {
                        Log.i(TAG, "JSONException:" + e);
                        mProgressDialog.dismiss();
                        // A parse failure whose message contains "Unterminated string" still
                        // counts as success. The user is saved with the token-step openid and
                        // unionid, a nickname of four spaces and a null image URL. Any other JSON
                        // error takes the normal failure path.
                        if (e.getMessage() != null && e.getMessage().contains("Unterminated string")) {
                            CloudConfig.LoginUser user = CloudConfig.curUser();
                            user.openid = openid;
                            user.nickname = "    ";
                            user.unionid = unionid;
                            user.imageurl = null;
                            user.save();

                            if (mWXLoginListener != null) {
                                mWXLoginListener.onWXLoginSuccess();
                            }
                        } else {
                            showGetUserInfoError();
                            if (mWXLoginListener != null) {
                                mWXLoginListener.onWXLoginError(-1);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by every failure branch: closes the dialog and shows the account-fetch failure toast.
     * The caller then notifies the listener itself.
     */
    private void showGetUserInfoError() {
        mProgressDialog.dismiss();
        VPaiApplication.showToast(R.string.msg_cloud_get_account_fail);
    }

}
