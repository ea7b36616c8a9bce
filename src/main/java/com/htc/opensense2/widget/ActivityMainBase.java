package com.htc.opensense2.widget;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * An activity that shows its scenes itself (no fragment): the caller's intent is checked
 * (checkCallerIntent; an invalid one finishes the activity), the scenes' container is put in the
 * layout host and onCreateScene starts the first scene. Scenes are made by sceneFactory and shown
 * by this activity as their control; storage connects and disconnects are handed to them.
 */
public abstract class ActivityMainBase extends ActivityConfigurationBase
        implements ISceneDisplayControl, SunnyContainerView.SceneFactory {

    protected SunnyContainerView mContentView = null;
    private int mLifeCycle = 0;
    private BroadcastReceiver mMediaReceiver = null;
    private CollectionManager<AlbumCollection> mCollectionManager = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /** Whether the caller's intent can be shown; false finishes the activity. */
    protected boolean checkCallerIntent(Intent intent) {
        return intent != null;
    }

    /** Starts the first scene; true when started. */
    public abstract boolean onCreateScene();

    /** Starts the first scene for this intent (null: the activity's). */
    public boolean onCreateScene(Intent intent) {
        if (intent != null) setIntent(intent);
        return onCreateScene();
    }

    /** The view the scenes' container is put in. */
    protected ViewGroup getLayoutHost() {
        return (ViewGroup) findViewById(R.id.mainview_root);
    }

    /** Whether storage connects and disconnects are listened for. */
    public boolean enableBroadcastReceiver() {
        return false;
    }

    public boolean onBroadcastMediaConnected(Context context, Intent intent) {
        return mContentView != null && mContentView.onBroadcastMediaConnected(context, intent);
    }

    public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
        return mContentView != null && mContentView.onBroadcastMediaDisconnected(context, intent);
    }

    public boolean enable3DScene() {
        return false;
    }

    /** Shows the window full screen (no system bars) or not. */
    public void fullscreenMode(boolean fullscreen) {
        WindowHelper.showFullscreen(this, fullscreen, !fullscreen);
    }

    /** Handles a message of the activity's queue; true when handled. */
    public boolean onMessage(Message msg) {
        return false;
    }

    /** The collections of the device's albums the scenes share, made on first use. */
    public CollectionManager<AlbumCollection> getCollectionManager() {
        if (mCollectionManager == null) {
            mCollectionManager = new CollectionManager<AlbumCollection>(new MediaManager(this), 0);
        }
        return mCollectionManager;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifeCycle = LIFECYCLE_CREATED;
        if (!checkCallerIntent(getIntent())) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.mainview_root);
        setContentView(root);
        mContentView = new SunnyContainerView(this);
        mContentView.setSceneFactory(new SunnyContainerView.SceneFactory() {
            @Override
            public ISunnyScene sceneFactory(String sceneIdentity) {
                ISunnyScene scene = ActivityMainBase.this.sceneFactory(sceneIdentity);
                if (scene instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) scene).attachSceneControl(ActivityMainBase.this);
                return scene;
            }
        });
        getLayoutHost().addView(mContentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (enableBroadcastReceiver()) {
            mMediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DeviceStorageManager.isStorageConnected(intent)) {
                        onBroadcastMediaConnected(context, intent);
                    } else if (DeviceStorageManager.isStorageDisconnected(intent)) {
                        onBroadcastMediaDisconnected(context, intent);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            DeviceStorageManager.addToMonitorMediaConnect(filter);
            DeviceStorageManager.addToMonitorMediaDisconnect(filter);
            filter.addDataScheme("file");
            registerReceiver(mMediaReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        onCreateScene();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifeCycle = LIFECYCLE_STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifeCycle = LIFECYCLE_RESUMED;
    }

    @Override
    protected void onPause() {
        mLifeCycle = LIFECYCLE_PAUSED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifeCycle = LIFECYCLE_STOPPED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifeCycle = LIFECYCLE_DESTROYED;
        if (mMediaReceiver != null) {
            unregisterReceiver(mMediaReceiver);
            mMediaReceiver = null;
        }
        if (mContentView != null) mContentView.removeAllScene();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ISunnyScene scene = getForegroundScene();
        if (scene instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) scene).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ISunnyScene scene = getForegroundScene();
        if (scene instanceof GalleryBaseScene && ((GalleryBaseScene<?, ?>) scene).onBackPressed()) return;
        if (!gotoPreviousScene()) super.onBackPressed();
    }

    /* ISceneDisplayControl: this activity shows the scenes itself. */

    @Override
    public Fragment mfragmentReference() {
        return null;
    }

    @Override
    public android.app.Activity activityReference() {
        return this;
    }

    @Override
    public ViewGroup controlView() {
        return mContentView;
    }

    @Override
    public int activityLifeCycle() {
        return mLifeCycle;
    }
}
