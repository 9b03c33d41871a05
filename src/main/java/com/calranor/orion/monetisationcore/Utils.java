package com.calranor.orion.monetisationcore;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Globals shared by the store services (debug flag, Houston environment and game id), logging, and the
 * one setting that points every Houston IAP request at another server.
 */
public class Utils {

    private static final String TAG = "OrionMonetisation";

    public static final int HOUSTON_PROD = 0;
    public static final int HOUSTON_DEV = 1;

    private static boolean enableDebug = false;
    private static int houstonEnv = HOUSTON_PROD;
    private static int houstonGameId = 0;
    private static String houstonUrl = null;

    public static void setEnableDebug(boolean enable) {
        enableDebug = enable;
    }

    public static void setHoustonEnv(int env) {
        houstonEnv = env;
    }

    public static int getHoustonEnv() {
        return houstonEnv;
    }

    public static void setHoustonGameId(int gameId) {
        houstonGameId = gameId;
    }

    public static int getHoustonGameId() {
        return houstonGameId;
    }

    /**
     * Sets the scheme and host (e.g. "http://127.0.0.1:8080") that replace those of every Houston IAP URL;
     * null keeps the URLs the request classes name.
     */
    public static void setHoustonUrl(String url) {
        houstonUrl = url;
    }

    /** Returns the given Houston URL, moved to the server set by setHoustonUrl if one is set. */
    public static String getHoustonUrl(String url) {
        if (houstonUrl == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return houstonUrl + (path < 0 ? "" : url.substring(path));
    }

    /** Formats priceDecimal with as many decimals as the formatted price shows, e.g. (4.99, "$4.99") gives "4.99". */
    public static String FormatPrice(double priceDecimal, String price) {
        int decimals = 0;
        if (price != null) {
            String digits = price.replaceAll("[^0-9.,]", "");
            int separator = Math.max(digits.lastIndexOf('.'), digits.lastIndexOf(','));
            if (separator >= 0 && digits.length() - separator - 1 <= 2) {
                decimals = digits.length() - separator - 1;
            }
        }
        return BigDecimal.valueOf(priceDecimal).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static void Log(String message) {
        if (enableDebug) {
            Log.d(TAG, message);
        }
    }

    public static void LogWarning(String message) {
        Log.w(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }
}
