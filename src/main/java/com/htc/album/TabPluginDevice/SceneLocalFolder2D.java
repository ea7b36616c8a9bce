package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.gridview.GridView2D;

/**
 * The Albums tab's scene: a grid of the device's albums (the media store's folders), each with its
 * cover and name. A tap opens the album's thumbnails (SceneLocalPhotoThumbnail2D, in the activity
 * that shows it); no album at all is reported to the host, which may show its error scene.
 */
public class SceneLocalFolder2D extends SceneLocalBase2D<GridView2D, AdapterLocalFolder2D> {

    @Override
    public String sceneIdentity() {
        return "SceneLocalFolder2D";
    }

    @Override
    public GridView2D onCreateScene() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return null;
        GridView2D grid = new GridView2D(activity);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAlbumSelected(position);
            }
        });
        grid.attach(mSceneControl, this);
        return grid;
    }

    /** Opens the album at this index in its thumbnails scene. */
    protected void onAlbumSelected(int index) {
        AlbumCollection album = mAdapter == null ? null : mAdapter.getItem(index);
        if (album == null) return;
        Bundle bundle = new Bundle();
        bundle.putParcelable("collection_info", album);
        bundle.putString("from_scene", sceneIdentity());
        gotoFragment(bundle, "SceneLocalPhotoThumbnail2D", false);
    }

    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return;
        AdapterLocalFolder2D adapter = new AdapterLocalFolder2D(activity, getHandler(), 0, 1023, sceneBundle,
                getFragmentCollectionManager());
        setNewFolderAdapter(adapter);
    }

    /** The scene's new adapter follows the device's media, loads, and is handed to the control. */
    protected void setNewFolderAdapter(AdapterLocalFolder2D adapter) {
        adapter.setRefreshAdapterListener(getRefreshAdapterListener());
        adapter.enableObserverNotify();
        mAdapter = adapter;
        adapter.load();
        mSceneControl.setNewAdapter(this, adapter);
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        if (mMainView != null) mMainView.setAdapter(mAdapter);
    }

    @Override
    public boolean onMessage(Message msg) {
        if (msg.what == SceneAdapter.MSG_ADAPTER_DATA_READY && msg.obj == mAdapter) {
            if (msg.arg2 == SceneAdapter.RETRIEVER_MODE.LATEST.ordinal()) onHandleErrorReport(mAdapter.getCount() == 0);
            return true;
        }
        return super.onMessage(msg);
    }

    @Override
    public void onDestroyScene() {
        if (mMainView != null) mMainView.detach();
        super.onDestroyScene();
    }
}
