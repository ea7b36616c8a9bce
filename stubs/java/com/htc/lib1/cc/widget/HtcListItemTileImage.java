// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemTileImage extends ImageView {
    public HtcListItemTileImage(Context context) { super(context); }
    public HtcListItemTileImage(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcListItemTileImage(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setTileImageDrawable(android.graphics.drawable.Drawable d) { setImageDrawable(d); }
    public void setTileImageResource(int resId) { setImageResource(resId); }
}
