/*
 * Push types, each with the int code that getValue exposes.
 */
package com.fenvitix.api.push;

public enum INTLPushType {
    REMOTE_NOTIFICATION_FOREGROUND(1);

    private final int value;

    INTLPushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
