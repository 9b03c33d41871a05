/*
 * Null-safe check that a String has at least one character.
 */
package com.fenvitix.foundation;

public class EmptyUtils {
    public static boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
