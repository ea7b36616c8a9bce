/*
 * Base scene for browsing a DLNA server's items, generic in the main view type and bound to
 * AdapterDlnaMediumItem. onMessage sends scroll-state messages to the subclass's
 * onScrollStateChanged, communication errors to a dialog flow and everything else to the base
 * scene. It drops all messages once the scene control is gone or the life cycle reads 7. It lazily
 * creates a progress dialog and a footer bar container and shows or hides them. Activity results
 * either change the renderer, which launches the DMC with this scene's server info and adapter, or
 * restore the grid's scroll position.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.scene.GalleryBaseScene;
import com.htc.sunny2.widget2d.gridview.GridView2D;

abstract public class SceneDlnaMediaItem<VIEW> extends GalleryBaseScene<VIEW, AdapterDlnaMediumItem> {
    private static final String LOG_TAG = SceneDlnaMediaItem.class.getSimpleName();

    /**
     * Passed to DLNAHelper.launchMediaServerDMC when the renderer changes.
     */
    protected DLNAServerInfo mServerInfo = null;
    /**
     * Title and reason are set in onErrorCommunication just before showDialogErrorCommunication
     * reads them, and stay empty until then.
     */
    protected String mErrorTitle = "";
    protected String mErrorReason = "";
    /**
     * Created on the first request to show, then reused for later shows and dismissals.
     */
    private HtcProgressDialog mProgressLoad = null;
    protected boolean mFromGallery = false;
    /**
     * Built at most once by createFooterBar; showControlView and createFooterBar toggle its
     * visibility.
     */
    private ControlBarContainer mFooterContainer = null;
    /** Told when a connected TV is ready to play (the fragment's listener). */
    protected HtcTvDisplayHelper.HtcTvDisplayListener mTVDisplayListener = null;

    /**
     * Called with the state carried by message 20303, from the grid's scroll listener or
     * sendIDLEScrollState.
     */
    protected abstract void onScrollStateChanged(int scrollState);
    
	@Override
    public boolean onMessage(Message msg) {
		// 7: activity life cycle is destroyed
		if(mSceneControl == null || 7 == mSceneControl.activityLifeCycle()) {
			return false;
		}

		// Handled cases return false; only the default branch returns the base scene's result.
		boolean bResult = false;
        switch (msg.what) {
            case 20303:
            {
                // The state arrives as an Integer in msg.obj.
                int nScrollState = (Integer)msg.obj;
                onScrollStateChanged(nScrollState);
                break;
            }
            case 20122:
                onServerRemoved(msg);
                break;
            case 10087:
                Log.w(LOG_TAG, "[HTCAlbum][SceneDlnaMediaItem][onMessage]...");
                onErrorCommunication(msg);
                break;
            default:
                bResult = super.onMessage(msg);
                break;
        }
        return bResult;
	}

    /** Entered with what it shows: the adapter onNewAdapter made goes to the control, which binds it. */
    @Override
    public void onEnterScene(Bundle sceneBundle) {
        super.onEnterScene(sceneBundle);
        if (mAdapter != null && mSceneControl != null) mSceneControl.setNewAdapter(this, mAdapter);
    }

    /** Makes the footer bar once (at the bottom of the control view, in its container); show: whether it shows. */
    protected void createFooterBar(int id, boolean show) {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        ViewGroup parent = mSceneControl == null ? null : mSceneControl.controlView();
        // Needs an activity, the control view and requestFooterBar(); if onCreateFooterBar gives
        // null the container stays null, so a later call tries again.
        if (mFooterContainer == null && activity != null && parent != null && requestFooterBar()) {
            GalleryFooterBar<?> footer = onCreateFooterBar(id);
            if (footer != null) {
                footer.setOnControlButtonClickListener(new ControlButton.OnControlButtonClickListener() {
                    @Override
                    public void onControlButtonClick(ControlButton<?> button) {
                        SceneDlnaMediaItem.this.onControlButtonClick(button);
                    }
                });
                mFooterContainer = new ControlBarContainer(activity);
                mFooterContainer.addView(footer.getRootView());
                parent.addView(mFooterContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
        }
        // Visibility is applied on every call, including the one that built the container.
        if (mFooterContainer != null) mFooterContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The view the footer bar stands in, or null. */
    protected ControlBarContainer getFooterContainer() {
        return mFooterContainer;
    }

    @Override
    protected void showControlView(boolean show) {
        super.showControlView(show);
        // The footer follows the control view's visibility.
        if (mFooterContainer != null) mFooterContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Media output: the item plays on the TV the DLNA service plays to now. */
    protected void onMediaOutput() {
        Activity activity = mSceneControl == null ? null : mSceneControl.activityReference();
        String dmr = DLNAHelper.getRunningDMR(activity);
        // A null or empty renderer id means nothing is sent to output.
        if (dmr != null && dmr.length() > 0) {
            onDMRSelected(dmr, null, 0);
        } else {
            Log.w(LOG_TAG, "[onMediaOutput] no renderer");
        }
    }

	/**
	 * Removing the pending 20303 first keeps one idle message queued, so repeated calls restart
	 * the delay: calls at 0 ms and 500 ms, each with 2000 ms, leave one message due at about 2500
	 * ms.
	 */
	protected void sendIDLEScrollState(int nDelayMillis) {
		if ( Constants.DEBUG )
			Log.d2(LOG_TAG, "[", LOG_TAG, "][sendIDLEScrollState] remove msg and resent ", "delayMillis = ", nDelayMillis);
	    onRemoveMessage(20303);
		onPostMessage(20303, AbsListView.OnScrollListener.SCROLL_STATE_IDLE, nDelayMillis);
	}
	
	/**
	 * Does nothing without a scene control or activity; hiding when no dialog exists, or it is
	 * already hidden, does nothing.
	 */
	public void enablePageProgressLoading( boolean bShow ) {
	    if (mSceneControl != null) 
	    {
	        Activity activity = mSceneControl.activityReference();
	    	if (activity != null) 
	    	{
		        if( bShow )
		        {
		        	if( mProgressLoad == null )
		        	{
				        mProgressLoad = new HtcProgressDialog(activity);
						mProgressLoad.setMessage(activity.getResources().getString(R.string.dlna_loading_content));
		        	}
		            if( !mProgressLoad.isShowing() )
		            {
		            	mProgressLoad.show();
		            }
		        }
		        else 
		        {
		            if( mProgressLoad != null && mProgressLoad.isShowing() )
		            {
		            	mProgressLoad.dismiss();
		            }
		        }
	        }
        }
	}
	
	protected void onErrorCommunication( Message msg ) {
		if (msg != null) {
			// The loading dialog is hidden before any error dialog appears.
			enablePageProgressLoading(false);
			Bundle data = (Bundle) msg.obj;	
			if (data != null) {
				data.getInt("error_id");
			}
			Activity activity = mSceneControl.activityReference();
			if (activity != null) {
				// Without Wi-Fi the no-connection dialog is shown; otherwise the title and reason
				// are filled in and the communication error dialog is shown.
				if (!HelperUtil.isWifiActive(activity.getApplicationContext())) {
					Dialog dialog = showDialogNoConnection();
					if (dialog != null) {
						dialog.show();
					}
				} else {
                    mErrorTitle = activity.getResources().getString(R.string.communications_problem);
                    mErrorReason = activity.getResources().getString(R.string.dlna_browser_content_fail);
                    Dialog dialog = showDialogErrorCommunication();
                    if (dialog != null) {
						dialog.show();
                    }
                }
            }
        }
	}

    /**
     * Builds the dialog without showing it, returning null without an activity; its single button
     * calls onBackPressed.
     */
    protected Dialog showDialogErrorCommunication() {
    	Activity activity = mSceneControl.activityReference();
    	if( activity == null )
    	{
    		return null;
    	}
		Dialog dialog = null;
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity).setTitle(mErrorTitle).setMessage(mErrorReason);
    	builder.setNeutralButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
	    		onBackPressed();
			}
		} );
    	dialog = builder.create();
        return dialog;
	}

    /**
     * Builds without showing; Settings opens the wireless connection screen through AlbumLauncher,
     * Cancel finishes the activity.
     */
    protected Dialog showDialogNoConnection() {
		Activity activity = mSceneControl.activityReference();
		if ( activity == null ) {
			return null;
		}
		Dialog dialog = null;
		
		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity)
		                .setTitle(activity.getString(R.string.dlna_unable_to_connect))
		                .setMessage(activity.getString(R.string.DLNA_CONNECTION_FAILED_CONTENT));
        builder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AlbumLauncher.gotoWirelessConnection(mSceneControl.activityReference());
            }
        });
		builder.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mSceneControl.activityReference().finish();
            }
        });
		dialog = builder.create();
		return dialog;
    }

	private void onServerRemoved(Message msg) {
	}

	@Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Results other than RESULT_OK, and results without data, are logged and ignored.
        if (result != Activity.RESULT_OK) {
            Log.d2(LOG_TAG, "[onActivityResult][Ignore] result = ", result, ", requestCode = ", requestCode);
            return;
        } else if (data == null) {
            Log.d2(LOG_TAG, "[onActivityResult][Ignore] data is null");
            return;
        }

        // Request 5016 returns the chosen renderer in the "DMR" extra; without it nothing changes.
        if (requestCode == 5016) {
            String strDMR = data.getStringExtra("DMR");
            if (strDMR != null) {
                onDMRChanged(strDMR);
            }
        } else if (5037 == requestCode) {
            if( mMainView != null && mMainView instanceof GridView2D )
            {
                GridView2D  gridview = (GridView2D)mMainView;
                // Request 5037 gives an "itemIndex" extra; if it is absent the current first
                // visible position is used, so the grid stays where it is.
                int index = data.getIntExtra("itemIndex",gridview.getFirstVisiblePosition());
                gridview.setSelection(index);
                if ( Constants.DEBUG )
                    Log.d2(LOG_TAG, "[", LOG_TAG, "][onActivityResult][MSG_SYNC_UI_INFORMATION] index = ", index);
            } else {
                Log.w(LOG_TAG, "[" + LOG_TAG + "][onActivityResult][MSG_SYNC_UI_INFORMATION] mMainView = " + (mMainView == null));
            }
        }
    }

	@Override
	protected void onDMRChanged(String DMRUDN, int pos) {
		// Without both a scene control and a main view the change is ignored, including the base
		// class call.
		if (mSceneControl != null && mMainView != null) {
			super.onDMRChanged(DMRUDN, pos);
			DLNAHelper.launchMediaServerDMC(mSceneControl.activityReference(), DMRUDN, pos, mServerInfo,
					mAdapter, forcedFinishSelfWhenDMRChanged(),
					isForwardActivityResultToDMC());
		}
	}

	/**
	 * Passed to launchMediaServerDMC; subclasses override it to change what that call receives.
	 */
	protected boolean forcedFinishSelfWhenDMRChanged() {
    	return false;
    }

    @Override
    public boolean supportDLNA() {
    	// Always true for scenes of this family.
    	return true;
    }

    @Override
    public boolean onBroadcastReceive(Context context, Intent intent) {
		return false;
	}

	@Override
	public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
		return false;
	}

	@Override
	public boolean onBroadcastMediaConnected(Context context, Intent intent) {
		return false;
	}
}
