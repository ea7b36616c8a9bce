/*
 * Hooks that a location grid screen forwards to a zero-editing preview: lifecycle, scroll and
 * configuration events, the grid and its collections, item size, and starting or stopping the
 * preview. NULL is a shared NullZeroEditing instance for callers that have no preview.
 */
package com.htc.album.mapview.zeroediting;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.mapview.widget.LocationGridView;
import com.htc.lib1.mediamanager.Collection;

import java.util.List;

public interface ZeroEditingInterface {

    static final ZeroEditingInterface NULL = new NullZeroEditing();

    void onResume(Activity activity);

    void updateItemWidthAndHeight(int itemWidth, int itemHeight);

    void setCollectionList(List<Collection> collectionList);

    void setGridView(LocationGridView view);

    void onPause();

    void stopPreview();

    void startPreview();

    void onScrollStateChanged(int scrollState);

    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);

    void onConfigurationChanged(Configuration newConfig);

}
