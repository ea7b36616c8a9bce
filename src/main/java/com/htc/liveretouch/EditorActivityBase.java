package com.htc.liveretouch;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A base activity class for editors
 */
public abstract class EditorActivityBase extends Activity {

	// Result code
	private static final Integer RESULT_BACK = 3;

	// Private final class
	/**
	 * Handler for messages to main thread
	 */
	private static final class MainHandler extends Handler {

		// Private members
		private EditorActivityBase m_Activity; // This can be null
		/**
		 * The tag is copied here so the release log below can still use it after m_Activity has
		 * been set to null.
		 */
		private final String m_ActivityTag;

		// Constructor
		public MainHandler(EditorActivityBase activity) {
			// Holds the activity until release() is called from onDestroy(). Messages delivered
			// after that are dropped, not passed to a destroyed activity.
			m_Activity = activity;
			m_ActivityTag = activity.TAG;
		}

		// Handler method
		@Override
		public void handleMessage(Message msg) {

			// Handle message
			if (m_Activity == null) {
				// This is reached only after release(). Messages already queued at that time are
				// still delivered, but they end here.
				Log.e(m_ActivityTag, "Handler has been released, drop message " + msg.what);
			} else {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.v(m_ActivityTag, "Handle message " + msg.what + " - Start");
				}
				m_Activity.handleMessage(msg);
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.v(m_ActivityTag, "Handle message " + msg.what + " - End");
				}
			}
		}

		// Release
		public void release() {
			m_Activity = null;
		}
	}

	// Private members
	private ActionBarExt m_ActionBar;
	private ActionBarContainer m_ActionBarContainer;
	private ActionBarText m_ActionBarText;
	private ActionBarItemView m_ActionBarItemDone;
	private int m_CategoryColor;
	private ViewGroup m_EditorUIContainer;
	private View m_EditorUIRootContainer;
	private EngineBase m_Engine;
	private boolean m_IsInstanceStateSaved;
	private ViewGroup m_FullScreenObjectContainer;
	private ImageView m_FullScreenPreviewImageView;
	private List<Path> m_InputFilePaths;
	private List<String> m_InputFileStringPaths;
	private boolean m_IsInputPaths;
	private ZoePackage m_InputZoePackage;
	private List<Path> m_MustHaveFilePaths;
	private int m_MustHaveIndexInPackage;
	private HtcProgressDialog m_ProcessingDialog;
	private String m_ProcessingDialogMessage;

	private MainHandler m_Handler;
	private boolean m_IsThemeChanged = false;
	HtcCommonUtil.ThemeChangeObserver m_ThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
		@Override
		public void onThemeChange(int changeType) {
			Log.v(TAG, "onThemeChange() - type = " + changeType);
			// Only change types 0 and 1 set the flag. These are the same two types registered in
			// onCreate().
			if(changeType==0 || changeType == 1) {
				Log.v(TAG, "onThemeChange() - theme changed");
				// The flag is consumed in onResume(), which recreates the activity.
				m_IsThemeChanged = true;
			}
		}
	};

	// Private constants
	private final EngineBase.Callback m_EngineCallback = new EngineBase.Callback() {

		// Public method
		@Override
		public void onFinalResultSaved(EngineBase engine, boolean isSuccess, String filePath, Uri contentUri) {

			// Handle state change notification
			if (m_Engine == engine) {
				// Callbacks from any engine other than the current one are ignored. After
				// onDestroy() sets m_Engine to null, every late callback is ignored too.
				EditorActivityBase.this.onFinalResultSaved(isSuccess, filePath, contentUri);
			}
		}

		@Override
		public void onStateChanged(EngineBase engine, EngineState prevState, EngineState newState) {

			// Handle state change notification
			if (m_Engine == engine) {
				EditorActivityBase.this.onEngineStateChanged(prevState, newState);
			}
		}
	};
	private final DialogInterface.OnKeyListener m_ProcessingDialogKeyListener = new DialogInterface.OnKeyListener() {

		// Public method
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Every key is consumed, including Back. Together with
			// setCanceledOnTouchOutside(false), the dialog stays up until closeProcessingDialog().
			return true; // Turn off key event handling
		}
	};

	// Protected constants
	protected final String TAG = this.getClass().getSimpleName();

	// Protected methods

	/**
	 * Close processing dialog
	 */
	protected final void closeProcessingDialog() {

		// Close processing dialog
		if (m_ProcessingDialog != null) {
			// Clearing the field keeps null meaning "no dialog shown". onSaveInstanceState() and
			// showProcessingDialog() rely on that.
			m_ProcessingDialog.dismiss();
			m_ProcessingDialog = null;
		}
	}

	/**
	 * To get category color of this editor
	 * 
	 * @return Category color
	 */
	public final int getCategoryColor() {
		return m_CategoryColor;
	}

	/**
	 * Get container of basic editor UI
	 * 
	 * @return Container of basic editor UI
	 */
	protected final ViewGroup getEditorUIContainer() {
		return m_EditorUIContainer;
	}

	/**
	 * Get related engine
	 * 
	 * @return Engine
	 */
	public final EngineBase getEngine() {
		return m_Engine;
	}

	/**
	 * Get done button view
	 *
	 * @return view
	 */
	protected final View getDoneButtonView() {
		return m_ActionBarItemDone;
	}

	/**
	 * Get container of full-screen UI
	 * 
	 * @return Container of full-screen UI
	 */
	protected final ViewGroup getFullScreenObjectContainer() {
		return m_FullScreenObjectContainer;
	}

	/**
	 * Get full-screen ImageView
	 * 
	 * @return Full-screen ImageView
	 */
	protected final ImageView getFullScreenPreviewImageView() {
		return m_FullScreenPreviewImageView;
	}

	/**
	 * Get input path string list
	 * 
	 * @return List of string input path
	 */
	protected final List<String> getInputFileStringPaths() {
		return m_InputFileStringPaths;
	}

	/**
	 * Get input path list
	 * 
	 * @return List of input path
	 */
	protected final List<Path> getInputFilePaths() {
		return m_InputFilePaths;
	}

	/**
	 * Get input ZOE package
	 * 
	 * @return ZOE package
	 */
	protected final ZoePackage getInputZoePackage() {
		return m_InputZoePackage;
	}

	/**
	 * Get input type flag (the input type is path list)
	 * 
	 * @return Input type flag
	 */
	protected final boolean getIsInputPaths() {
		return m_IsInputPaths;
	}

	/**
	 * Get must-have file path list
	 * 
	 * @return List of must-have file path
	 */
	protected final List<Path> getMustHaveFilePaths() {
		return m_MustHaveFilePaths;
	}

	/**
	 * Get must-have index in input ZOE package
	 * 
	 * @return Must-have index in input ZOE package
	 */
	protected final int getMustHaveIndexInPackage() {
		return m_MustHaveIndexInPackage;
	}

	/**
	 * Get the theme overlay color for Retouch engines
	 *
	 * @param context Activity
	 * @return theme overlay color for Retouch engines
	 */
	public static int getThemeOverlayColor(Context context) {
		int color;
		color = HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_category_color);
		return color;
	}

	/**
	 * Handle message in main thread
	 * 
	 * @param msg
	 *            Message to be handled
	 */
	protected void handleMessage(Message msg) {
		return;
	}

	/**
	 * Indicate whether the editor UI is visible or invisible.
	 * 
	 * @return true means UI is visible
	 */
	protected final boolean isEditorUIVisible() {
		// Returns false before onInitializeUI() has found the container.
		return m_EditorUIContainer != null && m_EditorUIContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onBackPressed() {

		// Cancel editing
		EditorActivityBase.this.onCancelClick();
	}

	/**
	 * Handle user's cancelling edit
	 */
	protected void onCancelClick() {

		// Check engine state
		if (m_Engine != null && m_Engine.getState() != EngineState.NEW && m_Engine.getState() != EngineState.READY) {
			Log.w(TAG, "onCancelClick() - Current engine state is " + m_Engine.getState() + ", cannot cancel");
		} else {

			// Back to previous activity
			EditorActivityBase.this.setResult(RESULT_BACK);
			EditorActivityBase.this.finish();
		}
	}

	/**
	 * Called when configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// update resource
		Log.v(TAG, "onConfigurationChanged() - update common resouce configuration");
		HtcCommonUtil.updateCommonResConfiguration(this);
	}

	/**
	 * Called when activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Base method
		super.onCreate(savedInstanceState);

		// Register theme change listener
		HtcCommonUtil.registerThemeChangeObserver(this, 0, m_ThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this, 1, m_ThemeChangeObserver);

		// Set full screen visibility detector
		View decorView = getWindow().getDecorView();
		// 0xf00 is ORed into the current flags, so flags that are already set stay set.
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0xf00);
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			// Handler method
			public void onSystemUiVisibilityChange(int visibility) {

				// Editor UI follows the navigation bar visibility
				boolean isEditorUIVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
				setEditorUIVisibility(isEditorUIVisible);
			}
		});

		// Check if the activity is started from existing state or not
		int savedEngineId = 0;
		// Saved state is used only when "is_editing" is true. onSaveInstanceState() always writes
		// it.
		boolean isInputHistory = (savedInstanceState != null && savedInstanceState.getBoolean("is_editing"));
		if (isInputHistory) {

			// Check process ID
			int savedProcessId = savedInstanceState.getInt("process_id", -1);
			// A saved engine ID is used only if this same process wrote the bundle. After a
			// process restart, the saved state is dropped and a new engine is created.
			if (savedProcessId == android.os.Process.myPid()) {

				// Get engine ID
				savedEngineId = savedInstanceState.getInt("engine_id", -1);
				// The default -1 fails this check, so no restore is attempted when the ID is
				// missing.
				if (savedEngineId > 0) {
					Log.v(TAG, "onCreate() - Engine ID is " + savedEngineId);
				} else {
					Log.e(TAG, "onCreate() - No engine ID in editing state");
				}
			} else {
				Log.w(TAG, "onCreate() - Different process ID, ignore saved states");
				savedEngineId = 0;
				// Nulling the bundle also makes onInitializeUI() ignore the saved editor
				// visibility.
				savedInstanceState = null;
				isInputHistory = false;
			}
		}

		// Create handelr
		m_Handler = new MainHandler(this);

		// Create engine
		boolean isNewEngine = false;
		if (savedEngineId > 0) {
			Log.w(TAG, "onCreate() - Restore engine");
			m_Engine = EngineBase.getEngine(savedEngineId);
			if (m_Engine == null) {
				Log.e(TAG, "onCreate() - Fail to restore engine, ignore saved states");
				savedInstanceState = null;
				isInputHistory = false;
			} else {
				// A restored engine is pointed at this new activity instance.
				m_Engine.notifyEditorActivityChanged(this);
			}
		}
		if (isInputHistory) {

			// Show message dialog
			String processingDialogMessage = savedInstanceState.getString("processing_dialog_message", null);
			if (processingDialogMessage != null) {
				// onSaveInstanceState() closed the dialog and kept only its message, so the dialog
				// is shown again here.
				showProcessingDialog(processingDialogMessage);
			}
		}
		if (m_Engine == null) {
			Log.w(TAG, "onCreate() - Create engine");
			m_Engine = createEngine();
			if (m_Engine == null) {
				// Subclasses must return a non-null engine from createEngine().
				throw new IllegalStateException("No engine created");
			}
			isNewEngine = true;
			Log.w(TAG, "onCreate() - Engine ID is " + m_Engine.getId());
		}

		// Parse inputs
		onParseIntent(this.getIntent());

		// Initialize theme
		HtcCommonUtil.initTheme(EditorActivityBase.this, 3);

		// Initialize UI
		onInitializeUI(savedInstanceState);

		// Initialize engine
		if (isNewEngine) {
			// Only a new engine is initialized. The work is posted so that it runs after
			// onCreate() returns and the UI exists. A restored engine is not initialized again.
			if (!m_Handler.post(new Runnable() {
				public void run() {
					onInitializeEngine();
				}
			})) {
				Log.e(TAG, "onCreate() - Fail to post Runnable for engine initialization");
			}
		}

		// Set engine callback
		m_Engine.setCallback(m_EngineCallback);

		// Update UI via engine state change handling after states restored
		if (isInputHistory) {

			// Get engine state
			String engineStateString = savedInstanceState.getString("engine_state", null);
			EngineState engineState = null;
			if (engineStateString != null) {
				try {
					// An unknown name throws. The error is logged and the state stays null, so no
					// UI replay happens.
					engineState = Enum.valueOf(EngineState.class, engineStateString);
				} catch (Throwable ex) {
					Log.e(TAG, "onCreate() - Error occurs", ex);
				}
			}

			// Update UI
			if (engineState != null && engineState != m_Engine.getState()) {
				onEngineStateChanged(engineState, m_Engine.getState());
			}
		}
	}

	/**
	 * Called when activity is destroyed
	 */
	@Override
	protected void onDestroy() {

		// Release UI
		closeProcessingDialog();

		// Release engine
		if (m_Engine != null) {
			Log.w(TAG, "onDestroy() - Release engine");
			// An engine whose ID was saved for restore stays for the next instance. The callback
			// and the activity link are cleared either way.
			if (!m_IsInstanceStateSaved)
				m_Engine.release();
			m_Engine.setCallback(null);
			m_Engine.notifyEditorActivityChanged(null);
			// Once this is null, later engine callbacks fail the identity check in
			// m_EngineCallback.
			m_Engine = null;
		}

		// Release handler
		if (m_Handler != null) {
			Log.w(TAG, "onDestroy() - Release handler");
			// After this, sendMessage() returns false, and messages still queued are dropped by
			// MainHandler.
			m_Handler.release();
			m_Handler = null;
		}

		// Base method
		super.onDestroy();

		// Unregister theme change listener
		HtcCommonUtil.unregisterThemeChangeObserver(0, m_ThemeChangeObserver);
		// Unregisters the same two change types registered in onCreate().
		HtcCommonUtil.unregisterThemeChangeObserver(1, m_ThemeChangeObserver);
	}

	/**
	 * Handle user's clicking done button
	 */
	protected void onDoneClick() {

		// Check engine state
		if (m_Engine == null) {
			Log.e(TAG, "onDoneClick() - No engine");
		} else if (m_Engine.getState() != EngineState.READY) {
			// Final processing starts only from READY.
			Log.e(TAG, "onDoneClick() - Current engine state is " + m_Engine.getState());
		} else {

			// Process this final result
			m_Engine.processFinalResult();
		}
	}

	/**
	 * Handle engine state change
	 * 
	 * @param prevState
	 *            Previous state
	 * @param newState
	 *            New state
	 */
	protected void onEngineStateChanged(EngineState prevState, EngineState newState) {
		Log.v(TAG, "onEngineStateChanged() - " + prevState + " -> " + newState);

		// Handle engine state
		switch (newState) {

		case READY:
			// States with no case here cause no UI change.
			closeProcessingDialog();
			break;

		case PROCESSING_PREVIEW:
		case PROCESSING_FINAL_RESULT:
			showProcessingDialog();
			break;

		case ERROR:
			if (m_Engine != null) {
				Log.e(TAG, "onEngineStateChanged() - Engine error, error code : " + m_Engine.getErrorCode());
			} else {
				Log.e(TAG, "onEngineStateChanged() - Engine error, but no engine instance");
			}
			// An engine error leaves with RESULT_BACK, the same result as a cancel.
			EditorActivityBase.this.setResult(RESULT_BACK);
			EditorActivityBase.this.finish();
			break;
		}
	}

	/**
	 * Handle final result saving
	 * 
	 * @param isSuccess
	 *            Task result
	 * @param filePath
	 *            Final result file full path
	 * @param contentUri
	 *            Final result content URI
	 */
	protected void onFinalResultSaved(boolean isSuccess, String filePath, Uri contentUri) {
		Log.v(TAG, "onFinalResultSaved() - Success : " + isSuccess);
		Log.v(TAG, "onFinalResultSaved() - File path : " + filePath);
		Log.v(TAG, "onFinalResultSaved() - Content URI : " + contentUri);

		// Close processing dialog
		closeProcessingDialog();

		// Back to previous activity
		String uriString = (contentUri != null ? contentUri.toString() : null);
		// Intent(String) uses its argument as the action, so the content URI travels as the action
		// string. It is null when there is no URI. RESULT_OK is set whatever the value of
		// isSuccess.
		Intent intent = new Intent(uriString);
		intent.putExtra("fileName", filePath);
		EditorActivityBase.this.setResult(Activity.RESULT_OK, intent);
		EditorActivityBase.this.finish();
	}

	/**
	 * Called after engine creation to initialize the engine.
	 */
	protected void onInitializeEngine() {

		// Initialize engine
		if (m_Engine != null) {
			// The dialog shown here is closed when the engine reports READY through
			// onEngineStateChanged().
			showProcessingDialog();
			Log.w(TAG, "onInitializeEngine() - Initialize engine");
			m_Engine.initialize();
		}
	}

	/**
	 * Initialize UI
	 */
	protected void onInitializeUI(Bundle savedInstanceState) {

		// Set content view
		setContentView(R.layout.main_liveretouch_editor);

		// Build action bar and related UI
		m_ActionBar = new ActionBarExt(EditorActivityBase.this, getActionBar());
		// If the container is null, there is no back button and no done button.
		// getDoneButtonView() then returns null, and setActionBarProcessingVisibility() does
		// nothing.
		m_ActionBarContainer = m_ActionBar.getCustomContainer();
		if (m_ActionBarContainer != null) {

			// Add back UI
			m_ActionBarContainer.setBackUpEnabled(true);
			m_ActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			// Add done UI
			m_ActionBarItemDone = new ActionBarItemView(EditorActivityBase.this);
			m_ActionBarItemDone.setIcon(R.drawable.icon_btn_done_dark);
			m_ActionBarItemDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDoneClick();
				}
			});
			m_ActionBarContainer.addEndView(m_ActionBarItemDone);
		} else {
			Log.e(TAG, "onInitializeUI() - m_AtionBar.getCustomContainer() returns null");
		}
		int currentOrientation = this.getResources().getConfiguration().orientation;
		// All three listed orientations give 1. The value -1 is passed only for any other
		// orientation value.
		int defaultAlpha = -1;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_LANDSCAPE:
			defaultAlpha = 1;
			break;
		}

		Drawable actionBarBackground = ActionBarUtil.getActionBarBackground(this, defaultAlpha);
		m_ActionBar.setBackgroundDrawable(actionBarBackground);

		// Setup other UI
		m_FullScreenObjectContainer = (ViewGroup) findViewById(R.id.full_screen_object_container);
		// The layout must contain these IDs. Each lookup result is used right away.
		m_FullScreenPreviewImageView = (ImageView) m_FullScreenObjectContainer.findViewById(R.id.full_screen_preview_image);
		m_EditorUIRootContainer = findViewById(R.id.editor_ui_root_container);
		m_EditorUIContainer = (ViewGroup) m_EditorUIRootContainer.findViewById(R.id.editor_ui_container);
		if (savedInstanceState != null) {
			// A missing key means visible, so only a saved hidden state needs to be applied.
			boolean isEditorUIVisible = savedInstanceState.getBoolean("is_editor_visible", true);
			if (!isEditorUIVisible) {
				setEditorUIVisibility(false);
			}
		}

		// Read once per creation. A theme change recreates the activity, so the color is read
		// again.
		m_CategoryColor = getThemeOverlayColor(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Key down handling
		boolean isHandled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed to onBackPressed(). Other keys return false without calling super.
			onBackPressed();
			isHandled = true;
			break;
		}

		// Return result
		return isHandled;
	}

	/**
	 * Parse inputs from intent
	 */
	protected void onParseIntent(Intent intent) {

		// Parse inputs
		List<String> staticImagePaths = intent.getStringArrayListExtra("FilePath");

		// Exactly one path containing ".mp4" anywhere selects the package input. Several paths
		// take the path branch even if one is an .mp4. In the package branch, m_InputFilePaths and
		// m_MustHaveFilePaths stay null.
		if (staticImagePaths != null && staticImagePaths.size() == 1 && staticImagePaths.get(0).contains(".mp4")) {
			m_IsInputPaths = false;
			Log.v(TAG, "onParseIntent() - input type is mp4");
			m_InputZoePackage = new ZoePackage(staticImagePaths.get(0));
			Log.v(TAG, "onParseIntent() - ZoeMp4 path = " + (m_InputZoePackage.videoPath == null ? "null" : m_InputZoePackage.videoPath.getFullPath()));
			// "MustHave" is read as an int here but as a String in the path branch. It is -1 when
			// absent.
			m_MustHaveIndexInPackage = intent.getIntExtra("MustHave", -1);
			Log.v(TAG, "onParseIntent() - mustHave index = " + m_MustHaveIndexInPackage);
		} else {
			m_IsInputPaths = true;
			Log.v(TAG, "onParseIntent() - input type is path");

			// Parse input file paths
			m_InputFilePaths = new ArrayList<Path>();
			// The list from the intent is sorted in place, so getInputFileStringPaths() returns it
			// sorted. For example, ["b.jpg", "a.jpg"] becomes ["a.jpg", "b.jpg"], and
			// m_InputFilePaths follows the same order.
			m_InputFileStringPaths = staticImagePaths;
			if (m_InputFileStringPaths != null && m_InputFileStringPaths.size() > 0) {
				Collections.sort(m_InputFileStringPaths);
				for (int i = 0; i < m_InputFileStringPaths.size(); i++) {
					String inputFileFullPath = m_InputFileStringPaths.get(i);
					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						Log.v(TAG, "onParseIntent() - Input file [" + i + "] : " + inputFileFullPath);
					}
					m_InputFilePaths.add(new Path(inputFileFullPath));
				}
			} else {
				// m_InputFilePaths is empty rather than null here, but m_InputFileStringPaths may
				// be null.
				Log.e(TAG, "onParseIntent() - No input files");
			}

			// Parse must-have file paths
			m_MustHaveFilePaths = new ArrayList<Path>();
			String mustHavePath = intent.getStringExtra("MustHave");
			if (mustHavePath != null && mustHavePath.length() > 0) {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					Log.v(TAG, "onParseIntent() - Must-have file : " + mustHavePath);
				}
				// The must-have list holds at most one path.
				m_MustHaveFilePaths.add(new Path(mustHavePath));
			} else {
				Log.w(TAG, "onParseIntent() - No must-have file specified");
			}
		}
	}

	/**
	 * Called when activity is resumed
	 */
	@Override
	protected void onResume() {

		// Base method
		super.onResume();

		// Recreate activity if theme changed
		if (m_IsThemeChanged) {
			// Recreation is posted to the next animation frame, not done inside onResume().
			getWindow().getDecorView().postOnAnimation(new Runnable() {

				// Public method
				@Override
				public void run() {
					HtcCommonUtil.notifyChange(EditorActivityBase.this, 4);
					EditorActivityBase.this.recreate();
				}
			});
			m_IsThemeChanged = false;
		}

		// Reset states
		m_IsInstanceStateSaved = false;
	}

	/**
	 * Save current states in bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState()");

		// Base method
		super.onSaveInstanceState(outState);

		// Save engine state
		if (m_Engine != null) {
			// The engine ID and state are written only when an engine exists. onCreate() restores
			// an engine only for IDs above zero.
			outState.putInt("engine_id", m_Engine.getId());
			outState.putString("engine_state", m_Engine.getState().toString());
		}

		// Save input
		outState.putBoolean("is_editing", true);

		// Save processing dialog
		if (m_ProcessingDialog != null) {
			// The message is kept and the dialog closed here. onCreate() shows it again from the
			// message.
			outState.putString("processing_dialog_message", m_ProcessingDialogMessage);
			closeProcessingDialog();
		}

		// Save process ID
		outState.putInt("process_id", android.os.Process.myPid());

		// Save UI states
		outState.putBoolean("is_editor_visible", isEditorUIVisible());

		// Set state
		m_IsInstanceStateSaved = true;
	}

	/**
	 * To create engine
	 * 
	 * @return Engine instance
	 */
	protected abstract EngineBase createEngine();

	/**
	 * Send message to main thread
	 * 
	 * @param messageId
	 *            Message ID
	 * @param arg1
	 *            Argument 1
	 * @param arg2
	 *            Argument 2
	 * @param object
	 *            Object
	 * @return Whether the message is posted successfully or not
	 */
	protected final boolean sendMessageToMainThread(int messageId, int arg1, int arg2, Object object) {
		// Sends immediately, without removing pending messages.
		return this.sendMessage(messageId, arg1, arg2, object, 0, false);
	}

	/**
	 * Send message
	 * 
	 * @param messageId
	 *            Message ID
	 * @param arg1
	 *            Argument 1
	 * @param arg2
	 *            Argument 2
	 * @param object
	 *            Object
	 * @param delay
	 *            Delay in milliseconds
	 * @param isUnique
	 *            Remove same message before send message or not
	 * @return Whether the message is posted successfully or not
	 */
	protected final boolean sendMessage(int messageId, int arg1, int arg2, Object object, long delay, boolean isUnique) {

		// Handler is already released
		Handler handler = m_Handler;
		if (handler == null) {
			return false;
		}

		// Post message
		if (isUnique) {
			// Removes every pending message with this ID, whatever its arguments or object.
			handler.removeMessages(messageId);
		}
		Message msg = Message.obtain(handler, messageId, arg1, arg2, object);
		// A delay of zero or less sends at once.
		return delay <= 0 ? handler.sendMessage(msg) : handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Set ActionBar processing UI visibility
	 * 
	 * @param isVisible
	 *            True means showing UI, or false means hiding UI
	 */
	protected final void setActionBarProcessingVisibility(boolean isVisible) {

		// Set visibility
		if (m_ActionBarContainer != null) {
			// INVISIBLE keeps the progress view's layout space.
			m_ActionBarContainer.setProgressVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Set ActionBar title with string resource
	 * 
	 * @param textResId
	 *            String resource ID for title
	 */
	protected final void setActionBarTitle(int textResId) {
		this.setActionBarTitle(this.getString(textResId));
	}

	/**
	 * Set ActionBar title by name
	 * 
	 * @param text
	 *            Name for title
	 */
	protected final void setActionBarTitle(String text) {

		// Set title to ActionBar
		if (m_ActionBar != null) {
			// The title view is created once and then reused. If the container is null, the view
			// is never attached, so the title is not shown.
			if (m_ActionBarText == null) {
				m_ActionBarText = new ActionBarText(EditorActivityBase.this);
				if (m_ActionBarContainer != null) {
					m_ActionBarContainer.addCenterView(m_ActionBarText);
				}
			}
			m_ActionBarText.setPrimaryText(text);
		}
	}

	/**
	 * Set visibility of basic editor UI
	 * 
	 * @param isVisible
	 *            Visibility
	 */
	protected final void setEditorUIVisibility(boolean isVisible) {
		// Does nothing when the UI is already in the requested state.
		if (isVisible != isEditorUIVisible()) {
			setSystemUIVisibility(isVisible);
			setEditorUIVisibilityInternal(isVisible);
		}
	}

	/**
	 * Set visibility of basic editor UI without changing system UI
	 * 
	 * @param isVisible
	 *            Visibility
	 */
	protected final void setEditorUIVisibilityInternal(boolean isVisible) {
		Log.v(TAG, "setUIvisibility");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isVisible) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}

		// onInitializeUI() must have run first, because the container is used without a null
		// check.
		m_EditorUIContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	protected final void setSystemUIVisibility(boolean isVisible) {
		Log.v(TAG, "setSystemvisibility");

		View decorView = getWindow().getDecorView();
		// Both flags are set or cleared together, and all other flags are kept. Changing
		// HIDE_NAVIGATION fires the listener set in onCreate().
		decorView.setSystemUiVisibility(isVisible ? decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) : decorView.getSystemUiVisibility()
				| (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
	}

	/**
	 * Show processing dialog with default text message
	 */
	protected final void showProcessingDialog() {
		showProcessingDialog(R.string.text_processing);
	}

	/**
	 * Show processing dialog with specified string resource
	 * 
	 * @param messageResId
	 *            Text string resource ID
	 */
	protected final void showProcessingDialog(int messageResId) {
		showProcessingDialog(getString(messageResId));
	}

	/**
	 * Show processing dialog with specified string message
	 * 
	 * @param message
	 *            Text message
	 */
	protected final void showProcessingDialog(String message) {

		// Close previous dialog
		closeProcessingDialog();

		// Create dialog
		m_ProcessingDialog = new HtcProgressDialog(this);
		m_ProcessingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_ProcessingDialog.setMessage(message);
		// This listener consumes all keys, so Back cannot dismiss the dialog.
		m_ProcessingDialog.setOnKeyListener(m_ProcessingDialogKeyListener);
		m_ProcessingDialog.setCanceledOnTouchOutside(false);
		m_ProcessingDialog.show();

		// Record state
		m_ProcessingDialogMessage = message;
	}
}
