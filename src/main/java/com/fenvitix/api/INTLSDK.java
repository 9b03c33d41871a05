package com.fenvitix.api;

import android.app.Activity;

import com.fenvitix.foundation.NDKHelper;

/**
 * The framework's entry: the host hands it its Activity and the observer that gets every plug-in
 * result, and it loads the framework's native library before any plug-in runs.
 */
public class INTLSDK {

    /** Receives what the plug-ins report, as the framework's native side would. */
    public interface Observer {
        void onPluginRet(int observerId, INTLResult result, String seqId);
    }

    private static Activity sActivity;
    private static Observer sObserver;

    public static void initialize(Activity activity, Observer observer) {
        sActivity = activity;
        sObserver = observer;
        NDKHelper.loadSO();
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static Observer getObserver() {
        return sObserver;
    }
}
