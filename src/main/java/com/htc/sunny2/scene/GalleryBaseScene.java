package com.htc.sunny2.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

/**
 * Base of the gallery's scenes: a main view, the adapter that feeds it, the control (fragment)
 * that shows the scene, and a message queue on the UI thread that onMessage handles.
 */
public abstract class GalleryBaseScene<VIEW, ADAPTER extends SceneAdapter> implements ISunnyScene {
    protected ISceneDisplayControl mSceneControl = null;
    protected VIEW mMainView = null;
    protected ADAPTER mAdapter = null;
    /** What the scene shows (the bundle it was entered with). */
    protected Bundle mSceneBundle = null;
    private boolean mForeground = false;
    /** Whether the bars show (null: as defaultControlBarOn says). */
    private Boolean mControlBarShowing = null;
    /** The scene leaves without its transition animation. */
    private boolean mTransitionAnimationDisabled = false;
    private int mOldOrientation = android.content.res.Configuration.ORIENTATION_UNDEFINED;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /** The control that shows this scene; set when the scene is created for it. */
    public void attachSceneControl(ISceneDisplayControl control) {
        mSceneControl = control;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /** Handles a message of the scene's queue; true when handled. */
    public boolean onMessage(Message msg) {
        return false;
    }

    protected void onPostMessage(int what, Object obj, long delayMillis) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, obj), delayMillis);
    }

    protected void onPostMessage(int what) {
        onPostMessage(what, null, 0);
    }

    protected void onPostMessage(int what, long delayMillis) {
        onPostMessage(what, null, delayMillis);
    }

    protected void onRemoveMessage(int what) {
        mHandler.removeMessages(what);
    }

    /** The scene is (no longer) the one in front. */
    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    /** In front and shown by a resumed host: safe to update what the user sees. */
    protected boolean isSecureSendToForeground() {
        ISceneDisplayControl control = mSceneControl;
        return mForeground && control != null && control.activityLifeCycle() == ISceneDisplayControl.LIFECYCLE_RESUMED;
    }

    /** The data of the scene changed outside (reason: bit flags of the sender; extra: its details). */
    public void onNotifyReload(int reason, Bundle extra) {
    }

    /** The adapter is (no longer) loading its data. */
    public void onNotifyUpdating(boolean bIsLoading) {
    }

    /** The adapter has loaded all its data. */
    public void onNotifyUpdateComplete() {
    }

    /** The item at this index of the adapter changed (e.g. its image arrived). */
    public void notifyDataChangedAt(int nIndex) {
    }

    /** The scene's main view (null: none). */
    public VIEW onCreateScene() {
        return null;
    }

    /** Makes the main view (kept as the scene's) when the container starts the scene. */
    @Override
    public android.view.View onCreateSceneView() {
        mMainView = onCreateScene();
        return mMainView instanceof android.view.View ? (android.view.View) mMainView : null;
    }

    /** The scene is entered with what it shows; it makes its adapter. */
    @Override
    public void onEnterScene(Bundle sceneBundle) {
        mSceneBundle = sceneBundle;
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity != null) mOldOrientation = activity.getResources().getConfiguration().orientation;
        onNewAdapter(sceneBundle);
    }

    /** Makes the scene's adapter (and hands it to the control: setNewAdapter). */
    public void onNewAdapter(Bundle sceneBundle) {
    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        setForeground(true);
    }

    public void onSendToBackground(Bundle bundle) {
        setForeground(false);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyScene() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onBroadcastReceive(Context context, Intent intent) {
        return false;
    }

    public boolean onBroadcastMediaConnected(Context context, Intent intent) {
        return false;
    }

    public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
        return false;
    }

    /** Brings the last viewed item on screen. */
    protected void onLastViewItemSync() {
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        int index = intent == null ? -1 : intent.getIntExtra("last_viewed_photo_index", -1);
        if (index >= 0 && mMainView instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) mMainView).setSelection(index);
        }
    }

    /** Whether the scene's items can be played to a TV (DLNA). */
    public boolean supportDLNA() {
        return false;
    }

    /** The index of the item a TV (DLNA renderer) is to play. */
    protected int getDLNAOutputIndex() {
        return 0;
    }

    /** Whether the TV player's result comes back to the scene's host. */
    protected boolean isForwardActivityResultToDMC() {
        return false;
    }

    /** The TV (DLNA renderer) to play to changed: it plays the item of getDLNAOutputIndex. */
    protected void onDMRChanged(String dmr) {
        onDMRChanged(dmr, getDLNAOutputIndex());
    }

    /** The TV to play to changed (index: of the item to play). */
    protected void onDMRChanged(String dmr, int index) {
    }

    /** A menu (bubble) of the scene opened / closed. */
    public void onBubblePopped() {
    }

    public void onBubbleDismissed() {
    }

    /** Whether the bars show when the scene enters. */
    protected boolean defaultControlBarOn() {
        return false;
    }

    /** Whether the bars (action bar) show. */
    protected boolean isControlBarShowing() {
        return mControlBarShowing == null ? defaultControlBarOn() : mControlBarShowing.booleanValue();
    }

    protected void hideControlBars() {
        if (shouldHideControlViewWhileHidingControlBars()) showControlView(false);
    }

    protected void toggleControlBarsVisibility() {
        showControlView(!isControlBarShowing());
    }

    /** Shows or hides the scene's bars. */
    protected void showControlView(boolean show) {
        mControlBarShowing = Boolean.valueOf(show);
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        ISunnyActionBar bar = activity == null ? null : SunnyActionBar.actionBar(activity);
        if (bar != null) bar.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /** The scene is to leave without (or again with) its transition animation. */
    protected void onDisableTransitionAnimation(boolean disable) {
        mTransitionAnimationDisabled = disable;
    }

    public boolean isTransitionAnimationDisabled() {
        return mTransitionAnimationDisabled;
    }

    /** The main view is laid out for the new configuration; then it is the scene's old one. */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (newConfig == null) return;
        if (mMainView != null) onConfigMainViewLayout(newConfig);
        mOldOrientation = newConfig.orientation;
    }

    /** Lays the main view out for the new configuration (getOldOrientation: the one before). */
    protected void onConfigMainViewLayout(android.content.res.Configuration newConfig) {
    }

    /** The orientation the scene last laid out for. */
    protected int getOldOrientation() {
        return mOldOrientation;
    }

    /** The identity of the scene's kind of adapter. */
    public String adapterIdentity() {
        return null;
    }

    /** The item last viewed (in another screen) comes with data: the caller's intent keeps it. */
    protected void onLastViewItemSyncIntent(Intent data, Intent callerIntent) {
        if (data != null && callerIntent != null && data.hasExtra("last_viewed_photo_index")) {
            callerIntent.putExtra("last_viewed_photo_index", data.getIntExtra("last_viewed_photo_index", -1));
        }
    }

    protected void onLastViewItemSyncIntent(int index, Intent callerIntent) {
        if (callerIntent != null) callerIntent.putExtra("last_viewed_photo_index", index);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** True: the scene handled the action bar's back itself. */
    public boolean onActionBackPressedOverride() {
        return false;
    }

    public boolean onEnableActionBarBackButton() {
        return false;
    }

    public String onUpdateActionBarTitle() {
        return null;
    }

    public String onUpdateActionBarSecondaryTitle() {
        return null;
    }

    /** The animations the scene plays entering and leaving (null: none). */
    public ISceneAnimation onCreateSceneAnimation() {
        return null;
    }

    /** The values an animation of this state starts from (null: none). */
    public Bundle onCreateAnimation(int animState) {
        return null;
    }

    /** Whether the scene shows a footer bar. */
    public boolean requestFooterBar() {
        return false;
    }

    /** The scene's footer bar (null: none). */
    public GalleryFooterBar onCreateFooterBar(int id) {
        return null;
    }

    /** A button of the scene's bars (or an item of its bubble) was clicked. */
    public void onControlButtonClick(ControlButton<?> button) {
    }

    /** Builds the scene's bars anew: the options menu. */
    protected void invalidateControlBars() {
        if (mSceneControl != null) mSceneControl.invalidateOptionsMenu();
    }

    /** Prepares the animation of this state; true when the scene plays one. */
    public boolean onPrepareAnimation(int animState) {
        return false;
    }

    public void onAnimationEnd(int animState) {
    }

    /** The item now shown is the last viewed one: the host's intent keeps it for the screen that opened it. */
    protected void onLastViewItemUpdate() {
        onLastViewItemSyncIntent(getDLNAOutputIndex(), mSceneControl == null ? null : mSceneControl.activityIntent());
    }

    /** A TV (DLNA renderer) was picked to play to (filterType: its kind). */
    public void onDMRSelected(String rendererID, String rendererName, int filterType) {
    }

    /** Whether hiding the bars hides the scene's control view too. */
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        return true;
    }

    /** The adapter's data changed. */
    public void notifyDataSetChanged() {
    }

    /** The adapter's data is no longer valid (its items moved or went). */
    public void notifyDataSetInvalidated() {
    }
}
