/*
 * Stand-in for AppsFlyer's optional licence-verification library (not on Maven Central here), which the
 * AppsFlyer SDK calls when it logs an event. Not the real library: like a licence server that always
 * refuses, every check fails.
 */
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("licence check refused"));
    }
}
