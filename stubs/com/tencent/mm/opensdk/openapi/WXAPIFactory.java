// Stand-in for the WeChat SDK's com.tencent.mm.opensdk.openapi.WXAPIFactory.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // Answers without the WeChat app.
        return new WeChatStandIn(context, appId);
    }
}
