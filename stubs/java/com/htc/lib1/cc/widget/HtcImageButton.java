// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class HtcImageButton extends ImageButton {
    public HtcImageButton(Context context) { super(context); }
    public HtcImageButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcImageButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public void setIconResource(int resId) { setImageResource(resId); }
    public void setIconDrawable(android.graphics.drawable.Drawable icon) { setImageDrawable(icon); }
    public HtcImageButton(Context context, int iconId, boolean enabled) { super(context); setImageResource(iconId); setEnabled(enabled); }
    public HtcImageButton(Context context, int iconId, boolean enabled, int themeColor) { this(context, iconId, enabled); }
    /** Shows the button in its "on" colour (activated state). */
    public void setColorOn(boolean on) { setActivated(on); }
}
