package com.htc.album.AlbumMainChinaSense;

import android.content.Context;

import com.htc.album.R;
import com.htc.album.modules.ui.widget.GalleryFooterBar;

/**
 * Footer buttons of the China Sense layout: the timeline's button that switches between its levels
 * (events and years); the scene handles its id (200) by going to its next level.
 */
public class ChinaSenseControlButtonHelper {
    /** The id of the timeline's level switch button. */
    public static final int ID_TIME_SCENE_SWITCH = 200;

    /** Adds the switch to the other level: on events (group level 0) it shows years, else events. */
    public static void addTimeSceneSwitchButton(Context context, GalleryFooterBar<?> footerBar, int groupLevel) {
        if (context == null || footerBar == null) return;
        int label = (groupLevel == 0) ? R.string.timeline_year : R.string.timeline_events;
        footerBar.addButton(context, 0, ID_TIME_SCENE_SWITCH, R.drawable.icon_btn_menu_light, label);
    }

    /** The same switch as an item of the action bar's menu. */
    public static void addTimeSceneSwitchMenu(android.view.Menu menu, int groupLevel) {
        if (menu == null || menu.findItem(ID_TIME_SCENE_SWITCH) != null) return;
        menu.add(0, ID_TIME_SCENE_SWITCH, 0, (groupLevel == 0) ? R.string.timeline_year : R.string.timeline_events);
    }
}
