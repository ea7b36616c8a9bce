/*
 * Mutable static feature switches; the first defaults off, the second on.
 */
package com.htc.duoshare.common;

public class Flags {
    public static boolean ENABLE_DIMEN_PLUS_FALBACK = false;
    public static boolean ENABLE_UFCS_BACKGROUND_PREGEN = true;
}
