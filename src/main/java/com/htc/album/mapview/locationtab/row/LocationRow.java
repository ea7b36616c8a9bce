/*
 * Builds or recycles the list row view for one location group, using a ViewHolder stored in the
 * view's tag. The cover area shows, in order of precedence, a corrupted icon, a loading icon while
 * the group has no cover, or the cover bitmap. Both description lines are refreshed on every call.
 */
package com.htc.album.mapview.locationtab.row;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.htc.album.mapview.locationtab.GroupDisplayItem;
import com.htc.album.mapview.widget.LocationLayout;

public class LocationRow implements Row {
    private final GroupDisplayItem mGroupDisplayItem;
    private Context mContext;

    public LocationRow(Context context, GroupDisplayItem groupDisplayItem) {
        mContext = context;
        mGroupDisplayItem = groupDisplayItem;
    }

    @Override
    public View getView(View convertView, int index) {
        View row;
        ViewHolder holder;
        // A recycled convertView must have been built here, since its tag is cast to ViewHolder.
        // The context-menu flag is read only when a new layout is created.
        if (convertView == null) {
            boolean isContextMenuNeed = mGroupDisplayItem.isContextMenuSupported();
            LocationLayout locationLayout = new LocationLayout(mContext, isContextMenuNeed);
            holder = new ViewHolder(locationLayout);
            locationLayout.setTag(holder);
            row = locationLayout;

        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        if (mGroupDisplayItem.isBitmapCorrupted()) {
            holder.locationLayout.switchToCorruptedIcon();
        } else {
            Bitmap bitmap = mGroupDisplayItem.getCover();
            if (bitmap == null) {
                holder.locationLayout.switchToDefaultLoadingIcon();
            } else {
                holder.locationLayout.setCover(bitmap);
            }
        }

        holder.locationLayout.setFirstLineDescription(mGroupDisplayItem.getFirstLineDescription());
        holder.locationLayout.setSecondLineDescription(mGroupDisplayItem.getSecondLineDescription());

        return row;
    }

    /**
     * Tag payload that links a row view to its LocationLayout.
     */
    private static class ViewHolder {
        final LocationLayout locationLayout;

        private ViewHolder(LocationLayout layout) {
            locationLayout = layout;
        }
    }

}
