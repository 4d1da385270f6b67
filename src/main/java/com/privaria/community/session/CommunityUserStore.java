/*
 * Keeps the community account's plate id, union id, nickname, avatar URL and user id both in
 * default SharedPreferences and in public fields of one shared instance. getInstance stores the
 * given context for preference access, creates the instance on first use and reloads the fields on
 * every call. Loading copies the saved values only while CloudConfig reports a community login;
 * otherwise it wipes both the preferences and the fields. saveLogin and clear write preferences
 * and fields together, so the two stay in step.
 */
package com.privaria.community.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.privaria.cloud.CloudConfig;

public class CommunityUserStore {
    private static CommunityUserStore self = null;
    private static Context appContext = null;
    private CommunityUserStore() {
        loadFromPreferences();
    }

    public static CommunityUserStore getInstance(Context context) {
        // The context is replaced on each call, and loadFromPreferences and clear use whichever
        // context was passed last.
        appContext = context;

        if (self == null) {
            self = new CommunityUserStore();
        }

        self.loadFromPreferences();

        return self;

    }

    public void loadFromPreferences() {
        if(CloudConfig.curUser().isCommunityLogin()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);

            // Missing keys fall back to -1, empty strings and 0, the same values that clear
            // writes.
            plateId = settings.getInt("plateid_community", -1);
            unionId = settings.getString("unionid_community", "");
            nickname = settings.getString("nickname_community", "");
            imageUrl = settings.getString("image_url_community", "");
            userId = settings.getLong("userid_community", 0);
        } else {
            clear();
        }
    }

    public void clear() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("plateid_community", -1);
        editor.putString("unionid_community", "");
        editor.putString("image_url_community", "");
        editor.putString("nickname_community", "");
        editor.putLong("userid_community", 0);

        editor.commit();

        plateId = -1;
        unionId = "";
        nickname = "";
        imageUrl = "";
        userId = 0;
    }

    public void saveLogin(LoginReq login,int uId){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("plateid_community", login.plateId);
        editor.putString("unionid_community", login.unionid);
        editor.putString("image_url_community", login.authorimg);
        editor.putString("nickname_community", login.author);
        editor.putLong("userid_community", uId);
        editor.commit();

        plateId=login.plateId;
        unionId=login.unionid;
        imageUrl=login.authorimg;
        nickname=login.author;
        userId=uId;

    }

    public long userId = 0;
    public String unionId;
    public String nickname;
    public String imageUrl;
    public int plateId;
}
