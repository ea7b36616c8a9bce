/*
 * Supplies shape images to an adapter view, each item being a drawable resource id whose image is
 * tinted by multiplying with the overlay color while pressed and with the theme color while
 * selected.
 */
package com.htc.photoenhancer.fractal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.widget.BaseImageAdapter;

/**
 * This adapter is for Shape options
 */

public class ShapeAdapter extends BaseImageAdapter {

    private int[] mItems;

    public ShapeAdapter(Context context, int[] data) {
        super(context);
        mItems = data;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Integer getItem(int position) {
        return mItems[position];
    }

    @Override
    protected void setContent(int position, ImageViewHolder holder) {
        // mutate() gives this cell its own drawable state, so filters on it do not touch other
        // uses of the same resource; a new wrapper is built each time a cell is filled.
        ColorFilterStateDrawable cfsd = new ColorFilterStateDrawable(getContext().getResources().getDrawable(getItem(position)).mutate());
        cfsd.addState(new int[] { android.R.attr.state_pressed }, new PorterDuffColorFilter(CustSkinnable.getColor_Overlay(getContext()),PorterDuff.Mode.MULTIPLY));
        cfsd.addState(new int[] { android.R.attr.state_selected }, new PorterDuffColorFilter(CustSkinnable.getColor_Theme(getContext()),PorterDuff.Mode.MULTIPLY));
        holder.mainImage.setImageDrawable(cfsd);
    }
}
