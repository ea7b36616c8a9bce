package com.htc.photoenhancer;

/**
 * Told when a white balance mode is picked from the mode menu.
 */
public interface ValueChangeListener {
    void onValueChanged(int mode, int temp, int tint, boolean auto);
}
