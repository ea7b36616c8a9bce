package com.ixdadex.okao;

/**
 * An int that native calls write their results into.
 */
public final class Int {
    private int value;

    public Int() {
    }

    public Int(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    public void setIntValue(int value) {
        this.value = value;
    }
}
