/*
 * Links the app to a Weibo account and keeps a local copy of that account's profile. Each public
 * method first reloads the stored access token through AccessTokenKeeper. authorizeWB either
 * reuses a stored token or runs SSO authorization and saves the new token, then fetches
 * users/show.json, parses it with WBUserInfo.fromJson, writes the fields to the default
 * SharedPreferences and reports through WBRequestCallback. getWBUserInfo reads those preferences
 * back without any network call. cancelAuthorizeWB revokes the token on the server and clears it
 * locally only when the server confirms.
 */
package com.privaria.util.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.privaria.AppConfig;
import com.privaria.util.HttpRequestManager;

import org.json.JSONObject;

public class WBManager {
    private static final String TAG = "Vpai_" + WBManager.class.getSimpleName();
    /**
     * Created on the first getInstance call only, so it keeps the Context passed that first time;
     * later calls get the same instance whatever context they pass.
     */
    private static WBManager mInstance = null;
    private Context mContext;
    private SsoHandler mSsoHandler;
    /**
     * Reloaded from AccessTokenKeeper at the start of checkIsAuthorizeWB, authorizeWB and
     * cancelAuthorizeWB, so it holds the last stored token rather than state carried between
     * calls.
     */
    private Oauth2AccessToken mAccessToken;

    /**
     * In this class WBRequestOk is called only after a successful revoke; a successful
     * authorization is reported through WBRequestWBUserInfoOk with the fetched profile instead.
     */
    public interface WBRequestCallback {
        void WBRequestOk();
        void WBRequestCancel();
        void WBRequestFail();
        void WBRequestWBUserInfoOk(WBUserInfo info);
    }

    private WBManager(Context context) {
        mContext = context;
    }

    public static WBManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WBManager(context);
        }
        return mInstance;
    }

    public boolean checkIsAuthorizeWB() {
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        // A stored token object whose token string is empty counts as not authorized, the same
        // test authorizeWB uses to decide whether to run SSO.
        return mAccessToken != null && !mAccessToken.getToken().equals("");
    }

    public void authorizeWB(final WBRequestCallback callback) {
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        // With a stored non-empty token, SSO is skipped and only the profile request is made.
        if (mAccessToken != null && !mAccessToken.getToken().equals("")) {
            Log.d(TAG, "authorizeWB yet, uid: " + mAccessToken.getUid());
            requestGetUserInfo(mAccessToken.getToken(), mAccessToken.getUid(), callback);
        } else {
            // The cast needs the context from the first getInstance call to be an Activity
            // whenever no token is stored; any other Context type throws ClassCastException here.
            mSsoHandler = new SsoHandler((Activity) mContext);
            mSsoHandler.authorize(new WbAuthListener() {
                @Override
                public void onSuccess(Oauth2AccessToken token) {
                    Log.d(TAG, "authorizeWB onSuccess, uid: " + token.getUid());
                    // The token is saved before the profile request, so checkIsAuthorizeWB reports
                    // true even if the profile fetch that follows fails.
                    AccessTokenKeeper.writeAccessToken(mContext, token);
                    requestGetUserInfo(token.getToken(), token.getUid(), callback);
                }

                @Override
                public void cancel() {
                    Log.d(TAG, "authorizeWB cancel: ");
                    callback.WBRequestCancel();
                }

                @Override
                public void onFailure(WbConnectErrorMessage error) {
                    Log.d(TAG, "authorizeWB onFailure: ");
                    callback.WBRequestFail();
                }
            });
        }
    }

    // Drops the query string, which carries the access token, before logging.
    private static String stripQuery(String url) {
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    private void requestGetUserInfo(String access_token, String uid, final WBRequestCallback callback) {
        // Token and uid are appended as given, so token abc and uid 42 give a path ending in
        // "2/users/show.json?access_token=abc&uid=42".
        final String url = AppConfig.weiboApiUrl + "2/users/show.json?access_token=" + access_token
                + "&uid=" + uid;

        Log.i(TAG, "requestGetUserInfo url = " + stripQuery(url));
        HttpRequestManager.instance().httpsGet(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                Log.i(TAG, "requestGetUserInfo result = " + result);
                // A null result is reported as WBRequestFail and leaves the stored profile as it
                // was.
                if (result == null) {
                    Log.i(TAG, "request url:" + stripQuery(url) + ", but response is null");
                    callback.WBRequestFail();
                } else {
                    try {
                        // Text that is not a JSON object makes this constructor throw, and the
                        // catch turns that into WBRequestFail. The profile is saved before the
                        // success callback, so a listener that calls getWBUserInfo sees the new
                        // values.
                        JSONObject json_data = new JSONObject(result);
                        WBUserInfo info = WBUserInfo.fromJson(json_data);
                        saveWBUserInfo(info);
                        callback.WBRequestWBUserInfoOk(info);
                    } catch (Exception e) {
                        Log.i(TAG, "JSONException:" + e);
                        callback.WBRequestFail();
                    }
                }
            }
        });
    }

    /**
     * Every key here must match the key read in getWBUserInfo. commit() writes synchronously, so
     * the values are stored before the success callback runs.
     */
    private void saveWBUserInfo(WBUserInfo info) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("id", info.id);
        editor.putString("idstr", info.idstr);
        editor.putString("name", info.name);
        editor.putString("screen_name", info.screen_name);
        editor.putString("province", info.province);
        editor.putString("city", info.city);
        editor.putString("location", info.location);
        editor.putString("description", info.description);
        editor.putString("url", info.url);
        editor.putString("profile_image_url", info.profile_image_url);
        editor.putString("cover_image_phone", info.cover_image_phone);
        editor.putString("gender", info.gender);
        editor.putInt("followers_count", info.followers_count);
        editor.putInt("friends_count", info.friends_count);
        editor.putInt("statuses_count", info.statuses_count);
        editor.putInt("favourites_count", info.favourites_count);
        editor.putBoolean("verified", info.verified);
        editor.commit();
    }

    public WBUserInfo getWBUserInfo() {
        // Returns null when no non-empty token is stored, even if profile values remain in
        // preferences. With a token but no saved profile, each field gets its default of 0, an
        // empty string or false.
        if (checkIsAuthorizeWB()) {
            WBUserInfo info = new WBUserInfo();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            info.id = sharedPref.getLong("id", 0);
            info.idstr = sharedPref.getString("idstr", "");
            info.name= sharedPref.getString("name", "");
            info.screen_name = sharedPref.getString("screen_name", "");
            info.province = sharedPref.getString("province", "");
            info.city = sharedPref.getString("city", "");
            info.location = sharedPref.getString("location", "");
            info.description = sharedPref.getString("description", "");
            info.url = sharedPref.getString("url", "");
            info.profile_image_url = sharedPref.getString("profile_image_url", "");
            info.cover_image_phone = sharedPref.getString("cover_image_phone", "");
            info.gender = sharedPref.getString("gender", "");
            info.followers_count = sharedPref.getInt("followers_count", 0);
            info.friends_count = sharedPref.getInt("friends_count", 0);
            info.statuses_count = sharedPref.getInt("statuses_count", 0);
            info.favourites_count = sharedPref.getInt("favourites_count", 0);
            info.verified = sharedPref.getBoolean("verified", false);
            return info;
        } else {
            return null;
        }
    }

    public void cancelAuthorizeWB(final WBRequestCallback callback) {
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        // Calls the revoke endpoint with the stored token; the response is expected to be a JSON
        // object with a "result" field.
        final String url = AppConfig.weiboApiUrl + "oauth2/revokeoauth2?access_token=" + mAccessToken.getToken();
        Log.i(TAG, "requestGetUserInfo url = " + stripQuery(url));
        HttpRequestManager.instance().httpsGet(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                Log.i(TAG, "requestGetUserInfo result = " + result);
                if (result == null) {
                    Log.i(TAG, "request url:" + stripQuery(url) + ", but response is null");
                    callback.WBRequestFail();
                } else {
                    boolean bRet = false;
                    try {
                        JSONObject json_data = new JSONObject(result);
                        // getString throws when "result" is missing, which ends in WBRequestFail.
                        // A boolean true is returned as the text "true", so the contains test
                        // accepts it, and it also accepts any string that holds "true".
                        String str_ret = json_data.getString("result");
                        if (str_ret.contains("true")) {
                            bRet = true;
                        }
                        if (bRet) {
                            // The local token is cleared only after the server confirms. After
                            // that, getWBUserInfo returns null even though the saved profile keys
                            // stay in preferences.
                            AccessTokenKeeper.clear(mContext);
                            callback.WBRequestOk();
                        } else {
                            callback.WBRequestFail();
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "JSONException:" + e);
                        callback.WBRequestFail();
                    }
                }
            }
        });
    }
}
