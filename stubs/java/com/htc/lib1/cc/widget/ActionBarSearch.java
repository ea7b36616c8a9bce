// Stand-in for the HTC Common Controls library (lib1.cc): the action bar's search box.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionBarSearch extends LinearLayout {
    private final AutoCompleteTextView mText;
    private final ImageButton mClear;

    public ActionBarSearch(Context context) {
        this(context, null);
    }

    public ActionBarSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText = new AutoCompleteTextView(context);
        mText.setSingleLine(true);
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mClear = new ImageButton(context);
        mClear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClear.setContentDescription("Clear");
        mClear.setOnClickListener(v -> mText.setText(""));
        addView(mClear);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return mText;
    }

    public void setClearIconVisibility(int visibility) {
        mClear.setVisibility(visibility);
    }
}
