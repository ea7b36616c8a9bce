/*
 * Builds a bottom-aligned vertical footer with a white title and a light gray second line over a
 * list item, and recolors the footer's background whenever the text, type or shadow setting
 * changes. Every setter ends in updateFooter, which derives the color from the current state
 * alone, so the setters can be called in any order.
 */
package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The layer over a list item's image: its title and second line at the bottom, over a footer
 * shadow when enabled.
 */
public class ListItemUpperLayout extends FrameLayout {
    /** Plain item / item that holds a video (shown on a darker footer). */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_VIDEO = 1;

    private final LinearLayout mFooter;
    private final TextView mPrimary;
    private final TextView mSecondary;
    private boolean mFooterShadow = false;
    private int mType = TYPE_NORMAL;

    public ListItemUpperLayout(Context context) {
        super(context);
        mFooter = new LinearLayout(context);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        mPrimary = new TextView(context);
        mSecondary = new TextView(context);
        mPrimary.setTextColor(Color.WHITE);
        mSecondary.setTextColor(Color.LTGRAY);
        mFooter.addView(mPrimary);
        mFooter.addView(mSecondary);
        addView(mFooter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Runs setText and so updateFooter once, giving the footer its starting transparent
        // background.
        reset();
    }

    public void setText(String primary, String secondary) {
        mPrimary.setText(primary);
        mSecondary.setText(secondary);
        // An empty or null second line is hidden so it takes no height in the footer.
        mSecondary.setVisibility(secondary == null || secondary.isEmpty() ? GONE : VISIBLE);
        updateFooter();
    }

    public void setType(int type) {
        mType = type;
        updateFooter();
    }

    public void enableFooterShadow(boolean enable) {
        mFooterShadow = enable;
        updateFooter();
    }

    /** No texts; the type back to normal. */
    public void reset() {
        // The footer shadow setting is kept across a reset.
        mType = TYPE_NORMAL;
        setText(null, null);
    }

    private void updateFooter() {
        // After setText(null, ...), TextView holds an empty text, so this reads false.
        boolean hasText = mPrimary.getText().length() > 0;
        int color = Color.TRANSPARENT;
        // Video wins over everything: about 80% opaque black even with no text; otherwise about
        // 50% when the shadow is enabled or a title is shown, else transparent.
        if (mType == TYPE_VIDEO) color = 0xCC000000;
        else if (mFooterShadow || hasText) color = 0x80000000;
        mFooter.setBackgroundColor(color);
    }
}
