/*
 * Wraps the HTC action bar text so callers set the primary line's text, ellipsizing and line limit
 * directly. It also stores an int state.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.text.TextUtils;

import com.htc.lib1.cc.widget.ActionBarText;

/**
 * The action bar's title text: a one-view text with a display state.
 */
public class VHActionBarTextView extends ActionBarText {
    /**
     * Only stored and returned for callers; nothing in this class acts on it.
     */
    private int mState;

    public VHActionBarTextView(Context context) {
        super(context);
    }

    public void setText(String text) {
        setPrimaryText(text);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        getPrimaryTextView().setEllipsize(where);
    }

    public void setMaxLines(int maxLines) {
        getPrimaryTextView().setMaxLines(maxLines);
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
