package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.player.IPlayer;
import com.htc.album.modules.player.gifpreview.GifPreviewPlayer;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.gridview.GridView2D;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.opensense2.widget.SimpleImageLayout;

import java.util.ArrayList;

/**
 * Base of the 2D scenes that show one collection's media in a grid: the collection handed over
 * (collection_info, in the scene's bundle or the activity's intent) is loaded into a
 * MediaListAdapter when the scene is entered, which watches the device's media. Its adapter tells it
 * when data is ready (notifyDataSetChanged); a change of orientation lays the grid out anew
 * (onConfigMainViewLayout). Items may play in place: the scene says which items may play
 * (getEnablePlayerMode), lists those on screen (getPlayList), makes their players and gives them
 * the view to play in (the item's layer above its image).
 */
public abstract class CollectionBaseScene2D<VIEW> extends SceneLocalBase2DwithZoePlayer<VIEW, SceneAdapter> {

    @Override
    public boolean onMessage(Message msg) {
        if (msg.what == SceneAdapter.MSG_ADAPTER_DATA_READY) {
            notifyDataSetChanged();
            return true;
        }
        return super.onMessage(msg);
    }

    /** Makes the adapter of the handed-over collection, loads it and hands it to the control. */
    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        super.onNewAdapter(sceneBundle);
        if (isPreNewAdapter(sceneBundle) || mSceneControl == null) return;
        GalleryCollection collection = sceneBundle == null ? null : (GalleryCollection) sceneBundle.getParcelable("collection_info");
        Intent intent = mSceneControl.activityIntent();
        if (collection == null && intent != null) collection = intent.getParcelableExtra("collection_info");
        if (collection == null) return;
        MediaListAdapter adapter = createMediaListAdapter(collection);
        if (adapter == null) return;
        mAdapter = adapter;
        adapter.setRefreshAdapterListener(getRefreshAdapterListener());
        adapter.enableObserverNotify();
        adapter.load();
        mSceneControl.setNewAdapter(this, adapter);
    }

    /** Whether the adapter was made before the scene was entered (then none is made here). */
    protected boolean isPreNewAdapter(Bundle sceneBundle) {
        return false;
    }

    protected MediaListAdapter createMediaListAdapter(GalleryCollection collection) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return null;
        MediaListAdapter adapter = new MediaListAdapter(activity, getHandler(), 0, collection, mSceneBundle);
        adapter.setCollectionManager(getFragmentCollectionManager());
        return adapter;
    }

    /** The adapter's data changed. */
    public void notifyDataSetChanged() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null && mMainView != null) onConfigMainViewLayout(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /** Lays the main view out for the new configuration (getOldOrientation: the one before). */
    protected void onConfigMainViewLayout(Configuration newConfig) {
    }

    public void onStop() {
    }

    /** Whether the main view offers a context menu on its items. */
    public boolean enableContextMenu() {
        return false;
    }

    /** A broadcast the host received (true: the scene handled it). */
    public boolean onBroadcastReceive(Context context, Intent intent) {
        return false;
    }

    /** The collection the item at this index stands for, when it stands for one. */
    public AlbumCollection getCollectionAt(int index) {
        return null;
    }

    /** What may play at this index (bit 1: the header's video, bit 2: the item's Zoe); 0: nothing. */
    protected int getEnablePlayerMode(int index) {
        return 0;
    }

    /** The player for the item at this index: the free one is reused. */
    public IPlayer onCreatePlayer(int index, IPlayer freePlayer) {
        return freePlayer;
    }

    /** The view the item at this index plays in: the layer above its image. */
    public ViewGroup getZoeViewGroup(int index, int playMode, IPlayer player) {
        if (mMainView instanceof GridView2D) {
            ILayoutBinder item = ((GridView2D) mMainView).getVisibleItemAt(index);
            if (item instanceof SimpleImageLayout) return ((SimpleImageLayout<?>) item).getCustomLayer();
        }
        return null;
    }

    /** The items on screen (out: first and last) and, of those, the ones that may play. */
    public void getPlayList(int[] outVisibleRange, ArrayList<Integer> outPlaylist) {
        if (!(mMainView instanceof GridView2D)) return;
        GridView2D grid = (GridView2D) mMainView;
        outVisibleRange[0] = grid.getFirstVisiblePosition();
        outVisibleRange[1] = grid.getLastVisiblePosition();
        for (int i = outVisibleRange[0]; i <= outVisibleRange[1]; i++) {
            if (getEnablePlayerMode(i) != 0) outPlaylist.add(i);
        }
    }

    /** A player stopped (stoppedType 1: it played to its end). */
    public void onPlayerStopped(int index, IPlayer player, int stoppedType) {
    }

    /** Stops what plays in place. */
    protected void resetPlaybackPlayer() {
        pauseZoePlayer();
    }

    /** Stops what plays in place, its last frame staying on screen (before another player starts). */
    protected void captureScreenAndStop() {
        resetPlaybackPlayer();
    }

    /** Gives a GIF preview the media of the collection; false when there is none. */
    protected boolean prepareGifPreviewData(GifPreviewPlayer player, GalleryCollection collection) {
        return false;
    }

    /** The cache set of a GIF preview's frames. */
    protected int getCacheSetIdForGifPreview() {
        return 0;
    }

    /** Whether a GIF preview that takes too long to prepare is dropped. */
    protected boolean enableGifPreparingTimeout() {
        return true;
    }
}
