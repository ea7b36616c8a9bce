/*
 * Wraps one button as a single-row list: position is ignored, so the count, item and view always
 * refer to that same button.
 */
package com.htc.album.mapview.locationtab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of the one-row list that frames the "change place" button.
 */
class ChangePoiButtonFrameAdapter extends BaseAdapter {
    private final View mButton;

    ChangePoiButtonFrameAdapter(View button) {
        mButton = button;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return mButton;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row's enabled state is read from the button on each call, so disabling the button
        // also makes its row unclickable.
        return mButton.isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and the same button instance is returned, so it must not already
        // sit in another parent.
        return mButton;
    }
}
