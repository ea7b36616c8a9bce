/*
 * Builds a full-screen video player control bar from views under a given root: play, volume and
 * theme buttons, a seek bar area and a horizontal theme list. User actions go to one
 * ControllerListener as numeric event codes, and list positions travel in a Bundle under
 * "key_int". The constructor looks up views in getView before initView wires them. show and hide
 * slide the root vertically with 250 ms animators tracked in mCurrentShowAnim, and
 * invokeFunction(1003, ...) swaps the theme list with the full control row. Widths are adjusted
 * for an on-screen navigation bar by comparing the real display size with the usable size.
 */
package com.htc.zeroediting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import android.widget.PopupWindow.OnDismissListener;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHBouncingListView;
import com.htc.videohighlights.widget.VHIconButton;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHPopupWindowWrapper;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.ZeroThemeResource;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ViewUtils;

class VpControllerFull implements IControllerInterface {

	/**
	 * Null until setListener is called; every handler checks it, so events raised before then are
	 * dropped.
	 */
	protected ControllerListener mListener;
	/**
	 * Set while a theme tap handled here is being processed and cleared 1000 ms later by
	 * mThemeAction; taps inside that window are not handled locally again.
	 */
	boolean inProtectmode;

	private final String TAG = "VpControllerFull";
	private Activity mActivity = null;
	private Context mContext = null;
	ViewGroup mRootView = null;
	private ViewGroup mFooterBar = null;
	private ViewGroup mFullControl = null;
	private VHIconButton mPlayerBtn = null;
	private VHIconButton mVolumeBtn = null;
	VHIconButton mThemeBtn = null;
	private RelativeLayout mNavbarWorkaroundLayout = null;
	/**
	 * Width in pixels given to the navigation bar spacer, taken as the real display size minus the
	 * usable size along one axis.
	 */
	private int mNavBarSize = 0;
	VpControllerFull.MyHtcPopupWindowWrapper mThemePopupMenu = null;
	private VHBouncingListView mThemeList = null;
	private SeekbarArea mSeekBarArea = null;

	//Add for ListView Layout workaround
	private View mHBouncingWorkaround;

	private int mHeight = 0;
	/**
	 * Created in AddThemeSelectHandler with new Handler(), so it posts to the Looper of the thread
	 * that made that call.
	 */
	private Handler mThemeSelectHandler;

	/**
	 * Play button press sends event 3012 with no data.
	 */
	private View.OnClickListener mOnPlayBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3012, null);
			}
		}
	};
	private View.OnClickListener mOnSlowMotionBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3013, null);
			}
		}
	};
	private View.OnClickListener mOnVolumeBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3014, null);
			}
		}
	};
	private View.OnClickListener mOnRemixBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3015, null);
			}
		}
	};
	/**
	 * Widths are corrected first so the list fits the current screen when it appears. With a
	 * listener, the button is highlighted, the list replaces the control row, and then 3016 is
	 * sent; without one, only the size correction runs.
	 */
	private View.OnClickListener mOnThemeBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			VpControllerFull.this.correctThemeListSize();
			if (mListener != null) {
				VpControllerFull.this.mThemeBtn.setColorOn(true);
				VpControllerFull.this.invokeFunction(1003, true);
				mListener.onEvent(3016, null);
			}
		}
	};

	private View.OnClickListener mOnEditBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3017, null);
			}
		}
	};

	/**
	 * Sends 3018 with the tapped position, then closes the popup if one exists.
	 */
	private VHAdapterView.OnItemClickListener mOnThemePopupMenuListener = new VHAdapterView.OnItemClickListener() {
		public void onItemClick(ViewGroup parent, View view, int position, long id) {
			if (mListener != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("key_int", position);
				mListener.onEvent(3018, bundle);
				if (mThemePopupMenu != null) {
					mThemePopupMenu.dismiss();
				}
			}
		}
	};
	/**
	 * The listener gets 3018 first. Only if it returns false and no guard is active does this
	 * controller handle the tap itself: it starts the 1000 ms guard, marks the row and slides the
	 * bar away. For example, tapping row 2 twice within a second handles the first tap locally but
	 * only forwards the second.
	 */
	private VHAdapterView.OnItemClickListener mThemeListItemClickListener = new VHAdapterView.OnItemClickListener() {
		public void onItemClick(ViewGroup parent, View view, int position, long id) {
			if (mListener != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("key_int", position);
				boolean processed = mListener.onEvent(3018, bundle);
				if (!processed && !inProtectmode){
					inProtectmode = true;
					AddThemeSelectHandler();
					setThemeListSelection(position);
					hide();
				}
			}
		}
	};
	/**
	 * Ends the guard window started by AddThemeSelectHandler.
	 */
	Runnable mThemeAction = new Runnable() {
		@Override
		public void run() {
			inProtectmode = false;
		}
	};

	/**
	 * Clears the theme button highlight and sends 3020, the same event invokeFunction sends when
	 * the theme list closes.
	 */
	private OnDismissListener mOnDismissListener = new OnDismissListener() {
		@Override
		public void onDismiss() {
			if (mThemeBtn != null) {
				mThemeBtn.setColorOn(false);
			}
			if (mListener != null) {
				mListener.onEvent(3020, null);
			}
		}
	};

	/**
	 * Sends 3019 on every touch event, not just presses, and returns false so the touch still
	 * reaches normal handling.
	 */
	private View.OnTouchListener mPopupTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if (mListener != null) {
				mListener.onEvent(3019, null);
			}
			return false;
		}
	};

	private View.OnClickListener mOnMusicBtnListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mListener != null) {
				mListener.onEvent(3022, null);
			}
		}
	};

	/**
	 * Sets the parent's height to the helper view's measured height plus the spacing dimension.
	 * The helper is made INVISIBLE rather than GONE, so it keeps its space. The helper must
	 * already be laid out, or getHeight gives 0; if the helper is null, nothing changes.
	 */
	private void runLayoutWorkaroundForHBouncingListView(ViewGroup parent) {
		ViewGroup.LayoutParams params = parent.getLayoutParams();
		if (mHBouncingWorkaround != null) {
			params.height = mHBouncingWorkaround.getHeight() + (int)mContext.getResources().getDimension(R.dimen.spacing);
			parent.setLayoutParams(params);
			mHBouncingWorkaround.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * If the video context cannot be created, the NameNotFoundException is only logged and
	 * mContext stays null.
	 */
	public VpControllerFull(Activity activity, ViewGroup parent) {
		mActivity = activity;
		try {
			mContext = ViewUtils.createVideoHighlightContext(activity);
		}catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG, "VpControllerFull(): " + e.getMessage());
			e.printStackTrace();
		}
		mRootView = parent;
		// Order matters: initView configures the fields that getView fills in.
		getView();
		initView();
	}	
	/**
	 * Cancels any pending reset, sets the guard, and schedules its release 1000 ms later on a new
	 * Handler, so each call restarts the full window. Always returns true.
	 */
	final boolean AddThemeSelectHandler() {
		if (mThemeSelectHandler != null) {
			mThemeSelectHandler.removeCallbacks(mThemeAction);
			mThemeSelectHandler = null;
		}
		inProtectmode = true;
		mThemeSelectHandler = new Handler();
		mThemeSelectHandler.postDelayed(mThemeAction, 1000);
		return true;
	}
	@Override
	public void setThemeListSelection(int position){

		if(mThemeList != null) {
			int nPosition = mThemeList.getFirstVisiblePosition();
			int nCount = mThemeList.getChildCount();
			int nThemePosition = position;

			mThemeList.setActivated( true );
			mThemeList.setActivated( false );

			// Converts the adapter position to a child index. With first visible 3 and 4 children,
			// position 5 maps to child 2; position 8 is off screen, so only the adapter records
			// it.
			if(nThemePosition>=nPosition && nThemePosition<nPosition+nCount) { 
				View view = mThemeList.getChildAt(nThemePosition-nPosition);
				if (null != view) {
					view.setActivated( true );
				}
			}

			//remember to sync with adapter
			HBouncingListViewAdapter pdtAdapter = (HBouncingListViewAdapter)mThemeList.getAdapter();
			// The null check covers a list with no adapter set; notifyDataSetChanged rebinds the
			// visible rows to the new selection.
			if(null !=  pdtAdapter&& pdtAdapter instanceof HBouncingListViewAdapter) {
				pdtAdapter.setSelectedPosition(nThemePosition);
				pdtAdapter.notifyDataSetChanged();
			}

			Log.d(TAG, "setThemeListSelection tesla: nPosition="+nPosition+", nCount="+nCount+", nThemePosition="+nThemePosition);
		}
	}

	@Override
	public void setThemeAdapter(ListAdapter adapter) {
		if (mThemePopupMenu != null) {
			mThemePopupMenu.setAdapter(adapter);
		}
	}

	@Override
	public void performButtonClick(int buttonId) {
		switch (buttonId) {
		case 811 : {
			if (mThemeBtn != null) {
				mThemeBtn.performClick();
			}
			break;
		}
		}
	}

	/**
	 * The footer and the theme list are found in the root, and both get the theme-list item height
	 * from ZeroParams. The buttons and the nav bar spacer are looked up inside the footer, and the
	 * SeekbarArea is built over the footer.
	 */
	private void getView() {
		mFooterBar = (ViewGroup) mRootView.findViewById(R.id.vp_container);
		ZeroParams.setAsThemeListItemHeight(mFooterBar, mContext);
		mThemeList = (VHBouncingListView) mRootView.findViewById(R.id.themeList);
		ZeroParams.setAsThemeListItemHeight(mThemeList, mContext);
		mPlayerBtn = (VHIconButton) mFooterBar.findViewById(R.id.play_btn);
		mSeekBarArea = new SeekbarArea(mActivity, mFooterBar);
		mVolumeBtn = (VHIconButton) mFooterBar.findViewById(R.id.volume_btn);
		mThemeBtn = (VHIconButton) mFooterBar.findViewById(R.id.theme_btn);
		mNavbarWorkaroundLayout = (RelativeLayout)mFooterBar.findViewById(R.id.nav_bar_workaround);

		mFullControl = (ViewGroup) mRootView.findViewById(R.id.vp_controller_full);
	}

	private void initView() {
		Drawable divider = mContext.getResources().getDrawable(R.drawable.common_b_div_land);
		if (divider instanceof LayerDrawable) {
			divider.getIntrinsicHeight();
		} else if (divider instanceof ColorDrawable) {
			divider.getIntrinsicWidth();
		}

		// One width from ZeroParams is shared by the play, volume and theme buttons;
		// correctControllerSize recomputes it on each show.
		int w = ZeroParams.calculateButtonWidth(mActivity);

		if (mThemeList != null) {
			// The list shows the supported theme names and covers, and it stays GONE until
			// invokeFunction(1003, true) reveals it.
			HBouncingListViewAdapter listAdapter = new HBouncingListViewAdapter(mContext, R.layout.vh_theme_item, ZeroThemeResource.getSupportThemeString(), ZeroThemeResource.getSupportThemeCover());
			mThemeList.setListStyle( 0 );
			mThemeList.setAdapter(listAdapter);
			mThemeList.setOnItemClickListener(mThemeListItemClickListener);
			mThemeList.setVisibility(View.GONE);
			mThemeList.setHorizontalScrollBarEnabled(false);
		}

		// The full control height is overridden only when mHeight is nonzero.
		if (mFullControl != null && mHeight != 0) {
			ViewGroup.LayoutParams params = mFullControl.getLayoutParams();
			params.height = mHeight;
			mFullControl.setLayoutParams(params);
		}
		if (mPlayerBtn != null) {
			mPlayerBtn.setWidth(w);
			mPlayerBtn.setOnClickListener(mOnPlayBtnListener);
			mPlayerBtn.setIconResource(R.drawable.icon_btn_play_dark_s);
		}
		if (mVolumeBtn != null) {
			mVolumeBtn.setWidth(w);
			mVolumeBtn.setIconResource(R.drawable.icon_btn_speaker_on_dark);
			mVolumeBtn.setOnClickListener(mOnVolumeBtnListener);
		}

		if (mSeekBarArea != null) {
			// mListener is still null during construction; setListener later passes the real
			// listener to the seek area.
			mSeekBarArea.setListener(mListener);
		}
		if (mThemeBtn != null) {
			mThemeBtn.setWidth(w);
			mThemeBtn.setIconResource(R.drawable.icon_btn_theme_dark);
			mThemeBtn.setOnClickListener(mOnThemeBtnListener);
			// Highlights the button as soon as the finger goes down, before the click fires.
			// Returning false lets the click listener still run.
			mThemeBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						mThemeBtn.setColorOn(true);
					}
					return false;
				}});
		}

		// With no physical navigation bar, the spacer gets the on-screen bar's thickness. At
		// rotation 0 this is the height difference, otherwise the width difference. For example, a
		// real size of 1080x1920 and a usable size of 1080x1794 gives 126.
		if(mNavbarWorkaroundLayout != null) {
			if(!SystemUtils.isPhysicalNavBarAvailable(mActivity)) {
				Point orientationSize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getSize(orientationSize);

				Point realSize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(realSize);

				if(SystemUtils.getRotation(mActivity) == Surface.ROTATION_0) {
					mNavBarSize = realSize.y - orientationSize.y;
				}
				else {               
					mNavBarSize = realSize.x - orientationSize.x;               
				}
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNavbarWorkaroundLayout.getLayoutParams();
				layoutParams.width = mNavBarSize;
				mNavbarWorkaroundLayout.setLayoutParams(layoutParams);
				mNavbarWorkaroundLayout.setVisibility(View.VISIBLE);

				//Correct theme list
				if(mThemeList != null) {
					// The theme list is limited to the usable width so that it stops short of the
					// navigation bar.
					ViewGroup.LayoutParams themeListParam = mThemeList.getLayoutParams();
					themeListParam.width = orientationSize.x;				
					mThemeList.setLayoutParams(themeListParam);
					Log.d(TAG, "init theme list layout width = " + orientationSize.x);
				}
			}
			else {
				// With a physical bar, the spacer keeps zero width but stays VISIBLE.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNavbarWorkaroundLayout.getLayoutParams();
				layoutParams.width = 0;
				mNavbarWorkaroundLayout.setLayoutParams(layoutParams);
				mNavbarWorkaroundLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void show() {
		correctControllerSize();    	

		if (mCurrentShowAnim != null) {
			mCurrentShowAnim.end();
		}
		if (mRootView != null && mRootView.getVisibility() != View.VISIBLE) {
			mRootView.setVisibility(View.VISIBLE);
			mRootView.setTranslationY(0);
			float h = mRootView.getHeight();
			mRootView.setTranslationY(h);
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator show = ObjectAnimator.ofFloat(mRootView, "translationY", 0) ;

			set.play(show);
			set.setInterpolator(AnimationUtils.loadInterpolator(mContext, R.interpolator.decelerate_cubic));
			set.setDuration(250);
			set.addListener(mShowListener);
			mCurrentShowAnim = set;
			set.start();
		}
	}

	@Override
	public void hide() {
		if (mCurrentShowAnim != null) {
			mCurrentShowAnim.end();
		}
		if (mRootView != null && mRootView.getVisibility() == View.VISIBLE) {
			mRootView.setAlpha(1.f);

			AnimatorSet set = new AnimatorSet();
			float h = mRootView.getHeight();
			ObjectAnimator hide = ObjectAnimator.ofFloat(mRootView, "translationY", h);
			set.play(hide);
			set.setInterpolator(AnimationUtils.loadInterpolator(mContext, R.interpolator.vh_accelerate_cubic));
			set.setDuration(250);
			set.addListener(mHideListener);
			mCurrentShowAnim = set;
			set.start();
		}
	}
	@Override
	public void simpleHide() {
		if (mRootView != null && mRootView.getVisibility() != View.GONE) {
			mRootView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isShowing() {
		if (mRootView != null && mRootView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	@Override
	public void setGrayOut(int buttonId, boolean enable) {
		switch (buttonId) {
		case 601: {
			if (mPlayerBtn != null) {
				mPlayerBtn.setEnabled(enable);
			}
			break;
		}
		case 603: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setGrayOut(enable);
			}
			break;
		}
		case 606: {
			if (mVolumeBtn != null) {
				mVolumeBtn.setEnabled(enable);
			}
			break;
		}
		case 608: {
			if (mThemeBtn != null) {
				mThemeBtn.setEnabled(enable);
			}
			break;
		}
		}
	}

	@Override
	public void setEnable(int buttonId, boolean enable) {
		switch (buttonId) {
		case 601: {
			if (mPlayerBtn != null) {
				mPlayerBtn.setClickable(enable);
			}
			break;
		}
		case 603: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setEnabled(enable);
			}
			break;
		}
		case 606: {
			if (mVolumeBtn != null) {
				mVolumeBtn.setClickable(enable);
			}
			break;
		}
		case 608: {
			if (mThemeBtn != null) {
				mThemeBtn.setClickable(enable);
			}
			break;
		}
		}
	}

	@Override
	public boolean isGrayOut(int buttonId) {
		switch (buttonId) {
		case 601: {
			if (mPlayerBtn != null) {
				return mPlayerBtn.isEnabled();
			}
			break;
		}
		case 603: {
			if (mSeekBarArea != null) {
				return mSeekBarArea.isGrayOut();
			}
			break;
		}
		case 606: {
			if (mVolumeBtn != null) {
				return mVolumeBtn.isEnabled();
			}
			break;
		}
		case 608: {
			if (mThemeBtn != null) {
				return mThemeBtn.isEnabled();
			}
			break;
		}
		}
		return false;
	}

	@Override
	public void setListener(ControllerListener listener) {
		mListener = listener;
		if (mSeekBarArea != null) {
			mSeekBarArea.setListener(listener);
		}
	}

	@Override
	public void dismissPopWindows() {
	}

	@Override
	public void setButtonIcon(int buttonId, int iconResId) {
		switch (buttonId) {
		case 800: {
			if (mPlayerBtn != null) {
				mPlayerBtn.setIconResource(iconResId);
				mPlayerBtn.invalidate();
			}
			break;
		}
		}
	}

	@Override
	public void setButtonVisibility(int buttonId, int visibility) {
		switch (buttonId) {
		case 800: {
			if (mPlayerBtn != null) {
				mPlayerBtn.setVisibility(visibility);
			}
			break;
		}
		}

	}

	@Override
	public void setSeekBarParam(int paramType, int param) {
		switch (paramType) {
		case 901: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setMax(param);
			}
			break;
		}
		case 902: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setProgress(param);
			}
			break;
		}
		case 903: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setSecondaryProgress(param);
			}
			break;

		}
		default:
			break;
		}
	}

	@Override
	public void invokeFunction(int function, boolean enable) {
		switch (function) {
		case 1002: {
			if (mVolumeBtn != null) {
				mVolumeBtn.setVisibility(enable ? View.VISIBLE : View.GONE);
			}
			break;
		}
		case 1001: {

			break;
		}
		case 1003: {
			if (mThemeList != null && mFooterBar != null) {
				mThemeList.setVisibility(enable ? View.VISIBLE : View.GONE);
				if(enable) {
					mThemeList.requestFocus();
				}

				mFullControl.setVisibility(enable ? View.GONE : View.VISIBLE);

				if (!enable) {
					mThemeBtn.setColorOn(false);
					if (mListener != null) {
						mListener.onEvent(3020, null);
					}
				}
			}			
			break;
		}
		}
	}

	@Override
	public void setSeekBarParamVisibility(int paramType, int visibility) {
		switch (paramType) {
		case 901: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setDurationTextVisibility(visibility);
			}
			break;
		}
		case 902: {
			if (mSeekBarArea != null) {
				mSeekBarArea.setCurrentTimeTextVisibility(visibility);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void setOrientation(int orientation) {
		invokeFunction(1003, false);
	}

	@Override
	public void changeLayout(int layoutId) {

	}

	@Override
	public boolean isThemeListShown() {
		return (mThemeList != null && mThemeList.getVisibility() == View.VISIBLE);
	}

	@Override
	public void setTheme(int position) {
		setThemeListSelection(position);
	}

	/**
	 * Records whether setAdapter has ever been called on this popup, so hasAdapter can report it.
	 */
	private class MyHtcPopupWindowWrapper extends VHPopupWindowWrapper {
		private boolean mHasAdapter = false;
		public boolean hasAdapter() {
			return mHasAdapter;
		}
		@Override
		public void setAdapter(ListAdapter adapter) {
			mHasAdapter = true;
			super.setAdapter(adapter);
		}
	}
	@Override
	public void dismissThemeList() {
		invokeFunction(1003, false);
	}

	/**
	 * Runs on every show. Without a physical bar, the spacer width is always taken from the width
	 * difference, but it is applied only when the usable area is wider than it is tall. Any
	 * exception in this block is swallowed. Button widths are then reset only when they differ
	 * from the new value.
	 */
	private void correctControllerSize() {
		if(!SystemUtils.isPhysicalNavBarAvailable(mActivity)) {
			try {
				Point orientationSize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getSize(orientationSize);  

				Point realSize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(realSize);  
				mNavBarSize = realSize.x - orientationSize.x;

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNavbarWorkaroundLayout.getLayoutParams();
				if(orientationSize.x > orientationSize.y) {              
					if(layoutParams.width != mNavBarSize) {
						layoutParams.width = mNavBarSize;                 
						mNavbarWorkaroundLayout.setLayoutParams(layoutParams);
						mNavbarWorkaroundLayout.setVisibility(View.VISIBLE);
						Log.d(TAG, "correct vpController width = " + layoutParams.width);
					}
				}            
			}
			catch(Exception e){
				;}
		}

		int w = ZeroParams.calculateButtonWidth(mActivity);
		Log.d(TAG, "correct calculateButtonWidth width = " + w);

		if (mPlayerBtn != null && mPlayerBtn.getWidth() != w) {
			mPlayerBtn.setWidth(w);
		}

		if (mVolumeBtn != null && mVolumeBtn.getWidth() != w) {
			mVolumeBtn.setWidth(w);
		}

		if (mThemeBtn != null && mThemeBtn.getWidth() != w) {
			mThemeBtn.setWidth(w);
		}

	}

	/**
	 * Without a physical bar, the theme list width is matched to the current usable display width,
	 * and any exception is swallowed. It runs before each theme button press, so a rotation since
	 * initView is picked up.
	 */
	final void correctThemeListSize() {
		if(!SystemUtils.isPhysicalNavBarAvailable(mActivity)) {
			try {
				Point orientationSize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getSize(orientationSize);

				if(mThemeList != null) {
					ViewGroup.LayoutParams themeListParam = mThemeList.getLayoutParams();
					if(themeListParam.width != orientationSize.x) {
						themeListParam.width = orientationSize.x;
						mThemeList.setLayoutParams(themeListParam);
						Log.d(TAG, "correct theme list layout width = " + orientationSize.x);
					}
				}
			}
			catch(Exception e){
				;}
		}
	}

	/**
	 * Holds the running show or hide animation, or null when none is running; show and hide end it
	 * before starting another, and both end listeners clear it.
	 */
	Animator mCurrentShowAnim;

	final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animator) {
			mCurrentShowAnim = null;
		}
	};

	final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animator) {
			// Translation is reset before going GONE so that the next show starts from a known
			// offset.
			mRootView.setTranslationY(0);
			mRootView.setVisibility(View.GONE);
			mCurrentShowAnim = null;
			if (mListener != null) {
				mListener.onEvent(3011, null);
			}
			// Closing the theme list here means the next show displays the control row rather than
			// the list.
			invokeFunction(1003, false);
		}
	};
}
