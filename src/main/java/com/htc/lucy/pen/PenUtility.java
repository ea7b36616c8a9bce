package com.htc.lucy.pen;

/** Vector and range helpers for the pen's stroke width. */
public class PenUtility {
    /** The length of the vector (x, y). */
    public static float mag(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Where value lies between min (0) and max (1). */
    public static float normalize(float min, float max, float value) {
        return (value - min) / (max - min);
    }
}
