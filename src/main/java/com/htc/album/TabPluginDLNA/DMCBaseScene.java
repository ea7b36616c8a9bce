package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.medialinkhd.CookieException;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAControllerStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.scene.GalleryBaseScene;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

/**
 * Base of the play-to-TV (DMC) scenes: a full-screen film of the items, each shown item played on
 * the renderer ("Render" of the caller) through the DLNA service. What the scene needs to come back
 * (onLoadData / onSaveData) is kept in its preferences; back goes to getBackIntent's browser.
 */
public abstract class DMCBaseScene<ADAPTER extends SceneAdapter> extends GalleryBaseScene<FullFilmView, ADAPTER> {
    private static final String TAG = "DMCBaseScene";
    private static final String PREF_NAME = "dmc_scene";

    protected HtcDLNAServiceManager mDLNAManager = null;
    protected String mRendererID = null;
    /** The index the renderer plays now (-1: none yet). */
    protected long mPlayingIndex = -1;
    protected boolean mFromGallery = false;
    /** The caller's extras the scene goes back with. */
    protected Bundle mDMCExtras = new Bundle();
    private boolean mRendererConnected = false;
    private boolean mSendToBackground = false;
    private ControlBarContainer mFooterContainer = null;

    private final HtcDLNAControllerStatusListener mControllerListener = new HtcDLNAControllerStatusListener() {
        public void onPlayStateChanged(int state) {
        }

        public void onUpdatePosition(int position) {
        }

        public void onItemDetailsUpdated(long index, DLNAContentItemDetails details) {
            onPostMessage(MSG_PLAY_INDEX_CHANGED, Long.valueOf(index), 0);
        }

        public void onError(String rendererId, int errorId, String errorMessage) {
            Log.w(TAG, "[onError] " + rendererId + ": " + errorId + " " + errorMessage);
        }
    };

    private static final int MSG_PLAY_INDEX_CHANGED = 20401;
    private static final int MSG_RENDERER_CONNECTED = 20402;

    public DMCBaseScene(Context context) {
    }

    /** The action that starts this scene (its host keeps it for a restart). */
    protected abstract String getLaunchAction();

    /** The browser the scene goes back to (null: none). */
    protected abstract Intent getBackIntent();

    protected abstract ADAPTER createAdapter(Bundle bundle);

    @Override
    public boolean enableFullScreen() {
        return true;
    }

    @Override
    protected boolean defaultControlBarOn() {
        return true;
    }

    /** The values the film view's preparator starts with. */
    protected Bundle getFullFilmViewExtras() {
        Bundle inValue = new Bundle();
        inValue.putInt("TEXTURE_MAX_COUNT", 7);
        inValue.putInt("FULL_FILM_FLAG", 1);
        return inValue;
    }

    @Override
    public FullFilmView onCreateScene() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return null;
        Context context = activity.getApplicationContext();
        FullFilmView view = new FullFilmView(context, mSceneControl.sunnyContext(),
                new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext()));
        ImageGetterPreparatorImpl preparator = new ImageGetterPreparatorImpl(context);
        preparator.init(context, mSceneControl.sunnyContext(), getFullFilmViewExtras());
        preparator.setUpdateListener(view);
        view.setPreparation(preparator);
        view.setOnScrollListener(new FullFilmView.OnScrollListener() {
            public void onScrollStateChanged(FullFilmView v, int scrollState) {
                onPostMessage(20303, Integer.valueOf(scrollState), 0);
            }

            public void onScroll(FullFilmView v, int index) {
            }
        });
        view.setOnItemClickListener(new FullFilmView.OnItemClickListener() {
            public void onItemClick(com.htc.sunny2.view.SView parent, int position) {
                doSimulateScreenTouched(position, false);
            }
        });
        return view;
    }

    /** Reads the caller (or, not from the gallery, what onSaveData kept), makes the adapter and loads it. */
    @Override
    public void onNewAdapter(Bundle sceneBundle) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        if (activity == null || intent == null) return;
        mFromGallery = intent.getBooleanExtra("from_gallery", false);
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (mFromGallery && intent.getExtras() != null) mDMCExtras.putAll(intent.getExtras());
        mRendererID = intent.getStringExtra("Render");
        if (mRendererID == null && !mFromGallery) mRendererID = pref.getString("Render", null);
        onLoadData(intent, pref, mFromGallery);
        Bundle bundle = new Bundle(mDMCExtras);
        if (sceneBundle != null) bundle.putAll(sceneBundle);
        ADAPTER adapter = createAdapter(bundle);
        if (adapter == null) return;
        mAdapter = adapter;
        if (adapter instanceof AdapterDlnaMediumItem) ((AdapterDlnaMediumItem) adapter).addSceneDataChangeNotify(this);
        adapter.load();
        mSceneControl.setNewAdapter(this, adapter);
    }

    /** What the scene reads when it starts (pref: what onSaveData kept, for a start not from the gallery). */
    protected void onLoadData(Intent intent, SharedPreferences pref, boolean fromGallery) {
    }

    /** Keeps what a later start (not from the gallery) needs. */
    protected void onSaveData(SharedPreferences.Editor editor) {
        editor.putString("Render", mRendererID);
    }

    private void saveData() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null) return;
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        onSaveData(editor);
        editor.apply();
    }

    /** The film shows the adapter's items from the one to start at. */
    @Override
    public void onBindAdapter() {
        if (mMainView != null && mAdapter != null) mMainView.setMediaListIHT(mAdapter, getStartIndex());
    }

    /** The item the film starts at (and the renderer plays first): a server's medium of the caller's content_id. */
    protected int getStartIndex() {
        Intent intent = mSceneControl == null ? null : mSceneControl.activityIntent();
        String contentId = intent == null ? null : intent.getStringExtra("content_id");
        if (contentId != null && mAdapter instanceof AdapterDlnaMediumItem) {
            return Math.max(0, ((AdapterDlnaMediumItem) mAdapter).getItemIndex(contentId));
        }
        return 0;
    }

    /** A server's media arrived: the film shows them and the renderer plays. */
    @Override
    public void onNotifyUpdateComplete() {
        onBindAdapter();
        requestPlay();
    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);
        mSendToBackground = false;
        if (mDLNAManager == null) connectDLNAService();
    }

    @Override
    public void onSendToBackground(Bundle bundle) {
        mSendToBackground = true;
        saveData();
        super.onSendToBackground(bundle);
    }

    /** The scene has gone to the background (it handles no more messages). */
    protected boolean isSecureSendToBackground() {
        return mSendToBackground;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMainView != null) mMainView.resumePreparator(true);
    }

    @Override
    public void onPause() {
        if (mMainView != null) mMainView.resumePreparator(false);
        saveData();
        super.onPause();
    }

    @Override
    public void onLeaveScene() {
        disconnectDLNAService();
        if (mDLNAManager != null) mDLNAManager.release();
        mDLNAManager = null;
    }

    /** Binds the DLNA service; once it is there the renderer is set and onRendererConnected plays. */
    protected void connectDLNAService() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        if (activity == null || mRendererID == null) return;
        try {
            if (mDLNAManager == null) mDLNAManager = new HtcDLNAServiceManager(activity.getApplicationContext(), android.os.Process.myPid(), 1);
        } catch (CookieException e) {
            Log.w(TAG, "[connectDLNAService] " + e);
            return;
        }
        mDLNAManager.setDLNAServiceStatusListener(new HtcDLNAServiceManager.DLNAServiceStatusListener() {
            public void onServiceConnected() {
                onPostMessage(MSG_RENDERER_CONNECTED, null, 0);
            }

            public void onServiceDisconnected() {
                mRendererConnected = false;
            }
        });
        mDLNAManager.setControllerStatusListener(mControllerListener);
        mDLNAManager.connect();
    }

    protected void disconnectDLNAService() {
        mRendererConnected = false;
        if (mDLNAManager != null) mDLNAManager.disconnect();
    }

    /** The renderer is set: the shown item plays on it. */
    public void onRendererConnected(String uuid) {
        mRendererConnected = true;
        requestPlay();
    }

    /** Plays the item shown now on the renderer (the play list starts there). */
    protected void requestPlay() {
        if (!mRendererConnected || mMainView == null || mAdapter == null || mAdapter.getCount() == 0) return;
        int index = mMainView.getSelectedItemPosition();
        setDataSource(index);
        playItemAt(index);
    }

    /** Hands the renderer its play list, starting at this index. */
    protected void setDataSource(int startIndex) {
    }

    /** The renderer plays the item at this index. */
    protected void playItemAt(int index) {
        if (mDLNAManager != null && mDLNAManager.play((long) index) == -1000) mPlayingIndex = index;
    }

    /** The renderer plays another item now: the film follows it. */
    protected void onPlayIndexChanged(long newIndex) {
        mPlayingIndex = newIndex;
        if (mMainView != null && newIndex >= 0) mMainView.setSelection((int) newIndex);
    }

    /** The film was scrolled: a stop on another item plays that one. */
    protected void onScrollStateChanged(int scrollState) {
        if (scrollState == 0) {
            if (mMainView != null && mMainView.getSelectedItemPosition() != mPlayingIndex) requestPlay();
        } else {
            onScrollStateScroll();
        }
    }

    /** The film is moving: the bars go. */
    protected void onScrollStateScroll() {
        hideControlBars();
    }

    /** A tap on the film (or its key) shows or hides the bars. */
    protected void doSimulateScreenTouched(int position, boolean bInvokeByIME) {
        toggleControlBarsVisibility();
    }

    /** Shows the details of the item shown. */
    protected void onRequestDetails() {
    }

    /** The view at the bottom of the scene's control view that bars and buttons stand in. */
    protected ControlBarContainer getFooterContainer() {
        if (mFooterContainer == null && mSceneControl != null && mSceneControl.controlView() != null) {
            mFooterContainer = new ControlBarContainer(mSceneControl.activityReference());
            mSceneControl.controlView().addView(mFooterContainer, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM));
        }
        return mFooterContainer;
    }

    @Override
    public boolean onMessage(Message msg) {
        switch (msg.what) {
            case 20303:
                onScrollStateChanged(msg.obj instanceof Integer ? (Integer) msg.obj : 0);
                return true;
            case MSG_PLAY_INDEX_CHANGED:
                onPlayIndexChanged((Long) msg.obj);
                return true;
            case MSG_RENDERER_CONNECTED:
                if (mDLNAManager != null && mDLNAManager.setRenderer(mRendererID, null) == -1000) onRendererConnected(mRendererID);
                return true;
            default:
                return super.onMessage(msg);
        }
    }

    /** Back: to the browser getBackIntent names; the scene's screen closes. */
    @Override
    public boolean onBackPressed() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        Intent intent = getBackIntent();
        if (activity == null) return false;
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "[onBackPressed] " + e);
            }
        }
        activity.finish();
        return true;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        return onBackPressed();
    }
}
