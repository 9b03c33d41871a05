/*
 * Holds the channel and plugin names, the config label keys and the intent extra key for the login
 * flow, and builds the login host and the web login URL from values read through INTLConfig.
 */
package com.fenvitix.ubisoft;

import android.net.Uri;
import android.text.TextUtils;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.config.INTLConfigException;

import java.util.Locale;

/**
 * Description: 常量
 */
public final class UbisoftConstants {
    /**
     * 渠道名
     */
    public static final String UBISOFT_CHANNEL = "Ubisoft";

    public static final int UBISOFT_CHANNEL_ID = 37;
    /**
     * 插件名
     */
    public static final String UBISOFT_PLUGIN = "INTLUbisoft";

    // Label Key
    //sku
    public final static String LABEL_SKU = "UBI_SKU";

    //WebAuth
    public final static String LABEL_WEB_AUTH_URL = "UBI_WEB_AUTH_URL";
    public final static String LABEL_APP_ID = "UBI_APP_ID_ANDROID";
    public final static String LABEL_GENOME_ID = "UBI_GENOME_ID_ANDROID";
    //host of the login pages
    public final static String LABEL_CONNECT_HOST = "UBI_CONNECT_HOST";

    /**
     * 第三方跳转URL 的Key
     */
    public static final String UBISOFT_INTENT_URL = "com.fenvitix.ubisoft.url";

    /**
     * Returns the host set under LABEL_CONNECT_HOST, or the built-in default when the label is
     * absent; the web screen matches page URLs against this host, so both must agree.
     */
    public static String getUbiConnectHost() {
        return INTLConfig.getString(LABEL_CONNECT_HOST, "connect.calranor.com");
    }

    public static String getUbiWebAuthUrl() {

        String ubiWebAuthUrl = INTLConfig.getString(LABEL_WEB_AUTH_URL, "");
        String ubiAppId = INTLConfig.getString(LABEL_APP_ID, "");
        String ubiGenomeId = INTLConfig.getString(LABEL_GENOME_ID, "");

        // The checks run in the order URL, app id, genome id, so the exception names only the
        // first missing label.
        if (TextUtils.isEmpty(ubiWebAuthUrl)) {
            throw new INTLConfigException(LABEL_WEB_AUTH_URL);
        }
        if (TextUtils.isEmpty(ubiAppId)) {
            throw new INTLConfigException(LABEL_APP_ID);
        }
        if (TextUtils.isEmpty(ubiGenomeId)) {
            throw new INTLConfigException(LABEL_GENOME_ID);
        }

        Uri.Builder uri = Uri.parse(ubiWebAuthUrl).
                buildUpon();

        // buildUpon keeps any query already in the base URL; with base B, app id A, genome id G
        // and a French default locale the result is B?appid=A&genomeId=G&lang=fr.
        uri.appendQueryParameter("appid", ubiAppId);
        uri.appendQueryParameter("genomeId", ubiGenomeId);
        Locale loc = Locale.getDefault();
        uri.appendQueryParameter("lang", loc.getLanguage());
        return uri.build().toString();
    }
}
