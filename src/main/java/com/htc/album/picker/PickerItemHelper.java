package com.htc.album.picker;

import android.view.Menu;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.R;

/**
 * Menu help of the screens that pick several items: "Select all" while fewer than the upper bound
 * are picked, else "Deselect all".
 */
public class PickerItemHelper {

    public static void prepareSelectMenuItem(Menu menu, int upperBound, int pickCount) {
        if (menu == null || upperBound <= 0) return;
        menu.removeItem(CommonLocalMenuID.SELECT_ALL);
        menu.removeItem(CommonLocalMenuID.DESELECT_ALL);
        if (pickCount < upperBound) {
            menu.add(Menu.NONE, CommonLocalMenuID.SELECT_ALL, Menu.NONE, R.string.comm_select_all);
        } else {
            menu.add(Menu.NONE, CommonLocalMenuID.DESELECT_ALL, Menu.NONE, R.string.comm_deselect_all);
        }
    }
}
