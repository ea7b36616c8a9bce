package com.htc.sunny2.frameworks.base.interfaces;

import com.htc.lib1.cc.widget.ListPopupWindow;

/**
 * A host whose action bar title opens a drop-down list.
 */
public interface IActionBarDropList {
    void onInitDropdownList(ListPopupWindow listPopupWindow);
}
