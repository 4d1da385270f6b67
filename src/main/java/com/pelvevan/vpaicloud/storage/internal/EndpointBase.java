package com.pelvevan.vpaicloud.storage.internal;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Chooses the nearest of the candidate OSS endpoints ("oss-<region>.aliyuncs.com") for the phone's
 * country: a phone in mainland China gets a "cn-" region, any other phone the first candidate
 * outside China. Nothing is sent to the endpoints to choose.
 */
public class EndpointBase {
    private final Context context;
    /**
     * Never null; the setter replaces null with an empty array.
     */
    private String[] candidates = new String[0];

    public EndpointBase(Context context) {
        this.context = context;
    }

    public void setCandidateEndpoints(String[] endpoints) {
        candidates = endpoints != null ? endpoints : new String[0];
    }

    /**
     * Null when there are no candidates.
     */
    public String getBestEndpoint() {
        boolean inChina = "cn".equals(countryCode());
        for (String endpoint : candidates) {
            // Case-insensitive and null entries skipped; e.g. a phone in "us" with ["oss-cn-x",
            // "oss-us-y"] gets "oss-us-y".
            if (endpoint != null && endpoint.toLowerCase(Locale.US).startsWith("oss-cn-") == inChina) {
                return endpoint;
            }
        }
        // When no candidate is on the phone's side, the first one is used anyway.
        return candidates.length > 0 ? candidates[0] : null;
    }

    /**
     * The network's country, else the SIM's, else the locale's; lower case.
     */
    private String countryCode() {
        String country = null;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
                // An empty network country, e.g. with no network, falls back to the SIM.
                if (TextUtils.isEmpty(country)) {
                    country = tm.getSimCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Empty when every source is empty, which never matches "cn".
        return country == null ? "" : country.toLowerCase(Locale.US);
    }
}
