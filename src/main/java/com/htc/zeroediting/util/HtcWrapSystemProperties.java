/*
 * Reads Android system properties as strings or ints and falls back to a default on any failure.
 * It reaches the hidden android.os.SystemProperties class by reflection.
 */
package com.htc.zeroediting.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties; a missing property, or a host
 * without it, gives the default.
 */
public class HtcWrapSystemProperties {
    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getInt(String key, int def) {
        // A null default lets an absent property be told apart from a present one.
        String value = get(key, null);
        if (value == null || value.isEmpty()) {
            return def;
        }
        try {
            // Surrounding whitespace is trimmed, so " 12 " gives 12; text that is not a number,
            // such as "abc", gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
