package com.ixdadex.okao;

/**
 * A pixel position that native calls read or fill.
 */
public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
