/*
 * Drives a full-screen, film-strip style view of DLNA media items, built on FullFilmView and an
 * image preparator that onCreateScene wires together. Touch, key, scroll, pan/zoom and action-bar
 * menu events all feed one control-bar policy: showing the bars with auto-hide posts a delayed
 * 20028 message, and onMessage answers that message by hiding them again. Any path that shows the
 * bars, or opens the menu, first removes a pending 20028 so an old timer cannot hide them early.
 * Preparator work is paused and resumed with the scene lifecycle, and onDestroyScene detaches the
 * listeners that onCreateScene attached.
 */
package com.htc.album.TabPluginDLNA;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

public abstract class SceneDlnaFullscreenBase extends SceneDlnaMediaItem<FullFilmView>{
	
	private final String LOG_TAG = SceneDlnaFullscreenBase.class.getSimpleName();
	
	/**
	 * Read by onImageBoundsUpdateIRT; while true, the unchanged-bounds early return is skipped,
	 * and the flag is cleared after the next update is processed.
	 */
	private boolean mOrientationHasChanged = false;
	private ImageGetterPreparatorImpl mFullFilmViewPreparator = null;
	
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
	private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
	private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
	
	@Override
	public boolean enableFullScreen(){
        return true;
    }
		
	@Override
	protected boolean defaultControlBarOn() {
        return true;
    }
	
	@Override
    public FullFilmView onCreateScene(){
		// Returns null with no view built when the activity reference is gone, so callers must
		// allow a null scene.
		Log.d(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] + ");
	    
	    FullFilmView fullfilmview = null;	

	    Activity mActivity = mSceneControl.activityReference();
	    
	    if (mActivity == null){
	    	Log.e(LOG_TAG, "Activity is null");
	    	return null;
	    }
	    
	    // The application context is used so the view and preparator hold no reference to the
	    // activity itself.
	    Context context = mActivity.getApplicationContext();
	   		    
	    GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
	    fullfilmview = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
	    
	    mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);	    
	    // The preparator reads its configuration from this bundle during init, so both keys must
	    // be set before init is called.
	    Bundle inValue = new Bundle();		    
	    inValue.putInt("TEXTURE_MAX_COUNT", 7);
		inValue.putInt("FULL_FILM_FLAG", 1);
	    mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue);
	    // The view is registered for preparator updates before it receives the preparator, so no
	    // update is lost once preparation starts.
	    mFullFilmViewPreparator.setUpdateListener(fullfilmview);

	    fullfilmview.setPreparation(mFullFilmViewPreparator);
	    
	    fullfilmview.setPanZoomListener(new FullscreenZoomListener());
	    fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
	    fullfilmview.setOnItemClickListener(mOnItemClickListener);
	    fullfilmview.setOnKeyEventClickListener(mOnKeyEventClickListener);
	    
	    // Opening the menu cancels the pending auto-hide; closing it starts a fresh delay of 5000,
	    // so the bars never vanish while the menu is showing.
	    mActionBarVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
			@Override
			public void onMenuVisibilityChanged(boolean isVisible) {
				if (isVisible)
					onBubblePopped();
				else
					onBubbleDismissed();
			}
	    };
	
	    ActionBar actionBar = mSceneControl.activityReference().getActionBar();
	    if(actionBar == null)
	    	Log.e(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] -: ActionBar is null");
	    else {
	    	actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);
	    	Log.d(LOG_TAG, "[HTCAlbum][SceneDlnaFullscreenBase][onCreateScene] - ");
	    }
	    return fullfilmview;
    }
	
	@Override
    public void onDestroyScene(){
		// Clears the listeners attached in onCreateScene so the view stops calling back into a
		// destroyed scene.
		if(mMainView!=null){
		mMainView.setPanZoomListener(null);
		mMainView.setOnScrollListener(null);
		mMainView.setOnItemClickListener(null);
		}
		
		Activity activity = (mSceneControl != null) ? mSceneControl.activityReference() : null;
		// The action bar is looked up again here, and removal runs only if the listener was
		// actually built, which onCreateScene skips when the activity is null.
		if (mActionBarVisibilityListener != null && activity != null && activity.getActionBar() != null)
			activity.getActionBar().removeOnMenuVisibilityListener(mActionBarVisibilityListener);
		
		super.onDestroyScene();
	}
	
	@Override
    public void onResume(){
		super.onResume();
		// Passes true to resume preparator work, paired with the false passed in onPause.
		if(mMainView!=null)
			mMainView.resumePreparator(true);
	}
	
	@Override
    public void onPause(){
		super.onPause();
		if(mMainView!=null)
			mMainView.resumePreparator(false);
	}	
	
	protected void onEnterImageIHT(final int index){
		if (mSceneControl != null){
			mSceneControl.invalidateOptionsMenu();
		}
		else{
			Log.d(LOG_TAG, "mSceneControl is null");
		}
	}
	
	/**
	 * Only state 2 has an effect: it hides the bars.
	 */
	protected void onScrollStateChange(int state) {
        if (0 == state) 
        {

        }
        else if (2 == state) 
        {
            hideControlBars();
        }
    }
  
	/**
	 * Hit test against a band one fifth of the view wide and high, centred two fifths in from the
	 * view's position. Example: width 500 and left 0 give a cell of 100, so x hits only when
	 * |x-200| < 100, that is 100 < x < 300; y is checked the same way using the height.
	 */
	private boolean isHitIndicator(int x,int y)
	{
		boolean isHit=false;
		
		//the FullFilmView is divided into a 5*5 matrix, so the sensitive range is one cell.
		int SIosity=mMainView.getWidth()/5;//sensitive in x
		int SIoslTy=mMainView.getHeight()/5;//sensitive in y
		int item_Width=SIosity;
		int item_Height=SIoslTy;
		int top=(int) mMainView.getPosition().mY;
		int left=(int) mMainView.getPosition().mX;
		//hit when the point lies in the center cell
		boolean isHitY=(Math.abs(y-top-(item_Height*2))<SIoslTy );
		boolean isHitX=((Math.abs(x-left-(item_Width*2)))<SIosity );
		if(isHitX && isHitY)
			isHit=true;
		return isHit;
		
	}
	
	@Override
    public boolean onMessage(Message message){
		boolean consumed = true;
		
		// Handles 20028 and 20055 locally and passes every other code to the superclass, whose
		// result becomes the return value.
		switch (message.what){
		case 20028:
			hideControlBars();
			break;
		case 20055:
			// Shows the bars with auto-hide only when they are hidden, so a repeat request cannot
			// toggle them off.
			if(!isControlBarShowing())
				toggleControlBars(true);
			else
				if (Constants.DEBUG) Log.d(LOG_TAG,"[onMessage][REQUEST_SHOW_AUTOHIDE_ONSCREEN_BAR] ControlBar is showing, skip.");
			break;
		default:
			consumed = super.onMessage(message);
		}
		return consumed;
	}
	
	@Override
	public void onBubblePopped(){
		onRemoveMessage(20028);
	}
	
	@Override
	public void onBubbleDismissed(){
		onPostMessage(20028, null, 5000);
	}
	
	protected void onItemSelected(final int selectedItemIndex){
		toggleControlBars(true);
	}
	
	/**
	 * Any pending hide is cancelled first. A new hide is scheduled only when the bars are hidden
	 * and about to be shown with isAutoHide true; if they are showing, this call hides them and no
	 * timer remains.
	 */
	private void toggleControlBars(boolean isAutoHide){
		onRemoveMessage(20028);
		if(!isControlBarShowing()&& isAutoHide)
			onPostMessage(20028, null, 5000);
		toggleControlBarsVisibility();
	}
	
	@Override
	protected int getDLNAOutputIndex(){
		// Index of the item currently selected in the film view, used as the item to send to the
		// DLNA output.
		return mMainView.getSelectedItemPosition();
	}
	
	@Override
	protected boolean isForwardActivityResultToDMC() {
		return true;
	}
	
	private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener {
		@Override
		public void handleKeyEventIHT(final int keyCode){
			// Up and down keys only ever show the bars, and without auto-hide, so they stay up
			// until another event hides them.
			if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				onRemoveMessage(20028);
				
				if (!isControlBarShowing())
					toggleControlBars(false);
			}
		}

		@Override
		public void onKeyEventClickIRT(int keyCode, int position) {
		}
	}
	
	private class OnItemClickListener implements FullFilmView.OnItemClickListener{
		
		@Override
		public void onItemClick(SView parent, final int position){
			// The click position comes from the view's stored motion event; when that is null the
			// point defaults to (0, 0).
			MotionEvent me =((FullFilmView)parent).getItemClickInfo().motionEvent;
            int x=0,y=0;
            if(me!=null){
            	x=((int)me.getX());
            	y=((int)me.getY());
            }
           	
    	   isHitIndicator(x,y);
    	   final int nIndex=position;
    	   if (mSceneControl != null && mSceneControl.activityReference() != null)
    	   {
    		   // onItemSelected is posted with runOnUiThread, so the control-bar toggle runs on
    		   // the UI thread; nothing happens when the activity is gone.
    		   mSceneControl.activityReference().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			    		onItemSelected(nIndex);	 
					}
				});
    	   }
		}
	}
	
	
	
	private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
		
		@Override 
		public void onScrollStateChanged(FullFilmView view, int scrollState)
		{
			// Forwards the new scroll state as message 20303 with no delay, but only once both the
			// view and the adapter exist.
			if(mMainView != null && mAdapter!=null){
				onPostMessage(20303, scrollState, 0);
				
			}			
		}
		
		@Override 
		public void onScroll(FullFilmView view, int nIndex)
		{
		}
	}
	

	private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener{
		
		/**
		 * These flags track which gesture phase is active; each begin callback sets its flag and
		 * the matching end callback clears it.
		 */
		private boolean mIsZooming = false;
		private boolean mIsPanning = false;
		private boolean mIsAligning = false;
		private boolean mIsFlinging = false;
		
		/**
		 * Last reported bounds, kept so that repeated identical reports can be ignored; the -1
		 * index makes sure the first report is always stored.
		 */
		private int mItemIndex = -1;
		private int mLeft = 0;
		private int mTop = 0;
		private int mWidth = 0;
		private int mHeight = 0;
		private float mZoomFactor = 0.0f;
		private int mIndex = -1;

		
		@Override
		public void onEnterImageIRT(int nIndex) {
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onEnterImageIRT] + ");
			
			final int nFinalIndex = nIndex;
			if (mSceneControl != null && mSceneControl.activityReference() != null){
				// onEnterImageIHT runs on the UI thread and rebuilds the options menu for the
				// newly entered image.
				mSceneControl.activityReference().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						onEnterImageIHT(nFinalIndex);	
					}
				});
				
				// The preparator's stop-high-quality-decode state is reset only when the
				// preparator is also a FullFilmViewPreparator.
				if (mFullFilmViewPreparator!=null && mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
		    		((FullFilmViewPreparator) mFullFilmViewPreparator).resetStopHQDecodeSincePurge();
		    	}
				
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onEnterImageIRT] - ");
			}
		}

		@Override
		public void onLeaveImageIRT(int nLeaveIndex, int nNextIndex) {
		}
		
		@Override
		public void onZoomBeginIRT(boolean bReset) {
			// Zoom callbacks that carry bReset true leave the zoom flag and the animation hooks
			// untouched.
			if (true != bReset) {
				mIsZooming = true;

				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onZoomBeginIRT]:  ");
 
				onAnimationBeginIRT();
			}
		}

		@Override
		public void onZoomEndIRT(boolean bReset) {
			if (true != bReset) {
				mIsZooming = false;

				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onZoomEndIRT]:  ");

				onAnimationEndIRT();
			}
		}

		@Override
		public void onPanBeginIRT() {
			mIsPanning = true;
			
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onPanBeginIRT]:  ");

			onAnimationBeginIRT();
		}

		@Override
		public void onPanEndIRT() {
			mIsPanning = false;

			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onPanEndIRT]:  ");
		
			onAnimationEndIRT();
		}
		
		@Override
		public void onAlignBeginIRT() {
			mIsAligning = true;
			
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onAlignBeginIRT]:  ");
			
			onAnimationBeginIRT();
		}

		@Override
		public void onAlignEndIRT() {
			mIsAligning = false;

			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onAlignEndIRT]:  ");
			
			onAnimationEndIRT();
		}

		@Override
		public void onImageBoundsUpdateIRT(int nIndex, int nLeft, int nTop, int nWidth, int nHeight, float fZoomFactor){
			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] + ");
			
			// Returns early only when every value matches the last report exactly and the
			// orientation flag is clear; a change in any single value, the float zoom factor
			// included, stores the new set.
			if (true != mOrientationHasChanged) 
				if (mItemIndex == nIndex) 
					if (mLeft == nLeft) 
						if (mTop == nTop) 
							if (mWidth == nWidth) 
								if (mHeight == nHeight)	
									if (mZoomFactor == fZoomFactor) {
										Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
										return;
									}
			
			mOrientationHasChanged = false;
			mItemIndex = nIndex;
			mLeft = nLeft;
			mTop = nTop;
			mWidth = nWidth;
			mHeight = nHeight;
			mZoomFactor = fZoomFactor;
			
			if (mSceneControl != null && mSceneControl.activityReference() != null){
				mSceneControl.activityReference().runOnUiThread(new Runnable(){
					@Override
					public void run(){

					}
				});
				
				Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][FullscreenZoomListener][onImageBoundsUpdateIRT] - ");
			}
		}
		
		@Override
		public void onFlingBeginIRT() {
			mIsFlinging = true;

			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onFlingBeginIRT]:  ");
			
			onAnimationBeginIRT();
		}
	
		@Override
		public void onFlingEndIRT() {
			mIsFlinging = false;

			Log.d(LOG_TAG, "[HtcAlbum][SceneDlnaFullscreenBase][onFlingEndIRT]:  ");
			
			onAnimationEndIRT();
		}
		
		/**
		 * Called at the start of each zoom, pan, align and fling so the UI thread is notified;
		 * onAnimationEndIRT is its counterpart at the end.
		 */
		public void onAnimationBeginIRT() {
			if (mSceneControl != null && mSceneControl.activityReference() != null){
				mSceneControl.activityReference().runOnUiThread(new Runnable(){
					@Override
					public void run(){						
						
					}
				});
			}			
		}

		public void onAnimationEndIRT() {
			if (mSceneControl != null && mSceneControl.activityReference() != null){
				mSceneControl.activityReference().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						
					}
				});
			}
		}	
	}

}
