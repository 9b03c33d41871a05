/*
 * Results reach the host through INTLSDK's observer, and each call is logged under its sequence id
 * first. Json reads go through one parse that turns unparsable input into an empty object, so a
 * lookup returns its default instead of throwing. Debug flags come from INTLConfig's static map.
 * The guest id needs INTLSDK's Activity for its SharedPreferences, so it can only be read after
 * INTLSDK is initialised.
 */
package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's tools for the plug-ins: results to the observer, json reads, reports, ids.
 */
public class IT {

    /**
     * The result is logged even when no observer is registered; in that case it is then dropped.
     */
    public static void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
        INTLLog.i("[ " + seqId + " ] onPluginRetCallback " + observerId + " : " + result);
        INTLSDK.Observer observer = INTLSDK.getObserver();
        if (observer != null) {
            observer.onPluginRet(observerId, result, seqId);
        }
    }

    /**
     * optBoolean gives false when the key is missing or its value cannot be read as a boolean.
     */
    public static boolean getJsonBoolean(String json, String key) {
        return parse(json).optBoolean(key);
    }

    /** "" when the json or the key is missing. */
    public static String getJsonString(String json, String key) {
        return parse(json).optString(key);
    }

    /**
     * Any JSONException or NullPointerException from the parser yields an empty JSONObject, so the
     * getJson reads fall back to false or "".
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    public static void reportLog(String msg, String seqId) {
        INTLLog.i("[ " + seqId + " ] report : " + msg);
    }

    public static void reportPlugin(String name, String version, String channel, String thirdVersion, String seqId) {
        INTLLog.i("[ " + seqId + " ] plugin " + name + " " + version + ", channel " + channel + " " + thirdVersion);
    }

    /** A channel is in debug mode when the config says so under <CHANNEL>_DEBUG. */
    public static boolean getDebugMode(String channel, boolean defaultValue) {
        // For example, channel "Facebook" reads FACEBOOK_DEBUG. Locale.ROOT keeps the upper-casing
        // independent of the device language. A missing key gives defaultValue, and any stored
        // value other than "true" (case ignored) gives false.
        return Boolean.parseBoolean(INTLConfig.getConfig(channel.toUpperCase(Locale.ROOT) + "_DEBUG", String.valueOf(defaultValue)));
    }

    /**
     * Only 0 and 1001 have their own text; any other code, such as 2, gives "error 2".
     */
    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0:
                return "success";
            case 1001:
                return "no login record";
            default:
                return "error " + retCode;
        }
    }

    /**
     * A fresh random UUID on each call, so no two requests share a sequence id.
     */
    public static String createSequenceId() {
        return UUID.randomUUID().toString();
    }

    /** This install's guest id, made once and kept. */
    public static synchronized String getGuestId(String seqId) {
        // The id is kept in the INTLGuest preferences under guest_id.
        SharedPreferences prefs = INTLSDK.getActivity().getSharedPreferences("INTLGuest", Context.MODE_PRIVATE);
        String guestId = prefs.getString("guest_id", "");
        // An empty stored value counts as no id, so a new one is made.
        if (guestId.isEmpty()) {
            guestId = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but the in-memory preferences update at once.
            // Because the method is synchronized, two callers in this process cannot make two
            // different ids.
            prefs.edit().putString("guest_id", guestId).apply();
            INTLLog.i("[ " + seqId + " ] new guest id");
        }
        return guestId;
    }
}
