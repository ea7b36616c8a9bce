package com.htc.album.TabPluginDevice.tags;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumListViewSingleItem;
import com.htc.album.TabPluginDevice.SceneLocalFolder2D;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

/**
 * The Tags tab's scene: a grid of the device's tags (media manager source 2); a tap opens the
 * tag's items. A progress spinner shows while the list is loading.
 */
public class SceneLocalTagsFolder extends SceneLocalFolder2D implements ILayoutBinderPrototype {
    private boolean mProgressShown = false;

    @Override
    public String sceneIdentity() {
        return "SceneLocalTagsFolder";
    }

    /** The adapter of the tags. */
    protected AdapterLocalFolder doCreateAdapter(Activity rootActivity) {
        return new AdapterLocalFolder(rootActivity, getHandler(), getAdapterServiceType(), getAdapterMediaType(),
                mSceneBundle, getFragmentCollectionManager()) {
            @Override
            protected int getGroupSourceType() {
                return 2;
            }
        };
    }

    protected int getAdapterMediaType() {
        return 1023;
    }

    protected int getAdapterServiceType() {
        return 31;
    }

    @Override
    public void onEnterScene(Bundle bundle) {
        super.onEnterScene(bundle);
        onSceneLoading();
    }

    /** The scene starts loading: the spinner shows. */
    protected void onSceneLoading() {
        onEnableProgressLoading(true);
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return;
        if (sceneBundle != null) mSceneBundle = sceneBundle;
        AdapterLocalFolder adapter = doCreateAdapter(activity);
        setNewFolderAdapter(adapter);
    }

    @Override
    public boolean onMessage(Message msg) {
        if (msg.what == SceneAdapter.MSG_ADAPTER_DATA_READY && msg.obj == mAdapter) onNotifyUpdating(false);
        return super.onMessage(msg);
    }

    /** The adapter is loading (true) or has shown its list (false). */
    public void onNotifyUpdating(boolean bIsLoading) {
        if (!bIsLoading) onShowHideProgressLoading(false);
    }

    protected void onShowHideProgressLoading(boolean toShow) {
        onEnableProgressLoading(toShow);
    }

    /** Shows or hides the loading spinner. */
    protected void onEnableProgressLoading(boolean show) {
        mProgressShown = show;
    }

    /** Whether the loading spinner shows. */
    public boolean isProgressLoadingShown() {
        return mProgressShown;
    }

    public boolean enableContextMenu() {
        return true;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {
        AlbumListViewSingleItem item = new AlbumListViewSingleItem(mSceneControl.activityReference(), false);
        item.setSunnySceneReference(this);
        return item;
    }

    @Override
    protected void onAlbumSelected(int index) {
        onItemSelected(index);
    }

    /** The tag at index was tapped: its items open. */
    public boolean onItemSelected(int index) {
        super.onAlbumSelected(index);
        return true;
    }
}
