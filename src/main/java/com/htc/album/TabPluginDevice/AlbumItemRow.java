package com.htc.album.TabPluginDevice;

import android.app.Activity;

import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

/** A list row of an album, whose taps go to the scene that shows it. */
public class AlbumItemRow extends AlbumListViewSingleItem {
    public AlbumItemRow(Activity activity, ISunnyScene scene, boolean isPicker) {
        super(activity, isPicker);
        setSunnySceneReference(scene);
    }

    @Override
    public int viewIdentity() {
        return 2;
    }
}
