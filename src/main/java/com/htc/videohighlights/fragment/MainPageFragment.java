/*
 * Runs the main editing page of a video highlight project: a preview area with cover, masks and
 * seek bar, a title field, and a list of pickers and shuffles, all acting on the project and
 * player held by a HighlightViewManager. Player callbacks arrive in mPreviewPlayerListener, are
 * posted to the main thread and mostly end in onStateChanged, which keeps icons, masks, menu,
 * screen-on flag and audio focus in step. Save and share first reload the project; onLoad or the
 * music-analysis callback then starts export or share through ExportUtils, steered by the
 * toLeaveForExport and toLeaveForShare flags. onResume registers receivers and loads; onPause
 * saves the title and unregisters.
 */
package com.htc.videohighlights.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.VideoEditor;
import com.htc.assetsloader.AssetsLoader;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcPopupContainer;
import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlights.MusicPickerActivity;
import com.htc.videohighlights.ThemePickerActivity;
import com.htc.videohighlights.VideoHighlightActivity;
import com.htc.videohighlights.fragment.export.ExportContext;
import com.htc.videohighlights.fragment.export.ExportUtils;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.ThemeMapping;
import com.htc.videohighlights.fragment.ui.dialog.ExportAlertDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportProgress;
import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.videohighlights.fragment.ui.dialog.QuitEditDialog;
import com.htc.videohighlights.fragment.ui.dialog.Ready2ShareAlertDialog;
import com.htc.videohighlights.fragment.view.HighlightView;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.fragment.view.VideoGestureEventView;
import com.htc.videohighlights.layout.ContentMaskLayout;
import com.htc.videohighlights.pref.UserPreference;
import com.htc.videohighlights.util.CollaborationEventFragmentInputUtils;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.videohighlights.util.GetCoverThumbnailByPathAsyncTask;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.util.MainLooperStatus;
import com.htc.videohighlights.util.QueryMusicInfoTask;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.UpdateCollectionAsyncTask;
import com.htc.videohighlights.widget.HighlightActionBarExt;
import com.htc.videohighlights.widget.VHActionBarText;
import com.htc.videohighlights.widget.VHIconButton;
import com.htc.videohighlights.widget.VHProgressBar;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerImpl;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.ui.AudioHelper;
import com.htc.zeroediting.ui.Formatter;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ThemeColorsUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * Registered as the click listener of the highlight view and the select-content mask, so onClick
 * below tells the two apart by view id; the other buttons get their own anonymous listeners in
 * initUI.
 */
public class MainPageFragment extends Fragment implements View.OnClickListener {

	public static final String LOG_TAG = MainPageFragment.class
			.getSimpleName();

	/**
	 * Request codes for results handled in handleOnActivityResult: on RESULT_OK with data the
	 * first adds clips and the second removes clips through IntentHelper, and the third finishes
	 * the hosting activity on RESULT_OK alone.
	 */
	public static final int CE_CONTENT_REQUEST_CODE = 3001;
	public static final int RC_CONTENT_REQUEST_CODE = 4001;
	public static final int ZERO_SHARE_REQUEST_CODE = 5001;

	/**
	 * Bundle key under which onSaveInstanceState stores the title text; initUI restores it, and a
	 * restored title takes precedence over the one built from a collaborate_event extra.
	 */
	private static final String KEY_BUNDLE_ADD_TITLE_TEXT = "key_bundle_add_title_text";

	/**
	 * Launch mode values; getLayoutID stores VH_NormalMode in mLaunchMode, and only VH_EditorMode
	 * changes behaviour, by keeping the broadcast mask hidden after playback ends in
	 * toggleReloadPlayStopState.
	 */
	public static final int VH_NormalMode = 1;
	public static final int VH_EditorMode = 2;

	/**
	 * Message ids handled by UiHandler. sendShowHideMessage removes pending
	 * UI_ACTION_SHOW_CONTROLLER and UI_ACTION_HIDE_CONTROLLER messages before posting, but the
	 * lock and unlock ids are not removed there, so once posted a lock or unlock request is
	 * delivered.
	 */
	private static final int UI_ACTION_SHOW_CONTROLLER = 1;
	private static final int UI_ACTION_HIDE_CONTROLLER = 2;
	private static final int UI_ACTION_SHOW_AND_LOCK_CONTROLLER = 3;
	private static final int UI_ACTION_SHOW_AND_UNLOCK_CONTROLLER = 4;
	private static final int UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER = 5;

	/**
	 * Alpha pair for the action-bar save text: full opacity while save is allowed, 0.4 when
	 * setPlaybackMoreMenuEnabled or preSaveShareMenuItemClick disables it.
	 */
	private static final float BUTTON_VISIBLE_ALPHA = 1.0f;
	private static final float BUTTON_DISABLE_ALPHA_DARK = 0.4f;

	/**
	 * Actions added to the receiver filter in registerBroadcastReceiver. STATUS_BAR_TAP_EVENT is
	 * received but has no handling; ZERO_MESSAGE either restarts the preview for the current event
	 * or removes the sticky broadcast.
	 */
	private static final String STATUS_BAR_TAP_EVENT = "com.htc.intent.action.STATUS_BAR_TAP_EVENT";
	private static final String ZERO_MESSAGE = "com.htc.zero.MEDIA_DOWNLOAD_COMPLETE";
	/**
	 * Resource context built in onCreate; onCreate throws IllegalStateException when it stays
	 * null, so later code reads strings and drawables from it without checks.
	 */
	private Context mPackageContext = null;

	/**
	 * Show/hide messages are posted 40 ms late (HIDE_AND_UNLOCK with no delay), and every
	 * showController queues a hide 5000 ms later.
	 */
	private static final int UI_SHOW_HIDE_DELAY_MS = 40;
	private static final int UI_TIMEOUT_MS = 5000;

	private RelativeLayout mBraodcastIconMask;
	/**
	 * mID is the hosting activity's hashCode and mTaskId its task id, both fixed in onCreate and
	 * handed to ExportContext; mTaskId also decides whether a notification broadcast belongs to
	 * this task.
	 */
	private int mID = 0;
	private int mTaskId = 0;
	/**
	 * Project XML modification time recorded in onPauseRoutine; checkIfProjectNeedReLoad clears
	 * the loaded flag when the project's current time differs, so edits made elsewhere while
	 * paused force a reload.
	 */
	private long mXMLLastmodifiedTime = 0;
	/**
	 * Single manager for player, project and highlight view; it is final, so onDestroy clears the
	 * listeners and view set on it instead of replacing the object.
	 */
	private final HighlightViewManager mHLViewManager = new HighlightViewManager(null);

	private VHProgressBar mProgressBar = null;
	/**
	 * Playhead in milliseconds relative to the music start, shared by seek dragging, onProgress
	 * and the stop state. onProgress drops events that fall just behind it, and the stop, error
	 * and onLoad paths reset it to 0.
	 */
	private long mCurrentPlayheadPosMs = 0;
	private RelativeLayout mLoading = null;
	private VHIconButton mBlockVideoViewp = null;
	/**
	 * True while save or share blocks the video area; set by enableTouchOnVideoView and returned
	 * by isEnableTouchOnVideoView, which the click and replay handlers check first.
	 */
	private boolean mBlockVideoViewFlag = false;
	private View mOSDComponentContainerP = null;	
	private LinearLayout mFocusView = null;
	
	private View mMainView = null;
	private HtcListView mMainPageListView = null;
	private HtcEditText mAddTitleTextView = null;
	private MainPageListViewAdapter mMainPageListViewAdapter = null;
	private VideoGestureEventView mVideoGestureEventView = null;
	private View mPopupContent = null;
	private HtcPopupContainer mSeekBarPopupWindow = null;
	private TextView mCurrentTimePop = null;

	/**
	 * Set from the display rotation in onCreateView, where only ROTATION_0 counts as portrait, and
	 * from the new configuration in onConfigurationChanged. It picks the video height in
	 * updateVideoSize and whether saving reloads the project before export.
	 */
	private boolean isPortrait = true;
	/**
	 * Effective mute of the preview: forced on when the music stream volume is 0, otherwise the
	 * saved preference. onStateChanged(101) applies and persists it, and the settings observer
	 * flips it when the volume reaches or leaves 0.
	 */
	private boolean mMute = false;
	private View mCoverView = null;
	private View mVideoView = null;
	private ContentMaskLayout mSelectContentMask;
	private RelativeLayout mPlayIconMask;

	private final Handler mHandler = new Handler();
	/**
	 * Set by onShareMenuItemClick and onSaveMenuItemClick before reloading the project;
	 * onMusicAnalysisComplete and readyToExport consume them, and the error state and
	 * afterSaveShareMenuItemClick clear both so a later load does not start an export or share.
	 */
	protected boolean toLeaveForShare = false;
	protected boolean toLeaveForExport = false;
	/**
	 * Passed through to ExportUtils.share when the reload for sharing reaches music-analysis
	 * completion.
	 */
	private boolean mskipIntroductionBroadcastOnZero = false;
	/**
	 * When true, the share path in onMusicAnalysisComplete invites friends through ExportUtils
	 * instead of checking the duration and sharing.
	 */
	private boolean mInviteMoreFriend = false;
	
	/**
	 * Set by the player's onStop; the next stop state consumes it to show the broadcast mask
	 * instead of the play icon and keep the controls hidden.
	 */
	protected boolean isPlayToEnd = false;
	private Toast mErrorToast = null;
	/**
	 * Tells onLoad whether to start the preview at once. Picker, remix and theme paths set it
	 * true; save, share, foreground export and errors set it false, and onLoad clears it after
	 * deciding.
	 */
	protected boolean mAutoStartPreview = true;
	private Menu mMenu = null;
	private VHIconButton mToggleMuteBtn = null;
	private VHIconButton mPlayPauseToggleBtn = null;
	private HighlightView mHighLightView;
	private VHIconButton mBraodcastReplayBtn = null;
	private boolean mBraodcastBtnsClickable = true;
	
	private static final int LOCAL_SYSTEM_UI_FLAG_STABLE_LAYOUT = 3840;// View.SYSTEM_UI_FLAG_LAYOUT_STABLE
																						// | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
																						// | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
																						// | View.SYSTEM_UI_FLAG_IMMERSIVE;

	private static final int LOCAL_SYSTEM_UI_FULLSCREEN = 6; // View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	private MenuItem mSaveMenuItem = null;

	/**
	 * True from preSaveShareMenuItemClick until afterSaveShareMenuItemClick. Its negation is
	 * mostly passed as the enabledAllFlag of setPlaybackMenuEnabled, which keeps the save button
	 * and mute toggle disabled during a save or share whatever the content state.
	 */
	private boolean mShareSavePressed = false;

	/**
	 * Reset to false on each resume; onShareButtonClick refuses to share while it is true.
	 */
	private boolean mResetToDefaultMusicPressed = false;

	/**
	 * Slot ids under which updateActionBar places the done button and the save text in the action
	 * bar.
	 */
	private static final int VIEW_TAG_RIGHT = com.htc.zeroediting.R.id.vh_actionbar_rightview;

	private static final int VIEW_TAG_END = com.htc.zeroediting.R.id.vh_actionbar_endview;

	private VHActionBarText mActionBarSaveText = null;
	
	private ActionBarItemView mActionBarDoneBtn = null;

	/**
	 * Music timing from the player. The page's duration is last beat + beat duration − music
	 * start. Example: start 2000, last beat 31000, duration 500 give 29500 ms as the progress
	 * maximum, and the list shows 29500/1000, divided as longs, so 29 seconds.
	 */
	private long mMusicStartTimeMs = 0;
	private long mLastBeatTimeMs = 0;
	private long mLastBeatDurationMs = 0;

	/**
	 * Set by getLayoutID during onCreateView and compared against VH_EditorMode in
	 * toggleReloadPlayStopState.
	 */
	private int mLaunchMode = 0;

	/**
	 * True while the select-content mask is fading out, so a request to show the mask can
	 * interrupt the fade and a second fade-out is not started on top of it.
	 */
	private boolean mContentMaskInFadeOutAnimation = false;
	/**
	 * Read in onResume from FileUtils.isUserDeselectAllContent; when true,
	 * postLoadProjectForOnResume shows the selection mask and hands the player no URIs.
	 */
	private boolean isDeselectAllContentOnResume = false;

	/** cover related **/
	private String mCoverPath = null;
	/**
	 * Path of the cover found by loadDefaultCover; the default is applied only while mCoverPath is
	 * still null, so a cover already chosen from the project is not replaced.
	 */
	private String mDefaultCoverPath = null;

	/**
	 * Set false in onCreate and true as the last step of onDestroy; FragmentStatusImpl reports the
	 * fragment invalid once it is true.
	 */
	private boolean mDestroyed = false;

	/**
	 * Passed to every SafeRunnable here as its MainLooperStatus, so posted work can check whether
	 * the fragment is still alive.
	 */
	private final FragmentStatusImpl mFragmentStatusImpl = new FragmentStatusImpl(this);

	/**
	 * Started in postLoadProjectForOnResume when the project counts as loaded, and cancelled
	 * without interrupting in onPause.
	 */
	private UpdateCollectionAsyncTask mUpdateCollectionAsyncTask = null;
	/**
	 * Set when play is pressed while the player is still preparing; onStart consumes it to reload
	 * or start playback.
	 */
	private boolean mReserveResumePlay = false;

	/**
	 * Extra name holding the task id in the notification broadcast; -1 is used when it is absent.
	 */
	private static final String KEY_TASK_ID = "takId";

	/**
	 * Window background captured in onCreateView; onConfigurationChanged sets null in landscape
	 * and restores this one in portrait.
	 */
	private Drawable mThemeBackground = null;

	/**
	 * Wake-lock tag held while an export that cannot overlap playback is in progress; released on
	 * quit, confirmed cancel, done or pause.
	 */
	private final String EXPORT_WAKE_LOCK_TAG = "VHExporting_0";

	/**
	 * Weak holder of the fragment used as MainLooperStatus; because the reference is weak, queued
	 * runnables do not keep the fragment reachable, and isValid is false once it is collected or
	 * destroyed.
	 */
	private static final class FragmentStatusImpl implements MainLooperStatus {
		
		private final WeakReference<MainPageFragment> mFragmentReference;
		
		public FragmentStatusImpl(MainPageFragment fragment) {

			mFragmentReference = new WeakReference<MainPageFragment>(fragment);
		}
		
		@Override
		public boolean isValid() {

			MainPageFragment fragment = mFragmentReference.get();
			return fragment != null && !fragment.mDestroyed;
		}
	}
	
	/**
	 * Loads the project on the UI thread after resume or an export-status answer. With all content
	 * deselected it stops, shows the selection mask and gives the player no URIs; otherwise it
	 * shows loading if needed and passes GC first-selection URIs once. A collection update starts
	 * only when the project counts as loaded at the end.
	 */
	private void postLoadProjectForOnResume() {
		getActivity().runOnUiThread(new SafeRunnable(mFragmentStatusImpl) {

			@Override
			public final void execute() {
	
				ZeroPerformance.getGlobal().addTimeStamp("Set Player");
				// Stop playback and show the selection mask; pickers stay disabled until
				// updateListView enables them again.
				if (isDeselectAllContentOnResume) {
					toggleReloadPlayStopState(false, false, true, false, false);
					setEnablePickerClick(false);
					mHLViewManager.setPlayer(null);
					if (!mAutoStartPreview) {
						LoadingProgress.dismiss();
					}
				} else {
					if (!mHLViewManager.isProjectLoaded()) {
						LoadingProgress.show(getActivity(), MainPageFragment.this);
					}
					setEnablePickerClick(false);
				
					// support creating a new VH from GC at the first time
					String[] userSelectedUris = getActivity().getIntent().getStringArrayExtra(
							"key_intent_gc_first_select_uri");
					// The intent's URIs are used only for this event value, and the extra is
					// removed right after so a later resume does not apply the same selection
					// again.
					if ("new_collaborator_event_from_gc".equals(FragmentInput.getCurrent().getEventValue(0))
							&& userSelectedUris != null && userSelectedUris.length > 0) {
						mHLViewManager.setPlayer(userSelectedUris);
						getActivity().getIntent().removeExtra("key_intent_gc_first_select_uri");
					} else {
						mHLViewManager.setPlayer(null);
					}
			
					// With no auto start the loading overlay is dismissed here instead of being
					// left for onLoad.
					if (!mAutoStartPreview)
						LoadingProgress.dismiss();
			
					// Keeps the cover over the video; onStart decides later whether to reveal it.
					enableHighlightView(false, false);	
				}

				// Checked after setPlayer; the collection task gets the activity intent and runs
				// on the thread pool.
				if (mHLViewManager.isProjectLoaded()) {
					mUpdateCollectionAsyncTask = new UpdateCollectionAsyncTask(MainPageFragment.this, getActivity()
							.getIntent());
					mUpdateCollectionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		
		});

	}

	/**
	 * Refreshes the picker list from the project: selected-clip count, duration (only once music
	 * analysis is complete), enabled rows, theme name and, while resumed, a background query for
	 * the music title and artist. With nothing selected or clips still awaited, every row but the
	 * content picker is disabled.
	 */
	private void updateListView(final VideoEditorProject project, boolean isMusicAnalysisComplete) {

		if (mMainPageListViewAdapter != null) {
			int selectedClipCount = getUserSelectedItemCount(project);
			Log.d(LOG_TAG, "selectedClipCount: " + selectedClipCount);
			
			// All rows and the title field are enabled first; the setEnabled calls below then
			// switch individual rows off.
			setEnablePickerClick(true);

			mMainPageListViewAdapter.setClipCount(selectedClipCount);

			boolean isNoSelectContentOrWaitingContent = isNoSelectContentOrWaitingContent();
			
			if (isMusicAnalysisComplete) {
				// Example: start 2000, last beat 31000, duration 500 give (31000 + 500 − 2000) /
				// 1000 = 29 with long division; with no content the duration shows 0.
				float duration = isNoSelectContentOrWaitingContent ? 0
						: (mLastBeatTimeMs + mLastBeatDurationMs - mMusicStartTimeMs) / 1000;
				mMainPageListViewAdapter.setVideoDuration(duration);
			}

			// Disable some list items if user select no content
			mMainPageListViewAdapter.setEnabled(0, !isCEWaitingContent()); // content picker
			// Row indices match the cases of handleListViewClick; the content picker at 0 is
			// turned off only while clips are awaited.
			mMainPageListViewAdapter.setEnabled(3, !isNoSelectContentOrWaitingContent); // content shuffle
			mMainPageListViewAdapter.setEnabled(1, !isNoSelectContentOrWaitingContent); // theme picker
			mMainPageListViewAdapter.setEnabled(4, !isNoSelectContentOrWaitingContent); // theme shuffle
			mMainPageListViewAdapter.setEnabled(2, !isNoSelectContentOrWaitingContent); // music picker

			// Only disabled here; the enabling call above already covers the case with content.
			if (mAddTitleTextView != null && isNoSelectContentOrWaitingContent) {
				mAddTitleTextView.setEnabled(false);
			}

			// A null project is passed through; element 3 of the returned info is used as a string
			// resource id only when it is an Integer, and anything else blanks the theme name.
			Object[] zThemeInfo = ThemeMapping.getThemeInfoByName(project != null ? project.getZTheme() : null);
			Object displayTitle = zThemeInfo[3];
			if (displayTitle instanceof Integer) {
				int titleStringId = (Integer) displayTitle;
				String theme = getPackageContext().getResources().getString(titleStringId);
				mMainPageListViewAdapter.setThemeName(theme);
			} else {
				mMainPageListViewAdapter.setThemeName("");
			}

			// Repaint and music-info query only while resumed; QueryMusicInfo writes the title and
			// artist back into the adapter.
			if (isResumed()) {
				mMainPageListViewAdapter.notifyDataSetChanged();

				QueryMusicInfo queryMusicInfo = new QueryMusicInfo(project, getPackageContext());
				queryMusicInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the player and resource context before any view exists; onCreateView and
		// onResume depend on both. mDestroyed is reset so FragmentStatusImpl reports the fragment
		// valid from here on.
		Log.d(LOG_TAG, "App onCreate: " + getActivity());
		CollaborationEventFragmentInputUtils.enableHelpToAddClips(true);

		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onCreate.start");
		mDestroyed = false;
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Identity values for export: the activity's hash and task id, later given to
		// ExportContext and matched against notification broadcasts.
		mID = getActivity().hashCode();
		mTaskId = getActivity().getTaskId();
		
        mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		mHLViewManager.initPlayer(getActivity());
		Log.d(LOG_TAG, "ExportZero taskId = " + mTaskId);
		try {
			mPackageContext = ViewUtils.createVideoHighlightContext(getActivity());

			Log.d(LOG_TAG, "createPackageContext = " + mPackageContext);

		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LOG_TAG, "onCreate(): " + e.getMessage(), e);
		}
		// Every later string and drawable lookup goes through mPackageContext, so a failed
		// creation ends startup here.
		if (mPackageContext == null)
			throw new IllegalStateException("createPackageContext fail");
		
	}

	@Override
	public void onDestroy() {
		// Teardown after super: static helpers are deinitialised, the player is released and its
		// listeners and view cleared, export listeners detached, the mask animation stopped and
		// the action bar destroyed, then deInitUI drops the view fields. mDestroyed is set last,
		// so pending SafeRunnables see the fragment as invalid only after cleanup.
		Log.d(LOG_TAG, "App onDestroy: " + getActivity());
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

		if (mSelectContentMask != null)
			mSelectContentMask.stopAnimation();
		
		if(mHighlightActionBar != null){
			mHighlightActionBar.onDestory(getActivity());
			mHighlightActionBar = null;
		}	
		deInitUI();
		mDestroyed = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Inflates the page, records the window background, builds the action bar and UI, then the
		// export utilities, and finally sizes views for the starting orientation; initUI must run
		// before configForOrientation, since updateVideoSize reads the cover, loading and video
		// views that initUI looks up.
		Log.d(LOG_TAG, "App onCreateView");
		
		// A null inflater is replaced by the system layout inflater service.
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		super.onCreateView(inflater, container, savedInstanceState);

		mMainView = inflater.inflate(getLayoutID(), null);
		mThemeBackground = getActivity().getWindow().getDecorView().getBackground();

		mBlockVideoViewp = (VHIconButton) mMainView.findViewById(R.id.block_video_viewp);
		
		configureActionBar();
		// Only ROTATION_0 counts as portrait; 90, 180 and 270 all select the landscape setup.
		if (SystemUtils.getRotation(getActivity()) == Surface.ROTATION_0)
			isPortrait = true;
		else
			isPortrait = false;
		
		initUI(mPackageContext, mMainView, inflater, savedInstanceState);		

		// Needs mID and mTaskId from onCreate; mExportUtils must exist before onResume, which may
		// attach a status listener to it.
		initExportUtils();
		int mode = isPortrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		configForOrientation(mode);
		mCurrentOrientation = mode;
		return mMainView;
	}
		
	private void configureActionBar() {
		mHighlightActionBar = new HighlightActionBarExt(getActivity(), getActivity().getActionBar());		
	}

	/**
	 * Loads the cover named by input event value 5 after the highlight view is laid out, so its
	 * width and height size the thumbnail. The bitmap comes from a background task; the callback
	 * applies it only while no cover path is set and the path differs from the last default.
	 * Exceptions are caught and only logged.
	 */
	private void loadDefaultCover() {

		mHighLightView.post(new SafeRunnable(mFragmentStatusImpl) {

			@Override
			public void execute() {

				try {
					VideoHighlightCoverImage coverImage = (VideoHighlightCoverImage) FragmentInput.getCurrent()
							.getEventValue(5);
					if (coverImage != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("cover_bitmap_width", mHighLightView.getWidth());
						bundle.putInt("cover_bitmap_height", mHighLightView.getHeight());
				
						LOG.log(Level.INFO, "Get cover file call GetCoverThumbnailAsyncTask\n cover_debug, going to loadDefaultCover");
						Uri mediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
						// The media provider URI defaults to the editing API's and is replaced by
						// the current input's when one exists.
						if (FragmentInput.getCurrent() != null) {
							mediaProviderUri = FragmentInput.getCurrent().getMediaProviderUri();
						}
						GetCoverThumbnailByPathAsyncTask mGetCoverThumbnailAsyncTask = new GetCoverThumbnailByPathAsyncTask(getPackageContext(), null,
								coverImage.getDataPath(), mediaProviderUri, new GetCoverThumbnailByPathAsyncTask.OnPostExecute() {
						
									@Override
									public void execute(Bitmap result, String path) {
						
										LOG.log(Level.INFO, "cover_debug, get default cover = " + path);
										// The != test compares String references, not contents;
										// the mCoverPath null test keeps a cover chosen from the
										// project from being overwritten.
										if (mCoverPath == null && mDefaultCoverPath != path) {
											mDefaultCoverPath = path;
											LOG.log(Level.INFO, "cover_debug, gonig to updateCoverWithPath = " + path);
											updateCoverWithPath(result, path);
										}
									}
								});
					
						mGetCoverThumbnailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
					}
				} catch (Exception ex) {
					Log.d(LOG_TAG, "loadDefaultCover fail !! " + ex);
				}
			}
		});
		
	}

	/**
	 * Returns the page layout and, as a side effect, sets mLaunchMode to VH_NormalMode;
	 * onCreateView calls it before any playback code reads the mode.
	 */
	protected int getLayoutID() {
		Log.d(LOG_TAG, "getLayoutID levelone");
		mLaunchMode = VH_NormalMode;
		return R.layout.vh_sense60_main_page;
	}

	public Context getPackageContext() {
		return mPackageContext;
	}

	@Override
	public void onResume() {
		// Order matters: the player is locked before the access and reload checks, FragmentInput
		// is refreshed before the action bar reads it, and receivers are registered last, matching
		// their removal in onPause. The project loads at once when export may run alongside
		// playback, otherwise only after ExportUtils answers the export-status query.
		Log.d(LOG_TAG, "App onResume+");
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onResume.start");
		super.onResume();
		// Clears the remix block on every resume so remixFunc can run again.
		m_isBlockingRemixNeeded = false;
		mHLViewManager.lockPlayer(getActivity());
		// Kills the process if the projects directory cannot be reached.
		checkDataAccessRightBeforeStart();
		checkIfProjectNeedReLoad();
		getActivity().invalidateOptionsMenu();
		// The result is turned into a failure toast further down; the action bar is still updated
		// with whatever input is current.
		boolean success = FragmentInput.setCurrent(getActivity());		
		updateActionBar();	
		
		// The default cover is requested only while no cover has been set from the project.
		if (mCoverPath == null) {
			loadDefaultCover();
		}
		mHLViewManager.setPreviewPlayerListener(mPreviewPlayerListener);
		isDeselectAllContentOnResume = FileUtils.isUserDeselectAllContent(mPackageContext);
		Log.d(LOG_TAG, "onResume isDeselectAllContent = " + isDeselectAllContentOnResume);
		setEnablePickerClick(true);		

		updateMuteStatus();

		if (ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
			postLoadProjectForOnResume();
		} else {
			// MainLoading stays up until mQueryExporStatusListener answers isExporting or
			// notExporting, both of which dismiss it and may load the project.
			MainLoading.show(getActivity());
			mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
			mExportUtils.queryExporStatus();
		}

		if (!success) {
			cleanErrorToast();
			Toast.makeText(getActivity(), mPackageContext.getString(R.string.general_failure), Toast.LENGTH_LONG)
					.show();
			Log.e(LOG_TAG, "Fail to initialize FragmentInput");
		}

		// Uses the resource configuration, not the display rotation used in onCreateView.
		int orientation = getResources().getConfiguration().orientation;
		configForOrientation(orientation);

		registerBroadcastReceiver();
		mResetToDefaultMusicPressed = false;
		
		Log.d(LOG_TAG, "App onResume-");
		ZeroPerformance.getGlobal().addTimeStamp("Fragment.onResume.end");
	}

	/**
	 * Derives mMute: a music-stream volume of 0 forces mute; otherwise the stored preference
	 * decides, as it also does when no AudioManager is available. Ring and system volumes are only
	 * logged. Example: volume 0 with preference false gives mute; volume 5 with preference true
	 * also gives mute.
	 */
	private void updateMuteStatus() {
		boolean bMute = false;		
		AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		if(audioManager != null){
			int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			Log.i(LOG_TAG, "musicVolume="+musicVolume+", ringVolume="+ringVolume+",systemVolume="+systemVolume);
			
			if(musicVolume==0)
				bMute = true;
			if(bMute)
				mMute = true;
			else 
				mMute = UserPreference.getPref(getActivity(), "com.htc.videohighlight.pref.mute");
		}
		else 
			mMute = UserPreference.getPref(getActivity(), "com.htc.videohighlight.pref.mute");		
	}

	/**
	 * Shared pause work: restores the save/share controls, runs the stop state, mutes the player
	 * and optionally cancels a foreground export, dismisses the page's dialogs, and records the
	 * project XML time so onResume can detect outside edits. The back-up listener is dropped here
	 * and rebuilt by updateActionBar on resume.
	 */
	private void onPauseRoutine() {
		afterSaveShareMenuItemClick();
		// The stop state resets progress, clears the screen-on flag and abandons audio focus
		// before the page leaves the foreground.
		onStateChanged(3);
		
		if (mHLViewManager != null) {
			mHLViewManager.enableMute(getActivity(), true);
			
			if(ZeroParams.CANCEL_EXPORT_ON_PAUSE)			
				mHLViewManager.cancelForegroundExportVideoHighlight(getActivity(), null);
		}

		ExportProgress.dismiss();
		ExportAlertDialog.dismiss();
		ExportDialog.dismiss();
		LoadingProgress.dismiss();
		Ready2ShareAlertDialog.dismiss();
		MainLoading.dismiss();
		QuitEditDialog.dismiss();
		
		mActionBarBackupOnClickListener = null;
		
		if (mBraodcastIconMask != null && mBraodcastIconMask.getVisibility() == View.VISIBLE) {			
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
		}
		
		// Save the last modified time in order to check if we need reload project in onResume
		if (mHLViewManager != null && HighlightViewManager.getVideoProject() != null)
			mXMLLastmodifiedTime = HighlightViewManager.getVideoProject().lastXmlModifiedTime();
		// Detached so status callbacks stop reaching a paused page; onResume, save and share
		// attach it again.
		mExportUtils.attachExportStatusListener(null);
		disableSaveMenu(false);
		// Releases any wake lock an export state acquired.
		SystemUtils.releaseWakeLock();
	}

	@Override
	public void onPause() {
		// After the shared routine, the title text is written into the project and saved through
		// the player, the player is unlocked, the collection task cancelled, and the receiver and
		// observer registered in onResume are removed.
		Log.d(LOG_TAG, "App onPause+");
		super.onPause();
		onPauseRoutine();
		
		// A missing title field stores a null title in the project.
		String titleText = mAddTitleTextView != null ? mAddTitleTextView.getText().toString() : null;
		VideoEditorProject project = HighlightViewManager.getVideoProject();
		if (project != null && HighlightViewManager.getPlayer(mPackageContext) != null) {		
			Log.d(LOG_TAG, "onPause, setTitle before exit : " + titleText);

			project.setTitle(titleText);

			HighlightViewManager.getPlayer(mPackageContext).saveProejctChanges(project);
		}
		

		// Pairs with lockPlayer in onResume.
		mHLViewManager.unLockPlayer();

		if (mUpdateCollectionAsyncTask != null) {
			mUpdateCollectionAsyncTask.cancel(false);

			mUpdateCollectionAsyncTask = null;
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this relies on onResume having registered it.
		getActivity().unregisterReceiver(mIntentReceiver);
		mPackageContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		Log.d(LOG_TAG, "App onPause-");
	}

	/**
	 * Main-thread handler holding the fragment weakly, so delayed show/hide messages do not keep
	 * it reachable and are logged and dropped once it is collected. Each id maps to a
	 * ControllerManager call; hide-and-unlock also asks to hide the navigation bar.
	 */
	private static class UiHandler extends Handler {

		private final WeakReference<MainPageFragment> mVideoHighlightFragmentReference;

		public UiHandler(MainPageFragment videoHighlightFragment) {
			mVideoHighlightFragmentReference = new WeakReference<MainPageFragment>(videoHighlightFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MainPageFragment fragment = mVideoHighlightFragmentReference.get();
			if (fragment != null) {
				switch (msg.what) {
				case UI_ACTION_SHOW_CONTROLLER:
					Log.d(LOG_TAG, "[UIHandler]: UI_ACTION_SHOW_CONTROLLER");
					fragment.mControllerMgr.showController();
					break;
				case UI_ACTION_HIDE_CONTROLLER:
					Log.d(LOG_TAG, "[UIHandler]: UI_ACTION_HIDE_CONTROLLER");
					if (fragment.mControllerMgr.hideController()) {

					}
					break;
				case UI_ACTION_SHOW_AND_LOCK_CONTROLLER:
					Log.d(LOG_TAG, "[UIHandler]: UI_ACTION_SHOW_AND_LOCK_CONTROLLER");
					fragment.mControllerMgr.showAndLockController();
					break;
				case UI_ACTION_SHOW_AND_UNLOCK_CONTROLLER:
					Log.d(LOG_TAG, "[UIHandler]: UI_ACTION_SHOW_AND_UNLOCK_CONTROLLER");
					fragment.mControllerMgr.showAndUnlockController();
					break;
				case UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER:
					Log.d(LOG_TAG, "[UIHandler]: UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER");
					fragment.mControllerMgr.hideAndUnlockController();
					fragment.setHideNavigationBar(true);
					break;
				default:
					break;
				}
			} else {
				Log.i(LOG_TAG, "VideoHighlightFragment was null in UiHandler.handleMessage()");
			}
		}
	}

	/**
	 * Replaces any pending plain show or hide with the new request, so removing pending hides also
	 * cancels the auto-hide that showController queued 5000 ms ahead. HIDE_AND_UNLOCK is sent at
	 * once, every other id after 40 ms.
	 */
	private void sendShowHideMessage(int id) {
		if (mUIHandler != null) {
			mUIHandler.removeMessages(UI_ACTION_SHOW_CONTROLLER);
			mUIHandler.removeMessages(UI_ACTION_HIDE_CONTROLLER);
			Message newMessage = new Message();
			newMessage.what = id;
			mUIHandler.sendMessageDelayed(newMessage, UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER == id ? 0 : UI_SHOW_HIDE_DELAY_MS);
		}
	}

	private final Handler mUIHandler = new UiHandler(this);

	private ControllerManager mControllerMgr = new ControllerManager();

	/**
	 * Shows and hides the action bar under a lock: while mEnableHideController is false,
	 * hideController refuses and returns false. Every show queues an auto-hide 5000 ms later.
	 * Example: after showAndLockController the auto-hide finds the lock set and the bar stays;
	 * after showAndUnlockController the same auto-hide succeeds.
	 */
	private class ControllerManager {

		private boolean mEnableHideController = true;

		public void showAndLockController() {
			Log.i(LOG_TAG, "showAndLockController+-");
			mEnableHideController = false;
			this.showController();
		}

		public void showAndUnlockController() {
			Log.i(LOG_TAG, "showAndUnlockController+-");
			mEnableHideController = true;
			this.showController();
		}

		public void hideAndUnlockController() {
			Log.i(LOG_TAG, "hideAndUnlockController+-");
			mEnableHideController = true;
			this.hideController();
		}

		public boolean hideController() {
			Log.i(LOG_TAG, "hideController+-: mEnableHideController=" + mEnableHideController);
			if (!mEnableHideController)
				return false;
			if (mHighlightActionBar != null) {
				mHighlightActionBar.hide();
			}
			return true;
		}

		public void showController() {
			Log.i(LOG_TAG, "showController+-");			

			if (mHighlightActionBar != null)
				mHighlightActionBar.show();

			if (mUIHandler != null) {
				Message msg = new Message();
				msg.what = UI_ACTION_HIDE_CONTROLLER;
				mUIHandler.sendMessageDelayed(msg, UI_TIMEOUT_MS);
			}
		}
	}

	/**
	 * Shared by the done icon and the save text in the action bar; both start saveFunc.
	 */
	final View.OnClickListener mDoneBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "click save button");
			saveFunc();
		}
	};

	/**
	 * Builds the action-bar save controls, the picker list and title field, the seek popup, the
	 * masks and buttons over the video, and the seek gestures. It refreshes FragmentInput before
	 * reading the collaborate-event title. The listeners keep reading fragment fields, which
	 * deInitUI later sets to null.
	 */
	private void initUI(Context context, View root, LayoutInflater inflater, Bundle savedInstanceState) {
		mActionBarDoneBtn = new ActionBarItemView(mPackageContext);
		mActionBarDoneBtn.setIcon(R.drawable.icon_btn_done_dark);
		mActionBarDoneBtn.setSupportMode(-2147483647);
		mActionBarDoneBtn.setOnClickListener(mDoneBtnOnClickListener);

		mActionBarSaveText = new VHActionBarText(mPackageContext);
		mActionBarSaveText.setSecondaryVisibility(View.GONE);
		mActionBarSaveText.setPrimaryText(getString(R.string.menu_save));
		mActionBarSaveText.setOnClickListener(mDoneBtnOnClickListener);

		mMainPageListViewAdapter = new MainPageListViewAdapter(getPackageContext());
		// Row clicks arrive both through this adapter callback and through the list's item
		// listener below; both end in handleListViewClick.
		mMainPageListViewAdapter.setListClickListener(new MainPageListViewAdapter.ListClickListener() {

			@Override
			public void onItemClicked(int item, View view) {
				handleListViewClick(item);
			}
		});

		// Refreshes the current input so the event title read below matches this activity's
		// intent.
		FragmentInput.setCurrent(getActivity());

		HtcListItem titleTextViewItem = (HtcListItem) inflater.inflate(R.layout.vh_main_page_add_title, null);
		mAddTitleTextView = (HtcEditText) titleTextViewItem.findViewById(R.id.add_title_input);
		mAddTitleTextView.setSingleLine();
		// Titles are single-line and capped at 40 characters.
		mAddTitleTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
		if (savedInstanceState != null && savedInstanceState.getString(KEY_BUNDLE_ADD_TITLE_TEXT) != null) {
			mAddTitleTextView.setText(savedInstanceState.getString(KEY_BUNDLE_ADD_TITLE_TEXT));
		} else if (getActivity().getIntent().hasExtra("collaborate_event")) {
			String title = (String) FragmentInput.getCurrent().getEventValue(3);
			Log.d(LOG_TAG, "fragmentInput title: " + title);
			// The collaborate-event title is put into the remix title string, with an empty title
			// giving an empty substitution.
			mAddTitleTextView.setText(getString(R.string.vh_main_page_edit_text_rmx,
					TextUtils.isEmpty(title) ? "" : title));
		}

		// Any edit marks the project unloaded so the next play rebuilds it with the new title. A
		// playing or paused preview is stopped to the play icon; bReload has no effect while bPlay
		// is false, so no reload starts yet.
		mAddTitleTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d(LOG_TAG, "after text change");
				if (mHLViewManager.isPlaying() || mHLViewManager.isPaused()) {
					mHLViewManager.clearProjectLoaded();
					toggleReloadPlayStopState(false, true, false, false, false);
				} else if (mHLViewManager.isStopped()) {
					mHLViewManager.clearProjectLoaded();
				}
				mHLViewManager.setTitle(mAddTitleTextView.getText().toString());
			}
		});

		// The keyboard's Done action starts a reload and play unless already playing; returning
		// false leaves the event to default handling.
		mAddTitleTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(LOG_TAG, " actionId : " + actionId + " keyEvent: " + event);
				if (EditorInfo.IME_ACTION_DONE == actionId && !mHLViewManager.isPlaying()) {
					toggleReloadPlayStopState(true, true, false, false, false);
				}
				return false;
			}
		});

		mMainPageListView = (HtcListView) root.findViewById(R.id.sense60_listview);
		mMainPageListView.setAdapter(mMainPageListViewAdapter);
		// Disabled rows are ignored, and the adapter's item id, not the list position, chooses the
		// handleListViewClick case.
		mMainPageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.isEnabled()) {
					handleListViewClick((int) parent.getAdapter().getItemId(position));
				}
			}
		});

		mPopupContent = inflater.inflate(R.layout.vh_player_seekbar_popup_content, null);
		mSeekBarPopupWindow = new HtcPopupContainer(getActivity());
		mSeekBarPopupWindow.setAlignType(16777216);
		mSeekBarPopupWindow.setContentView(mPopupContent);
		mCurrentTimePop = (TextView) mPopupContent.findViewById(R.id.seekbar_popup_text);

		mLoading = (RelativeLayout) root.findViewById(R.id.loadingp);
		// swallow touches while loading
		mLoading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Hands the touch-consuming overlay to LoadingProgress, whose show and dismiss then drive
		// it.
		LoadingProgress.init(this, mLoading);

		Point size = new Point();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getSize(size);

		// Views over the video; deInitUI drops these references in onDestroy.
		mSelectContentMask = (ContentMaskLayout) root.findViewById(R.id.select_content_maskp);
		mPlayIconMask = (RelativeLayout) root.findViewById(R.id.play_status_maskp);
		mBraodcastIconMask = (RelativeLayout) root.findViewById(R.id.broadcast_maskp);
		mCoverView = root.findViewById(R.id.video_frame_viewp_cover);
		mVideoView = root.findViewById(R.id.video_frame_viewp);
		mVideoView.setVisibility(View.VISIBLE);

		if (mSelectContentMask != null) {
			mSelectContentMask.setOnClickListener(this);
		}

		// Used by onKeyDown to pop up the volume panel.
		mAudioHelper = new AudioHelper(getActivity());

		mOSDComponentContainerP = root.findViewById(R.id.portrait_controller_container);

		// Keyboard focus target over the video: left and right focus lead back to itself, it is
		// opaque only while focused, and Enter on it clicks the highlight view in onKeyDown.
		mFocusView = (LinearLayout) root.findViewById(R.id.video_frame_view_focus_p);
		mFocusView.setVisibility(View.VISIBLE);
		mFocusView.setFocusable(true);
		mFocusView.setNextFocusLeftId(R.id.video_frame_view_focus_p);
		mFocusView.setNextFocusRightId(R.id.video_frame_view_focus_p);
		mFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mFocusView.setAlpha(1.0f);
				} else {
					mFocusView.setAlpha(0.0f);
				}
			}
		});

		mHLViewManager.setUpdateUILayoutListner(mUpdateUILayoutListner);

		mProgressBar = (VHProgressBar) root.findViewById(R.id.previewProgressBarp);

		// Only a HighlightView layout is wired to the manager and receives its surface-texture
		// callbacks; any other view is not handed to the manager here.
		View videoView = root.findViewById(R.id.video_viewp);
		if (videoView instanceof HighlightView) {
			mHighLightView = (HighlightView) videoView;
			mHighLightView.setOnClickListener(this);
			mHLViewManager.setHighlightView(mHighLightView);
			mHLViewManager.setVideoContext(getActivity());
			mHighLightView.setSurfaceTextureListener(mHLViewManager);
			Log.d(LOG_TAG, "TextureView used");
		}

		// The mute button body gets the speaker icon's intrinsic height, or -1 when the drawable
		// is missing, and an action-button width.
		Drawable d = getResources().getDrawable(R.drawable.icon_btn_speaker_on_dark);
		int iconHeight = d != null ? d.getIntrinsicHeight() : -1;
		RelativeLayout toggleMuteBtnBody = (RelativeLayout) root.findViewById(R.id.highlight_volume_btn_body);
		if (toggleMuteBtnBody != null) {
			ViewGroup.LayoutParams toggleMuteBtnBodyLP = toggleMuteBtnBody.getLayoutParams();
			if (toggleMuteBtnBodyLP != null) {
				ZeroParams.setAsActionBtnWidth(toggleMuteBtnBody, getActivity());
				toggleMuteBtnBodyLP.height = iconHeight;
			}
		}

		// Mute taps are ignored without content; otherwise mMute flips and state 101 applies,
		// persists and redraws it.
		if (mToggleMuteBtn == null) {
			mToggleMuteBtn = (VHIconButton) root.findViewById(R.id.highlight_volume_btn);
			if (mToggleMuteBtn != null) {
				mToggleMuteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isNoSelectContentOrWaitingContent()) {
							mMute = !mMute;
							onStateChanged(101);
						}
					}
				});
			}
			mToggleMuteBtn.setVisibility(View.VISIBLE);
			mToggleMuteBtn.setEnabled(true);
		}

		// Ignored while touch is blocked, without content or while loading. From stopped it plays,
		// reloading only if the project is not loaded; while preparing it sets mReserveResumePlay
		// for onStart; otherwise it toggles only once the last seek has completed.
		if (mPlayIconMask != null) {
			mPlayPauseToggleBtn = (VHIconButton) mPlayIconMask.findViewById(R.id.play_status_btn);
			if (mPlayPauseToggleBtn != null) {
				mPlayPauseToggleBtn.setBackground(mPackageContext.getResources()
						.getDrawable(R.drawable.common_media_play_medium));
				mPlayPauseToggleBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isEnableTouchOnVideoView()) {
							return;
						}
						if (!isNoSelectContentOrWaitingContent() && !LoadingProgress.isShowing()) {
							if (mHLViewManager.isStopped()) {
								toggleReloadPlayStopState(true, !mHLViewManager.isProjectLoaded(), false, true, false);
								Log.i(LOG_TAG, "OnClick: start play or reload");
							} else if (mHLViewManager.isPreparing()) {
								Log.i(LOG_TAG, "OnClick: Can not resume play, isPreparing: true");
								mReserveResumePlay = true;
							} else {
								Log.i(LOG_TAG, "OnClick: resume play, isPreparing: false");
								if (mHLViewManager.IsSeekCompleted()) {
									togglePlayPauseState(true, true);
								}
							}
						} else {
							Log.i(LOG_TAG, "mHLViewManager was in loading status");
						}
					}
				});
			}
		}

		if (mBraodcastIconMask != null) {
			Log.d(LOG_TAG, "EVHD mBraodcastShareBtn ");
			// Tapping the broadcast mask hides the controller only at ROTATION_90.
			mBraodcastIconMask.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isEnableTouchOnVideoView()) {
						return;
					}
					if (v.getId() == R.id.broadcast_maskp
							&& SystemUtils.getRotation(getActivity()) == Surface.ROTATION_90) {
						Log.d(LOG_TAG, "onclick broadcast_maskp");
						sendShowHideMessage(UI_ACTION_HIDE_CONTROLLER);
					}
				}
			});

			// Replay button: guarded by the touch block and a click flag, it replays only from
			// stopped, reloading the project first when it is no longer loaded.
			if (mBraodcastReplayBtn == null) {
				mBraodcastReplayBtn = (VHIconButton) mBraodcastIconMask.findViewById(R.id.broadcast_replay_btn);
				if (mBraodcastReplayBtn != null) {
					mBraodcastReplayBtn.setText(mPackageContext.getResources().getString(R.string.end_replay));
					mBraodcastReplayBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (isEnableTouchOnVideoView() || !mBraodcastBtnsClickable) {
								return;
							}
							Log.d(LOG_TAG, "onClick mBraodcastReplayBtn ");
							// ignore repeated clicks for a second
							mBraodcastBtnsClickable = false;
							// The click flag comes back through a SafeRunnable posted 1000 ms
							// ahead.
							mHandler.postDelayed(new SafeRunnable(mFragmentStatusImpl) {

								@Override
								public void execute() {
									mBraodcastBtnsClickable = true;
								}
							}, 1000);

							if (mHLViewManager.isStopped()) {
								if (mHLViewManager.isProjectLoaded()) {
									toggleReloadPlayStopState(true, false, false, true, false);
								} else {
									toggleReloadPlayStopState(true, true, false, true, false);
								}
							}
						}
					});
				}
			}
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
		}

		// The progress drawable is a two-stop gradient in one category color, clipped from the
		// left so only the played part shows.
		if (mProgressBar != null) {
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					ThemeColorsUtils.getCategoryColorI(getActivity()), ThemeColorsUtils.getCategoryColorI(getActivity()) });
			gd.setGradientCenter(1.0f, 1.0f);
			ClipDrawable clip = new ClipDrawable(gd, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			mProgressBar.setProgressDrawable(clip);
			mProgressBar.setEventListener(new VHProgressBar.EventListener() {

				@Override
				public void onSetProgress() {
					// Popup text is elapsed and total time, e.g. progress 12000 with max 30000
					// shows both formatted times joined by " / ".
					if (mCurrentTimePop != null) {
						mCurrentTimePop.setText(Formatter.stringForTime(mProgressBar.getProgress(), false) + " / "
								+ Formatter.stringForTime(mProgressBar.getMax(), false));
					}
				}
			});
		}

		// Seek start shows the popup and remembers the progress, drag moves by a share of the
		// maximum from there, stop hides the popup, clamps to the last beat and seeks the player;
		// disable only hides the popup.
		mVideoGestureEventView = (VideoGestureEventView) root.findViewById(R.id.body);
		mVideoGestureEventView.setGestureEventListener(new VideoGestureEventView.GestureEventListener() {

			// Progress when the current drag began; -1 until the first seek start.
			private long mStartSeekProgress = -1;

			@Override
			public void onEvent(int event, Bundle bundle) {
				switch (event) {
				case EVENT_ID_SEEK_START: {
					mSeekBarPopupWindow.showAsDropDown(mProgressBar);
					mStartSeekProgress = mProgressBar.getProgress();
					mHLViewManager.seekStart();
					break;
				}
				case EVENT_ID_SEEK_DRAG: {
					double pDrag = bundle.getDouble("key_percent_drag");
					// Example: started at 10000 with max 30000, a drag of 0.5 gives 25000, −0.5
					// gives −5000 clamped to 0, and 0.8 gives 34000 clamped to 30000.
					mCurrentPlayheadPosMs = (int) (mStartSeekProgress + mProgressBar.getMax() * pDrag);
					Log.d(LOG_TAG, "EVENT_ID_SEEK_DRAG: newPosition = " + mCurrentPlayheadPosMs
							+ " mProgressBar.getMax() = " + mProgressBar.getMax());
					if (mCurrentPlayheadPosMs <= 0) {
						mCurrentPlayheadPosMs = 0;
					} else if (mCurrentPlayheadPosMs > mProgressBar.getMax()) {
						mCurrentPlayheadPosMs = mProgressBar.getMax();
					}
					mProgressBar.setProgress((int) mCurrentPlayheadPosMs);
					break;
				}
				case EVENT_ID_SEEK_STOP: {
					mSeekBarPopupWindow.dismiss();
					// The seek stops at the last beat on the page timeline. Example: last beat
					// 31000 and music start 2000 give 29000, so a release at 29400 seeks to 29000.
					long lastBeatTimeOnUI = mLastBeatTimeMs - mMusicStartTimeMs;
					Log.d(LOG_TAG, "EVENT_ID_SEEK_STOP: mProgressBar.getProgress = " + mProgressBar.getProgress()
							+ " mLastBeatTimeMs = " + mLastBeatTimeMs + " mMusicStartTimeMs =" + mMusicStartTimeMs
							+ " lastBeatTimeOnUI = " + lastBeatTimeOnUI);
					if (mProgressBar.getProgress() > lastBeatTimeOnUI) {
						mProgressBar.setProgress((int) lastBeatTimeOnUI);
					}
					mHLViewManager.seekStop(mProgressBar.getProgress());
					break;
				}
				case EVENT_ID_DISABLE: {
					mSeekBarPopupWindow.dismiss();
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/**
	 * Copies the launching intent without FLAG_ACTIVITY_NEW_TASK, because startActivityForResult
	 * into a new task delivers an immediate cancel instead of the picker's result. The copy keeps
	 * the extras, so pickers see the same event input.
	 */
	private Intent getActivityIntent() {
		Intent i = new Intent(getActivity().getIntent());
		int flags = i.getFlags();
		flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
		i.setFlags(flags);
		return i;
	}

	/**
	 * Cancels any project load and dismisses its overlay before a picker opens. Picker results
	 * come back through handleOnActivityResult; the shuffles act in place.
	 */
	private void handleListViewClick(int item) {
		// Cancel loading if launch other activity
	    mHLViewManager.cancelLoading();
		LoadingProgress.dismiss();
		switch (item) {

		case 0: { // content picker
			Log.d(LOG_TAG, "launchCollaborator_clips");
			ComponentName comp = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME,
					"com.htc.videohighlights.CollaboratorSelectActivity");
			Intent i = getActivityIntent();
			i.setComponent(comp);
			// The request codes REQUEST_CONTENT_PICKER, REQUEST_THEME_PICKER and REQUEST_MUSIC_PICKER are matched in handleOnActivityResult.
			getActivity().startActivityForResult(i, VideoHighlightActivity.REQUEST_CONTENT_PICKER);
			// The preview starts by itself once content changes and the project reloads.
			mAutoStartPreview = true;
			break;
		}

		case 1: { // theme picker
			String currentTheme = HighlightViewManager.getZeroTheme();
			Log.d(LOG_TAG, " VideoHighlightMainPageListAdapter.ITEM_THEME_PICKER currentTheme: " + currentTheme);
			Intent intent = getActivityIntent();
			intent.setClass(getPackageContext(), ThemePickerActivity.class);
			intent.putExtra("key_intent_ztheme", currentTheme);
			getActivity().startActivityForResult(intent, VideoHighlightActivity.REQUEST_THEME_PICKER);
			break;
		}
		
		case 2: { // music picker
			Log.d(LOG_TAG, " VideoHighlightMainPageListAdapter.ITEM_MUSIC_PICKER");
			Intent intent = getActivityIntent();
			intent.setClass(getPackageContext(), MusicPickerActivity.class);
			getActivity().startActivityForResult(intent, VideoHighlightActivity.REQUEST_MUSIC_PICKER);
			break;
		}
		
		case 3: { // content shuffle
			Log.d(LOG_TAG, "ITEM_CONTENT_PICKER_SHAFFLE");
			remixFunc();
			break;
		}
		
		case 4: { // theme shuffle
			Log.d(LOG_TAG, "ITEM_THEME_PICKER_SHUFFLE");
			// Picks a random theme other than the current one and applies it with setTheme.
			String nextTheme = shuffleTheme(HighlightViewManager.getZeroTheme());
			setTheme(nextTheme);
			break;
		}
		
		default:
			break;
		}
	}

	/**
	 * Set from the remix confirmation call and cleared on resume; while true, remixFunc returns at
	 * once.
	 */
	private boolean m_isBlockingRemixNeeded = false;

	/**
	 * Rebuilds the project with a new content mix: marks it unloaded, updates the save controls,
	 * hides play icons, shows loading and disables pickers before asking the manager to remix.
	 */
	protected void remixFunc() {
		if (this.isNoSelectContentOrWaitingContent() || m_isBlockingRemixNeeded)
			return;
	
		mHLViewManager.clearProjectLoaded();
		setPlaybackMenuEnabled(!isNoSelectContent(), isContentReady(), !mShareSavePressed);
		removePlayIcon(false);
		LoadingProgress.show(getActivity(), this);
		setEnablePickerClick(false);
		// The flag holds whatever remixProjectWithConfirmDlg returns, and the result comes back as
		// REQUEST_REMIXALERT.
		m_isBlockingRemixNeeded = mHLViewManager.remixProjectWithConfirmDlg(getActivity(), VideoHighlightActivity.REQUEST_REMIXALERT);
		mAutoStartPreview = true;
	}

	/**
	 * Draws from the first 12 supported themes until one differs from the current theme; if the
	 * current theme is not among them, the first draw is returned.
	 */
	private String shuffleTheme(String currentTheme) {

		String[] supportThemes = ZeroTheme.getSupportZeroTheme();
		Random rand = new Random();

		String ret = null;
		do {
			ret = supportThemes[rand.nextInt(12)];
		} while (ret.equals(currentTheme));
		Log.d(LOG_TAG, "find next theme: " + ret);
		return ret;
	}

	/**
	 * Drops view references at the end of onDestroy; code running afterwards sees null view
	 * fields.
	 */
	private void deInitUI() {

		mMainView = null;
		mCoverView = null;
		mVideoView = null;
		mLoading = null;
		mPlayIconMask = null;
		mBraodcastIconMask = null;
		mSelectContentMask = null;
		mHighLightView = null;
		mProgressBar = null;
		mBlockVideoViewp = null;
		mFocusView = null;

		mToggleMuteBtn = null;
		mPlayPauseToggleBtn = null;
		mBraodcastReplayBtn = null;
	}

	/**
	 * Ready means something is selected, no clips are awaited and the project is loaded.
	 */
	public boolean isContentReady() {
		return !isNoSelectContentOrWaitingContent() && mHLViewManager.isProjectLoaded();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so the fragment adds no options items; save and share use action-bar
		// views.
		Log.d(LOG_TAG, "App onCreateOptionsMenu");
		if (menu != null) {
			menu.clear();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs on every invalidateOptionsMenu and re-syncs the save button and mute toggle with
		// the content state and the save/share flag.
		Log.d(LOG_TAG, "App onPrepareOptionsMenu");
		boolean enableAll = !isNoSelectContentOrWaitingContent();
		boolean enableSomeMenu = isContentReady();
		setPlaybackMenuEnabled(enableAll, enableSomeMenu, !mShareSavePressed);
	}

	/**
	 * Ignored while loading or without resources; otherwise it stops playback, disables the save
	 * controls and touch, and starts the save path.
	 */
	private void saveFunc() {
		if (LoadingProgress.isShowing()) {
			Log.d(LOG_TAG, "ExportZero LoadingProgress.isShowing() == true, reject");
			return;
		}
		if (mPackageContext == null) {
			Log.d(LOG_TAG, "ExportZero mPackageContext == null");
			return;
		}
		onStateChanged(3);
		preSaveShareMenuItemClick(false);
		onSaveMenuItemClick();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (mAddTitleTextView != null) {
			outState.putString(KEY_BUNDLE_ADD_TITLE_TEXT, mAddTitleTextView.getText().toString());
		} else {
			Log.e(LOG_TAG, "onSaveInstanceState, mAddTitleTextView = null");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only menu_broadcast is handled here, starting a share; any other item goes to the
		// superclass.
		boolean isProcessed = false;

		int id = item.getItemId();

		if (id == R.id.menu_broadcast) {
			Log.d(LOG_TAG, "onOptionsItemSelected, MENU_SHARE");
			isProcessed = true;
			onShareButtonClick();
		}

		if (!isProcessed) {
			Log.d(LOG_TAG, "onOptionsItemSelected, do nothing");
			isProcessed = super.onOptionsItemSelected(item);
		}

		return isProcessed;
	}

	private void onShareButtonClick() {
		// Sharing needs content and no pending reset to default music.
		if (!isNoSelectContentOrWaitingContent() && !mResetToDefaultMusicPressed) {
			preSaveShareMenuItemClick(true);
			onShareMenuItemClick(false);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		handleOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every result first reaches the player's onActivityResult, then this switch reacts for the
	 * page: remix confirmation, picker reloads, content-picker XML update, clip add or remove, and
	 * finishing after share.
	 */
	public void handleOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(LOG_TAG, "handleOnActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
			
		HighlightViewManager.getPlayer(getActivity()).onActivityResult(requestCode, resultCode,
				data);
		
		switch (requestCode) {
		case VideoHighlightActivity.REQUEST_REMIXALERT: { // remix with confirm dialog
			// On confirmation with content, the current music settings are packed into a result
			// bundle, with chronological playback off.
			if (resultCode == Activity.RESULT_OK && !isNoSelectContentOrWaitingContent()) {
				Bundle bundle = new Bundle();
				bundle.putInt("GAIN_MODE", HighlightViewManager.getUserSelectedGainMode());
				bundle.putLong("SUGGESTED_SEGMENT", HighlightViewManager.getSuggestedSegment());
				bundle.putString("TRIMMING_AUDIO_FILE_PATH", HighlightViewManager.getCurrentProjectBkgMusic());
				bundle.putString("USER_SELECTED_FILE_PATH", HighlightViewManager.getSelectMusic());
				bundle.putLong("TRIMMING_AUDIO_START_TIME", HighlightViewManager.getUserSelectedStartTimeMs());
				bundle.putLong("TRIMMING_AUDIO_END_TIME", HighlightViewManager.getUserSelectedEndTimeMs());
				bundle.putBoolean("OPTION_INCLUDE_SOURCE_AUDIO", HighlightViewManager.getIsSourceIncluded());
				bundle.putBoolean("OPTION_CHRONOLOGICAL_PLAYBACK", false);
				bundle.putString("PROJECT_FILE_PATH", HighlightViewManager.getProjectPath());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// Re-enters onActivityResult as REQUEST_TRIM with the current music settings. In
				// the switch below REQUEST_TRIM falls to default, so only the player's onActivityResult,
				// called at the top, acts on it.
				onActivityResult(VideoHighlightActivity.REQUEST_TRIM, Activity.RESULT_OK, intent);
			}
			break;
		}

		case VideoHighlightActivity.REQUEST_THEME_PICKER:
		case VideoHighlightActivity.REQUEST_MUSIC_PICKER: {
			// The reload is posted so it runs on a later main-loop turn instead of inside the
			// result callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(LOG_TAG, "REQUEST_PICKER: " + CommonUtils.parseIntentInfo(data) + "music: "
							+ HighlightViewManager.getSelectMusic());
					toggleReloadPlayStopState(true, true, false, false, false);
				}
			});
			break;
		}
		
		case VideoHighlightActivity.REQUEST_CONTENT_PICKER: {
			Log.d(LOG_TAG, "[kyletrim]onActivityResult(): REQUEST_TRIM");
			// A collaborate_event extra from the content picker is copied into the activity
			// intent, where FragmentInput and updateActionBar read it later.
			if (requestCode == VideoHighlightActivity.REQUEST_CONTENT_PICKER && data != null
					&& data.hasExtra("collaborate_event")) {
				Log.d(LOG_TAG, "Get COLLABORATE_EVENT extra from content picker result: "
						+ CommonUtils.parseIntentInfo(data));
				Intent i = getActivity().getIntent();
				i.putExtra("collaborate_event", data.getStringExtra("collaborate_event"));
				getActivity().setIntent(i);
			}
			// The current music settings are written back into the project XML, with chronological
			// order taken from the result when present and from the manager otherwise; the values
			// declared above are defaults overwritten for this request code.
			if (resultCode == Activity.RESULT_OK && data != null) {
				String userSelectedMusic = null;
				String preProjectPath = null;
				int gainMode = 4;
				long suggestedSegment = 0;
				long startTimeMs = 0, endTimeMs = 0;

				boolean includeVideoAudio = false;

				boolean isChronological = false;

				Bundle b = data.getExtras();
				if (requestCode == VideoHighlightActivity.REQUEST_CONTENT_PICKER) {
					if (b != null && b.containsKey("OPTION_CHRONOLOGICAL_PLAYBACK")) {
						isChronological = b.getBoolean("OPTION_CHRONOLOGICAL_PLAYBACK");
					} else {
						isChronological = HighlightViewManager.getIsChronological();
					}
					userSelectedMusic = HighlightViewManager.getSelectMusic();
					gainMode = HighlightViewManager.getUserSelectedGainMode();
					suggestedSegment = HighlightViewManager.getSuggestedSegment();
					startTimeMs = HighlightViewManager.getUserSelectedStartTimeMs();
					endTimeMs = HighlightViewManager.getUserSelectedEndTimeMs();
					includeVideoAudio = HighlightViewManager.getIsSourceIncluded();
					preProjectPath = HighlightViewManager.getProjectPath();
				}
				Log.d(LOG_TAG, "[kyletrim] REQUEST_TRIM userSelectedMusic = " + userSelectedMusic + " startTimeMs = "
						+ startTimeMs + " endTimeMs = " + endTimeMs + " includeVideoAudio = " + includeVideoAudio
						+ " isChronological = " + isChronological);

				MusicPickerActivity.saveMusicToXML(null, userSelectedMusic, gainMode, suggestedSegment, startTimeMs, endTimeMs,
						includeVideoAudio, isChronological, preProjectPath, getActivity());

				// With content left the next load autostarts; with none the selection mask is
				// shown.
				if (!isNoSelectContentOrWaitingContent())
					mAutoStartPreview = true;
				else
					toggleReloadPlayStopState(false, false, true, false, false);
			}
			break;
		}

		case CE_CONTENT_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK && data != null) {
				IntentHelper.zeroAddClips(getActivity(), data);
			}
			break;
		}
		case RC_CONTENT_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK && data != null) {
				IntentHelper.zeroRemoveClips(getActivity(), data);
			}
			break;
		}
		case ZERO_SHARE_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(LOG_TAG, "ZERO_SHARE_REQUEST_CODE call finish activity");
				this.getActivity().finish();
			}
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Empty names are ignored; otherwise loading shows, pickers are disabled, the project is
	 * marked unloaded and the manager switches theme, and the resulting load autostarts.
	 */
	private void setTheme(String theme) {
		if (!TextUtils.isEmpty(theme)) {
			Log.d(LOG_TAG, "setTheme restartPreviewPlay: " + theme);
			LoadingProgress.show(getActivity(), this);
			setEnablePickerClick(false);
			mHLViewManager.clearProjectLoaded();
			mHLViewManager.changeTheme(theme);
			mAutoStartPreview = true;
		}
	}

	@Override
	public void onClick(View v) {
		// Ignored while touch is blocked. With content, a video tap in portrait pauses if playing
		// and otherwise clicks the play button; in landscape it clicks the play button and asks to
		// hide the controller. Without content, only a landscape tap on the mask hides the
		// controller.
		if (isEnableTouchOnVideoView()) {
			return;
		}
		if (!isNoSelectContentOrWaitingContent()) {
			int id = v.getId();
			if (id == R.id.video_viewp) {
				Log.d(LOG_TAG, "onclick video_view");

				if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					if (mHLViewManager.isPlaying()) {
						togglePlayPauseState(true, false);
					} else {
						if (mPlayPauseToggleBtn != null)
							mPlayPauseToggleBtn.performClick();
					}
				} else {

					if (mPlayPauseToggleBtn != null)
						mPlayPauseToggleBtn.performClick();
					sendShowHideMessage(UI_ACTION_HIDE_CONTROLLER);
				}
			}
		} else {
			int id = v.getId();
			if (id == R.id.select_content_maskp) {
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					sendShowHideMessage(UI_ACTION_HIDE_CONTROLLER);
				}
				Log.i(LOG_TAG, "There was a contnet mask on video view");
			}
		}

	}

	/**
	 * Landscape hides and unlocks the controller at once; portrait shows and locks it so the
	 * auto-hide cannot remove it.
	 */
	private void reconfigureVisibility(int orientation) {
		if(Configuration.ORIENTATION_LANDSCAPE == orientation){
			sendShowHideMessage(UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER);
		}else{
			sendShowHideMessage(UI_ACTION_SHOW_AND_LOCK_CONTROLLER);		
		}			
	}
	
	/**
	 * Order: view heights first, then system UI flags, then controller visibility.
	 */
	private void configForOrientation(int newOrientation) {
		updateVideoSize();
		configSystemUI(newOrientation);
		reconfigureVisibility(newOrientation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape removes the window background and portrait restores the saved one.
		// mCurrentOrientation still holds the old value at the stopSeek check, so a running seek
		// is cancelled only on a real orientation change.
		View decoView = getActivity().getWindow().getDecorView();
		super.onConfigurationChanged(newConfig);
		Log.d(LOG_TAG, "App onConfigurationChanged");
		
		if (mHighlightActionBar != null)
			mHighlightActionBar.onConfigurationChange(newConfig);

		if (mThemeBackground == null)
			mThemeBackground = decoView.getBackground();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
			decoView.setBackground(null);
		} else {
			isPortrait = true;
			decoView.setBackground(mThemeBackground);
		}

		configForOrientation(newConfig.orientation);

		if (mCurrentOrientation != newConfig.orientation && mVideoGestureEventView != null) {
			mVideoGestureEventView.stopSeek();
		}

		mCurrentOrientation = newConfig.orientation;
		
		// update the menu list when orientation changed
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Enable highlight view
	 *
	 * @param enable
	 *            True: hide the cover to reveal the video, false: show the cover
	 */
	private void enableHighlightView(boolean enable, boolean animation) {
		// clearAnimation first stops any running fade. Enabling with animation fades the cover out
		// only when it is shown; enabling without animation hides it at once; disabling makes it
		// visible only when not already shown, fading in when asked.
		Log.i(LOG_TAG, "enableHighlightView, enable = " + enable + ", animation = " + animation);
		if (mCoverView == null) {
			Log.w(LOG_TAG, "mCoverView was NULL");
			return;
		}
		mCoverView.clearAnimation();
		if (enable) {
			if (animation) {
				if (mCoverView.isShown()) {
					ViewUtils.fadeOut(mCoverView, 0.5, new SafeRunnable(mFragmentStatusImpl) {

						@Override
						public void execute() {
							mCoverView.setVisibility(View.INVISIBLE);
						}
					}, true);
				}
			} else {
				mCoverView.setVisibility(View.INVISIBLE);
				if (animation) {
					ViewUtils.fadeIn(mCoverView, 0.5, null, true);
				}
			}
		}
		else {
			// isShown is also false when an ancestor is hidden, so the cover is set visible here
			// even if its own visibility already is.
			if (!mCoverView.isShown()) {
				mCoverView.setVisibility(View.VISIBLE);
				if (animation) {
					ViewUtils.fadeIn(mCoverView, 0.5, null, true);
				}
			}
		}
	}

	/**
	 * Does nothing without a bitmap or cover view; the image is cleared before the new bitmap is
	 * set.
	 */
	public void updateCover(Bitmap result) {

		if (result == null || mCoverView == null)
			return;

		ImageView coverView = (ImageView) mCoverView.findViewById(R.id.cover_image_viewp);
		if (coverView != null) {
			if (result != null)
				coverView.setImageBitmap(null);
			Log.w(LOG_TAG, "coverView setImageBitmap");
			coverView.setImageBitmap(result);
		} else {
			Log.w(LOG_TAG, "coverView was null");
		}
	}

	/**
	 * Applies a cover only when content exists and the path is non-null and differs from
	 * mCoverPath; mCoverPath is updated before the image, so a second call for the same path is
	 * rejected.
	 */
	public synchronized void updateCoverWithPath(Bitmap result, String path) {

		if (isNoSelectContentOrWaitingContent()) {
			Log.i(LOG_TAG, "updateCover but this.isNoSelectContentOrWaitingContent() is true");
		} else {
			if (path != null && !path.equals(mCoverPath)) {
				mCoverPath = path;
				updateCover(result);
				Log.i(LOG_TAG, "cover_debug, updateCoverWithPath set! = " + path);
			} else {
				Log.i(LOG_TAG, "updateCover but Path not correct");
			}
		}
	}

	/**
	 * Skips a null path or the one already shown; otherwise, once the highlight view is laid out,
	 * fetches a thumbnail at its size in the background and hands it to updateCoverWithPath, which
	 * checks the path again.
	 */
	private void trigerUpdateCover(final String path) {

		Log.i(LOG_TAG, "cover_debug, trigerUpdateCover, update cover path = " + path);
		Log.i(LOG_TAG, "cover_debug, trigerUpdateCover, current cover path = " + mCoverPath);

		if (path == null || (mCoverPath != null && path.equals(mCoverPath))) {
			// Use old coverImage
			Log.i(LOG_TAG, "Reuse old coverImage : " + mCoverPath);
			return;
		}

		mHighLightView.post(new SafeRunnable(mFragmentStatusImpl) {

			@Override
			public void execute() {

				Bundle bundle = new Bundle();
				bundle.putInt("cover_bitmap_width", mHighLightView
						.getWidth());
				bundle.putInt("cover_bitmap_height", mHighLightView
						.getHeight());

				Uri mediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
				if (FragmentInput.getCurrent() != null) {
					mediaProviderUri = FragmentInput.getCurrent().getMediaProviderUri();
				}
				GetCoverThumbnailByPathAsyncTask mGetCoverThumbnailAsyncTask = new GetCoverThumbnailByPathAsyncTask(
						getPackageContext(), null, path, mediaProviderUri, new GetCoverThumbnailByPathAsyncTask.OnPostExecute() {

							@Override
							public void execute(Bitmap result, String path) {

								LOG.log(Level.INFO, "cover_debug, going to updateCoverWithPath = " + path);
								updateCoverWithPath(result, path);
							}
						});
				mGetCoverThumbnailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
			}
		});
	}

	/**
	 * A cover path from the music-analysis callback is applied only with content and only when its
	 * project_name equals the current project's name, so a callback for another project is
	 * ignored.
	 */
	private void checkPrjAndUpdateCover(Bundle args) {
		if (args != null) {
			String path = args.getString("cover_path");
			Log.i(LOG_TAG, "cover_debug, get cover path from playlist = " + path + ", prjName"
					+ "cover_debug, VideoProject " + HighlightViewManager.getVideoProject()
					+ "cover_debug, isNoSelectContentOrWaitingContent " + isNoSelectContentOrWaitingContent());

			if (path != null && !isNoSelectContentOrWaitingContent()) {

				VideoEditorProject project = HighlightViewManager.getVideoProject();
				if (project != null) {
					String current_prjName = project.getName();

					String prjName = args.getString("project_name");

					if (prjName != null && current_prjName != null && prjName.equals(current_prjName)) {
						Log.i(LOG_TAG, "cover_debug, going to trigerUpdateCover = " + path);
						this.trigerUpdateCover(path);
					}
				}
			}
		}
	}

	/**
	 * Callers: onLoad uses 1, onStart and player actions use 2, 3 and 4, pause and saveFunc use 3,
	 * onError uses 5, and the mute button and volume observer use 101. Each case sets gestures,
	 * icons, OSD, screen-on flag, audio focus and save controls for that state; unknown values do
	 * nothing.
	 */
	public void onStateChanged(int nextState) {
		Log.d(LOG_TAG, "onStateChanged = " + nextState);
		switch (nextState) {
		case 1: { // project loaded, apply the mute setting
			if (mVideoGestureEventView != null) {
				mVideoGestureEventView.setEnable(false);
			}
			mHLViewManager.enableMute(getActivity(), mMute);
			break;
		}
		case 2: { // play
			// Playing keeps the screen on and takes audio focus; seek gestures are enabled here
			// and in a stop with content.
			if (getActivity() != null && getActivity().getWindow() != null)
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestAudioFocus();
			if (mVideoGestureEventView != null) {
				mVideoGestureEventView.setEnable(true);
			}
			mOSDComponentContainerP.setVisibility(View.INVISIBLE);
			setHideNavigationBar(true);
			removePlayIcon(false);
			setPlaybackMenuEnabled(true, true, !mShareSavePressed);

			break;
		}
		case 3: // stop
			if (mPlayIconMask != null) {				
				mPlayIconMask.clearAnimation();
			}

			if (mVideoGestureEventView != null) {
				mVideoGestureEventView.setEnable(false);
			}
			// Reaching the end shows the broadcast mask through the broadcast argument and keeps
			// the OSD and gestures off.
			if (isPlayToEnd) {
				isPlayToEnd = false;
				toggleReloadPlayStopState(false, false, isNoSelectContentOrWaitingContent(), false, true);
				mOSDComponentContainerP.setVisibility(View.INVISIBLE);
				if (mVideoGestureEventView != null) {
					mVideoGestureEventView.setEnable(false);
				}
			} else {
				toggleReloadPlayStopState(false, false, isNoSelectContentOrWaitingContent(), false, false);
				// Any other stop shows the OSD and enables gestures only with content, and asks
				// for the bars to be shown.
				boolean isReady = !isNoSelectContentOrWaitingContent() ? true : false;
				mOSDComponentContainerP.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
				if (mVideoGestureEventView != null) {
					mVideoGestureEventView.setEnable(isReady);
				}
				setHideNavigationBar(false);
			}
			
			// Stopping rewinds the playhead and progress bar to 0.
			mCurrentPlayheadPosMs = 0;
			if (mProgressBar != null) {
				mProgressBar.setProgress(0);
			}

			if (getActivity() != null && getActivity().getWindow() != null)
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			abandonAudioFocus();
			
			setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent(), isContentReady(), !mShareSavePressed);
			
			break;
		case 4: { // pause
			togglePlayPauseState(false, false);
			if (getActivity() != null && getActivity().getWindow() != null)
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			abandonAudioFocus();
			mOSDComponentContainerP.setVisibility(View.VISIBLE);
			setHideNavigationBar(false);
			
			break;
		}
		case 5: // stop after an error
			// Autostart is cancelled and both leave flags cleared, so the next load starts neither
			// playback, export nor share; the project is marked unloaded to force a reload.
			mAutoStartPreview = false;
			LoadingProgress.dismiss();			
			mCurrentPlayheadPosMs = 0;
			if (mProgressBar != null) {
				mProgressBar.setProgress(0);
			}
			toLeaveForShare = false;
			toLeaveForExport = false;
			// A failed save or share restores the save controls.
			if (mShareSavePressed) {
				afterSaveShareMenuItemClick();
			}
			if (getActivity() != null && getActivity().getWindow() != null)
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			abandonAudioFocus();
			setEnablePickerClick(false);		
			mHLViewManager.setProjectLoaded(false);
			
			break;
		case 100: { // rebuild
			if (mVideoGestureEventView != null) {
				mVideoGestureEventView.setEnable(false);
			}

			mHLViewManager.enableMute(mPackageContext, true);
			removePlayIcon(false);
			setPlaybackMenuEnabled(false, false, !mShareSavePressed);
			enableHighlightView(false, true);

			break;
		}
		case 101: { // mute / unmute
			Log.d(LOG_TAG, "MUTE_UNMUTE_STATE: " + mMute);
			// The choice is stored as the mute preference, applied to the player and shown on the
			// speaker icon.
			if (getActivity() != null) {
				
				AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(
						Context.AUDIO_SERVICE);			
				if (audioManager != null) {
					
					int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (volume == 0 && !mMute) { // Volume is 0, unmute the preview and adjust volume to 1
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
					}
				}
			}
			
			UserPreference.setPref(getActivity(), "com.htc.videohighlight.pref.mute", mMute);

			mHLViewManager.enableMute(getActivity(), mMute);
			if (!mMute) {
				if (mToggleMuteBtn != null) {
					mToggleMuteBtn.setIconDrawable(mPackageContext
							.getResources().getDrawable(R.drawable.icon_btn_speaker_on_dark));
				}
			} else {
				if (mToggleMuteBtn != null) {
					mToggleMuteBtn.setIconDrawable(mPackageContext
							.getResources().getDrawable(R.drawable.icon_btn_speaker_off_dark));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True only for a project with no counted items; a null project gives false, so without a
	 * project this check alone never shows the selection mask.
	 */
	private boolean isNoSelectContent() {

		final VideoEditorProject videoEditorProject = HighlightViewManager.getVideoProject();

		return videoEditorProject != null && getUserSelectedItemCount(videoEditorProject) <= 0;
	}

	/**
	 * In user-select mode counts the selected URIs when ContentPicker accepts them, else 0.
	 * Otherwise counts distinct media file names, skipping free-add clips; a name matching
	 * ZOE_VIDEO_PATTERN also adds a name built from its first group, so it counts as two and an
	 * item with that built name adds nothing more. A null project gives 0.
	 */
	private int getUserSelectedItemCount(VideoEditorProject project) {
		int selectedItemCount = 0;
		if (project == null) {
			Log.d(LOG_TAG, "project is null, return SelectedItemCount = 0");
		} else {
			boolean isUserSelectMode = project.isUserSelectContentMode();
			Log.d(LOG_TAG, "isUserSelectContentMode: " + isUserSelectMode);

			if (isUserSelectMode) {
				boolean isValideUserSelectedUris = ContentPicker.isValideUserSelectedUris(project
						.getUserSelectedUris());
				Log.d(LOG_TAG, "isValideUserSelectedUris: " + isValideUserSelectedUris);

				if (isValideUserSelectedUris) {
					selectedItemCount = project.getUserSelectedUris().length;
				}
			} else {
				VideoEditor ve = project.getVideoEditor();
				if (ve != null) {
					List<MediaItem> mediaItemList = ve.getAllMediaItems();
					if (mediaItemList != null) {
						HashSet<String> playListSet = new HashSet<String>();
						for (MediaItem item : mediaItemList) {
							String fileName = item.getFilename();
							Log.d(LOG_TAG, "isUserSelectMode, fileName: " + fileName);
							if (AssetsLoader.isFreeAddClip(HighlightViewManager.getProjectPath(), fileName)) {
								Log.d(LOG_TAG, "isUserSelectMode, ignore snapshoot: " + fileName);
								continue;
							}
							Matcher matcher = AssetsLoader.ZOE_VIDEO_PATTERN.matcher(fileName);
							if (matcher.matches()) {
								String zoeCoverFileName = matcher.group(1) + "006_SHOT.jpg";
								playListSet.add(zoeCoverFileName);
							}
							playListSet.add(fileName);
						}
						selectedItemCount = playListSet.size();
					}
				}
			}
		}
		return selectedItemCount;
	}

	/**
	 * Clips are awaited when the input comes from "zero" and its event data is not yet enough.
	 */
	private boolean isCEWaitingContent() {
		String is_from = FragmentInput.getCurrent().getFromApp();
		if ("zero".equals(is_from)
				&& !FragmentInput.getCurrent().isCollaborateEventDataEnough()) {
			return true;
		}
		return false;
	}

	/**
	 * Awaited clips take precedence; otherwise the result is isNoSelectContent.
	 */
	private boolean isNoSelectContentOrWaitingContent() {
		return isCEWaitingContent() ? true : isNoSelectContent();
	}

	/**
	 * bToggle toggles playback, otherwise it pauses. With bPlay false the play icon fades in when
	 * content is ready and neither the broadcast mask nor the seek popup is showing; with bPlay
	 * true a visible play icon fades out and is hidden afterwards.
	 */
	private void togglePlayPauseState(boolean bToggle, boolean bPlay) {

		if (bToggle)
			mHLViewManager.togglePausePlayback();
		else
			mHLViewManager.pausePlayback();
		
		if (!bPlay) {
			boolean needDisplayIcon = isContentReady()
					&& !((mBraodcastIconMask != null && (mBraodcastIconMask.getVisibility() == View.VISIBLE)) || (mSeekBarPopupWindow != null && (mSeekBarPopupWindow
							.isShown())));

			if (mPlayIconMask != null && needDisplayIcon) {				
				if (mPlayIconMask.getVisibility() != View.VISIBLE) {
					mPlayIconMask.setVisibility(View.VISIBLE);
					ViewUtils.fadeIn(mPlayIconMask, 0.5, null, true);
				}
			}
		} else {
			if (mPlayIconMask.getVisibility() == View.VISIBLE) {
				ViewUtils.fadeOut(mPlayIconMask, 0.5, new SafeRunnable(mFragmentStatusImpl) {

					@Override
					public void execute() {
						mPlayIconMask.setVisibility(View.INVISIBLE);
					}
				}, true);
			}
		}
	}

	/**
	 * Sets the selection mask and play icon to GONE, fading first when asked, and hides a visible
	 * broadcast mask immediately.
	 */
	private void removePlayIcon(boolean animation) {
		if (mSelectContentMask != null) {
			if (animation) {
				ViewUtils.fadeOut(mSelectContentMask, 0.5, new SafeRunnable(mFragmentStatusImpl) {
					@Override
					public void execute() {
						mSelectContentMask.setVisibility(View.GONE);
					}
				}, true);
			}
			else {
				mSelectContentMask.setVisibility(View.GONE);
			}
		}
		if (mPlayIconMask != null) {
			if (animation) {
				ViewUtils.fadeOut(mPlayIconMask, 0.5, new SafeRunnable(mFragmentStatusImpl) {
					@Override
					public void execute() {
						mPlayIconMask.setVisibility(View.GONE);
					}
				}, true);
			}
			else {
				mPlayIconMask.setVisibility(View.GONE);
			}
		}
		if (mBraodcastIconMask != null && mBraodcastIconMask.getVisibility() == View.VISIBLE)
			mBraodcastIconMask.setVisibility(View.INVISIBLE);
	}

	private void toggleReloadPlayStopState(boolean bPlay, boolean bReload, boolean bSelectionMask, boolean animation, boolean broadcast) {
		toggleReloadPlayStopState(bPlay, bReload, bSelectionMask, animation, broadcast, null);
	}
	
	/**
	 * bPlay true removes icons and either reloads (loading shown, pickers off, preview restarted
	 * with autostart) or starts the preview thread. bPlay false stops: with bSelectionMask it
	 * shows the selection mask and a message; otherwise it hides the mask, covers the video and
	 * shows the play icon or, for broadcast outside editor mode, the broadcast mask.
	 */
	private void toggleReloadPlayStopState(boolean bPlay, boolean bReload, boolean bSelectionMask, boolean animation, boolean broadcast, String maskMessage) {		
		if (!bPlay) {
			// Captured before stopPlayback so the cover fades in only when something was playing.
			boolean bShouldStop = mHLViewManager.isPlaying();

			mHLViewManager.stopPlayback();

			if (bSelectionMask) {
				setPlaybackMenuEnabled(false, false, !mShareSavePressed);
				if (mPlayIconMask != null && mPlayIconMask.getVisibility() == View.VISIBLE) {
					Animation anim = mPlayIconMask.getAnimation();
					if (anim != null) {
						anim.cancel();
					}
					mPlayIconMask.setVisibility(View.INVISIBLE);
				}

				if (animation) {
					// Shown when hidden or still fading out; clearing the flag makes the pending
					// fade-out's end step irrelevant, and after the fade-in the cover underneath
					// is hidden.
					if (mSelectContentMask != null && (mSelectContentMask.getVisibility() != View.VISIBLE || mContentMaskInFadeOutAnimation)) {
						mSelectContentMask.setVisibility(View.VISIBLE);
						mContentMaskInFadeOutAnimation = false;
						ViewUtils.fadeIn(mSelectContentMask, 1.0, new Runnable(){
							@Override
							public void run() {
								mCoverView.setVisibility(View.INVISIBLE);
							}
						}, true);
					}
				} else {
					mSelectContentMask.setVisibility(View.VISIBLE);
				}

				// Message priority: an explicit message, then the awaiting-clips text, then the
				// select-content prompt; otherwise the text stays as it was.
				HtcEmptyView txtView = (HtcEmptyView) mSelectContentMask.findViewById(R.id.user_to_select_content_txt);
				if (!TextUtils.isEmpty(maskMessage)) {
					Log.d(LOG_TAG, "mSelectContentMask message: " + maskMessage);
					txtView.setText(maskMessage.toUpperCase(Locale.getDefault()));
				} else if (isCEWaitingContent()) {
					txtView.setText(mPackageContext.getResources().getString(R.string.downloading_shared_chips));
				} else if (isNoSelectContent()) {
					txtView.setText(mPackageContext.getResources().getString(R.string.notify_user_to_select_content)
							.toUpperCase(Locale.getDefault()));
				}

				if (mBraodcastIconMask != null && mBraodcastIconMask.getVisibility() == View.VISIBLE)
					mBraodcastIconMask.setVisibility(View.INVISIBLE);
			} else {
				// Save controls stay off while loading is showing.
				setPlaybackMenuEnabled(!isNoSelectContentOrWaitingContent() && !LoadingProgress.isShowing(), isContentReady() && !LoadingProgress.isShowing(), !mShareSavePressed);
			
				if (mSelectContentMask != null && mSelectContentMask.getVisibility() == View.VISIBLE && !mContentMaskInFadeOutAnimation)  {
					if(animation){
						mContentMaskInFadeOutAnimation = true;
						ViewUtils.fadeOut(mSelectContentMask, 1.0, new SafeRunnable(mFragmentStatusImpl) {
							@Override
							public void execute() {
								mContentMaskInFadeOutAnimation = false;
								mSelectContentMask.setVisibility(View.GONE);
							}
						}, true);
					} else {
						mSelectContentMask.setVisibility(View.GONE);
					}
				}
				if (bShouldStop) {
					enableHighlightView(false, animation);
				} else {
					enableHighlightView(false, false);
				}

				// Editor mode never shows the broadcast mask; a missing broadcast mask falls back
				// to the play icon.
				if (broadcast && mLaunchMode != VH_EditorMode) {
					if (mBraodcastIconMask != null) {
						mBraodcastIconMask.setVisibility(View.VISIBLE);
					} else if (mPlayIconMask != null) {
						mPlayIconMask.setVisibility(View.VISIBLE);
					}

				} else {
					if (animation) {
						if (mPlayIconMask != null && mPlayIconMask.getVisibility() != View.VISIBLE) {
							mPlayIconMask.setVisibility(View.VISIBLE);
							ViewUtils.fadeIn(mPlayIconMask, 0.5, null, true);
						}
					} else {
						// Without animation the play icon waits until loading has finished.
						if (!LoadingProgress.isShowing() &&  mPlayIconMask != null) {
							mPlayIconMask.setVisibility(View.VISIBLE);
						}
					}

					if (mBraodcastIconMask != null)
						mBraodcastIconMask.setVisibility(View.INVISIBLE);
				}
			}

		} else {
			removePlayIcon(false);

			if (bReload) {
				LoadingProgress.show(getActivity(), this);
				setEnablePickerClick(false);
				mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
				mAutoStartPreview = true;
			} else {
				mHLViewManager.startPreviewThread();
			}
		}
	}

	/**
	 * Created and registered in registerBroadcastReceiver on each resume and unregistered in
	 * onPause.
	 */
	private GeneralReceiver mIntentReceiver = null;

	/**
	 * A notification broadcast for this task brings the task to the front and shows the export
	 * alert; ones for other tasks are only logged. ZERO_MESSAGE for the current event becomes the
	 * activity intent, refreshes the input and restarts the preview with autostart; for other
	 * events the sticky broadcast is removed.
	 */
	private class GeneralReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();			
			if (action.equals("com.htc.ZeroEditingMainActivity.NotificationBroadcast")) {
				
				int taskId = intent.getIntExtra(KEY_TASK_ID, -1);
				if (taskId == mTaskId) {
					ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

					am.moveTaskToFront(mTaskId, 0);
					mExportUtils.showAlertDialog();
					Log.d(LOG_TAG, "ExportZero notfication Zero Get Notification send intent to moveTaskToFront");
				} else {
					Log.d(LOG_TAG, "ExportZero notfication Zero Get Notification send intent to moveTaskToFront, but not the same id");
				}
			}else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {

			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				Log.d(LOG_TAG, "key guard is gone");
			} else if (STATUS_BAR_TAP_EVENT.equals(action)) {

			} else if (ZERO_MESSAGE.equals(action)) {
				if (CommonUtils.isCurrentEventBroadcast(intent)) {
					Log.d(LOG_TAG, "CollaborateEvent update ");

					getActivity().setIntent(intent);

					FragmentInput.setCurrent(getActivity());
					mAutoStartPreview = true;
					mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
				} else {
					mPackageContext.removeStickyBroadcast(intent);
				}
			}

		}
	}

	/**
	 * Registers the receiver for the filter below and a content observer on system settings,
	 * including descendants, which SettingsContentObserver uses to follow the music volume.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();

		// Only these actions reach GeneralReceiver. It is registered in onResume and
		// unregistered in onPause, so one must never run without the other.
		filter.addAction(STATUS_BAR_TAP_EVENT);
		filter.addAction(ZERO_MESSAGE);
		filter.addAction("com.htc.ZeroEditingMainActivity.NotificationBroadcast");
		mIntentReceiver = new GeneralReceiver();
		getActivity().registerReceiver(mIntentReceiver, filter);

		mPackageContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
				mSettingsContentObserver);
	}

	/**
	 * The last ExportContext argument is true when PLAY_EXPORT_AT_THE_SAME_TIME is off.
	 */
	public void initExportUtils() {
		Log.d(LOG_TAG, "initExportUtils");
		mExportContext = new ExportContext(getActivity(), mPackageContext, mHLViewManager, mID, mTaskId,
				!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
		mExportUtils = new ExportUtils(mExportContext);
	}

	/**
	 * Disables the done and save controls, marks save/share in progress and blocks touch, which
	 * also disables the pickers; afterSaveShareMenuItemClick undoes each step.
	 */
	protected void preSaveShareMenuItemClick(boolean isShare) {

		if (mActionBarDoneBtn != null) {
			mActionBarDoneBtn.setEnabled(false);
		}
		if (mActionBarSaveText != null) {
			mActionBarSaveText.setAlpha(BUTTON_DISABLE_ALPHA_DARK);
			mActionBarSaveText.setClickable(false);
		}

		mShareSavePressed = true;
		enableTouchOnVideoView(false);
	}

	/**
	 * Re-syncs the save controls with content, rebuilds the options menu, unblocks touch and
	 * clears both leave flags. Called from pause, errors, export completion and export states.
	 */
	protected void afterSaveShareMenuItemClick() {
		mShareSavePressed = false;
		if (mActionBarDoneBtn != null) {
			mActionBarDoneBtn.setEnabled(true);
		}
		if (mActionBarSaveText != null) {
			mActionBarSaveText.setAlpha(BUTTON_VISIBLE_ALPHA);
			mActionBarSaveText.setClickable(true);
		}
		if (mSaveMenuItem != null) {
			mSaveMenuItem.setEnabled(true);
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
	 * Stops playback (with the selection mask when nothing is selected), attaches the export
	 * listener and reloads without autostart; the share itself starts from onMusicAnalysisComplete
	 * once toLeaveForShare is seen.
	 */
	protected void onShareMenuItemClick(boolean skipIntroductionBroadcastOnZero) {
		Log.d(LOG_TAG, "Share onMenuItemClick");
		toggleReloadPlayStopState(false, true, isNoSelectContent(), true, false);
		mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
		Log.d(LOG_TAG, "ShareZero re-generate project before share");
		LoadingProgress.show(getActivity());
		toLeaveForShare = true;
		setEnablePickerClick(false);
		mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
		mAutoStartPreview = false;
		mskipIntroductionBroadcastOnZero = skipIntroductionBroadcastOnZero;
	}

	/**
	 * Portrait reloads first and exports from onLoad through readyToExport; landscape exports the
	 * current project directly.
	 */
	protected void onSaveMenuItemClick() {
		if(isPortrait){
			Log.d(LOG_TAG, "ExportZero re-generate project before export");
			LoadingProgress.show(getActivity());
			toLeaveForExport = true;
			setEnablePickerClick(false);
			mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
			mAutoStartPreview = false;
		}else{
			Log.d(LOG_TAG, "ExportZero direct to  export");			
			mExportUtils.setVirtualKeyBoardHiddenListner(mVirtualKeyBoardHiddenListener);
			mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
			mExportUtils.export();
		}		
	}

	/**
	 * Hides the soft keyboard when ExportUtils asks.
	 */
	ExportUtils.VirtualKeyBoardHiddenListener mVirtualKeyBoardHiddenListener = new ExportUtils.VirtualKeyBoardHiddenListener() {

		@Override
		public void action(boolean flag) {
			Log.d(LOG_TAG, "mKeyBoardHiddenListener");

			hideVirtualKeyBoard();
		}
	};

	/**
	 * The first flag counts only when a project exists; enabledAllFlag is usually the negation of
	 * mShareSavePressed.
	 */
	public void setPlaybackMenuEnabled(boolean enableMoreMenuPartialFlag,
			boolean enableShareMenuPartialFlag, boolean enabledAllFlag) {
		boolean projectExistFlag = HighlightViewManager.getVideoProject() != null ? true : false;

		setPlaybackMoreMenuEnabled(projectExistFlag && enableMoreMenuPartialFlag, enabledAllFlag);
	}

	/**
	 * Enabled only when both flags are true. Example: content ready but a save running gives true
	 * & false, so the controls are disabled and the progress bar resets to 0. Options items other
	 * than menu_broadcast follow the same value.
	 */
	public void setPlaybackMoreMenuEnabled(boolean enabledPartialFlag, boolean enabledAllFlag) {
		Log.d(LOG_TAG, "setPlaybackMoreMenuEnabled, enabledPartialFlag=" + enabledPartialFlag);
		Log.d(LOG_TAG, "setPlaybackMoreMenuEnabled, enabledAllFlag=" + enabledAllFlag);

		boolean bEnable = enabledPartialFlag & enabledAllFlag;
		if (mActionBarDoneBtn != null) {
			mActionBarDoneBtn.setEnabled(bEnable);
		}
		if (mActionBarSaveText != null) {
			if (!bEnable) {
				mActionBarSaveText.setAlpha(BUTTON_DISABLE_ALPHA_DARK);
				mActionBarSaveText.setClickable(false);
			} else {
				mActionBarSaveText.setAlpha(BUTTON_VISIBLE_ALPHA);
				mActionBarSaveText.setClickable(true);
			}
		}
		if (mToggleMuteBtn != null) {
			mToggleMuteBtn.setEnabled(bEnable);
		}
		if (mProgressBar != null && !bEnable) {
			mProgressBar.setProgress(0);
		}
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem menuItem = mMenu.getItem(i);
				int id = menuItem.getItemId();
				if (id == R.id.menu_save) {
					Log.d(LOG_TAG, "VH MLHD isTvOn = false, enable save");
					menuItem.setEnabled(enabledPartialFlag & enabledAllFlag);
				} else if (id == R.id.menu_broadcast) {

				} else {
					menuItem.setEnabled(enabledPartialFlag & enabledAllFlag);
				}
			}
		}
	}

	protected ExportContext mExportContext = null;
	protected ExportUtils mExportUtils = null;

	/**
	 * Receives export status from ExportUtils: whether an export runs at resume, export
	 * completion, and export state changes. Attached on resume, save and share, and detached in
	 * onPause.
	 */
	ExportUtils.QueryExportStatusListener mQueryExporStatusListener = new ExportUtils.QueryExportStatusListener() {

		@Override
		public void isExporting(boolean isBackgroundExporting) {

			// A foreground export keeps the preview from autostarting; the project loads only when
			// it is not loaded.
			Log.d(LOG_TAG, "isExporting, isBackgroundExporting = " + isBackgroundExporting);
			MainLoading.dismiss();
			if (!isBackgroundExporting) {
				Log.d(LOG_TAG, "isExporting, set mAutoStartPreview = false");
				mAutoStartPreview = false;
			}

			// reload the project if it is not loaded
			if (!mHLViewManager.isProjectLoaded()) {
				Log.d(LOG_TAG, "isExporting, reload project");
				postLoadProjectForOnResume();
			}
		}

		@Override
		public void notExporting() {
			// Loads the project when export and playback cannot overlap, or when it is not yet
			// loaded.
			Log.d(LOG_TAG, "notExporting, ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME = " + ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
			MainLoading.dismiss();

			if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME || !mHLViewManager.isProjectLoaded()) {
				postLoadProjectForOnResume();
			}
		}

		@Override
		public void onExportComplete(String filePath, boolean isShare, boolean isBackgroundExporting) {
			// Restores save controls on a later loop turn when save or share was active. A
			// finished foreground export with a file ends the activity; without a file the project
			// is reloaded. A foreground share moves to the share screen only while resumed.
			Log.d(LOG_TAG, "onExportComplete, filePath=" + filePath + ", isShare=" + isShare + ", isBackgroundExporting="
					+ isBackgroundExporting);

			MainLoading.dismiss();

			if (mShareSavePressed) {

				mHandler.post(new SafeRunnable(mFragmentStatusImpl) {

					@Override
					public void execute() {

						afterSaveShareMenuItemClick();
					}
				});
			}

			if(!isBackgroundExporting){
				if (!TextUtils.isEmpty(filePath)) {
					Log.d(LOG_TAG, "onExportComplete, finish highlight");
					getActivity().finish();
				} else {
					mAutoStartPreview = true;				
					mHLViewManager.clearProjectLoaded();
					postLoadProjectForOnResume();
					mAutoStartPreview = false;
				}
			}

			if (isShare && isResumed() && !isBackgroundExporting) {
				mExportUtils.goToShare();
			}
		}

		@Override
		public void onState(final int state) {
			// Switches touch blocking by export state on the UI thread. When export cannot overlap
			// playback, query, share choice, progress start and trim block touch and hold the wake
			// lock; quit, confirmed cancel and done restore controls and release it. When they can
			// overlap, progress start finishes the activity instead. Exceptions are only logged.
			try {
				getActivity().runOnUiThread(new SafeRunnable(mFragmentStatusImpl) {

					@Override
					public void execute() {

						if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
							if (state == ExportUtils.EXPORT_STATE_QUERY_LEGAL
									|| state == ExportUtils.EXPORT_STATE_QUERY_FILE
									|| state == ExportUtils.EXPORT_STATE_SHARE_VIA_SELECTED
									|| state == ExportUtils.EXPORT_STATE_PROGRESS_START
									|| state == ExportUtils.EXPORT_STATE_TRIM) {
								Log.d(LOG_TAG, "ExportZero, state changed, disable touch");
								enableTouchOnVideoView(false);
								SystemUtils.acquireWakeLock(getActivity(), EXPORT_WAKE_LOCK_TAG);
							} else if (state == ExportUtils.EXPORT_STATE_QUIT
									|| state == ExportUtils.EXPORT_STATE_CANCEL_COMFIRM_QUIT
									|| state == ExportUtils.EXPORT_STATE_PROGRESS_DONE
									) {
								Log.d(LOG_TAG, "ExportZero, state changed, enable touch");								
								afterSaveShareMenuItemClick();
								SystemUtils.releaseWakeLock();
							}
						} else {
							if (state == ExportUtils.EXPORT_STATE_QUERY_LEGAL
									|| state == ExportUtils.EXPORT_STATE_QUERY_FILE
									|| state == ExportUtils.EXPORT_STATE_SHARE_VIA_SELECTED
									|| state == ExportUtils.EXPORT_STATE_TRIM) {
								Log.d(LOG_TAG, "ExportZero, state changed, disable touch");
								enableTouchOnVideoView(false);
							} else if (state == ExportUtils.EXPORT_STATE_PROGRESS_START
									|| state == ExportUtils.EXPORT_STATE_QUIT
									|| state == ExportUtils.EXPORT_STATE_PROGRESS_DONE
									) {
								Log.d(LOG_TAG, "ExportZero, state changed, enable touch");								
								if (state == ExportUtils.EXPORT_STATE_PROGRESS_START) {
									Log.d(LOG_TAG, "ExportZero, EXPORT_STATE_PROGRESS_START, finish highlight");			
									getActivity().finish();
								} else {
									afterSaveShareMenuItemClick();
								}							
							}
						}
					}
				});
			} catch (Exception e) {
				Log.d(LOG_TAG, "ExportZero, onState, exception = " + e);
			}
		}
	};

	/**
	 * Exports once per save request: the flag is cleared before exporting so later loads do not
	 * export again.
	 */
	protected void readyToExport() {
		Log.d(LOG_TAG, "ExportZero, readyToExport");
		if (toLeaveForExport) {
			toLeaveForExport = false;		
			mExportUtils.setVirtualKeyBoardHiddenListner(mVirtualKeyBoardHiddenListener);
			mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
			mExportUtils.export();
		}
	}

	/**
	 * Consumes toLeaveForShare. When ExportUtils.isDurationOK fails the trim dialog opens instead
	 * of sharing; with mInviteMoreFriend set it invites friends.
	 */
	protected void onMusicAnalysisComplete() {
		Log.d(LOG_TAG, "onMusicAnalysisComplete ToLeave = " + toLeaveForShare);

		if (toLeaveForShare) {
			toLeaveForShare = false;
			if(!mInviteMoreFriend){
				if (!mExportUtils.isDurationOK()) {
					mExportUtils.showTrimDialg();
				} else {
					mExportUtils.attachExportStatusListener(mQueryExporStatusListener);
					mExportUtils.share(mskipIntroductionBroadcastOnZero);
				}
			}else{				
				mExportUtils.inviteFriends();
			}
			
		}
	}

	/**
	 * Any exception while resolving the projects root directory kills this process.
	 */
	public void checkDataAccessRightBeforeStart() {
		try {
			FileUtils.getProjectsRootDir(getActivity());
		} catch (Exception ex) {
			Log.d(LOG_TAG, "can't access project folder, kill myself", ex);
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}

	/**
	 * Compares the project's XML modification time with the value saved at pause. The field starts
	 * at 0, so on the first resume a project with a nonzero time is marked unloaded.
	 */
	public void checkIfProjectNeedReLoad() {
		if (mHLViewManager != null && HighlightViewManager.getVideoProject() != null) {
			long time = HighlightViewManager.getVideoProject().lastXmlModifiedTime();
			if (mXMLLastmodifiedTime != time) {
				Log.d(LOG_TAG, "checkIfProjectNeedReLoad true");
				mHLViewManager.clearProjectLoaded();
			} else {
				Log.d(LOG_TAG, "checkIfProjectNeedReLoad false");
			}
		}
	}

	/**
	 * Stops playback to the play icon, disables pickers and restarts the preview.
	 */
	public void reloadProject() {
		toggleReloadPlayStopState(false, true, false, false, false);
		setEnablePickerClick(false);
		mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
	}

	/**
	 * Music-analysis completion runs share handling and the cover check, stores beat times, then
	 * updates the list and progress maximum on the UI thread; 1002 updates only the last beat; 100
	 * maps the zero_player action to states 2, 4 or 3 through mUIHandler. Other types are only
	 * logged.
	 */
	private void processCallback(int type, final Bundle args) {
		switch (type) {
		case 200:
			Log.d(LOG_TAG, "processCallback CALLBACK_MEDIA_OUTRO_START ");
			break;
		case 1:
			Log.d(LOG_TAG, "processCallback NATIVE_MEDIA_PREPARED ");
			break;
		case 4:
			Log.d(LOG_TAG, "processCallback CALLBACK_MEDIA_SEEK_COMPLETE ");
			break;
		case ZeroEditingPreviewPlayerImpl.CALLBACK_MUSIC_ANALYSIS_COMPLETE:
			onMusicAnalysisComplete();
			if (args != null) {
				Log.i(LOG_TAG, "cover_debug, going to checkPrjAndUpdateCover");
				checkPrjAndUpdateCover(args);
				// Beat times stay at their previous values when the callback carries no bundle.
				mLastBeatTimeMs = args.getLong("last_beat_time");
				Log.d(LOG_TAG, "[beatseek] lastbeattime = " + mLastBeatTimeMs);
				mLastBeatDurationMs = args.getLong("last_beat_duration");
			}
			getActivity().runOnUiThread(new SafeRunnable(mFragmentStatusImpl) {
				@Override
				public void execute() {
					Log.i(LOG_TAG, "CALLBACK_MUSIC_ANALYSIS_COMPLETE, updateListView");
					updateListView(HighlightViewManager.getVideoProject(), true);
					if (mLastBeatTimeMs >= 0) {
						// Example: last beat 31000, duration 500, start 2000 give a progress
						// maximum of 29500.
						mProgressBar.setMax((int) (mLastBeatTimeMs + mLastBeatDurationMs - mMusicStartTimeMs));
					}
				}
			});
			break;
		case 1002: // music analysis progress
			if (args != null) {
				mLastBeatTimeMs = args.getLong("last_beat_time");
				Log.d(LOG_TAG, "[beatseek] lastbeattime = " + mLastBeatTimeMs);
			}
			break;
		case 100: { // player action
			final String action = args.getString("zero_player");
			Log.d(LOG_TAG, "processCallback action = " + action);
			mUIHandler.post(new SafeRunnable(mFragmentStatusImpl) {
				@Override
				public void execute() {
					if (action != null) {
						if ("resume_play".equals(action)) {
							onStateChanged(2);
						} else if ("pause_play".equals(action)) {
							if (getActivity().getWindow() != null) {
								getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
							onStateChanged(4);
						} else if ("start_play".equals(action)) {
							onStateChanged(2);
						} else if ("stop_play".equals(action)) {
							onStateChanged(3);
						} else {
							Log.d(LOG_TAG, "  error case ..." + action);
						}
					}
				}
			});
			break;
		}
		default:
			Log.d(LOG_TAG, "processCallback  default = " + type);
			break;

		}

	}

	/**
	 * Portrait gives the cover, loading overlay and video a height of 0.5625 of the landscape
	 * screen height, a 16:9 frame; landscape uses the full height. Example: 1080 gives 607.
	 */
	private void updateVideoSize() {
		Log.d(LOG_TAG, "updateVideoSize");

		ViewGroup.LayoutParams coverLayoutParams = mCoverView.getLayoutParams();
		ViewGroup.LayoutParams mLoadingParams = mLoading.getLayoutParams();
		ViewGroup.LayoutParams mVideoViewParams = mVideoView.getLayoutParams();

		if (isPortrait) {
			int i = (int) (ZeroParams.getLandscapeScreenH(getActivity()) * 0.5625f);
			coverLayoutParams.height = i;
			mLoadingParams.height = i;
			mVideoViewParams.height = i;
		} else {
			int landscapeScreenH = ZeroParams.getLandscapeScreenH(getActivity());
			coverLayoutParams.height = landscapeScreenH;
			mLoadingParams.height = landscapeScreenH;
			mVideoViewParams.height = landscapeScreenH;
		}

		mCoverView.setLayoutParams(coverLayoutParams);
		mLoading.setLayoutParams(mLoadingParams);
		mVideoView.setLayoutParams(mVideoViewParams);

	}

	/**
	 * Enables or disables every list row and the title field together, then repaints; does nothing
	 * before the adapter exists.
	 */
	public void setEnablePickerClick(boolean flag) {
		if (mMainPageListViewAdapter != null) {
			Log.d(LOG_TAG, " setEnablePickerClick: " + flag);
			mMainPageListViewAdapter.setAllEnable(flag);
			mMainPageListViewAdapter.notifyDataSetChanged();
			if (mAddTitleTextView != null) {
				mAddTitleTextView.setEnabled(flag);
			}
		}
	}

	/**
	 * Portrait never hides the bars; landscape hides them while playing and otherwise follows the
	 * argument. Example: landscape, paused, argument false keeps the bars shown. Exceptions from
	 * the decor view are only logged.
	 */
	private void setHideNavigationBar(boolean enabled) {
		Log.d(LOG_TAG, "KKNavBar: setHideDecoration=" + enabled);
		boolean setHide = enabled;

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			setHide = false;
		}else {
			if (mHLViewManager.isPlaying()) {
				setHide = true;
			}
		}

		try {
			View v = getActivity().getWindow().getDecorView();
			v.setSystemUiVisibility(setHide ? (v.getSystemUiVisibility() | LOCAL_SYSTEM_UI_FULLSCREEN)
					: (v.getSystemUiVisibility() & ~LOCAL_SYSTEM_UI_FULLSCREEN));
		} catch (Exception ex) {
			Log.d(LOG_TAG, "setHideDecoration exception = " + ex);
		}
	}

	/**
	 * 
	 * @param mode
	 *            preset current UI mode
	 */
	public void configSystemUI(int mode) {
		// Adds the stable-layout flags on every call, then shows or hides the bars by orientation;
		// portrait also removes the system UI visibility listener.
		View v = getActivity().getWindow().getDecorView();
		v.setSystemUiVisibility(v.getSystemUiVisibility() | LOCAL_SYSTEM_UI_FLAG_STABLE_LAYOUT);

		switch (mode) {
		case Configuration.ORIENTATION_PORTRAIT:				
			
			setHideNavigationBar(false);
			
			v.setOnSystemUiVisibilityChangeListener(null);

			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			
			setHideNavigationBar(true);
			
			break;

		default:
			break;

		}
	}

	/**
	 * Sets the soft input mode to always hidden.
	 */
	private void hideVirtualKeyBoard() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

		
	/**
	 * Returns true for consumed keys: back, media stop and escape run the action-bar back action,
	 * and headset and play/pause keys act like the play button. D-pad, volume, Enter and any other
	 * key return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.d(LOG_TAG, "onKeyDown keyCode  = " + keyCode);
		switch (keyCode) {	
	        			
		case KeyEvent.KEYCODE_BACK: 
		case KeyEvent.KEYCODE_MEDIA_STOP: 
		case KeyEvent.KEYCODE_ESCAPE: {
			if (mHighlightActionBar != null) {
				mHighlightActionBar.performBackUpClick();
			}
		}
		return true;

		case KeyEvent.KEYCODE_DPAD_UP: 
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			Log.d(LOG_TAG, "KEYCODE_DPAD not handle now");                          
		}   
		break;
	    
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			// Volume keys hide the controller and show the volume panel for the current display
			// rotation.
			sendShowHideMessage(UI_ACTION_HIDE_CONTROLLER);
			if (mAudioHelper != null) {
				Display d = getActivity().getWindowManager().getDefaultDisplay();
				int rotation = d.getRotation();
				mAudioHelper.popupBottomVolumePanel(0, rotation);
			}
		}
		break;

		case KeyEvent.KEYCODE_ENTER: {
			// Enter clicks the video only while the focus view holds focus.
			if ( mFocusView != null && mFocusView.isFocused() ) {
				Log.d(LOG_TAG, "TABS onClick=true mFocusView");
				
				if ( mHighLightView != null ) {
					mHighLightView.performClick();
				}
			}
		}  
		break;
	            
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE: {
			// Media keys mirror the play/pause button, only with content and no loading.
			if (!isNoSelectContentOrWaitingContent() && !LoadingProgress.isShowing()) {
				if ( mHLViewManager != null && mHLViewManager.isPlaying() ) {              
					togglePlayPauseState(true, false);
				} else if (mPlayPauseToggleBtn != null) {
					mPlayPauseToggleBtn.performClick();
				}
			}
		}
		return true;
		
		default: { 
			break ;
		}
		}

		return false;
	}

	/**
	 * Losing focus shows and locks the controller; regaining it in landscape hides and unlocks it.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, "onWindowFocusChanged=" + hasFocus);

		if (hasFocus == false) {
			sendShowHideMessage(UI_ACTION_SHOW_AND_LOCK_CONTROLLER);
		}else if(mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE){			
			sendShowHideMessage(UI_ACITON_HIDE_AND_UNLOCK_CONTROLLER);
		}
	}
	
	/**
	 * false raises the blocking overlay and sets the block flag; true removes it, dismisses
	 * loading and shows the play icon when the broadcast mask is not visible. Pickers follow the
	 * same value.
	 */
	private void enableTouchOnVideoView(boolean b) {
		Log.d(LOG_TAG, "enableTouchOnVideoView = " + b);
		int visibility = View.VISIBLE;

		if (b) {
			visibility = View.GONE;
			mBlockVideoViewFlag = false;
			LoadingProgress.dismiss();
			if (mPlayIconMask != null && mBraodcastIconMask != null && mBraodcastIconMask.getVisibility() != View.VISIBLE)
				mPlayIconMask.setVisibility(View.VISIBLE);
		} else {
			mBlockVideoViewFlag = true;
		}
		
		if (mBlockVideoViewp != null)
			mBlockVideoViewp.setVisibility(visibility);

		setEnablePickerClick(b);
	}

	/**
	 * Returns true while touch is blocked; handlers return early in that case.
	 */
	private boolean isEnableTouchOnVideoView() {
		if (!mBlockVideoViewFlag)
			Log.d(LOG_TAG, "isEnableTouchOnVideoView = false");
		return mBlockVideoViewFlag;
	}

	/**
	 * Sets every options item except menu_broadcast to the negation of disable.
	 */
	private void disableSaveMenu(boolean disable) {
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem menuItem = mMenu.getItem(i);
				int id = menuItem.getItemId();
				if (id == R.id.menu_save) {
					menuItem.setEnabled(!disable);
				} else if (id == R.id.menu_broadcast) {

				} else {
					menuItem.setEnabled(!disable);
				}
			}
		}
	}

	/**
	 * From gallery, back finishes the activity; otherwise back opens the quit dialog, and the
	 * title becomes the create-new-remix text when the intent has a collaborate_event extra. If
	 * reading the input throws, catch returns but finally still runs with isFromGallery false, so
	 * the non-gallery setup is applied.
	 */
	private void updateActionBar() {
		boolean isFromGallery = false;

		String title = null;

		try {
			String from = FragmentInput.getCurrent().getFromApp();
			isFromGallery = "gallery".equals(from);
			Log.d(LOG_TAG, "configureActionBar, isFrom = " + from);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "configureActionBar, exception = " + ex);
			return;
		} finally {
			if (isFromGallery) {
				title = mPackageContext.getResources().getString(R.string.vh_actionbar_title);
				mActionBarBackupOnClickListener = new HighlightActionBarExt.ActionBarBackupOnClickListener() {

					@Override
					public void onClick() {
						Activity activity = getActivity();
						if (activity != null) {
							activity.finish();
						}
					}
				};
			} else {
				if(getActivity().getIntent().hasExtra("collaborate_event")){ //create new remix
					title = mPackageContext.getResources().getString(R.string.vh_actionbar_title_create_new_remix);	
				}else{
					title = mPackageContext.getResources().getString(R.string.vh_actionbar_title);
				}
				
				mActionBarBackupOnClickListener = new HighlightActionBarExt.ActionBarBackupOnClickListener() {

					@Override
					public void onClick() {
						QuitEditDialog.show(getActivity(), mExitEditDialogPostiveListener,
								mExitEditDialogNegativeListener, mExitEditDialogCancelListener);
					}
				};
			}
			// Places the done button and save text on the action bar, then sets the title and back
			// listener.
			mHighlightActionBar.setRightView(VIEW_TAG_END, this.mActionBarDoneBtn);
			mHighlightActionBar.setRightView(VIEW_TAG_RIGHT, this.mActionBarSaveText);
			mHighlightActionBar.updateTitleText(title);
			mHighlightActionBar.setBackUpOnClickListener(mActionBarBackupOnClickListener);
		}

	}

	private SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler());

	/**
	 * Keeps mMute in step with the music volume: reaching 0 mutes and leaving 0 unmutes, each
	 * applied through onStateChanged(101). Other settings URIs, and changes that leave the state
	 * as it is, do nothing.
	 */
	public class SettingsContentObserver extends ContentObserver {

		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (uri != null) {
				if (uri.toString().contains("volume_music")) {
					AudioManager mAudio = (AudioManager) mPackageContext
							.getSystemService(Context.AUDIO_SERVICE);
					if (mAudio != null) {
						int iCurrent = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
						Log.d(LOG_TAG, "onChange volume=" + iCurrent + ", mMute=" + mMute);
						if (!mMute && iCurrent == 0) {
							mMute = true;
							onStateChanged(101);
						} else if (mMute && iCurrent != 0) {
							mMute = false;
							onStateChanged(101);
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the shown error toast, if any, before another message.
	 */
	private void cleanErrorToast() {

		if (mErrorToast != null) {
			mErrorToast.cancel();
		}
		mErrorToast = null;
	}

	/**
	 * Receives player events; view work is posted to mHandler or the UI thread, while some fields
	 * are written directly in the callback.
	 */
	ZeroEditingPreviewPlayerListenerV2 mPreviewPlayerListener = new ZeroEditingPreviewPlayerListenerV2() {

		@Override
		public void onError(final int errorCode) {
			// Known codes map to specific messages with generalFail false; any other code gives
			// the general failure message.
			Log.d(LOG_TAG, "onError = " + errorCode);
			boolean generalFail = true;

			String internalErrorMessage = null;
			switch (errorCode) {

			case 13:
				internalErrorMessage = mPackageContext.getString(R.string.no_content_available);
				generalFail = false;
				break;

			case 610:
			case 611:
				internalErrorMessage = mPackageContext.getString(R.string.source_media_is_missing);
				generalFail = false;
				break;

			case 620:
				internalErrorMessage = mPackageContext.getString(R.string.bad_media);
				generalFail = false;
				break;

			case 631:
				internalErrorMessage = mPackageContext.getString(R.string.play_failure_hwresource);
				generalFail = false;
				break;

			default:
				internalErrorMessage = mPackageContext.getString(R.string.general_failure);
				generalFail = true;
				break;
			}

			final String errorMsg = internalErrorMessage;
			final boolean isErrorFail = generalFail;

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					cleanErrorToast();

					// Only a resumed page reacts. After the error state it picks the mask, in
					// order: awaited clips, empty event feed, general failure with its message,
					// nothing selected, bad media (also a short toast), or a plain stop without
					// mask.
					if (getActivity() != null && isResumed()) {

						enableHighlightView(false, true);
						onStateChanged(5);

						boolean noFeedItem = HighlightViewManager.getVideoProject() != null
								&& HighlightViewManager.getVideoProject().getEventFeed() != null
								&& HighlightViewManager.getVideoProject().getEventFeed().getItems().isEmpty() ? true
								: false;

						if (isCEWaitingContent()) {
							Log.w(LOG_TAG, "onError, isCEWaitingContent");
							toggleReloadPlayStopState(false, false, true, false, false);
						} else if (noFeedItem) {
							Log.w(LOG_TAG, "noFeedItem");
							setEnablePickerClick(false);
							String message = MainPageFragment.this.mPackageContext.getResources()
									.getString(R.string.no_content_available)
									.toUpperCase(Locale.getDefault());

							toggleReloadPlayStopState(false, false, true, false, false, message);
						} else if (isErrorFail) {
							Log.w(LOG_TAG, "onError, generalFail");
							setEnablePickerClick(false);			
							toggleReloadPlayStopState(false, false, true, false, false, errorMsg);
						} else if (isNoSelectContent()) {
							Log.w(LOG_TAG, "onError, no selected content");
							updateListView(HighlightViewManager.getVideoProject(), false);
							toggleReloadPlayStopState(false, false, true, false, false);
						} else if (errorCode == 620) {
							Log.w(LOG_TAG, "onError, Show warning toast: " + errorMsg);
							setEnablePickerClick(false);
							mErrorToast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT);
							mErrorToast.show();

							String promptText = MainPageFragment.this.mPackageContext.getResources()
									.getString(R.string.bad_media).toUpperCase(Locale.getDefault());
							toggleReloadPlayStopState(false, false, true, false, false, promptText);

						} else {
							Log.w(LOG_TAG, "onError, shit");
							toggleReloadPlayStopState(false, false, false, false, false);
						}					

					} else {
						Log.w(LOG_TAG, " Internal warning : " + errorMsg);
					}
				}
			});
		}

		@Override
		public void onSetAspectRatio(int aspectRatio) {
		}

		@Override
		public void onProgress(final long position) {
			// Converts the position to the music timeline and drops events not ahead of the
			// playhead that are at or before 0 or within 1 s behind. Example: playhead 5000: 4500
			// is dropped, 3500 (1.5 s back) accepted, 6000 accepted, −100 dropped.
			final long timeWithOffsetMs = position - mMusicStartTimeMs;
			if (timeWithOffsetMs <= mCurrentPlayheadPosMs
					&& (timeWithOffsetMs <= 0 || Math.abs(timeWithOffsetMs - mCurrentPlayheadPosMs) <= 1 * 1000)) {
				Log.i(LOG_TAG, "Drop onProgress event timeWithOffsetMs = " + timeWithOffsetMs
						+ ", mCurrentPlayheadPosMs = " + mCurrentPlayheadPosMs);
				return;
			}
			mHandler.post(new SafeRunnable(mFragmentStatusImpl) {
				@Override
				public void execute() {
					mCurrentPlayheadPosMs = timeWithOffsetMs;					
					// The playhead always updates, but the bar moves only while playing.
					if(mHLViewManager != null && mHLViewManager.isPlaying()){						
						if (mProgressBar != null) {
							mProgressBar.setProgress((int) mCurrentPlayheadPosMs);
						}
					}else if(mHLViewManager != null){
						LOG.log(Level.INFO, "Drop onProgress event due to " + mHLViewManager.getPreviewState());
					}

					// The first progress after resume also dismisses MainLoading.
					if (MainLoading.isShowing()) {
						MainLoading.dismiss();
					}
				}
			});
		}

		@Override
		public void onMusicTime(long musicStartMs, long musicEndMs) {
			// Sets the music offset; the last beat is reset to the start, so the page's seek limit
			// is 0 until analysis reports beats.
			Log.d(LOG_TAG, "[kyletrim] onMusicTime: musicStartMs = " + musicStartMs
					+ " musicEndMs = " + musicEndMs);
			mMusicStartTimeMs = musicStartMs;
			mLastBeatTimeMs = musicStartMs;
		}

		@Override
		public void onStop() {
			// Marks play-to-end for the next stop state and fades the cover in.
			Log.d(LOG_TAG, "onStop");
			mHandler.post(new SafeRunnable(mFragmentStatusImpl) {
				@Override
				public void execute() {
					isPlayToEnd = true;
					enableHighlightView(false, true);										
				}
			});
		}

		@Override
		public void onLoad() {
			// After a load it applies mute if resumed, then on the main thread syncs the title,
			// dismisses loading unless save or share is pending, applies state 1 and refreshes the
			// list. With content ready it autostarts or shows the stopped state, otherwise the
			// mask; progress resets against the project duration. A pending export starts last.
			Log.d(LOG_TAG, "onLoad");
			ZeroPerformance.getGlobal().addTimeStamp("ApiService.previewPlayer.prepare.start");

			if (isResumed()) {
				onStateChanged(101);
			}

			mHandler.post(new SafeRunnable(mFragmentStatusImpl) {
				@Override
				public void execute() {
					final String titleinProject = mHLViewManager.getTitle();
					// keep the project title and the title input in sync
					CharSequence editTextTitle = mAddTitleTextView.getText();
					// An empty project title takes the typed title; otherwise a nonempty project
					// title overwrites the field.
					if (TextUtils.isEmpty(titleinProject) && !TextUtils.isEmpty(editTextTitle)) {
						Log.d(LOG_TAG, "in MainPage, onload setTitle from mAddTitleTextView: "
								+ editTextTitle);
						mHLViewManager.setTitle(editTextTitle.toString());
					} else if (mAddTitleTextView != null && !TextUtils.isEmpty(titleinProject)) {
						Log.d(LOG_TAG, "in MainPage, onload setTitle : " + titleinProject);
						mAddTitleTextView.setText(titleinProject);
					}
					
					if(!toLeaveForExport && !toLeaveForShare){
						LoadingProgress.dismiss();
						MainLoading.dismiss();
					}
					onStateChanged(1);

					updateListView(HighlightViewManager.getVideoProject(), false);
				}
			});

			Log.d(LOG_TAG, "mAutoStartPreview = " + mAutoStartPreview);

			VideoEditorProject project = HighlightViewManager.getVideoProject();
			if (project != null) {
				if (isContentReady()) {
					if (mAutoStartPreview && isResumed()) {
						mHLViewManager.startPreviewThread();
					} else {
						onStateChanged(3);
						if (mPlayIconMask != null) {
							mPlayIconMask.setVisibility(View.VISIBLE);
						}
						setPlaybackMenuEnabled(true, true, !mShareSavePressed);
					}
					// Autostart is used once per load.
					mAutoStartPreview = false;
				} else {
					toggleReloadPlayStopState(false, false, isNoSelectContentOrWaitingContent(), false, false);
				}

				mCurrentPlayheadPosMs = 0;
				if (mProgressBar != null) {
					// The project duration is the maximum until music analysis sets the beat-based
					// one.
					mProgressBar.setMax((int) project.getProjectDuration());
					mProgressBar.setProgress(0);
				}
			} else {
				Log.d(LOG_TAG, "onLoad but project still null");
			}
			Log.d(LOG_TAG, "ExportZero, onLoad toLeaveForExport = " + toLeaveForExport);
			Log.d(LOG_TAG, "ExportZero, onLoad toLeaveForShare = " + toLeaveForShare);
			if (toLeaveForExport) {
				readyToExport();
			}
			
		}

		@Override
		public void onDurationFinished() {
		}

		@Override
		public int onCallback(int type, Bundle args) {
			// Every callback is passed to processCallback and answered with 0.
			processCallback(type, args);

			return 0;
		}

		@Override
		public void onStart() {
			// Prints and resets timing. When resumed: ready content reveals the video and plays; a
			// reserved resume reloads if unloaded or plays; otherwise it stops. When not resumed
			// it stops.
			Log.d(LOG_TAG, "onStart");

			ZeroPerformance.getGlobal().addTimeStamp("ApiService.previewPlayer.prepare.end");
			ZeroPerformance.getGlobal().printTime();
			ZeroPerformance.resetGlobal();

			if (isResumed()) {
				getActivity().runOnUiThread(new SafeRunnable(mFragmentStatusImpl) {
					@Override
					public void execute() {
						if (isContentReady()) {
							LOG.log(Level.INFO, "onStart: cahnge to PLAYING_STATE");
							enableHighlightView(true, true);
							onStateChanged(2);
						} else if (mReserveResumePlay) {
							mReserveResumePlay = false;
							LOG.log(Level.INFO, "Reload project for restarting play");
							if (!mHLViewManager.isProjectLoaded()) {
								togglePlayPauseState(true, true);
								toggleReloadPlayStopState(true, true, false, true, false);
							} else {
								LOG.log(Level.INFO, "onStart: cahnge to PLAYING_STATE");
								enableHighlightView(true, true);
								onStateChanged(2);
							}
						} else {
							LOG.log(Level.INFO, "onStart: cahnge to STOP_STATE");
							enableHighlightView(false, false);					
							onStateChanged(3);
						}
					}
				});
			} else {
				Log.i(LOG_TAG, "StopPreview in OnStart due to onPause");
				getActivity().runOnUiThread(new SafeRunnable(mFragmentStatusImpl) {
					@Override
					public void execute() {
						enableHighlightView(false, true);
						onStateChanged(3);
					}
				});
			}
		}

	};

	/**
	 * Positive button of the quit dialog dismisses it and finishes the activity; the negative
	 * button and cancel only dismiss.
	 */
	private DialogInterface.OnClickListener mExitEditDialogPostiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			QuitEditDialog.dismiss();
			Activity activity = getActivity();
			if (activity != null)
				activity.finish();
		}
	};
	
	private DialogInterface.OnClickListener mExitEditDialogNegativeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			QuitEditDialog.dismiss();
		}
	};
	
	private DialogInterface.OnCancelListener mExitEditDialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			QuitEditDialog.dismiss();
		}
	};
	
	/**
	 * Rebuilt by updateActionBar on each resume and cleared in onPauseRoutine.
	 */
	private HighlightActionBarExt.ActionBarBackupOnClickListener mActionBarBackupOnClickListener = null;
	private HighlightActionBarExt mHighlightActionBar;
	private AudioHelper mAudioHelper = null;
	
	/**
	 * Surface size changes re-apply the current orientation to the player through the manager.
	 */
	private HighlightViewManager.UpdateUILayoutListner mUpdateUILayoutListner = new HighlightViewManager.UpdateUILayoutListner() {
				
		@Override
		public void onUpdatePickerLayout() {
			Log.d(LOG_TAG, "mUpdateUILayoutListner onUpdatePickerLayout");
		}	

		@Override
		public void onSurfaceTextureSizeChanged() {
			if(mHLViewManager != null){
				mHLViewManager.onDisplayOrientationChanged(getPackageContext(), mCurrentOrientation);
			}	
		}
	};

	private AudioManager mAudioManager = null;
	/**
	 * Orientation last applied in onCreateView or onConfigurationChanged; onClick,
	 * onWindowFocusChanged and the surface listener read it.
	 */
	private int mCurrentOrientation = 0;	

	/**
	 * Transient or permanent focus loss abandons focus and pauses a playing preview; other focus
	 * changes are ignored.
	 */
	AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.i(LOG_TAG, "onAudioFocusChange = "+focusChange);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				abandonAudioFocus();
				if(mHLViewManager != null && mHLViewManager.isPlaying()) {
					togglePlayPauseState(true, false);	
				}				
			}
		}
	};
	
	/**
	 * Set true after any request, granted or not, and false after abandoning, so requests and
	 * abandons alternate.
	 */
	private boolean mHasAudeoFocus = false;
			
	/**
	 * Requests full focus on the music stream, at most once until abandonAudioFocus.
	 */
	private void requestAudioFocus() {		
		if (!mHasAudeoFocus && mAudioManager != null ) {
			Log.i(LOG_TAG, "Request audio focus");
			int ret = 0;
			ret = mAudioManager.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			if(ret!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				Log.i(LOG_TAG, "request audio focus fail. "+ret);
			}

			mHasAudeoFocus = true;
		}		
	}
	
	private void abandonAudioFocus() {
		if (mHasAudeoFocus && mAudioManager != null ) {
			Log.i(LOG_TAG, "Abandon audio focus");
			int ret = 0;
			ret = mAudioManager.abandonAudioFocus(mAfChangeListener);
			
			if(ret!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				Log.i(LOG_TAG, "abandon audio focus fail. "+ret);
			}
			mHasAudeoFocus = false;
		}
	  }
	
	/**
	 * Background task started from updateListView; its result needs at least two entries, one of
	 * the first two non-empty, and is repainted only while resumed.
	 */
	private final class QueryMusicInfo extends QueryMusicInfoTask{
		
		public QueryMusicInfo(VideoEditorProject project, Context context) {
			super(project, context);		
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			
	        if (mMainPageListViewAdapter != null && result != null && result.length > 1) {
	            // result[0] is the music title, result[1] the artist
	            if(!TextUtils.isEmpty(result[0]) || !TextUtils.isEmpty(result[1])) {
	            	mMainPageListViewAdapter.setMusicTitle(result[0]);
	            	mMainPageListViewAdapter.setMusicArtist(result[1]);
	            	if (isResumed())
	            		mMainPageListViewAdapter.notifyDataSetChanged();
	            }
	        }
		}
	}
		
}
