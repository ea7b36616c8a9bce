/*
 * Adds no behaviour of its own; it creates an ActionBarItemView from a context alone.
 */
package com.htc.videohighlights.widget;

import android.content.Context;

import com.htc.lib1.cc.widget.ActionBarItemView;

public class VHActionBarItemView extends ActionBarItemView {

    public VHActionBarItemView(Context context) {
        super(context);
    }
}
