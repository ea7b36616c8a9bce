/*
 * Helpers shared by the MobileNetwork$ classes: a reflective field reader and the one-character
 * Boolean code used in their Parcel strings.
 */
package com.htc.lib3.phonecontacts.telephony;

import java.lang.reflect.Field;

public class MobileNetwork {
    /**
     * getDeclaredField searches only the source's own class, not its superclasses. setAccessible
     * lets private fields be read, and primitive values come back boxed. A missing field throws,
     * which the callers swallow.
     */
    static Object readField(Object source, String name) throws IllegalAccessException, NoSuchFieldException {
        Field f = source.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(source);
    }

    // null -> '-', true -> '1', false -> '0'
    static char booleanToChar(Boolean value) {
        return ((value == null) ? '-' : ((value) ? '1' : '0'));
    }

    // '-' -> null, '0' -> false, anything else -> true
    static Boolean intToBoolean(int value) {
        return ((value == 45) ? null : ((value == 48) ? false : true));
    }
}
