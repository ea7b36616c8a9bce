// Stand-in for the HTC Common Controls library (lib1.cc): a list row's icon component.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemColorIcon extends ImageView {
    public HtcListItemColorIcon(Context context) {
        super(context);
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorIconImageResource(int resId) {
        setImageResource(resId);
    }

    public void setColorIconImageDrawable(android.graphics.drawable.Drawable drawable) {
        setImageDrawable(drawable);
    }
}
