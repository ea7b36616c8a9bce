package com.htc.album;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.album.util.AlbumLayoutInterface;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Switches the album activity between layouts tracked in currentLayout. This file assigns 40 for
 * full screen, 45 for slide show, 50 and 60 for picking, and 70 for the storage error screen.
 */
public class DisplayManager implements View.OnClickListener,
		OnMenuCallback {

	static boolean backFromFullScreen;
	private MainActivity mActivity;
	public int currentLayout;

	public FullScreenView mFullScreen;
	Handler mHander;
	private boolean animationPlaying;
	private boolean canEnterScatter = true;
	private FullScreenView.AlbumImage mAlbumImage;

	// views in main layout===============================================
	private RelativeLayout mParentView;
	private LinearLayout mMainView;
	private LinearLayout mTitle;
	private MyGallery mGallery;
	AlbumLayoutInterface mTable;
	// -------------------------------------------------
	private View mOptionBar;

	private ImageButton mOptionViewAll;
	private ImageButton mOptionCamera;
	// -------------------------------------------------
	private LinearLayout mShareBar;
	/**
	 * Static, so shared by all instances. It is created on entering delete mode and set to null on
	 * leaving it.
	 */
	static public HashMap<Integer, ImageWithCheckBox> deleteView;
	private ArrayList<Integer> deleteList;
	static public boolean isDeleteModeFlag = false;
	private boolean isGroundBar;
	private LinearLayout mConfirmBar;

	private Button mOptionConfirm;

	private Button mButtonNext;

	private Button mButtonCancel;
	// ------------------------------------------------
	private LinearLayout mMenuBar;
	private TextView mTitleText;
	private TextView mGridTitleShadow;
	private TextView mGridTitleText;
	private TextView mTitleIndicator;
	// =====================================================================
	private FullScreenAnimationView mFrontImage;

	private RelativeLayout mGridTitleBar;
	Uri mEnteringUri;
	private View.OnClickListener mListenerButtonOptionViewAll;
	private View.OnClickListener mListenerButtonOptionCamera;

	public void changeToFullScreen(boolean show) {
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: Begin");
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][changeToFullScreen]: show: "+show);

		// The local full-screen view is built from the adapter's image list, so without an adapter
		// the activity finishes instead.
		if (mActivity.mAdapter == null) {
			Log.w("DisplayManager",
					"[HTCAlbum][DisplayManager][changeToFullScreen]: null adapter just exit");
			mActivity.finish();
			return;
		}
		ScaladoLib.sInstance().OnConfigChange(mActivity.mScreenW,
				mActivity.mScreenH);

		// Re-initialisation runs when hiding or when no full-screen view exists yet. Showing again
		// with an existing mFullScreen skips it and reuses that view.
		boolean needInit = !show ? true : false;

		if (show && mFullScreen == null) {
			needInit = true;
		}

		if (null != mMenuBar)
			mMenuBar.setVisibility(View.GONE);

		if (null != mTitle)
			mTitle.setVisibility(View.GONE);
		
		if (null != mGridTitleBar) {
			mGridTitleBar.setVisibility(View.GONE);
		}


		if (needInit) {
			if (null != mMenuBar)
				mMenuBar.setVisibility(View.GONE);

			if (null != mTitle)
				mTitle.setVisibility(View.GONE);

			if (null != mGridTitleBar) {
				mGridTitleBar.setVisibility(View.GONE);
			}
			// when change to full screen
			mActivity.setThreadPriority(mActivity.MY_PRIO);
			canEnterScatter = false;

			// release adapter resources
			if (mActivity.mAdapter != null) {
				mActivity.mAdapter.setPrefetchEnable(false);
				mActivity.mAdapter.releaseResource();
			}

			Bundle onlineAlbumBundle = null;
			savePreviousLayoutState();
			currentLayout = 40;

			Window mywin = mActivity.getWindow();
			// 0x00000400 is the window full-screen flag. It is cleared again in backFromFullScreen
			// and showNoContentError.
			mywin.addFlags(0x00000400);
			if (!mActivity.mViewLocal) {
				final Intent intent = mActivity.getIntent();
				final String[] ids = intent
						.getStringArrayExtra("photoIds");
				final String itemName = intent
						.getStringExtra("itemName");
				final String itemId = intent
						.getStringExtra("itemId");
				final String serviceType = intent
						.getStringExtra("servicetype");
				final String albumId = intent
						.getStringExtra("albumId");

				onlineAlbumBundle = new Bundle();
				onlineAlbumBundle.putBoolean("online_album", true);
				onlineAlbumBundle
						.putStringArray("photoIds", ids);
				onlineAlbumBundle
						.putString("itemName", itemName);
				onlineAlbumBundle.putString("itemId", itemId);
				onlineAlbumBundle.putString("servicetype",
						serviceType);
				onlineAlbumBundle.putString("albumId", albumId);
			}

			if (mFullScreen == null) {
				if (mActivity.mViewLocal) {
					mFullScreen = new FullScreenView(mActivity,
							((LocalPhotosAdapter) mActivity.mAdapter).getImageList(),
							mHander, mActivity.folderId, mEnteringUri, mAlbumImage);
					// The first image is handed to the constructor once and cleared, so a later
					// entry does not reuse a stale image.
					mAlbumImage = null;
				} else {
					mFullScreen = new FullScreenView(mActivity,
							onlineAlbumBundle, mHander, mActivity.mCurrentPosition);
				}
			}

		}
		if (show) {
			if (mFullScreen != null) {
				mFullScreen.assignedFirstImage(mAlbumImage);
				mAlbumImage = null;
				mFullScreen.startPrefetch();
			}

			try {
				Log.w("DisplayManager", "[view descendant]*************add full screen to parent***********");
				// addView throws IllegalStateException when the view already has a parent. The
				// catch moves it from a foreign parent, and leaves it alone if it is already in
				// mParentView. Index 0 keeps it behind the other children.
				mParentView.addView(mFullScreen, 0);
			} catch (IllegalStateException ill) {
				Log.e("DisplayManager",
						"[view descendant]full screen already add to parent view",
						ill);
				if (mFullScreen.getParent() != mParentView) {
					((RelativeLayout) mFullScreen.getParent())
							.removeView(mFullScreen);
					mParentView.addView(mFullScreen, 0);
				}
			}
			if (mGallery != null) {
				Log.d("DisplayManager",
						"[view descendant]set filmstrip to touch intercept mode");
			}

			if (MainActivity.SET_CONTACT
					&& MainActivity.ACTIVITY_SET_CONTACT_ICON) {
				Toast.makeText(mActivity, R.string.msg_set_as_contact_done,
						Toast.LENGTH_LONG).show();
			}
			// Both flags are reset after the toast so the message shows only once.
			MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
			MainActivity.SET_CONTACT = false;
		}
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: hide progress icon...");
		mActivity.setProgressCursor(false)  ;
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: End");
	}

	/**
	 * Stops bitmap callbacks and drops queued ones before the layout changes.
	 */
	public void removeCBBeforeChange() {
		MainActivity.sStopCBBitmap = true;
		mActivity.removeAllQueuedCB();
	}

	/**
	 * Dropping the view forces the next changeToFullScreen(true) to build a new one.
	 */
	public void refreshFullScreen() {
		if(mFullScreen != null){
			mFullScreen.release();
			mFullScreen = null;
		}			
	}

	public void backFromFullScreen(boolean isTab) {
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][backFromFullScreen]: Begin");
		mParentView.removeView(mFrontImage);
		mParentView.removeView(mFullScreen);

		if ("com.htc.album.action.VIEW_FOLDER"
				.equals(mActivity.getIntent().getAction())) {
			// Rewriting the action means this branch matches only the first return for this
			// intent.
			mActivity.getIntent().setAction("com.htc.album.action.VIEW_FOLDER_DIRTY");
			// opened from a widget and not left by tab: finish the activity
			if(mActivity.goFullscreenFromWidget() && !isTab ){
				mActivity.finish();
			}
		}
		Log.d("DisplayManager", "back from full screen");
		mHander.sendEmptyMessage(10001);
		if (mActivity != null && mActivity.mAdapter != null) {
			int count = mActivity.mAdapter
					.getCount();

			// With an empty adapter, the storage error screen replaces the layout and the method
			// returns before the grid or filmstrip is restored.
			if (count <= 0) {
				Log.e("DisplayManager",
						"[HTCAlbum][DisplayManager][backFromFullScreen]: sd card error!");
				String state = DeviceStorageManager
						.getStorageStateByType(mActivity.folderType);
				showSDCardError(state, true);
				afterDeleteAll();
				return;
			}
		}
		// Scale from 1x to 3x around the centre while fading from opaque to transparent over 10
		// ms. Fill-after keeps the end state.
		final int duration = 10;
		mEnteringUri = null;

		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 3f, 1f, 3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		mActivity.getWindow().clearFlags(0x00000400);
		mParentView.requestLayout();

		scaleAnimation.setDuration(duration);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(duration);
		AnimationSet fullScreenAnimation = new AnimationSet(true);
		fullScreenAnimation.addAnimation(scaleAnimation);
		fullScreenAnimation.addAnimation(alphaAnimation);
		fullScreenAnimation.setFillAfter(true);
		fullScreenAnimation
				.setAnimationListener(new FullScreenAnimationReturnListener());

		if (mFullScreen != null) {
			mFullScreen.release();
			// Only an exact "GRID_VIEW" value returns to the grid; a missing preference defaults
			// to the filmstrip.
			if (PreferenceManager
					.getDefaultSharedPreferences(mActivity)
					.getString("DEFAULT_VIEW",
							"FILMSTRIP").equals(
							"GRID_VIEW")) {
				changeToGrid();
			} else {
				changeToFilmstrip();
			}
			// Scatter entry is re-enabled only when a full-screen view existed to release.
			canEnterScatter = true;
			animationPlaying = false;
		}
		
		
		if (null != mActivity)
			mActivity.setWindowGlanceBackground(true, false);

		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][backFromFullScreen]: End");
	}

	public void keyGuardDisappear() {
		// Re-applies the full-screen flag only while layout 40 (full screen) is active.
		if (currentLayout == 40) {
			if (mFullScreen != null) {
				mActivity.getWindow().addFlags(0x00000400);
				mFullScreen.invalidate();
			}
		}
	}

	public void changeToSlideShow() {
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][changeToSlideShow]: Begin");
		Log.d("DisplayManager", "change to slide show");
		canEnterScatter = false;
			savePreviousLayoutState();
			currentLayout = 45;

            // Uses item 0 only for the intent data URI; the real start is passed as start_pos. The
            // adapter must be non-empty and hold IImage items.
            Uri mUri =  ((ImageManager.IImage) (mActivity.mAdapter.getItem(0))).fullSizeImageUri();

			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setClass(mActivity.getApplicationContext(), SlideShow.class);
			intent.putExtra("bucket_id", mActivity.folderId);
			intent.putExtra("start_pos", mActivity.mCurrentPosition);
			intent.putExtra("foldertype", mActivity.folderType);
			mActivity.startActivityForResult(intent, 1);
		
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToSlideShow]: End");
	}

	public void showNoContentError(boolean ifEnableCamera, String state) {
		if (mActivity.isPicker) {
			mActivity.finish();
		} else if (mActivity.isOnCreateCalledByCollection()) {
			goCollectionOrFinish();
		} else {
			if (mActivity.mAdapter != null) {
				mActivity.mAdapter
						.notifyDataSetInvalidated();
				mActivity.mAdapter.releaseResource();
			}

			if (currentLayout == 40) {
				mActivity.getWindow().clearFlags(0x00000400);
				backFromFullScreen(false);
			}
			mActivity.setWindowGlanceBackground(true, true);
			showSDCardError(state, ifEnableCamera);
		}
	}

	public void showNoContentError(boolean ifEnableCamera) {
		// Uses phone storage state when the device supports it, otherwise external storage state.
		String state = DeviceStorageManager.isSupportPhoneStorage() ? DeviceStorageManager
				.getPhoneStorageState(true)
				: DeviceStorageManager
						.getExternalStorageState(true);
		showNoContentError(ifEnableCamera, state);
	}

	private void showSDCardError(String state, boolean ifEnableCamera) {
		savePreviousLayoutState();
		currentLayout = 70;
		canEnterScatter = false;
		mActivity.release(false);

		int errorMessage = R.string.sdcard_no_content_mixed;
		// Online albums keep this default icon and message; only local views pick them from the
		// storage state.
		int errorImage = 33685965;

		if (mActivity.mViewLocal) {

			// The low internal memory state gets its own message; any other state picks the
			// message by media type.
			if (state != null && state.equals("HtcMemoryChecker_LOW_INTERNAL_MEMORY")) {
				errorMessage = R.string.internal_memory_low;
			} else {
				errorMessage = DeviceStorageManager
						.getErrorMessage(mActivity,
								mActivity.mMediaType, true);
			}
			errorImage = DeviceStorageManager.getErrorIcon(errorMessage);
		}
		// Replacing the content view invalidates the previous views, so the parent, main view and
		// option buttons are looked up again from the error layout.
		mActivity.setContentView(R.layout.sdcard_error);
		((ImageView) mActivity.findViewById(R.id.error_image))
				.setImageResource(errorImage);
		((TextView) mActivity.findViewById(R.id.error_message))
				.setText(errorMessage);

		mParentView = (RelativeLayout) mActivity
				.findViewById(R.id.rel_layout);
		mMainView = (LinearLayout) mActivity.findViewById(R.id.main);

		mOptionViewAll = (ImageButton) mActivity
				.findViewById(R.id.option_menu_view_all);
		mOptionViewAll.setOnClickListener(mListenerButtonOptionViewAll);
		mOptionViewAll.setImageResource(R.drawable.icon_collection);
		ImageButton tmp = (ImageButton) mActivity
				.findViewById(R.id.option_menu_option);
		// Option and select buttons may be absent from this layout; view-all and camera are used
		// without a null check.
		if (tmp != null)
			tmp.setVisibility(View.GONE);
		tmp = (ImageButton) mActivity
				.findViewById(R.id.option_menu_select);
		if (tmp != null)
			tmp.setVisibility(View.GONE);

		mOptionCamera = (ImageButton) mActivity
				.findViewById(R.id.option_menu_camera);
		mOptionCamera.setOnClickListener(mListenerButtonOptionCamera);
		mOptionCamera.setImageResource(R.drawable.icon_photo);

	}


	public void pickMode(boolean wallpaper) {
		
		savePreviousLayoutState();
		// 60 is a wallpaper pick with a single-item title and no share bar. 50 shows Next and
		// Cancel, with Next starting disabled.
		currentLayout = wallpaper ? 60 : 50;
		canEnterScatter = false;

		mOptionBar.setVisibility(View.GONE);
		mConfirmBar.setVisibility(View.GONE);

		if (wallpaper) {
			// media type 16: videos
			if (mActivity.mMediaType == 16) {
				mGridTitleText.setText(R.string.select_a_video);
				mGridTitleShadow.setText(R.string.select_a_video);
			} else {
				mGridTitleText.setText(R.string.select_a_photo);
				mGridTitleShadow.setText(R.string.select_a_photo);
			}

			mShareBar.setVisibility(View.GONE);
			mActivity.findViewById(R.id.menu_bar_g)
					.setVisibility(View.GONE);
		} else {
			String title;
			if (mActivity.mMediaType == 16) {
				title = mActivity.getString(R.string.select_videos);
			} else {
				title = mActivity.getString(R.string.select_photos);
			}

			mButtonNext
					.setVisibility(View.VISIBLE);
			mButtonCancel
					.setVisibility(View.VISIBLE);
			mGridTitleText.setText(checkFolderName(
					title, mGridTitleText, 0));
			mGridTitleShadow.setText(checkFolderName(
					title, mGridTitleShadow, 0));
			mButtonNext.setEnabled(false);
			mButtonNext.setFocusable(false);

			mShareBar.setVisibility(View.VISIBLE);
		}
	}

	private void deletemode() {
		Log.d("DisplayManager", "enter delete mode");

		try{
			canEnterScatter = false;

			mOptionBar.setVisibility(View.GONE);
			mConfirmBar.setVisibility(View.VISIBLE);
			mGridTitleText.setText(checkFolderName(mActivity
					.getString(R.string.choose_photo_to_delete),
					mGridTitleText, 0));
			mGridTitleShadow.setText(checkFolderName(mActivity
					.getString(R.string.choose_photo_to_delete),
					mGridTitleText, 0));
			mTitleText.setText(R.string.choose_photo_to_delete);
			// The counter starts at 0 selected out of the adapter count.
			mTitleIndicator
					.setText(String.format(
							mActivity
									.getString(R.string.tiltle_counter_with_slash),
							0, mActivity.mAdapter.getCount()));

			// A fresh list and map are created each time delete mode starts, so no earlier
			// selection carries over.
			isDeleteModeFlag = true;
			deleteList = new ArrayList<Integer>();
			deleteView = new HashMap<Integer, ImageWithCheckBox>();
			isGroundBar = false;

			if (currentLayout == 20) {
				// Child views are indexed from the first visible position. For example, position
				// 12 with first visible 10 is child 2.
				View tmp_view = mTable.getChildAt(mActivity.mCurrentPosition
						- mTable.getFirstVisiblePosition());
				displayContent(mActivity.mCurrentPosition, tmp_view);
			} else {
				mOptionConfirm.setEnabled(false);
				mOptionConfirm.setFocusable(false);
			}
		}catch(Exception ex){
			
		}
	}

	private void normalmode() {
		Log.d("DisplayManager", "change to normal mode");

		mOptionBar.setVisibility(View.VISIBLE);
		mConfirmBar.setVisibility(View.GONE);
		mShareBar.setVisibility(View.GONE);

		// Titles are not touched on the error screen (70) or without an adapter.
		if (currentLayout != 70 && mActivity.mAdapter != null) {
			mTitleText.setText(checkFolderName(
					mActivity.folderName, mTitleText,
					0));
			mGridTitleText.setText(checkFolderName(
					mActivity.folderName, mGridTitleText,
					mActivity.mAdapter.getCount()));
			mGridTitleShadow.setText(checkFolderName(
					mActivity.folderName, mGridTitleShadow,
					mActivity.mAdapter.getCount()));
			mTitleIndicator
					.setText(String
							.format(mActivity
									.getString(R.string.tiltle_counter_with_slash),
									mActivity.mCurrentPosition + 1,
									mActivity.mAdapter
											.getCount()));
		}
		if (deleteList != null)
			deleteList.clear();
		deleteList = null;

		if (deleteView != null)
			deleteView.clear();
		deleteView = null;

		canEnterScatter = true;
		isDeleteModeFlag = false;

		if (currentLayout == 20) {
			ForceGalleryBeFocused();
		}

		// Releases any orientation lock once normal mode is restored.
		mActivity.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}


}
