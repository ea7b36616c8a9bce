/*
 * Builds an action bar title from an icon item and a text block, placed side by side with wrapped
 * width and full height. Enabling or disabling sets clickability on both the layout and the icon
 * and dims the text to 0.2 alpha when disabled. Click listeners are attached to the icon item
 * only.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;

public class ActionBarTitleView extends LinearLayout {

    private ActionBarText mText;
    private ActionBarItemView mItem;

    public ActionBarTitleView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setClickable(enabled);
        // init leaves the icon non-clickable; enabling here makes it clickable so the listener
        // attached to it can fire.
        mItem.setEnabled(enabled);
        mItem.setClickable(enabled);
        if (enabled) {
            mText.setAlpha(1.0f);
        } else {
            mText.setAlpha(0.2f);
        }
    }

    public void setIconAndText(final int iconRes, final int textRes) {
        mItem.setIcon(iconRes);
        mText.setPrimaryText(textRes);
    }

    /** Also gives the icon a description (for accessibility). */
    public void setIconAndText(final int iconRes, final int textRes, final int descriptionRes) {
        setIconAndText(iconRes, textRes);
        mItem.setContentDescription(getResources().getString(descriptionRes));
    }

    /** A second line under the title, e.g. the chosen effect's name. */
    public void setSecondaryText(String text) {
        mText.setSecondaryText(text);
        // The secondary line starts hidden in init, so it appears only after text is set here, and
        // nothing in this class hides it again.
        mText.setSecondaryVisibility(View.VISIBLE);
    }

    private void init() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
        mItem = new ActionBarItemView(getContext());
        mItem.setClickable(false);
        mItem.setFocusable(false);
        mText = new ActionBarText(getContext());
        mText.setSecondaryVisibility(View.GONE);
        addView(mItem);
        addView(mText);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to the icon item rather than to this layout, so the layout's own
        // clickable flag from setEnabled has no listener behind it.
        mItem.setOnClickListener(l);
    }
}
