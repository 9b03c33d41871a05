package com.fenvitix.api.auth;

import android.content.pm.PackageManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;

/**
 * Login settings and state the channels read. The timeouts (seconds) come from the config; a channel
 * whose app is not installed logs in on the web, so it gets the web timeout.
 */
public class INTLAuth {
    public static final String AUTH_OVER_TIME = "AUTH_OVER_TIME";
    public static final String WEB_AUTH_OVER_TIME = "WEB_AUTH_OVER_TIME";

    private static final INTLAuthResult sAuthResult = new INTLAuthResult(0, 0, 0, "");

    public static int getPluginAuthOverTime(String packageName, int defaultTime) {
        try {
            INTLSDK.getActivity().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return getPluginWebAuthOverTime(defaultTime);
        }
        return Integer.parseInt(INTLConfig.getConfig(AUTH_OVER_TIME, String.valueOf(defaultTime)));
    }

    public static int getPluginWebAuthOverTime(int defaultTime) {
        return Integer.parseInt(INTLConfig.getConfig(WEB_AUTH_OVER_TIME, String.valueOf(defaultTime)));
    }

    /** The signed-in player; no openid until the framework's own login has run. */
    public static INTLAuthResult getAuthResult() {
        return sAuthResult;
    }
}
