package com.htc.album.picker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.LocalThumbnailBaseScene2D;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.widget.IndicatorImage;

import java.util.ArrayList;

/**
 * The base of the pickers' grids of one collection: what the caller's intent asks (a title,
 * items picked beforehand, native uris) is read on entering; the grid shows the scene's pick
 * indicators. A picker may show a collection of its own making (onCreateCollection).
 */
public abstract class PickerItemBaseScene extends LocalThumbnailBaseScene2D {
    private String mCustomizeTitleText = null;
    private ArrayList<Uri> mPreSelectedList = null;
    private boolean mRequestNativeUri = false;

    @Override
    public void onEnterScene(Bundle bundle) {
        super.onEnterScene(bundle);
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        if (intent != null) {
            mCustomizeTitleText = intent.getStringExtra("title_text");
            mPreSelectedList = intent.getParcelableArrayListExtra("preselect_uris");
            mRequestNativeUri = intent.getBooleanExtra("key_request_native_uri", false);
        }
    }

    /** The collection the picker shows when it is not the one handed over (null: that one). */
    protected GalleryCollection onCreateCollection() {
        return null;
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        GalleryCollection collection = mSceneControl == null ? null : onCreateCollection();
        if (collection != null) {
            if (sceneBundle == null) sceneBundle = new Bundle();
            sceneBundle.putParcelable("collection_info", collection);
        }
        super.onNewAdapter(sceneBundle);
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        if (mMainView != null) mMainView.setMode(getSceneIndicatorMode());
    }

    /** The caller's title, else the scene's. */
    @Override
    public String onUpdateActionBarTitle() {
        return mCustomizeTitleText != null ? mCustomizeTitleText : getSceneActionBarTitle();
    }

    /** The scene's own title: the collection's name. */
    protected String getSceneActionBarTitle() {
        GalleryCollection collection = mAdapter == null ? null : ((MediaListAdapter) mAdapter).getCollection();
        return collection == null ? null : collection.getDisplayName();
    }

    /** The items the caller had picked already (its "preselect_uris"), or null. */
    protected final ArrayList<Uri> getPreSelectedList() {
        return mPreSelectedList;
    }

    protected final boolean isRequestNativeUri() {
        return mRequestNativeUri;
    }

    /** Makes the scene's footer bar (id) and shows it after delayMillis. */
    protected void createControlBar(final int id, int delayMillis) {
        getHandler().postDelayed(() -> createFooterBarWithoutThreadCheck(id, true), delayMillis);
    }

    /** The indicators the grid shows on its items. */
    protected abstract IndicatorImage.INDICATOR_MODE getSceneIndicatorMode();

    /** Plays the scenes' transition (animIn / animOut: its values); without one it ends at once. */
    public void onPlayAnimation(Bundle animIn, Bundle animOut, com.htc.sunny2.view.animation.SAnimationController.AnimationListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    /** Whether the action bar shows the levels' drop-down list (its secondary title names the timeline). */
    protected boolean requestDropDownList() {
        return false;
    }
}
