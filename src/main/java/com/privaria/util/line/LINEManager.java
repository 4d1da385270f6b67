/*
 * Handles the result of a LINE login. On a pool thread it reads the login result from the given
 * Intent and fetches the user's profile through the LINE API. Unless the instance was created with
 * the flag set, it resets the current cloud user, fills it from that profile and saves it. A
 * single instance is shared, holding the context and flag from the first getInstance call.
 */
package com.privaria.util.line;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.ThreadManager;

public class LINEManager {

    /**
     * Set on the first getInstance call; later calls return it and ignore their arguments.
     */
    public static LINEManager mInstance = null;
    /**
     * When true, the profile is not written to the user, but the listener is still notified.
     */
    private boolean mIsWeiXinLoginAndFacebookLiveLogin;
    private Context mContext ;
    private LINEManager(Context context, boolean isWeiXinLoginAndFacebookLiveLogin){
        mContext = context;
        mIsWeiXinLoginAndFacebookLiveLogin = isWeiXinLoginAndFacebookLiveLogin;
    }


    public static LINEManager getInstance(Context context, boolean isWeiXinLoginAndFacebookLiveLogin){
        if (null == mInstance){
            mInstance = new LINEManager( context,  isWeiXinLoginAndFacebookLiveLogin);
        }
        return mInstance;
    }

    public interface LINEListerner {
        void onSuccess();
    }

    /**
     * The listener runs on the pool thread, not the caller's.
     */
    public void setUserInfo(final Intent data, final LINEListerner listener){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                switch (result.getResponseCode())
                {
                    case SUCCESS:
                        LineProfile lineProfile = null;
                        // When the profile data is null, nothing is saved and the listener is not
                        // called.
                        lineProfile = new LineApiClientBuilder(mContext, "YOUR_LINE_CHANNEL_ID").build().getProfile().getResponseData();
                        if (lineProfile != null){
                            CloudConfig.LoginUser user = CloudConfig.curUser();
                            if (!mIsWeiXinLoginAndFacebookLiveLogin){
                                // Clears the previous account first; the LINE user id goes into
                                // unionid while openid is emptied.
                                user.reset();
                                user.openid = "";
                                user.unionid = lineProfile.getUserId();
                                user.nickname = lineProfile.getDisplayName();
                                Uri photoUri = lineProfile.getPictureUrl();
                                if (photoUri != null){
                                    user.imageurl = photoUri.toString();
                                }
                                user.save();
                            }
                            listener.onSuccess();
                        }
                        break;
                    // Cancel and failure only log; the listener is not called.
                    case CANCEL:
                        Log.e("ERROR", "line Login Canceled by user!!");
                        break;
                    default:
                        Log.e("ERROR", "Login FAILED!");
                        Log.e("ERROR", result.getErrorData().toString());
                }
            }
        };
        ThreadManager.getNormalPool().execute(r);
    }
}
