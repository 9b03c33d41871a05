package com.calranor.orion.pushnotifications;

import android.util.Log;

/**
 * Log output of the push notifications package. Info lines only appear with debug enabled; warnings
 * and errors always do.
 */
public class Logger
{
    private static final String TAG = "OrionPushNotifications";
    private static boolean enableDebug = false;

    public static void setEnableDebug(boolean enable)
    {
        enableDebug = enable;
    }

    public static boolean isEnableDebug()
    {
        return enableDebug;
    }

    public static void logInfo(String message)
    {
        if (enableDebug)
            Log.i(TAG, message);
    }

    public static void logWarning(String message)
    {
        Log.w(TAG, message);
    }

    public static void logError(String message)
    {
        Log.e(TAG, message);
    }
}
