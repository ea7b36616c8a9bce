/*
 * Check box that restyles itself right after construction. Each of its four constructors first
 * runs the superclass constructor and then init. init reads the common theme overlay color, sets a
 * pressed-circle background, tints the on and rest drawables with that color, and installs them
 * through setButtonDrawables.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.zeroediting.R;

public class VHGridCheckBox extends HtcCheckBox {

    public VHGridCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VHGridCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHGridCheckBox(Context context) {
        super(context);
        init(context);
    }

    public VHGridCheckBox(Context context, int folderBackgroundMode) {
        super(context, folderBackgroundMode);
        init(context);
    }

    private void init(Context context) {
        int color = HtcCommonUtil.getCommonThemeColor(context,
                R.styleable.ThemeColor_overlay_color);

        setBackgroundResource(R.drawable.zoe_circle_pressed);

        Drawable drawableOn = getResources().getDrawable(R.drawable.zoe_checkbox_on);
        // SRC_ATOP paints the theme color only over the drawable's own visible pixels, so the icon
        // keeps its shape and takes on the overlay color.
        drawableOn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Drawable drawableOff =  getResources().getDrawable(R.drawable.zoe_checkbox_rest);
        drawableOff.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // drawableOn is given for two slots, and drawableOff for one.
        this.setButtonDrawables(drawableOn, drawableOn, null, drawableOff, null, false);
    }
}
