/*
 * Enumerates color filter types and gives each one an integer value in a shared numbering that
 * starts at the ordinal of COLOR_SATURATION in BaseOfEnums.
 */
package com.htc.htcvheffct.enums;

import com.htc.photoenhancer.vh.htcvheffct.enums.BaseOfEnums;

import java.util.Map;
import java.util.TreeMap;

public enum EnumColor {
    COLOR_SATURATION,
    COLOR_UV_TONE,
    COLOR_SEPIA,
    COLOR_SEPIA2,
    COLOR_NEGATIVE1,
    COLOR_NORMAL1,
    COLOR_GRAY_SACLE,
    COLOR_INVERT_SOLARIZED,
    COLOR_BURBIA,
    COLOR_POLAROID,
    COLOR_BLACK_WHITE,
    COLOR_BLACK_WHITE2,
    COLOR_NASHVILLE,
    COLOR_WHITE_TINT,
    COLOR_WHITE,
    COLOR_ATLANTIS,
    COLOR_HAMMERVILLE,
    COLOR_LILYTON,
    COLOR_NPR,
    /**
     * This marker takes an index like any other constant, so every later value counts it.
     */
    COLOR_SENSE_5_PLUS_DEFINE_START,
    //Sense 5 plus B&W filters
    COLOR_BW_TONAL_RANGE,
    COLOR_BW_CONTRAST,
    COLOR_BW_SEPIA,
    COLOR_KODACHROME,
    COLOR_16MM,
    COLOR_XPROCESS,
    COLOR_POLARIOD_MINNILAND,
    COLOR_TURQUOISE_BLUE,
    COLOR_GREEN_CAST,
    COLOR_RICHARDSON,
    COLOR_8MM,
    COLOR_ROSALA,
    ;

    private static Map valueMap;
    private static final int BEGINNING_VALUE
        = BaseOfEnums.COLOR_SATURATION.ordinal();

    // Each constant's value is offset from its base in BaseOfEnums.
    static {
        valueMap = new TreeMap();

        for (int j = 0; j < EnumColor.values().length; j++) {
            // Each call to values() returns an array of the same constants, so the assignment
            // sticks. For example, COLOR_SEPIA at index 2 gets BEGINNING_VALUE + 2.
            EnumColor.values()[j].value = BEGINNING_VALUE + j;
            valueMap.put(EnumColor.values()[j].value, EnumColor.values()[j]);
        }
    }

    private int value;


    public int value() {
        return value;
    }
}
