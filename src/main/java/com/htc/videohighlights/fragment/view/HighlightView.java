/*
 * Declares a TextureView subclass whose constructors only call an empty initVideoView, adding two
 * string constants and no behaviour of its own.
 */
package com.htc.videohighlights.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class HighlightView extends TextureView {
    public final static String PLUGIN_BUNDLE = "PLUGIN_BUNDLE";
    
    public final static String LOG_TAG = "HighlightView";
    
    public HighlightView(Context context) {
        super(context);
        initVideoView(context);
    }

    public HighlightView(Context context, AttributeSet attrs) {
        // The three-argument constructor already calls initVideoView, so it runs twice here, which
        // has no effect while it is empty.
        this(context, attrs, 0);
        initVideoView(context);
    }

    public HighlightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
    }
}
