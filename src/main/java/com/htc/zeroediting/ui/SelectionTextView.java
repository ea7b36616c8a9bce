/*
 * TextView that shows its text in the theme's category color while activated and in white
 * otherwise.
 */
package com.htc.zeroediting.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.zeroediting.util.ThemeColorsUtils;

public class SelectionTextView extends TextView{

    private int mSelectedColor;
    private Context mContext;
    public SelectionTextView(Context context) {
        super(context);
        mContext = context;
    }

    public SelectionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SelectionTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The category color is read again on every call, so a theme color change takes effect the
     * next time activation is set. The color is applied after super.setActivated has run.
     */
    @Override
    public void setActivated(boolean isActivated) {
        mSelectedColor = ThemeColorsUtils.getCategoryColorI(mContext);
        super.setActivated(isActivated);
        if (isActivated) {
            setTextColor(mSelectedColor);
        } else {
            setTextColor(Color.WHITE);
        }
    }

}
