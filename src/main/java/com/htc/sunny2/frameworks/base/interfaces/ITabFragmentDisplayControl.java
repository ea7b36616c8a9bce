package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A host activity that shows fragments (tabs) and moves between its scenes.
 */
public interface ITabFragmentDisplayControl {
    /** The fragment shown now, or null. */
    Fragment tabFragmentReference();

    void gotoFragment(Bundle bundle, String szSceneIdentity, boolean bCloseSelf);
}
