/*
 * Subclasses the library icon button without adding behavior. Each of its five constructors passes
 * its arguments unchanged to the superclass constructor with the same parameters, including the
 * forms that take an icon id, an enabled flag and a theme color.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcIconButton;

public class VHIconButton extends HtcIconButton {
    public VHIconButton(Context context) {
        super(context);
    }

    public VHIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VHIconButton(Context context, int iconId, boolean enabled) {
        super(context, iconId, enabled);
    }

    public VHIconButton(Context context, int iconId, boolean enabled, int themeColor) {
        super(context, iconId, enabled, themeColor);
    }
}
