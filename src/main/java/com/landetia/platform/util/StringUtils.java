/*
 * Static string checks; isBlank counts null as blank, so callers need no separate null test.
 */
package com.landetia.platform.util;

/**
 * String helpers of the platform.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true when the value is null, empty or only whitespace.
     */
    public static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
