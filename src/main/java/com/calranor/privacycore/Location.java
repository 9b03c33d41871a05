/*
 * Reads two country codes for the given activity: the country of the configured locale and the ISO
 * country code reported for the SIM card.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Location {
    // PUBLIC

    public static String getDeviceLocale(Activity activity) {
        return activity.getResources().getConfiguration().locale.getCountry();
    }

    public static String getSimLocale(Activity activity) {
        TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getSimCountryIso();
    }
}
