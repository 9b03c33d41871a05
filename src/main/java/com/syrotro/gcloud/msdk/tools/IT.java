/*
 * Gives MSDK plug-ins one way to report results, to the observer registered with MSDKPlatform,
 * plus helpers that read the manifest meta-data of MSDKPlatform's Activity, turn return codes into
 * text, and fetch or store images. queryBitmap is the one asynchronous member: it downloads on its
 * own thread and hands its single answer back through a main-looper Handler, so the caller sees it
 * only once the main looper runs. Before MSDKPlatform.initialize, getConfig returns its default
 * and results are logged but reach no one.
 */
package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The framework's tools for the plug-ins: result delivery, configuration, return messages, image
 * download and storage.
 */
public class IT
{
    /**
     * Return codes the plug-ins report; getRetMsg maps each of them to text and every other code
     * to "unknown error".
     */
    private static final int SUCCESS = 0;
    private static final int SYSTEM_ERROR = 3;
    private static final int NETWORK_ERROR = 4;
    private static final int NOT_SUPPORT = 7;
    private static final int INVALID_ARGUMENT = 11;
    private static final int APP_NOT_INSTALLED = 15;
    private static final int NEED_INITIALIZE = 17;

    /**
     * A 15-second limit, applied separately to connecting and to reading, for each URL.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Hands a plug-in result to the observer registered with MSDKPlatform.initialize.
     */
    public static void onPluginRetCallback(int observerId, MSDKRet ret, String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] onPluginRetCallback observerId : " + observerId + ", ret : " + ret);
        MSDKPlatform.Observer observer = MSDKPlatform.getObserver();
        // With no observer set, as before MSDKPlatform.initialize, the result is only logged.
        if (observer != null) {
            observer.onPluginRet(observerId, ret, seqID);
        }
    }

    /**
     * Only writes to the debug log; nothing is sent anywhere.
     */
    public static void reportLog(String type, String seqID, String json)
    {
        MSDKLog.d("[ " + seqID + " ] report " + type + " : " + json);
    }

    /**
     * Reads a boolean from the application's manifest meta-data.
     */
    public static boolean getConfig(String key, boolean defaultValue)
    {
        // The Activity is null before MSDKPlatform.initialize, and then the default is returned.
        Activity activity = MSDKPlatform.getActivity();
        Bundle metaData = activity == null ? null : activity.getApplicationInfo().metaData;
        // metaData is null when the manifest declares none. Bundle.getBoolean also returns the
        // default for a key whose value is not a boolean.
        return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
    }

    /**
     * MSDKRet's constructor calls this, so every MSDKRet carries the text for its code; for
     * example, 4 gives "network error" and 5 gives "unknown error".
     */
    public static String getRetMsg(int retCode)
    {
        switch (retCode) {
            case SUCCESS:
                return "success";
            case SYSTEM_ERROR:
                return "system error";
            case NETWORK_ERROR:
                return "network error";
            case NOT_SUPPORT:
                return "not supported";
            case INVALID_ARGUMENT:
                return "invalid argument";
            case APP_NOT_INSTALLED:
                return "app not installed";
            case NEED_INITIALIZE:
                return "need initialize";
            default:
                return "unknown error";
        }
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Map<?, ?> map)
    {
        return map == null || map.isEmpty();
    }

    /**
     * Downloads each URL on a worker thread and answers on the main thread: onNotify with the
     * bitmaps keyed by URL (a body that is no image is left out), or onResult with NETWORK_ERROR
     * when a download fails.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String... urls)
    {
        // The Handler is created on the calling thread but bound to the main looper, so the
        // callback always runs on the main thread, whatever thread called queryBitmap.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread writes this map before the post, and the main thread reads it
                // only inside the posted runnable.
                final HashMap<String, Bitmap> result = new HashMap<>();
                // Stays null unless a download throws.
                MSDKRet failure = null;
                for (String url : urls) {
                    HttpURLConnection conn = null;
                    // Stays -1 until a response code is read, so a failure before any response (a
                    // bad URL, or a connect timeout) reports thirdCode -1.
                    int status = -1;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        status = conn.getResponseCode();
                        // Any status other than 200 is thrown as an IOException so that it takes
                        // the same failure path; for example, a 404 gives thirdCode 404 and
                        // thirdMsg "HTTP 404".
                        if (status != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + status);
                        }
                        try (InputStream in = conn.getInputStream()) {
                            // decodeStream returns null for a body that is not an image. That URL
                            // is then left out without failing the call: with two URLs where one
                            // body is text, onNotify gets a map with one entry.
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap != null) {
                                result.put(url, bitmap);
                            }
                        }
                    } catch (Exception e) {
                        MSDKLog.e("queryBitmap " + url + " failed : " + e);
                        // methodNameID is 0, and String.valueOf turns a null exception message
                        // into "null".
                        failure = new MSDKRet(0, NETWORK_ERROR, status, String.valueOf(e.getMessage()));
                        // Stops at the first failure: later URLs are not tried, and bitmaps
                        // already fetched are dropped because only onResult is called.
                        break;
                    } finally {
                        // Runs for every URL, the failing one included.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                // An effectively final copy, so that the anonymous Runnable can capture it.
                final MSDKRet error = failure;
                // Exactly one callback per queryBitmap call: onResult on a failure, otherwise
                // onNotify, with an empty map when no URLs were given or none of them decoded.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            callback.onResult(error);
                        } else {
                            callback.onNotify(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The app's own directory of that name under its files directory, made when missing; null if
     * it cannot be made.
     */
    public static File getStoragePath(Context context, String name)
    {
        // For example, name "images" gives the images directory inside context.getFilesDir().
        File dir = new File(context.getFilesDir(), name);
        // isDirectory is checked first so an existing directory is reused, and mkdirs also creates
        // missing parents. If a plain file already has that name, isDirectory is false and mkdirs
        // fails, so the result is null.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
