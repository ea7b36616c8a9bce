/*
 * Shows a quick-tip bubble, anchored to a view, in portrait or landscape, and records in
 * SharedPreferences when the tip is closed so it stays hidden afterwards. init stores the anchor,
 * text, preference key and arrow mode, then starts an AsyncTask that reads the stored flags off
 * the main thread. The task's result is posted to the Handler, which picks the portrait or
 * landscape popup from the current orientation and shows it only while resumed. With a non-null
 * key, that one custom flag controls the tip; without one, the share-menu flags are used. onPause
 * dismisses both popups and cancels a pending task.
 */
package com.htc.videohighlights.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.zeroediting.R;

public class QuickTipsManager {

	public static final int PORTRAIT_SHARE_MENU_QUICK_TIP = 0;
	public static final int LANDSCAPE_SHARE_MENU_QUICK_TIP = 1;
	public static final int VIEW_PAGER_QUICK_TIP = 2;
	public static final int CUSTOMIZE_QUICK_TIPS = 3;
	public static final int NUMBER_OF_QUICK_TIPS = 4;
	private String LOG_TAG = "VHQuickTipsManager";
	public static final String QUICK_TIPS_PREFERENCES = "QuickTip";
	public static final String USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP = "UserDisablePortraitShareMenuQuickTip";
	public static final String USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP = "UserDisableLandscapeShareMenuQuickTip";
	public static final String USER_DISABLE_VIEW_PAGER_QUICK_TIP = "UserDisableViewPagerQuickTip";
	public static final String USER_DISABLE_CONTENT_PICKER_QUICK_TIP = "UserDisableContentPickerQuickTip";


	private String mQuickTipsText;
	private String mSharedPrefKey;
	private View mAnchorView;
	private boolean mIsNoArrow;

	private Activity mActivity = null;
	private Context mPackageContext = null;
	private Handler mHandler = null;
	/**
	 * Starts true, so a tip can show after init without an onResume call; onPause clears it, and
	 * the posted Runnable checks it when it runs.
	 */
	private boolean mIsResumed = true;

	private QuickTipsAsyncTask mQuickTipsAsyncTask = null;

	/**
	 * Cached by getQuickTipsSharedPreferences; stays null while there is no activity.
	 */
	private SharedPreferences mQuickTipsSettings = null;

	/**
	 * Created lazily by the create methods and set back to null on dismissal, so the next show
	 * builds a fresh popup.
	 */
	private QuickTipPopup mPortraitShareMenuQuickTips = null;
	private QuickTipPopup mLandscapeShareMenuQuickTips = null;

	private int mOffsetX = 0;
	private int mOffsetY = 0;

	public QuickTipsManager(Activity act, Context context, Handler handler) {
		mActivity = act;
		mPackageContext = context;
		mHandler = handler;
	}

	public void onResume() {
		mIsResumed = true;
	}

	public void onPause() {
		mIsResumed = false;
		dismissPortraitShareMenuQuickTip(false);
		dismissLandscapeShareMenuQuickTip();



		if(mQuickTipsAsyncTask!=null){
			mQuickTipsAsyncTask.cancel(false);
			mQuickTipsAsyncTask=null;
		}
	}

	/**
	 * The fields must be set before the task is built, because the task's initializer copies
	 * mSharedPrefKey into its flag list. When the current FragmentInput reports "gallery" as its
	 * source app, no task starts and nothing is shown. A task that is already running is cancelled
	 * first; a cancelled AsyncTask skips onPostExecute, so only the newest init can show a tip.
	 */
	public void init(View anchorView,  String quickTipsText, String sharedPrefKey, boolean isNoArrow) {
		mAnchorView = anchorView;
		mQuickTipsText = quickTipsText;
		mSharedPrefKey = sharedPrefKey;
		mIsNoArrow = isNoArrow;

		if(!"gallery".equals(FragmentInput.getCurrent().getFromApp())){
			if(mQuickTipsAsyncTask!=null){
				mQuickTipsAsyncTask.cancel(false);
				mQuickTipsAsyncTask=null;
			}

			mQuickTipsAsyncTask = new QuickTipsAsyncTask();
			mQuickTipsAsyncTask.execute();
		}
	}

	/**
	 * Null arguments fall back to the share-menu text, the menu_broadcast view and the share-menu
	 * preference flags.
	 */
	public void init(){
		init(null, null, null, false);
	}

	/**
	 * Only the portrait tip uses these offsets; the landscape tip ignores them.
	 */
	public void setOffet(int offsetX, int offsetY) {
		mOffsetX = offsetX;
		mOffsetY = offsetY;
	}

	private String getQuickTipsText() {
		return mQuickTipsText != null ?  mQuickTipsText : mPackageContext.getString(R.string.quick_tips_about_share_menu);
	}

	private View getAnchorView() {
		return mAnchorView != null ?  mAnchorView : mActivity.findViewById(R.id.menu_broadcast);
	}

	private boolean isCustomizeQuickTips() {
		return mSharedPrefKey!=null;
	}

	/**
	 * Builds the popup only while none exists. Its dismiss listener writes the custom key if one
	 * is set, or else both share-menu flags, so closing the portrait tip also hides the landscape
	 * one.
	 */
	private void createPortraitShareMenuQuickTip() {

		if (mActivity != null
				&& mPackageContext != null
				&& mPortraitShareMenuQuickTips == null) {
			// init
			mPortraitShareMenuQuickTips = new QuickTipPopup(this.mActivity);
			mPortraitShareMenuQuickTips.setCloseVisibility(true);
			mPortraitShareMenuQuickTips.setText(getQuickTipsText());
			mPortraitShareMenuQuickTips.setExpandDirection(2);
			mPortraitShareMenuQuickTips.setOrientation((byte)0);
			mPortraitShareMenuQuickTips.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {
				@Override
				public void onDismiss() {
					try {
						if(mSharedPrefKey!=null){
							getQuickTipsSharedPreferences()
							.edit()
							.putBoolean(
									mSharedPrefKey,
									true).commit();
						}else{
							getQuickTipsSharedPreferences()
							.edit()
							.putBoolean(
									USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP,
									true).commit();
							getQuickTipsSharedPreferences()
							.edit()
							.putBoolean(
									USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP,
									true).commit();
						}


					} catch (Exception e) {
						Log.d(LOG_TAG,
								"USER_DISABLE_SHARE_MENU_QUICK_TIPS_IN_PORTRAIT " +
								"setOnUserDismissListener, exception = "
										+ e);
					}
				}
			});
		}
	}


	public void showPortraitShareMenuQuickTip() {

		if (mActivity != null) {

			if (mPortraitShareMenuQuickTips == null) {
				createPortraitShareMenuQuickTip();
			}

			// No-arrow mode places the bubble with gravity CENTER and the offsets; otherwise it is
			// shown as a drop-down from the anchor.
			if(mIsNoArrow){
				mPortraitShareMenuQuickTips.showAtLocation(getAnchorView(),Gravity.CENTER, mOffsetX, mOffsetY);
			}else{
				mPortraitShareMenuQuickTips.showAsDropDown(getAnchorView(), mOffsetX, mOffsetY);
			}
			Log.d(LOG_TAG, "show SHARE_MENU_QUICK_TIPS_IN_PORTRAIT");
		}
	}

	/**
	 * Writes each share-menu flag only if it is not yet set, then dismisses and drops both popups;
	 * the custom key is left untouched.
	 */
	public void disableAllShareMenuQuickTips() {
		try {

			if (!getQuickTipsSharedPreferences().getBoolean(
					USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP, false)) {
				getQuickTipsSharedPreferences()
						.edit()
						.putBoolean(
								USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP,
								true).commit();
			}
			if (mPortraitShareMenuQuickTips != null)
				mPortraitShareMenuQuickTips.dismiss();
			mPortraitShareMenuQuickTips = null;

			if (!getQuickTipsSharedPreferences().getBoolean(
					USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP, false)) {
				getQuickTipsSharedPreferences()
						.edit()
						.putBoolean(
								USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP,
								true).commit();
			}
			if (mLandscapeShareMenuQuickTips != null)
				mLandscapeShareMenuQuickTips.dismiss();
			mLandscapeShareMenuQuickTips = null;

		} catch (Exception e) {
			Log.d(LOG_TAG, "dismissShareMenuQuickTip, exception = " + e);
		}
	}

	/**
	 * Does nothing unless the tip is showing. The flag is written only when fromUserDismiss is
	 * true, so onPause, which passes false, hides the tip without suppressing it for later.
	 */
	public void dismissPortraitShareMenuQuickTip(boolean fromUserDismiss) {

		if (mPortraitShareMenuQuickTips != null
				&& mPortraitShareMenuQuickTips.isShowing()) {
			try {		
				mPortraitShareMenuQuickTips.dismiss();
				mPortraitShareMenuQuickTips = null;
				if(fromUserDismiss){
					if(mSharedPrefKey!=null){
						getQuickTipsSharedPreferences()
						.edit()
						.putBoolean(mSharedPrefKey, true).commit();
					}else{
						getQuickTipsSharedPreferences()
						.edit()
						.putBoolean(
								USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP,
								true).commit();
					}
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "dismissPortraitShareMenuQuickTip, exception = " + e);
			}
		}
	}

	/**
	 * Unlike the portrait listener, this one writes only the landscape flag when no custom key is
	 * set.
	 */
	private void createLandscapeShareMenuQuickTip() {

		if (mActivity != null
				&& mPackageContext != null
				&& mLandscapeShareMenuQuickTips == null) {
			// init
			mLandscapeShareMenuQuickTips = new QuickTipPopup(this.mActivity);
			mLandscapeShareMenuQuickTips.setCloseVisibility(true);
			mLandscapeShareMenuQuickTips.setText(getQuickTipsText());
			mLandscapeShareMenuQuickTips.setExpandDirection(2);
			mLandscapeShareMenuQuickTips.setOrientation((byte)0);
			mLandscapeShareMenuQuickTips.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {
				@Override
				public void onDismiss() {
					try {
						if(mSharedPrefKey!=null){
							getQuickTipsSharedPreferences()
							.edit()
							.putBoolean(
									mSharedPrefKey,
									true).commit();
						}else{
							getQuickTipsSharedPreferences()
							.edit()
							.putBoolean(
									USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP,
									true).commit();
						}

					} catch (Exception e) {
						Log.d(LOG_TAG,
								"USER_DISABLE_SHARE_MENU_QUICK_TIPS_IN_LANDSCAPE" +
								" setOnUserDismissListener, exception = "
										+ e);
					}
				}
			});
		}
	}

	public void showLandscapeShareMenuQuickTip() {

		if (mActivity != null) {

			if (mLandscapeShareMenuQuickTips == null) {
				createLandscapeShareMenuQuickTip();
			}
			if(mIsNoArrow) {
				mLandscapeShareMenuQuickTips.showAtLocation(getAnchorView(),Gravity.CENTER, 0, 0);
			} else {
				mLandscapeShareMenuQuickTips.showAsDropDown(getAnchorView());
			}

			Log.d(LOG_TAG, "show SHARE_MENU_QUICK_TIPS_IN_LANDSCAPE");
		}
	}

	/**
	 * Writes the flag on every dismissal of a showing tip, including the one from onPause.
	 */
	public void dismissLandscapeShareMenuQuickTip() {
		if (mLandscapeShareMenuQuickTips != null
				&& mLandscapeShareMenuQuickTips.isShowing()) {
			try {
				mLandscapeShareMenuQuickTips.dismiss();
				mLandscapeShareMenuQuickTips = null;
				if(mSharedPrefKey!=null){
					getQuickTipsSharedPreferences()
					.edit()
					.putBoolean(mSharedPrefKey, true).commit();
				}else{
					getQuickTipsSharedPreferences()
					.edit()
					.putBoolean(
							USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP,
							true).commit();
				}


			} catch (Exception e) {
				Log.d(LOG_TAG, "dismissLandscapeShareMenuQuickTip, exception = " + e);
			}
		}
	}

	/**
	 * Reads the disable flags off the main thread and returns one entry per tip index, true when
	 * that tip may still be shown.
	 */
	private class QuickTipsAsyncTask extends AsyncTask<Void, Void, boolean[]> {

		private String LOG_TAG = "QuickTipsAsyncTask";
		private String[] flags = new String[NUMBER_OF_QUICK_TIPS];
		
		{
			// Runs when the task is constructed, so CUSTOMIZE_QUICK_TIPS holds the key that init
			// set just before.
			flags[PORTRAIT_SHARE_MENU_QUICK_TIP] = USER_DISABLE_PORTRAIT_SHARE_MENU_QUICK_TIP;
			flags[LANDSCAPE_SHARE_MENU_QUICK_TIP] = USER_DISABLE_LANDSCAPE_SHARE_MENU_QUICK_TIP;
			flags[VIEW_PAGER_QUICK_TIP] = USER_DISABLE_VIEW_PAGER_QUICK_TIP;
			flags[CUSTOMIZE_QUICK_TIPS] = mSharedPrefKey;
		}

		@Override
		protected boolean[] doInBackground(Void... unused) {

			SharedPreferences settings = getQuickTipsSharedPreferences();
			boolean[] userDisableQuickTips = new boolean[NUMBER_OF_QUICK_TIPS];

			// Without an activity, both settings and the cache are null, so the loop is skipped,
			// every entry stays false and no tip shows.
			if (mQuickTipsSettings != null) {
				for (int i=0; i<NUMBER_OF_QUICK_TIPS; i++){
					// Negated: a stored true, meaning the tip was closed, yields false, while a
					// missing flag yields true.
					userDisableQuickTips[i] = !settings.getBoolean(flags[i], false);
				}
			}

			// A cancelled task returns null, and onPostExecute skips a null result.
			if (isCancelled()) {
				userDisableQuickTips = null;
			}
			return userDisableQuickTips;
		}

		@Override
		protected void onPostExecute(final boolean[] results) {

			if (results != null) {
				for (int i=0; i<NUMBER_OF_QUICK_TIPS; i++){
					Log.d(LOG_TAG, "onPostExecute" + " results["+i+"] = " + results[i]);
				}

				if (mHandler != null) {
					Log.d(LOG_TAG, "going to show QUICK_TIPS");

					// The Runnable checks mIsResumed when it runs, so a pause between posting and
					// running suppresses the tip.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mIsResumed) {
								try {

									int currentOrientation = mActivity
											.getResources().getConfiguration().orientation;

									// With a custom key, only its own entry matters; otherwise the
									// share-menu flag for the current orientation decides. For
									// example, in portrait with no key, results[0] true shows the
									// portrait tip.
									if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
										if (!isCustomizeQuickTips() && results[PORTRAIT_SHARE_MENU_QUICK_TIP])
											showPortraitShareMenuQuickTip();
										else if (isCustomizeQuickTips() && results[CUSTOMIZE_QUICK_TIPS]) {
											showPortraitShareMenuQuickTip();
										}
									} else {
										if (!isCustomizeQuickTips() && results[LANDSCAPE_SHARE_MENU_QUICK_TIP])
											showLandscapeShareMenuQuickTip();
										else if (isCustomizeQuickTips() && results[CUSTOMIZE_QUICK_TIPS]) {
											showLandscapeShareMenuQuickTip();
										}
									}
								} catch (Exception e) {
									Log.d(LOG_TAG, "show SHARE_MENU_QUICK_TIPS" + ", exception = " + e);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Opens the preferences file once with mode 0 and caches it. Returns null without an activity,
	 * and the callers' catch blocks log the exceptions that follow.
	 */
	private SharedPreferences getQuickTipsSharedPreferences() {
		if (mActivity == null) {
			return null;
		}

		if (mQuickTipsSettings == null) {
			mQuickTipsSettings = mActivity.getSharedPreferences(
					QUICK_TIPS_PREFERENCES,
					0);
		}
		return mQuickTipsSettings;
	}

}
