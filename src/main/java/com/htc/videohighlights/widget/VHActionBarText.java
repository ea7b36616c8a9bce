/*
 * Sets up a single-line, marquee-ellipsized, non-clickable title that wraps its content. Text goes
 * in through setPrimaryText.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

public class VHActionBarText extends VHActionBarTextView {
    public VHActionBarText(Context context) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClickable(false);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMaxLines(1);
        // The state value is passed through unchanged to the base view.
        setState(268435456);
    }

    public void setPrimaryText(String title) {
        setText(title);
    }

    public void setSecondaryVisibility(int noData) {

    }

}
