package com.fenvitix.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's configuration (app ids, hosts, timeouts), set by the host before the plug-ins run.
 */
public class INTLConfig {
    private static final Map<String, String> sConfig = new HashMap<>();

    public static void setConfig(String key, String value) {
        sConfig.put(key, value);
    }

    public static String getConfig(String key, String defaultValue) {
        String value = sConfig.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getString(String key, String defaultValue) {
        return getConfig(key, defaultValue);
    }
}
