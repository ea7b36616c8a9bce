package com.htc.videohighlights.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib3.medialinksharedmodule.HDKLib3Util;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.videohighlight.report.ulog.BIdata;
import com.htc.videohighlights.VideoHighlightActivity;
import com.htc.videohighlights.fragment.export.ExportContext;
import com.htc.videohighlights.fragment.export.ExportUtils;
import com.htc.videohighlights.fragment.picker.BaseContentPicker;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.picker.MusicPicker;
import com.htc.videohighlights.fragment.picker.PickerViewPagerManager;
import com.htc.videohighlights.fragment.picker.ThemeMapping;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.fragment.ui.dialog.ExportAlertDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportProgress;
import com.htc.videohighlights.fragment.ui.dialog.ListDialog;
import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.videohighlights.fragment.ui.dialog.Ready2ShareAlertDialog;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.fragment.view.HighlightView;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.layout.ContentMaskLayout;
import com.htc.videohighlights.layout.LayoutSize;
import com.htc.videohighlights.layout.ZeroFrameLayout;
import com.htc.videohighlights.menu.MenuListAdpater;
import com.htc.videohighlights.menu.PopupMenuListView;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.util.CollaborateUtil;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.util.MainLooperStatus;
import com.htc.videohighlights.util.UpdateCollectionAsyncTask;
import com.htc.videohighlights.widget.HighlightActionBarExt;
import com.htc.videohighlights.widget.VHGridView;
import com.htc.videohighlights.widget.VHIconButton;
import com.htc.videohighlights.widget.VHListView;
import com.htc.videohighlights.widget.VHProgressBar;
import com.htc.zeroediting.ZeroEditingPreviewPlayerImpl;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.ZeroThemeResource;
import com.htc.zeroediting.detector.AudioUtil;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.ui.AudioHelper;
import com.htc.zeroediting.ui.ControllerHelperEx;
import com.htc.zeroediting.ui.ControllerListener;
import com.htc.zeroediting.ui.HBouncingListViewAdapter;
import com.htc.zeroediting.ui.MessageFactory;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ThemeColorsUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the click listener for the video view, the more button and the content mask, and as
 * the item listener for every popup menu. The protected hooks (getLayoutID, initExtUI,
 * toggleExtUI, remixFunc, the save and share steps) let a subclass change the layout and
 * behaviour.
 */
public class VideoHighlightFragment extends android.app.Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * java.util.logging logger used beside android.util.Log; both write under this class name or
	 * TAG.
	 */
	protected static final Logger LOG = Logger.getLogger(VideoHighlightFragment.class.getName());
	private static final String TAG = "VideoHighlightFragment";

	/**
	 * Created in initUI over mFooterBarContainer, which reconfigureVisibility shows only in
	 * landscape. It owns the seek bar, the play icon and the theme list that UiHandler checks
	 * before hiding.
	 */
	ControllerHelperEx mControllerHelper;
	RelativeLayout mFooterBarContainer;
	// *** Use preview player
	HighlightView mHighLightView;
	/**
	 * Resource context built in onCreate. onCreate throws IllegalStateException when it stays
	 * null, so every later getResources() call on it can assume it exists.
	 */
	protected Context mPackageContext = null;
	/**
	 * Hash code of the hosting activity, passed to ExportContext to identify this screen.
	 */
	protected int mID = 0;
	/**
	 * Task of the hosting activity. GeneralReceiver compares it with the "takId" extra of the
	 * export notification broadcast before it brings the task to the front.
	 */
	protected int mTaskId = 0;
	/**
	 * XML modification time of the project, recorded in onPauseRoutine. checkIfProjectNeedReLoad
	 * compares it on the next onResume; any difference clears the loaded flag so the project is
	 * read again.
	 */
	private long mXMLLastmodifiedTime = 0;

	// *** Use preview player
	protected final HighlightViewManager mHLViewManager = new HighlightViewManager(null);
	ProgressBar mProgressBar = null;

	/**
	 * Playhead relative to the music start. onProgress subtracts mMusicStartTimeMs, and states 3
	 * and 5 reset it to 0.
	 */
	long mCurrentPlayheadPosMs = 0;
	private RelativeLayout mLoading = null;

	private VHIconButton mBlockTabView = null;
	private VHIconButton mBlockVideoViewp = null;
	private VHIconButton mBlockVideoViewl = null;
	/**
	 * True while enableTouchOnVideoView(false) has raised the blocking views.
	 * isEnableTouchOnVideoView returns this flag unchanged, and onClick acts only while it is
	 * false.
	 */
	private boolean mBlockVideoViewFlag = false;

	private View mOSDComponentContainerP = null;
	private ZeroFrameLayout mOSDComponentContainerL = null;
	/**
	 * Created on resume by registerMLHDListener and released on pause. While it exists and the TV
	 * output is on, saveFunc refuses to save and the save menu item stays disabled.
	 */
	private HtcTvDisplayHelper mTVDisplayHelper = null;

	LinearLayout mFocusView = null;
	protected View mMainView = null;

	RelativeLayout mPortraitMain = null;
	/**
	 * Set in onCreateView from the display rotation, where only ROTATION_0 counts as portrait, and
	 * in onConfigurationChanged from the new configuration. It chooses the portrait-only layout
	 * steps and menu groups.
	 */
	boolean isPortrait = true;

	/**
	 * Current mute choice. updateMuteStatus sets it on resume, the mute button and volume
	 * broadcasts flip it, and state 101 persists and applies it.
	 */
	boolean mMute = false;

	RelativeLayout mPlayIconMask;
	private RelativeLayout mBraodcastIconMask;
	ContentMaskLayout mSelectContentMask;
	View mCoverView = null;
	private View mVideoView = null;

	/**
	 * Plain main-thread handler for delayed work: the 1500 ms touch re-enable after share or
	 * export, and the rotation autoplay posted by state 4.
	 */
	Handler mHandler = new Handler();

	HighlightActionBarExt mHighlightActionBar;
	/**
	 * Set before a preview regeneration that must end in sharing. onMusicAnalysisComplete consumes
	 * it, and afterSaveShareMenuItemClick and state 5 clear it.
	 */
	protected boolean toLeaveForShare = false;
	/**
	 * The export counterpart of toLeaveForShare: set in onSaveMenuItemClick when the project must
	 * be rebuilt first, and consumed by readyToExport.
	 */
	protected boolean toLeaveForExport = false;
	/**
	 * Passed to ExportUtils.share; true when the share began from the end-of-playback share
	 * button.
	 */
	private boolean mskipIntroductionBroadcastOnZero = false;
	private boolean mInviteMoreFriend = false;
	/**
	 * Set by onCompletion after the player is paused. updateDynamicUI, state 3 and callback 1 of
	 * processCallback consume it, so the end-of-playback mask or replay handling runs once.
	 */
	protected boolean isPlayToEnd = false;
	/**
	 * onPrepared starts playback on its own only while this is true. Share, save and state 5 set
	 * it false so that a regenerated project is not played.
	 */
	protected boolean mAutoStartPreview = true;

	/**
	 * Created at the end of initUI, so it exists before onResume calls setAnimating on it. It
	 * moves the picker page vertically in portrait.
	 */
	OnTouchManager mContentPickerOnTouchManager = null;

	private int[] mDPadNavi2AnimUP = null;
	private int[] mDPadNavi2AnimDown = null;
	private int[] mDPadNavi2AnimDownHint = null;
	private int[] mDPadNavi2AnimUpHint = null;

	private Menu mMenu = null;
	private VHIconButton mMoreBtn = null;
	private VHIconButton mToggleMuteBtn = null;
	VHIconButton mPlayPauseToggleBtn = null;

	private VHIconButton mBraodcastShareBtn = null;
	private VHIconButton mBraodcastReplayBtn = null;
	private VHIconButton mBraodcastRemixBtn = null;
	/**
	 * Checked together with a hidden loading overlay by each of the three end-of-playback buttons
	 * before it acts.
	 */
	boolean mBraodcastBtnsClickable = true;

	/*
	 * Menu List
	 */
	private MenuListAdpater mMoreMenuListAdapter = null;
	/**
	 * Popup for setting a start or end clip, built from vh_menu_set_clips. onItemLongClick shows
	 * it, so it must already exist from initPopupMenus.
	 */
	private PopupMenuListView mItemLongPressPopupWindow = null;
	/**
	 * Popup for the add action bar item. Its menu resource depends on where the screen was opened
	 * from; see getMenuId.
	 */
	private PopupMenuListView mPlusPopupWindow = null;

	private MenuItem mShareMenuItem = null;
	private MenuItem mAddMenuItem = null;
	private MenuItem mSaveMenuItem = null;
	private MenuItem mRefreshOnActionBarMenuItem = null;
	/**
	 * True from preSaveShareMenuItemClick until afterSaveShareMenuItemClick. While it is true,
	 * onPrepared does not autoplay but calls onMusicAnalysisComplete, and every
	 * setPlaybackMenuEnabled call receives !mShareSavePressed as its enable-all flag.
	 */
	boolean mShareSavePressed = false;
	/**
	 * Set when the reset-default-music menu entry is chosen and cleared at the end of onResume.
	 * While it is set, the share action bar item does nothing.
	 */
	private boolean mResetToDefaultMusicPressed = false;

	/**
	 * Last bundle received with the music-analysis-complete callback.
	 */
	Bundle music_args;
	/**
	 * Reported by onMusicTime. onProgress subtracts it; for example a music start of 2000 ms and a
	 * progress of 5000 ms give a playhead of 3000 ms.
	 */
	long mMusicStartTimeMs = 0;
	long mLastBeatTimeMs = 0;

	/**
	 * Set to 1 by getLayoutID. toggleReloadPlayStopState shows the end-of-playback mask only when
	 * this is not 2.
	 */
	protected int mLaunchMode = 0;

	/**
	 * True while the content mask fades out. It lets a fade-in start again over a mask that is
	 * still visible but on its way out.
	 */
	boolean mContentMaskInFadeOutAnimation = false;

	/**
	 * Read from FileUtils on each resume. When true after a return from share, music or settings,
	 * onResume shows the content mask instead of keeping the old preview.
	 */
	boolean isDeselectAllContentOnResume = false;

	/**
	 * Path of the cover currently shown. Null on resume means the default thumbnail is loaded; the
	 * same path again is not decoded twice.
	 */
	private String mCoverPath = null;
	/**
	 * False from onCreate and true at the end of onDestroy. FragmentStatusImpl reports inactive
	 * once it is true, so runnables posted earlier skip their view work.
	 */
	boolean mDestroyed = false;
	/**
	 * Queried by nearly every posted runnable, so work that lands after destruction does nothing.
	 */
	final FragmentStatusImpl mFragmentStatusImpl = new FragmentStatusImpl(this);

	/**
	 * Cancelled without interrupting and dropped in onPause.
	 */
	UpdateCollectionAsyncTask mUpdateCollectionAsyncTask = null;
	/**
	 * Counts rotation-related play requests. State 4 captures the value in its posted runnable,
	 * and the runnable plays only if no newer request raised it. For example, state 4 captures 5
	 * and posts; a seek-complete callback raises it to 6 first, so the runnable sees 5 != 6 and
	 * does nothing.
	 */
	long mChangeRotationId = 0;
	/**
	 * Set by onConfigurationChanged when playback was running. The state 4 runnable or the
	 * seek-complete callback resumes playback and clears it.
	 */
	boolean mScheduleToAutoPlay = false;

	/**
	 * Chooses vh_mainmenu_clear over vh_mainmenu. Setting a start or end clip turns it on,
	 * clearing them turns it off, and updateMenuByProject recomputes it from the project.
	 */
	private boolean mbShowClearMenu = false;

	/**
	 * When it is true as a project update arrives, the update clears it and reloads the preview
	 * once, unless the loading overlay is already up.
	 */
	boolean mReserveResumePlay = false;

	/**
	 * Window background saved before landscape clears it, so portrait can put it back.
	 */
	private Drawable mThemeBackground = null;

	String EXPORT_WAKE_LOCK_TAG = "DoNotSleepDuringExporting";

	/**
	 * Answers queryExporStatus in onResume and is also attached before export and share. Both
	 * outcomes dismiss MainLoading; only the not-exporting outcome goes on to reload the pickers
	 * through postLoadProjectForOnResume.
	 */
	ExportUtils.QueryExportStatusListener mQueryExporStatusListener = new ExportUtils.QueryExportStatusListener() {
		public void isExporting(boolean isBackGroundExporting) { OnQueryExportStatusComplete(true); }
		public void notExporting() { OnQueryExportStatusComplete(false); }
		public void onState(int state) {}
		public void onExportComplete(String path, boolean isShare, boolean isBackGroundExporting) {}

		public void OnQueryExportStatusComplete(boolean bIsExporting) {
			LOG.log(Level.INFO, "OnQueryExportStatusComplete : bIsExporting = " + bIsExporting);
			MainLoading.dismiss();
			if (!bIsExporting) {
				postLoadProjectForOnResume();
			}
		}
	};

	/**
	 * While this popup shows, gaining focus does not bring up the controller. A vertical drag on
	 * the picker page dismisses it.
	 */
	private PopupWindow mNewFriendContentNotification = null;

	// ****for update layout when the bitmap is loaded
	private HighlightViewManager.UpdateUILayoutListner mUpdateUILayoutListner = new HighlightViewManager.UpdateUILayoutListner() {
		public void onSurfaceTextureSizeChanged() {}
		public void onUpdatePickerLayout() { onUpdateUILayout(); }

		// A layout update from the manager removes the touch blockers and lets the content picker
		// play only if the focus view currently holds focus.
		public void onUpdateUILayout() {
			enableTouchOnVideoView(true);
			allowZoePlay(mFocusView.isFocused());
		}
	};

	/**
	 * One listener shared by all three pickers, so a theme or music pick takes the same path as
	 * the matching controller event.
	 */
	private BasePicker.PickerListener mPickerListener = new BasePicker.PickerListener() {
		public void onMultipleItemsSelect(String tag, java.util.List<String> items, Object... extraFields) {
			multiSelectDone(getFocusPicker());
		}

		public void onSingleItemSelect(String tag, String item, Object... extraFields) {
			Log.d(TAG, tag + ", onSingleItemSelect = " + item);
			// Any pending load and its overlay are dropped before the new selection is applied.
			mHLViewManager.cancelLoading();
			LoadingProgress.dismiss();
			if (tag.equals(PickerViewPagerManager.THEME_PICKER_TAG)) {
				onThemePickerClicked(item);
			} else if (tag.equals(PickerViewPagerManager.MUSIC_PICKER_TAG)) {
				onMusicPickerClicked((MusicItem) extraFields[0], true);
			} else if (tag.equals(PickerViewPagerManager.CONTENT_PICKER_TAG)) {
				// A content pick stops playback. With nothing selected, or with no content picker,
				// isDeselectAll is true and the content mask appears; otherwise the play icon
				// comes back. The extension UI follows the same test.
				ContentPicker contentPicker = (ContentPicker) getPickerById(0);
				boolean noContentSelected = contentPicker == null || contentPicker.getSelecteditemCount() <= 0;
				toggleReloadPlayStopState(false, true, noContentSelected, true, false);
				toggleExtUI(!noContentSelected);
			}
		}

		public void onVideoHighlightProjectUpdate(VideoEditorProject project) {
			LOG.log(Level.WARNING, "onVideoHighlightProjectUpdate");

			// The reserve flag turns this update into a one-time reload. Without it, only the
			// masks and end-of-playback state are refreshed.
			if (mReserveResumePlay) {
				mReserveResumePlay = false;
				LOG.log(Level.INFO, "reserveResumePlay. load it at main process");
				if (LoadingProgress.isShowing())
					return;

				toggleReloadPlayStopState(false, true, false, false, false);
			} else {
				LOG.log(Level.INFO, "reserveResumePlay. no need to load it");
				// we also need to update preview stop state
				removePlayIcon(true);
				updateDynamicUI();
			}
		}

		// show or hide preview component base on fragment states
		private void updateDynamicUI() {
			// Does nothing until the project is loaded. After a play reached its end, it shows the
			// play icon again and pauses, so the next tap replays.
			if (!mHLViewManager.isProjectLoaded()) {
				LOG.log(Level.INFO, "updateDynamicUI, but project is not loaded");
				return;
			}
			if (isPlayToEnd) {
				isPlayToEnd = false;
				// play again
				mPlayIconMask.setVisibility(View.VISIBLE);
				ViewUtils.fadeIn(mPlayIconMask, 0.5, null, true);
				togglePlayPauseState(false, false);
			}
		}

		// Called when the picker leaves multi-select. The new selection is written to the project
		// only if isUserSelectedUrisChanged reports a change.
		public void multiSelectDone(BasePicker picker) {
			// when picker is end of multiselect we will call this function.
			LOG.log(Level.WARNING, "multiSelectDone callback");
			saveContentChanges();
		}
	};

	protected ExportContext mExportContext = null;// *** Show the export dialog
	protected ExportUtils mExportUtils = null;

	private boolean mShare2ShoeBox = false;
	protected boolean mIsResumed = true;

	private GeneralReceiver mIntentReceiver = null;

	private boolean mBackFromMusciPicker = false;
	private boolean mBackFromVideoSettings = false;

	/**
	 * Bridges player events to the fragment: onLoad runs onPrepared, onDurationFinished runs
	 * onCompletion, and the one-argument onError forwards with extra 0.
	 */
	ZeroEditingPreviewPlayerListenerV2 mPreviewPlayerListener = new ZeroEditingPreviewPlayerListenerV2() {
		public void onLoad() { onPrepared(); }
		public void onSetAspectRatio(int ratio) {}
		public void onError(int errorCode) { onError(errorCode, 0); }
		public void onStop() {}
		public void onDurationFinished() { onCompletion(); }
		public int onCallback(int type, Bundle args) { return 0; }
		public void onProgress(long ms) { mCurrentPlayheadPosMs = ms - mMusicStartTimeMs; }
		// The last beat starts at the music start until a callback reports a later last_beat_time.
		public void onMusicTime(long musicStartMs, long musicEndMs) { mMusicStartTimeMs = musicStartMs; mLastBeatTimeMs = musicStartMs; }

		// The branches are tested in order. A project that is ready, not playing, and has no share
		// or save pending starts playing. A pending share or save goes to onMusicAnalysisComplete
		// instead. A load that was not meant to autoplay ends in state 5. If playback already
		// runs, the cover is hidden and the mute choice is applied. The first branch needs
		// !mShareSavePressed, so a share never autoplays.
		public void onPrepared() {
			LOG.log(Level.INFO, "before mPreviewPlayerListener onPrepared");
			enableTouchOnVideoView(true);

			if (mAutoStartPreview && !isNoSelectContentOrWaitingContent() && !(mShareSavePressed) && !mHLViewManager.isPlaying()) {
				LOG.log(Level.INFO, "auto toggle play state");
				removePlayIcon(false);
				togglePlayPauseState(true, false);
			} else if (mShareSavePressed) {
				onMusicAnalysisComplete();
			} else if (LoadingProgress.isShowing() && !mAutoStartPreview) {
				if (mFragmentStatusImpl.isActive()) {
					// State 5 resets progress, drops the overlay and marks the project as not
					// loaded.
					onStateChanged(5);
				}
			} else if (mAutoStartPreview && !isNoSelectContentOrWaitingContent() && mHLViewManager.isPlaying()) {
				enableHighlightView(true, false);
				mHLViewManager.enableMute(getActivity(), mMute);
			} else {
				LOG.log(Level.INFO, "remove play icon by " + mAutoStartPreview + "," + isNoSelectContentOrWaitingContent() + "," + mShareSavePressed + ","
						+ mHLViewManager.isPlaying());
			}
		}

		@Override
		public void onStart() {
			LOG.log(Level.INFO, "onStart");
		}

		// Pauses first and sets the flag after, so the pause path does not see the end-of-playback
		// flag.
		public void onCompletion() {
			LOG.log(Level.INFO, "onCompletion");
			togglePlayPauseState(false, false);// stop the player
			isPlayToEnd = true;
		}

		public void onFailed(String message) {
			LOG.log(Level.SEVERE, "Exception occured while playing video highlights » " + message);
			LoadingProgress.dismiss();
			// The failure toast uses the package context's string because the activity context may
			// not carry these resources.
			Toast.makeText(getActivity(), mPackageContext.getString(R.string.general_failure), Toast.LENGTH_LONG).show();
		}

		public void onError(int what, int extra) {
			LOG.log(Level.INFO, "onError [" + what + "][" + extra + "]");
			LoadingProgress.dismiss();
		}

		public void onTheme(String theme) {
			LOG.log(Level.INFO, "onTheme theme=" + theme);
			onThemePickerClicked(theme);
		}

		// A cover from the player replaces the shown image and ends the loading overlay.
		public void onCover(Bitmap coverImg) {
			LOG.log(Level.INFO, "onCover call update cover");
			updateCover(coverImg);
			LoadingProgress.dismiss();
		}

		public void onMediaInfoAllDone() {
			LOG.log(Level.INFO, "onMediaInfoAllDone");
		}
	};

	// ****for check the cover image and creat the project
	ExportUtils.VirtualKeyBoardHiddenListener mVirtualKeyBoardHiddenListener = new ExportUtils.VirtualKeyBoardHiddenListener() {
		public void action(boolean hidden) { hideVirtualKeyBoard(); }

		// Used while an export gathers project info. When a share or an invite is pending it
		// continues that action. Otherwise the new cover path is stored in the project and saved.
		public void hasCreateProjectInfo(String Name, String cover_path) {
			if (toLeaveForShare) {
				onShareMenuItemClick(false);
				return;
			}
			if (mInviteMoreFriend) {
				onInviteMoreFriendClick();
				return;
			}
			// save to prj
			HighlightViewManager.getVideoProject().setCoverPath(cover_path);
			HighlightViewManager.getPlayer(getActivity()).saveProejctChanges(HighlightViewManager.getVideoProject());
		}

	};
	/**
	 * Created in initUI. onKeyDown uses it to pop up the volume panel on volume keys.
	 */
	AudioHelper mAudioHelper = null;

	// *** to avoid handlemessage executed in wrong place
	final Handler mUIHandler = new UiHandler(this);

	/**
	 * Keeps the hide lock for the action bar and controller bar; UiHandler messages 1 to 4 call
	 * into it.
	 */
	VideoHighlightFragment.ControllerManager mControllerMgr = new VideoHighlightFragment.ControllerManager(this);

	/**
	 * Events from the landscape controller bar. The EV_ON_HIT case also serves media keys through
	 * onKeyDown.
	 */
	private ControllerListener mControllerListener = new ControllerListener() {

		@Override
		public void onEvent(int what, Object event_data) {
			LOG.log(Level.INFO, "onEvent, what = " + what + ", event_data = " + event_data);
			switch (what) {
				case ControllerHelperEx.EV_SELECT_THEME: {
					onThemePickerClicked((String) event_data);
					// Re-reads the project's theme into the controller's theme list after the
					// pick.
					setCurrentThemeToControllerHelper(HighlightViewManager.getVideoProject());
					break;
				}
				case ControllerHelperEx.EV_APPLY_TO_ALL: {
					onMusicPickerClicked((MusicItem) event_data, true);
					break;
				}
				case ControllerHelperEx.EV_RESTORE_RECENT_MUSIC: {
					onMusicPickerClicked((MusicItem) event_data, false);
					break;
				}
				case ControllerHelperEx.EV_ON_SAVE:
					saveFunc();
					break;
				// Play or pause only while the fragment is not destroyed.
				case ControllerHelperEx.EV_ON_HIT:
					if (mFragmentStatusImpl.isActive()) {
						togglePlayPauseState(true, false);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Set from the return value of remixProjectWithConfirmDlg and cleared in each onResume. While
	 * it is true, remixFunc does nothing.
	 */
	private boolean m_isBlockingRemixNeeded = false;
	/**
	 * Holds a Configuration orientation constant and is set only by configForOrientation. It stays
	 * 0 until the first configuration, which neither portrait nor landscape checks match.
	 */
	int mCurrentOrientation = 0;
	/**
	 * Sentinel meaning no content grid item has had focus yet; updateFocusPicker resets the index
	 * to it.
	 */
	int INITIAL_VALUE = -100;
	int mLastFocusContentItemIndex = INITIAL_VALUE;
	/**
	 * Created in initSense6Pickers during onCreateView. The casts in this class use tab 0 as the
	 * ContentPicker, tab 2 as the MusicPicker and tab 1 as the theme picker with a VHGridView.
	 */
	PickerViewPagerManager mPickerViewPageManager = null;

	final void postLoadProjectForOnResume() {
		// Runs on the UI thread so the export-status callback can trigger it from any thread; it
		// is skipped once the fragment is destroyed.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
					LOG.log(Level.INFO, "load Project");
					updatePickers();
				} else {
					LOG.log(Level.WARNING, "Not called auto updatePickers");
				}
			}
		});

	}

	boolean mGestureDectectClick = false;

	/**
	 * Loads the project into the pickers. The content picker gets selectAll true only when a
	 * collaborate event exists, is not available, has not yet been through select-all, and is not
	 * pseudo data; every other case keeps the stored selection. The focused tab is then refreshed
	 * and picker clicks are enabled.
	 */
	final void updatePickers() {
		ContentPicker contentPicker = (ContentPicker) getPickerById(0);
		if (contentPicker != null) {
			boolean isHasRunSelectAll = contentPicker.isHasRunSelectAll();
			if (FragmentInput.getCurrent().getCollaborateEvent() == null ||
					CollaborateUtil.isCEAvailable(FragmentInput.getCurrent().getCollaborateEvent()) ||
					isHasRunSelectAll ||
					FragmentInput.getCurrent().isPseudoCollaborateEventData()) {
				Log.d(TAG, "updatePickers updateContentItems  go false");
				contentPicker.updateContentItems(HighlightViewManager.getVideoProject(), false);
			} else {
				Log.d(TAG, "updatePickers updateContentItems  go true to seleca all");
				contentPicker.updateContentItems(HighlightViewManager.getVideoProject(), true);
			}
		}
		try {
			Log.e(TAG, "going to checkAfterProjectLoaded");
			// Any exception here, such as a missing project or a wrong picker type, is logged, and
			// the focus and click steps below still run.
			MusicPicker p = (MusicPicker) getPickerById(2);
			p.checkAfterProjectLoaded(HighlightViewManager.getVideoProject().getZTheme(), true);
		} catch (Exception e) {
			Log.e(TAG, "updatePickers CRITICAL error");
			e.printStackTrace();
		}
		updateFocusPicker();
		setEnablePickerClick(true);
	}

	/**
	 * The player is initialised before the package context, and a missing package context ends
	 * creation with IllegalStateException. The BIdata counters start from zero for each new
	 * screen, and the dimension scale ratio is computed before any view is sized with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "App onCreate");
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onCreate.start");
		mDestroyed = false;
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The hash code stays the same for this activity instance, so ExportContext can tell this
		// screen apart from others.
		mID = this.getActivity().hashCode();
		mTaskId = getActivity().getTaskId();
		LOG.log(Level.INFO, "Init player");
		mHLViewManager.initPlayer(getActivity());
		Log.d(TAG, "ExportZero taskId = " + mTaskId);

		try {
			mPackageContext = ViewUtils.createVideoHighlightContext(getActivity());
			Log.d(TAG, "createPackageContext = " + mPackageContext);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "onCreate(): " + e.getMessage());
			e.printStackTrace();
		}

		if (mPackageContext == null)
			throw new IllegalStateException("createPackageContext fail");

		// Counters are reset only when something was counted.
		if (BIdata.total > 0) {
			Log.d(TAG, "BIdata reset");
			BIdata.total = 0;
			BIdata.remix = 0;
			BIdata.select_music = 0;
			BIdata.trim = 0;
			BIdata.chronological = 0;
			BIdata.video_audio = 0;
		}
		Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getRealSize(p);
		ZeroParams.calculateDimensionScaleRatioByScreenResulotion(getActivity());
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onCreate.end");
	}

	/**
	 * Returns true only when the content picker is in user-selected mode and the project must be
	 * written again. That happens when the picker's URIs differ from the project's as sets, or
	 * there is no project, or the project's latest media time is 0 or less, or the project was not
	 * in user-select mode. Sets ignore order and duplicates: project [a, b] and picker [b, a, a]
	 * compare equal. Without a content picker the result is false.
	 */
	public boolean isUserSelectedUrisChanged() {
		boolean result = false;

		boolean isNeedResaveThemeMusic = false;
		boolean isUserSelectedSrcChanged = false;
		boolean restoreChronological = false;

		ContentPicker contentPicker = (ContentPicker) getPickerById(0);
		if (contentPicker != null) {
			isUserSelectedSrcChanged = contentPicker.isInUserSelectedContentMode();
			HashSet<String> set1 = new HashSet<String>();
			HashSet<String> set2 = new HashSet<String>();

			String fromGal[] = contentPicker.getUserLocalSelectedUris();
			VideoEditorProject vp = HighlightViewManager.getVideoProject();

			if (vp != null) {
				restoreChronological = vp.isUserSelectContentMode();
			} else {
				restoreChronological = false;
			}

			// A project without URIs counts as an empty set.
			if (vp != null && vp.getUserSelectedUris() != null && vp.getUserSelectedUris() != null) {
				String uris[] = vp.getUserSelectedUris();
				for (String s : uris) {
					set1.add(s);
				}
			}
			if (fromGal != null) {
				for (String s : fromGal) {
					set2.add(s);
				}
			}

			// Only user-selected mode can report a change, whatever the sets hold.
			if (isUserSelectedSrcChanged
					&& ((!set1.equals(set2)) || vp == null || vp.getLatestMediaTime() <= 0 || !restoreChronological)) {
				isNeedResaveThemeMusic = true;
			}

			if (isNeedResaveThemeMusic)
				result = true;
		}
		return result;
	}

	/**
	 * Listeners are removed from the manager and the export helper before the views are nulled, so
	 * later callbacks find nothing to update. BIdata is reported once here. mDestroyed is set
	 * last, and runnables posted earlier on the main thread run afterwards and see it.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "App onDestroy");
		super.onDestroy();
		FragmentInput.onDestroy(getActivity());
		ThemeMapping.deInit();
		LoadingProgress.deInit(this);

		if (mHLViewManager != null) {
			mHLViewManager.deInitPlayer(getActivity());
			mHLViewManager.setPreviewPlayerListener(null);
			mHLViewManager.setUpdateUILayoutListner(null);
			mHLViewManager.setHighlightView(null);
		}
		if (mExportUtils != null) {
			mExportUtils.setVirtualKeyBoardHiddenListner(null);
			mExportUtils.attachExportStatusListener(null);
		}
		if (mSelectContentMask != null) {
			mSelectContentMask.stopAnimation();
		}
		if (mHighlightActionBar != null) {
			mHighlightActionBar.onDestory(getActivity());
			mHighlightActionBar = null;
		}

		ContentPicker contentPicker = (ContentPicker) getPickerById(0);
		if (contentPicker != null) {
			contentPicker.onDestroy();
		}

		BIdata_Ulog();
		deInitUI();
		mDestroyed = true;
	}

	/**
	 * Sends the BIdata counters only when at least one action was counted.
	 */
	private void BIdata_Ulog() {
		if (BIdata.total > 0) {
			BIdata.report();
		}

	}

	/**
	 * Inflates the layout from getLayoutID and always uses the portrait root as the view, even in
	 * landscape. Orientation is taken from the display rotation, so ROTATION_180 also counts as
	 * landscape. The immediate orientation setup happens here, and reconfigureUI is posted to run
	 * after layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "App onCreateView");
		View view = null;
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		super.onCreateView(inflater, container, savedInstanceState);

		mMainView = inflater.inflate(getLayoutID(), null);
		mPortraitMain = (RelativeLayout) mMainView.findViewById(R.id.VHFramgmentLayoutPortrait);
		// Captured before landscape can clear the window background, so portrait can restore it.
		mThemeBackground = getActivity().getWindow().getDecorView().getBackground();

		mBlockVideoViewp = (VHIconButton) mMainView.findViewById(R.id.block_video_viewp);
		// Creates the action bar helper, which configSystemUI uses during configForOrientation
		// below.
		initSense6Components();
		// The pickers must exist before initUI, which gives mPickerViewPageManager to
		// OnTouchManager and looks pickers up by id.
		initSense6Pickers(mPortraitMain);
		int rotation = SystemUtils.getRotation(getActivity());
		if (rotation == Surface.ROTATION_0) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		view = mPortraitMain;
		mPortraitMain.setVisibility(View.VISIBLE);

		Log.d(TAG, "eastern test port");
		initUI(mPackageContext, view);
		dumpWindow();
		initExportUtils();
		int currOrientation = Configuration.ORIENTATION_PORTRAIT;
		if (!isPortrait) {
			currOrientation = Configuration.ORIENTATION_LANDSCAPE;
			// Landscape stops picker view updates; reconfigureUI for portrait starts them again
			// with stopUpdateView(false).
			if (mPickerViewPageManager != null)
				mPickerViewPageManager.stopUpdateView(true);
		} else {
			currOrientation = Configuration.ORIENTATION_PORTRAIT;
		}

		configForOrientation(currOrientation);
		postConfigForOrientation(currOrientation);
		return mMainView;
	}

	private void initSense6Components() {
		configureActionBar();
	}

	private void configureActionBar() {
		mHighlightActionBar = new HighlightActionBarExt(getActivity(), getActivity().getActionBar());
	}

	/**
	 * Posted on mHighLightView, so it needs initUI to have found a HighlightView. It runs after
	 * pending layout and only while the fragment is not destroyed.
	 */
	private void loadDefaultCover() {
		mHighLightView.post(new Runnable() {
			@Override
			public void run() {
				if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
					updateCover(BitmapFactory.decodeResource(mPackageContext.getResources(), R.drawable.empty_thumbnail));
				}
			}
		});
	}

	/**
	 * Besides choosing the layout it sets mLaunchMode to 1; a subclass that overrides it chooses
	 * both.
	 */
	protected int getLayoutID() {
		Log.d(TAG, "getLayoutID levelone");
		mLaunchMode = 1;
		return R.layout.vh_sense60_levelone;
	}

	public Context getPackageContext() {
		return mPackageContext;
	}

	/***********************************************************************
	 * Debug interface
	 ************************************************************************/
	protected void dumpWindow() {
		// Logs every view under the decor view depth first, one line per view with its id.
		View view = getActivity().getWindow().getDecorView();
		LOG.log(Level.INFO, "id = " + view.getId() + " : " + view);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			dumpView(vg);
		}
	}

	private void dumpView(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View cv = vg.getChildAt(i);
			LOG.log(Level.INFO, "id = " + cv.getId() + " : " + cv);
			if (cv instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) cv;
				dumpView(g);
			}
		}
	}

	/***********************************************************************
	 * Activity Notify Interface
	 ************************************************************************/
	@Override
	public void onResume() {
		// Two paths. After a return from share, the music picker or video settings, the project is
		// not reloaded: the content mask shows if all content is deselected, otherwise the cover
		// and menus are refreshed. Any other resume reloads the pickers, either at once or after
		// asking whether an export is running. Mute, focus picker, recent music and orientation
		// are then refreshed, and the receiver that onPause removes is registered.
		Log.d(TAG, "App onResume+");
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onResume.start");
		super.onResume();
		mIsResumed = true;
		registerMLHDListener();
		m_isBlockingRemixNeeded = false;
		// Paired with unLockPlayer in onPause.
		mHLViewManager.lockPlayer(getActivity());
		// Ends the process when the project folder cannot be read.
		checkDataAccessRightBeforeStart();
		// Compares the XML time recorded at pause, so edits made while away force a reload.
		checkIfProjectNeedReLoad();
		getActivity().invalidateOptionsMenu();

		// FragmentInput is read by most of what follows. A failure does not stop onResume; it only
		// shows a toast near the end.
		boolean okStartUp = FragmentInput.setCurrent(getActivity());

		ContentPicker cP = (ContentPicker) getPickerById(0);

		if (cP != null) {
			cP.setNumFreindContentColumns(4);
		}

		if (mHighlightActionBar != null) {
			mHighlightActionBar.updateTitleText(mPackageContext.getResources().getString(R.string.vh_actionbar_title));
		}

		if (mCoverPath == null) {
			loadDefaultCover();
		}

		mHLViewManager.setPreviewPlayerListener(mPreviewPlayerListener);
		isDeselectAllContentOnResume = FileUtils.isUserDeselectAllContent(mPackageContext);
		Log.d(TAG, "onResume isDeselectAllContent = " + isDeselectAllContentOnResume);
		setEnablePickerClick(true);
		Log.d(TAG, "check params beShare2ShoeBox = " + mShare2ShoeBox);
		Log.d(TAG, "check params mBackFromMusciPicker = " + mBackFromMusciPicker + " mBackFromVideoSettings = " + mBackFromVideoSettings);
		// Each return flag is consumed once here.
		if (mShare2ShoeBox || mBackFromMusciPicker || mBackFromVideoSettings) {
			mShare2ShoeBox = false;// share to share shoe box
			mBackFromMusciPicker = false; // back from music picker
			mBackFromVideoSettings = false; // back from video settings

			// With everything deselected, the overlay stays up, picker clicks are blocked, the
			// player is dropped and playback stops behind the content mask.
			if (isDeselectAllContentOnResume) {
				// go to content picker
				showLoadingProgress();
				setEnablePickerClick(false);
				mHLViewManager.setPlayer(null);
				toggleReloadPlayStopState(false, false, true, false, false);
			} else {
				enableHighlightView(false, false);
				setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent(),
						isContentReady(),
						(!mShareSavePressed));
			}
			// State 1 applies the mute choice, resets the controller's play icon and recomputes
			// the clear-menu choice from the project.
			onStateChanged(1);
		} else {
			// When playing and exporting may overlap, the reload starts at once. Otherwise
			// MainLoading stays up until mQueryExporStatusListener answers, and the reload runs
			// only when no export is going on.
			if (ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
				postLoadProjectForOnResume();
			} else {
				MainLoading.show(getActivity());
				mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
				mExportUtils.queryExporStatus();
			}
		}

		updateMuteStatus();
		BasePicker focusPicker = getFocusPicker();

		if (focusPicker != null) {
			focusPicker.updateViewNow();
			focusPicker.setPickerTextHighlight(true);
		}

		MusicPicker p = ((MusicPicker) getPickerById(2));
		if (p != null) {
			String projectPath = (String) FragmentInput.getCurrent().getEventValue(0);
			// Recent music is stored per project path, event value 0 of FragmentInput.
			p.restoreRecentMusic(getActivity(), projectPath);
			p.updateViewNow();// show cache view first
			p.setPickerListener(mPickerListener);
		}
		// Clears an animating state left from before the pause; for a valid manager this also lets
		// the layout take touches again.
		mContentPickerOnTouchManager.setAnimating(false);
		if (!okStartUp) {
			Toast.makeText(getActivity(), mPackageContext.getString(R.string.general_failure), Toast.LENGTH_LONG).show();
			LOG.log(Level.SEVERE, "Fail to initialize FragmentInput");
		}

		// Re-applied because the rotation may have changed while the fragment was paused.
		configForOrientation(getResources().getConfiguration().orientation);
		registerBroadcastReceiver();
		mResetToDefaultMusicPressed = false;
		Log.d(TAG, "App onResume-");
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onResume.end");
	}

	/**
	 * A music volume of 0 forces mute. Otherwise the stored preference decides, and it also
	 * decides when no AudioManager is available. Volume 0 with preference false gives mute true;
	 * volume 7 with preference false gives false.
	 */
	private void updateMuteStatus() {
		boolean bMute = false;
		AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			final int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			final int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			final int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			LOG.log(Level.INFO, "musicVolume=" + musicVolume + ", ringVolume=" + ringVolume + ",systemVolume=" + systemVolume);
			bMute = (musicVolume == 0) ? true : false;
			if (bMute) {
				mMute = bMute;
			} else {
				mMute = com.htc.videohighlights.pref.UserPreference.getPref(getActivity(), "com.htc.videohighlight.pref.mute");
			}
		} else {
			bMute = com.htc.videohighlights.pref.UserPreference.getPref(getActivity(), "com.htc.videohighlight.pref.mute");
			mMute = bMute;
		}
	}

	/**
	 * Shared pause cleanup. It ends a pending share or save, stops playback as state 3, mutes the
	 * player, optionally cancels export, closes every dialog and menu, stops the pickers, and
	 * records the XML time for checkIfProjectNeedReLoad. It also detaches the export listener and
	 * TV helper and releases the wake lock.
	 */
	private void onPauseRoutine() {
		afterSaveShareMenuItemClick();
		onStateChanged(3);
		if (mHLViewManager != null) {
			mHLViewManager.enableMute(getActivity(), true);
			if (ZeroParams.CANCEL_EXPORT_ON_PAUSE)
				mHLViewManager.cancelExportVideoHighlight(getActivity(), null);
		}

		ExportProgress.dismiss();
		ExportAlertDialog.dismiss();
		ExportDialog.dismiss();
		LoadingProgress.dismiss();
		Ready2ShareAlertDialog.dismiss();
		MainLoading.dismiss();
		ListDialog.dismiss();
		closeContextMenu();
		// Tabs 0 to 2 are the three pickers. Their listeners are removed here and given back on
		// resume and when tabs refresh.
		for (int i = 0; i < 3; i++) {
			BasePicker picker = getPickerById(i);
			if (picker != null) {
				picker.onStop(true);
				picker.setPickerListener(null);
			}
		}

		if ((mBraodcastIconMask != null) && (mBraodcastIconMask.getVisibility() == View.VISIBLE)) {
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
		}

		// To avoid reload thumbnail before user start play.
		if (mHLViewManager != null && HighlightViewManager.getVideoProject() != null) {
			// Recorded after this screen's own saves, so only changes made elsewhere trigger a
			// reload on resume.
			mXMLLastmodifiedTime = HighlightViewManager.getVideoProject().lastXmlModifiedTime();
		}
		mExportUtils.attachExportStatusListener(null);
		// Passes false, so every menu item except broadcast is enabled; registerMLHDListener
		// applies the TV state again on the next resume.
		disableSaveMenu(false);
		unregisterMLHDListener();
		SystemUtils.releaseWakeLock();
	}

	/**
	 * Content and the no-content indicator are saved first, while the pickers still hold their
	 * selection and listeners. onPauseRoutine then stops them, recent music is written to
	 * my_recent.txt under the project path, and the player lock, async task and receiver are
	 * released.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "App onPause+");
		super.onPause();
		mIsResumed = false;

		saveContentChanges();
		saveNoContentIndicatorFile();

		onPauseRoutine();

		MusicPicker p = ((MusicPicker) getPickerById(2));
		if (p != null) {
			ArrayList<String> recent = p.getMyRecentMusic();
			ArrayList<Integer> gainMode = p.getMyRecentGainMode();
			ArrayList<Long> suggestedSegment = p.getMyRecentSuggestedSegment();
			ArrayList<Long> startMs = p.getMyRecentMusicStartTime();
			ArrayList<Long> endMs = p.getMyRecentMusicEndTime();

			Log.d(TAG, "onPause going to writeRecentMusic2SDCard");
			Log.d(TAG, "onPause recents size=" + recent.size());
			String projectPath = (String) FragmentInput.getCurrent().getEventValue(0);
			FileUtils.saveRecentMusic2SDCard(getActivity(), projectPath, "my_recent.txt", recent, gainMode, suggestedSegment, startMs, endMs);
		}

		mHLViewManager.unLockPlayer();

		if (mUpdateCollectionAsyncTask != null) {
			mUpdateCollectionAsyncTask.cancel(false);
			mUpdateCollectionAsyncTask = null;
		}

		getActivity().unregisterReceiver(mIntentReceiver);
		Log.d(TAG, "App onPause-");
	}

	// replaces pending show/hide messages with the given one
	final void sendShowHideMessage(int view_status) {
		// Drops queued show (1) and hide (2) messages, so only the latest request runs; queued
		// lock and unlock messages (3, 4) stay. Focus gained and then lost within 40 ms queues 1,
		// then replaces it with 2, so only the hide runs.
		MessageFactory.removeMessage(1, mUIHandler);
		MessageFactory.removeMessage(2, mUIHandler);
		MessageFactory.sendMessageDelay(view_status, mUIHandler, 40);

	}

	/**
	 * Rebuilds the more-menu adapter from vh_mainmenu or vh_mainmenu_clear. Unless the screen was
	 * opened from Zero, only the portrait group list is used; from Zero the list also includes
	 * landscape_only_2.
	 */
	private void initMorePopupMenus(boolean clearMenu) {
		final int[] mainMenuPortraitAll = {
				R.id.menu_group_portrait_only,
				R.id.menu_group_required,
				R.id.menu_group_refresh
		};
		final int[] mainMenuLandscapeAll = {
				R.id.menu_group_portrait_only,
				R.id.menu_group_required,
				R.id.menu_group_refresh,
				R.id.menu_group_landscape_only_2
		};
		// The open list dialog is closed because its adapter is about to be replaced.
		ListDialog.dismiss();
		mMoreMenuListAdapter = null;
		// The old adapter is nulled first, so a lookup of FragmentInput that throws leaves no
		// adapter rather than a stale one.
		if (!clearMenu) {
			if (!FragmentInput.isFromZero.equals(FragmentInput.getCurrent().getFromApp())) {
				mMoreMenuListAdapter = new MenuListAdpater(getActivity(), R.menu.vh_mainmenu,
						mainMenuPortraitAll);
			} else {
				mMoreMenuListAdapter = new MenuListAdpater(getActivity(), R.menu.vh_mainmenu,
						mainMenuLandscapeAll);
			}
		} else {
			if (!FragmentInput.isFromZero.equals(FragmentInput.getCurrent().getFromApp())) {
				mMoreMenuListAdapter = new MenuListAdpater(getActivity(), R.menu.vh_mainmenu_clear,
						mainMenuPortraitAll);
			} else {
				mMoreMenuListAdapter = new MenuListAdpater(getActivity(), R.menu.vh_mainmenu_clear,
						mainMenuLandscapeAll);
			}
		}
	}

	/**
	 * Runs on every onPrepareOptionsMenu. The popups are created once, and their click listeners
	 * are set again each time.
	 */
	private void initPopupMenus() {
		initMorePopupMenus(mbShowClearMenu);
		if (mPlusPopupWindow == null) {
			int id = getMenuId();
			mPlusPopupWindow = new PopupMenuListView(getActivity(), mPackageContext, id, null);
		}
		// The listeners reach the fragment through a weak reference and act only while it is
		// active, so an open popup does not keep a destroyed fragment alive.
		final WeakReference<VideoHighlightFragment> ref = new WeakReference<VideoHighlightFragment>(VideoHighlightFragment.this);
		mPlusPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VideoHighlightFragment activty = ref.get();
				if (activty != null && activty.mFragmentStatusImpl.isActive()) {
					activty.onItemClick(parent, view, position, id);
				}
			}
		});
		if (mItemLongPressPopupWindow == null) {
			mItemLongPressPopupWindow = new PopupMenuListView(getActivity(), mPackageContext, R.menu.vh_menu_set_clips, null);
		}
		mItemLongPressPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VideoHighlightFragment activity = ref.get();
				if (activity != null && activity.mFragmentStatusImpl.isActive()) {
					activity.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	/**
	 * Opening from the gallery, or having no available collaborate event, gives the gallery add
	 * menu. An available event gives the host or non-host Zero menu.
	 */
	private int getMenuId() {
		int id = R.menu.vh_plusmenu_gallery;
		if (FragmentInput.isFromGallery.equals(FragmentInput.getCurrent().getFromApp())) {
			id = R.menu.vh_plusmenu_gallery;
		} else if (FragmentInput.getCurrent().getCollaborateEvent() != null && CollaborateUtil.isCEAvailable(FragmentInput.getCurrent().getCollaborateEvent())) {
			if (CollaborateUtil.isCEHost(FragmentInput.getCurrent().getCollaborateEvent())) {
				id = R.menu.vh_plusmenu_zero;
			} else {
				id = R.menu.vh_plusmenu_zero_none_host;
			}
		} else {
			id = R.menu.vh_plusmenu_gallery;
		}
		return id;
	}

	/**
	 * Finds and sizes the player area, overlays and buttons, wires their listeners, and ends by
	 * attaching OnTouchManager to the main layout. mPickerViewPageManager must already exist.
	 */
	private void initUI(final Context packageContext, View container) {
		mLoading = (RelativeLayout) container.findViewById(R.id.loadingp);
		// Returning true consumes every touch, so nothing under the loading overlay reacts while
		// it shows.
		mLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Paired with LoadingProgress.deInit(this) in onDestroy.
		LoadingProgress.init(this, mLoading);

		final Point point = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(point);

		// The mask is a ContentMaskLayout; the RelativeLayout cast is only an intermediate step.
		mSelectContentMask = (ContentMaskLayout) (RelativeLayout) container.findViewById(R.id.select_content_maskp);
		mPlayIconMask = (RelativeLayout) container.findViewById(R.id.play_status_maskp);
		mBraodcastIconMask = (RelativeLayout) container.findViewById(R.id.broadcast_maskp);
		mCoverView = container.findViewById(R.id.video_frame_viewp_cover);
		mVideoView = container.findViewById(R.id.video_frame_viewp);
		mVideoView.setVisibility(View.VISIBLE);
		if (mSelectContentMask != null) {
			mSelectContentMask.setOnClickListener(this);
		}

		mFooterBarContainer = (RelativeLayout) container.findViewById(R.id.vp_container);
		// The theme adapter gets two parallel lists, the supported theme names and their covers,
		// so position i in one matches position i in the other.
		mControllerHelper = new ControllerHelperEx(getActivity(), mFooterBarContainer, 1);
		mControllerHelper.setListener(mControllerListener);
		HBouncingListViewAdapter adapter = new HBouncingListViewAdapter(
				packageContext,
				R.layout.vh_theme_item,
				ZeroThemeResource.getSupportThemeString(),
				ZeroThemeResource.getSupportThemeCover()
		);
		mControllerHelper.setThemeAdapter(adapter);
		mAudioHelper = new AudioHelper(getActivity());

		mOSDComponentContainerP = container.findViewById(R.id.portrait_controller_container);
		mOSDComponentContainerL = (ZeroFrameLayout) container.findViewById(R.id.landscape_controller_container);
		// The landscape container is sized to the landscape screen even in portrait, so an
		// orientation change only switches visibility.
		ViewGroup.LayoutParams lpl = mOSDComponentContainerL.getLayoutParams();

		if (lpl != null) {
			lpl.width = ZeroParams.getLandscapeScreenW(getActivity());
			lpl.height = ZeroParams.getLandscapeScreenH(getActivity());
		}

		// Left and right focus both point back at the focus view, so horizontal D-pad moves keep
		// focus here. Gaining focus shows the controller unless the new-content popup shows;
		// losing it queues a hide. Either way the content picker may play only while focused.
		mFocusView = (LinearLayout) container.findViewById(R.id.video_frame_view_focus_p);
		mFocusView.setVisibility(View.VISIBLE);
		mFocusView.setFocusable(true);
		mFocusView.setNextFocusLeftId(R.id.video_frame_view_focus_p);
		mFocusView.setNextFocusRightId(R.id.video_frame_view_focus_p);
		mFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
					if (hasFocus) {
						if (mNewFriendContentNotification == null || !mNewFriendContentNotification.isShowing()) {
							sendShowHideMessage(1);
						}
					} else {
						sendShowHideMessage(2);
					}
					allowZoePlay(hasFocus);
				}
			}
		});
		mBlockTabView = (VHIconButton) container.findViewById(R.id.block_tab_view);

		// Layout updates from the manager then unblock touch through mUpdateUILayoutListner.
		mHLViewManager.setUpdateUILayoutListner(mUpdateUILayoutListner);

		ImageView gradient_effect_twoview = (ImageView) container.findViewById(R.id.gradient_effect);
		// The bottom padding is the progress bar background height times the screen scale ratio; 8
		// px at ratio 1.5 gives 12 px.
		gradient_effect_twoview.setPadding(0, 0, 0, (int) (ZeroParams.getDimensionScaleRatio() * mPackageContext.getResources().getDimensionPixelSize(R.dimen.vh_portrait_progressbar_bg_height)));
		ImageView gradient_effect_twoview2 = (ImageView) container.findViewById(R.id.gradient_effect_2);
		ZeroParams.setAsProgressBarHeight(gradient_effect_twoview2, mPackageContext);
		VHProgressBar progressbarp = (VHProgressBar) container.findViewById(R.id.previewProgressBarp);
		ZeroParams.setAsProgressBarHeight(progressbarp, mPackageContext);

		// set the textureview
		View videoView = container.findViewById(R.id.video_viewp);// only one
		// Later code posts runnables onto mHighLightView, so the layout must supply a
		// HighlightView here.
		if (videoView instanceof HighlightView) {
			mHighLightView = (HighlightView) videoView;
			mHighLightView.setOnClickListener(this);
			mHLViewManager.setHighlightView(mHighLightView);
			mHLViewManager.setVideoContext(getActivity());
			// The manager receives surface texture events, including the release of the surface.
			mHighLightView.setSurfaceTextureListener(mHLViewManager);// for view release
			Log.d(TAG, "TextureView used");
		}

		// volume drawable
		Resources res = getResources();
		// The speaker icon's intrinsic height sets the height of both the volume and the more
		// button bodies; it stays -1 when the drawable is missing.
		Drawable d_volume = res.getDrawable(R.drawable.icon_btn_speaker_on_dark);
		int svHeight = -1;
		if (d_volume != null) {
			svHeight = d_volume.getIntrinsicHeight();
			@SuppressWarnings("unused")
			int svWidht = d_volume.getIntrinsicWidth();
		}

		RelativeLayout rll = (RelativeLayout) container.findViewById(R.id.highlight_volume_btn_body);
		if (rll != null) {
			ViewGroup.LayoutParams lp = rll.getLayoutParams();
			if (lp != null) {
				ZeroParams.setAsActionBtnWidth(rll, getActivity());
				lp.height = svHeight;
			}
		}

		RelativeLayout rlmore = (RelativeLayout) container.findViewById(R.id.highlight_more_btn_body);
		if (rlmore != null) {
			ViewGroup.LayoutParams lp = rlmore.getLayoutParams();
			if (lp != null) {
				ZeroParams.setAsActionBtnWidth(rlmore, getActivity());
				lp.height = svHeight;
			}
		}
		if (mToggleMuteBtn == null) {
			mToggleMuteBtn = (VHIconButton) container.findViewById(R.id.highlight_volume_btn);
			if (mToggleMuteBtn != null) {
				mToggleMuteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// State 101 persists the new value, raises a silent music stream on
						// unmute, and swaps the icon.
						mMute = !mMute;
						onStateChanged(101);
					}
				});
			}
		}

		mMoreBtn = (VHIconButton) container.findViewById(R.id.highlight_more_btn);
		if (mMoreBtn != null) {
			mMoreBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_more_dark));
			mMoreBtn.setOnClickListener(this);
			registerForContextMenu(mMoreBtn);
		}

		if (mPlayIconMask != null) {
			mPlayPauseToggleBtn = (VHIconButton) mPlayIconMask.findViewById(R.id.play_status_btn);
			if (mPlayPauseToggleBtn != null) {
				// The first argument true toggles between play and pause rather than only pausing.
				mPlayPauseToggleBtn.setBackground(mPackageContext.getResources().getDrawable(R.drawable.common_media_play_medium));
				mPlayPauseToggleBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						togglePlayPauseState(true, false);
					}
				});
			}
		}

		if (mBraodcastIconMask != null) {
			Log.d(TAG, "EVHD mBraodcastShareBtn ");
			// The empty handler consumes clicks so they do not reach the video view below the
			// end-of-playback mask.
			mBraodcastIconMask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// NO-op, just disable pass out the event
				}
			});
			if (mBraodcastShareBtn == null) {
				mBraodcastShareBtn = (VHIconButton) mBraodcastIconMask.findViewById(R.id.broadcast_share_btn);
				ZeroParams.setAsBroadcastWidth(mBraodcastShareBtn, mPackageContext);
				if (mBraodcastShareBtn != null) {
					mBraodcastShareBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_broadcast_dark));
					mBraodcastShareBtn.setText(mPackageContext.getResources().getString(R.string.end_broadcast).toUpperCase(Locale.getDefault()));
					mBraodcastShareBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each end-of-playback button acts only with the overlay hidden, the
							// clickable flag set and content available.
							if (!LoadingProgress.isShowing() && mBraodcastBtnsClickable) {
								if (!isNoSelectContentOrWaitingContent()) {
									onShareMenuItemClick(true);
								}
							}
						}
					});
				}
			}
			if (mBraodcastReplayBtn == null) {
				mBraodcastReplayBtn = (VHIconButton) mBraodcastIconMask.findViewById(R.id.broadcast_replay_btn);
				ZeroParams.setAsBroadcastWidth(mBraodcastReplayBtn, mPackageContext);
				if (mBraodcastReplayBtn != null) {
					mBraodcastReplayBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_replay_dark));
					mBraodcastReplayBtn.setText(mPackageContext.getResources().getString(R.string.end_replay).toUpperCase(Locale.getDefault()));
					mBraodcastReplayBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!LoadingProgress.isShowing() &&
									mBraodcastBtnsClickable) {
								if (!isNoSelectContentOrWaitingContent()) {
									// Pauses and hides the play icon through
									// togglePlayPauseState(false, true).
									togglePlayPauseState(false, true);
								}
							}
						}
					});
				}
			}
			if (mBraodcastRemixBtn == null) {
				mBraodcastRemixBtn = (VHIconButton) mBraodcastIconMask.findViewById(R.id.broadcast_remix_btn);
				ZeroParams.setAsBroadcastWidth(mBraodcastRemixBtn, mPackageContext);
				if (mBraodcastRemixBtn != null) {
					mBraodcastRemixBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_shuffle_dark));
					mBraodcastRemixBtn.setText(mPackageContext.getResources().getString(R.string.end_remix).toUpperCase(Locale.getDefault()));
					mBraodcastRemixBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!LoadingProgress.isShowing() &&
									mBraodcastBtnsClickable) {
								if (!isNoSelectContentOrWaitingContent()) {
									// Toggles playback and hides the play icon, shows the play
									// mask again when content is ready, and then starts the remix.
									togglePlayPauseState(true, true);
									if (mPlayIconMask != null && isContentReady()) {
										mPlayIconMask.setVisibility(View.VISIBLE);
									}
									remixFunc();
								}
							}
						}
					});
				}
			}
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
		}

		// The progress drawable uses the theme's category colour at both gradient stops. The
		// ClipDrawable reveals it from the left in proportion to the progress level.
		if (mProgressBar == null) {
			mProgressBar = (ProgressBar) container.findViewById(R.id.previewProgressBarp);
			if (mProgressBar != null) {
				GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						ThemeColorsUtils.getCategoryColorI(getActivity()), ThemeColorsUtils.getCategoryColorI(getActivity())
				});
				gradient.setGradientCenter(1.00f, 1.00f);
				ClipDrawable clipShow = new ClipDrawable(gradient, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				mProgressBar.setProgressDrawable(clipShow);
			}
		}

		if (mToggleMuteBtn != null) {
			mToggleMuteBtn.setVisibility(View.VISIBLE);
			mToggleMuteBtn.setEnabled(true);
		}
		if (mMoreBtn != null) {
			mMoreBtn.setEnabled(true);
		}

		// Subclass hook; after it, the touch manager is built over the picker page and the
		// portrait layout.
		initExtUI(packageContext, mMainView);
		final com.htc.videohighlights.layout.RelativeLayout layout = (com.htc.videohighlights.layout.RelativeLayout) mPortraitMain
				.findViewById(R.id.embededVideoHighlightLayoutp);
		// auto update size
		mContentPickerOnTouchManager = new OnTouchManager(
				this,
				mPortraitMain.findViewById(R.id.page),
				layout,
				mPickerViewPageManager);
		layout.setGlobalOnTouchListener(mContentPickerOnTouchManager);
	}

	/**
	 * Blocked while a previous remix confirmation is pending. That flag comes from
	 * remixProjectWithConfirmDlg and is cleared in onResume. The dialog's answer returns as
	 * REQUEST_REMIXALERT.
	 */
	protected void remixFunc() {
		if (!isNoSelectContentOrWaitingContent() && !m_isBlockingRemixNeeded) {
			// The current selection is saved before the loaded flag is cleared, so the remix works
			// on it.
			saveContentChanges();
			mHLViewManager.clearProjectLoaded();
			setPlaybackMenuEnabled(!isNoSelectContent(), isContentReady(), !mShareSavePressed);
			removePlayIcon(false);// don't show animation
			showLoadingProgress();

			// The return value blocks further remixes until the next onResume.
			m_isBlockingRemixNeeded = mHLViewManager.remixProjectWithConfirmDlg(getActivity(), VideoHighlightActivity.REQUEST_REMIXALERT);
			mAutoStartPreview = true;
			BIdata.remix++;
			Log.d(TAG, "BIdata remix " + BIdata.remix);
		}
	}

	/**
	 * No-op in this class; subclasses add their own views here.
	 */
	protected void initExtUI(final Context packageContext, View container) {
		Log.d(TAG, "vh_normal initExtUI");
	}

	/**
	 * No-op in this class; called with true when content is playable and false while loading.
	 */
	protected void toggleExtUI(boolean bFlag) {
		Log.d(TAG, "vh_normal updateExtUI");
	}

	/**
	 * Runs at the end of onDestroy. It drops every view reference and detaches the project and
	 * item listeners from each picker so nothing points back to the views.
	 */
	private void deInitUI() {
		// avoid memory leak
		mMainView = null;
		mPortraitMain = null;

		mCoverView = null;
		mVideoView = null;
		mLoading = null;
		mPlayIconMask = null;
		mBraodcastIconMask = null;
		mSelectContentMask = null;
		mHighLightView = null;
		mProgressBar = null;
		mBlockTabView = null;
		mBlockVideoViewp = null;
		mBlockVideoViewl = null;
		mFocusView = null;
		mToggleMuteBtn = null;
		mPlayPauseToggleBtn = null;
		mBraodcastShareBtn = null;
		mBraodcastReplayBtn = null;
		mBraodcastRemixBtn = null;
		for (int i = 0; i < 3; i++) {
			BasePicker picker = getPickerById(i);
			if (picker != null) {
				picker.setVideoProject(null);
				picker.setOnItemSelectListner(null);
			}
		}

	}

	/***********************************************************************
	 * Dynamic UI Interface
	 ************************************************************************/
	public boolean isContentReady() {
		// Ready means content is selected or has arrived, and the manager reports the project as
		// loaded.
		return !isNoSelectContentOrWaitingContent() && mHLViewManager.isProjectLoaded();
	}

	/**
	 * Always builds the mode 1 menu; VHCreateOptionsMenu also supports the editor menu for other
	 * modes.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "App onCreateOptionsMenu");
		VHCreateOptionsMenu(menu, 1);
	}

	protected void VHCreateOptionsMenu(Menu menu, int launchMode) {
		if (menu != null) {
			menu.clear();
		}
		// inflate different action bar menu
		if (launchMode == 1) {
			// Mode 1 inflates the clear variant when a start or end clip is set; any other mode
			// inflates the editor menu.
			MenuInflater inflater = getActivity().getMenuInflater();
			if (!mbShowClearMenu) {
				inflater.inflate(R.menu.vh_mainmenu, menu);
			} else {
				inflater.inflate(R.menu.vh_mainmenu_clear, menu);
			}
			mMenu = menu;
		} else {
			getActivity().getMenuInflater().inflate(R.menu.vh_mainmenu_editor, menu);
			mMenu = menu;
		}
		// Items are looked up again on each build. The refresh item becomes an action view that
		// stays hidden until a share starts.
		mShareMenuItem = mMenu.findItem(R.id.menu_broadcast);
		mAddMenuItem = mMenu.findItem(R.id.menu_add);
		mRefreshOnActionBarMenuItem = mMenu.findItem(R.id.menu_refresh);
		if (mRefreshOnActionBarMenuItem != null) {
			mRefreshOnActionBarMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mRefreshOnActionBarMenuItem.setActionView(R.layout.vh_refresh_on_action_bar);
			mRefreshOnActionBarMenuItem.setVisible(false);
		}
	}

	/**
	 * The portrait-only group shows only when a collaborate event is available and the screen was
	 * not opened from the gallery. In portrait every landscape group is hidden; in landscape
	 * groups 1, 3 and 4 show, and group 2 shows unless opened from Zero. The enabled states and
	 * popup menus are then rebuilt to match.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "App onPrepareOptionsMenu");
		if (FragmentInput.isFromGallery.equals(FragmentInput.getCurrent().getFromApp())) {
			menu.setGroupVisible(R.id.menu_group_portrait_only, false);
		} else if (FragmentInput.getCurrent().getCollaborateEvent() != null && CollaborateUtil.isCEAvailable(FragmentInput.getCurrent().getCollaborateEvent())) {
			menu.setGroupVisible(R.id.menu_group_portrait_only, true);
		} else {
			menu.setGroupVisible(R.id.menu_group_portrait_only, false);
		}

		if (isPortrait) {
			menu.setGroupVisible(R.id.menu_group_landscape_only_1, false);
			menu.setGroupVisible(R.id.menu_group_landscape_only_2, false);
			menu.setGroupVisible(R.id.menu_group_landscape_only_3, false);
			menu.setGroupVisible(R.id.menu_group_landscape_only_4, false);
		} else {
			menu.setGroupVisible(R.id.menu_group_landscape_only_1, true);
			if (!FragmentInput.isFromZero.equals(FragmentInput.getCurrent().getFromApp())) {
				menu.setGroupVisible(R.id.menu_group_landscape_only_2, true);
			} else {
				menu.setGroupVisible(R.id.menu_group_landscape_only_2, false);
			}
			menu.setGroupVisible(R.id.menu_group_landscape_only_3, true);
			menu.setGroupVisible(R.id.menu_group_landscape_only_4, true);
		}
		setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent(), isContentReady(), !mShareSavePressed);
		setAddMenuEnabled(!isNoSelectContentOrWaitingContent(), true);
		initPopupMenus();
	}

	/**
	 * Refused while the TV output is on, while loading, or without a package context. Otherwise
	 * playback stops as state 3, the share and save controls lock, and the save starts.
	 */
	private void saveFunc() {
		if (mTVDisplayHelper != null && HtcTvDisplayHelper.isTvOn(getActivity())) {
			Log.d(TAG, "ExportZero VH MLHD isTvOn == true, reject");
			return;
		}
		if (LoadingProgress.isShowing()) {
			Log.d(TAG, "ExportZero LoadingProgress.isShowing() == true, reject");
			return;
		}
		if (mPackageContext == null) {
			Log.d(TAG, "ExportZero mPackageContext == null");
			return;
		}
		onStateChanged(3);
		preSaveShareMenuItemClick(false);
		onSaveMenuItemClick();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int mId = item.getItemId();
		// refer to vh_mainmenu.xml
		if (mId == R.id.menu_add) {
			// The add item opens the popup below the action bar's add view.
			if (mPlusPopupWindow != null) {
				mPlusPopupWindow.showAsDropDown(getActivity().findViewById(R.id.menu_add), 2);
			}
		} else if (mId == R.id.menu_broadcast) {
			Log.d(TAG, "onOptionsItemSelected, MENU_SHARE");
			// No content and a reset-music request both turn the share item into a no-op that
			// still reports the event as handled.
			if (isNoSelectContentOrWaitingContent() || mResetToDefaultMusicPressed) {
				return true;// not support
			} else {
				preSaveShareMenuItemClick(true);
				onShareMenuItemClick(false);
			}
		} else {
			// Other items go through the same dispatch as the popups; a null parent is mapped to
			// vh_mainmenu in onItemClick.
			onItemClick(null, null, 0, item.getItemId());
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// delegate to handleOnActivityResult for override
		handleOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1006 and REQUEST_REMIXALERT are turned into a REQUEST_TRIM result and fed back through
	 * onActivityResult. That nested call runs this method again, so the player's onActivityResult
	 * also sees the REQUEST_TRIM result.
	 */
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "handleOnActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
		// The player sees every result first, including the REQUEST_TRIM results replayed from the
		// other cases.
		HighlightViewManager.getPlayer(getActivity()).onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// A successful result with data is replayed unchanged as a REQUEST_TRIM result.
			case 1006:
				if (resultCode == Activity.RESULT_OK && data != null) {
					onActivityResult(VideoHighlightActivity.REQUEST_TRIM, Activity.RESULT_OK, data);
				}
				break;
			case VideoHighlightActivity.REQUEST_TRIM:// from trim activity
				Log.d(TAG, "[trimlog]onActivityResult(): REQUEST_TRIM");
				if (resultCode == Activity.RESULT_OK && data != null) {
					String original_music_path = null;
					// These defaults stay in force when the Intent carries no extras.
					int gainMode = 4;
					long suggestedSegment = 0;
					long start = 0;
					long end = 0;
					boolean use_video_audio = false;
					boolean isChronolgical = false;
					String preProjectPath = null;

					Bundle b = (data == null) ? null : data.getExtras();
					if (b != null) {
						original_music_path = b.getString("USER_SELECTED_FILE_PATH");
						gainMode = b.getInt("GAIN_MODE");
						suggestedSegment = b.getLong("SUGGESTED_SEGMENT");
						start = b.getLong("TRIMMING_AUDIO_START_TIME");
						end = b.getLong("TRIMMING_AUDIO_END_TIME");
						use_video_audio = b.getBoolean("OPTION_INCLUDE_SOURCE_AUDIO");
						isChronolgical = b.getBoolean("OPTION_CHRONOLOGICAL_PLAYBACK");
						preProjectPath = b.getString("PROJECT_FILE_PATH");
					}
					Log.d(TAG, "[trimlog] REQUEST_TRIM userSelectedMusic = " + original_music_path + " startTimeMs = " + start
							+ " endTimeMs = " + end + " includeVideoAudio = " + use_video_audio + " isChronological = " + isChronolgical);
					// Writes the trim result into the current project, or into the project file at
					// preProjectPath when that is a different project.
					saveMusicToXML(
							null,
							original_music_path,
							gainMode,
							suggestedSegment,
							start,
							end,
							use_video_audio,
							isChronolgical,
							preProjectPath);
					if (!isNoSelectContentOrWaitingContent()) {
						showLoadingProgress();
						// A chronological result restarts the preview with the chosen music and
						// trim range; any other result remixes the project. Without content the
						// preview is only stopped behind the content mask.
						if (isChronolgical) {
							setEnablePickerClick(false);
							mHLViewManager.restartPreviewPlay(null, original_music_path, null, start, end);
						} else {
							setEnablePickerClick(false);
							mHLViewManager.remixProject(getActivity());
						}
						mAutoStartPreview = true;
					} else {
						toggleReloadPlayStopState(false, false, true, false, false);
					}
					// The picker list shows the new choice; isApplyAll false keeps
					// onMusicPickerClicked from saving and reloading again.
					MusicItem item = new MusicItem("Theme");
					item.setPath(original_music_path);
					item.setGainMode(gainMode);
					item.setSuggestedSegment(suggestedSegment);
					item.setMusicStartTime(start);
					item.setMusicEndTime(end);
					onMusicPickerClicked(item, false);
					// Makes the next onResume skip the project reload.
					mBackFromVideoSettings = true;
				}
				break;
			// The user confirmed resetting to the default music. The current project values are
			// replayed as a trim result with chronological forced off, so the REQUEST_TRIM branch remixes.
			case VideoHighlightActivity.REQUEST_REMIXALERT: {
				if (resultCode == Activity.RESULT_OK) {
					// when user select yes, it means user click Reset default music
					if (!isNoSelectContentOrWaitingContent()) {
						Bundle b = new Bundle();
						b.putInt("GAIN_MODE", HighlightViewManager.getUserSelectedGainMode());
						b.putLong("SUGGESTED_SEGMENT", HighlightViewManager.getSuggestedSegment());
						b.putString("TRIMMING_AUDIO_FILE_PATH", HighlightViewManager.getCurrentProjectBkgMusic());
						b.putString("USER_SELECTED_FILE_PATH", HighlightViewManager.getSelectMusic());
						b.putLong("TRIMMING_AUDIO_START_TIME", HighlightViewManager.getUserSelectedStartTimeMs());
						b.putLong("TRIMMING_AUDIO_END_TIME", HighlightViewManager.getUserSelectedEndTimeMs());
						b.putBoolean("OPTION_INCLUDE_SOURCE_AUDIO", HighlightViewManager.getIsSourceIncluded());
						b.putBoolean("OPTION_CHRONOLOGICAL_PLAYBACK", false);
						b.putString("PROJECT_FILE_PATH", HighlightViewManager.getProjectPath());
						Intent data2 = new Intent();
						data2.putExtras(b);
						onActivityResult(VideoHighlightActivity.REQUEST_TRIM, Activity.RESULT_OK, data2);
					}
				}
				break;
			}
			case VideoHighlightActivity.REQUEST_MUSIC:// from music activity
				Log.d(TAG, "onActivityResult(): REQUEST_MUSIC");

				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();

					String uriString = uri.toString();
					String uriPath = FileUtils.getRealPathFromURI(getActivity(), MediaStore.Audio.Media.DATA, uri);
					// The URI is resolved to a file path and checked. When the check returns null,
					// no music is applied, but the flag below is still set.
					String realFilePath = AudioUtil.checkAudioProperty(getActivity(), mPackageContext, uriPath);

					Log.d(TAG, "REQUEST_MUSIC uri = " + uriString + ", real path = " + realFilePath);

					if (mPickerListener != null && realFilePath != null) {
						Log.i(TAG, "selected music=" + realFilePath);
						boolean isIncluded = HighlightViewManager.getIsSourceIncluded();
						boolean isChronological = HighlightViewManager.getIsChronological();
						MusicItem item1 = new MusicItem("Theme");
						item1.setUri(uri);
						item1.setPath(realFilePath);
						item1.setGainMode(4);
						item1.setSuggestedSegment(0L);
						item1.setMusicStartTime(0L);
						item1.setMusicEndTime(0L);
						// Zero start and end with a real path make saveMusicToXML pick
						// beat-detection option 0.
						saveMusicToXML(
								null,
								realFilePath,
								4,
								0L,
								0L,
								0L,
								isIncluded,
								isChronological, HighlightViewManager.getProjectPath());
						onMusicPickerClicked(item1, true);
					}
					// Makes the next onResume skip the project reload.
					mBackFromMusciPicker = true;
				}
				break;

			// These three results come from collaborate-event screens. Clips are added or removed
			// through IntentHelper, and a successful share closes the activity.
			case MainPageFragment.CE_CONTENT_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					IntentHelper.zeroAddClips(getActivity(), data);
				}
				break;
			case MainPageFragment.RC_CONTENT_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					IntentHelper.zeroRemoveClips(getActivity(), data);
				}
				break;
			case MainPageFragment.ZERO_SHARE_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "ZERO_SHARE_REQUEST_CODE call finish activity");
					getActivity().finish();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Ignored while loading, and it needs a highlight view and a project with a theme. Picking the
	 * current theme remixes instead. A new theme is passed to the music picker and, with content,
	 * the preview restarts with it; without content the theme is only stored in the project and
	 * saved, so sharing uses it.
	 */
	final void onThemePickerClicked(String theme) {
		if (!LoadingProgress.isShowing()) {
			boolean isDiffTheme = true;
			// isDiffTheme starts true, so an exception in the comparison counts as a new theme.
			if ((mHighLightView != null) && (HighlightViewManager.getVideoProject() != null)
					&& (HighlightViewManager.getVideoProject().getZTheme() != null)) {
				try {
					isDiffTheme = !HighlightViewManager.getVideoProject().getZTheme().equals(theme);
				} catch (Exception e) {
					Log.d(TAG, "onThemePickerClicked CRITICAL error");
					e.printStackTrace();
				}

				if (!isDiffTheme) {
					Log.d(TAG, "onThemePickerClicked it's the same theme, remix it");
					remixFunc();
					return;
				} else {
					Log.d(TAG, "onThemePickerClicked it's not the same theme");
				}
				// The music picker learns of the new theme before the preview restarts.
				MusicPicker p = (MusicPicker) getPickerById(2);
				if (p != null) {
					p.checkAfterProjectLoaded(theme, false);
				}
				if (!isNoSelectContentOrWaitingContent()) {
					showLoadingProgress();
					removePlayIcon(false);
					saveContentChanges();

					setEnablePickerClick(false);
					mHLViewManager.clearProjectLoaded();
					mHLViewManager.restartPreviewPlay(theme, null, null, 0, 0);
					mAutoStartPreview = true;
				} else {
					// With no content there is nothing to preview, so the theme is written
					// straight to the project file.
					if ((HighlightViewManager.getVideoProject() != null) &&
							(HighlightViewManager.getPlayer(getActivity()) != null)) {
						HighlightViewManager.getVideoProject().setZTheme(theme);// for sharing
						HighlightViewManager.getPlayer(getActivity()).saveProejctChanges(HighlightViewManager.getVideoProject());// for sharing
					} else {
						LOG.log(Level.WARNING, "VideoEditorProject was null");
					}
				}
			}
		}
	}

	/**
	 * The music list is always updated at once. Only isApplyAll applies the music: it is saved to
	 * the project (a default-theme item saves a null path), and then the preview restarts, or
	 * without content the project is saved directly. Restore-recent events pass false and change
	 * only the list.
	 */
	final void onMusicPickerClicked(MusicItem item, boolean isApplyAll) {
		if (item != null) {
			Log.d(TAG, "[trimlog] onMusicPickerClicked"
					+ " title = " + item.getTitle()
					+ ", path=" + item.getPath()
					+ ", cover=" + item.getCover()
					+ ", isDefaultTheme=" + item.isDefaultTheme()
					+ ", start time=" + item.getMusicStartTime()
					+ ", end time=" + item.getMusicEndTime()
					+ ", gainMode=" + item.getGainMode()
					+ ", suggestedSegment=" + item.getSuggestedSegment()
					+ ", isDefaultTheme=" + item.isDefaultTheme()
			);

			MusicPicker p = ((MusicPicker) getPickerById(2));
			if (p != null) {
				p.updateMusicListNow(item);// update list without waiting callback
				// When this runs after onPause has already written the recent list, it is written
				// again so the new item is not lost.
				if (!mIsResumed) {
					ArrayList<String> recent = p.getMyRecentMusic();
					ArrayList<Integer> gainMode = p.getMyRecentGainMode();
					ArrayList<Long> suggestedSegment = p.getMyRecentSuggestedSegment();
					ArrayList<Long> startMs = p.getMyRecentMusicStartTime();
					ArrayList<Long> endMs = p.getMyRecentMusicEndTime();

					Log.d(TAG, "onPause going to writeRecentMusic2SDCard");
					Log.d(TAG, "onPause recents size=" + recent.size());
					String projectPath = (String) FragmentInput.getCurrent().getEventValue(0);
					FileUtils.saveRecentMusic2SDCard(getActivity(), projectPath, "my_recent.txt", recent, gainMode, suggestedSegment, startMs, endMs);
				}

			}
			long start = 0;
			long end = 0;
			if (isApplyAll) {
				start = item.getMusicStartTime();
				end = item.getMusicEndTime();
				int gainMode = item.getGainMode();
				long suggestedSegment = item.getSuggestedSegment();
				saveMusicToXML(
						null, item.isDefaultTheme() ? null : item.getPath(),
						gainMode,
						suggestedSegment,
						start,
						end,
						HighlightViewManager.getIsSourceIncluded(),
						HighlightViewManager.getIsChronological(),
						HighlightViewManager.getProjectPath());
				if (!isNoSelectContentOrWaitingContent()) {
					showLoadingProgress();
					// The same test and save as saveContentChanges, done before the restart so it
					// uses the current selection.
					if (isUserSelectedUrisChanged()) {
						BaseContentPicker contentPicker = (BaseContentPicker) getPickerById(0);
						contentPicker.save(false);
					}

					if (item.isDefaultTheme()) {
						setEnablePickerClick(false);
						// Default-theme items pass the literal string shown instead of a file
						// path.
						mHLViewManager.restartPreviewPlay(null, "restore default theme", null, 0, 0);
						Log.d(TAG, "MusicPicker, Your choice is restore default theme");
					} else {
						setEnablePickerClick(false);
						mHLViewManager.restartPreviewPlay(null, item.getPath(), null, item.getMusicStartTime(), item.getMusicEndTime());
						Log.d(TAG, "MusicPicker, Your choice is " + item.getPath());
					}
				} else {
					// Without content, the choice is stored in the project and saved so that
					// sharing uses it.
					if ((HighlightViewManager.getVideoProject() != null) && (HighlightViewManager.getPlayer(getActivity()) != null)) {
						setEnablePickerClick(true);
						VideoEditorProject vp = HighlightViewManager.getVideoProject();
						if (item.isDefaultTheme()) {
							vp.setSelectedMusic(null);
							vp.setMusicStartTime(0);
							vp.setMusicEndTime(0);
						} else {
							vp.setSelectedMusic(item.getPath());
							vp.setMusicStartTime(item.getMusicStartTime());
							vp.setMusicEndTime(item.getMusicEndTime());
						}
						HighlightViewManager.getPlayer(getActivity()).saveProejctChanges(HighlightViewManager.getVideoProject());// for Sharing
					} else {
						setEnablePickerClick(true);
						LOG.log(Level.WARNING, "VideoEditorProject was null");
					}
				}
				mAutoStartPreview = true;
			}

		}
	}

	/**
	 * The long-press popup comes from initPopupMenus, so onPrepareOptionsMenu must have run first.
	 */
	public void onItemLongClick(View view) {
		mItemLongPressPopupWindow.showAsDropDown(view, Gravity.NO_GRAVITY);
	}

	/**
	 * Only switches the clear menu off; it never turns it on.
	 */
	public void UpdateChooseMenu(boolean bShowMenuClear) {
		if (!bShowMenuClear && mbShowClearMenu) {
			mbShowClearMenu = false;
			initMorePopupMenus(mbShowClearMenu);
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * The newly focused picker starts picking with the current project and the shared listener.
	 */
	final void doActionIfCurrentTabShown(BasePicker focusPicker, VideoEditorProject vProject) {
		focusPicker.start2Pick(vProject, mPickerListener, false);
	}

	/**
	 * In portrait the main layout grows to main height plus expand distance, so the page can slide
	 * up by the expand distance. With main height 1600 and expand distance 900, height becomes
	 * 2500 and the maximum page translation 900. It only grows, and it is skipped while
	 * fillLayoutSize has left main height at 0.
	 */
	final void doActionIfContentTabShown(BasePicker focusPicker, VideoEditorProject vProject) {
		// adjust video view size so user can see theme
		try {
			final OnTouchManager manager = mContentPickerOnTouchManager;
			if (isPortrait && manager != null) {
				final int a = LayoutSize.getMainHeight(0) + LayoutSize.getContentExpandDistance(0);
				if (LayoutSize.getMainHeight(0) != 0) {
					final ViewGroup.LayoutParams lpPortrait = mPortraitMain.getLayoutParams();
					if (lpPortrait != null) {
						if (lpPortrait.height < a) {
							lpPortrait.height = LayoutSize.getMainHeight(0) + LayoutSize.getContentExpandDistance(0);
							mPortraitMain.setLayoutParams(lpPortrait);
						}
					}
					manager.setMaxPageTranslate(LayoutSize.getContentExpandDistance(0));
				}
				manager.setEnableScrollPage(true);
			}
		} catch (Exception e) {
			Log.d(TAG, "doActionIfContentTabShown get exception = " + e);
		}
	}

	/**
	 * Theme and music tabs do not slide: the main layout goes back to main height, the page is
	 * animated back to rest, and page scrolling is turned off.
	 */
	final void doActionIfThemeTabShown(BasePicker focusPicker, VideoEditorProject vProject) {
		try {
			if (isPortrait && LayoutSize.getMainHeight(0) != 0) {
				ViewGroup.LayoutParams lpPortrait = mPortraitMain.getLayoutParams();
				if (lpPortrait != null) {
					lpPortrait.height = LayoutSize.getMainHeight(0);
				}
				mPortraitMain.setLayoutParams(lpPortrait);
			}
			if (mContentPickerOnTouchManager != null) {
				mContentPickerOnTouchManager.autoAdjustment(true);
				mContentPickerOnTouchManager.setEnableScrollPage(false);
			}
		} catch (Exception e) {
			Log.d(TAG, "doActionIfThemeTabShown get exception = " + e);
		}
	}

	final void doActionIfMusicTabShown(BasePicker focusPicker, VideoEditorProject vProject) {
		try {
			if (isPortrait && LayoutSize.getMainHeight(0) != 0) {
				ViewGroup.LayoutParams lpPortrait = mPortraitMain.getLayoutParams();
				if (lpPortrait != null) {
					lpPortrait.height = LayoutSize.getMainHeight(0);
				}
				mPortraitMain.setLayoutParams(lpPortrait);
			}
			if (mContentPickerOnTouchManager != null) {
				mContentPickerOnTouchManager.autoAdjustment(true);
				mContentPickerOnTouchManager.setEnableScrollPage(false);
			}
		} catch (Exception e) {
			Log.d(TAG, "doActionIfMusicTabShown get exception = " + e);
		}
	}

	/* Sense 6.0 UI integartion ***************************************** */
	public void initSense6Pickers(View mViewRoot) {
		// Builds the pager and wires its tab changes. Every tab switch restarts the new picker and
		// then applies that tab's layout. On the content grid, the D-pad keys down, left and right
		// are consumed, and the last selected position is recorded.
		FragmentAnimationChecker animationChecker = new FragmentAnimationChecker(this);
		mPickerViewPageManager = new PickerViewPagerManager(getActivity(), mViewRoot,
				mPickerListener, animationChecker);
		if (mPickerViewPageManager != null) {
			VideoEditorProject vp = HighlightViewManager.getVideoProject();
			mPickerViewPageManager.setVideoEditorProject(vp, mPickerListener);// force to decode cover
			mPickerViewPageManager.setTabChangedListener(new PickerViewPagerManager.TabChangedListener() {
				@Override
				public void onTabChanged(int focusTabId, BasePicker focusPicker) {
					if (focusPicker == null) {
						return;
					}

					VideoEditorProject vp = HighlightViewManager.getVideoProject();
					doActionIfCurrentTabShown(focusPicker, vp);
					// different action for different tab
					switch (focusPicker.getTabId()) {
					case 0:
						doActionIfContentTabShown(focusPicker, vp);
						break;
					case 1:
						doActionIfThemeTabShown(focusPicker, vp);
						break;
					case 2:
						doActionIfMusicTabShown(focusPicker, vp);
						break;
					default:
						break;
					}
					focusPicker.updateViewNow();// update after swich tab
				}
			});
			ContentPicker contentPicker = (ContentPicker) mPickerViewPageManager
					.getPickerById(0);
			// Down, left and right are swallowed; up and every other key pass on.
			contentPicker.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						return true;
					}
					return false;
				}
			});
			ContentGridView gridView = (ContentGridView) contentPicker
					.getContentView();
			gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Log.d(TAG, "Select mLastFocusContentItemIndex = " + mLastFocusContentItemIndex + " position = " + position);
					setLastFocusContentItemIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 0-op
				}
			});

			// The content picker can then reach the manager and this fragment directly.
			contentPicker.setHighlightsManager(mHLViewManager);
			contentPicker.setVideoHighlightFragment(this);
		}
	}

	/**
	 * Resets the remembered grid position and gives the project and listener to the focused
	 * picker, then restarts it and applies its tab layout. The controller's theme list is synced
	 * last, even when no picker has focus.
	 */
	public void updateFocusPicker() {
		if (mPickerViewPageManager != null) {
			setLastFocusContentItemIndex(INITIAL_VALUE);
			VideoEditorProject vp = HighlightViewManager.getVideoProject();
			mPickerViewPageManager.setVideoEditorProject(vp, mPickerListener);// force to decode cover
			BasePicker focusPicker = mPickerViewPageManager.getFocusPicker();
			if (focusPicker != null) {
				Log.d(TAG, "updateFocusPicker, setVideoEditorProject = " + vp);
				Log.d(TAG, "updateFocusPicker, setPickerListener = " + mPickerListener);
				focusPicker.setVideoProject(vp);
				focusPicker.setPickerListener(mPickerListener);
				focusPicker.start2Pick(vp, mPickerListener, false);
				// different action for different tab
				switch (focusPicker.getTabId()) {
				case 0:
					doActionIfContentTabShown(focusPicker, vp);
					break;
				case 1:
					doActionIfThemeTabShown(focusPicker, vp);
					break;
				case 2:
					doActionIfMusicTabShown(focusPicker, vp);
					break;
				default:
					break;
				}
			} else {
				Log.d(TAG, "updateFocusPicker, unexpected getFocusPicker = null");
			}
			setCurrentThemeToControllerHelper(vp);
		}
	}

	/**
	 * Null until the pager exists.
	 */
	public BasePicker getFocusPicker() {
		return (mPickerViewPageManager == null) ? null : mPickerViewPageManager.getFocusPicker();
	}

	/**
	 * Null-safe; the result is null before the pager exists or for an unknown tab id.
	 */
	public BasePicker getPickerById(int tabId) {
		return (mPickerViewPageManager == null) ? null : mPickerViewPageManager.getPickerById(tabId);
	}

	public View getPickerContentViewById(int tabId) {
		View contentView = null;
		if (mPickerViewPageManager != null) {
			BasePicker p = mPickerViewPageManager.getPickerById(tabId);
			if (p != null) {
				contentView = p.getContentView();
			}
		}
		return contentView;
	}

	/**
	 * -1 when no picker has focus.
	 */
	public int getFocusTabId() {
		int tabId = -1;
		BasePicker focusPicker = getFocusPicker();
		if (focusPicker != null) {
			tabId = focusPicker.getTabId();
		}
		return tabId;
	}

	/* AdapterView.OnItemClickListener **************************************************** */
	private void _onItemClick(int itemId, long subItemId) {
		// Dispatch is by the menu resource id carried as the list's id, then by the chosen item
		// id. The add menus launch clip choice or invites, the main menus handle remix, content,
		// save, settings, clip bounds, reset and deselect, and the long-press menu sets a start or
		// end clip.
		if (itemId == R.menu.vh_plusmenu_zero || itemId == R.menu.vh_plusmenu_gallery || itemId == R.menu.vh_plusmenu_zero_none_host) {
			if (subItemId == R.id.menu_add_clips) {
				IntentHelper.launchChoose_Collaborater_clips(getActivity(), null);
			} else if (subItemId == R.id.menu_invite_friends) {
				onInviteMoreFriendClick();
			}
		} else if (itemId == R.menu.vh_mainmenu || itemId == R.menu.vh_mainmenu_clear) {
			if (subItemId == R.id.menu_remix) {
				remixFunc();
			} else if (subItemId == R.id.menu_content) {
				onExpendAllClick();
			} else if (subItemId == R.id.menu_save) {
				saveFunc();
			} else if (subItemId == R.id.menu_videosettings) {
				IntentHelper.launchVideoSetting(getActivity(),
						HighlightViewManager.getProjectPath(),
						HighlightViewManager.getZeroTheme(),
						HighlightViewManager.getCurrentProjectBkgMusic(),
						HighlightViewManager.getSelectMusic(),
						HighlightViewManager.getUserSelectedGainMode(),
						HighlightViewManager.getSuggestedSegment(),
						HighlightViewManager.getUserSelectedStartTimeMs(),
						HighlightViewManager.getUserSelectedEndTimeMs(),
						HighlightViewManager.getIsSourceIncluded(),
						HighlightViewManager.getIsChronological());
			} else if (subItemId == R.id.menu_start_end_clips) {
				IntentHelper.launchChoose_start_end_clips(getActivity(), mHLViewManager);
				mAutoStartPreview = true;
			} else if (subItemId == R.id.menu_clear_start_end_clips) {
				Log.d(TAG, "ETester, menu_clear_start_end_clips choose");
				mHLViewManager.stopPlayback();

				// Clearing the bounds also drops the clear-menu variant.
				ContentPicker contentPicker = (ContentPicker) getPickerById(0);
				if (contentPicker != null) {
					contentPicker.setClearStartEndClip();
				}
				if (mbShowClearMenu) {
					mbShowClearMenu = false;
					initMorePopupMenus(mbShowClearMenu);
				}
			} else if (subItemId == R.id.menu_reset_theme_music) {
				// The flag blocks the share item until the next onResume clears it.
				mResetToDefaultMusicPressed = true;
				IntentHelper.launchRestoreDefaultTrack(getActivity());
			} else if (subItemId == R.id.menu_restore_chronological) {
				IntentHelper.launchRestoreChronological(getActivity());
			} else if (subItemId == R.id.menu_deselect_content) {
				mHLViewManager.stopPlayback();

				ContentPicker contentPicker = (ContentPicker) getPickerById(0);
				if (contentPicker != null) {
					contentPicker.deselectAll();
					contentPicker.setClearStartEndClip();
				}
			}
		} else if (itemId == R.menu.vh_menu_set_clips) {
			// The clip item id is passed as an int to mark the start or the end.
			if (subItemId == R.id.menu_set_start_clip || subItemId == R.id.menu_set_end_clip) {
				ContentPicker contentPicker = (ContentPicker) getPickerById(0);
				if (contentPicker != null) {
					contentPicker.setStartEndClip((int) subItemId);
				}

				// Setting a bound switches the more menu to the clear variant.
				if (!mbShowClearMenu) {
					mbShowClearMenu = true;
					initMorePopupMenus(mbShowClearMenu);
				}
			}
		}
	}

	/**
	 * Every menu is closed first. A popup's parent id carries its menu resource, and a null parent
	 * from the action bar is treated as vh_mainmenu.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListDialog.dismiss();
		if (mPlusPopupWindow != null) {
			mPlusPopupWindow.dismiss();
		}
		if (mItemLongPressPopupWindow != null) {
			mItemLongPressPopupWindow.dismiss();
		}
		_onItemClick((parent != null) ? parent.getId() : R.menu.vh_mainmenu, id);
	}

	/* Sense 6.0 UI integartion ****************************************** */
	final void setHideDecoration(boolean isHide) {
		// Only landscape hides the bars. Each flag is set by a separate call that reads the
		// current visibility, so other flags survive.
		Log.d(TAG, "KKNavBar: setHideDecoration=" + isHide);
		if (mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		try {
			View decorView = getActivity().getWindow().getDecorView();
			if (isHide) {
				// Hide the status bar.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
				// Hide the navigation bar.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else {
				// Show the status bar.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
				// Show the navigation bar.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} catch (Exception e) {
			Log.d(TAG, "setHideDecoration exception = " + e);
		}
	}

	/**
	 * Portrait restores a normal action bar, removes the gesture callback, shows the bars and
	 * drops the visibility listener. Landscape makes the action bar full screen, installs a
	 * gesture callback that ignores every event, and adds the stable, hide-navigation,
	 * fullscreen-layout and immersive flags.
	 */
	public void configSystemUI(int orientation) {
		mGestureDectectClick = false;
		final View decorView = getActivity().getWindow().getDecorView();
		final WindowManager.LayoutParams paramsOld = getActivity().getWindow().getAttributes();
		final com.htc.videohighlights.layout.RelativeLayout layout = (com.htc.videohighlights.layout.RelativeLayout) mPortraitMain
				.findViewById(R.id.embededVideoHighlightLayoutp);
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				mHighlightActionBar.setTransparentEnabled(false);
				mHighlightActionBar.setFullScreenEnabled(false);
				layout.setGestureDectorCallback(getActivity(), null);
				setHideDecoration(false);
				decorView.setOnSystemUiVisibilityChangeListener(null);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				mHighlightActionBar.setTransparentEnabled(false);
				mHighlightActionBar.setFullScreenEnabled(true);
				layout.setGestureDectorCallback(getActivity(), new com.htc.videohighlights.layout.RelativeLayout.GestureDectorCallback() {
					public void onSwipe() {}
					public void onClick(float y) {}

					public void onDown(MotionEvent e) {
						// NO-OP
					}

					public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						// NO-OP
					}

					public void onLongPress(MotionEvent e) {
						// NO-OP
					}

					public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						// NO-OP
					}

					public void onShowPress(MotionEvent e) {
						// NO-OP
					}

					public void onSingleTap(MotionEvent e) {
						// NO-OP
					}
				});
				// The flags are added to the current visibility, so earlier flags stay.
				int flag = decorView.getSystemUiVisibility();
				flag = flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE;
				decorView.setSystemUiVisibility(flag);
				break;
			default:
				break;
		}
	}

	/**
	 * The soft keyboard stays hidden for this window while the export dialog asks for project
	 * info.
	 */
	final void hideVirtualKeyBoard() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	final void setLastFocusContentItemIndex(int index) {
		this.mLastFocusContentItemIndex = index;
		Log.d(TAG, "D-PAD , setLastFocusContentItemIndex = " + mLastFocusContentItemIndex);
	}

	/**
	 * Volume keys show the volume panel and queue a hide, then fall through to return false, so
	 * the system still changes the volume. D-pad keys queue a show and are consumed while the
	 * controller is hidden. Back and Escape finish the activity, and media keys toggle play unless
	 * a Zero export is pending.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean keyEventProcessed = true;
		Log.d(TAG, "onKeyDown keyCode  = " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			sendShowHideMessage(2);
			mAudioHelper.popupBottomVolumePanel(AudioManager.ADJUST_SAME, rotation);
		}
		Log.d(TAG, "mControllerHelper.isShowing()=" + mControllerHelper.isShowing());

		// The show message is delayed 40 ms, so on the first press isShowing is still false and
		// the key is consumed: the first D-pad press only reveals the controls.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			sendShowHideMessage(1);
			mPickerViewPageManager.enableDPadSelector(true);
			if (!mControllerHelper.isShowing()) {
				return keyEventProcessed;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
			getActivity().finish();
		} else if (RemoteController.isMediaKeyCode(keyCode)) {
			if (!ApiService.isZeroMovieExportPending()) {
				mControllerListener.onEvent(ControllerHelperEx.EV_ON_HIT, null);
				Log.d(TAG, "remoteController, EKEYCODE_MEDIA_PLAY_PAUSE");
			} else {
				Log.d(TAG, "remoteController, ExportZero exporting now, reject KEYCODE_MEDIA_PLAY_PAUSE");
			}
		} else {
			keyEventProcessed = false;
		}
		return keyEventProcessed;
	}

	/* Sense 6.0 UI integartion ********************************************* */
	public void onWindowFocusChanged(boolean bHasFocus) {
		// Losing window focus shows and locks the controls; regaining it in landscape shows and
		// unlocks them, which queues the 5-second auto-hide.
		Log.d(TAG, "onWindowFocusChanged=" + bHasFocus);
		if (!bHasFocus) {
			sendShowHideMessage(3);
		} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			sendShowHideMessage(4);
		}
	}

	/**
	 * Looks up the project's theme in ThemeMapping and selects its index in the controller's theme
	 * list; a null project or theme changes nothing.
	 */
	final void setCurrentThemeToControllerHelper(VideoEditorProject vp) {
		if (vp != null) {
			String theme = vp.getZTheme();
			if (theme != null) {
				Object[] themeInfo = ThemeMapping.getThemeInfoByName(theme);
				mControllerHelper.setTheme((Integer) themeInfo[ThemeMapping.THEME_INDEX]);
			}
		}
	}

	/**
	 * Enabling hides the blocking views, closes the loading overlay, shows the play mask and
	 * enables picker clicks. Disabling shows the blockers and disables picker clicks. The flag
	 * read by onClick follows the same switch.
	 */
	final void enableTouchOnVideoView(boolean enable) {
		final int visibility;
		if (enable) {
			mBlockVideoViewFlag = false;
			visibility = View.GONE;
			LoadingProgress.dismiss();
			if (mPlayIconMask != null) {
				mPlayIconMask.setVisibility(View.VISIBLE);
			}
		} else {
			mBlockVideoViewFlag = true;
			visibility = View.VISIBLE;
		}
		if (mBlockTabView != null) {
			mBlockTabView.setVisibility(visibility);
		}

		if (mBlockVideoViewp != null) {
			mBlockVideoViewp.setVisibility(visibility);
		}
		if (mBlockVideoViewl != null) {
			mBlockVideoViewl.setVisibility(visibility);
		}
		setEnablePickerClick(enable);
	}

	/**
	 * Returns the block flag itself: true while touches are blocked.
	 */
	final boolean isEnableTouchOnVideoView() {
		if (!mBlockVideoViewFlag)
			Log.d(TAG, "isEnableTouchOnVideoView = false");
		return mBlockVideoViewFlag;
	}

	/**************************************************************************
	 * OnClickListener Interface
	 ***************************************************************************/
	@Override
	public void onClick(View v) {
		// Taps count only while not blocked. With content, a portrait tap on the video pauses
		// running playback or presses the play button; a landscape tap toggles the controller; the
		// more button opens the context menu. Without content, a mask tap in landscape toggles the
		// controller. Every accepted tap also slides the picker page back to rest.
		if (!isEnableTouchOnVideoView()) {
			if (!isNoSelectContentOrWaitingContent()) {
				int vId = v.getId();
				if (vId == R.id.video_viewp) {
					Log.d(TAG, "onclick video_view");
					if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						if (mHLViewManager.isPlaying()) {
							// stop immediately
							togglePlayPauseState(true, false);
						} else {
							if (mPlayPauseToggleBtn != null) {
								mPlayPauseToggleBtn.performClick();
							}
						}
					} else {
						if (mControllerHelper != null && mControllerHelper.isShowing()) {
							sendShowHideMessage(2);
						} else {
							sendShowHideMessage(1);
						}
					}
				} else if (vId == R.id.highlight_more_btn) {
					Log.d(TAG, "onclick highlight_more_btn");
					openContextMenu(mMoreBtn);
				}
			} else {
				if (v.getId() == R.id.select_content_maskp) {
					if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (mControllerHelper != null && mControllerHelper.isShowing()) {
							sendShowHideMessage(2);
						} else {
							sendShowHideMessage(1);
						}
					}

					LOG.log(Level.INFO, "There was a contnet mask on video view");
				}
			}
			if (mContentPickerOnTouchManager != null) {
				mContentPickerOnTouchManager.autoAdjustment(true);// tap empty region to reset
			}
		}
	}

	/************************************************************************
	 * Private Method Zone
	 ************************************************************************/
	/* Config portrait and landscape layout**************** */
	private void reconfigureVisibility(int orientation) {
		// Landscape hides the pickers and removes the layout's touch listener, so drags are not
		// read as page moves, and shows the landscape controls and footer. Portrait reverses this,
		// and either way the open context menu closes since its anchor position no longer holds.
		final com.htc.videohighlights.layout.RelativeLayout layout = (com.htc.videohighlights.layout.RelativeLayout) mPortraitMain.findViewById(R.id.embededVideoHighlightLayoutp);
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			sendShowHideMessage(4);
			mPickerViewPageManager.setVisibility(View.GONE);
			layout.setGlobalOnTouchListener(null);// to avoid onTouchEvent next to viewpage
			mOSDComponentContainerP.setVisibility(View.GONE);
			mOSDComponentContainerL.setVisibility(View.VISIBLE);
			mFooterBarContainer.setVisibility(View.VISIBLE);
			ListDialog.dismiss();
			if (mItemLongPressPopupWindow != null) {
				mItemLongPressPopupWindow.dismiss();
			}
		} else {
			sendShowHideMessage(3);
			mPickerViewPageManager.setVisibility(View.VISIBLE);
			layout.setGlobalOnTouchListener(mContentPickerOnTouchManager);
			mOSDComponentContainerP.setVisibility(View.VISIBLE);
			mOSDComponentContainerL.setVisibility(View.GONE);
			mFooterBarContainer.setVisibility(View.GONE);
		}
		closeContextMenu();// prevent wrong position to show
	}

	/**
	 * Runs after layout. The content grid scrolls freely in landscape; in portrait page drags
	 * drive it instead, so its scrolling is off, the current tab gets focus again and view updates
	 * resume. The page is then put back at rest without animation.
	 */
	final void reconfigureUI(int orientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			ContentPicker contentPicker = (ContentPicker) getPickerById(0);
			if (contentPicker != null) {
				contentPicker.setScrollEnabled(true);
			}
		} else {
			ContentPicker contentPicker = (ContentPicker) getPickerById(0);
			if (contentPicker != null) {
				contentPicker.setScrollEnabled(false);
			}
			if (mPickerViewPageManager != null) {
				mPickerViewPageManager.refocusCurrentTab();
				mPickerViewPageManager.stopUpdateView(false);
			}
		}
		if (mContentPickerOnTouchManager != null) {
			mContentPickerOnTouchManager.autoAdjustment(false);
		}
	}

	/** update configuration for mode change */
	private void configForOrientation(int orientation) {
		// Stored first because configSystemUI and setHideDecoration read it.
		mCurrentOrientation = orientation;
		// update video view size
		updateVideoSize();
		// set flags
		configSystemUI(orientation);
		// set visibiltiy first, it's important for loading screen to show
		reconfigureVisibility(orientation);
	}

	/**
	 * Posted on the highlight view so reconfigureUI runs after the new layout pass, and only while
	 * the fragment is not destroyed.
	 */
	private void postConfigForOrientation(final int orientation) {
		mHighLightView.post(new Runnable() {
			@Override
			public void run() {
				if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
					reconfigureUI(orientation);
				}
			}
		});
	}

	/**
	 * Picker view updates pause during the change. Running playback is paused and marked for
	 * autoplay, which state 4 or the next seek-complete callback resumes. Landscape clears the
	 * window background and portrait puts the saved one back.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mPickerViewPageManager != null) {
			mPickerViewPageManager.stopUpdateView(true);
		}
		View decorView = getActivity().getWindow().getDecorView();
		if (mHLViewManager.isPlaying()) {
			mScheduleToAutoPlay = true;
			togglePlayPauseState(true, true);
		}
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "App onConfigurationChanged");
		// Store current value
		if (mThemeBackground == null) {
			mThemeBackground = decorView.getBackground();
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
			decorView.setBackground(null);
		} else {
			isPortrait = true;
			decorView.setBackground(mThemeBackground);
		}
		if (mControllerHelper != null) {
			mControllerHelper.setOrientation(newConfig.orientation);
		}
		configForOrientation(newConfig.orientation);
		postConfigForOrientation(newConfig.orientation);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * isPreview true hides the cover: with animation it fades out only when already shown, without
	 * animation it becomes invisible at once. isPreview false shows the cover, fading in when
	 * animated. A fade-out that finishes after destruction sets GONE instead of INVISIBLE.
	 */
	final void enableHighlightView(boolean isPreview, boolean animation) {
		LOG.log(Level.INFO, "enableHighlightView, enable = " + isPreview + ", animation = " + animation);
		if (mCoverView == null) {
			LOG.log(Level.WARNING, "mCoverView was NULL");
		} else {
			mCoverView.clearAnimation();
			if (isPreview) {
				if (animation) {
					if (mCoverView.isShown()) {
						ViewUtils.fadeOut(mCoverView, 0.5, new Runnable() {
							@Override
							public void run() {
								if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
									mCoverView.setVisibility(View.INVISIBLE);
								} else {
									LOG.log(Level.WARNING, "the fadeout screen is done, but not in foreground, set gone mode directly");
									mCoverView.setVisibility(View.GONE);
								}
							}
						}, true);
					}// else we did not need to apply fade out animation
				} else {
					mCoverView.setVisibility(View.INVISIBLE);
					if (animation) {
						ViewUtils.fadeIn(mCoverView, 0.5, null, true);
					}
				}
			} else {
				mCoverView.setVisibility(View.VISIBLE);
				if (animation) {
					ViewUtils.fadeIn(mCoverView, 0.5, null, true);
				}
			}
		}
	}

	/**
	 * Clears the old bitmap before setting the new one; a null bitmap or a missing cover view
	 * leaves the image as it is.
	 */
	public void updateCover(Bitmap coverImg) {
		if (coverImg == null || mCoverView == null) {
			return;
		}
		ImageView coverView = (ImageView) mCoverView.findViewById(R.id.cover_image_viewp);
		if (coverView != null) {
			if (coverImg != null) {
				coverView.setImageBitmap(null);
			}
			LOG.log(Level.WARNING, "coverView setImageBitmap");
			coverView.setImageBitmap(coverImg);
		} else {
			LOG.log(Level.WARNING, "coverView was null");
		}
	}

	/**
	 * Skipped with no content or with a path equal to the shown one; otherwise the path is
	 * recorded and the image shown.
	 */
	public void updateCoverWithPath(Bitmap coverImg, String curPath) {
		if (isNoSelectContentOrWaitingContent()) {
			LOG.log(Level.INFO, "updateCover but this.isNoSelectContentOrWaitingContent() is true");
			return;
		} else if ((curPath == null) || (curPath.equals(mCoverPath))) {
			LOG.log(Level.INFO, "updateCover but Path not correct");
			return;
		} else {
			mCoverPath = curPath;
			updateCover(coverImg);
		}
	}

	// this function will execute on the UI thread
	final void trigerUpdateCover(final String curPath) {
		// A null path or the path already shown needs no decode. The file is decoded on the UI
		// thread inside a post on the highlight view.
		if (curPath == null || (mCoverPath != null && curPath.equals(mCoverPath))) {
			LOG.log(Level.INFO, "Reuse old coverImage : " + mCoverPath);
			return;
		}
		mHighLightView.post(new Runnable() {
			@Override
			public void run() {
				if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
					Bitmap newCoverImg = BitmapFactory.decodeFile(curPath);
					if (newCoverImg == null) {
						LOG.log(Level.WARNING, "Could't get Bitmap by this path : " + curPath);
					} else {
						updateCoverWithPath(newCoverImg, curPath);
					}
				} else {
					LOG.log(Level.WARNING, "[v3]updateCover is desactive LoadingProgress.isShowing()  " + LoadingProgress.isShowing());
				}
			}
		});
	}

	// updates the cover when the callback belongs to the active project
	final void checkPrjAndUpdateCover(Bundle args) {
		// The cover changes only when a path, a project and content all exist, the callback's
		// project_name matches the active project name, and the path differs from the one stored
		// in the project. The new path is then shown and saved in the project.
		if (args != null) {
			String coverPath = args.getString("cover_path");

			LOG.log(Level.INFO, "trigerUpdateCover++  1 path " + coverPath);
			LOG.log(Level.INFO, "trigerUpdateCover++  1 vp " + HighlightViewManager.getVideoProject());
			LOG.log(Level.INFO, "trigerUpdateCover++  1 isNoSelectContentOrWaitingContent " + isNoSelectContentOrWaitingContent());
			String projectCoverPath = null;
			VideoEditorProject vp = HighlightViewManager.getVideoProject();
			if (vp != null) {
				projectCoverPath = vp.getCoverPath();
			}
			LOG.log(Level.INFO, "trigerUpdateCover++  1 projectCoverPath " + projectCoverPath);
			if (coverPath == null || vp == null || isNoSelectContentOrWaitingContent()) {
				return;
			}
			// if two projectName are the same, then update the cover
			String activeProjectName = HighlightViewManager.getVideoProject().getName();
			String previousProjectName = args.getString("project_name");
			if (previousProjectName == null
					|| activeProjectName == null
					|| !previousProjectName.equals(activeProjectName)) {
				return;
			}
			if (!coverPath.equals(projectCoverPath)) {
				LOG.log(Level.INFO, "trigerUpdateCover 1 -3");
				trigerUpdateCover(coverPath);
				// save to prj
				HighlightViewManager.getVideoProject().setCoverPath(coverPath);
				HighlightViewManager.getPlayer(getActivity()).saveProejctChanges(HighlightViewManager.getVideoProject());
			}
		} else {
			LOG.log(Level.INFO, "trigerUpdateCover++ checkPrjAndUpdateCover args is null!!");
		}
	}

	/**
	 * Passes its argument on to the content picker as is; callers pass the focus state or !isHide.
	 */
	private void allowZoePlay(boolean isforbidden) {
		ContentPicker contentPicker = (ContentPicker) getPickerById(0);
		if (contentPicker != null) {
			contentPicker.allowZoePlay(isforbidden);
		}
	}

	// media displayed status
	/** Shows the loading overlay and, once it is up, goes to state 100 as the overlay tells MainPageFragment. */
	private void showLoadingProgress() {
		// State 100 runs only if the overlay really came up.
		LoadingProgress.show(getActivity());
		if (LoadingProgress.isShowing()) {
			onStateChanged(100);
		}
	}

	/**
	 * Central UI switch for player and screen states. 1 resumes after a return, 2 starts playing,
	 * 3 stops, 4 pauses for rotation or drag, 5 ends a load without autoplay, 100 locks the UI
	 * while loading, and 101 applies mute.
	 */
	public void onStateChanged(int state) {
		Log.d(TAG, "onStateChanged = " + state);
		switch (state) {
			case 1:
				mHLViewManager.enableMute(getActivity(), mMute);
				mControllerHelper.setPlayButtonIcon(false);
				updateMenuByProject();
				break;
			// Playing keeps the screen on, takes music audio focus, hides the masks, shows
			// extension UI and enables the playback menus.
			case 2:
				{
					if (getActivity() != null && getActivity().getWindow() != null) {
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					if (getActivity() != null) {
						AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
						if (am != null) {
							am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						}
					}
					removePlayIcon(false);
					toggleExtUI(true);
					setPlaybackMenuEnabled(true, true, !mShareSavePressed);
					break;
				}
			case 3:
				if (mPlayIconMask != null) {
					mPlayIconMask.clearAnimation();
				}

				// A play that reached its end passes isPlayable, so the end-of-playback buttons
				// appear instead of the plain play icon.
				if (isPlayToEnd) {
					isPlayToEnd = false;
					toggleReloadPlayStopState(false, false, isNoSelectContentOrWaitingContent(), false, true);
				} else {
					toggleReloadPlayStopState(false, false, isNoSelectContentOrWaitingContent(), false, false);
				}
				// Progress, seek bar and play button return to the start, and the screen-on flag
				// and audio focus are released.
				mCurrentPlayheadPosMs = 0;
				if (mProgressBar != null) {
					mProgressBar.setProgress(0);
				}
				mControllerHelper.updateSeekBar(902, (int) mCurrentPlayheadPosMs);
				mControllerHelper.setPlayButtonIcon(false);
				if (getActivity() != null && getActivity().getWindow() != null) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (getActivity() != null) {
					AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						am.abandonAudioFocus(null);
					}
				}
				setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent(), isContentReady(), !mShareSavePressed);
				break;
			case 4:
				mChangeRotationId++;
				// With autoplay scheduled, play resumes only if no newer rotation request arrives
				// before the posted runnable runs (see mChangeRotationId); otherwise playback is
				// paused.
				if (mScheduleToAutoPlay) {
					final long id = mChangeRotationId;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
								LOG.log(Level.INFO, "[ChangeRotationId]: id = " + id + ", mChangeRotationId = " + mChangeRotationId);
								if (id == mChangeRotationId) {
									togglePlayPauseState(true, true);
									mScheduleToAutoPlay = false;
								} else {
									LOG.log(Level.WARNING, "[ChangeRotationId]: Not in same rotation id cause ANR otherwise!");
								}
							} else {
								LOG.log(Level.WARNING, "Dont do this play at background!");
							}
						}
					});
				} else {
					togglePlayPauseState(false, false);
				}

				if (getActivity() != null && getActivity().getWindow() != null) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (getActivity() != null) {
					AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						am.abandonAudioFocus(null);
					}
				}
				mControllerHelper.setPlayButtonIcon(false);
				break;
			// Ends a load that should not play: playback stops with the play icon shown, progress
			// resets, the overlay closes, pending share and export flags clear, a pending share or
			// save unlocks, and the project is marked as not loaded.
			case 5:
				mAutoStartPreview = false;
				toggleReloadPlayStopState(false, false, false, false, false);

				mCurrentPlayheadPosMs = 0;
				if (mProgressBar != null) {
					mProgressBar.setProgress(0);
				}
				mControllerHelper.updateSeekBar(902, (int) mCurrentPlayheadPosMs);
				mControllerHelper.setPlayButtonIcon(false);
				LoadingProgress.dismiss();

				toLeaveForShare = false;
				toLeaveForExport = false;

				// The leave flags are already cleared above, so unlocking here does not continue a
				// share.
				if (mShareSavePressed) {
					afterSaveShareMenuItemClick();
				}
				if (getActivity() != null && getActivity().getWindow() != null) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				if (getActivity() != null) {
					AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						am.abandonAudioFocus(null);
					}
				}
				setEnablePickerClick(true);
				mHLViewManager.setProjectLoaded(false);
				break;
			case 100:
				// we only forbidden operation in these component while new data was loading
				mHLViewManager.enableMute(mPackageContext, true);
				removePlayIcon(false);
				toggleExtUI(false);
				setPlaybackMenuEnabled(false, false, !mShareSavePressed);
				mControllerHelper.setPlayButtonIcon(false);
				enableHighlightView(false, true);
				break;
			// Unmuting while the music stream is at 0 raises it one step with the volume UI, so
			// the unmuted sound can be heard. The choice is then saved to preferences, applied to
			// the player and shown on the button icon.
			case 101:
				Log.d(TAG, "MUTE_UNMUTE_STATE: " + mMute);
				if (getActivity() != null) {
					AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						final int musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
						if (musicVolume == 0 && !mMute) {
							am.adjustStreamVolume(
									AudioManager.STREAM_MUSIC,
									AudioManager.ADJUST_RAISE,
									AudioManager.FLAG_SHOW_UI
											| AudioManager.FLAG_VIBRATE);
						}
					}
				}

				com.htc.videohighlights.pref.UserPreference.setPref(getActivity(), "com.htc.videohighlight.pref.mute", mMute);
				mHLViewManager.enableMute(getActivity(), mMute);
				if (!mMute) {
					if (mToggleMuteBtn != null) {
						mToggleMuteBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_speaker_on_dark));
					}
				} else {
					if (mToggleMuteBtn != null) {
						mToggleMuteBtn.setIconDrawable(mPackageContext.getResources().getDrawable(R.drawable.icon_btn_speaker_off_dark));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A start or end clip URI counts as set when it parses to a value other than 0 and -1; "0" and
	 * "12345" give true. A string that is not a number makes Long.parseLong throw. When the result
	 * differs from the current choice, the more menu and options menu are rebuilt.
	 */
	private void updateMenuByProject() {
		boolean flag = false;

		VideoEditorProject vp = HighlightViewManager.getVideoProject();
		if (vp != null) {

			String s = (vp != null) ? vp.getStartClipUri() : null;
			String e = (vp != null) ? vp.getEndClipUri() : null;

			if (s != null) {
				Long l = Long.parseLong(s);
				if (l != 0 && l != -1) {
					flag = true;
				}
			}
			if (!flag && e != null) {
				Long l = Long.parseLong(e);
				if (l != 0 && l != -1) {
					flag = true;
				}
			}
			Log.d(TAG, "ETester, updateMenuByProject flag = " + flag + " s:" + s + " e:" + e);
			if (flag != mbShowClearMenu) {
				mbShowClearMenu = flag;
				initMorePopupMenus(mbShowClearMenu);
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Only user-selected mode can be empty; any other mode, or a missing picker, returns false.
	 */
	final boolean isNoSelectContent() {
		ContentPicker picker = (ContentPicker) getPickerById(0);
		return (picker != null) ? picker.isInUserSelectedContentMode()
				&& picker.getSelecteditemCount() <= 0 : false;
	}

	/**
	 * True when opened from Zero and the collaborate event has not yet delivered enough data.
	 */
	final boolean isCEWaitingContent() {
		String from = FragmentInput.getCurrent().getFromApp();
		return (FragmentInput.isFromZero.equals(from)) &&
				!FragmentInput.getCurrent().isCollaborateEventDataEnough();
	}

	final boolean isNoSelectContentOrWaitingContent() {
		return isCEWaitingContent() || isNoSelectContent();
	}

	/**
	 * isUpdateStatus true toggles play and pause; false only pauses. Unless isHide is set, the
	 * play icon fades in when content is ready and the end-of-playback mask is not showing; with
	 * isHide the icon fades out. The content picker may play only when the icon is not being
	 * hidden.
	 */
	final void togglePlayPauseState(boolean isUpdateStatus, boolean isHide) {
		if (isUpdateStatus) {
			mHLViewManager.togglePausePlayback();
		} else {
			mHLViewManager.pausePlayback();
		}

		if (!isHide) {
			if ((mPlayIconMask != null) && isContentReady() &&
					((mBraodcastIconMask == null) || (mBraodcastIconMask.getVisibility() != View.VISIBLE))) {
				if (mPlayIconMask.getVisibility() != View.VISIBLE) {
					mPlayIconMask.setVisibility(View.VISIBLE);
					ViewUtils.fadeIn(mPlayIconMask, 0.5, null, true);
				}
			}
		} else {
			if (mPlayIconMask.getVisibility() == View.VISIBLE) {
				ViewUtils.fadeOut(mPlayIconMask, 0.5, new Runnable() {
					@Override
					public void run() {
						if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
							mPlayIconMask.setVisibility(View.GONE);
						}
					}
				}, true);
			}
		}
		allowZoePlay(!isHide);
	}

	/**
	 * Hides the content mask and the play icon, fading them when asked, and always makes the
	 * end-of-playback mask invisible.
	 */
	private void removePlayIcon(boolean animation) {
		// hide the maskView
		if (mSelectContentMask != null) {
			if (animation) {
				ViewUtils.fadeOut(mSelectContentMask, 0.5, new Runnable() {
					@Override
					public void run() {
						if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
							mSelectContentMask.setVisibility(View.GONE);
						}
					}
				}, true);
			} else {
				mSelectContentMask.setVisibility(View.GONE);
			}
		}

		if (mPlayIconMask != null) {
			if (animation) {
				ViewUtils.fadeOut(mPlayIconMask, 0.5, new Runnable() {
					@Override
					public void run() {
						if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
							mPlayIconMask.setVisibility(View.GONE);
						}
					}
				}, true);
			} else {
				mPlayIconMask.setVisibility(View.GONE);
			}
		}
		if ((mBraodcastIconMask != null) && (mBraodcastIconMask.getVisibility() == View.VISIBLE)) {
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Saves only when isUserSelectedUrisChanged reports a change, so unchanged selections are not
	 * rewritten.
	 */
	protected void saveContentChanges() {
		if (isUserSelectedUrisChanged()) {
			BaseContentPicker contentPicker = (BaseContentPicker) getPickerById(0);
			if (contentPicker != null) {
				contentPicker.save(false);
			}
		}
	}

	/**
	 * Lets the content picker record whether no content is selected; called from onPause.
	 */
	protected void saveNoContentIndicatorFile() {
		BaseContentPicker contentPicker = (BaseContentPicker) getPickerById(0);
		if (contentPicker != null) {
			contentPicker.saveNoContentIndicatorFile();
		}
	}

	// Reload: preview project; Stop: stop the highlight player
	final void toggleReloadPlayStopState(boolean isReload, boolean isReloadPreviewProject, boolean isDeselectAll, boolean displayAnimation, boolean isPlayable) {
		// isReload false stops playback. With isDeselectAll, the content mask appears with the
		// downloading or select-content text and the default cover; otherwise the mask goes, the
		// cover shows, and the play icon or, for isPlayable outside launch mode 2, the
		// end-of-playback mask appears. isReload true either regenerates the project behind the
		// overlay or starts the preview thread.
		if (!isReload) {
			boolean hadStartPlay = mHLViewManager.isPlaying();
			mHLViewManager.stopPlayback();

			if (isDeselectAll) {// show content mask or notification
				setPlaybackMenuEnabled(false, false, !mShareSavePressed);
				mCoverView.setVisibility(View.INVISIBLE);

				if ((mPlayIconMask != null) && (mPlayIconMask.getVisibility() == View.VISIBLE)) {
					Animation animation = mPlayIconMask.getAnimation();
					if (animation != null) {
						animation.cancel();
					}
					mPlayIconMask.setVisibility(View.INVISIBLE);
				}

				// The fade-in also restarts over a mask still fading out.
				if (displayAnimation) {
					if ((mSelectContentMask != null) &&
							((mSelectContentMask.getVisibility() != View.VISIBLE) ||
							mContentMaskInFadeOutAnimation)) {
						mSelectContentMask.setVisibility(View.VISIBLE);
						mContentMaskInFadeOutAnimation = false;
						ViewUtils.fadeIn(mSelectContentMask, 1.0, null, true);
					}
				} else {
					mSelectContentMask.setVisibility(View.VISIBLE);
				}

				HtcEmptyView txt = (HtcEmptyView) mSelectContentMask.findViewById(R.id.user_to_select_content_txt);
				// The text is chosen by the same two checks that make up
				// isNoSelectContentOrWaitingContent.
				if (isCEWaitingContent()) {
					txt.setText(mPackageContext.getResources().getString(R.string.downloading_shared_chips));
				} else if (isNoSelectContent()) {
					txt.setText(mPackageContext.getResources().getString(R.string.notify_user_to_select_content).toUpperCase(Locale.getDefault()));
				}
				// disable broadcast btn's
				if ((mBraodcastIconMask != null) && (mBraodcastIconMask.getVisibility() == View.VISIBLE)) {
					mBraodcastIconMask.setVisibility(View.INVISIBLE);
				}
				loadDefaultCover();
			} else {
				// Menus stay disabled while the loading overlay shows, even with content.
				setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent() && !LoadingProgress.isShowing(),
						isContentReady() && !LoadingProgress.isShowing(), !mShareSavePressed);
				if (mSelectContentMask != null) {
					if ((mSelectContentMask.getVisibility() == View.VISIBLE) &&
							(!mContentMaskInFadeOutAnimation)) {
						if (displayAnimation) {
							mContentMaskInFadeOutAnimation = true;
							ViewUtils.fadeOut(mSelectContentMask, 1.0, new Runnable() {
								@Override
								public void run() {
									if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
										mSelectContentMask.setVisibility(View.GONE);
									}
								}
							}, true);
						} else {
							mSelectContentMask.setVisibility(View.GONE);
						}
					}
				}
				// The cover fades in only when playback was actually running.
				if (hadStartPlay) {
					enableHighlightView(false, displayAnimation);
				} else {
					enableHighlightView(false, false);
				}
				if (isPlayable && (mLaunchMode != 2)) {
					if (mBraodcastIconMask != null) {
						mBraodcastIconMask.setVisibility(View.VISIBLE);
					} else if (mPlayIconMask != null) {
						mPlayIconMask.setVisibility(View.VISIBLE);
					}
				} else {
					if (displayAnimation) {
						if ((mPlayIconMask != null) && (mPlayIconMask.getVisibility() != View.VISIBLE)) {
							mPlayIconMask.setVisibility(View.VISIBLE);
							ViewUtils.fadeIn(mPlayIconMask, 0.5, null, true);
						}
					} else if (!LoadingProgress.isShowing() && (mPlayIconMask != null)) {
						mPlayIconMask.setVisibility(View.VISIBLE);
					}
					if (mBraodcastIconMask != null) {
						mBraodcastIconMask.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else {
			// Loading always hides the play icons first.
			removePlayIcon(false);
			if (isReloadPreviewProject) {
				showLoadingProgress();
				saveContentChanges();
				setEnablePickerClick(false);
				mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
				mAutoStartPreview = true;
			} else {
				mHLViewManager.startPreviewThread();
			}
		}
		allowZoePlay(!isReload);
	}

	/**
	 * Writes a music choice into the current project and saves it through the player, or, when
	 * preProjectPath names another project, loads that file, changes it and saves it back. Zero
	 * start and end give beat option 0 with a path and 2 without one. A changed range gives 1; an
	 * unchanged one keeps the old option. The latest media time is reset to 0 either way.
	 */
	private void saveMusicToXML(String theme, final String musicPath, int gainMode, long suggestedSegment, final long startTime,
			final long endTime, final boolean use_video_audio, final boolean isChronolgical,
			final String preProjectPath) {
		VideoEditorProject vp = HighlightViewManager.getVideoProject();
		if (vp != null) {
			String currProjectPath = HighlightViewManager.getProjectPath();
			Log.d("saveMusicToXML", "saveMusicToXML ");
			Log.d("saveMusicToXML",
					"[trimlog] saveMusicToXML" +
							" startime = " + startTime +
							" endtime = " + endTime +
							" use_video_audio = " + use_video_audio +
							" music path = " + musicPath +
							" gainMode = " + gainMode +
							" suggestedSegment = " + suggestedSegment +
							" preProjectPath = " + preProjectPath +
							" curProjectPath = " + currProjectPath
			);
			// The comparison ignores case.
			if (currProjectPath.equalsIgnoreCase(preProjectPath)) {
				if (vp != null) {
					if (theme != null) {
						vp.setZTheme(theme);
					}
					vp.setSelectedMusic(musicPath);
					vp.setGainMode(gainMode);
					vp.setSuggestedSegment(suggestedSegment);
					if (startTime == 0 && endTime == 0) {
						if (musicPath != null) {
							vp.setBeatDetectionOption(0);
						} else {
							vp.setBeatDetectionOption(2);
						}
					} else if (startTime != vp.getMusicStartTime() || endTime != vp.getMusicEndTime()) {
						vp.setBeatDetectionOption(1);
					}
					vp.setMusicStartTime(startTime);
					vp.setMusicEndTime(endTime);
					vp.setVideoAudioMute(!use_video_audio);
					vp.setIsChronological(isChronolgical);
					// A latest media time of 0 makes isUserSelectedUrisChanged report a change
					// next time, so the content selection is saved again.
					vp.setLatestMediaTime(0);
					HighlightViewManager.getPlayer(getActivity()).saveProejctChanges(HighlightViewManager.getVideoProject());// for Sharing
				} else {
					Log.d("saveMusicToXML", "[trimlog] saveMusicToXML project is NULL");
				}
			} else {
				vp = null;
				try {
					// Parse or read errors leave vp null; they are printed and the write is
					// skipped.
					vp = VideoEditorProject.fromXml(null, preProjectPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (vp != null) {
					if (theme != null) {
						vp.setZTheme(theme);
					}
					vp.setSelectedMusic(musicPath);
					vp.setGainMode(gainMode);
					vp.setSuggestedSegment(suggestedSegment);
					if (startTime == 0 && endTime == 0) {
						if (musicPath != null) {
							vp.setBeatDetectionOption(0);
						} else {
							vp.setBeatDetectionOption(2);
						}
					} else if (startTime != vp.getMusicStartTime() || endTime != vp.getMusicEndTime()) {
						vp.setBeatDetectionOption(1);
					}
					vp.setMusicStartTime(startTime);
					vp.setMusicEndTime(endTime);
					vp.setVideoAudioMute(!use_video_audio);
					vp.setIsChronological(isChronolgical);
					vp.setLatestMediaTime(0);
					try {
						vp.saveToXml();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.d("saveMusicToXML", "[trimlog] saveMusicToXML project is NULL");
				}
			}
		}
	}

	// broadcast receiver
	private void registerBroadcastReceiver() {
		// Listens for volume changes, status bar taps, Zero media downloads and the export
		// notification. A new receiver is registered on each resume and removed in onPause.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		intentFilter.addAction("com.htc.intent.action.STATUS_BAR_TAP_EVENT");
		intentFilter.addAction("com.htc.zero.MEDIA_DOWNLOAD_COMPLETE");
		intentFilter.addAction("com.htc.ZeroEditingMainActivity.NotificationBroadcast");
		mIntentReceiver = new GeneralReceiver(this);
		getActivity().registerReceiver(mIntentReceiver, intentFilter);
	}

	/**
	 * Only the content picker's cache is released on low memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BaseContentPicker contentPicker = (BaseContentPicker) getPickerById(0);
		if (contentPicker != null) {
			contentPicker.cleanCache(true);
		}
	}

	/**
	 * Builds the export helper over this fragment's manager and ids. Exports run in the background
	 * only when playing and exporting may not overlap.
	 */
	public void initExportUtils() {
		Log.d(TAG, "initExportUtils");
		mExportContext = new ExportContext(getActivity(), mPackageContext, mHLViewManager,
				mID, mTaskId, !ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
		mExportUtils = new ExportUtils(mExportContext);
	}

	/**
	 * Share hides the share item and shows the refresh spinner; save only disables share. Both
	 * disable save and the end-of-playback share button, raise mShareSavePressed and block touches
	 * until afterSaveShareMenuItemClick.
	 */
	protected void preSaveShareMenuItemClick(boolean bShareNotSave) {
		if ((bShareNotSave) && (mShareMenuItem != null)) {
			mShareMenuItem.setVisible(false);
		} else if (mShareMenuItem != null) {
			mShareMenuItem.setEnabled(false);
		}
		if (mSaveMenuItem != null) {
			mSaveMenuItem.setEnabled(false);
		}
		if (mBraodcastShareBtn != null) {
			mBraodcastShareBtn.setEnabled(false);
		}
		if ((bShareNotSave) && (mRefreshOnActionBarMenuItem != null)) {
			mRefreshOnActionBarMenuItem.setVisible(true);
		}
		mShareSavePressed = true;
		enableTouchOnVideoView(false);
	}

	/**
	 * Undoes preSaveShareMenuItemClick, re-enables the playback menus, rebuilds the options menu
	 * and clears both leave flags.
	 */
	protected void afterSaveShareMenuItemClick() {
		if (mRefreshOnActionBarMenuItem != null) {
			mRefreshOnActionBarMenuItem.setVisible(false);
		}
		mShareSavePressed = false;
		if (mShareMenuItem != null) {
			mShareMenuItem.setVisible(true);
			mShareMenuItem.setEnabled(true);
		}
		if (mSaveMenuItem != null) {
			mSaveMenuItem.setEnabled(true);
		}
		if (mBraodcastShareBtn != null) {
			mBraodcastShareBtn.setEnabled(true);
		}
		if (mHLViewManager != null) {
			setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent(), isContentReady(), true);
		}
		getActivity().invalidateOptionsMenu();
		enableTouchOnVideoView(true);
		toLeaveForShare = false;
		toLeaveForExport = false;
	}

	/**
	 * Stops playback, showing the content mask when nothing is selected. If the duration allows
	 * export, the project is regenerated with autoplay off; onPrepared then sees mShareSavePressed
	 * and onMusicAnalysisComplete runs the share. Otherwise the trim dialog opens and touches are
	 * re-enabled after 1500 ms.
	 */
	protected void onShareMenuItemClick(boolean startedFromBroadcast) {
		Log.d(TAG, "Share onMenuItemClick");
		final ContentPicker picker = (ContentPicker) getPickerById(0);
		final int count = (picker != null) ? picker.getSelecteditemCount() : 0;
		boolean bDeselect = (count <= 0);
		toggleReloadPlayStopState(false, true, bDeselect, true, false);
		boolean canExport = mExportUtils.isDurationOK();
		if (canExport) {
			Log.d(TAG, "ShareZero re-generate project before share");
			LoadingProgress.show(getActivity());
			toLeaveForShare = true;
			saveContentChanges();

			setEnablePickerClick(false);
			mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
			// Autoplay off keeps onPrepared from playing the regenerated project.
			mAutoStartPreview = false;
			mskipIntroductionBroadcastOnZero = startedFromBroadcast;
		} else {
			// display failed information
			mExportUtils.showTrimDialg();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
						mHighLightView.post(new Runnable() {
							@Override
							public void run() {
								enableTouchOnVideoView(true);
							}
						});
					}
				}
			}, 1500);
		}
	}

	/**
	 * In portrait with a changed selection, the project is regenerated first and the export waits
	 * for readyToExport. Otherwise the export starts at once and touches come back 1500 ms later.
	 */
	protected void onSaveMenuItemClick() {
		if (isPortrait && isUserSelectedUrisChanged()) {
			Log.d(TAG, "ExportZero re-generate project before export");
			LoadingProgress.show(getActivity());
			toLeaveForExport = true;
			saveContentChanges();

			setEnablePickerClick(false);
			mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
			mAutoStartPreview = false;
		} else {
			Log.d(TAG, "ExportZero direct to  export");
			mExportUtils.setVirtualKeyBoardHiddenListner(mVirtualKeyBoardHiddenListener);
			mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
			mExportUtils.export();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
						mHighLightView.post(new Runnable() {
							@Override
							public void run() {
								enableTouchOnVideoView(true);
							}
						});
					}
				}
			}, 1500);
		}
	}

	/**
	 * Refused while loading. Otherwise playback stops, the selection is saved and the invite
	 * screen opens.
	 */
	public void onInviteMoreFriendClick() {
		Log.d(TAG, "onInviteMoreFriendsClick ");

		if (LoadingProgress.isShowing()) {
			Log.d(TAG, "onInviteMoreFriendClick LoadingProgress.isShowing() == true, reject");
			return;
		}

		onStateChanged(3);
		Log.d(TAG, "onInviteMoreFriendClick re-generate project before invite");
		saveContentChanges();
		IntentHelper.launchInviteFriends(getActivity(), null, null, null);
	}

	public void onAddClipsClick() {
		IntentHelper.launchChoose_Collaborater_clips(getActivity(), null);
	}

	/**
	 * The next prepared load autoplays after the clip screen returns.
	 */
	public void onExpendAllClick() {
		Log.d(TAG, "launchCollaborator_clips");
		IntentHelper.launchCollaborator_clips(getActivity(), null, mHLViewManager);
		mAutoStartPreview = true;
	}

	/**
	 * Menus cannot be enabled at all while the manager has no project; the ready-to-play argument
	 * is not read.
	 */
	public void setPlaybackMenuEnabled(boolean bPartial, boolean isReadyToPlay, boolean bEnableAll) {
		boolean bReallyEnablePartial = (HighlightViewManager.getVideoProject() != null) ? bPartial : false;
		setPlaybackMoreMenuEnabled(bReallyEnablePartial, bEnableAll);
	}

	/**
	 * Buttons and items are enabled only when both flags are true; during a share or save the
	 * enable-all flag is false, so everything locks. menu_content stays enabled, save is also
	 * disabled while the TV output is on, and broadcast is left unchanged. A locked state also
	 * resets the progress bar and seek bar.
	 */
	public void setPlaybackMoreMenuEnabled(boolean enabledPartialFlag, boolean enabledAllFlag) {
		Log.d(TAG, "setPlaybackMoreMenuEnabled, enabledPartialFlag=" + enabledPartialFlag);
		Log.d(TAG, "setPlaybackMoreMenuEnabled, enabledAllFlag=" + enabledAllFlag);
		boolean bFinalPartial = (enabledPartialFlag & enabledAllFlag);
		if (mMoreBtn != null) {
			mMoreBtn.setEnabled(bFinalPartial);
		}
		if (mToggleMuteBtn != null) {
			mToggleMuteBtn.setEnabled(bFinalPartial);
		}

		if ((mProgressBar != null) && (bFinalPartial == false)) {
			mProgressBar.setProgress(0);
		}

		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem item = mMenu.getItem(i);
				int id = item.getItemId();
				if (id == R.id.menu_content) {
					item.setEnabled(true);
				} else if (id == R.id.menu_save) {
					if (mTVDisplayHelper != null && HtcTvDisplayHelper.isTvOn(getActivity())) {
						Log.d(TAG, "VH MLHD isTvOn = true, disable save");
						item.setEnabled(false);
					} else {
						Log.d(TAG, "VH MLHD isTvOn = false, enable save");
						item.setEnabled((enabledPartialFlag & enabledAllFlag));
					}
				} else if (id != R.id.menu_broadcast) {
					item.setEnabled((enabledPartialFlag & enabledAllFlag));
				}
			}
		}
		if (mControllerHelper != null) {
			if (bFinalPartial == false) {
				mControllerHelper.updateSeekBar(902, 0);
			}
			mControllerHelper.setControllerEnable(603, bFinalPartial);
		}
	}

	/**
	 * Enabled only when both flags hold; the disabled icon is drawn at alpha 0x20 of 0xFF, about
	 * 12.5 percent.
	 */
	public void setAddMenuEnabled(boolean enabledPartialFlag, boolean enabledAllFlag) {
		Log.d(TAG, "setAddMenuEnabled, enabledPartialFlag=" + enabledPartialFlag);
		Log.d(TAG, "setAddMenuEnabled, enabledAllFlag=" + enabledAllFlag);
		boolean bFinalPartial = (enabledPartialFlag & enabledAllFlag);
		if (mAddMenuItem != null) {
			mAddMenuItem.setEnabled(bFinalPartial);
			Drawable back = mPackageContext.getResources().getDrawable(R.drawable.icon_btn_add_dark);
			if (bFinalPartial == false) {
				back.setAlpha(0x20);
			} else {
				back.setAlpha(0xFF);
			}
			mAddMenuItem.setIcon(back);
		}
	}

	/**
	 * Continues an export that onSaveMenuItemClick deferred; it does nothing unless
	 * toLeaveForExport is set.
	 */
	protected void readyToExport() {
		Log.d(TAG, "ExportZero, readyToExport");
		if (toLeaveForExport) {
			toLeaveForExport = false;
			mExportUtils.setVirtualKeyBoardHiddenListner(mVirtualKeyBoardHiddenListener);
			mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
			mExportUtils.export();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
						mHighLightView.post(new Runnable() {
							@Override
							public void run() {
								enableTouchOnVideoView(true);
							}
						});
					}
				}
			}, 1500);
		}
	}

	/**
	 * Continues only a pending share and clears its flag first, so a second callback does nothing.
	 * When mInviteMoreFriend is set, invites go out instead of the share, and no state change or
	 * touch re-enable is scheduled.
	 */
	protected void onMusicAnalysisComplete() {
		Log.d(TAG, "onMusicAnalysisComplete ToLeave = " + toLeaveForShare);
		if (toLeaveForShare) {
			toLeaveForShare = false;
			if (!mInviteMoreFriend) {
				mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
				mExportUtils.share(mskipIntroductionBroadcastOnZero);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
							mHighLightView.post(new Runnable() {
								@Override
								public void run() {
									onStateChanged(3);
									enableTouchOnVideoView(true);
								}
							});
						}
					}
				}, 1500);
			} else {
				mExportUtils.inviteFriends();
			}
		}
	}

	/**
	 * An exception from the project folder lookup ends the whole process.
	 */
	public void checkDataAccessRightBeforeStart() {
		try {
			FileUtils.getProjectsRootDir(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "can't access project folder, kill myself");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Compares the project's current XML time with the one recorded at pause and clears the loaded
	 * flag on any difference.
	 */
	public void checkIfProjectNeedReLoad() {
		if ((mHLViewManager != null) && (HighlightViewManager.getVideoProject() != null)) {
			long newModifiedTime = HighlightViewManager.getVideoProject().lastXmlModifiedTime();
			if (mXMLLastmodifiedTime != newModifiedTime) {
				Log.d(TAG, "checkIfProjectNeedReLoad true");
				mHLViewManager.clearProjectLoaded();
			} else {
				Log.d(TAG, "checkIfProjectNeedReLoad false");
			}
		}
	}

	/**
	 * The content picker decides whether it needs a scroll bar from the height below the content
	 * view's top. A screen height of 1920 with the view top at 800 relative to the decor view
	 * leaves 1120.
	 */
	final boolean isRequireContentScroll() {
		View view = mPortraitMain.findViewById(R.id.content_view);
		boolean w = false;
		if (view != null) {
			Point size = new Point();
			Rect lo = ViewUtils.getRelativeLocationToAscentor(view, (ViewGroup) getActivity().getWindow().getDecorView());
			ContentPicker picker = (ContentPicker) getPickerById(0);
			if (picker != null) {
				getActivity().getWindowManager().getDefaultDisplay().getSize(size);
				w = picker.isRequireScrollBar(size.y - lo.top);
			}
		}
		return w;
	}

	/**
	 * Stops playback without the content mask, blocks picker clicks and regenerates the project.
	 */
	public void reloadProject() {
		toggleReloadPlayStopState(false, true, false, false, false);
		setEnablePickerClick(false);
		mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
	}

	/**
	 * Handles numbered player callbacks. 1 resets a finished play on the UI thread, 4 resumes a
	 * scheduled autoplay 100 ms after a seek, 100 only logs, music-analysis-complete continues a
	 * share and refreshes the playlist, cover and last beat, and 1002 refreshes the playlist and
	 * last beat.
	 */
	final void processCallback(int what, Bundle args) {
		switch (what) {
			case 1:
				Log.d(TAG, "processCallback NATIVE_MEDIA_PREPARED ");
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						mAutoStartPreview = true;
						if (!LoadingProgress.isShowing() && isPlayToEnd) {
							isPlayToEnd = false;
							removePlayIcon(true);
							enableHighlightView(false, false);
						}
					}
				});
				break;
			case 4:
				Log.d(TAG, "processCallback CALLBACK_MEDIA_SEEK_COMPLETE ");
				// set a delay to skip update animation
				mUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A seek completing ends the rotation autoplay here and raises the
						// rotation id, so a runnable still pending from state 4 does nothing.
						if (mScheduleToAutoPlay) {
							mScheduleToAutoPlay = false;
							mChangeRotationId++;
							togglePlayPauseState(true, true);
						}
					}
				}, 100);
				break;
			case 200:
				Log.d(TAG, "processCallback CALLBACK_MEDIA_OUTRO_START ");
				break;
			case 100:
				final String pageInfo = args.getString("zero_player");
				Log.d(TAG, "processCallback action = " + pageInfo);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!(mFragmentStatusImpl.isActive() && pageInfo != null)) {
							LOG.log(Level.INFO, "updateCover is desactive LoadingProgress.isShowing()  " + LoadingProgress.isShowing());
						}
					}
				});
				break;
			case ZeroEditingPreviewPlayerImpl.CALLBACK_MUSIC_ANALYSIS_COMPLETE:
				onMusicAnalysisComplete();
				ContentPicker contentPicker = (ContentPicker) getPickerById(0);
				if (contentPicker != null && !isNoSelectContentOrWaitingContent() &&
						!LoadingProgress.isShowing()) {
					contentPicker.onPlaylistUpdated(HighlightViewManager.getVideoProject());
				}
				// The bundle is kept, checked for a new cover of the active project, and read for
				// the last beat time.
				if (args != null) {
					music_args = args;
					checkPrjAndUpdateCover(args);
					mLastBeatTimeMs = args.getLong("last_beat_time");
					Log.d(TAG, "[beatseek] lastbeattime = " + mLastBeatTimeMs);
				}
				break;
			case 1002:
				contentPicker = (ContentPicker) getPickerById(0);
				if (contentPicker != null && !isNoSelectContentOrWaitingContent() &&
						!LoadingProgress.isShowing()) {
					contentPicker.onPlaylistUpdated(HighlightViewManager.getVideoProject());
				}
				if (args != null) {
					mLastBeatTimeMs = args.getLong("last_beat_time");
					Log.d(TAG, "[beatseek] lastbeattime = " + mLastBeatTimeMs);
				}
				break;
			default:
				Log.d(TAG, "processCallback  default = " + what);
				break;
		}
	}

	/**
	 * Dismisses and forgets the new-content popup only while it shows.
	 */
	final void dismissCandidateFriendNotification() {
		if (mNewFriendContentNotification != null) {
			if (mNewFriendContentNotification.isShowing()) {
				mNewFriendContentNotification.dismiss();
				mNewFriendContentNotification = null;
			}
		}
	}

	/**
	 * Fills LayoutSize for one orientation, at index 0 for portrait and 1 for landscape. In
	 * portrait, with a real height of 1920 and a visible height of 1776, the nav bar is 144; with
	 * an action bar of 168 and a status bar of 75, main height is 1533. The expand distance is the
	 * video height plus the tab height. Landscape uses zero bars and no expansion.
	 */
	final void fillLayoutSize(int orientation) {
		Log.d(TAG, "fillLayoutSize");
		Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(p);
		Point p2 = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getRealSize(p2);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			LayoutSize.setActionBarHeight(SystemUtils.getActionBarHeight(getActivity()), 0);
			LayoutSize.setStatusHeight(SystemUtils.getStatusBarHeight(getActivity()), 0);
			LayoutSize.setVideoViewHight(mPackageContext.getResources().getDimensionPixelSize(R.dimen.vh_portrait_videoview_height), 0);
			LayoutSize.setTabHeight(mPackageContext.getResources().getDimensionPixelSize(R.dimen.vh_portrait_tabbar_height), 0);
			LayoutSize.setNavBarSize(p2.y - p.y, 0);
			LayoutSize.setMainHeight(
					p.y - LayoutSize.getActionBarHeight(0) - LayoutSize.getStatusHeight(0), 0);
			LayoutSize.setContentExpandDistance(
					LayoutSize.getVideoViewHight(0) + LayoutSize.getTabHeight(0), 0);
			// Portrait refreshes the focused tab so its layout uses the new sizes.
			updateFocusPicker();
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LayoutSize.setActionBarHeight(0, 1);
			LayoutSize.setStatusHeight(0, 1);
			LayoutSize.setTabHeight(0, 1);
			LayoutSize.setVideoViewHight(p.y, 1); // for landscape, this equals screen height
			LayoutSize.setMainHeight(p.y, 1);
			LayoutSize.setContentExpandDistance(0, 1);// don't need to exapnded when landscape
			// The landscape nav bar is measured across the width.
			LayoutSize.setNavBarSize(p2.x - p.x, 1);
		}
	}

	/**
	 * Gives the cover, loading overlay and video view the same height. Portrait uses the scale
	 * ratio times the portrait video dimension (1.5 times 608 gives 912); landscape uses the
	 * landscape screen height.
	 */
	private void updateVideoSize() {
		Log.d(TAG, "updateVideoSize");
		ViewGroup.LayoutParams videoMaskLayoutPort = mCoverView.getLayoutParams();
		ViewGroup.LayoutParams loadingLayoutPort = mLoading.getLayoutParams();
		ViewGroup.LayoutParams videoSurfacePort = mVideoView.getLayoutParams();
		if (isPortrait) {
			int theight = (int) (ZeroParams.getDimensionScaleRatio() * mPackageContext.getResources().getDimensionPixelSize(R.dimen.vh_portrait_videoview_height));
			videoMaskLayoutPort.height = theight;
			loadingLayoutPort.height = theight;
			videoSurfacePort.height = theight;
		} else {
			videoMaskLayoutPort.height = ZeroParams.getLandscapeScreenH(getActivity());
			loadingLayoutPort.height = ZeroParams.getLandscapeScreenH(getActivity());
			videoSurfacePort.height = ZeroParams.getLandscapeScreenH(getActivity());
		}
		mCoverView.setLayoutParams(videoMaskLayoutPort);
		mLoading.setLayoutParams(loadingLayoutPort);
		mVideoView.setLayoutParams(videoSurfacePort);
	}

	/**
	 * Applies the same click state to all three pickers.
	 */
	public void setEnablePickerClick(boolean bFlag) {
		for (int i = 0; i < 3; i++) {
			BasePicker picker = getPickerById(i);
			if (picker != null) {
				picker.setEnableItemClick(bFlag);
			}
		}
	}

	/**
	 * Copies the more-menu adapter's items into the context menu in adapter order.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d(TAG, "onCreateContextMenu");
		menu.setHeaderTitle(mPackageContext.getResources().getString(R.string.menu_more));
		if (mMoreMenuListAdapter != null) {
			for (int i = 0; i < mMoreMenuListAdapter.getCount(); i++) {
				MenuItem item = (MenuItem) mMoreMenuListAdapter.getItem(i);
				if (item != null) {
					menu.add(0, item.getItemId(), i, item.getTitle());
				}
			}
		}
	}

	/**
	 * The adapter's id stands for the menu resource, so context picks take the same path as popup
	 * picks.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mMoreMenuListAdapter != null) {
			_onItemClick(mMoreMenuListAdapter.getId(), item.getItemId());
		}
		return true;
	}

	/**
	 * Any failure in closing the menu is only logged.
	 */
	private void closeContextMenu() {
		try {
			getActivity().closeContextMenu();
		} catch (Exception e) {
			Log.d(TAG, "closeContextMenu, exception = " + e);
		}
	}

	/**
	 * Any failure in opening the menu is only logged.
	 */
	private void openContextMenu(View view) {
		try {
			getActivity().openContextMenu(view);
		} catch (Exception e) {
			Log.d(TAG, "openContextMenu, exception = " + e);
		}
	}

	/**
	 * Every item except menu_broadcast gets enabled set to !bDisable.
	 */
	final void disableSaveMenu(boolean bDisable) {
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem item = mMenu.getItem(i);
				int id = item.getItemId();
				if (id == R.id.menu_save) {
					item.setEnabled(!bDisable);
				} else if (id != R.id.menu_broadcast) {
					item.setEnabled(!bDisable);
				}
			}
		}
	}

	/**
	 * The helper is released and dropped; any exception, including the case where no helper
	 * exists, is only logged.
	 */
	private void unregisterMLHDListener() {
		try {
			mTVDisplayHelper.release();
			mTVDisplayHelper = null;
		} catch (Exception e) {
			Log.d(TAG, "VH MLHD exception = " + e);
		}
	}

	/**
	 * Skipped when the support check returns 2. Otherwise a helper is created once and disables
	 * save whenever the TV output turns on. The TV state at resume is applied on the UI thread
	 * while the fragment is not destroyed.
	 */
	private void registerMLHDListener() {
		try {
			boolean isTvOn = true;
			if (HDKLib3Util.isHDKLib3SupportedInDevice() != 2) {
				if (mTVDisplayHelper == null) {
					Log.d(TAG, "VH MLHD new HtcTvDisplayHelper");
					mTVDisplayHelper = new HtcTvDisplayHelper(getActivity(), new HtcTvDisplayHelper.OnTvStatusChangeListener() {
						@Override
						public void onTvStatusChanged(boolean tvOn) {
							Log.d(TAG, "VH MLHD isTvOn = " + tvOn);
							disableSaveMenu(tvOn);
						}
					});
				}
				if (!HtcTvDisplayHelper.isTvOn(getActivity())) {
					isTvOn = false;
				}
				Log.d(TAG, "VH MLHD isTvOn = " + isTvOn);
				final boolean tvOn = isTvOn;
				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mFragmentStatusImpl.isActive()) {// don't do it if not in background
								disableSaveMenu(tvOn);
							}
						}
					});
				} catch (Exception e) {
					Log.d(TAG, "VH MLHD isTvOn = true, Exception = " + e);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "VH MLHD exception = " + e);
		}
	}

	/**
	 * Shows and hides the action bar and controller bar together. Every show queues hide message 2
	 * after 5000 ms; while locked, hideController refuses and returns false. After
	 * showAndLockController, the hide 5 seconds later returns false and UiHandler leaves the bars
	 * shown.
	 */
	static class ControllerManager {
	    final VideoHighlightFragment fragment;
	    private boolean mEnableHideController;

	    ControllerManager(VideoHighlightFragment fragment) {
	        this.fragment = fragment;
	        this.mEnableHideController = true;
	    }

	    public void showAndLockController() {
	        Log.i("VideoHighlightFragment", "showAndLockController+-");
	        this.mEnableHideController = false;
	        showController();
	    }

	    public void showAndUnlockController() {
	        Log.i("VideoHighlightFragment", "showAndUnlockController+-");
	        this.mEnableHideController = true;
	        showController();
	    }

	    /**
	     * Returns whether the hide ran, so UiHandler hides the system bars only then.
	     */
	    public boolean hideController() {
	        Log.i("VideoHighlightFragment", "hideController+-: mEnableHideController=" + this.mEnableHideController);
	        if (!this.mEnableHideController) {
	            return false;
	        }
	        if (this.fragment.mHighlightActionBar != null) {
	            this.fragment.mHighlightActionBar.hide();
	        }
	        if (this.fragment.mControllerHelper != null) {
	            this.fragment.mControllerHelper.hide();
	        }
	        return true;
	    }

	    public void showController() {
	        Log.i("VideoHighlightFragment", "showController+-");
	        if (this.fragment.mHighlightActionBar != null) {
	            this.fragment.mHighlightActionBar.show();
	        }
	        if (this.fragment.mControllerHelper != null) {
	            this.fragment.mControllerHelper.show();
	        }
	        MessageFactory.sendMessageDelay(2, this.fragment.mUIHandler, 5000);
	    }
	}

	/**
	 * Lets pickers ask the touch manager whether the page has finished sliding and whether an auto
	 * scroll-down is due.
	 */
	public static class FragmentAnimationChecker implements BasePicker.AnimationChecker {
	    final VideoHighlightFragment fragment;

	    public FragmentAnimationChecker(VideoHighlightFragment fragment) {
	        this.fragment = fragment;
	    }

	    /**
	     * Reads the manager without a null check, so pickers must not call it before initUI has
	     * built the manager.
	     */
	    public boolean isTranslationComplete() {
	        return this.fragment.mContentPickerOnTouchManager.isTranslationComplete();
	    }

	    public void checkScrollToTop() {
	        if (this.fragment.mContentPickerOnTouchManager != null) {
	            this.fragment.mContentPickerOnTouchManager.checkIfAutoScrollDownAtScrolling();
	        }
	    }
	}

	/**
	 * Valid while the fragment can still be reached and has not been destroyed; the weak reference
	 * does not keep it alive.
	 */
	final static class FragmentStatusImpl implements MainLooperStatus {
	    private final WeakReference mFragmentReference;

	    public FragmentStatusImpl(VideoHighlightFragment fragment) {
	        this.mFragmentReference = new WeakReference(fragment);
	    }

	    public boolean isValid() {
	        VideoHighlightFragment fragment = (VideoHighlightFragment) this.mFragmentReference.get();
	        // XOR with true negates mDestroyed.
	        return fragment != null ? fragment.mDestroyed ^ true : false;
	    }

	    /** The same check as isValid, under the name the fragment's own runnables use. */
	    boolean isActive() {
	        return isValid();
	    }
	}

	/**
	 * Handles the actions registered in registerBroadcastReceiver. An export notification for this
	 * task brings the task forward and shows the export alert. A music-stream volume change syncs
	 * mute. A status bar tap scrolls the focused tab to the top. A Zero media download reloads the
	 * input and restarts the preview.
	 */
	static class GeneralReceiver
	  extends BroadcastReceiver
	{
	  final VideoHighlightFragment fragment;

	  GeneralReceiver(VideoHighlightFragment fragment)
	  {
	    this.fragment = fragment;
	  }

	  public void onReceive(Context context, Intent intent)
	  {
	    // The code checks this action with equals on the action string, so it expects a non-null
	    // action.
	    String action = intent.getAction();
	    if (action.equals("com.htc.ZeroEditingMainActivity.NotificationBroadcast"))
	    {
	      // The extra key is "takId"; -1 is the default when it is missing.
	      if (intent.getIntExtra("takId", -1) == this.fragment.mTaskId)
	      {
	        ((ActivityManager)this.fragment.getActivity().getSystemService("activity")).moveTaskToFront(this.fragment.mTaskId, 0);
	        // The task moves to the front before the export alert is shown.
	        this.fragment.mExportUtils.showAlertDialog();
	        Log.d("VideoHighlightFragment", "ExportZero notfication Zero Get Notification send intent to moveTaskToFront");
	      }
	      else
	      {
	        Log.d("VideoHighlightFragment", "ExportZero notfication Zero Get Notification send intent to moveTaskToFront, but not the same id");
	      }
	    }
	    else if ("android.media.VOLUME_CHANGED_ACTION".equals(action))
	    {
	      int streamType = ((Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue();
	      int volume = ((Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE")).intValue();
	      Log.d("VideoHighlightFragment", "type=" + streamType + ", volume=" + volume + ", mMute=" + this.fragment.mMute);
	      // stream type 3 is the music stream
	      if (streamType == 3)
	      {
	        // Only transitions into or out of zero volume change mute. Volume 0 while unmuted
	        // mutes; any nonzero volume while muted unmutes; other changes do nothing.
	        if ((!this.fragment.mMute) && (volume == 0))
	        {
	          this.fragment.mMute = true;
	          this.fragment.onStateChanged(101);
	        }
	        else if ((this.fragment.mMute) && (volume != 0))
	        {
	          this.fragment.mMute = false;
	          this.fragment.onStateChanged(101);
	        }
	      }
	    }
	    // ringer mode changes are ignored
	    else if (!"android.media.RINGER_MODE_CHANGED".equals(action))
	    {
	      // Further actions are matched only after the ringer mode check above.
	      if ("android.intent.action.USER_PRESENT".equals(action))
	      {
	        Log.d("VideoHighlightFragment", "key guard is gone");
	      }
	      else if ("com.htc.intent.action.STATUS_BAR_TAP_EVENT".equals(action))
	      {
	        // Tab 0 scrolls the content grid to the top. If it is already there, the page slides
	        // down at once; otherwise the auto scroll-down is armed for when scrolling reaches the
	        // top. Tabs 1 and 2 first slide the page back to rest and then scroll their lists.
	        switch (this.fragment.getFocusTabId())
	        {
	        case 0:
	        {
	          ContentGridView contentGridView = (ContentGridView)this.fragment.getPickerContentViewById(0);
	          if ((contentGridView != null) && (this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating()))
	          {
	            // Marked as animating first, which also blocks layout touches, so a second tap
	            // during the scroll is ignored.
	            this.fragment.mContentPickerOnTouchManager.setAnimating(true);
	            contentGridView.smoothScrollToPositionFromTop(0, 0);
	            if (contentGridView.isScrollToTop())
	            {
	              Log.d("VideoHighlightFragment", "content picker is on top now, autoScrollPageDown");
	              float translationY = this.fragment.mContentPickerOnTouchManager.getTranslationY();
	              this.fragment.mContentPickerOnTouchManager.autoScrollPageDown(-translationY);
	              break;
	            }
	            this.fragment.mContentPickerOnTouchManager.enableAutoScrollDown(true);
	          }
	          break;
	        }
	        case 1:
	        {
	          if ((this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating())) {
	            this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
	          }
	          VHGridView gridView = (VHGridView)this.fragment.getPickerContentViewById(1);
	          if (gridView != null) {
	            gridView.smoothScrollToPositionFromTop(0, 0);
	          }
	          break;
	        }
	        case 2:
	        {
	          if ((this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating())) {
	            this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
	          }
	          VHListView listView = (VHListView)this.fragment.getPickerContentViewById(2);
	          if (listView != null) {
	            listView.smoothScrollToPosition(0);
	          }
	          break;
	        }
	        default:
	          break;
	        }
	      }
	      else if ("com.htc.zero.MEDIA_DOWNLOAD_COMPLETE".equals(action))
	      {
	        Log.d("VideoHighlightFragment", "CollaborateEvent update ");
	        // The new intent replaces the activity's, so FragmentInput re-reads the event data
	        // before the preview restarts.
	        this.fragment.getActivity().setIntent(intent);
	        FragmentInput.setCurrent(this.fragment.getActivity());
	        this.fragment.mHLViewManager.restartPreviewPlay(null, null, null, 0L, 0L);
	      }
	    }
	  }
	}

	/**
	 * In portrait, drags on the picker area slide mPage between 0 (at rest) and -mMaxPageTranslate
	 * (fully up), hiding the video area. On release the page animates to whichever end the last
	 * move pointed at. onTouch always returns false, so the pickers still receive every event.
	 */
	static class OnTouchManager
	    implements View.OnClickListener, View.OnTouchListener, Runnable
	{
	    private float mTouchStartX;
	    private float mTouchStartY;
	    private float mMoveDeltaY;
	    private float mLastTouchMoveY;
	    private boolean mCanScrollPage;
	    /**
	     * Set from the content tab's expand distance; while it is 0 the manager is invalid and
	     * ignores touches.
	     */
	    float mMaxPageTranslate;
	    private com.htc.videohighlights.layout.RelativeLayout mTouchLayout;
	    private boolean mIsAnimating;
	    private PageTranslateAnimation mAnimationScrollUp;
	    private PageTranslateAnimation mAnimationScrollDown;
	    View mPage;
	    ContentPicker mContentPicker;
	    PickerViewPagerManager mPickerViewPageManager;
	    /**
	     * True when the gesture began inside the pickers' view pager; later events of a gesture
	     * that began elsewhere only change the focus view's alpha.
	     */
	    private boolean mGetToucnActioDownEvent;
	    private boolean mCheckIfAutoScrollDownAtScrolling;
	    /**
	     * Needed to read orientation, the focus view and the tab id, and to send state 4.
	     */
	    final VideoHighlightFragment videoHighlightFragment;

	    /**
	     * Every reference must exist and the maximum translation must be nonzero before any touch,
	     * animation or translation is applied.
	     */
	    private boolean isValid()
	    {
	        return mPage != null && mContentPicker != null && mTouchLayout != null && mMaxPageTranslate != 0.0F && mPickerViewPageManager != null;
	    }

	    protected void enableAutoScrollDown(boolean flag)
	    {
	        mCheckIfAutoScrollDownAtScrolling = flag;
	    }

	    /**
	     * Slides the page back down once scrolling brings an armed content grid to its top; the
	     * arming is then turned off so it happens once.
	     */
	    protected void checkIfAutoScrollDownAtScrolling()
	    {
	        if (isValid())
	        {
	            if (mCheckIfAutoScrollDownAtScrolling && mContentPicker.isScrollEnabled() && mContentPicker.isScrollToTop() && videoHighlightFragment.mContentPickerOnTouchManager != null)
	            {
	                Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown at scrolling");
	                float translationY = mPage.getTranslationY();
	                videoHighlightFragment.mContentPickerOnTouchManager.autoScrollPageDown(-translationY);
	                enableAutoScrollDown(false);
	                return;
	            }
	        }
	    }

	    /**
	     * Complete means the page is fully up, or the manager is invalid.
	     */
	    protected boolean isTranslationComplete()
	    {
	        return !isValid() || mPage.getTranslationY() <= -mMaxPageTranslate;
	    }

	    public OnTouchManager(VideoHighlightFragment fragment, View view, com.htc.videohighlights.layout.RelativeLayout relativelayout, PickerViewPagerManager pickerviewpagemanager)
	    {
	        videoHighlightFragment = fragment;
	        mTouchStartX = 0.0F;
	        mTouchStartY = 0.0F;
	        mMoveDeltaY = 0.0F;
	        mLastTouchMoveY = 0.0F;
	        mCanScrollPage = false;
	        mMaxPageTranslate = 0.0F;
	        mIsAnimating = false;
	        mAnimationScrollUp = null;
	        mAnimationScrollDown = null;
	        mGetToucnActioDownEvent = false;
	        mCheckIfAutoScrollDownAtScrolling = false;
	        mPage = null;
	        mContentPicker = null;
	        mTouchLayout = null;
	        mPickerViewPageManager = null;
	        mPage = view;
	        mTouchLayout = relativelayout;
	        mPickerViewPageManager = pickerviewpagemanager;
	        if (pickerviewpagemanager != null)
	            mContentPicker = (ContentPicker)mPickerViewPageManager.getPickerById(0);
	    }

	    public void run()
	    {
	    }

	    public void onClick(View view)
	    {
	    }

	    /**
	     * Forgets the current gesture; a later move or up event is then treated as outside the
	     * pager.
	     */
	    public void resetParams()
	    {
	        mTouchStartX = 0.0F;
	        mTouchStartY = 0.0F;
	        mMoveDeltaY = 0.0F;
	        mLastTouchMoveY = 0.0F;
	        mGetToucnActioDownEvent = false;
	    }

	    /**
	     * Each guard resets the gesture and stops. Invalid state, landscape (which also re-enables
	     * grid scrolling), content that fits without scrolling, a secondary pointer, an animation
	     * in progress, or a page switch already under way all end here.
	     */
	    public boolean onTouch(View view, MotionEvent motionevent)
	    {
	        if(!isValid()) {
	            resetParams();
	        } else if(videoHighlightFragment.mCurrentOrientation != Configuration.ORIENTATION_PORTRAIT) {
	            resetParams();
	            mContentPicker.setScrollEnabled(true);
	        } else if(!videoHighlightFragment.isRequireContentScroll()) {
	            resetParams();
	        } else if(motionevent.getActionIndex() == 0) {
	            if(mIsAnimating) {
	                resetParams();
	            } else if(mPickerViewPageManager.getPageState() != 0) {
	                Log.d("VideoHighlightFragment", "OnTouchManager, is switching page now");
	                resetParams();
	            } else {
	                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mFocusTab=").append(videoHighlightFragment.getFocusTabId()).toString());
	                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, debug mMaxPageTranslate=").append(mMaxPageTranslate).toString());
	                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, getActionIndex()=").append(motionevent.getActionIndex()).toString());
	                switch(motionevent.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    // The pager's rectangle is shifted by the page translation, since the page
	                    // has moved on screen.
	                    Rect rect = mTouchLayout.getDescentViewRect(videoHighlightFragment.mMainView.findViewById(R.id.sense60_pickers_viewpage));
	                    rect.offset(Math.round(mPage.getTranslationX()), Math.round(mPage.getTranslationY()));
	                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN pos=(").append(motionevent.getX()).append(", ").append(motionevent.getY()).append(")").toString());
	                    float touchY = motionevent.getY();
	                    mLastTouchMoveY = touchY;
	                    mTouchStartY = touchY;
	                    mTouchStartX = motionevent.getX();
	                    if(rect.contains(Math.round(motionevent.getX()), Math.round(motionevent.getY())))
	                        mGetToucnActioDownEvent = true;
	                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN, rect top=").append(rect.top).append(", left=").append(rect.left).append(", right=").append(rect.right).append(", bottom=").append(rect.bottom).toString());
	                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_DOWN, mGetToucnActioDownEvent=").append(mGetToucnActioDownEvent).toString());
	                    if(!mGetToucnActioDownEvent) {
	                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_DOWN, on videoview show focus");
	                        videoHighlightFragment.mFocusView.setAlpha(1.0F);
	                    }
	                    // When page scrolling is off (theme and music tabs) the gesture is
	                    // forgotten at once, so the move and up events that follow are not treated
	                    // as page drags.
	                    if(!mCanScrollPage)
	                        resetParams();
	                    break;

	                case MotionEvent.ACTION_UP:
	                    if(!mGetToucnActioDownEvent) {
	                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP, on videoview hide focus");
	                        videoHighlightFragment.mFocusView.setAlpha(0.0F);
	                        resetParams();
	                    } else {
	                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP");
	                        // A release within the touch slop of the start counts as an item
	                        // click; a longer drag blocks selection and snaps the page.
	                        float upDownDeltaY = motionevent.getY() - mTouchStartY;
	                        VideoHighlightFragment.LOG.log(Level.INFO, (new StringBuilder()).append("OnTouchManager, ACTION_UP TouchSlop =").append(mContentPicker.getBackupTouchSlop()).toString());
	                        VideoHighlightFragment.LOG.log(Level.INFO, (new StringBuilder()).append("OnTouchManager, ACTION_UP mUpDownDeltaY =").append(upDownDeltaY).toString());
	                        if(Math.abs(upDownDeltaY) < mContentPicker.getBackupTouchSlop()) {
	                            mContentPicker.setUserSelectable(true);
	                            Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP click item");
	                            resetParams();
	                        } else {
	                            mContentPicker.setUserSelectable(false);
	                            float translationY = mPage.getTranslationY();
	                            // 0: scroll up, 1: scroll down, 2: no animation
	                            byte animDirection;
	                            // At either end nothing animates. In between, the last move
	                            // decides: moving up finishes the slide up, otherwise it slides
	                            // down. With max 900 and translation -400, a last delta of -12
	                            // slides up by -(900 - 400) = -500, and +5 slides down by 400.
	                            if(Math.abs(translationY) == 0.0F || Math.abs(translationY) == mMaxPageTranslate)
	                                animDirection = 2;
	                            else
	                            if(mMoveDeltaY < 0.0F)
	                                animDirection = 0;
	                            else
	                            if(mMoveDeltaY > 0.0F)
	                                animDirection = 1;
	                            else
	                                animDirection = 1;
	                            if(animDirection == 0) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_UP");
	                                autoScrollPageUp(-(mMaxPageTranslate + translationY));
	                            } else if(animDirection == 1) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_DOWN");
	                                autoScrollPageDown(-translationY);
	                            } else {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_UP ANIM_NONE");
	                                // At an end, a downward last move arms the auto scroll-down so
	                                // the page follows the grid down later.
	                                if(mMoveDeltaY > 0.0F)
	                                    enableAutoScrollDown(true);
	                                else
	                                    enableAutoScrollDown(false);
	                            }
	                            resetParams();
	                        }
	                    }
	                    break;

	                case MotionEvent.ACTION_MOVE:
	                    if(!mGetToucnActioDownEvent) {
	                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, on videoview hide focus");
	                        videoHighlightFragment.mFocusView.setAlpha(0.0F);
	                    } else {
	                        videoHighlightFragment.dismissCandidateFriendNotification();
	                        enableAutoScrollDown(false);
	                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE pos=").append(motionevent.getY()).toString());
	                        // mMoveDeltaY is the step since the previous event and picks the
	                        // direction; deltaY is the total since the down event and is tested
	                        // against the slop.
	                        mMoveDeltaY = motionevent.getY() - mLastTouchMoveY;
	                        mLastTouchMoveY = motionevent.getY();
	                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE mMoveDeltaY=").append(mMoveDeltaY).toString());
	                        float deltaY = motionevent.getY() - mTouchStartY;
	                        if(!(Math.abs(deltaY) < mContentPicker.getBackupTouchSlop())) {
	                            float deltaX = motionevent.getX() - mTouchStartX;
	                            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE delta x=").append(deltaX).toString());
	                            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE delta y").append(deltaY).toString());
	                            mContentPicker.setUserSelectable(false);
	                            // Once the page has moved, the pager may not switch tabs. At rest,
	                            // a mostly horizontal drag hands the gesture to the pager and
	                            // skips the page move.
	                            if(mPage.getTranslationY() != 0.0F) {
	                                mPickerViewPageManager.enabledSwitchPage(false);
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, disable switch page");
	                            } else if(deltaX != 0.0F && Math.abs(deltaX) > Math.abs(deltaY)) {
	                                // mostly horizontal move: let the pager switch pages
	                                mPickerViewPageManager.enabledSwitchPage(true);
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, enable switch page");
	                                break;
	                            } else {
	                                mPickerViewPageManager.enabledSwitchPage(false);
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, disable switch page");
	                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE, getPageState()=").append(mPickerViewPageManager.getPageState()).toString());
	                                if(mPickerViewPageManager.getPageState() != 0) {
	                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE, is switching page now");
	                                    break;
	                                }
	                            }
	                            // A real vertical drag pauses playback through state 4 and stops
	                            // the next load from autoplaying.
	                            videoHighlightFragment.onStateChanged(4);
	                            videoHighlightFragment.mAutoStartPreview = false;
	                            float translationY = mPage.getTranslationY();
	                            // The current translation picks a band: above 0 is put back to 0;
	                            // at 0 an upward move starts the slide and a downward one gives
	                            // scrolling to the grid; inside the range it follows the finger;
	                            // at the top the grid scrolls unless the user pulls down on
	                            // content already at its top; below the top it is clamped.
	                            if(translationY > 0.0F) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 0");
	                                mContentPicker.setScrollEnabled(false);
	                                mPage.setTranslationY(0.0F);
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 0 setTranslationY=0");
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                            } else if(translationY == 0.0F) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 1");
	                                mContentPicker.setScrollEnabled(false);
	                                if(mMoveDeltaY < 0.0F) {
	                                    // For example, at translation 0 a move of -30 gives -30,
	                                    // clamped to the range by checkTranslateY.
	                                    float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
	                                    mPage.setTranslationY(checkedTranslationY);
	                                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 1-0 setTranslationY=").append(checkedTranslationY).toString());
	                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                                } else if(mMoveDeltaY >= 0.0F) {
	                                    mPage.setTranslationY(0.0F);
	                                    mContentPicker.setScrollEnabled(true);
	                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 1-1 setTranslationY=0");
	                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                                }
	                            } else if(translationY < 0.0F && translationY > -mMaxPageTranslate) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 2");
	                                mContentPicker.setScrollEnabled(false);
	                                float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
	                                mPage.setTranslationY(checkedTranslationY);
	                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 2 setTranslationY=").append(checkedTranslationY).toString());
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                            } else if(translationY == -mMaxPageTranslate) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 3");
	                                mContentPicker.setScrollEnabled(true);
	                                if(mMoveDeltaY <= 0.0F) {
	                                    mPage.setTranslationY(-mMaxPageTranslate);
	                                    Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-1 setTranslationY=").append(-mMaxPageTranslate).toString());
	                                    Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                                } else if(mMoveDeltaY > 0.0F)
	                                    if(videoHighlightFragment.getFocusTabId() == 0 && !mContentPicker.isScrollToTop()) {
	                                        // At the top, a downward pull on a grid that is not
	                                        // yet at its first row keeps the page in place so the
	                                        // grid scrolls instead.
	                                        mPage.setTranslationY(-mMaxPageTranslate);
	                                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-3 setTranslationY=").append(-mMaxPageTranslate).toString());
	                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                                    } else {
	                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE isScrollToTop=true");
	                                        float checkedTranslationY = checkTranslateY(translationY + mMoveDeltaY);
	                                        mPage.setTranslationY(checkedTranslationY);
	                                        Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 3-2 setTranslationY=").append(checkedTranslationY).toString());
	                                        Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                                    }
	                            } else if(translationY < -mMaxPageTranslate) {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE 4");
	                                mContentPicker.setScrollEnabled(true);
	                                mPage.setTranslationY(-mMaxPageTranslate);
	                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ACTION_MOVE 4-0 setTranslationY=").append(-mMaxPageTranslate).toString());
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                            } else {
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ??");
	                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mPage.getTranslationY = ").append(mPage.getTranslationY()).toString());
	                                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, mMoveDeltaY = ").append(mMoveDeltaY).toString());
	                                Log.d("VideoHighlightFragment", "OnTouchManager, ACTION_MOVE -----------------");
	                            }
	                        }
	                    }
	                    break;

	                default:
	                    return false;
	                }
	            }
	        }
	        return false;
	    }

	    /**
	     * Turned on for the content tab and off for theme and music.
	     */
	    public void setEnableScrollPage(boolean flag)
	    {
	        mCanScrollPage = flag;
	    }

	    public float getMaxPageTranslate()
	    {
	        return mMaxPageTranslate;
	    }

	    public void setMaxPageTranslate(float maxPageTranslate)
	    {
	        mMaxPageTranslate = maxPageTranslate;
	    }

	    protected boolean isAnimating()
	    {
	        return mIsAnimating;
	    }

	    /**
	     * Ignored while the manager is invalid. While animating, the layout's touch events are
	     * disabled.
	     */
	    protected void setAnimating(boolean flag)
	    {
	        if (isValid())
	        {
	            mIsAnimating = flag;
	            mTouchLayout.disableTouchEvent(flag);
	            return;
	        }
	    }

	    /**
	     * Duration in ms is the share of the full travel times 100: 450 of 900 takes 50 ms. When
	     * the distance is so small that the duration rounds down to 0 (5 of 900 is 0.55), the page
	     * snaps to the top without animating.
	     */
	    protected void autoScrollPageUp(float distance)
	    {
	        if (isValid())
	        {
	            mPickerViewPageManager.enabledSwitchPage(false);
	            // duration in ms, proportional to the share of the full translation
	            long duration = (long)(Math.abs(distance) / mMaxPageTranslate * 100.0F);
	            if (duration == 0L && distance != 0.0F)
	            {
	                Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, autoScrollPageUp too small distance, setY = -").append(mMaxPageTranslate).toString());
	                mPage.setTranslationY(-mMaxPageTranslate);
	                return;
	            }
	            // Marked before the animation is built, and unmarked again if building fails.
	            setAnimating(true);
	            mAnimationScrollUp = createAnimationForScrollUp(duration, 0.0F, distance);
	            if (mAnimationScrollUp == null || mPage == null)
	            {
	                setAnimating(false);
	                return;
	            }
	            mPage.clearAnimation();
	            mPage.startAnimation(mAnimationScrollUp);
	        }
	    }

	    /**
	     * A zero distance only ends a stale animating state. Otherwise the duration rule matches
	     * autoScrollPageUp, with a snap to 0 for tiny distances, and the grid stops scrolling
	     * during the animation.
	     */
	    protected void autoScrollPageDown(float distance)
	    {
	        if (isValid()) {
		        if(distance == 0.0F) {
		            if(isAnimating())
		                setAnimating(false);
		        } else {
		            Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown");
		            mPickerViewPageManager.enabledSwitchPage(false);
		            long duration = (long)(Math.abs(distance) / mMaxPageTranslate * 100.0F);
		            if(duration == 0L && distance != 0.0F) {
		                Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown too small distance, setY = 0");
		                mPage.setTranslationY(0.0F);
		            } else {
		                setAnimating(true);
		                mAnimationScrollDown = createAnimationForScrollDown(duration, 0.0F, distance);
		                if(mAnimationScrollDown == null || mPage == null || mContentPicker == null) {
		                    setAnimating(false);
		                } else {
			                mPage.clearAnimation();
			                mPage.startAnimation(mAnimationScrollDown);
			                mContentPicker.setScrollEnabled(false);
		            	}
		            }
		        }
	        }
	    }

	    /**
	     * true animates the page back to rest from its current translation; false clears any
	     * animation and puts it at rest at once.
	     */
	    public void autoAdjustment(boolean flag)
	    {
	        if (isValid())
	        {
	            if (flag)
	            {
	                autoScrollPageDown(-mPage.getTranslationY());
	                return;
	            }
	            mPage.clearAnimation();
	            mPage.setTranslationY(0.0F);
	            setAnimating(false);
	        }
	    }

	    /**
	     * Returns 0 while the manager is invalid.
	     */
	    public float getTranslationY()
	    {
	        if (!isValid())
	            return 0.0F;
	        else
	            return mPage.getTranslationY();
	    }

	    /**
	     * Returns null with animating cleared for NaN positions, no movement or a zero duration,
	     * so callers only check for null. The translation is relative to the page's current
	     * offset. When it ends, the page is fixed at the top and the auto scroll-down is armed.
	     */
	    private PageTranslateAnimation createAnimationForScrollUp(long duration, float fromY, float toY)
	    {
	        PageTranslateAnimation pagetranslateanimation = null;
	        if (!isValid())
	        {
	            pagetranslateanimation = null;
	        } else
	        {
	            if (Float.isNaN(fromY) || Float.isNaN(toY))
	            {
	                setAnimating(false);
	                return null;
	            }
	            if (fromY == toY)
	            {
	                setAnimating(false);
	                return null;
	            }
	            if (duration <= 0L)
	            {
	                setAnimating(false);
	                return null;
	            }
	            pagetranslateanimation = new PageTranslateAnimation(0.0F, 0.0F, fromY, toY);
	            pagetranslateanimation.setDuration(duration);
	            pagetranslateanimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageUp onAnimationEnd, setTranslationY=" + -mMaxPageTranslate);
						mPage.setTranslationY(-mMaxPageTranslate);
						enableAutoScrollDown(true);
						setAnimating(false);
					}
				});
	            // Fill-after holds the end position until onAnimationEnd sets the real
	            // translation.
	            pagetranslateanimation.setFillAfter(true);
	        }
	        return pagetranslateanimation;
	    }

	    /**
	     * Like the scroll-up animation, but each frame passes its vertical offset, taken from the
	     * transformation matrix, to the content picker. When it ends, the grid scrolls again, the
	     * page rests at 0 and the picker's offset returns to 0.
	     */
	    private PageTranslateAnimation createAnimationForScrollDown(long duration, float fromY, float toY)
	    {
	        PageTranslateAnimation pagetranslateanimation = null;
	        if (!isValid())
	        {
	            pagetranslateanimation = null;
	        } else
	        {
	            if (Float.isNaN(fromY) || Float.isNaN(toY))
	            {
	            	 setAnimating(false);
	            	 return null;
	            }
	            if (fromY == toY)
	            {
	                setAnimating(false);
	                return null;
	            }
	            if (duration <= 0L)
	            {
	                 setAnimating(false);
	                 return null;
	            }
	            pagetranslateanimation = new PageTranslateAnimation(0.0F, 0.0F, fromY, toY);
	            pagetranslateanimation.setDuration(duration);
	            pagetranslateanimation.setAnimatingListner(new PageTranslateAnimation.AnimatingListner() {
					public void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
						float[] values = new float[9];
						t.getMatrix().getValues(values);
						// MTRANS_Y is the vertical translation in the 3x3 transformation matrix.
						onAnimating(null, values[android.graphics.Matrix.MTRANS_Y]);
					}

					public void onAnimating(Animation animation, float translation) {

						mContentPicker.setATranslation(translation);

					}
				});
	            pagetranslateanimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown onAnimationStart");
		                enableAutoScrollDown(false);					
					}

					@Override
					public void onAnimationRepeat(Animation animation) {	
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d("VideoHighlightFragment", "OnTouchManager, autoScrollPageDown onAnimationEnd");
		                mContentPicker.setScrollEnabled(true);
		                mPage.setTranslationY(0.0F);
		                setAnimating(false);
		                mContentPicker.setATranslation(0f);
					}
				});
	            pagetranslateanimation.setFillAfter(true);
	        }
	        return pagetranslateanimation;
	    }

	    /**
	     * Clamps to the range from -mMaxPageTranslate to 0. With max 900, 20 becomes 0 and -950
	     * becomes -900.
	     */
	    private float checkTranslateY(float translateY)
	    {
	        if (translateY > 0.0F)
	        {
	            Log.d("VideoHighlightFragment", "OnTouchManager, ERROR tranlateY > 0.0f");
	            translateY = 0.0F;
	        } else
	        if (translateY < -mMaxPageTranslate)
	        {
	            Log.d("VideoHighlightFragment", (new StringBuilder()).append("OnTouchManager, ERROR tranlateY >=").append(-mMaxPageTranslate).toString());
	            return -mMaxPageTranslate;
	        }
	        return translateY;
	    }
	}

	/**
	 * Runs the controller show and hide messages queued by sendShowHideMessage and
	 * ControllerManager: 1 shows the bars, 2 hides them unless the theme list is open, 3 shows and
	 * locks, and 4 shows and unlocks. It holds the fragment weakly and only logs once the fragment
	 * is gone.
	 */
	static class UiHandler extends Handler
	{

	    public void handleMessage(Message message)
	    {
	        VideoHighlightFragment videofragment = (VideoHighlightFragment)mVideoHighlightFragmentReference.get();

	        if (videofragment != null)
	        {
	            switch (message.what)
	            {
	            default:
	                break;
	            case 1:
	            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_CONTROLLER");
	            	videofragment.mControllerMgr.showController();
	            	videofragment.setHideDecoration(false);
	                break;
	            case 2:
	                // The system bars hide only when the controller hide actually ran, that is,
	                // when it was not locked.
	                if (!videofragment.mControllerHelper.isThemeListShown()) {
	                	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_HIDE_CONTROLLER");
		            	if(videofragment.mControllerMgr.hideController()) {
		            		videofragment.setHideDecoration(true);
		            	}
	                }
	                break;
	            case 3:
	            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_AND_LOCK_CONTROLLER");
	            	videofragment.mControllerMgr.showAndLockController();
	            	break;
	            case 4:
	            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_AND_UNLOCK_CONTROLLER");
	            	videofragment.mControllerMgr.showAndUnlockController();
	            	break;
	            }

	        }
	        else
			{
				VideoHighlightFragment.LOG.log(Level.INFO, "VideoHighlightFragment was null in UiHandler.handleMessage()");
			}
	    }

	    /**
	     * Weak, so queued messages do not keep a destroyed fragment in memory.
	     */
	    private final WeakReference mVideoHighlightFragmentReference;

	    public UiHandler(VideoHighlightFragment videofragment)
	    {
	        mVideoHighlightFragmentReference = new WeakReference(videofragment);
	    }
	}
}
