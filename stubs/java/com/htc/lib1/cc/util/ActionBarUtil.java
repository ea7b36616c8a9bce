// Stand-in for the HTC platform library lib1.cc.util.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;

public class ActionBarUtil {
    public static int getActionBarHeight(Context context, boolean isLandscape) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int h = a.getDimensionPixelSize(0, (int) (56 * context.getResources().getDisplayMetrics().density));
        a.recycle();
        return h;
    }

    public static Drawable getActionBarBackground(Context context, int mode) {
        return new ColorDrawable(mode == 0 ? 0xFF333333 : 0xFF1F1F1F);
    }

    /** Action mode bars here are plain views: the background goes on the mode's custom view when it has one. */
    public static void setActionModeBackground(Context context, ActionMode mode, Drawable background) {
        if (mode != null && mode.getCustomView() != null) mode.getCustomView().setBackground(background);
    }
}
