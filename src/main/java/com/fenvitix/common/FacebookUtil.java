/*
 * Sets up the Facebook SDK once per process and reports the plugin along with the Facebook SDK
 * version. initialize needs INTLSDK to have an activity; otherwise it only logs a warning and
 * leaves the SDK untouched.
 */
package com.fenvitix.common;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FacebookUtil {
    public static final String FACEBOOK_CHANNEL = "Facebook";
    /**
     * Copied into channelid_ on every Facebook result FacebookAuth sends through the internal
     * route.
     */
    public static final int FACEBOOK_CHANNELID = 4;
    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String FACEBOOK_PLUGIN = "INTLFacebook";
    /**
     * This is a config key, not the id itself; both initialize and FacebookAuth read the id
     * through INTLConfig.getConfig and fall back to "".
     */
    public static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";

    public static void initialize(String seq_id) {
        String fbVersion = "";
        Activity mainActivity = INTLSDK.getActivity();
        if (mainActivity != null) {
            // The app id and context are set only when FacebookSdk.isInitialized() is false. A repeat call skips
            // straight to the common steps below.
            if (!FacebookSdk.isInitialized()) {
                String fbAppID = INTLConfig.getConfig(FACEBOOK_APP_ID, "");
                INTLLog.i("[ " + seq_id + " ] facebook app id : " + fbAppID);
                // set the app id before initializing the SDK
                FacebookSdk.setApplicationId(fbAppID);
                FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
            } else {
                INTLLog.w("[ " + seq_id + " ] Facebook has init, not need to init again");
            }
            // Debug mode and the app events logging behavior are applied on every call that has an
            // activity, including repeat calls.
            FacebookSdk.setIsDebugEnabled(IT.getDebugMode(FacebookUtil.FACEBOOK_CHANNEL,false));
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            fbVersion = FacebookSdk.getSdkVersion();
            IT.reportPlugin(FACEBOOK_PLUGIN, "1.19.04.233",FACEBOOK_CHANNEL,fbVersion,seq_id);
        } else{
            INTLLog.w("[ "+ seq_id+"] must execute INTLSDK.initialize() first !!!");
        }
    }

    public static String getSDKVersion(String seq_id){
        // Reads the version directly from FacebookSdk and logs it before returning it.
        String sdkVersion = FacebookSdk.getSdkVersion();
        INTLLog.e("[ "+ seq_id+" ] sdkVersion : "+ sdkVersion);
        return sdkVersion;
    }
}
