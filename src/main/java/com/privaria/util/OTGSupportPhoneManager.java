/*
 * Asks a remote service whether this phone model supports the device over OTG and keeps the answer
 * in default shared preferences. create builds the single instance, which loads the stored answer
 * at once; destory clears it. checkSupportPhone sends the URL-encoded model and a language code. A
 * valid reply updates the three fields, notifies the listener and saves them, so the getters
 * answer from the last good reply even after a restart.
 */
package com.privaria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.privaria.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OTGSupportPhoneManager {

    private static final String TAG = "Vpai_OTGSupportPhoneManager";
    private static final String SUPPORT_TYPE = "support_type";
    private static final String HOW_SETTING = "how_setting";
    private static final String STOP_PEVVIEW = "takepicture2stopprevview";

    private static final String SupportFileName = "supportphone.json";
    /**
     * Raw support string from the server: "ok", "na" and "set" map to constants, and anything
     * else, including empty, gives SUPPORT_UNKNOWN.
     */
    private String mSupportType = "";
    private String mHowToSetting = "";
    private boolean mIsStopPrevView = false;

    public static final int SUPPORT_UNKNOWN = 0;
    public static final int SUPPORT_OK = 1;
    public static final int SUPPORT_NA = 2;
    public static final int SUPPORT_SET = 3;

    private static OTGSupportPhoneManager sIns = null;

    private Context mContext;

    private CheckSupportPhoneListener mCheckSupportPhoneListener;

    private OTGSupportPhoneManager(Context context) {
        mContext = context;
        load();
    }

    public static void create(Context context) {
        sIns = new OTGSupportPhoneManager(context);
    }

    public static void destory() {
        sIns = null;
    }

    /**
     * Returns null before create is called and again after destory.
     */
    public static OTGSupportPhoneManager instance() {
        return sIns;
    }

    public void checkSupportPhone() {
        String phonemodle = android.os.Build.MODEL;
        String language = getLanguage();
        try {
            // Encoding makes the model safe in a query string, for example a space becomes "+".
            // The language is sent unencoded, since getLanguage only returns "zh" or "en".
            phonemodle = URLEncoder.encode(phonemodle, "UTF-8");
        }catch (UnsupportedEncodingException e){
            Log.d(TAG,"modle to URLEncoded error: " + e.getMessage() );
        }
        String param = "model=" + phonemodle + "&language=" + language;
        // The parameters are appended directly, so the configured URL has to end where query
        // parameters begin.
        String server_ur = AppConfig.phoneCheckUrl + param;
        Log.d(TAG, "server_url : " + server_ur);
        HttpRequestManager.instance().requestHttps(server_ur, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                Log.d(TAG, "checkSupportPhone:result = " + result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int ret = jsonObject.optInt("ret", -1);
                        // A reply is accepted only with ret 0 and f equal to "phonecheck".
                        // getString throws JSONException when supportvpai or sethint is missing;
                        // that exception is caught, and any field already set stays changed in
                        // memory without being saved.
                        if (ret != 0) {
                            Log.d(TAG, "Error:  ret!= 0 ");
                            return;
                        }
                        String f = jsonObject.getString("f");
                        if (f == null || (f != null && !f.equals("phonecheck"))) {
                            Log.d(TAG, "Error: is not phonecheck");
                            return;
                        }
                        String isSupport = jsonObject.getString("supportvpai");
                        if (isSupport != null)
                            mSupportType = isSupport;

                        // A flag of 1 sets stop-preview; any other or missing value clears it.
                        if(jsonObject.optInt("flag",0) == 1) {
                            mIsStopPrevView = true;
                        } else {
                            mIsStopPrevView = false;
                        }
                        mHowToSetting = jsonObject.getString("sethint");
                        // The listener is notified before save, with the mapped support constant
                        // and the hint text.
                        if (mCheckSupportPhoneListener != null) {
                            mCheckSupportPhoneListener.resultResponse(getSupportOTG(), mHowToSetting);
                        }
                        save();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    public boolean isStopPrevView(){
        return mIsStopPrevView;
    }

    public int getSupportOTG() {
        int supportOTG = SUPPORT_UNKNOWN;
        if ("ok".equals(mSupportType)) {
            supportOTG = SUPPORT_OK;
        } else if ("na".equals(mSupportType)) {
            supportOTG = SUPPORT_NA;
        } else if ("set".equals(mSupportType)) {
            supportOTG = SUPPORT_SET;
        }
        return supportOTG;
    }

    public String getHowSetting() {
        return mHowToSetting;
    }

    public void save() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SUPPORT_TYPE, mSupportType);
        editor.putString(HOW_SETTING, mHowToSetting);
        editor.putBoolean(STOP_PEVVIEW, mIsStopPrevView);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public void load() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSupportType = preferences.getString(SUPPORT_TYPE, "");
        mHowToSetting = preferences.getString(HOW_SETTING, "");
        mIsStopPrevView = preferences.getBoolean(STOP_PEVVIEW,false);
    }

    /**
     * Example: "zh" with country CN or no country gives "zh"; "zh" with TW gives "en"; any other
     * or empty language gives "en".
     */
    private String getLanguage() {
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        if (language.isEmpty()) {
            Log.d(TAG, "language isEmpty");
            return "en";
        }

        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country == null || country.isEmpty() || country.toLowerCase().equals("cn"))
                return language;
            return "en";
        }

        return "en";
    }

    public void setCheckSupportPhoneListener(CheckSupportPhoneListener checkSupportPhoneListener) {
        this.mCheckSupportPhoneListener = checkSupportPhoneListener;
    }

    public interface CheckSupportPhoneListener {
        /**
         * @param result 0unknown, 1:ok,2:na,3:set
         */
        public void resultResponse(int result, String help);
    }
}
