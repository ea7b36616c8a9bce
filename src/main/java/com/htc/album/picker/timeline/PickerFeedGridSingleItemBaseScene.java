/*
 * Runs a media grid scene for picking a single item, built on PickerSingleItemScene and filled
 * from the timeline media collection. onCreateScene attaches the sticky-menu callback and creates
 * the pinch helper only when the host fragment implements IStickyMenuCallback. The pinch callbacks
 * below forward to that helper. Pinch alpha and scale values move from mSceneBundle into the
 * animation bundles. onDoSceneChange saves the focused item before switching scenes, and
 * onBindAdapter restores it afterwards. Unlike the multiple-item variant, a tap never hides the
 * sticky bar.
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
import com.htc.album.picker.PickerSingleItemScene;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class PickerFeedGridSingleItemBaseScene extends PickerSingleItemScene implements ScaleGestureManager.IFingerGestureCallback, ISceneLevel {
	protected IStickyMenuCallback mStickyMenuCallback = null;

	/**
	 * Used for pinch animation
	 */
	private pinchAnimationHelper mPinchAnimHelper = null;

	@Override
	protected GalleryCollection onCreateCollection() {
		// Builds the collection from the activity, 1 and one collection key repeated three times.
		return CollectionMaker.makeCollection(mSceneControl.activityReference(), 1, "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS");
	}

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		ISceneAnimation oAnimationTier1 = new animationSetTierOne((ViewGroup) mMainView);
		return oAnimationTier1;
	}

	@Override
	public boolean onPrepareAnimation(int nAnimState){
		// Returns false without preparing anything unless the fragment is an IFingerGestureAction
		// with a gesture currently running.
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
		// Signals the scene control only after super has produced the bundle.
		mSceneControl.onNotifyAnimationReady();
		return oBundleValue;
	}

	@Override
	public void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener callback) {
		// Missing pinch floats default to -1 and anim_pinching to false. The out keys go to
		// animOut and the in keys to animIn.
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
		super.onPlayAnimation(animIn, animOut, callback);
	}

	@Override
	public void onAnimationEnd(int nAnimState) {
		// Resets the helper's pinch values before super ends the animation. The helper is null if
		// no sticky-menu host was found.
		if(mPinchAnimHelper!=null){
			mPinchAnimHelper.onResetAnimValue();
		}
		super.onAnimationEnd(nAnimState);
	}

	@Override
	protected void onItemSelected(View view, int position) {
		// While a pinch gesture is active, a tap only clears the gesture flag and does not reach
		// super, so nothing is selected.
		if(gestureInAction()){
			setGestureInAction(false);
		} else {
			super.onItemSelected(view, position);
		}
	}

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		if(mMainView!=null) {
			HeaderGridView headerGridView=mMainView;
			// Calls enableGridViewAnimation with 4 and false once the adapter is bound.
			headerGridView.enableGridViewAnimation(4, false);
		}
		// Must follow super.onBindAdapter because it reads mAdapter to restore the focus saved in
		// mSceneBundle.
		FeedGridBaseScene.restoreVisibleFocusItem(mSceneBundle, mMainView, (MediaListAdapter)mAdapter);
		if(mStickyMenuCallback!=null){
			mStickyMenuCallback.setFocusMenu(getGroupLevel());
		}
	}

	@Override
	public HeaderGridView onCreateScene() {
		Fragment fragment=mSceneControl.mfragmentReference();
		HeaderGridView gridView;
		// Without an IStickyMenuCallback host, both mStickyMenuCallback and mPinchAnimHelper
		// remain null, and every pinch callback becomes a no-op.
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
	 * Returns 7, which feeds both setFocusMenu and the switch-menu helper.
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
		// Reports true for any non-null scene name, regardless of the helper.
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
		// Column count for the focus bundle. It is 0 when the activity or resources are
		// unavailable, otherwise getNewColumnNum computes it from the configuration.
		int numCol=0;
		if(!(mSceneControl == null || mSceneControl.activityReference() == null)) {
			Resources res=mSceneControl.activityReference().getResources();
			if (res != null) {
				Configuration config = res.getConfiguration();
				numCol = getNewColumnNum(config);
			}
		}
		// A null target or this scene's own identity skips the whole change.
		if(nextScene!=null && !nextScene.equals(sceneIdentity())) {
			if(mMainView != null){
				// Drops the grid's cache manager reference before navigating away.
				mMainView.setCacheManagerReference(null);
			}
			Bundle bundle;
			ISunnyScene nxtScene=mSceneControl.getScene(nextScene);
			// An existing target scene receives the focus in its own data bundle (flag false).
			// Otherwise this scene's mSceneBundle is used (flag true).
			if( nxtScene!=null ) {
				bundle = FeedGridBaseScene.saveVisibleFocusItem(nxtScene.getData(), nextScene, mMainView, (MediaListAdapter) mAdapter, mStickyMenuCallback, numCol, false);
			} else {
				bundle=FeedGridBaseScene.saveVisibleFocusItem(mSceneBundle, nextScene, mMainView, (MediaListAdapter) mAdapter, mStickyMenuCallback, numCol, true);
			}
			Log.d("PickerFeedGridSingleItemBaseScene", "[HTCAlbum][PickerFeedGridSingleItemBaseScene][doSceneChange]: " + nextScene);
			gotoScene(bundle, nextScene, false);
		}
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		// Remains empty unless the drop-down list is requested and the activity exists and is not
		// finishing.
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
		// Uses IFingerGestureHost here, while onPrepareAnimation checks IFingerGestureAction.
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
			// Skips the update while the scene control is changing scenes.
			if(!mSceneControl.isSceneChangeInProgress()) {
				ScaleGestureManager.IFingerGestureHost host = (ScaleGestureManager.IFingerGestureHost) fragmentHost;
				host.gestureInAction(inAction);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Adds the switch menu only with the customization enabled and the fragment's consent. The
		// method returns true whatever super returns.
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
		// Returns false and skips super when the item, scene control or activity is missing.
		if ((item == null) || (mSceneControl == null)) {
			return bReturn;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			return bReturn;
		}
		int nItemId = item.getItemId();
		// Menu id 200 under the customization asks the host to pinch toward getNextScene(). That
		// is null here unless a subclass overrides it. super still receives the item afterwards.
		if (CustFeatureItem.enableChinaSenseCustomization() && (200 == nItemId)) {
			Fragment fragment = mSceneControl.mfragmentReference();
			if(fragment instanceof ScaleGestureManager.IFingerGestureHost){
				ScaleGestureManager.IFingerGestureHost host=(ScaleGestureManager.IFingerGestureHost)fragment;
				host.onPinch(getNextScene());
			}
			Log.d("PickerFeedGridSingleItemBaseScene", "[PickerFeedGridSingleItemBaseScene][onOptionsItemSelected]: gTestx: " + getNextScene());
		}
		bReturn = super.onOptionsItemSelected(item);
		return bReturn;
	}
}
