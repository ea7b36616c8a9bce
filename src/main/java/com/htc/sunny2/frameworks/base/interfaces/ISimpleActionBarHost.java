package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A plain activity that keeps a SunnyActionBar of its own.
 */
public interface ISimpleActionBarHost {
    ISunnyActionBar actionBar();
    boolean onActionBackPressedOverride();
    void enableDropList();
}
