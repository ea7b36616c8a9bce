/*
 * A FrameLayout that keeps the default measurement and writes a debug log entry on every measure
 * pass.
 */
package com.htc.videohighlights.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class ZeroFrameLayout extends FrameLayout {

    private static final int WIDTH_RATIO = 16;
    private static final int HEIGHT_RATIO = 9;

    public ZeroFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZeroFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeroFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The layout and its children get FrameLayout's usual sizes; the log line only records
        // that a pass ran.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("ZeroFrameLayout", "onMeasure");

    }
}
