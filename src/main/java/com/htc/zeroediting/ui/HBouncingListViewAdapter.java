/*
 * Binds theme rows for the player controller's list: each row is inflated once and then reused,
 * and is filled with a cover image and a name from two parallel arrays of resource ids. The row at
 * the selected position is drawn activated. The name array sets the row count, so the covers array
 * may be shorter.
 */
package com.htc.zeroediting.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.videohighlights.resources.R;

/**
 * The theme list of the player controller: one row per theme, its cover and its name, the
 * selected theme shown activated.
 */
public class HBouncingListViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mLayoutId;
    /**
     * String resource ids for the names, one per row; a null argument becomes an empty array, so
     * the list then has no rows.
     */
    private final int[] mNames;
    /**
     * Drawable resource ids, matched to the names by index.
     */
    private final int[] mCovers;
    /**
     * -1 matches no row, so no row is activated until a position is set.
     */
    private int mSelectedPosition = -1;

    public HBouncingListViewAdapter(Context context, int layoutId, int[] names, int[] covers) {
        mContext = context;
        mLayoutId = layoutId;
        mNames = names != null ? names : new int[0];
        mCovers = covers != null ? covers : new int[0];
    }

    /**
     * Only stores the position; rows already on screen show the change once the list binds them
     * again, for example after notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Gives the resolved name text, not its resource id.
        return mContext.getString(mNames[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        ImageView cover = (ImageView) view.findViewById(R.id.image);
        // Rows past the end of the covers array get no image set here.
        if (cover != null && position < mCovers.length) {
            cover.setImageResource(mCovers[position]);
        }
        TextView name = (TextView) view.findViewById(R.id.text);
        if (name != null) {
            name.setText(mNames[position]);
        }
        // Set on every bind, not only when true, so a reused row that was selected before is
        // cleared.
        view.setActivated(position == mSelectedPosition);
        return view;
    }
}
