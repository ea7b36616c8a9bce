// Stand-in for the HTC Common Controls library (lib1.cc): a text button of HtcFooter.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class HtcFooterTextButton extends Button {
    public HtcFooterTextButton(Context context) {
        this(context, null);
    }

    public HtcFooterTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }
}
