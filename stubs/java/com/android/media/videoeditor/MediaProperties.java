// Stand-in for the platform video editor (com.android.media.videoeditor): sizes and ratios.
package com.android.media.videoeditor;

import android.util.Pair;

public class MediaProperties {
    public static final int ASPECT_RATIO_UNDEFINED = 0;
    public static final int ASPECT_RATIO_3_2 = 1;
    public static final int ASPECT_RATIO_16_9 = 2;
    public static final int ASPECT_RATIO_4_3 = 3;
    public static final int ASPECT_RATIO_5_3 = 4;
    public static final int ASPECT_RATIO_11_9 = 5;

    /** Heights of the output sizes, as the sizes' second element. */
    public static final int HEIGHT_480 = 480;
    public static final int HEIGHT_720 = 720;
    public static final int HEIGHT_1080 = 1080;

    @SuppressWarnings("unchecked")
    public static Pair<Integer, Integer>[] getSupportedResolutions(int aspectRatio) {
        int[] widths;
        switch (aspectRatio) {
            case ASPECT_RATIO_4_3:
                widths = new int[] { 640, 960, 1440 };
                break;
            case ASPECT_RATIO_3_2:
                widths = new int[] { 720, 1080, 1620 };
                break;
            case ASPECT_RATIO_5_3:
                widths = new int[] { 800, 1200, 1800 };
                break;
            case ASPECT_RATIO_11_9:
                widths = new int[] { 586, 880, 1320 };
                break;
            default:
                widths = new int[] { 854, 1280, 1920 };
                break;
        }
        int[] heights = { HEIGHT_480, HEIGHT_720, HEIGHT_1080 };
        Pair<Integer, Integer>[] r = new Pair[widths.length];
        for (int i = 0; i < widths.length; i++) {
            r[i] = new Pair<Integer, Integer>(widths[i], heights[i]);
        }
        return r;
    }
}
