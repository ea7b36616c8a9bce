/*
 * Activity side of SunnyActionBar: it hands out its bar and supplies titles, switches and
 * drop-down/search setup.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;

/**
 * An activity that owns a SunnyActionBar and tells it what to show.
 */
public interface IActionBarHost {
    ISunnyActionBar actionBar();
    boolean onEnableActionBarAppButton();
    boolean onEnableActionBarSearch();
    String onUpdateActionBarTitle();
    String onUpdateActionBarSecondaryTitle();
    boolean onEnableActionBarBackButton();
    boolean onActionBackPressedOverride();
    boolean onEnableActionBarUpdate();
    /**
     * SunnyActionBar calls this once, when it first builds the list anchored under the title.
     */
    void onInitDropdownList(ListPopupWindow listPopupView);
    void onInitSearch(ActionBarSearch actionbarsearch);
}
