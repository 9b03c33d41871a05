package com.calranor.orion.privacycore.logger;

/**
 * Logging for the privacy core, over the shared privacy Logger; EnableDebug switches info and
 * verbose logs for every caller.
 */
public class Logger {
    public static boolean EnableDebug = false;

    public static void logError(String message) {
        com.calranor.privacycore.Logger.logError(EnableDebug, message);
    }

    public static void logInfo(String message) {
        com.calranor.privacycore.Logger.logInfo(EnableDebug, message);
    }

    public static void logVerbose(String message) {
        com.calranor.privacycore.Logger.logVerbose(EnableDebug, message);
    }
}
