package com.htc.album.mapview.zeroediting;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.mapview.widget.LocationGridView;
import com.htc.lib1.mediamanager.Collection;

import java.util.List;

/**
 * The zero-editing hooks of a screen that has no preview: every hook does nothing.
 */
class NullZeroEditing implements ZeroEditingInterface {
    /**
     * Keeps no reference to the activity, so nothing outlives the screen.
     */
    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void updateItemWidthAndHeight(int itemWidth, int itemHeight) {
    }

    /**
     * The list is dropped, so a later startPreview has nothing to show.
     */
    @Override
    public void setCollectionList(List<Collection> collectionList) {
    }

    @Override
    public void setGridView(LocationGridView view) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void startPreview() {
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    @Override
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
