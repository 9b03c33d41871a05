package com.fenvitix.api.config;

/** A required config key is missing. */
public class INTLConfigException extends RuntimeException {
    public INTLConfigException(String key) {
        super("INTLConfig has no value for " + key);
    }
}
