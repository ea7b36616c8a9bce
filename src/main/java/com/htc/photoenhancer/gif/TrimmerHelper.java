/*
 * Static conversions between pixel positions, 0 to 1 scales, 0 to 10000 progress units and times.
 */
package com.htc.photoenhancer.gif;

public class TrimmerHelper {
    public static long getTime(long duration, float scale) {
        long result = (long) Math.rint(duration * scale);
        return result;
    }

    public static int getProgress(float scale) {
        // Truncates, so 0.25 gives 2500.
        int progress = (int) (scale * 10000);
        return progress;
    }

    public static float getScale(int pos, int width) {
        float result;
        // Clamps the result to 0 to 1; for example, pos 250 with width 1000 gives 0.25.
        if (pos <= 0) {
            result = 0.f;

        } else if (pos >= width) {
            result = 1.f;

        } else {
            result = (float) pos / (float) width;
        }
        return result;
    }

    public static int progressPosToPixel(int pos, int width) {
        int result;
        float scale = 1.f * width / 10000;
        result = (int) (pos * scale);
        return result;
    }
}
