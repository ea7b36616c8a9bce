/*
 * Makes a list item that always uses the popup-menu mode, whatever attributes it is inflated with.
 */
package com.htc.videohighlights.fragment.view;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.videohighlights.widget.VHListItem;

public class MoreMenuListItem extends VHListItem {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_KEEP_MEDIUM_HEIGHT = 2;
    public static final int MODE_AUTOMOTIVE = 3;
    public static final int MODE_POPUPMENU = 4;
    
    public MoreMenuListItem(Context context, AttributeSet attrs) {
        // attrs is not passed on, so XML attributes never reach the parent.
        super(context, MODE_POPUPMENU);
    }
}
