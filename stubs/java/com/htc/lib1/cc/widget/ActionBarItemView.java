// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ActionBarItemView extends ImageButton {
    public ActionBarItemView(Context context) { super(context); }
    public ActionBarItemView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ActionBarItemView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setIcon(int resId) { setImageResource(resId); }
    public void setIcon(android.graphics.drawable.Drawable d) { setImageDrawable(d); }
    public void setIcon(android.graphics.Bitmap b) { setImageBitmap(b); }
    /** Which modes (icon, text) the item supports: the plain item here shows its icon in any. */
    public void setSupportMode(int mode) { }
}
