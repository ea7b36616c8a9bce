package com.htc.photoenhancer;

/**
 * Told when a levels thumb moves or auto levels is pressed.
 */
public interface LevelsChangeListener {
    void onValueChanged(int white, int gray, int black, int auto);
}
