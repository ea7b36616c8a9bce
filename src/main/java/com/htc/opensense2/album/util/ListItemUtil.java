package com.htc.opensense2.album.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Pieces shared by the gallery's list and grid items.
 */
public class ListItemUtil {
    /**
     * The layer drawn over an item to show it pressed or focused (transparent at rest). With
     * duplicateParentState it follows the state of the item it lies on.
     */
    public static View getSelectorLayer(Context context, boolean duplicateParentState) {
        StateListDrawable selector = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(0x6633B5E5);
        selector.addState(new int[] {android.R.attr.state_pressed}, pressed);
        selector.addState(new int[] {android.R.attr.state_focused}, pressed);
        selector.addState(new int[] {}, new ColorDrawable(0x00000000));
        View layer = new View(context);
        layer.setBackground(selector);
        layer.setDuplicateParentStateEnabled(duplicateParentState);
        return layer;
    }
}
