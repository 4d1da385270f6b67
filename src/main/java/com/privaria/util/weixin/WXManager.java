package com.privaria.util.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * The app's link to WeChat: sign-in requests and web page shares. WeChat answers both through the
 * app's wxapi.WXEntryActivity.
 */
public class WXManager {
    private static final String TAG = "Vpai_WXManager";
    // WeChat refuses a message whose thumbnail is larger than 32 KB.
    private static final int MAX_THUMB_BYTES = 32 * 1024;
    private static WXManager mInstance;

    private final Context mContext;
    private final IWXAPI mApi;

    private WXManager(Context context) {
        mContext = context;
        mApi = WXAPIFactory.createWXAPI(context, AppConfig.wechatAppId);
        mApi.registerApp(AppConfig.wechatAppId);
    }

    public static void initialize(Context context) {
        mInstance = new WXManager(context.getApplicationContext());
    }

    public static WXManager getInstance() {
        return mInstance;
    }

    /** Asks WeChat to sign the user in; the auth code arrives in WXEntryActivity. */
    public void loginWeChat() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "vpai_wx_login";
        if (!mApi.sendReq(req)) {
            Log.e(TAG, "WeChat did not take the login request");
        }
    }

    /**
     * Shares a web page link to a friend chat or, with timeline set, to the Moments timeline. The
     * toast tells the user the share went to WeChat.
     */
    public void shareWebPage(boolean timeline, String url, String title, String desc, Bitmap thumb, boolean toastOnSuccess) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (thumb != null && !thumb.isRecycled()) {
            msg.thumbData = thumbData(thumb);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean sent = mApi.sendReq(req);
        Log.d(TAG, "shareWebPage timeline=" + timeline + ", sent=" + sent);
        if (sent && toastOnSuccess) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.share_successful, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // JPEG bytes of the thumbnail, at the best quality that stays within WeChat's limit.
    private static byte[] thumbData(Bitmap thumb) {
        byte[] data = null;
        for (int quality = 90; quality > 0; quality -= 10) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            if (data.length <= MAX_THUMB_BYTES) {
                return data;
            }
        }
        return null;
    }
}
