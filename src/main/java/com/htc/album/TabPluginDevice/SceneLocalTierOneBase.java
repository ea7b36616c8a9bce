package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.htc.lib1.cc.widget.IDividerController;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

/**
 * Base of the main screen's tier-one scenes of collections (the timeline's levels): the scene's
 * adapter is made by doCreateAdapter when the scene enters, its view items come from the scene
 * (ILayoutBinderPrototype) and their thumbnails from the host fragment's cache, which the scene
 * feeds (CacheDataProvider). Selecting a collection opens it in its thumbnails scene.
 */
public abstract class SceneLocalTierOneBase<VIEW, COLLECTION extends AlbumCollection, ADAPTER extends SceneAdapter>
        extends SceneLocalBase2DwithZoePlayer<VIEW, ADAPTER>
        implements MediaCacheManager.CacheDataProvider<GalleryMedia>, ILayoutBinderPrototype {

    /** sceneState(): the scene was sent to the background and is not in front again yet. */
    protected static final int SCENE_STATE_BACKGROUND = 8;

    /** The cache of the thumbnails (the host fragment's; null: none). */
    protected MediaCacheManager<GalleryMedia> mCacheManager = null;
    /** The index of the collection selected last. */
    protected int mItemSelected = -1;
    private int mSceneState = 0;

    /** The list's rows all have the normal divider. */
    protected IDividerController mDividerControllerListener = new IDividerController() {
        @Override
        public int getDividerType(int position) {
            return IDividerController.DIVIDER_TYPE_NORMAL;
        }
    };

    /** Makes the scene's adapter (its loading starts in onNewAdapter). */
    protected abstract ADAPTER doCreateAdapter(Activity activity);

    protected int getAdapterServiceType() {
        return 31;
    }

    protected int getAdapterMediaType() {
        return 1023;
    }

    protected com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl getSceneControl() {
        return mSceneControl;
    }

    /** Flags of the scene's state (SCENE_STATE_BACKGROUND). */
    protected int sceneState() {
        return mSceneState;
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return;
        if (sceneBundle != null) mSceneBundle = sceneBundle;
        ADAPTER adapter = doCreateAdapter(activity);
        if (adapter == null) return;
        if (adapter instanceof ObserverAdapter) {
            ((ObserverAdapter) adapter).setRefreshAdapterListener(getRefreshAdapterListener());
            ((ObserverAdapter) adapter).enableObserverNotify();
        }
        mAdapter = adapter;
        mSceneControl.setNewAdapter(this, adapter);
    }

    /** The main view shows the adapter, then the thumbnails on screen are decoded. */
    @Override
    @SuppressWarnings("unchecked")
    public void onBindAdapter() {
        super.onBindAdapter();
        if (mMainView instanceof android.widget.AbsListView && mAdapter instanceof android.widget.ListAdapter) {
            ((android.widget.AbsListView) mMainView).setAdapter((android.widget.ListAdapter) mAdapter);
        }
        trigger2DDecode();
    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);
        mSceneState &= ~SCENE_STATE_BACKGROUND;
    }

    @Override
    public void onSendToBackground(Bundle bundle) {
        mSceneState |= SCENE_STATE_BACKGROUND;
        super.onSendToBackground(bundle);
    }

    @Override
    public void onLeaveScene() {
        if (mCacheManager != null) {
            mCacheManager.setDataProvider(null);
            mCacheManager = null;
        }
        super.onLeaveScene();
    }

    /** Asks the cache to decode the thumbnails on screen. */
    protected void trigger2DDecode() {
    }

    /** The list's scroll state changed (0: idle); once idle, the thumbnails on screen are decoded. */
    protected void onScrollStateChanged(int scrollState) {
        if (scrollState == 0) trigger2DDecode();
    }

    /** The adapter index of a cache (data) index. */
    protected int getAadpterIndex(int dataIndex) {
        return dataIndex;
    }

    @Override
    public void notifyDataChangedAt(int dataIndex) {
        super.notifyDataChangedAt(getAadpterIndex(dataIndex));
    }

    /** The scene a selected collection opens in. */
    protected String getThumbnailSceneId() {
        return "SceneLocalPhotoThumbnail2D";
    }

    /** What the thumbnails scene of a collection is entered with. */
    protected Bundle getBundleForNextFragment(COLLECTION collection) {
        Bundle bundle = new Bundle();
        if (collection != null) {
            bundle.putParcelable("collection_info", collection);
            bundle.putInt("collection_source", collection.getSourceType());
            bundle.putString("folder_type", collection.getType());
            bundle.putString("key_folder_name", collection.getDisplayName());
            bundle.putString("key_bucket_id", collection.getId());
        }
        bundle.putString("from_scene", sceneIdentity());
        return bundle;
    }

    /** Opens the collection at this index of the adapter. */
    @SuppressWarnings("unchecked")
    protected void onItemSelected(int index) {
        Object item = (mAdapter == null) ? null : mAdapter.getItem(index);
        if (!(item instanceof AlbumCollection)) return;
        mItemSelected = index;
        gotoFragment(getBundleForNextFragment((COLLECTION) item), getThumbnailSceneId(), false);
    }

    /** A view item was long pressed (subIndex: the item in it; selectedType: what was pressed). */
    public void onViewLongPressed(int index, int subIndex, int selectedType) {
    }

    /** The item that was viewed last, kept in the bundle the next scene is entered with. */
    protected void onLastViewItemUpdate(Bundle bundle, int index, String path, long sortBase) {
        if (bundle == null) return;
        bundle.putInt("last_viewed_photo_index", index);
        bundle.putString("last_viewed_photo_path", path);
        bundle.putLong("last_viewed_photo_sort_base", sortBase);
    }

    /** The top of a view item in the main view. */
    protected int getChildViewTop(View child) {
        return child == null ? 0 : child.getTop();
    }

    protected int getChildViewHeight(View child) {
        return child == null ? 0 : child.getHeight();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onUpdateOptionsMenu(menu);
    }

    /** Fills the options menu; false: none. */
    protected boolean onUpdateOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Shows or hides the loading spinner of the host. */
    protected void onEnableProgressLoading(boolean show) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity != null) activity.setProgressBarIndeterminateVisibility(show);
    }

    /** Plays the scenes' transition (animIn / animOut: its values); without one it ends at once. */
    public void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener listener) {
        if (listener != null) listener.onAnimationEnd();
    }

    /** Starts the print service with the scene's media; a scene that shows its entry fills it in. */
    protected void launchPrintStudio(Activity activity) {
    }

    // Zoe (in-place) player hooks: which items play, and how.

    /** The media of the view item at this index that a player shows. */
    public GalleryMedia getZoeMediaAt(int index) {
        return null;
    }

    /** The view items on screen (out_visibleRange: first and last) and those to play in turn. */
    public void getPlayList(int[] out_visibleRange, java.util.ArrayList<Integer> out_playlist) {
    }

    /** The cache set of the GIF previews (-1: none). */
    protected int getCacheSetIdForGifPreview() {
        return -1;
    }

    /** The player's mode for an action (0: no player). */
    protected int getEnablePlayerMode(int actionID) {
        return 0;
    }
}
