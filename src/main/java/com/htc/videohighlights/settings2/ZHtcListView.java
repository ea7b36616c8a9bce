/*
 * Subclasses VHListView without changing its behaviour: every constructor and the
 * startScrollListView override pass their arguments straight to the parent and return its result.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.videohighlights.widget.VHListView;

public class ZHtcListView extends VHListView {

    public ZHtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ZHtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ZHtcListView(Context context) {
        super(context);
    }

    @Override
    public boolean startScrollListView(int y) {
        return super.startScrollListView(y);
    }
}
