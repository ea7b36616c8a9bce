// Stand-in for the HTC platform widget library (lib1.cc.widget): a button showing an icon (and text when set).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcIconButton extends Button {
    public HtcIconButton(Context context) { super(context); }
    public HtcIconButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtcIconButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public HtcIconButton(Context context, int iconId, boolean enabled) { this(context, iconId, enabled, 0); }
    public HtcIconButton(Context context, int iconId, boolean enabled, int themeColor) {
        super(context);
        setIconResource(iconId);
        setEnabled(enabled);
    }

    public void setIconResource(int resId) { setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0); }
    public void useSelectorWhenPressed(boolean use) { }
    /** Shows the icon in its "on" (highlighted) colour or in the normal one. */
    public void setColorOn(boolean on) { setActivated(on); }
    public void setIconDrawable(android.graphics.drawable.Drawable d) { setCompoundDrawablesWithIntrinsicBounds(null, d, null, null); }
}
