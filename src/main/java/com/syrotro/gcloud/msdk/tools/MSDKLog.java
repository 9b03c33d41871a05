/*
 * Writes MSDK messages to Android's log under the tag MSDK, at debug or error level.
 */
package com.syrotro.gcloud.msdk.tools;

import android.util.Log;

public class MSDKLog
{
    private static final String TAG = "MSDK";

    public static void d(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void e(String msg)
    {
        Log.e(TAG, msg);
    }
}
