package com.calranor.orion.privacycore.privacy;

import android.content.Context;

import com.calranor.orion.privacycore.logger.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread, as Play services requires.
 */
public class GoogleAdvertising {

    public interface Callback {
        /** limitAdTracking is true when limit ad tracking is on; a failed lookup gives (null, true). */
        void OnAdvertisingId(String advertisingId, boolean limitAdTracking);
    }

    public static void GetAdvertisingId(Context context, Callback callback) {
        new Thread(() -> {
            String advertisingId = null;
            boolean limitAdTracking = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = info.getId();
                limitAdTracking = info.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                Logger.logError("GetAdvertisingId: " + e);
            }
            callback.OnAdvertisingId(advertisingId, limitAdTracking);
        }).start();
    }
}
