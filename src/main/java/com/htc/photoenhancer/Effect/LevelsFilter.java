/*
 * Plain getters and setters with no clamping, so callers must keep the points within 0 to 255
 * themselves. Defaults are black 0, gray 128, white 255 and auto 0.
 */
package com.htc.photoenhancer.Effect;

/**
 * White, gray and black points (0 to 255) and auto levels (1 on).
 */
public class LevelsFilter implements EffectStore.Filter {
    private int mWhite = 255;
    private int mGray = 128;
    private int mBlack = 0;
    private int mAuto = 0;

    public int getWhite() {
        return mWhite;
    }

    public void setWhite(int white) {
        mWhite = white;
    }

    public int getGray() {
        return mGray;
    }

    public void setGray(int gray) {
        mGray = gray;
    }

    public int getBlack() {
        return mBlack;
    }

    public void setBlack(int black) {
        mBlack = black;
    }

    public int getAuto() {
        return mAuto;
    }

    public void setAuto(int auto) {
        mAuto = auto;
    }
}
