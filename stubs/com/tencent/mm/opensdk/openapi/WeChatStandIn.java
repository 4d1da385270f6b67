// Stand-in for the WeChat app behind the WeChat SDK's IWXAPI. It checks a request as the SDK does and
// answers it the way WeChat does: by starting the app's <package>.wxapi.WXEntryActivity with the
// answer, which the activity reads back through handleIntent. A sign-in (SendAuth) gets the outcome
// standin.signin.SignIn.next asks for: a one-time code, a cancel or a refusal; a share gets ERR_OK.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.concurrent.atomic.AtomicLong;

import standin.signin.SignIn;

/**
 * Unlike the SDK's own IWXAPI, which hands a request to the installed WeChat app for the user to
 * confirm, this one answers in-process: each accepted request starts WXEntryActivity with its
 * result on the main thread, with no user step.
 */
final class WeChatStandIn implements IWXAPI {
    private static final String TAG = "WeChatStandIn";
    private static final String EXTRA_TYPE = "standin.wechat.type";
    private static final String EXTRA_ERR_CODE = "standin.wechat.errCode";
    private static final String EXTRA_TRANSACTION = "standin.wechat.transaction";
    private static final String EXTRA_CODE = "standin.wechat.code";
    private static final String EXTRA_STATE = "standin.wechat.state";
    private static final int MAX_THUMB_BYTES = 32 * 1024;
    private static final AtomicLong requests = new AtomicLong();

    private final Context context;
    private String appId;

    WeChatStandIn(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return appId != null;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        final Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TYPE, req.getType())
                .putExtra(EXTRA_TRANSACTION, req.transaction);
        if (appId == null) {
            Log.e(TAG, "sendReq before registerApp");
            return false;
        } else if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            if (auth.scope == null || auth.scope.isEmpty()) {
                Log.e(TAG, "sendReq: SendAuth without scope");
                return false;
            }
            answer.putExtra(EXTRA_STATE, auth.state);
            if (SignIn.next == SignIn.Outcome.SUCCESS) {
                String code = SignIn.digest("WeChat", appId, auth.scope, auth.state, Long.toString(requests.incrementAndGet()));
                answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK).putExtra(EXTRA_CODE, code.substring(0, 32));
            } else {
                answer.putExtra(EXTRA_ERR_CODE, SignIn.next == SignIn.Outcome.CANCEL
                        ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_AUTH_DENIED);
            }
        } else if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            if (send.message == null || send.message.mediaObject == null || !send.message.mediaObject.checkArgs()
                    || (send.message.thumbData != null && send.message.thumbData.length > MAX_THUMB_BYTES)) {
                Log.e(TAG, "sendReq: SendMessageToWX with a bad message");
                return false;
            }
            answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        } else {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(answer);
            }
        });
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        if (intent.getIntExtra(EXTRA_TYPE, 0) == SendAuth.TYPE) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            auth.state = intent.getStringExtra(EXTRA_STATE);
            resp = auth;
        } else {
            // Any answer not tagged as SendAuth is read back as a share answer, whatever type it
            // carried.
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
