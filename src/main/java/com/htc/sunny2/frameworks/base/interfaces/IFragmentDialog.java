package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A fragment that shows its scenes' dialogs (as dialog fragments, by id) and can close one.
 */
public interface IFragmentDialog {
    void dismissFragmentDialog(int dialogId);
}
