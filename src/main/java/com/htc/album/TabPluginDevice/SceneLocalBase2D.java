package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.htc.album.TabPluginDLNA.ActivityMainExpandBrowser;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneErrorHost;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

/**
 * Base of the device tab's 2D scenes. A scene makes its main view (onCreateScene), is entered with
 * the bundle of what it shows (kept as mSceneBundle) and makes its adapter then (onNewAdapter);
 * it comes to the front and goes to the back, and may have a footer bar whose buttons it handles.
 * A change of its data asks it to refresh its adapter through its message queue.
 */
public abstract class SceneLocalBase2D<VIEW, ADAPTER extends SceneAdapter> extends SceneLocalCommonBase<VIEW, ADAPTER>
        implements ControlButton.OnControlButtonClickListener {

    private GalleryFooterBar<?> mFooterBar = null;
    private ControlBarContainer mFooterContainer = null;
    private int mOldOrientation = Configuration.ORIENTATION_UNDEFINED;
    /** The adapter is bound (between onBindAdapter and onUnbindAdapter). */
    protected boolean mIsBound = false;
    private boolean mControlBarShowing = true;
    private boolean mEnableInvalidateWhenShow = true;
    /** The TV (DLNA renderer) the scene plays to, or null. */
    protected String mSelectedDMR = null;
    /** Shows and hides the scene's bars. */
    protected final ControlBarManager mControlBarMgr = new ControlBarManager();

    /** The scene's bars: all of them, or the footer alone. */
    protected class ControlBarManager {
        public boolean isControlBarShowing() {
            return SceneLocalBase2D.this.isControlBarShowing();
        }

        public void hideControlBars() {
            SceneLocalBase2D.this.hideControlBars();
        }

        public void showFooterControlBar() {
            View footer = getFooterContainer();
            if (footer != null) footer.setVisibility(View.VISIBLE);
        }

        public void hideFooterControlBar() {
            View footer = getFooterContainer();
            if (footer != null) footer.setVisibility(View.GONE);
        }
    }

    /** Hands what was done with the collection's items (deletes) to the shoebox engine. */
    protected void postDataToShoeboxIfNeed(GalleryCollection collection) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (collection != null && activity != null) {
            MediaWeightHandler.postActionsToEngine(activity);
        }
    }

    /** The scene's main view. */
    public abstract VIEW onCreateScene();

    @Override
    public Bundle getData() {
        return mSceneBundle;
    }

    public VIEW getMainView() {
        return mMainView;
    }

    /** The scene is entered with what it shows; it makes its adapter. */
    public void onEnterScene(Bundle sceneBundle) {
        mSceneBundle = sceneBundle;
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity != null) mOldOrientation = activity.getResources().getConfiguration().orientation;
        onNewAdapter(sceneBundle);
    }

    @Override
    public void onBindAdapter() {
        mIsBound = true;
    }

    /** 10024, posted when the adapter is bound: the scene's bars are built for the bound items. */
    @Override
    public boolean onMessage(android.os.Message msg) {
        if (msg.what == 10024) {
            invalidateControlBars();
            return true;
        }
        return super.onMessage(msg);
    }

    @Override
    public void onUnbindAdapter() {
        mIsBound = false;
    }

    /** Whether a changed data set is to be reloaded now (false: it waits). */
    public boolean requestReloadAdapter() {
        return mIsBound;
    }

    /** Shows the scene of this identity in the same host (removeCurrent: in place of those shown). */
    protected boolean gotoScene(Bundle arguments, String sceneIdentity, boolean removeCurrent) {
        return mSceneControl != null && mSceneControl.gotoScene(arguments, sceneIdentity, removeCurrent);
    }

    /**
     * Tells the host how much the scene has to show (empty: nothing), so that a host with an error
     * scene shows it instead.
     */
    protected void onHandleErrorReport(boolean isEmpty) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity instanceof ISceneErrorHost) {
            Bundle report = new Bundle();
            report.putInt("scene_error_report", isEmpty ? 0 : Math.max(1, mAdapter == null ? 1 : mAdapter.getCount()));
            ((ISceneErrorHost) activity).onReportSceneErrorCheck(sceneIdentity(), report);
        }
    }

    /** Shows the scene of this identity in the host that can (the tab host); closeSelf: this one goes. */
    protected void gotoFragment(Bundle bundle, String sceneIdentity, boolean closeSelf) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity instanceof ITabFragmentDisplayControl) {
            ((ITabFragmentDisplayControl) activity).gotoFragment(bundle, sceneIdentity, closeSelf);
        } else if (activity != null) {
            ActivityMainLocalTabHost.gotoFragment(activity, bundle, sceneIdentity, closeSelf);
        }
    }

    /** Opens the camera. */
    protected void onCamera() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        } catch (android.content.ActivityNotFoundException e) {
            com.htc.album.AlbumUtility.Log.w("SceneLocalBase2D", "[onCamera] no camera: " + e);
        }
    }

    /** Media output: the scene's item plays on the TV the DLNA service plays to now (none: nothing). */
    protected void onMediaOutput() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        String dmr = com.htc.album.TabPluginDLNA.DLNAHelper.getRunningDMR(activity);
        if (dmr != null && dmr.length() > 0) {
            onDMRSelected(dmr, null, 0);
        } else {
            com.htc.album.AlbumUtility.Log.w("SceneLocalBase2D", "[onMediaOutput] no renderer");
        }
    }

    /** The TV the scene plays to changed: the play-to-TV screen opens on the item at index of the scene's collection. */
    protected void onDMRChanged(String dmr, int index) {
        mSelectedDMR = dmr;
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null || dmr == null || !(mAdapter instanceof MediaListAdapter)) return;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        com.htc.opensense2.album.util.GalleryMedia image = adapter.getItem(index);
        if (image != null) doLaunchDMC(activity, dmr, image, adapter.getCollection());
    }

    /** Opens the play-to-TV screen on this item of the collection, for the renderer. */
    protected void doLaunchDMC(Activity activity, String renderer, com.htc.opensense2.album.util.GalleryMedia image, GalleryCollection collection) {
        com.htc.album.TabPluginDLNA.DLNAHelper.doLaunchLocalDMC(activity, renderer, image, collection, isForwardActivityResultToDMC(), null);
    }

    /** The last viewed item was shown: it is forgotten. */
    protected void onLastViewItemReset() {
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        if (intent != null) intent.removeExtra("last_viewed_photo_index");
    }

    /** Tells the app's other screens that the collections changed (covers ...): they reload. */
    protected void notifyReload(Activity activity) {
        sendNotify(activity, new Intent("com.htc.album.action.NOTIFY_RELOAD"));
    }

    /** Tells the app's other screens that a collection lost items (or is gone when it is empty). */
    protected void notifyCollectionItemRemoved(Activity activity, String collectionType, String collectionId) {
        sendNotify(activity, new Intent("com.htc.album.action.NOTIFY_COLLECTION_ITEM_REMOVED")
                .putExtra("collection_type", collectionType).putExtra("collection_id", collectionId));
    }

    /** Tells the app's other screens that an image was rotated (what their onImageRotated reads). */
    protected void notifyImageRotated(Activity activity, String path, int orientation, long sortBase) {
        sendNotify(activity, new Intent("com.htc.album.action.NOTIFY_IMAGE_ROTATED")
                .putExtra("key_notify_image_rotated_path", path)
                .putExtra("key_notify_image_rotated_orientation", orientation)
                .putExtra("key_notify_image_rotated_sort_base", sortBase));
    }

    /** A broadcast to this app alone, marked with its sender (key_local_broadcast_sender_id). */
    private static void sendNotify(Activity activity, Intent intent) {
        if (activity == null) return;
        intent.setPackage(activity.getPackageName());
        intent.putExtra("key_local_broadcast_sender_id", activity.hashCode());
        activity.sendBroadcast(intent);
    }

    /** As createFooterBarWithoutThreadCheck, on the main thread (posted there from another). */
    protected void createFooterBar(final int id, final boolean show) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            createFooterBarWithoutThreadCheck(id, show);
        } else {
            getHandler().post(new Runnable() {
                public void run() {
                    createFooterBarWithoutThreadCheck(id, show);
                }
            });
        }
    }

    /** Makes the footer bar now (if not yet) with its buttons; show: whether it shows. */
    protected void createFooterBarWithoutThreadCheck(int id, boolean show) {
        if (mFooterBar == null) {
            mFooterBar = onCreateFooterBar(id);
            if (mFooterBar == null) return;
            mFooterBar.setOnControlButtonClickListener(this);
        }
        onRefreshFooterBar(mFooterBar);
        mFooterBar.getRootView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void invalidateControlBarsWithoutThreadCheck() {
        invalidateControlBars();
    }

    /** The tab that shows the scene came to the front / went to the back. */
    public void onTabSendToForeground(Bundle bundle) {
        onSendToForeground(bundle);
    }

    public void onTabSendToBackground(Bundle bundle) {
        onSendToBackground(bundle);
    }

    /** The scene comes to the front: it follows its data and shows its bars. */
    public void onSendToForeground(Bundle bundle) {
        setForeground(true);
        if (mEnableInvalidateWhenShow) invalidateControlBars();
    }

    /** Whether the bars are built anew each time the scene comes to the front. */
    protected void setEnableInvalidateWhenShow(boolean enable) {
        mEnableInvalidateWhenShow = enable;
    }

    public void onSendToBackground(Bundle bundle) {
        setForeground(false);
        onStopRefreshAdapter();
    }

    /** The scene goes: it lets go of its adapter. */
    public void onLeaveScene() {
        if (mFooterContainer != null && mFooterContainer.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) mFooterContainer.getParent()).removeView(mFooterContainer);
        onStopRefreshAdapter();
        if (mAdapter != null) {
            onUnbindAdapter();
            onDestroyAdapter();
        }
    }

    /** The scene lets go of its adapter's data. */
    public void onDestroyAdapter() {
        if (mAdapter != null) mAdapter.release();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) mOldOrientation = newConfig.orientation;
    }

    /** The orientation the scene last laid out for. */
    protected int getOldOrientation() {
        return mOldOrientation;
    }

    public boolean onBroadcastMediaScanStarted(Context context, Intent intent) {
        return false;
    }

    public void onImageRotated(Bundle data) {
    }

    public void onCollectionItemsRemoved(Bundle data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle inState) {
    }

    public boolean onCreateFragmentDialog(int dialogId, Bundle args) {
        return false;
    }

    public boolean onDismissFragmentDialog(int dialogId) {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /** Whether the scene shows a loading indicator while its adapter loads. */
    public boolean enableProgressLoading() {
        return false;
    }

    /** The scene's drawing order among the host's layers (0: the usual). */
    public int getEnvironmentRenderOrder() {
        return 0;
    }

    /** Whether the footer bar shows when the scene enters. */
    public boolean onDefaultFooterBarOn() {
        return true;
    }

    /** The view the footer bar stands in (made with it, at the bottom of the scene control's view), or null. */
    protected ControlBarContainer getFooterContainer() {
        if (mFooterBar == null) return null;
        if (mFooterContainer == null) {
            View root = mFooterBar.getRootView();
            mFooterContainer = new ControlBarContainer(root.getContext());
            if (root.getParent() == null) mFooterContainer.addView(root);
        }
        android.view.ViewGroup control = mSceneControl == null ? null : mSceneControl.controlView();
        if (control != null && mFooterContainer.getParent() == null) control.addView(mFooterContainer, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        return mFooterContainer;
    }

    /** Whether the bars (action bar, footer) show. */
    protected boolean isControlBarShowing() {
        return mControlBarShowing;
    }

    protected void showControlBars() {
        showControlView(true);
    }

    protected void hideControlBars() {
        showControlView(false);
    }

    protected void toggleControlBarsVisibility() {
        showControlView(!mControlBarShowing);
    }

    /** Shows or hides the scene's bars. */
    protected void showControlView(boolean show) {
        mControlBarShowing = show;
        ISunnyActionBar bar = actionBar();
        if (bar != null) bar.setVisibility(show ? View.VISIBLE : View.GONE);
        View footer = getFooterContainer();
        if (footer != null) footer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public GalleryFooterBar onCreateFooterBar(int id) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        return activity == null ? null : GalleryFooterBar.makeFooter(activity);
    }

    /** Puts the scene's buttons on its footer bar. */
    public void onRefreshFooterBar(GalleryFooterBar footer) {
    }

    protected GalleryFooterBar<?> getFooterBar() {
        return mFooterBar;
    }

    /** Builds the scene's bars anew: its footer (made once) and the options menu. */
    protected void invalidateControlBars() {
        if (mSceneControl == null) return;
        if (requestFooterBar()) {
            if (mFooterBar == null) {
                mFooterBar = onCreateFooterBar(0);
                if (mFooterBar != null) mFooterBar.setOnControlButtonClickListener(this);
            }
            if (mFooterBar != null) onRefreshFooterBar(mFooterBar);
            getFooterContainer();
        }
        mSceneControl.invalidateOptionsMenu();
    }

    protected ISunnyActionBar actionBar() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        return activity == null ? null : SunnyActionBar.actionBar(activity);
    }

    /** The collections the fragment that shows the scene shares among its scenes, or null. */
    protected CollectionManager<? extends AlbumCollection> getFragmentCollectionManager() {
        Fragment fragment = mSceneControl == null ? null : mSceneControl.mfragmentReference();
        if (fragment instanceof FragmentCollectionManagerBase) return ((FragmentCollectionManagerBase) fragment).getCollectionManager();
        // an activity that shows its scenes itself shares its own
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        return activity instanceof com.htc.opensense2.widget.ActivityMainBase
                ? ((com.htc.opensense2.widget.ActivityMainBase) activity).getCollectionManager() : null;
    }

    /** The listener the adapter asks to refresh through when its data changed. */
    protected ObserverAdapter.OnRefreshAdapterListener getRefreshAdapterListener() {
        return new ObserverAdapter.OnRefreshAdapterListener() {
            @Override
            public void onRefreshAdapter(ObserverAdapter adapter) {
                onStartRefreshAdapter(0, false, 0);
            }
        };
    }

    /** Asks for a refresh of the adapter after delayMillis (force: whatever the scene's state). */
    protected void onStartRefreshAdapter(int reason, boolean force, int delayMillis) {
        onRemoveMessage(MSG_REFRESH_ADAPTER);
        onPostMessage(MSG_REFRESH_ADAPTER, Boolean.valueOf(force), delayMillis);
    }

    protected void onStopRefreshAdapter() {
        onRemoveMessage(MSG_REFRESH_ADAPTER);
    }

    /** Opens the media servers (DLNA) browser. */
    protected void launchDMS(Activity activity) {
        ActivityMainExpandBrowser.launchDMS(activity);
    }

    /** The media servers item a scene adds to its menu and leaves to its base opens the browser. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != com.htc.album.AlbumCommon.CommonLocalMenuID.LANDING_MEDIA_SERVER || mSceneControl == null) return super.onOptionsItemSelected(item);
        launchDMS(mSceneControl.activityReference());
        return true;
    }
}
