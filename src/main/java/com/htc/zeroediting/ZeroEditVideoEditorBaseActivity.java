/*
 * Base activity for a video editor screen that gets its project from ApiService, either by running
 * a query built from launch extras or by loading a project path. onCreate restores the query
 * inputs from the saved bundle or the launching intent. onResume, in landscape only, registers the
 * inner ServiceListener and decides whether to drop, keep or reload the project; the listener's
 * callbacks then store the loaded project and drive the subclass's state hooks. onPause and
 * onDestroy release the editor through ApiService unless an export is still pending or the screen
 * is being recreated. Request ids, mID and the reject flag keep several instances that share one
 * ApiService from taking each other's results.
 */
package com.htc.zeroediting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.ApiServiceListener;
import com.htc.zeroediting.service.AutoGenException;
import com.htc.zeroediting.service.VideoEditorProject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ZeroEditVideoEditorBaseActivity extends VideoHighlightBaseActivity {
    private static final String TAG = "0EditVideoEditorBase";
    protected static final Logger LOG = Logger.getLogger(ZeroEditVideoEditorBaseActivity.class.getName());

    /**
     * These keys name the launch intent extras, and onSaveInstanceState and the restore branch of
     * onCreate reuse them as bundle keys.
     */
    protected static final String PARAM_PROJECT_PATH = "path";
    public static final String PARAM_PROJECT_TYPE = "type";
    public static final String PARAM_PROJECT_QUERYSTRING = "query_string";
    public static final String PARAM_PROJECT_EVENT_ID = "event_id";
    public static final String PARAM_PROJECT_PARAMETER_VALUE = "query_parameter_string";
    public static final String PARAM_PROJECT_DISPLAY_NAME = "display_name";
    public static final String PARAM_PROJECT_COVER_IDS = "cover_ids";
    public static final String PARAM_PROJECT_FOLDER_TYPE = "folder_type";

    private static final String STATE_PROJECT_TYPE = "type";                    // Type of project
    private static final String STATE_PROJECT_QUERYSTRING = "query_string";         // Zero Edit
    private static final String STATE_PROJECT_EVENT_ID = "event_id";                // Zero Edit
    private static final String STATE_PROJECT_PARAMETER_VALUE = "query_parameter_string";        // Zero Edit
    private static final String STATE_PROJECT_DISPLAY_NAME = "display_name";        // Zero Edit
    private static final String STATE_PROJECT_COVER_IDS = "cover_ids";              // Zero Edit
    private static final String STATE_PROJECT_FOLDER_TYPE = "folder_type";          // Zero Edit
    private static final String STATE_PROJECT_PATH = "path";
    private static final String STATE_EXPORT_FILENAME = "export_filename";

    /**
     * onCreate sets this type when the intent carries a query string, and onResume then loads
     * through loadVideoEditorBySql; any other type goes through loadVideoEditor with mProjectPath.
     */
    public static final int PROJECT_TYPE_EVENT_GROUPING = 1;


    /**
     * One listener per instance: onResume registers it and onPause unregisters it, so service
     * events reach this activity only while it is resumed in landscape.
     */
    protected final ServiceListener mServiceListener = new ServiceListener(this);
    /**
     * Holds the last cover thumbnail accepted by onMediaItemThumbnail, so onResume can show it
     * again as the transitional image.
     */
    protected Bitmap mCoverImage;

    protected int mProjectType;
    /**
     * Holds the identity hash set in onCreate; onResume compares it with ApiService.getExportId()
     * to tell whether a pending export was started by this instance.
     */
    public int mID;
    protected String mQueryString;
    protected String mEventID;
    protected String[] mParameterValues;
    protected int[] mCoverIds;
    protected String mEventName;
    protected String mFolderType;

    protected String mProjectPath;
    protected String mPendingExportFilename;
    protected ApiService mServiceInstance;
    protected VideoEditorProject mProject;
    private boolean mProjectEditState;
    protected String[] mUserSelectedUris = null;

    protected boolean bForceRegenerate = false;
    /**
     * Incremented before each loadVideoEditorBySql call. onVideoEditorLoaded drops any result
     * whose id is below the current value, so only the newest request updates the project.
     */
    protected long mRequestId = 0;
    /**
     * onKeyDown sets this flag. It forces onPause to release the project even while an export is
     * pending or beShare2ShoeBox is set, and onPause clears it afterwards.
     */
    private boolean mIsBackKeyPressed = false;

    /**
     * Set when this instance skipped its load because of a pending export; doReCreateVideoProject
     * loads only while it is true.
     */
    protected boolean mRejectLoadVideoEditorBySql = false;
    public boolean beShare2ShoeBox = false;
    protected Intent mShareIntent = null;
    protected boolean mShowCoverImage = false;
    protected long mLastTransitionTimeStamp = 0;
    protected long mLastTransitionDuration = 0;
    protected long mCurLastTransitionTimeStamp = 0;
    protected boolean musicAnalysisStart = false;

    protected String mPreviousSelectedAudioPath;
    protected String mSelectedAudioPath;
    protected Uri mLastSelectedAudioPath;

    /**
     * Release reasons passed to ApiService.releaseVideoEditor by onPause and onDestroy
     * respectively.
     */
    private static final int STATE_PAUSE = 3;
    private static final int STATE_DESTROY = 5;

    protected static final int DIALOG_DELETE_BAD_PROJECT_ID = 100;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "App onCreate");

	mID = hashCode();

	// setTheme comes before super.onCreate and setContentView so the theme applies to the inflated
	// layout.
	setTheme(R.style.vh_RealZero);

	Point point = new Point();
	Display display = getWindowManager().getDefaultDisplay();
	final StringBuilder builder = new StringBuilder();

	super.onCreate(savedInstanceState);

	setContentView(R.layout.vh_zeroedit_video_editor);

	// A saved bundle takes precedence over the intent, so a recreated activity gets back its
	// project path and pending export name, which the launch intent does not carry.
	if(savedInstanceState != null)
	{
	    // Project saved in the instance parameters
	    mProjectType = savedInstanceState.getInt(PARAM_PROJECT_TYPE);
	    mQueryString = savedInstanceState.getString(PARAM_PROJECT_QUERYSTRING);
	    mEventID = savedInstanceState.getString(PARAM_PROJECT_EVENT_ID);
	    mParameterValues = savedInstanceState.getStringArray(PARAM_PROJECT_PARAMETER_VALUE);
	    mProjectPath = savedInstanceState.getString(PARAM_PROJECT_PATH);
	    mPendingExportFilename = savedInstanceState.getString(STATE_EXPORT_FILENAME);
	    mEventName = savedInstanceState.getString(PARAM_PROJECT_DISPLAY_NAME);
	    mCoverIds = savedInstanceState.getIntArray(PARAM_PROJECT_COVER_IDS);
	    mFolderType = savedInstanceState.getString(PARAM_PROJECT_FOLDER_TYPE);
	}
	else
	{
	    // Project saved in the intent
	    final Intent intent = getIntent();
	    mQueryString = intent.getStringExtra(PARAM_PROJECT_QUERYSTRING);
	    // Without a query string no field is set, so mProjectType stays 0 and onResume takes the
	    // loadVideoEditor branch with whatever mProjectPath holds, which is null on a first
	    // launch.
	    if(mQueryString != null) {
		// There is a query string, then we are under Zero Edit
		mQueryString = intent.getStringExtra(PARAM_PROJECT_QUERYSTRING);
		mEventID = intent.getStringExtra(PARAM_PROJECT_EVENT_ID);
		mParameterValues = intent.getStringArrayExtra(PARAM_PROJECT_PARAMETER_VALUE);
		mEventName = intent.getStringExtra(PARAM_PROJECT_DISPLAY_NAME);
		mCoverIds = intent.getIntArrayExtra(PARAM_PROJECT_COVER_IDS);
		mFolderType = intent.getStringExtra(PARAM_PROJECT_FOLDER_TYPE);
		mProjectType = PROJECT_TYPE_EVENT_GROUPING;
	    }
	    else {
		LOG.log(Level.WARNING, "Empty query string: " + intent);
	    }

	}

	// That string is used for logging only
	LOG.log(Level.INFO, "OnCreate: " +
		builder.append("savedInstanceState: " + savedInstanceState).append('\n')
		.append("projectType: " + mProjectType).append('\n')
		.append("eventId: " + mEventID).append('\n')
		.append("parameterValues: " + Arrays.toString(mParameterValues)).append('\n')
		.append("pendingExportFileName: " + mPendingExportFilename).append('\n')
		.append("coverIds: " + Arrays.toString(mCoverIds)).append('\n')
		);

	// Launch the previewing if there is cover ids
	if (mCoverIds != null) {
	    // The display size is passed along with the cover ids; the thumbnails come back through
	    // ServiceListener.onMediaItemThumbnail, which accepts only the first id.
	    display.getSize(point);
	    ApiService.loadImageByFileId(this, mCoverIds, point);
	    mShowCoverImage = true;
	}

    }


    /**
     * Runs r synchronously on ApiService's thread while a service is known, otherwise directly on
     * the caller's thread. The field is copied to a local because onPause and onServiceDestroyed
     * can null it; an interrupt while waiting is logged and the method returns without rethrowing.
     */
    protected void postAndWait(final Runnable r) {
	final ApiService service = mServiceInstance;
	try {
	    if (service!= null) {
		LOG.log(Level.INFO, "Execute runnable from ApiService's main thread: " + service + ", " + r);
		service.postAndWait(r);
	    } else {
		LOG.log(Level.INFO, "ApiService was not existed, run on caller's thread" + r);
		r.run();
	    }
	} catch (InterruptedException e) {
	    LOG.log(Level.WARNING, null, e);
	}
    }




    @Override
    public void onResume() {

        Log.d(TAG, "Base onResume");

	super.onResume();

	// All loading work happens only in landscape. In portrait, resuming only calls super, so no
	// listener is registered, no project is loaded and no audio focus is requested.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    // Try to load a project immediately.

	    // Refresh the project edit state
	    mProjectEditState = ApiService.isProjectBeingEdited(mProjectPath);
	    onProjectEditStateChange(mProjectEditState);
	    // Register service event listener
	    ApiService.registerListener(mServiceListener, this);

	    // Change cover image to preview state.
	    if (mCoverImage != null) {
		mShowCoverImage = true;
		enterTransitionalStateWithImage(mCoverImage);
	    }

	    boolean createProject = true;

	    // Four cases decide what happens to the local project. If the service has no project, or
	    // beShare2ShoeBox is set, or no export is pending, mProject is released so it gets
	    // reloaded. If an export is pending, mProject is kept and creating a new one is blocked.
	    if(!ApiService.isVideoProjectExist()) {
	        if (mProject != null) {
		    mProject.release(this);
	        }
		mProject = null;
		mRejectLoadVideoEditorBySql = false;
		Log.d(TAG, "Base onResume VideoProject in ApiService not exist");
	    }
	    else if (beShare2ShoeBox) {
		if (mProject != null) {
		    mProject.release(this);
	        }
		mProject = null;
		mRejectLoadVideoEditorBySql = false;
		Log.d(TAG, "Base onResume comes from shoeBox");
	    }
	    // check exporting video project result belong to current instance or not
	    else if(ApiService.isZeroMovieExportPending()){
	        Log.d(TAG, "Base onResume isZeroMovieExportPending==true");
		createProject = false;
		// The pending export belongs to another instance, so this one must not start its own query
		// now; the flag lets doReCreateVideoProject load it later.
		if(mID != ApiService.getExportId()) {
		    Log.d(TAG, "Base onResume ExportZero not belong to current activity");
		    mRejectLoadVideoEditorBySql = true;
		}
		else {
		    Log.d(TAG, "Base onResume ExportZero belong to current activity");
		}// for handle Zero switches between multi-instances
	    }
	    else {
		// No export is pending, so another instance sharing the service may have replaced the
		// project; releasing it forces a fresh load below.
		if (mProject != null) {
		    mProject.release(this);
	        }
		mProject = null;
		Log.d(TAG, "Base onResume handle Zero switches between multi-instances");
		mRejectLoadVideoEditorBySql = false;
	    }

	    // A query-type project restored without its query cannot be rebuilt, so the screen is
	    // disabled instead of attempting a load.
	    if (mProjectType == PROJECT_TYPE_EVENT_GROUPING  &&  mQueryString == null) {
		// Either query data is not completed or empty

		// So far we call it completely fails
		enterDisabledState(R.string.editor_no_project);
	    } else {

		// A null project means a load is started; an existing one is only re-bound through
		// initializeFromProject(false), whereas a fresh load result calls it with true.
		if (mProject == null) {
		    Log.d(TAG, "Base onResume The project == null, We need to load the project");
		    try {
			if(createProject) {
			    Log.d(TAG, "Base onResume create video project");
			    if (mProjectType == PROJECT_TYPE_EVENT_GROUPING) {
				// bForceRegenerate selects the call that passes 8 instead of -1 in that argument
				// slot, and it is cleared right after, so a forced regeneration applies to one
				// load only.
				if(bForceRegenerate == false) {
				    // The pre-increment makes this the newest request before the call. Example:
				    // resuming twice sends ids 3 then 4, and a late result tagged 3 is ignored by
				    // onVideoEditorLoaded.
				    ApiService.loadVideoEditorBySql(this, getSurfaceSize(), ApiService.DEFAULT_LOAD_MEDIA_PROVIDER_URI, mQueryString, mParameterValues, mEventID, null, mEventName, null, mCoverIds, mUserSelectedUris, -1, ++mRequestId, mSelectedAudioPath, 0, 0, null, null);
				}else {
				    ApiService.loadVideoEditorBySql(this, getSurfaceSize(), ApiService.DEFAULT_LOAD_MEDIA_PROVIDER_URI, mQueryString, mParameterValues, mEventID, null, mEventName, null, mCoverIds, mUserSelectedUris, 8, ++mRequestId, mSelectedAudioPath, 0, 0, null, null);
				    bForceRegenerate = false;
				}
			    }
			    else {
				ApiService.loadVideoEditor(this, mProjectPath);
				// Non-Zero Edit...
			    }
			}

			else {
			    // An export is still pending and there is no local project, so nothing loads now;
			    // the flag marks the load for doReCreateVideoProject.
			    Log.d(TAG, "Base onResume still exporting not create video project");
			    mRejectLoadVideoEditorBySql = true;
			}
		    }
		    catch (Exception e) {
			// Any failure from either loader, including I/O errors, ends in the disabled state
			// rather than propagating out of onResume.
			LOG.log(Level.WARNING, null, e);
			enterDisabledState(R.string.editor_no_project);
		    }
		}
		else {
		    initializeFromProject(false);
		    Log.d(TAG, "Base onResume The project is already loaded, initializeFromProject");
		}
	    }

	    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    // Focus is requested with no listener and abandoned unconditionally in onPause.
	    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

	}
    }

    @Override
    public void onPause() {

        Log.d(TAG, "Base onPause");

	super.onPause();

	// The service is forgotten and callbacks are stopped first, so postAndWait falls back to the
	// caller's thread and no load result reaches a paused screen.
	mServiceInstance = null;
	ApiService.unregisterListener(mServiceListener);

	if (mProject != null) {
	    mProject.setClean(true);
	}

        Log.d(TAG, "Zoe2 beShareMedia = " + beShare2ShoeBox);
	// Release when back was pressed, or when neither an export is pending nor beShare2ShoeBox is
	// set. Otherwise the project stays open so the export or share can finish and onResume can
	// pick it up again.
	if(mIsBackKeyPressed || (!ApiService.isZeroMovieExportPending() && !beShare2ShoeBox)) {
	    if (mProjectPath != null) {
		// if we didn't go to shoeBox, we need release now...
		if(!isChangingConfigurations()) {	// not rotate
		    Log.d(TAG, "Base onPause ApiService going to releaseVideoEditor");
		    ApiService.releaseVideoEditor(this, mProjectPath, STATE_PAUSE);
		}
		if (mProject != null) {
		    mProject.release(this);
		    mProject = null;
		}
		mProjectPath = null;
	    }
	    mIsBackKeyPressed = false;
	}
	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	am.abandonAudioFocus(null);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "App onDestroy"); 
	super.onDestroy();

	// This covers projects that onPause kept for a pending export or share: they are released only
	// once no export is pending and the activity is not being recreated.
	if (mProjectPath != null) {
	    // if no export is pending, we need release now...
	    if(!isChangingConfigurations() && !ApiService.isZeroMovieExportPending()) { 	// not rotate
		Log.d(TAG, "App onDestroy ApiService going to releaseVideoEditor");
		ApiService.releaseVideoEditor(this, mProjectPath, STATE_DESTROY);
	    }
	    mProjectPath = null;
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch(keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    // The key is only recorded; the event still goes to super, which finishes the activity,
	    // and the flag takes effect in the following onPause.
	    mIsBackKeyPressed = true;
	    break;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);

	// Writes the fields onCreate reads back, including mProjectPath and mPendingExportFilename;
	// mProjectPath is null here if onPause already released the project.
	savedInstanceState.putInt(PARAM_PROJECT_TYPE, mProjectType);
	savedInstanceState.putString(PARAM_PROJECT_QUERYSTRING, mQueryString);
	savedInstanceState.putString(PARAM_PROJECT_EVENT_ID, mEventID);
	savedInstanceState.putStringArray(PARAM_PROJECT_PARAMETER_VALUE, mParameterValues);
	savedInstanceState.putString(PARAM_PROJECT_PATH, mProjectPath);
	savedInstanceState.putString(STATE_EXPORT_FILENAME, mPendingExportFilename);
	savedInstanceState.putString(PARAM_PROJECT_DISPLAY_NAME, mEventName);
	savedInstanceState.putIntArray(PARAM_PROJECT_COVER_IDS, mCoverIds);
	savedInstanceState.putString(PARAM_PROJECT_FOLDER_TYPE, mFolderType);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is only logged. It is not stored and is not parsed, so the query fields
        // keep the values from the original launch.
        Log.d(TAG, "App onNewIntent");
    }


    /**
     * Handles Zero switches between multi-instances: reloads the project if loading was rejected earlier.
     * @return true if the project reload was started, false otherwise
     */
    public boolean doReCreateVideoProject() {
	// Uses the same call as the normal load in onResume, with a fresh request id. The flag is
	// cleared only when the call returns without an I/O exception, so a failed attempt can be
	// retried.
	if (mRejectLoadVideoEditorBySql) {
	    try {
	        Log.d(TAG, "Re-Create video project");
		ApiService.loadVideoEditorBySql(this, getSurfaceSize(), ApiService.DEFAULT_LOAD_MEDIA_PROVIDER_URI, mQueryString, mParameterValues, mEventID, null, mEventName, null, mCoverIds, mUserSelectedUris, -1, ++mRequestId, mSelectedAudioPath, 0, 0, null, null);
	        mRejectLoadVideoEditorBySql = false;
		return true;
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	else {
	    Log.d(TAG, "not Re-Create video project");
	}
	return false;
    }

    protected boolean isProjectEdited() {
	// Returns the value read in the last landscape onResume; it is not refreshed anywhere else.
	return mProjectEditState;
    }


    class ServiceListener extends ApiServiceListener {

	private final ZeroEditVideoEditorBaseActivity activity;
	/**
	 * Forwards service events to the given activity.
	 */
	ServiceListener(ZeroEditVideoEditorBaseActivity activity) {
	    this.activity = activity;
	}

	@Override
	public void onServiceCreated(final ApiService service){
	    // Gives postAndWait a service thread to post to until onServiceDestroyed or onPause clears
	    // it.
	    activity.mServiceInstance = service;
	}

	@Override
	public void onServiceDestroyed(final ApiService service) {
	    activity.mServiceInstance = null;
	}

	@Override
	public void onVideoEditorLoaded(final String projectPath, final VideoEditorProject session, final List mediaItems, final List selectedItems, final long requestId, final Exception exception){

	    // if requestId is less than activity.mRequestId, means latest requestId has been send to service(activity.mRequestId was change)
	    // this case is use latest zeroEdit genearte project, so call back of this is we can ignore
	    if(requestId < activity.mRequestId) {
		LOG.log(Level.INFO, "Ignore onVideoEditorLoaded event, projectPath = " + projectPath + ", requestId = " + requestId);
		return;
	    }

	    // Storing the session path lets the later aspect and export callbacks, which compare
	    // projectPath with mProjectPath, recognise this project.
	    if (exception == null  &&  session != null) {
		activity.mProject = session;
		activity.mProjectPath = session.getPath();

		activity.initializeFromProject(true);
	    }
	    else {
		// On failure the path is cleared so later project events are ignored, and the bad path
		// goes into the dialog arguments so the delete dialog knows which project to offer.
		activity.mProjectPath = null;
		activity.enterDisabledState(R.string.bad_media);
		// Show dialog to delete?
		Bundle b = new Bundle();
		b.putString(PARAM_PROJECT_PATH, projectPath);

		if (exception != null) {
		    LOG.log(Level.WARNING, null, exception);
		}

		activity.showDialog(DIALOG_DELETE_BAD_PROJECT_ID, b);
	    }
	    // Both indicators are hidden on success and on failure, but not for a stale result, which
	    // returned above.
	    activity.hideMainProjectLoadingProgress();
	    activity.hideProjectReloadingProgress();
	}

	@Override
	public void onVideoEditorAspectRatioSet(final String projectPath, final int aspectRatio, final Exception exception) {
	    // Events for another project, or events that arrive after onPause dropped mProject, are
	    // ignored; a failed change leaves the current ratio.
	    if (projectPath.equals(activity.mProjectPath)  &&  activity.mProject != null) {
		if (exception == null) {
		    activity.setAspectRatio(aspectRatio);
		}
	    }
	}

	@Override
	public void onVideoEditorExportProgress(final String projectPath, final String filename, final int progress) {
	    if (projectPath.equals(activity.mProjectPath)  &&  activity.mProject != null) {
		// Only the export started by this screen, as named by mPendingExportFilename, updates
		// progress.
		if (filename.equals(activity.mPendingExportFilename)) {
		    activity.onExportProgress(progress);
		}
	    }
	}

	@Override
	public void onVideoEditorExportComplete(final String projectPath, final String filename, final Exception exception, final boolean someOtherArg) {
	    if (projectPath.equals(activity.mProjectPath)  &&  activity.mProject != null) {
		if (filename.equals(activity.mPendingExportFilename)) {
		    activity.onExportComplete();
		    // The name is cleared after completion, so a repeated completion event for the same
		    // file no longer matches and is ignored.
		    activity.mPendingExportFilename = null;
		}
	    }
	}

	@Override
	public void onAutoGenerationEditorFinished(final String projectPath, final Exception exception) {
	    Log.d("ApiService.java", "[MTest07] onAutoGenerationEditorFinished++");
	    // hide the reloading dialog
	    activity.hideProjectReloadingProgress();
	    // Regeneration output is applied with initializeFromProject(true); an exception disables
	    // the editor instead. The reloading progress is hidden in either case.
	    if (exception != null) {
		LOG.log(Level.WARNING, null, exception);
		activity.enterDisabledState(R.string.editor_no_project);
	    } else {
		activity.initializeFromProject(true);
	    }
	    Log.d("ApiService.java", "[MTest07] onAutoGenerationEditorFinished--");
	}

	@Override
	public void onMusicAnalysisStart()
	{
	    Log.d(TAG , "[MBEAT] onMusicStart++");
	    activity.musicAnalysisStart = true;
	    Log.d(TAG , "[MBEAT] onMusicStart--");
	}

	@Override
	public void onMusicAnalysisFinished(long lastTimeStamp, long lastDuration, String mMusicName, String mMusicTitle)
	{
	    Log.d(TAG , "[MBEAT] onMusicAnalysisFinished++");
	    activity.mLastTransitionTimeStamp = lastTimeStamp;
	    activity.mLastTransitionDuration = lastDuration;
	    // The current last transition ends where the final one stops. Example: lastTimeStamp 12000
	    // and lastDuration 500 give 12500.
	    activity.mCurLastTransitionTimeStamp = (lastTimeStamp + lastDuration);
	    Log.d(TAG , "[MBEAT] onMusicAnalysisFinished lastTimeStamp = " + lastTimeStamp);
	    Log.d(TAG , "[MBEAT] onMusicAnalysisFinished lastDuration = " + lastDuration);
	    Log.d(TAG , "[MBEAT] onMusicAnalysisFinished--");
	}

	@Override
	public void onPartialMusicAnalysisUpdated(final long lastBeatTimeMs)
	{
	    Log.d(TAG , "[MBEAT] onPartialMusicAnalysisUpdated++");
	    Log.d(TAG , "[MBEAT] onPartialMusicAnalysisUpdated lastBeatTime = " + lastBeatTimeMs);

	    // hideAutoGenerationDialog touches the UI, so it is posted with runOnUiThread, while the
	    // field below is written on the calling thread and replaces the value set when analysis
	    // finished.
	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    activity.hideAutoGenerationDialog(lastBeatTimeMs);
		}
	    });

	    activity.mCurLastTransitionTimeStamp = lastBeatTimeMs;
	    Log.d(TAG , "[MBEAT] onPartialMusicAnalysisUpdated--");
	}

	@Override
	public void notifyProjectAutoGenException(final String projectPath, final Exception exception) {
	    Log.d(TAG, "[MTest07][Zoe2] notifyProjectAutoGenException++ ");

	    activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    // Only AutoGenException is reported; any other exception passed here is dropped
		    // without a message.
		    if(exception instanceof AutoGenException)
		    {
			// Preview stops while the dialog is up. The dialog is not cancelable, so playback
			// restarts only through the OK button.
			activity.StopPreviwPlay();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Auto Generation Exception");

			builder.setMessage(exception.getMessage())
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(final DialogInterface dialog, final int id) {
				       activity.StartPreviwPlay();
				   }
			       });

			builder.create().show();
		    }
		}
	    });
	}

	@Override
	public boolean onMediaItemThumbnail(final String mediaPath, final String caption, final Bitmap image, final int coverId, final int coverNumber, final Exception exception) {
            boolean shown = false;
	    // Only the thumbnail for the first cover id is used. Example: with mCoverIds {42, 7}, a
	    // thumbnail for id 7 returns false and changes nothing.
	    if (exception == null  &&  activity.mCoverIds != null  &&  activity.mCoverIds.length > 0  &&  activity.mCoverIds[0] == coverId) {
		// Cached so onResume can show the cover again without another request.
		activity.mCoverImage = image;
		activity.enterTransitionalStateWithImage(image);
	        shown = true;
	    }
	    else if (exception != null) {
		LOG.log(Level.WARNING, null, exception);
	    }
	    return shown;
	}
    }


    /**
     * These hooks are implemented by the subclass; enterDisabledState and initializeFromProject
     * are reached both from onResume and from ServiceListener callbacks.
     */
    abstract protected void enterReadyState();
    abstract protected void enterTransitionalState(int transitionTextId);
    abstract protected void enterTransitionalStateWithImage(Bitmap image);
    abstract protected void enterDisabledState(int messageId);
    abstract protected Point getSurfaceSize();
    abstract protected void initializeFromProject(boolean regenerateJob);
    abstract protected void hideProjectReloadingProgress();
    abstract protected void hideMainProjectLoadingProgress();
    abstract protected boolean showPreviewFrame();
    abstract protected void setAspectRatio(int aspectRatio);
    abstract protected void onExportProgress(int progress);
    abstract protected void onExportComplete();
    abstract protected void onProjectEditStateChange(boolean editing);
    abstract protected void movePlayhead(long timestamp);
    abstract protected void hideAutoGenerationDialog(long lastBeatTimeMs);
    abstract protected void StartPreviwPlay();
    abstract protected void StopPreviwPlay();
}
