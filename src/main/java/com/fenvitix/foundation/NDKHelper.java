package com.fenvitix.foundation;

/**
 * Loads the framework's native library, which holds the natives of the plug-ins (UbisoftJni) and takes
 * their results; push messages are only handed on once it is loaded.
 */
public class NDKHelper {
    private static final String SO_NAME = "INTLUbisoft";

    private static boolean sLoaded;

    public static synchronized void loadSO() {
        if (sLoaded) {
            return;
        }
        try {
            System.loadLibrary(SO_NAME);
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            INTLLog.e("load lib" + SO_NAME + " failed: " + e.getMessage());
        }
    }

    public static boolean checkSOLoaded() {
        return sLoaded;
    }
}
