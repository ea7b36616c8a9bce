package com.htc.photoenhancer;

/**
 * Told when the auto enhance toggle changes: 1 on, 0 off.
 */
public interface AutoEnhanceListener {
    void onValueChanged(int value);
}
