/*
 * Passes every constructor form straight to HtcAutoCompleteTextView, so it keeps the base class's
 * behaviour unchanged.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;

public class VHAutoCompleteTextView extends HtcAutoCompleteTextView {
    public VHAutoCompleteTextView(Context context) {
        super(context);
    }
    
    public VHAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public VHAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
