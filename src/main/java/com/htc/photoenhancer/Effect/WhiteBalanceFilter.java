package com.htc.photoenhancer.Effect;

/**
 * Temperature and tint, and the white balance mode they came from (0: set by hand).
 */
public class WhiteBalanceFilter implements EffectStore.Filter {
    private int mTemp;
    private int mTint;
    private int mMode;

    public int getTemp() {
        return mTemp;
    }

    public void setTemp(int temp) {
        mTemp = temp;
    }

    public int getTint() {
        return mTint;
    }

    public void setTint(int tint) {
        mTint = tint;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }
}
