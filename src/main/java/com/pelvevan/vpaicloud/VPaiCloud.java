/*
 * Static entry point that hands SDK setup to ShareEndpointRegistry: the context, a server id and
 * two CDN URLs are passed on with no checks and no state kept here.
 */
package com.pelvevan.vpaicloud;

import android.content.Context;

import com.pelvevan.vpaicloud.storage.internal.ShareEndpointRegistry;

public class VPaiCloud {
    public static void init(Context context) {
        // The second argument is always true when called from here.
        ShareEndpointRegistry.init(context, true);
    }

    public static void setServer(int id) {
        ShareEndpointRegistry.setServer(id);
    }

    public static void setDomain(String szCdnUrl, String usaCdnUrl) {
        ShareEndpointRegistry.setCdnUrls(szCdnUrl, usaCdnUrl);
    }
}
