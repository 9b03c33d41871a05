/*
 * Stand-in for the Amazon Appstore SDK's LicensingService (com.amazon.device.drm), not the library: only the
 * member the app calls. The stand-in Appstore is no production store, so it reports the sandbox mode.
 */
package com.amazon.device.drm;

public class LicensingService {

    public static String getAppstoreSDKMode() {
        return "SANDBOX";
    }
}
