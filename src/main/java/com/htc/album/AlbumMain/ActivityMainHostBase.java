package com.htc.album.AlbumMain;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalBase2D;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * Base of the gallery's host activities: one fragment (made by fragmentFactory for the intent's
 * "goto_scene") in a content area under the action bar. Results of activities it started go to
 * onActivityResultExt first, then to the fragment.
 */
public abstract class ActivityMainHostBase extends ActivityConfigurationBase implements ITabFragmentDisplayControl {
    private static final String LOG_TAG = "ActivityMainHostBase";
    private static final String FRAGMENT_TAG = "host_fragment";

    protected SunnyActionBar mActionBar = null;
    /** The root: what subclasses add above the content (e.g. a tab bar) goes here first. */
    protected LinearLayout mRootView = null;
    private FrameLayout mContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = new LinearLayout(this);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        onCreateHeader(mRootView);
        mContainer = new FrameLayout(this);
        mContainer.setId(View.generateViewId());
        mRootView.addView(mContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(mRootView);
        if (enableRegisterReloadListener()) registerReceiver(mReloadReceiver, new IntentFilter(ACTION_NOTIFY_RELOAD), RECEIVER_NOT_EXPORTED);
        if (enableRegisterImageRotatedListener()) registerReceiver(mImageRotatedReceiver, new IntentFilter(ACTION_NOTIFY_IMAGE_ROTATED), RECEIVER_NOT_EXPORTED);
        initActionBar();
        updateActionBar();

        Intent intent = getIntent();
        String scene = (intent == null) ? null : intent.getStringExtra("goto_scene");
        Fragment fragment = fragmentFactory(scene);
        if (fragment != null) {
            replaceFragment(fragment);
        } else {
            Log.w(LOG_TAG, "[onCreate] no fragment for " + scene);
        }
    }

    /** Views shown above the content area; none by default. */
    protected void onCreateHeader(LinearLayout root) {
    }

    /** The fragment that shows the scene of this identity (null: none). */
    public abstract Fragment fragmentFactory(String sceneIdentify);

    /** Arguments handed to each fragment this host makes: by default the extras of the host's intent (what the caller handed the scene). */
    public Bundle createFragmentBundle() {
        return getIntent() == null ? null : getIntent().getExtras();
    }

    /** Shows the fragment in the content area in place of the current one. */
    public void replaceFragment(Fragment fragment) {
        if (fragment == null || isFinishing()) return;
        if (fragment.getArguments() == null) {
            Bundle args = createFragmentBundle();
            if (args != null) fragment.setArguments(args);
        }
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(mContainer.getId(), fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /** The fragment in the content area now. */
    public Fragment currentFragment() {
        return getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /** Not a tab host: null (see ActivityMainTabHost). */
    @Override
    public Fragment tabFragmentReference() {
        return null;
    }

    /** Shows the scene in this host. */
    @Override
    public void gotoFragment(Bundle bundle, String szSceneIdentity, boolean bCloseSelf) {
        Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra("goto_scene", szSceneIdentity);
            if (bundle != null) intent.putExtras(bundle);
        }
        replaceFragment(fragmentFactory(szSceneIdentity));
    }

    /** Tells the app's screens, this one too, to reload: NOTIFY_RELOAD with the sender's extras (key_local_broadcast_sender_id). */
    public void onNotifyReload(int reason, Bundle extras) {
        Intent intent = new Intent(ACTION_NOTIFY_RELOAD).setPackage(getPackageName());
        if (extras != null) intent.putExtras(extras);
        sendBroadcast(intent);
    }

    public static final String ACTION_NOTIFY_RELOAD = "com.htc.album.action.NOTIFY_RELOAD";

    /** NOTIFY_RELOAD (for a host that asks, enableRegisterReloadListener) goes to the scene in front, as a local broadcast (reason 1) with its sender (2). */
    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ISunnyScene scene = foregroundScene();
            if (scene instanceof GalleryBaseScene) ((GalleryBaseScene<?, ?>) scene).onNotifyReload(1 | 2, intent.getExtras());
        }
    };

    public static final String ACTION_NOTIFY_IMAGE_ROTATED = "com.htc.album.action.NOTIFY_IMAGE_ROTATED";

    /** NOTIFY_IMAGE_ROTATED (for a host that asks, enableRegisterImageRotatedListener) goes to the scene in front (onImageRotated). */
    private final BroadcastReceiver mImageRotatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ISunnyScene scene = foregroundScene();
            if (scene instanceof SceneLocalBase2D) ((SceneLocalBase2D<?, ?>) scene).onImageRotated(intent.getExtras());
        }
    };

    private ISunnyScene foregroundScene() {
        Fragment fragment = currentFragment();
        return fragment instanceof ISceneDisplayControl ? ((ISceneDisplayControl) fragment).getForegroundScene() : null;
    }

    @Override
    protected void onDestroy() {
        if (enableRegisterReloadListener()) unregisterReceiver(mReloadReceiver);
        if (enableRegisterImageRotatedListener()) unregisterReceiver(mImageRotatedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!onActivityResultExt(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Fragment fragment = currentFragment();
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** true when the result was handled here; nothing is by default. */
    protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // In the background at this level the host's content is dropped; it is made again on return.
        if (level >= getTrimMemoryLevel() && !isFinishing()) {
            Fragment fragment = currentFragment();
            if (fragment != null) {
                getFragmentManager().beginTransaction().detach(fragment).commitAllowingStateLoss();
                mDetachedOnTrim = true;
            }
        }
    }

    private boolean mDetachedOnTrim = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (mDetachedOnTrim) {
            mDetachedOnTrim = false;
            Fragment fragment = currentFragment();
            if (fragment != null) getFragmentManager().beginTransaction().attach(fragment).commitAllowingStateLoss();
        }
    }

    protected int getTrimMemoryLevel() {
        return TRIM_MEMORY_COMPLETE;
    }

    @Override
    public ISunnyActionBar actionBar() {
        return mActionBar;
    }

    @Override
    public ISunnyActionBar initActionBar() {
        if (mActionBar != null) return mActionBar;
        ActionBar sysBar = getActionBar();
        if (sysBar != null) {
            mActionBar = new SunnyActionBar(this, sysBar);
            mActionBar.setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionBarBackPressed();
                }
            });
        }
        return mActionBar;
    }

    @Override
    public void onActionBarBackPressed() {
        onBackPressed();
    }

    /** Puts the host's title and back-up button on the action bar when the host asks for it. */
    public void updateActionBar() {
        if (mActionBar == null || !onEnableActionBarUpdate()) return;
        mActionBar.setBackUpEnabled(onEnableActionBarBackButton());
        String title = onUpdateActionBarTitle();
        mActionBar.setPrimaryText(title != null ? title : String.valueOf(getTitle()));
        mActionBar.setSecondaryText(onUpdateActionBarSecondaryTitle());
    }

    /** Shows the window full screen (no system bars) or not. */
    public void fullscreenMode(boolean bFullscreen) {
        com.htc.sunny2.frameworks.utils.WindowHelper.showFullscreen(this, bFullscreen, !bFullscreen);
    }

    /** Listeners a subclass asks for: file operations, reloads, image rotations. */
    protected boolean requestRegisterFileOperationListener() {
        return false;
    }

    protected boolean enableRegisterReloadListener() {
        return false;
    }

    protected boolean enableRegisterImageRotatedListener() {
        return false;
    }
}
