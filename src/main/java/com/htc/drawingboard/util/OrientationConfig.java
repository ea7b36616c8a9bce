/*
 * Adds a fixed UI orientation offset, zero here, to an orientation value and lifts negatives by 4;
 * the inverse form returns (4 - result) % 4, so 1 becomes 3.
 */
package com.htc.drawingboard.util;

public class OrientationConfig {

    static private int mUIOrientation = 0;

    public static int diffOrientationWithScreen(int orientation) {
        orientation += mUIOrientation;
        if (orientation < 0)
            orientation += 4;
        return orientation;
    }

    public static int diffOrientationWithScreen_Inverse(int orientation) {
        orientation = diffOrientationWithScreen(orientation);
        return (4 - orientation) % 4;
    }
}
