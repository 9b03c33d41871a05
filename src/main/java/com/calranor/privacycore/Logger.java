/*
 * Writes tagged lines to the Android log, each prefixed with its level. Info, verbose and warning
 * lines are written only when their flag is true, while errors are always written and ignore the
 * flag. Verbose lines go out at info priority.
 */
package com.calranor.privacycore;

import android.util.Log;

public class Logger {
    public static final String TAG = "Java";

    // PUBLIC

    public static void logError(boolean displayInfoLogs, String message) {
        Log.e(TAG, "[ERROR] " + message);
    }

    public static void logInfo(boolean displayInfoLogs, String message) {
        if (displayInfoLogs) {
            Log.i(TAG, "[INFO] " + message);
        }
    }

    public static void logVerbose(boolean displayVerboseLogs, String message) {
        if (displayVerboseLogs) {
            Log.i(TAG, "[VERB] " + message);
        }
    }

    public static void logWarninig(boolean displayInfoLogs, String message) {
        if (displayInfoLogs) {
            Log.w(TAG, "[WARN] " + message);
        }
    }
}
