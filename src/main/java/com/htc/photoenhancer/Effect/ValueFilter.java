package com.htc.photoenhancer.Effect;

/**
 * A filter of the old panel that holds one value.
 */
public abstract class ValueFilter implements EffectStore.Filter {
    private int mValue;

    protected ValueFilter(int defaultValue) {
        mValue = defaultValue;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }
}
