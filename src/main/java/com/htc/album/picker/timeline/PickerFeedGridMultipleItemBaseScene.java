/*
 * Runs a media grid scene for picking multiple items, built on PickerMultiItemScene and filled
 * from the timeline media collection. onCreateScene connects the grid to the host fragment when
 * that fragment is an IStickyMenuCallback, and only then creates mStickyMenuCallback and
 * mPinchAnimHelper. Later sticky-menu work and every pinch callback depend on those two objects.
 * Pinch values stored in mSceneBundle are copied into the animation bundles in onPlayAnimation.
 * onDoSceneChange saves the focused grid position into a bundle before switching scenes, and
 * onBindAdapter restores it from mSceneBundle. The first ordinary item tap hides the sticky bar,
 * tracked through mHideStickyBar.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumMainChinaSense.IChinaSenseControlButton;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Animation.pinchAnimationHelper;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.timeline.FeedGridBaseScene;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerMultiItemScene;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class PickerFeedGridMultipleItemBaseScene extends PickerMultiItemScene implements ScaleGestureManager.IFingerGestureCallback, ISceneLevel {
	protected IStickyMenuCallback mStickyMenuCallback = null;

	/**
	 * Set to true once the sticky bar has been hidden, either by mAnimationListener or directly in
	 * onItemSelected. After that, onItemSelected stops asking for the hide. Nothing in this class
	 * sets it back to false.
	 */
	private boolean mHideStickyBar = false;
	/**
	 * Passed to setStickyUiFeature in onItemSelected, so the end callback runs after the sticky
	 * bar hide animation finishes.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			final HeaderGridView mainView = mMainView;
			if (mainView != null) {
				// Only when the grid is scrolled to the very top does the first row sit where the
				// bar was, so only then does it need a fresh layout.
				int firstPos = mainView.getFirstVisiblePosition();
				if (firstPos == 0) {
					// relayout the first row once the sticky bar is hidden
					int col = mainView.getNumColumns();
					// Each column of the first visible row is one child, so a grid with 3 columns
					// relayouts children 0, 1 and 2.
					for (int i = 0; i < col; i++) {
						View v = mainView.getVisibleChildViewAt(i);
						if (v != null) {
							v.forceLayout();
							v.requestLayout();
						}
					}
				}
				// The grid is notified whether or not the first row was relaid out.
				mainView.notifyStickyMenuVisibilityChanged();
			}
			mHideStickyBar = true;
		}
	};
	/**
	 * Used for pinch animation
	 */
	private pinchAnimationHelper mPinchAnimHelper = null;

	@Override
	protected GalleryCollection onCreateCollection() {
		// Passes the activity, 1 and the same collection key three times to CollectionMaker.
		return CollectionMaker.makeCollection(mSceneControl.activityReference(), 1, "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS");
	}

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		ISceneAnimation oAnimationTier1 = new animationSetTierOne((ViewGroup) mMainView);
		return oAnimationTier1;
	}

	@Override
	public boolean onPrepareAnimation(int nAnimState){
		// Stays false, so no animation is prepared, unless the host fragment is an
		// IFingerGestureAction that reports a gesture in progress.
		boolean bResult=false;
		Fragment fragmentHost=mSceneControl.mfragmentReference();
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureAction){
			ScaleGestureManager.IFingerGestureAction gestureAction=(ScaleGestureManager.IFingerGestureAction)fragmentHost;
			if(gestureAction.isGestureInAction()){
				bResult=super.onPrepareAnimation(nAnimState);
			}
		}
		return bResult;
	}

	@Override
	public Bundle onCreateAnimation(int nAnimState){
		final Bundle oBundleValue = super.onCreateAnimation(nAnimState);
		// The scene control is told the animation is ready only after super has built the bundle.
		mSceneControl.onNotifyAnimationReady();
		return oBundleValue;
	}

	@Override
	public void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener listener) {
		// Each absent pinch value falls back to -1 for the floats and false for anim_pinching.
		// This lets the animation tell a value that was never set from a real one.
		if (animOut != null) {
			animOut.putFloat("anim_out_alpha", mSceneBundle.getFloat("anim_out_alpha",-1f));
			animOut.putFloat("anim_out_scalefactor", mSceneBundle.getFloat("anim_out_scalefactor",-1f));
			animOut.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching",false));
		}
		if (animIn != null) {
			animIn.putFloat("anim_in_alpha", mSceneBundle.getFloat("anim_in_alpha",-1f));
			animIn.putFloat("anim_in_scalefactor", mSceneBundle.getFloat("anim_in_scalefactor",-1f));
			animIn.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching",false));
		}
		super.onPlayAnimation(animIn, animOut, listener);
	}

	@Override
	public void onAnimationEnd(int nAnimState) {
		// Clears the pinch helper's stored values before super finishes, so the next pinch starts
		// fresh. The helper is null when onCreateScene found no sticky-menu host.
		if(mPinchAnimHelper!=null){
			mPinchAnimHelper.onResetAnimValue();
		}
		super.onAnimationEnd(nAnimState);
	}


	@Override
	protected void onItemSelected(View view, int position) {
		// A tap that arrives while a pinch gesture is active only clears the gesture flag.
		// super.onItemSelected is skipped, so the tap does not select anything.
		if(gestureInAction()){
			setGestureInAction(false);
		} else {
			if (!mHideStickyBar && mStickyMenuCallback != null) {
				mStickyMenuCallback.setStickyUiFeature(2, true, mAnimationListener);
				// If the menu is already not visible right after the request, the grid is notified
				// and the flag set here instead of waiting for mAnimationListener.
				if (mStickyMenuCallback.getVisibility() != View.VISIBLE && mMainView != null) {
					HeaderGridView mainView = mMainView;
					mainView.notifyStickyMenuVisibilityChanged();
					mHideStickyBar = true;
				}
			}
			super.onItemSelected(view, position);
		}
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		if(mMainView!=null) {
			HeaderGridView headerGridView=mMainView;
			// Calls enableGridViewAnimation with 4 and false after super has bound the adapter.
			headerGridView.enableGridViewAnimation(4, false);
		}
		// Restores the position written into mSceneBundle by
		// FeedGridBaseScene.saveVisibleFocusItem. It must run after super.onBindAdapter so that
		// the adapter exists.
		FeedGridBaseScene.restoreVisibleFocusItem(mSceneBundle, mMainView, (MediaListAdapter)mAdapter);
		if(mStickyMenuCallback!=null){
			mStickyMenuCallback.setFocusMenu(getGroupLevel());
		}
	}

	@Override
	public HeaderGridView onCreateScene() {
		Fragment fragment=mSceneControl.mfragmentReference();
		HeaderGridView gridView;
		// When the fragment is not an IStickyMenuCallback, mStickyMenuCallback and
		// mPinchAnimHelper stay null. The pinch callbacks then return false and do nothing.
		if(fragment instanceof IStickyMenuCallback){
			mStickyMenuCallback = (IStickyMenuCallback) fragment;
			gridView=super.onCreateScene();
			gridView.setStickyMenuBarCallback(mStickyMenuCallback);
			gridView.setSceneDisplayControl(mSceneControl);
			mPinchAnimHelper=new pinchAnimationHelper(mSceneControl,this);
		} else {
			gridView=super.onCreateScene();
		}
		return gridView;
	}

	/**
	 * The value 7 is passed both to setFocusMenu and to addTimeSceneSwitchMenu.
	 */
	protected int getGroupLevel() {
		return 7;
	}

    @Override
    public String getPreviousScene(){
    	return null;
    }

    @Override
	public String getNextScene() {
		return null;
	}

	/*implementation for ScaleGestureManager.IFingerGestureCallback*/
	@Override
	public boolean onPinchIn(int pinchCounter, float totalDelta, float deltaStep){
		boolean bResult=false;
		if (mPinchAnimHelper != null) {
			bResult = mPinchAnimHelper.onPinchIn(pinchCounter, totalDelta, deltaStep);
		}
		return bResult;
	}

	@Override
	public boolean onPinchOut(int pinchCounter, float totalDelta, float deltaStep){
		boolean bResult=false;
		if (mPinchAnimHelper != null) {
			bResult = mPinchAnimHelper.onPinchOut(pinchCounter, totalDelta, deltaStep);
		}
		return bResult;
	}

	@Override
	public boolean onPinch(String scene) {
		if (mPinchAnimHelper != null) {
			mPinchAnimHelper.onPinch(scene);
		}
		// The result depends only on whether a scene name was given, not on what the helper did
		// with it.
		return (scene!=null);
	}

	@Override
	public void onPinchEnd(int nextScene, ScaleGestureManager.PINCH_STATE cancelPinch, float totalDelta, float deltaStep){
		if (mPinchAnimHelper != null) {
			mPinchAnimHelper.onPinchEnd(nextScene, cancelPinch, totalDelta, deltaStep);
		}
	}

	@Override
	public void onDoSceneChange(String nextScene){
		// Stays 0 when the scene control, activity or resources are missing. Otherwise
		// getNewColumnNum derives it from the current configuration.
		int numCol=0;
		if(!(mSceneControl == null || mSceneControl.activityReference() == null)) {
			Resources res=mSceneControl.activityReference().getResources();
			if (res != null) {
				Configuration config = res.getConfiguration();
				numCol = getNewColumnNum(config);
			}
		}
		// Does nothing for a null target or for this scene's own identity, so switching to the
		// current scene is a no-op.
		if(nextScene!=null && !nextScene.equals(sceneIdentity())) {
			if(mMainView != null){
				// Detaches the grid's cache manager before leaving this scene.
				mMainView.setCacheManagerReference(null);
			}
			Bundle bundle;
			ISunnyScene nxtScene=mSceneControl.getScene(nextScene);
			// If the target scene already exists, the focus is written into its data bundle (last
			// argument false). Otherwise it goes into this scene's mSceneBundle (last argument
			// true).
			if( nxtScene!=null ) {
				bundle = FeedGridBaseScene.saveVisibleFocusItem(nxtScene.getData(), nextScene, mMainView, (MediaListAdapter) mAdapter, mStickyMenuCallback, numCol, false);
			} else {
				bundle=FeedGridBaseScene.saveVisibleFocusItem(mSceneBundle, nextScene, mMainView, (MediaListAdapter) mAdapter, mStickyMenuCallback, numCol, true);
			}
			Log.d("PickerFeedGridMultipleItemBaseScene", "[HTCAlbum][PickerFeedGridMultipleItemBaseScene][doSceneChange]: " + nextScene);
			gotoScene(bundle, nextScene, false);
		}
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		// Stays empty unless the drop-down list is requested and a live, non-finishing activity is
		// available to load the timeline alias text.
		String strSecondaryTitle = "";
		if (requestDropDownList()) {
			if (mSceneControl == null) {
				strSecondaryTitle = "";
			} else {
				Activity activity = mSceneControl.activityReference();
				if (activity == null || activity.isFinishing()) {
					strSecondaryTitle = "";
				} else {
					strSecondaryTitle = activity.getString(CustFeatureItem.textAliasTimeline());
				}
			}
		}
		return strSecondaryTitle;
	}

	protected boolean gestureInAction(){
		boolean bResult=false;
		// Reads the gesture state through IFingerGestureHost, whereas onPrepareAnimation checks
		// IFingerGestureAction.
		Fragment fragmentHost=mSceneControl.mfragmentReference();
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureHost){
			ScaleGestureManager.IFingerGestureHost host=(ScaleGestureManager.IFingerGestureHost)fragmentHost;
			if(host.isGestureInAction()){
				bResult=true;
			}
		}
		return bResult;
	}

	protected void setGestureInAction(boolean inAction){
		Fragment fragmentHost=mSceneControl.mfragmentReference();
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureHost){
			// The flag is left unchanged while a scene change is in progress.
			if(!mSceneControl.isSceneChangeInProgress()) {
				ScaleGestureManager.IFingerGestureHost host = (ScaleGestureManager.IFingerGestureHost) fragmentHost;
				host.gestureInAction(inAction);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The switch menu is added only when the customization flag is on and the fragment asks
		// for it. The method returns true whatever super returned.
		if (CustFeatureItem.enableChinaSenseCustomization() && (mSceneControl != null)) {
			Fragment f = mSceneControl.mfragmentReference();
			if ((f instanceof IChinaSenseControlButton) && ((IChinaSenseControlButton)f).shouldAddSwitchActionMenu()) {
				ChinaSenseControlButtonHelper.addTimeSceneSwitchMenu(menu, getGroupLevel());
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		// When the item, scene control or activity is missing, the method returns false without
		// calling super.
		if ((item == null) || (mSceneControl == null)) {
			return bReturn;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			return bReturn;
		}
		int nItemId = item.getItemId();
		// Item id 200 with the customization on starts a pinch on the host toward getNextScene().
		// That call returns null in this class unless a subclass overrides it. super still handles
		// the item afterwards.
		if (CustFeatureItem.enableChinaSenseCustomization() && (200 == nItemId)) {
			Fragment fragment = mSceneControl.mfragmentReference();
			if(fragment instanceof ScaleGestureManager.IFingerGestureHost){
				ScaleGestureManager.IFingerGestureHost host=(ScaleGestureManager.IFingerGestureHost)fragment;
				host.onPinch(getNextScene());
			}
			Log.d("PickerFeedGridMultipleItemBaseScene", "[PickerFeedGridMultipleItemBaseScene][onOptionsItemSelected]: gTestx: " + getNextScene());
		}
		bReturn = super.onOptionsItemSelected(item);
		return bReturn;
	}
}
