/*
 * Shared constants: a view mode enum and three width/height size pairs matched by index, such as
 * 300 by 170.
 */
package com.htc.photoenhancer.gif;

public final class GifConst {
    public static enum ViewMode {
        UNKNOWN, EFFECT, EFFECT_SELECT, SPEED, LOOP, FRAMES
    }

    public static final int SIZE_WIDTH_LIST[] = {480, 300, 260};
    public static final int SIZE_HEIGHT_LIST[] = {272, 170, 136};
}
