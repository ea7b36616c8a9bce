// Stand-in for the HTC platform tab bar (com.htc.lib1.cc.view.tabbar.TabBar): only what the app calls.
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A row of tabs. */
public class TabBar extends LinearLayout {
    public TabBar(Context context) { super(context); }
    public TabBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public TabBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
