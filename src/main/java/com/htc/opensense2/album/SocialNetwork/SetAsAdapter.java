/*
 * Binds a list of IComparableRI targets to the platform's activity_list_item rows, reusing
 * recycled views. Flags given at construction choose whether the label and the icon appear, and
 * disableDarkList switches the text from white to black. intentForPosition gives the launch intent
 * of the chosen row.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a set-as or share chooser: each target's label, with its icon when asked.
 */
public class SetAsAdapter extends BaseAdapter {

    public interface OnSetAsClickListener {
        void onClick(DialogInterface dialog, SetAsAdapter adapter, int which);
    }

    private final Context mContext;
    private final List<IComparableRI> mItems;
    private final boolean mShowIcon;
    private final boolean mShowLabel;
    /**
     * Starts true, giving white text until disableDarkList is called; the change reaches only rows
     * bound after it.
     */
    private boolean mDarkList = true;

    public SetAsAdapter(Context context, List<IComparableRI> items, boolean showIcon, boolean showLabel) {
        mContext = context;
        mItems = items;
        mShowIcon = showIcon;
        mShowLabel = showLabel;
    }

    /** Rows take the light list's text colour. */
    public void disableDarkList() {
        mDarkList = false;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Intent intentForPosition(int position) {
        IComparableRI ri = mItems.get(position);
        // Fake rows yield null, so the caller must check before starting an activity.
        return ri.isFake() ? null : ri.createIntent();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.activity_list_item, parent, false);
        IComparableRI ri = mItems.get(position);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        // Set even when labels are hidden, so a recycled row never keeps another target's text.
        text.setText(mShowLabel ? ri.getLabel() : null);
        text.setTextColor(mDarkList ? Color.WHITE : Color.BLACK);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        if (mShowIcon && !ri.isFake() && ri.getResolveInfo() != null) {
            icon.setImageDrawable(ri.getResolveInfo().loadIcon(mContext.getPackageManager()));
            icon.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled row may still show the previous target's icon.
            icon.setVisibility(View.GONE);
        }
        return view;
    }
}
