/*
 * List row contract that returns a new or recycled view for an index.
 */
package com.htc.album.mapview.locationtab.row;

import android.view.View;

public interface Row {
    View getView(View convertView, int index);
}
