package com.syrotro.gcloud.msdk.api;

import android.app.Activity;

/**
 * Entry of the MSDK framework: holds the game Activity the plug-ins work on and the observer that
 * receives every plug-in result.
 */
public class MSDKPlatform
{
    /**
     * Receives the results the plug-ins report, with the observer id the caller passed.
     */
    public interface Observer
    {
        void onPluginRet(int observerId, MSDKRet ret, String seqID);
    }

    private static Activity sActivity;
    private static Observer sObserver;

    public static void initialize(Activity activity, Observer observer)
    {
        sActivity = activity;
        sObserver = observer;
    }

    public static Activity getActivity()
    {
        return sActivity;
    }

    public static Observer getObserver()
    {
        return sObserver;
    }
}
