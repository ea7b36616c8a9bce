package com.htc.videohighlights.fragment.picker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager that holds the picker pages; the pickers measure themselves against its width.
 */
public class PickerViewPager extends ViewPager {

    public PickerViewPager(Context context) {
        super(context);
    }

    public PickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
