/*
 * Sends one AppsFlyer in-app event through the application context of INTLSDK's Activity, logging
 * the event name, parameters and extra json first.
 */
package com.fenvitix.api.analytics;

import com.appsflyer.AppsFlyerLib;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.util.HashMap;
import java.util.Map;

public class INTLAnalytics {

    /** Sends a deep-link event to AppsFlyer; extraJson is only logged. */
    public static void reportAFDeepLinkEvent(String eventName, HashMap<String, String> params, String extraJson) {
        INTLLog.i("reportAFDeepLinkEvent " + eventName + " " + params + ", extra : " + extraJson);
        // Copied because logEvent takes Object values; a null params throws here.
        Map<String, Object> values = new HashMap<>(params);
        AppsFlyerLib.getInstance().logEvent(INTLSDK.getActivity().getApplicationContext(), eventName, values);
    }
}
