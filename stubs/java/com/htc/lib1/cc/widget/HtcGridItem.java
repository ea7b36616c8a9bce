// Stand-in for the HTC common-control grid item (lib1.cc.widget.HtcGridItem): a frame for one grid cell.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcGridItem extends FrameLayout {
    private TextView mPrimaryText, mSecondaryText;

    public HtcGridItem(Context context) {
        super(context);
    }

    /** Car mode (larger cells in the car theme): the plain grid item here draws both alike. */
    public void setAutomotiveMode(boolean automotive) {
        requestLayout();
    }

    /** The cell's label lines, shown over its bottom edge. */
    public void setPrimaryText(String text) {
        labels();
        mPrimaryText.setText(text);
    }

    public void setSecondaryText(String text) {
        labels();
        mSecondaryText.setText(text);
    }

    private void labels() {
        if (mPrimaryText != null) return;
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        mPrimaryText = new TextView(getContext());
        mSecondaryText = new TextView(getContext());
        box.addView(mPrimaryText);
        box.addView(mSecondaryText);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
