/*
 * Sets up what every visual search screen shares: the process-wide image loader, a non-cancelable
 * loading dialog and a hook for the action bar's custom container. A subclass that returns true
 * from shouldBindMediaService gets a MediaManager that onCreate connects, that is published in
 * mMediaManager only once its service connects, and that onDestroy disconnects. The protected
 * hooks do nothing here, so subclasses override only the ones they use.
 */
package com.htc.imagematch.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.mediamanager.MediaManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The visual search screens' base: the shared image loader, a loading dialog, the action bar's
 * custom container, and, for screens that ask for it, the media manager once its service is bound.
 */
public abstract class BaseActivity extends Activity {

    protected ImageLoader mImageLoader;
    protected ProgressDialog mLoadingDialog;
    /** Set once the media manager service has connected; null before. */
    protected MediaManager mMediaManager;
    private MediaManager mPendingMediaManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ImageLoader.getInstance();
        // ImageLoader is a singleton, so only the first screen to start configures it and later
        // screens reuse that setup.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext()).build());
        }
        mLoadingDialog = new ProgressDialog(this);
        // The user cannot dismiss the dialog, so it stays up until code dismisses it; onDestroy
        // dismisses it at the latest.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setMessage(getString(com.htc.visual_search.R.string.msg_please_wait));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            setupActionBarContainer(new ActionBarExt(this, actionBar).getCustomContainer());
        }

        if (shouldBindMediaService()) {
            final MediaManager mediaManager = new MediaManager(this);
            // Held apart from mMediaManager so that onDestroy can disconnect it even when the
            // service never connected.
            mPendingMediaManager = mediaManager;
            mediaManager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
                @Override
                public void onServiceConnected() {
                    // A connection that arrives after destroy is dropped, so the hook never runs
                    // on a dead screen and mMediaManager stays null.
                    if (isDestroyed()) return;
                    mMediaManager = mediaManager;
                    onMediaServiceConnected();
                }

                @Override
                public void onServiceDisconnected() {
                    mMediaManager = null;
                }

                @Override
                public void onServiceConnectionError(String errorReason) {
                    mMediaManager = null;
                }
            });
            mediaManager.connect();
        }
    }

    @Override
    protected void onDestroy() {
        // The pre-disconnect hook runs only if the service had connected, and it runs before the
        // manager is disconnected below.
        if (mMediaManager != null) {
            onMediaServicePreDisconnect();
            mMediaManager = null;
        }
        if (mPendingMediaManager != null) {
            mPendingMediaManager.disConnect();
            mPendingMediaManager = null;
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called only when the activity has an action bar.
     */
    protected void setupActionBarContainer(ActionBarContainer actionBarContainer) {
    }

    protected boolean shouldBindMediaService() {
        return false;
    }

    protected boolean isMediaServiceConnected() {
        return mMediaManager != null;
    }

    protected void onMediaServiceConnected() {
    }

    protected void onMediaServicePreDisconnect() {
    }

    public void showLoadingDialog() {
        mLoadingDialog.show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
