package com.htc.album;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.htc.album.onlineAlbum.OnlineAlbumsActivity;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DisplayManager implements View.OnClickListener , OnMenuCallback{
	private MyTableView mGridView;
	private int lastPos;

	private MyGallery mGallery;
	public FullScreenView mFullScreen;
	
	public int mPreviousLayoutState;
	public int currentLayout;
	
	private ArrayList<Integer> deleteList;
	public static HashMap<Integer, ImageWithCheckBox> deleteView = null;
	private LayoutAnimationController gridEntryAni;
	private Animation filmEntryAni;
	private boolean canEnterScatter = true;
	private boolean startCameraFromAlbum = false;

	private MainActivity mActivity;
	
	private RelativeLayout mParentView;

	private LinearLayout mMenuBar;
	private TextView mTitleText;
	private TextView mTitleIndicator;

	private LinearLayout mMainView;
	private HtcAlertDialog mDeleteAllDialog;
	HtcProgressDialog mWaitDeleteDialog;
	HtcProgressDialog mSetAsFavoriteDialog;
	private SelectAllTask mSelectAllTask;
	
	public static boolean isDeleteModeFlag = false;

	private MenuManager mMenuManager;
		
	private boolean layoutAnimationPlayed;

	protected boolean STOP_SIGN;
	public void savePreviousLayoutState()
	{
		mPreviousLayoutState = currentLayout;
	}
	Handler mHander;
	
	AlbumLayoutInterface mTable;
	private FullScreenAnimationView mFrontImage;
	private FullScreenView.AlbumImage mAlbumImage; 
	private FullScreenAnimationListener mFullScreenAnimListener;
	
	private void fullScreenAnimationProcess(ImageManager.IImage selectedImage, View clickView, int position){
		Log.d("DisplayManager","[view descendant]fullScreenAnimationProcess "+position);
		// This method hides the main view further down, so a click that arrives while it is
		// already GONE is ignored.
		if(mMainView != null && mMainView.getVisibility() == View.GONE)
			return;
		if(mGallery != null){
			mGallery.stopScroll();
		}
		if(mAlbumImage == null){
			mAlbumImage = new FullScreenView.AlbumImage();
		}
		// A 1x1 placeholder is handed to LoadImage and is kept as the album image only when the
		// library decodes the image itself.
		Bitmap fullBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// The current screen size is passed to the library before each LoadImage call, so a change
		// in size since the last call is included.
		ScaladoLib.sInstance().OnConfigChange(mActivity.mScreenW, mActivity.mScreenH);
		ScaladoLib.sInstance().LoadImage(selectedImage.getDataPath(), selectedImage.getDegreesRotated(), fullBmp, mAlbumImage);
		if(!mAlbumImage.bOtherDecoder){
			mAlbumImage.b = fullBmp;
		}else{
			// another decoder handles this image, so animate its thumbnail instead
			fullBmp.recycle();
			fullBmp = selectedImage.thumbBitmap();
		}
		// When no bitmap is available, the method returns before any preference, window flag or
		// view is changed.
		if(fullBmp == null){
			MainActivity.sStopCBBitmap = false;
			return;
		}
		
		// The clicked position is committed synchronously under "position" before the views are
		// switched.
		canEnterScatter = false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
		editor.putInt("position", position);
		editor.commit();
		Window win = mActivity.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlbumImage.setInfo(selectedImage, position);
		Log.d("DisplayManager","[view descendant]set main view to GONE");
		if(mMainView != null){
			mMainView.setVisibility(View.GONE);
		}
		changeToFullScreen(false);
		if(mGallery != null){
			Log.d("DisplayManager","[view descendant]first time set filmstrip to intercept mode");
			Log.d("DisplayManager","[view descendant]set filmstrip "+mGallery+" to GONE");
			mGallery.setVisibility(View.GONE);
		}
		mFrontImage.setImageBitmap(fullBmp);
		
		// the clicked view keeps its width as the first value of its tag
		int clickWidth = ((int[]) clickView.getTag())[0];
		// DRM images count as 999 pixels wide, so their target width is the smaller of 999 and the
		// screen width.
		int imageWidth = selectedImage.isDrm() ? 999 : selectedImage.getWidth();
		int targetWidth = imageWidth < mActivity.mScreenW ? imageWidth : mActivity.mScreenW;
		// For example, a 120-pixel thumbnail and a 480-pixel target give 0.25, so the image grows
		// from a quarter size to full size around its centre.
		float scaleRatio = (float) clickWidth / targetWidth;
		
		AnimationSet animSet = new AnimationSet(true);
		ScaleAnimation scale = new ScaleAnimation(scaleRatio, 1.0f, scaleRatio, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setStartOffset(0);
		scale.setDuration(600);
		scale.setFillAfter(true);
		scale.setAnimationListener(mFullScreenAnimListener);
		animSet.addAnimation(scale);
		
		// start below the notification bar; only half its height in landscape
		TranslateAnimation trans;
		if(mActivity.mScreenH > mActivity.mScreenW){
			trans = new TranslateAnimation(0.0f, 0.0f, -LayoutConstants.HEIGHT_NOTIFICATION_BAR, 0.0f);
		}else{
			trans = new TranslateAnimation(0.0f, 0.0f, -LayoutConstants.HEIGHT_NOTIFICATION_BAR / 2, 0.0f);
		}
		trans.setDuration(600);
		trans.setFillAfter(true);
		trans.setFillBefore(true);
		animSet.addAnimation(trans);
		
		mTitleText.setVisibility(View.INVISIBLE);
		mTitleIndicator.setVisibility(View.INVISIBLE);
		mMenuBar.setVisibility(View.INVISIBLE);
		Log.d("DisplayManager","[view descendant]add animation to parent view");
		// addView throws when mFrontImage already has a parent. The catch moves it to index 0 of
		// mParentView if it hangs elsewhere, and leaves it in place if mParentView already holds
		// it.
		try{
			mParentView.addView(mFrontImage, new ViewGroup.LayoutParams(mActivity.mScreenW, mActivity.mScreenH));
		}catch(Exception e){
			Log.e("DisplayManager","animation to full screen add to parent view twice",e);
			ViewParent parent = mFrontImage.getParent();
			if(parent != mParentView){
				((RelativeLayout) parent).removeView(mFrontImage);
				mParentView.addView(mFrontImage, 0);
			}
		}
		// The 600 ms delay for message 306 matches the duration of both animations.
		safeStartAnimation(mFrontImage, animSet, 600, true);
	}
	
	public void release(){
		DrmManager.unregisterRenewRightListener();
		
		if(mDeleteAllDialog!=null){
			mDeleteAllDialog.dismiss();
			mDeleteAllDialog = null;
		}
		if(mSetAsFavoriteDialog!=null){
			mSetAsFavoriteDialog.cancel();
			mSetAsFavoriteDialog = null;
		}
		
		if(mSelectAllTask!=null)
			mSelectAllTask.doCancel();
		if(mWaitDeleteDialog!=null){
			if(mWaitDeleteDialog.isShowing())
				mWaitDeleteDialog.dismiss();
			mWaitDeleteDialog = null;
			// cancelDeleteAll runs only when a wait dialog exists, and it may finish the activity.
			cancelDeleteAll();
		}
		if(mTable!=null){
			mTable = null;
		}
		if(mGallery!=null){
			mGallery.setVisibility(View.GONE);
			mGallery.stopScroll();
			if(mMainView!=null)
			mMainView.removeView(mGallery);
			mGallery = null;
		}
		if(mGridView!= null){
			mGridView.stopScroll();
			if(mMainView!=null)
			mMainView.removeView(mGridView);
			mGridView = null;			
		}
		
		// mFullScreen is set to null before its release runs, and its position is saved to both
		// position fields first.
		FullScreenView tempFS = null;

		MainActivity.sStopCBBitmap = false;
		if(this.mFullScreen != null){
			mActivity.mCurrentPosition = mFullScreen.getCurrPosition();
			mActivity.mCurrentPosition_backup = mActivity.mCurrentPosition;
			tempFS = mFullScreen;
			mFullScreen  = null;
		}
		
		if(tempFS!=null)
		tempFS.release();
		if(deleteList!=null)
			deleteList.clear();
		deleteList = null;
		if(deleteView!=null)
			deleteView.clear();
		// deleteView and isDeleteModeFlag are static, so this resets them for every instance.
		deleteView = null;
		isDeleteModeFlag = false;
		
		if(mMenuManager != null)
			mMenuManager.release();
	}

	public void showFSAnim(){
		if(mTable != null){
			// Camera shots return to lastPos unless the previous layout was 40. Other local
			// folders use the local backup. Online views use lastPos after layout 40 and the
			// online backup otherwise.
			if(mActivity.folderType.equals("com.htc.HTCAlbum.CAMERA_SHOTS") && mPreviousLayoutState != 40){
				Log.w("DisplayManager","change to lastPos="+lastPos);
				mTable.setSelection(lastPos);
				mActivity.mAdapter.touch(lastPos);
			}else if(mActivity.mViewLocal){
	            Log.w("DisplayManager","change to mCurrentPosition_backup="+mActivity.mCurrentPosition_backup);
				mTable.setSelection(mActivity.mCurrentPosition_backup);
				mActivity.mAdapter.touch(mActivity.mCurrentPosition_backup);
			}else{
				if(mPreviousLayoutState == 40){
					Log.w("DisplayManager","change to lastPos="+lastPos);
					mTable.setSelection(lastPos);
					mActivity.mAdapter.touch(lastPos);
				}else{
	            	Log.w("DisplayManager","change to mCurrentPosition_backup_online="+mActivity.mCurrentPosition_backup_online);
	            	mTable.setSelection(mActivity.mCurrentPosition_backup_online);
	            	mActivity.mAdapter.touch(mActivity.mCurrentPosition_backup_online);
				}
			}
			
			// This class never clears the flag, so the entry animation plays at most once per
			// instance, shared with showGVAnim.
			if(!layoutAnimationPlayed)
				safeStartAnimation((View) mTable, filmEntryAni, 500,true);
			layoutAnimationPlayed = true;
		}
	}
	
	public void showGVAnim(){
		// Unlike showFSAnim, this method does not check mTable for null.
		if(!layoutAnimationPlayed){
		mTable.setLayoutAnimation(gridEntryAni);
		mTable.startLayoutAnimation();
		}
		layoutAnimationPlayed = true;
	}
	
	private void cancelDeleteAll(){
		STOP_SIGN = true;

		if(mActivity != null){
			if(mActivity.mAdapter != null){
				((LocalPhotosAdapter)mActivity.mAdapter).cancelDelete();
			}
			// cancel delete all, then return to collection or finish
			goCollectionOrFinish();
		}
	}
	
	public void goToCamera(String byAction){
		savePreviousLayoutState();
		
		mActivity.camera_preview_done = false;
		
		// A camera activity is started when one was started from the album before or when there is
		// no "preview_mode" extra. Otherwise the album was opened from the camera preview, and
		// finishing returns there.
		if(startCameraFromAlbum || mActivity.getIntent().getStringExtra("preview_mode") == null){
			Log.d("DisplayManager","go to Camera by start a new Activity");
			
			Intent it2 = new Intent();
			
			it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			if(mActivity.mViewLocal){
    		    // Video capture is chosen when the adapter has videos but no non-DRM images, or
    		    // when the folder is the all-videos one.
    		    if((mActivity.mAdapter != null && ((LocalPhotosAdapter) mActivity.mAdapter).getNonDrmImageCount() <= 0 && 
				        ((LocalPhotosAdapter) mActivity.mAdapter).getVideoCount() > 0) || 
				        mActivity.folderType.equals("com.htc.HTCAlbum.ALL_VIDEOS")){
    		    	it2.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
    		    }else{
    			    it2.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    		    }
    		}else{
    			it2.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    		}
			
			it2.putExtra("RequestedFrom", "album");
			List<ResolveInfo> supportCameraApList =  mActivity.getPackageManager().queryIntentActivities(it2, PackageManager.MATCH_DEFAULT_ONLY);
			// Only activities from these two camera packages are started, each with request code
			// 5. If none match, nothing is launched and startCameraFromAlbum keeps its value.
			if(supportCameraApList.size() > 0){
				for(int i=0;i<supportCameraApList.size();i++){
					ResolveInfo resoInfo = supportCameraApList.get(i);
					ActivityInfo appInfo = resoInfo.activityInfo;
					if(appInfo.packageName != null){
						if(appInfo.packageName.equals("com.htc.camera") || appInfo.packageName.equals("com.android.camera")){
							it2.setComponent(new ComponentName(appInfo.packageName, appInfo.name));
							
							startCameraFromAlbum = true;
							it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							mActivity.startActivityForResult(it2,5);
						}
					}
				}
			}
		}else{
			// coming from camera, so just back to camera
			Log.d("DisplayManager","go to Camera by close album(came from camera)");
			mActivity.getIntent().removeExtra("preview_mode");
			mActivity.finish();
		}
	}
	
	private String checkFolderName(String folderName, TextView text, int count){
		if(folderName==null)folderName="";
		String fN = folderName;
		
		int progress_w = LayoutConstants.TITLE_PROGRESS_WIDTH;
		int counter_len = 0;
		switch(currentLayout){
			case 20:
				if(!Constants.SCREEN_PORTRATE && mActivity.mAdapter!=null)
					counter_len = (int) text.getPaint().measureText((mActivity.mCurrentPosition+1)+ " / " +mActivity.mAdapter.getCount());
				break;
			case 10:
				counter_len = (int) text.getPaint().measureText("("+count+")");
				break;
		}
		// For example, screen 480, progress width 40 and counter 30 leave 480 - 80 - 30 = 370
		// pixels for the name.
		int max_w = mActivity.mScreenW - progress_w*2 - counter_len;
		int len = (int) text.getPaint().measureText(folderName);
		int len_folderName = len;
		int j = 2;
		int count_max = folderName.length();
		
		if(len<max_w && (10==currentLayout || 50==currentLayout))
			fN = fN + " ";
		// shorten the name until it fits, ending it with "..."
		while(len_folderName>=max_w && (j<count_max-1)){
			fN = folderName.substring(0,count_max - j);
			fN = fN + "...";
			j++;
			len_folderName = (int) text.getPaint().measureText(fN);
		}
		// The count is added after shortening, and only when it is positive in layouts 10 or 50.
		boolean add_count_flag = (count > 0 && (10==currentLayout||50==currentLayout) );
		if(add_count_flag){
			fN = fN + "(" + count +")";
			
		}
		
		return fN;
	}
	
	private void afterDeleteAll(){
			// The navigation is posted to the UI thread, so this method can be called from any
			// thread.
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					goCollectionOrFinish();
				}
				
			});
	}
	
	/**
	 * When before is true the animation starts at once; otherwise it is only attached to the view.
	 * Message 306 is posted in both cases, so mHander must be set.
	 */
	private void safeStartAnimation(View v, Animation anim, int time, boolean before) {
		if (v == null || anim == null) {
			return;
		}		
		if(before == true){
			v.startAnimation(anim);			
		}
		else{
			v.setAnimation(anim);
		}
		
		mHander.sendEmptyMessageDelayed(306, time);
    }
	
	public void clearAdapterFromViewGroup(){
		if(mGallery != null){
			mGallery.setAdapter(null);
		}
		if(mGridView != null){
			mGridView.setAdapter(null);
		}
	}
	
	public void onDestroy(){
		if(mMenuManager != null)
			mMenuManager.onDestroy();
	}
	
	/*
	 * Goes back to the collection screen (or the online album screen) when the
	 * album was not opened from the collection, then finishes this activity.
	 */
	public void goCollectionOrFinish(){
		// Nothing happens unless mActivityPaused equals 5.
		if(mActivity == null || mActivity.mActivityPaused != 5)
			return;
        
        Intent intentCollections = new Intent();
		intentCollections.setClassName(mActivity, AlbumTabSwitchActivity.class.getName());
		intentCollections.putExtra("listviewPos", mActivity.getIntent().getIntExtra("listviewPos", -1));
		
		boolean cameFromCollection = mActivity.isOnCreateCalledByCollection();
		if(!cameFromCollection) {
			intentCollections.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent intentMain = mActivity.getIntent();
			String action = intentMain.getAction();
			if(action.equals("com.htc.album.action.VIEW_FOLDER") || action.equals("com.htc.album.action.VIEW_FOLDER_DIRTY")) { // widget
				int widgetId = mActivity.getIntent().getIntExtra("widget_id", -1);
				if(widgetId != -1) {
					intentCollections.putExtra("widget_id", widgetId);
				}
				intentCollections.putExtra("fromMainActivity", true);
				mActivity.startActivity(intentCollections);
			}else if(intentMain.getStringExtra("preview_mode") != null || action.equals("com.htc.album.action.ALL_VIDEOS")){
				intentCollections.putExtra("fromMainActivity", true);
				mActivity.startActivity(intentCollections);
			}
			else if(mActivity.getIntent().getStringExtra("servicetype")!=null && true==mActivity.getIntent().getBooleanExtra("fromActLiveAlbum", false))
			{
				intentCollections.putExtra("fromMainActivity", true);
				intentCollections.setClassName(mActivity, OnlineAlbumsActivity.class.getName());
				intentCollections.putExtra("servicetype", mActivity.getIntent().getStringExtra("servicetype"));
				intentCollections.putExtra("itemName", mActivity.getIntent().getStringExtra("itemName"));
				intentCollections.putExtra("itemId", mActivity.getIntent().getStringExtra("itemId"));
				intentCollections.putExtra("URL_Thumb", mActivity.getIntent().getStringExtra("URL_Thumb"));
				intentCollections.putExtra("itemThumb", (Parcelable) mActivity.getIntent().getParcelableExtra("itemThumb"));
				mActivity.startActivity(intentCollections);
			}
		}else {
			intentCollections.putExtra("fromMainActivity", mActivity.getIntent().getBooleanExtra("fromMainActivity", false));
			mActivity.startActivity(intentCollections);
		}
		mActivity.finish();
	}
	
	public void stopSDCardOperation(){
		// STOP_SIGN is set before the delete is cancelled. Unlike cancelDeleteAll, this does not
		// leave the screen.
		STOP_SIGN = true;
		if(mActivity.mAdapter instanceof LocalPhotosAdapter){
			((LocalPhotosAdapter)mActivity.mAdapter).cancelDelete();
		}

	}
	
}
