/*
 * Holds two mutable static strings naming a preferences file and a key within it.
 */
package com.valneria.gpm.apm;

public class QccCacheKeys {

    public static String cacheSpFileName = "apm_qcc_cache_sp";
    public static String cacheVersionKeyName = "apm_qcc_cache_version";
}
