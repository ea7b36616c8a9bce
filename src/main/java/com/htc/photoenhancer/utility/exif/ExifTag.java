/*
 * Maps EXIF value-type codes to the byte size of one component; that size times a tag's component
 * count gives the length of its value.
 */
package com.htc.photoenhancer.utility.exif;

/** EXIF value types and their sizes. */
public class ExifTag {
    public static final short TYPE_UNSIGNED_BYTE = 1;
    public static final short TYPE_ASCII = 2;
    public static final short TYPE_UNSIGNED_SHORT = 3;
    public static final short TYPE_UNSIGNED_LONG = 4;
    public static final short TYPE_UNSIGNED_RATIONAL = 5;
    public static final short TYPE_UNDEFINED = 7;
    public static final short TYPE_LONG = 9;
    public static final short TYPE_RATIONAL = 10;

    /** Bytes per component of the type; 0 for a type EXIF doesn't define. */
    public static int getElementSize(short type) {
        // For example TYPE_RATIONAL (10) gives 8, since a rational is two 4-byte numbers, a
        // numerator and a denominator.
        switch (type) {
            case TYPE_UNSIGNED_BYTE:
            case TYPE_ASCII:
            case TYPE_UNDEFINED:
                return 1;
            case TYPE_UNSIGNED_SHORT:
                return 2;
            case TYPE_UNSIGNED_LONG:
            case TYPE_LONG:
                return 4;
            case TYPE_UNSIGNED_RATIONAL:
            case TYPE_RATIONAL:
                return 8;
            default:
                // Type codes not listed above, such as the signed byte and signed short types,
                // land here as well.
                return 0;
        }
    }
}
