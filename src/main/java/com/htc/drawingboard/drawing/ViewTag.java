package com.htc.drawingboard.drawing;

import android.view.View;

/**
 * Pairs a view with a tag object and a type flag; getTagInfo reads the tag's string form as an
 * int.
 */
public class ViewTag {
    private boolean mIsType = false;
    private Object tag = 0;
    private View mView = null;

    public ViewTag(boolean isType, Object tag, View itemView) {
        mIsType = isType;
        this.tag = tag;
        mView = itemView;
    }

    public int getTagInfo() {
        // Throws NumberFormatException when the tag's string form is not a decimal integer.
        int tagInfo = Integer.parseInt(tag.toString());
        return tagInfo;
    }
    public boolean getTypeFlag() {
        return mIsType;
    }
}
