/*
 * Subclasses the library image button without adding behavior. Each of its five constructors
 * passes its arguments unchanged to the superclass constructor with the same parameters, including
 * the forms that take an icon id, an enabled flag and a theme color.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcImageButton;

public class VHImageButton extends HtcImageButton {
    public VHImageButton(Context context) {
        super(context);
    }

    public VHImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VHImageButton(Context context, int iconId, boolean enabled) {
        super(context, iconId, enabled);
    }

    public VHImageButton(Context context, int iconId, boolean enabled, int themeColor) {
        super(context, iconId, enabled, themeColor);
    }
}
