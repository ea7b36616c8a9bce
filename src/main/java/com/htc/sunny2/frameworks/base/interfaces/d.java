package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A plain activity that keeps a SunnyActionBar of its own (the name is the one its users import).
 */
public interface d {
    ISunnyActionBar actionBar();
    boolean onActionBackPressedOverride();
    void enableDropList();
}
