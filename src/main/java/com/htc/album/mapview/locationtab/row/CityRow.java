/*
 * Binds one location group to a recyclable list row. getView builds a CityLayout on first use and
 * keeps a ViewHolder in its tag. On every call it then fills in the cover image, name and photo
 * count from the GroupDisplayItem. getViewType tells the adapter which recycled views may be
 * handed back to this row.
 */
package com.htc.album.mapview.locationtab.row;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.htc.album.mapview.locationtab.CityLayout;
import com.htc.album.mapview.locationtab.GroupDisplayItem;
import com.htc.albummapview.g;

public class CityRow implements Row {
    private final GroupDisplayItem mGroupDisplayItem;
    private Context mContext;

    public CityRow(Context context, final GroupDisplayItem groupDisplayItem) {
        mContext = context;
        mGroupDisplayItem = groupDisplayItem;
    }

    @Override
    public View getView(View convertView, int position) {
        if (null == convertView) {
            final CityLayout layout = new CityLayout(mContext, mGroupDisplayItem.isContextMenuSupported());
            final ViewHolder cityHolder = new ViewHolder(layout);
            layout.setTag(cityHolder);
            convertView = layout;
        }
        // Assumes convertView came from a row of the same view type, so its tag is a ViewHolder;
        // any other tag would fail this cast.
        final ViewHolder cityRowViewHolder = (ViewHolder) convertView.getTag();
        // Cover state has a fixed order of precedence: a corrupted bitmap comes first, then a
        // missing bitmap shows the loading placeholder, and otherwise the cover itself is shown.
        if (mGroupDisplayItem.isBitmapCorrupted()) {
            cityRowViewHolder.cityLayout.setCityCoverCorrupted();
        } else {
            final Bitmap cover = mGroupDisplayItem.getCover();
            if (null == cover) {
                cityRowViewHolder.cityLayout.setCityDefaultLoading();
            } else {
                cityRowViewHolder.cityLayout.setCityCover(cover);
            }
        }
        if (mGroupDisplayItem.isNameByDate()) {
            // Date-named groups show an edit-location prompt as their title in place of the name.
            cityRowViewHolder.cityLayout.setLocationName(mContext.getString(g.albummapview_tap_to_edit_location));
            // The group is named by date, so its name is shown together with the photo count.
            cityRowViewHolder.cityLayout.setLocationPhotoCount(mGroupDisplayItem.getLocationName(), mGroupDisplayItem.getPhotoCount());
        } else {
            cityRowViewHolder.cityLayout.setLocationName(mGroupDisplayItem.getLocationName());
            cityRowViewHolder.cityLayout.setLocationPhotoCount(mGroupDisplayItem.getPhotoCount());
        }
        return convertView;
    }

    public int getViewType() {
        // Returns 1, the ordinal of CITY_ROW.
        return RowType.CITY_ROW.ordinal();
    }

    static class ViewHolder {
        final CityLayout cityLayout;

        ViewHolder(final CityLayout cityLayout) {
            this.cityLayout = cityLayout;
        }
    }
}
