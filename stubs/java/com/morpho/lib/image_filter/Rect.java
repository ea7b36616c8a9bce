// Stand-in for the Morpho image filter SDK (com.morpho.lib.image_filter): a pixel region.
package com.morpho.lib.image_filter;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
