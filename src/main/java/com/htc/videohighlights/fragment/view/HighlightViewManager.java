/*
 * Drives a highlight video preview through one static preview player shared by every instance,
 * plus a per-instance looper thread that runs load, start, pause, seek, stop and restart commands
 * against that player one at a time. Public methods read project inputs from FragmentInput, check
 * that the thread and player exist, and hand work to PreviewThread, whose queue keeps only the
 * newest pending command. Player events come back through ZeroEditingPreviewPlayerManager, which
 * advances the thread's state, records load and music timing, and forwards everything to the
 * listener given to setPreviewPlayerListener. Export, cancel and share requests go out instead as
 * service intents built from the same cached project fields. The code needs initPlayer before
 * setPlayer, since setPlayer needs the thread, and it needs a finished load plus a surface before
 * startPreviewThread can play.
 */
package com.htc.videohighlights.fragment.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.ViewGroup;

import com.android.media.videoeditor.MediaItem;
import com.htc.assetsloader.AssetsLoader;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zeroediting.ZeroEditingPreviewPlayerImpl;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerLoaderV2;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Takes surface callbacks from both SurfaceView and TextureView hosts; they matter to playback
 * only through the availability flags they set and the pending start that the texture callback
 * consumes.
 */
public class HighlightViewManager extends HighlightViewDefine implements
        SurfaceHolder.Callback, TextureView.SurfaceTextureListener{

    protected static final Logger LOG = Logger.getLogger(HighlightViewManager.class.getName());

    /**
     * Static, so every manager and every static getter below talks to the same player; getPlayer
     * creates it lazily and setVideoContext reassigns it. Several static getters call it without a
     * null check, so they need the player created first.
     */
    private static ZeroEditingPreviewPlayerInterfaceV3 mPlayer = null;
    public static final String PLUGIN_BUNDLE = "PLUGIN_BUNDLE";
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder mSurfaceHolder;
    private HighlightView mHighlightView = null;
    public static final String LOG_TAG = "HighlightViewManager";
    private PreviewThread mPreviewThread;
    /**
     * Set by startPreviewThread when the project is loaded but neither surface kind exists yet;
     * onSurfaceTextureAvailable consumes it and starts playback once the texture arrives.
     */
    private boolean mPendingStartPreview = false; // for TextureView
    /**
     * Set true only by the player's onLoad callback, and set false when a new load is queued, when
     * a loaded flag turns out to have no valid project, or when loading is cancelled;
     * startPreviewThread and setPlayer both gate on it.
     */
    private boolean mProjectLoaded = false;
    private boolean mMute = false;
    private Uri mMediaProviderUri;
    private String mLoadProjectPath;
    private String mLoadEventID;
    private String mLoadCollectionType;
    private String[] mLoadParamsValues;
    private String mLoadProjectName;
    private String mProjectDate;
    private int[] mLoadCoverIDs;
    /**
     * Action id that remixProject passes to restartPreviewPlay; it reaches the player's load call
     * unchanged.
     */
    private int mRemixID = 6;
    private Boolean mResumed = false;
    ZeroEditingPreviewPlayerListenerV2 mPreviewPlayerListener = null;
    private Boolean mAllowToHandleError = true;
    /**
     * True between surfaceCreated and surfaceDestroyed; with mHaveSurfaceTexture it decides
     * whether startPreviewThread may play.
     */
    private boolean mHaveSurface;
    /**
     * Start of the music window reported by onMusicTime; SeekPreview adds it to the project
     * duration to find the first position that stops instead of seeking.
     */
    private long mMusicStartTimeMs = 0;
    /**
     * Cleared when a seek is queued and set again by seekComplete when the player reports callback
     * type 4, so IsSeekCompleted tells whether a seek is still in flight.
     */
    private boolean mSeekComplete = true;
    private UpdateUILayoutListner mUpdateUILayoutListner = null;
    private String mTitle;
    public static final int NON_STATE= 0;
    public static final int LOADED_STATE= 1;
    public static final int PLAYING_STATE= 2;
    public static final int STOP_STATE= 3;
    public static final int PAUSE_STATE= 4;
    public static final int ERROR_STATE= 5;
    public static final int BUSY_STATE= 100;
    public static final int MUTE_UNMUTE_STATE= 101;
    /**
     * Set on texture availability and size changes and cleared on destruction; either this or
     * mHaveSurface lets startPreviewThread play.
     */
    private boolean mHaveSurfaceTexture; // for TextureView
    
    /**
     * Keeps the view the player renders into and zeroes the cached video size until setViewSize or
     * setPlayer supplies the view's real dimensions.
     */
    public HighlightViewManager(HighlightView highlightView) {
        mHighlightView = highlightView;
        initVideoView();
    }

    /**
     * Replays the current project with its present theme, music and trim window under mRemixID, so
     * only the action id differs from the loaded state; no user-selected URIs are passed.
     */
    public void remixProject(Context context) {
        restartPreviewPlay(getZeroTheme(), getSelectMusic(), null, mRemixID, getUserSelectedStartTimeMs(), getUserSelectedEndTimeMs());
    }
    
    /**
     * Remixes at once, with no dialog, and always returns false.
     */
    public boolean remixProjectWithConfirmDlg(final Activity context, final int id){
    	remixProject(context);
    	return false;
    }
    
    /**
     * Passes action id -1, so for a non-null theme restartPreviewPlay derives action 5 while
     * keeping the current music and trim window.
     */
    public void changeTheme(String theme){
        restartPreviewPlay(theme, getSelectMusic(), null, getUserSelectedStartTimeMs(), getUserSelectedEndTimeMs());
    }
    
    /**
     * The cached size becomes the target Point of the first load that PreviewThread.setPlayer
     * queues.
     */
    public void setViewSize(Point pt) {
    	mVideoWidth = pt.x;
    	mVideoHeight = pt.y;
    }
    
    /**
     * Leaves the action id at -1 so the full overload picks it from which of theme and music is
     * set.
     */
    public void restartPreviewPlay(String theme, String music, String[] userSelectedUris, long userSelAudioStartTime,long userSelAudioEndTime) {
    	restartPreviewPlay(theme, music, userSelectedUris, -1, userSelAudioStartTime, userSelAudioEndTime);
    }

    /**
     * Reports error 4 to the listener when either the thread or the shared player is missing, and
     * does nothing without a view. Otherwise it refreshes the cached inputs and queues a restart.
     * Action derivation for -1: theme "x" gives 5; null theme with music and end time 15000 gives
     * 9; music with end time 0 gives 8; both null leave -1.
     */
    public void restartPreviewPlay(String theme, String music, String[] userSelectedUris, int actID, long userSelAudioStartTime, long userSelAudioEndTime) {
        if (mPreviewThread == null || mPlayer == null) {
        	if(mPreviewPlayerListener != null)
        		mPreviewPlayerListener.onError(4);
            Log.d(LOG_TAG,
                    "going to mPreviewThread.restartPreviewPlayback but mPreviewThread=null || mPlayer.getVideoProject()=null");
            return;
        }
        if(mHighlightView == null){
        	Log.d(LOG_TAG, "going to mPreviewThread.restartPreviewPlayback but mHighlightView=null");
        	return;
        }
        // Captured on the calling thread now, so the restart loads at the size the view has at
        // request time.
        Point viewSize = new Point(mHighlightView.getWidth(),mHighlightView.getHeight());
        Log.d(LOG_TAG, "going to mPreviewThread.restartPreviewPlayback");
        Log.d(LOG_TAG, "restartPreviewThread theme = " + theme );
        Log.d(LOG_TAG, "restartPreviewThread music = " + music);
        Log.d(LOG_TAG, "restartPreviewThread actID = " +actID);
        
        Log.d(LOG_TAG, "[samtrim]restartPreviewThread userStartTimeMs = " +userSelAudioStartTime +" userEndTimeMs = " + userSelAudioEndTime);
        
        // Without an explicit action, derive it from what changed
        if(actID == -1){
        	if(theme != null)
        		actID = 5;
        	else if(music != null){
        		if(userSelAudioEndTime != 0){
        			actID = 9;
        		}
        		else{
        			actID = 8;
        		}
        		// The literal "restore default theme" is a marker, not a file: it clears the
        		// project's selected music and sends null music to the load, while the action id
        		// stays 8 or 9. With no project it only logs and the marker string is passed on as
        		// the music.
        		if(music.equals("restore default theme")){
                    VideoEditorProject project = (VideoEditorProject) mPlayer.getVideoProject();
                    if(project != null){
                		project.setSelectedMusic(null); 	
                		music = null;
                		LOG.log(Level.INFO, "restartPreviewThread music = restore default music");
                	}else{
                		LOG.log(Level.WARNING, "Fail to restore default music due to project was null");
                	}
        		}
        	}
        }
        // Re-reads the inputs in case the current FragmentInput changed since the last load; the
        // restart below, export and the share and full-screen helpers all read these fields.
        updateParameters();
        Log.d(LOG_TAG, "restartPreviewThread project = " + mLoadProjectName);
        // Already known non-null from the first check, so this only fails if the thread was
        // released in between, in which case error 12 reaches the listener.
        if(checkPreviewThread())
        	mPreviewThread.restartPreviewPlayback(mMediaProviderUri,mLoadProjectPath, mLoadParamsValues,
            mLoadCoverIDs, mLoadEventID,mLoadProjectName, mProjectDate,theme, music,userSelectedUris, actID ,viewSize, userSelAudioStartTime, userSelAudioEndTime, mLoadCollectionType, mTitle);
    }

	/**
	 * Copies the current fragment's event values into the cached load fields: slot 0 the event id,
	 * 1 the query string used as project path, 2 its arguments, 3 the name, 4 the cover ids, 7 the
	 * date. A slot holding another type makes its cast throw.
	 */
	private void updateParameters() {
		mMediaProviderUri = FragmentInput.getCurrent().getMediaProviderUri();
        mLoadProjectPath = (String) FragmentInput.getCurrent().getEventValue(1);
        mLoadEventID = (String) FragmentInput.getCurrent().getEventValue(0);
        mLoadCollectionType = FragmentInput.getCurrent().getCollectionType();
        mLoadParamsValues = (String[]) FragmentInput.getCurrent().getEventValue(2);
        mLoadProjectName = (String) FragmentInput.getCurrent().getEventValue(3);
        mProjectDate = (String) FragmentInput.getCurrent().getEventValue(7);
        mLoadCoverIDs = (int[]) FragmentInput.getCurrent().getEventValue(4);
	}

    
    /**
     * Null-safe view of the shared player's project; most helpers below go through it and treat
     * null as "no project".
     */
    public static VideoEditorProject getVideoProject(){
    	return  mPlayer != null  ? (VideoEditorProject)mPlayer.getVideoProject() : null ;
    }
    
    /**
     * Reads straight from the shared player, so unlike getVideoProject it throws when no player
     * exists yet.
     */
    public static String getSelectMusic(){
    	return  mPlayer.getSelectMusic() ;
    }
    
    /**
     * Any failure, including a missing player or project, is caught and logged, and null is
     * returned.
     */
    public static String  getProjectPath(){
    	String ProjectPath = null;
    	try{
    		VideoEditorProject project = (VideoEditorProject)mPlayer.getVideoProject();
    		ProjectPath = project.getPath();
    	}catch(Exception e){
    		Log.e(LOG_TAG, "getProjectPath(): CRITICAL error!!");
    		e.printStackTrace();
    	}
    	return ProjectPath;
    }
    
    /**
     * Prefers music the user picked; otherwise maps the current theme's id to its audio track file
     * through FileUtils. With no player the theme read throws, the exception is caught, and null
     * is returned.
     */
    public static String  getCurrentProjectBkgMusic(){
    	String ProjectPath = null;
    	try{
    		if(mPlayer != null && mPlayer.getSelectMusic() != null){
    			ProjectPath = mPlayer.getSelectMusic();
    		}else{
    			ZeroTheme zt = new ZeroTheme(getZeroTheme());
    			ProjectPath = FileUtils.getAudioTrackFilename(zt.getId());
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return ProjectPath;
    }

    /**
     * Falls back to 4 when the player or project is missing or the call throws; otherwise the
     * project's value is returned unchanged.
     */
    public static int  getUserSelectedGainMode(){
    	int GainMode = 4;
    	try{
    		VideoEditorProject project = (VideoEditorProject)mPlayer.getVideoProject();
    		GainMode = project.getGainMode();
    	}catch(Exception e){
    		Log.e(LOG_TAG, "getUserSelectedGainMode(): CRITICAL error!!");
    		e.printStackTrace();
    	}
    	return GainMode;
    }
    
    /**
     * A missing player or project is caught and only logged, so the mode is silently not stored.
     */
    public static void  setUserSelectedGainMode(int mode){
    	try{
	    	VideoEditorProject project = (VideoEditorProject)mPlayer.getVideoProject();
	    	project.setGainMode(mode);
    	}catch(Exception e){
    		Log.e(LOG_TAG, "setUserSelectedGainMode(): CRITICAL error!!");
    		e.printStackTrace();
    	}
    }

    /**
     * Returns 0 when the player or project is missing or the call throws.
     */
    public static long  getSuggestedSegment(){
    	long segment = 0;
    	try{
    		VideoEditorProject project = (VideoEditorProject)mPlayer.getVideoProject();
    		segment = project.getSuggestedSegment();
    	}catch(Exception e){
    		Log.e(LOG_TAG, "getSuggestedSegment(): CRITICAL error!!");
    		e.printStackTrace();
    	}
    	return segment;
    }
    
    /**
     * Like setUserSelectedGainMode, a missing player or project only logs.
     */
    public static void  setSuggestedSegment(long segment){
    	try{
	    	VideoEditorProject project = (VideoEditorProject)mPlayer.getVideoProject();
	    	project.setSuggestedSegment(segment);
    	}catch(Exception e){
    		Log.e(LOG_TAG, "setSuggestedSegment(): CRITICAL error!!");
    		e.printStackTrace();
    	}
    }
    
    /**
     * Start of the user's trim window as the player holds it; remixProject and changeTheme feed it
     * back into restarts.
     */
    public static long  getUserSelectedStartTimeMs(){
    	return  mPlayer.getUserSelectedStartTimeMs() ;
    }

    public static long  getUserSelectedEndTimeMs(){
    	return  mPlayer.getUserSelectedEndTimeMs() ;
    }
    
    public static String getZeroTheme(){
    	return   mPlayer.getZeroTheme();
    }
    
    /**
     * Remembers the choice even without a player, so setFullScreenIntentPar still reports it; the
     * player is told only when it exists.
     */
    public void enableMute(final Context context, final boolean bMute) {
        Log.d(LOG_TAG, "enableMute: bMute=" + bMute);
        mMute = bMute;
        if(mPlayer != null) {
        	mPlayer.enableMute(bMute);
        } else {
            LOG.log(Level.WARNING, "mPlayer was null");
        }
    }

	/**
	 * Source audio is stored inverted as a mute flag: including the source (true) stores mute
	 * false.
	 */
	public void setIsSourceIncluded(final boolean includeSource) {
		VideoEditorProject project = getVideoProject();
        if(project != null)
        	project.setVideoAudioMute(!includeSource);
        else
        	Log.e(LOG_TAG, "setIsSourceIncluded(): CRITICAL error");
	}

	/**
	 * Defaults to false when there is no project.
	 */
	public static boolean getIsSourceIncluded() {
		VideoEditorProject project = getVideoProject();
		boolean includeSource = false;
		if(project != null)
			includeSource = !project.getVideoAudioMute();
		else
			Log.e(LOG_TAG, "getIsSourceIncluded(): CRITICAL error");
		return includeSource;
	}

	public void setIsChronological(final boolean sortByTime) {
		VideoEditorProject project = getVideoProject();
        if(project != null)
        	project.setIsChronological(sortByTime);
        else
        	Log.e(LOG_TAG, "setIsChronological(): CRITICAL error");
	}

	/**
	 * Defaults to true when there is no project, unlike getIsSourceIncluded.
	 */
	public static boolean getIsChronological() {
		VideoEditorProject project = getVideoProject();
		boolean isChronological = true;
		if(project != null)
			isChronological = project.getIsChronological();
		else
			Log.e(LOG_TAG, "getIsChronological(): CRITICAL error");
		return isChronological;
	}

    /**
     * Asks the export service for op 5 with the reply Messenger; a null context drops the request
     * before any intent is built.
     */
    public void cancelExportVideoHighlight(Context context, Messenger messenger) {
        if (context == null) {
            Log.d(LOG_TAG, "ExportZero PreviewThread going to cancelExportVideoHighlight, but context == null");
            return;
        }
        Log.d(LOG_TAG, "ExportZero PreviewThread going to cancelExportVideoHighlight");
        Intent in = new Intent();
        in.setAction("com.htc.zeroediting.service.ApiService");
        in.setClassName(context, "com.htc.zeroediting.service.ApiService");
        in.putExtra("op", 5);
        in.putExtra("MESSENGER", messenger);
        context.startService(in);
    }
    
    /**
     * Same op 5 request as cancelExportVideoHighlight plus a flag that limits the cancel to
     * foreground export.
     */
    public void cancelForegroundExportVideoHighlight(Context context, Messenger messenger) {
    	if (context == null) {
            Log.d(LOG_TAG, "ExportZero PreviewThread going to cancelForegroundExportVideoHighlight, but context == null");
            return;
        }
        Log.d(LOG_TAG, "ExportZero PreviewThread going to cancelForegroundExportVideoHighlight");
        Intent in = new Intent();
        in.setAction("com.htc.zeroediting.service.ApiService");
        in.setClassName(context, "com.htc.zeroediting.service.ApiService");
        in.putExtra("op", 5);
        in.putExtra("OnlyCancelForegorundExport", true);
        in.putExtra("MESSENGER", messenger);
        context.startService(in);
    }
    
    /**
     * Stops any preview, then starts the export service with op 16 and the cached project fields,
     * so updateParameters must have run at least once or those extras are null. request_id is
     * Long.MAX_VALUE and action_id -1. Does nothing without a context or a preview thread.
     */
    public void export(final Context context, int id, int taskid, final Point exportViewSize,
            final String sExportFileName, final int exportQuality, final String sFromTargetAct, final Messenger msg, Intent shareIntent, boolean Scan) {
        if (context == null) {
            Log.d(LOG_TAG, "ExportZero PreviewThread going to export, but context == null");
            return;
        }
        if (mPreviewThread == null) {
            Log.d(LOG_TAG, "ExportZero PreviewThread going to mPreviewThread.exportVideoHighlight but mPreviewThread=null");
            return;
        }
        Log.d(LOG_TAG, "ExportZero PreviewThread going to stopPlayback");
        stopPlayback();
        Log.d(LOG_TAG, "ExportZero PreviewThread going to export, path=exportFilePath");
        Intent in = new Intent();
        in.setAction("com.htc.zeroediting.service.ApiService");
        in.setClassName(context, "com.htc.zeroediting.service.ApiService");
        in.putExtra("LOAD_MEDIA_PROVIDER_URI", mMediaProviderUri);
        in.putExtra("op", 16);
        in.putExtra("sqlString", mLoadProjectPath);
        in.putExtra("eventId", mLoadEventID);
        in.putExtra("query_parameter_string", mLoadParamsValues);
        in.putExtra("display_name", mLoadProjectName);
        in.putExtra("project_date", mProjectDate);
        in.putExtra("cover_ids", mLoadCoverIDs);
        in.putExtra("request_id", Long.MAX_VALUE);
        in.putExtra("action_id", -1);
        // The export size is flattened to an int pair, so Point(1920, 1080) is sent as {1920,
        // 1080}.
        in.putExtra("targetViewSize", new int[] { exportViewSize.x, exportViewSize.y });
        in.putExtra("filename", sExportFileName);
        in.putExtra("MESSENGER", msg);
        in.putExtra("targetactname", sFromTargetAct);
        in.putExtra("taskid", taskid);
        in.putExtra("exportQuality", exportQuality);
        in.putExtra("exportid", id);
        in.putExtra("scanExportFile", Scan);

        // Only ACTION_SEND share intents are forwarded.
        if (shareIntent != null) {
            // Any other action, or no share intent at all, yields is_share false; for ACTION_SEND
            // the component's class and package are copied only when a component is set, and the
            // stream extra is re-sent as a string.
            String action = shareIntent.getAction();
            if (action != null && action.equals(Intent.ACTION_SEND)) {
                ComponentName componentName = shareIntent.getComponent();
                String type = shareIntent.getType();
                String imageUriStr = shareIntent.getStringExtra(Intent.EXTRA_STREAM);
                in.putExtra("share_action", action);
                if (componentName != null) {
                    in.putExtra("class", componentName.getClassName());
                    in.putExtra("package", componentName.getPackageName());
                }
                in.putExtra("type", type);
                in.putExtra(Intent.EXTRA_STREAM, imageUriStr);
                Log.d(LOG_TAG, "ExportZero/ShareZero PreviewThread handle shareIntent:action=" + action
                        + ", component=" + componentName + ", type=" + type);
                in.putExtra("is_share", true);
            } else {
                in.putExtra("is_share", false);
            }
        } else {
            in.putExtra("is_share", false);
        }

        // Pass the collection to the export service
        VideoHighlightCollection collection = (VideoHighlightCollection) FragmentInput.getCurrent().getEventValue(6);
        Log.d(LOG_TAG, "ExportZero Collection=" + collection);
        // Slot 6 of the current event values supplies the collection; a null value is put into the
        // intent as is.
        in.putExtra("collection", collection);
        
        Log.d(LOG_TAG, "ExportZero PreviewThread going to startService to export, path=" + sExportFileName
                + ", with shareIntent=" + shareIntent);
        context.startService(in);
    }
    
    /**
     * Fills the share intent with the query that finds the event's media in the external files
     * table. Only the first cover id is sent, and only when there is at least one; a null intent
     * is ignored.
     */
    public void putZoeShareParameters(Intent shareIntent){
        if(shareIntent==null){
            Log.d(LOG_TAG, "ShareZero PreviewThread going to putZoeShareParameters but intent=null");
            return;
        }
        shareIntent.putExtra("share_type", "collection_event");
        shareIntent.putExtra("collection_id", mLoadEventID);
        shareIntent.putExtra("display_name", mLoadProjectName);
        shareIntent.putExtra("image_uri", MediaStore.Files.getContentUri("external")); 
        shareIntent.putExtra("image_projection", (String[]) null);
        shareIntent.putExtra("image_where", mLoadProjectPath);
        shareIntent.putExtra("image_args", mLoadParamsValues);
        shareIntent.putExtra("image_sort_order", (String) null);
        if(mLoadCoverIDs!=null && mLoadCoverIDs.length>0)
            shareIntent.putExtra("cover_id", mLoadCoverIDs[0]);
        shareIntent.putExtra("folder_type", (String) null);
    }
 
    private void initVideoView() {
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Gets the player from the loader; when the loader returns some other implementation type the
     * cast fails and a locally constructed implementation is used instead.
     */
    private static ZeroEditingPreviewPlayerInterfaceV3
    createPlayer(final Context context) {
        LOG.log(Level.INFO, "Query ZeroEditingPreviewPlayerInterfaceV2 from Sense SDK");
        ZeroEditingPreviewPlayerImpl player;
        try {
            player = (ZeroEditingPreviewPlayerImpl)
            ZeroEditingPreviewPlayerLoaderV2.getInstance(context);
        } catch (final ClassCastException cce) {
            LOG.log(Level.SEVERE, "Please update HTCExtension.jar", cce);
            player = new ZeroEditingPreviewPlayerImpl();
        }
        return player;
    }

    /**
     * Synchronized on the class so concurrent first calls create only one player; later calls
     * return that same object whatever context they pass.
     */
    public synchronized static ZeroEditingPreviewPlayerInterfaceV3 
    getPlayer(final Context context) {
        if (mPlayer == null) {
            mPlayer = HighlightViewManager.createPlayer(context);
        }
        return mPlayer;
    }

    /**
     * Binds listener callbacks to this manager, and flags the preview thread so that its next
     * queued command first re-registers a fresh adapter and makes that thread current on the
     * player. Throws if no player exists.
     */
    public void lockPlayer(final Context context) {
        mPlayer.lockListenerType(this, context, ZeroEditingPreviewPlayerManager.class);
        if(mPreviewThread != null){
            mPreviewThread.makeCurrentThread();
        }else{
            LOG.log(Level.WARNING, "mPreviewThread was null");
        }
    }
    
    public void unLockPlayer() {
        mPlayer.unLockListenerType();
    }

    /**
     * Creates a fresh preview thread for this activity, quitting any earlier one, and then
     * initializes the shared player with this manager.
     */
    public synchronized void initPlayer(final Activity activity) {
        final ZeroEditingPreviewPlayerInterfaceV3 player 
            = HighlightViewManager.getPlayer(activity);
        createPreviewThread(activity); 
        player.init(this, activity);
    }

    /**
     * Reverses initPlayer: the player is de-initialized first, and the thread is released only if
     * it was created for the same activity.
     */
    public synchronized void deInitPlayer(final Activity activity) {
        final ZeroEditingPreviewPlayerInterfaceV3 player 
            = HighlightViewManager.getPlayer(activity);
        player.deInit(this);
        releasePreviewThread(activity); 
    }

    /**
     * Reassigns the static reference from getPlayer, which returns the existing player when there
     * is one.
     */
    public void setVideoContext(final Context context){
        mPlayer = HighlightViewManager.getPlayer(context);
    }
    
    public void setHighlightView(HighlightView v){
        mHighlightView = v;
    }

    /**
     * When the project is already loaded and valid, replays onLoad to the listener and skips
     * reloading. A loaded flag with no valid project is cleared and a fresh load is queued at the
     * view's current size.
     */
    public void setPlayer(String[] userSelectedUris) {
        final VideoEditorProject project = getVideoProject();
        if(mPlayer!=null){
            Log.d(LOG_TAG, "mPlayer.getState()=" + mPlayer.getState());
        }
        if(mHighlightView!=null){           
            setViewSize(new Point(mHighlightView.getWidth(),mHighlightView.getHeight()));
        }
        
        if (isProjectLoaded()) {
            if (project != null && project.isValid()) {
                if (mPreviewPlayerListener != null) { 
                    mPreviewPlayerListener.onLoad(); 
                }
                    return;
            }else{
                Log.d(LOG_TAG, "mProjectLoaded true, but no project");
                mProjectLoaded=false;
            }
        }

        if (checkPreviewThread()) {
            mPreviewThread.setPlayer(userSelectedUris, null);
        }
    }

    /**
     * Reports error 12 whenever the thread is missing, so callers that only query, such as
     * isStopped, also raise it.
     */
    private boolean checkPreviewThread() {
        if (mPreviewThread != null) { return true; }
        notifyNoPreviewThreadError();
        return false; 
    }

    private void notifyNoPreviewThreadError() {
        if (mPreviewPlayerListener != null) { 
            mPreviewPlayerListener.onError(12); 
        }
    }

    public void setPreviewPlayerListener(final 
        ZeroEditingPreviewPlayerListenerV2 listener) {
        mPreviewPlayerListener = listener;
    }
    
    /**
     * Pauses only from STARTING or STARTED; other states are logged and dropped.
     */
    public void pausePlayback() {
        Log.d(LOG_TAG, "pausePlayback" +  mPreviewThread);
        if (mPreviewThread != null) { 
            Log.d(LOG_TAG, "pausePlayback " + mPreviewThread.getPreviewState());
            if (mPreviewThread.isPlaying()) {
                mPreviewThread.pausePreviewPlayback(false);
            } else {
                LOG.log(Level.INFO, "Drop pause command due to not in playing state: " 
                    + mPreviewThread.isPlaying());
            }
        } else { 
            Log.e(LOG_TAG, "Preview thread is null on checking pausePlayback"); 
        }
    }
    
    /**
     * Playing pauses, STOPPED starts from 0, and anything else tries to resume. The resume itself
     * goes ahead only from PAUSED or PREPARED here, so STOPPING, PAUSING and PREPARING are
     * dropped.
     */
    public void togglePausePlayback() {    
        Log.d(LOG_TAG, "togglePausePlayback " + mPreviewThread);
        if (mPreviewThread != null) { 
            Log.d(LOG_TAG, "togglePausePlayback " + mPreviewThread.getPreviewState());
            Log.d(LOG_TAG, "togglePausePlayback isPlaying=" + mPreviewThread.isPlaying());
            Log.d(LOG_TAG, "togglePausePlayback isStopped=" + mPreviewThread.isStopped());
            if (mPreviewThread.isPlaying()) {
                mPreviewThread.pausePreviewPlayback(false);
            }else if(mPreviewThread.isStopped()){            
                mPreviewThread.startPreviewPlayback();
            } else {
                mPreviewThread.resumePreviewPlayback();
            }
        } else { 
            Log.e(LOG_TAG, "Preview thread is null on checking pausePlayback"); 
        }
    }
            
    /**
     * Stops only from STARTING, STARTED, PREPARING, PREPARED or PAUSED; a stop while STOPPING,
     * PAUSING or STOPPED is logged and dropped.
     */
    public void stopPlayback() {
        if(mPreviewThread != null) {
            LOG.log(Level.INFO,"stopPlayback(): " + (mPreviewThread == null ? null : mPreviewThread.getPreviewState()));
            if(mPreviewThread.isPlaying() || mPreviewThread.isPreparing() || mPreviewThread.isPaused()){
                LOG.log(Level.INFO,"mPreviewThread.stopPreviewPlayback()");
                mPreviewThread.stopPreviewPlayback();
            } else {
                Log.d(LOG_TAG, "stopPlayback fail!! status = " + mPreviewThread.getPreviewState());
            }
        } else { 
            Log.e(LOG_TAG, "Preview thread is null on checking stopPlayback"); 
        }
    }

    /**
     * Returns -1 whatever the project holds.
     */
    public int getDuration() {
        return -1;
    }

    /**
     * Returns 0 whatever the playback position is.
     */
    public int getCurrentPosition() {
        return 0;
    }

    public boolean isPlaying() {
       if(mPreviewThread == null){
           LOG.log(Level.WARNING, "mPreviewThread was null" +mPreviewThread);
           return false;
       }
       return mPreviewThread.isPlaying();
    }
    
    public boolean isPaused(){
        if(mPreviewThread == null){
            LOG.log(Level.WARNING, "mPreviewThread was null " +mPreviewThread);
            return false;
        }
        return mPreviewThread.isPaused() ;
    }
    
    /**
     * No thread counts as stopped, and error 12 goes to the listener as well.
     */
    public boolean isStopped(){
        if(!checkPreviewThread())
            return true;
        return mPreviewThread.isStopped();
     } 

	public void seekStart() {
       if(checkPreviewThread()) 
          mPreviewThread.seekStart();
    }   

	public void seekStop(final long mtimeMs) {
       if(checkPreviewThread())
          mPreviewThread.seekStop(mtimeMs);
    }


    /**
     * Derives width from height in integer math with the multiply first: height 900 with ratio 2
     * gives 900*16/9 = 1600, and height 100 with ratio 5 gives 1100/9 = 122. Unknown ratios keep
     * the width, and the params are set back either way so the view lays out again.
     */
    private void setAspectRatio(int i){
    	ViewGroup.LayoutParams lp = null;
    	if(mHighlightView != null) {
    		lp = mHighlightView.getLayoutParams();
	        switch (i) {
	            case 1:
	                lp.width = lp.height * 3/2 ;
	                break;
	            case 2:
	                lp.width = lp.height * 16/9;
	                break;
	            case 3:
	                lp.width = lp.height * 4/3 ;
	                break;
	            case 4:
	                lp.width = lp.height * 5/3 ;
	                break;
	            case 5:
	                lp.width = lp.height * 11/9 ;
	                break;
	        }
	        Log.d(LOG_TAG, "setAspectRatio: "+i+", size: "+lp.width+"x"+lp.height);
    	}
	    if(mHighlightView != null) mHighlightView.setLayoutParams(lp);
    }

    /**
     * Marks the texture ready and, if a start was deferred, tries it now. The pending flag ends
     * false even when that attempt fails, since the failure path sets it true and it is cleared
     * right after.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
            int width, int height) {
        LOG.log(Level.INFO, "onSurfaceTextureAvailable, width=" + width 
                + ", height=" + height);
        mHaveSurfaceTexture = true;
        if(mPendingStartPreview) {
            startPreviewThread();
            mPendingStartPreview = false;
        }
    }

    /**
     * Forwards the size change to the layout listener so the picker layout is updated too.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
            int width, int height) {
        Log.d(LOG_TAG, "onSurfaceTextureSizeChanged, width=" + width 
                + ", height=" + height);
        mHaveSurfaceTexture = true;        
        if(mUpdateUILayoutListner!=null){
            mUpdateUILayoutListner.onSurfaceTextureSizeChanged();
            mUpdateUILayoutListner.onUpdatePickerLayout();
        }
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LOG.log(Level.INFO, "onSurfaceTextureDestroyed");
        mHaveSurfaceTexture = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }
    
    /**
     * Unlike the texture callback, this does not consume a pending start.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceCreated");
        mHaveSurface = true;
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.d(LOG_TAG, "surfaceChanged, format=" + i + ", width=" + j + ", height=" + k);
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(LOG_TAG, "surfaceDestroyed");
        mHaveSurface = false;
    }
    
    /**
     * Quits any earlier thread first so only one looper serves this manager; the new thread starts
     * itself in its constructor.
     */
    private void createPreviewThread(final Activity activity) {
        if (mPreviewThread != null) {
            mPreviewThread.quit();
            mPreviewThread = null;
        }
        mPreviewThread = new PreviewThread(mSurfaceHolder,activity);
    }
      
    /**
     * Plays only with a thread, a loaded project and either surface kind. Loaded without a surface
     * leaves a pending start for the texture callback; a start requested before the load finishes
     * is not remembered.
     */
    public boolean startPreviewThread() {
        if (mPreviewThread != null && isProjectLoaded() && (mHaveSurface || mHaveSurfaceTexture)) {
            mPreviewThread.startPreviewPlayback();
            return true;
        }
        if(isProjectLoaded()) {
            mPendingStartPreview = true;
        }
        Log.d(LOG_TAG, "startPreviewThread fail, mProjectLoaded ="+isProjectLoaded()+", mHaveSurface = "+mHaveSurface+", mHaveSurfaceTexture = "+mHaveSurfaceTexture);
        return false;
    }   
    
    /**
     * Only the activity that created the thread can release it, so teardown of an older activity
     * cannot quit a newer one's thread.
     */
    public void releasePreviewThread(final Activity activity) {
        if(mPreviewThread != null && mPreviewThread.getActivity() == activity) {
            mPreviewThread.quit();
            mPreviewThread = null;
        } else {
            LOG.log(Level.WARNING, "Fail to release PreviewThread: " + activity + " v.s. "+ activity);
        } 
    }
      
    /**
     * Wraps one key and value in a Bundle and reports it as callback type 100; the play status
     * strings start_play, pause_play, resume_play and stop_play all go out through here under
     * zero_player.
     */
    private void sendPlayCallback(String type,String info ){
        Bundle bundle = new Bundle();
        bundle.putString(type, info);
        if(mPreviewPlayerListener != null)
            mPreviewPlayerListener.onCallback(100, bundle);
    }
    
    /**
     * True only for PREPARING, whereas the thread's own isPreparing also counts PREPARED.
     */
    public boolean isPreparing() {
        if(mPreviewThread != null)
            return (mPreviewThread.getPreviewState() == PreviewThread.PREVIEW_STATE_PREAPRING);
        return false;
    }


    /**
     * Looper thread that makes the player calls for preview commands. Each command clears mQueue,
     * enqueues one Runnable and posts mProcessQueueRunnable, so a newer command discards any that
     * has not run yet. The state moves STOPPED to PREPARING on start, PREPARING to PREPARED on
     * callback type 1, and to STARTED on onStart, with PAUSING, PAUSED and STOPPING in between.
     * mPreviewState is written from both the caller and this thread without a lock.
     */
    private class PreviewThread extends Thread {
        /**
         * State captured at seekStart; seekStop and seekComplete use it to decide between
         * starting, seeking and resuming.
         */
        private  int mSeekingState;
        private  int stop_count = 0;
        private Handler mThreadHandler;
        /**
         * The first check runs after 50 ms and retries come every 100 ms, so checks 1 to 30 fall
         * between 50 and 2950 ms and the 31st, near 3050 ms, forces the stop.
         */
        public final static int stop_count_MAX = 30;
        private Looper mLooper = null;
        private AtomicBoolean mQuited = new AtomicBoolean(false);
        private final AtomicBoolean mNotifyToMakeCurrentThread = new AtomicBoolean(false);
        /**
         * Drains the queue; before each command it honors a pending makeCurrentThread request by
         * installing a fresh adapter and calling makeCurrentThread on the player from this thread,
         * then clears the request.
         */
        private final Runnable mProcessQueueRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable r;
                while((r = mQueue.poll()) != null) {
                    if(mNotifyToMakeCurrentThread.get() && mPlayer != null) {
                        LOG.log(Level.INFO, "mPlayer.makeCurrentThread()");
                        mPlayer.setListener(new ZeroEditingPreviewPlayerManager());
                        mPlayer.makeCurrentThread();
                        mNotifyToMakeCurrentThread.set(false);
                    }
                    r.run();
                }
            }
        };
        /**
         * A concurrent queue, because callers add from their own thread while this thread polls.
         */
        private final Queue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
        private int mPreviewState;
        public static final int PREVIEW_STATE_STARTING = 1;
        public static final int PREVIEW_STATE_STARTED = 2;
        public static final int PREVIEW_STATE_STOPPED = 0;
        public static final int PREVIEW_STATE_STOPPING = 3;
        public static final int PREVIEW_STATE_PAUSING = 4;
        public static final int PREVIEW_STATE_PAUSED = 5;
        public static final int PREVIEW_STATE_PREAPRED = 6;
        public static final int PREVIEW_STATE_PREAPRING = 7;
        private final Activity mActivity;

        /**
         * Starts the thread at once; run posts the queue processor once the looper exists, so
         * commands added before the handler is ready are still handled.
         */
        public PreviewThread(final SurfaceHolder surfaceholder,final Activity activity) {
            super("Videohight PreviewThread");
            mSurfaceHolder = surfaceholder;
            mPreviewState = PREVIEW_STATE_STOPPED;
            mActivity = activity;
            start();
        }
        
        /**
         * Deferred: the switch happens on this thread before the next queued command, not here.
         */
        public  void makeCurrentThread(){
            mNotifyToMakeCurrentThread.set(true);
        }
    
        /**
         * Replaces any queued command with the initial load. The loaded flag is cleared first so
         * starts wait for the new onLoad. The caller package switches when the fragment came from
         * "gallery". Groups of type "mcm_event" load with action -1 and the event cover ids;
         * others use action 10 and getPrismCoverID. A non-zero load result or any exception
         * reports error 2; an exception also queues a stop.
         */
        public void setPlayer(final String[] userSelectedUris, final Bundle fbundle) {
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {
                        Log.d(LOG_TAG,
                                "EOPTag mPlayer.setListener " + Thread.currentThread());    
                        mPlayer.setListener(new ZeroEditingPreviewPlayerManager());
                        updateParameters();
                        setProjectLoaded(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("collectionType", mLoadCollectionType);
						String callerPackage = "com.htc.zero";
						if ("gallery".equals(FragmentInput.getCurrent().getFromApp())) {
							callerPackage = "com.htc.album";
						}
						bundle.putString("caller_package", callerPackage);
                        Log.d(LOG_TAG,
                                "EOPTag  makeCurrentThread");
                        mPlayer.setFeature(2, bundle);
                        // The parent id and media provider URI are added after setFeature and then
                        // go out with the load call in the same bundle.
                        if(FragmentInput.getCurrent().getParentID() != null){
                            bundle.putString("parentId_key", FragmentInput.getCurrent().getParentID());
                        }
                        bundle.putParcelable("LOAD_MEDIA_PROVIDER_URI", FragmentInput.getCurrent().getMediaProviderUri());
                        if("mcm_event".equals(FragmentInput.getCurrent().getGroupType())){
                            if (mPlayer.load(mLoadProjectPath, 
                                    mLoadParamsValues, mLoadCoverIDs,
                                    mLoadEventID, mLoadProjectName, mProjectDate, null, null,userSelectedUris, 
                                    -1, new Point(mVideoWidth, mVideoHeight), 0, 0, null, bundle) != 0) {
                                if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                            } 
                        }else{
                        		
                        		Log.d(LOG_TAG, "EOPTag  mPlayer.load GEN_PROJECT_ACTION_PRISM");
                                    ZeroPerformance.getGlobal().addTimeStamp("PreviewPlayer.load");
                                    if (mPlayer.load(mLoadProjectPath, 
                                                mLoadParamsValues, FragmentInput.getCurrent().getPrismCoverID(),
                                                mLoadEventID, mLoadProjectName, mProjectDate,null, null,userSelectedUris, 
                                        10, new Point(mVideoWidth, mVideoHeight), 0,  0, null, bundle) != 0) {
                                        if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                                    } 
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d(LOG_TAG,
                                "Exception setPlayer ");
                        if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                        previewStopped(true);
                    }
                } 
            });  
            if (mThreadHandler != null) {   
                mThreadHandler.post(mProcessQueueRunnable);  
            }      
        }
        
        /**
         * Synchronized with run on mQuited: quitting before run prepares the looper means no
         * looper is ever made; quitting afterwards removes every pending post and ends the loop.
         */
        public void quit() {
            synchronized (mQuited) {
                if (mThreadHandler != null) {
                    mThreadHandler.removeCallbacksAndMessages(null);
                }
                mQuited.set(true);
                if(mLooper != null){ 
                    mLooper.quit();
                }
            }
        }
        
        /**
         * Reached through callback type 1; startPreviewPlayback and resumePreviewPlayback both
         * accept this state.
         */
        public void nativePrepared() {
            Log.d(LOG_TAG, "nativePrepared PREVIEW_STATE_PREAPRED");
            mPreviewState = PREVIEW_STATE_PREAPRED;
        }
        
        /**
         * Reached through the player's onStart once a listener is set; this is where PREPARING or
         * STARTING becomes STARTED.
         */
        public void nativeOnStarted() {
            Log.d(LOG_TAG, "nativeOnStarted PREVIEW_STATE_STARTED");
            mPreviewState = PREVIEW_STATE_STARTED ;
        }
        
        public  int getPreviewState(){
            return mPreviewState;
        }

        private boolean isPlaying() {
            return isPlaying(mPreviewState);
        }

        public boolean isPaused(){
            return mPreviewState == PREVIEW_STATE_PAUSED;
        }
        
        
        /**
         * STARTING counts as playing, so a pause or seek that arrives during a resume is honored.
         */
        private boolean isPlaying(int stat){
           return (stat == PREVIEW_STATE_STARTING || stat == PREVIEW_STATE_STARTED) ? true : false;
        }
        
        /**
         * Includes PREPARED, so stopPlayback also stops a preview that is prepared but not yet
         * started.
         */
        private boolean isPreparing() {
            return mPreviewState == PREVIEW_STATE_PREAPRING 
                    || mPreviewState == PREVIEW_STATE_PREAPRED;
        }
        
        private boolean isStopped() {
            return mPreviewState == PREVIEW_STATE_STOPPED ;
        }

        /**
         * Remembers the state at seek start so seekStop and seekComplete can restore it; a playing
         * preview is paused with the seek flag set.
         */
        public void seekStart() {
            mSeekingState = mPreviewState;
            LOG.log(Level.INFO, "seekStart: " + mSeekingState);
            if(isPlaying()){
                pausePreviewPlayback(true);
            }                   
        }
        
        /**
         * Acts only with a project. From STOPPED it starts play at the target unless within 1000
         * ms of the end: in a 60000 ms project, 30000 starts there, while 59500 only reports
         * stop_play. Every other state queues a seek.
         */
        public void seekStop(final long mtimeMs) {
            {
               if(getVideoProject() != null){
                    if(mSeekingState == PREVIEW_STATE_STOPPED){
                        Log.d(LOG_TAG, "EVENT_ID_SEEK_STOP startPreviewPlayback mtimeMs = "+mtimeMs+ " dif = "+ Math.abs(mtimeMs - (getVideoProject().getProjectDuration())));
                        // Seeking to the very end reports a stop instead of restarting playback
                        if( Math.abs(mtimeMs - (getVideoProject().getProjectDuration()))>  1000)
                            startPreviewPlayback(mtimeMs);
                        else
                            sendPlayCallback("zero_player", "stop_play");       
                    }else if(isPlaying(mSeekingState)){
                       SeekPreview(mtimeMs);
                    }else{
                        SeekPreview(mtimeMs);
                    }
                }
            }
        }
        
        /**
         * Marks a seek in flight and replaces queued commands with one seek. A target at or past
         * duration plus music start stops the preview instead: 60000 + 2000 means 62000 or later
         * stops. A throw from the player also stops it.
         */
        private void SeekPreview(final long fromMs) {
            Log.d(LOG_TAG, "SeekPreview at: " + fromMs);
            mSeekComplete = false;
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    if(getVideoProject() != null){
                        try {
                            if(fromMs >= getVideoProject().getProjectDuration()+mMusicStartTimeMs){
                                resetSeekStatus();
                            }else{
                                mPlayer.seekPreview(mHighlightView, fromMs);
                            }
                        }catch(Exception e){
                            Log.d(LOG_TAG, "Exception SeekPreview at: " + fromMs);
                            resetSeekStatus();
                        }
                    }
                } 
            });  
            if (mThreadHandler != null) {   
                mThreadHandler.post(mProcessQueueRunnable);  
            }          
        }

        protected  void resetSeekStatus() {
            previewStopped(true);
        }
        
        /**
         * Resumes only when playback was running at seekStart, so a seek begun from pause stays
         * paused.
         */
        public void seekComplete() {
            LOG.log(Level.INFO, "seekComplete()");
            mSeekComplete = true;
            if(isPlaying(mSeekingState)){
                resumePreviewPlayback();
            }else{
                LOG.log(Level.INFO, "Drop seekComplete() event due to not in playing state: " + mSeekingState);
            }          
        }

        private void startPreviewPlayback() {
        	long fromMs = 0;
            startPreviewPlayback(fromMs);
        }
            
        /**
         * Accepts only STOPPED, PAUSED or PREPARED. PREPARING is set when the command runs on this
         * thread, not when it is queued. A non-zero start code becomes an exception, so the catch
         * reports error 12, sets PREPARED and queues a stop that ends in STOPPED. With no view the
         * state stays PREPARING until later events.
         */
        private void startPreviewPlayback(final long fromMs) { 
            if(mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED || mPreviewState == PREVIEW_STATE_PREAPRED){
                // do nothing
            } else {
                Log.d(LOG_TAG, "Preview did not start: " + mPreviewState);
                return;
            }
            
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {
                        mPreviewState = PREVIEW_STATE_PREAPRING;
                        mPlayer.setDuration(-1);                       
                        if (mHighlightView != null) {
                            final int error = mPlayer.startPreview(mHighlightView, (int) fromMs,null, new Bundle());
                            if (error != 0) {
                                throw new RuntimeException(
                                        "Fail to call startPreview(), error = " + error);
                            }
                        }
                    } catch (Throwable ex) {
                        Log.w(LOG_TAG, "Cannot start preview: " + ex);
                        if(mPreviewPlayerListener != null) 
                            mPreviewPlayerListener.onError(12);
                        mPreviewState = PREVIEW_STATE_PREAPRED;
                        previewStopped(true);
                    }
                } 
            });  
            if (mThreadHandler != null)  
                mThreadHandler.post(mProcessQueueRunnable);                
        }
        
        /**
         * Sets STARTING on the caller's thread at once so repeated calls are refused; the queued
         * command sets STARTED and reports resume_play on success, while a failure sets STOPPED
         * and queues a stop. The offset given to resumePreview is always 0.
         */
        private void resumePreviewPlayback() {
            if(mPreviewState == PREVIEW_STATE_STOPPED || mPreviewState == PREVIEW_STATE_PAUSED || mPreviewState == PREVIEW_STATE_PREAPRED){
                // do nothing
            } else {
                Log.d(LOG_TAG, "Preview did not resume: " + mPreviewState);
                return;
            }
            
            mPreviewState = PREVIEW_STATE_STARTING;
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {
                        if (mHighlightView != null) {
                            final int error = mPlayer.resumePreview(mHighlightView, 0);
                            if (error != 0) {
                                throw new RuntimeException(
                                        "Fail to call resumePreview(), error = " + error);
                            }
                        }
                        mPreviewState = PREVIEW_STATE_STARTED;
                        sendPlayCallback("zero_player", "resume_play");
                        LOG.log(Level.INFO, "Execute resumePreviewPlayback()");
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Cannot resume preview: " + ex);
                        mPreviewState = PREVIEW_STATE_STOPPED;
                        previewStopped(true);
                    }
                } 
            });  
            if (mThreadHandler != null) 
                mThreadHandler.post(mProcessQueueRunnable);              
        }
    
        /**
         * Posted straight to the handler rather than the queue, so a later command clearing mQueue
         * does not drop it; quit still removes it if it has not run.
         */
        public void releaseCurrentVideo(){
        	mThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mPlayer != null){
					 mPlayer.releaseCurrentVideo();
					}
				}
			});
        }

        /**
         * STOPPED and STOPPING are ignored. STARTING and PREPARING poll until PREPARED or STARTED
         * and then stop; if the state turns to anything else meanwhile, polling ends with no stop.
         * Every other state stops at once.
         */
        private void stopPreviewPlayback() { 
            Log.d(LOG_TAG, "PreviewThread stopPreviewPlayback  mPreviewState=  "+mPreviewState);
            switch(mPreviewState){
            case PREVIEW_STATE_STOPPED:
            case PREVIEW_STATE_STOPPING:
                Log.d(LOG_TAG, "PreviewThread did not call stop mPreviewState = " + mPreviewState);
                break;
            case PREVIEW_STATE_STARTING:
            case PREVIEW_STATE_PREAPRING:
                // Wait for the transition to finish before stopping, up to stop_count_MAX retries
                stop_count = 0;
                mThreadHandler.postDelayed(new Runnable() {
                    public void run() {
                        // The counter is reset each time a wait begins, so each stop request gets
                        // its own full window of retries.
                        stop_count++;
                        if(stop_count <=  stop_count_MAX ){
                            if(mPreviewState == PREVIEW_STATE_STARTED ){
                                Log.d(LOG_TAG, "PreviewThread status = PREVIEW_STATE_STARTED now, goint to stopPreview");
                                previewStopped(false);
                            }else if( mPreviewState == PREVIEW_STATE_PREAPRED){
                                Log.d(LOG_TAG, "PreviewThread status = PREVIEW_STATE_PREAPRED now, goint to stopPreview");
                                previewStopped(false);
                            }else if (mPreviewState == PREVIEW_STATE_STARTING) {  
                                mThreadHandler.postDelayed(this, 100); 
                                Log.d(LOG_TAG, "PreviewThread waiting for PREVIEW_STATE_STARTED stop_count = " + stop_count);
                            }else if(mPreviewState == PREVIEW_STATE_PREAPRING){
                                mThreadHandler.postDelayed(this, 100); 
                                Log.d(LOG_TAG, "PreviewThread waiting for PREVIEW_STATE_PREAPRED stop_count = " + stop_count);
                            }else{
                                Log.d(LOG_TAG, "PreviewThread PREVIEW_STATE_STOPPED while waiting, stop_count = " + stop_count);
                            }
                        }else{
                            Log.d(LOG_TAG, "PreviewThread goint to stopPreview of timeout");
                            previewStopped(false);
                        }
                    }
                }, 50);
                break;
            default:
                Log.d(LOG_TAG, "PreviewThread going to previewStopped(false)");
                previewStopped(false);
            }  
        }
        
        /**
         * Only STARTING or STARTED pause: the state becomes PAUSING now and PAUSED when the queued
         * pause runs. PREPARING, PREPARED and PAUSING fall to the default branch and are only
         * logged.
         */
        private void pausePreviewPlayback(final boolean isforSeek) {
            switch(mPreviewState){
            case PREVIEW_STATE_STOPPING:
                Log.d(LOG_TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPING");
                break;
            case PREVIEW_STATE_STOPPED:
                Log.d(LOG_TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STOPPED");
                break;  
            case PREVIEW_STATE_PAUSED:
                Log.d(LOG_TAG, "pausePreviewPlayback: State was PREVIEW_STATE_PAUSED");
                break;        
            case PREVIEW_STATE_STARTING:
            case PREVIEW_STATE_STARTED:
                Log.d(LOG_TAG, "pausePreviewPlayback: State was PREVIEW_STATE_STARTED");
                mPreviewState = PREVIEW_STATE_PAUSING;
                previewPaused(false,isforSeek);
                break;
            default:
                Log.e(LOG_TAG, "pausePreviewPlayback state: " + mPreviewState);
                break;            
            }    
        }

        /**
         * Moves through STOPPING to STOPPED on the preview thread and reports "stop_play". If
         * stopPreview throws, the failure is logged and the state still becomes STOPPED.
         */
        private void previewStopped(final boolean error) {
            Log.d(LOG_TAG, "PreviewThread previewStopped");
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {
                        // STOPPING is visible to callers while the player call runs, so stop and
                        // pause requests arriving meanwhile are dropped.
                        mPreviewState = PREVIEW_STATE_STOPPING;
                        Log.d(LOG_TAG, "PreviewThread going to mPlayer.stopPreview()");
                        mPlayer.stopPreview();
                        sendPlayCallback("zero_player", "stop_play");       
                        Log.d(LOG_TAG, "PreviewThread done mPlayer.stopPreview()");
                        mPreviewState = PREVIEW_STATE_STOPPED;
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "PreviewThread cannot stop preview: " + ex);
                        mPreviewState = PREVIEW_STATE_STOPPED;
                    }
                } 
            });  
            if (mThreadHandler != null) 
                mThreadHandler.post(mProcessQueueRunnable);                
        }
        
        /**
         * With no view the player is not called, yet the state still becomes PAUSED and pause_play
         * is reported. On an exception the state becomes PAUSED and a stop is queued, which
         * replaces any other pending command.
         */
        private void previewPaused(final boolean error,final boolean isforSeek) {
            Log.d(LOG_TAG, "previewPaused");
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {
                        if (mHighlightView != null) {
                            mPlayer.pausePreview(isforSeek);
                        }
                        mPreviewState = PREVIEW_STATE_PAUSED;
                        sendPlayCallback("zero_player", "pause_play");
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Cannot Paused preview: " + ex);
                        mPreviewState = PREVIEW_STATE_PAUSED;
                        previewStopped(true);
                    }
                } 
            });  
            if (mThreadHandler != null) 
                mThreadHandler.post(mProcessQueueRunnable);              
        }

        /**
         * Prepares the looper at maximum priority, binds the handler to it and posts the queue
         * processor at once, to pick up commands added before the handler existed. If quit came
         * first no looper is made, so the loop is skipped and the thread ends.
         */
        @Override
        public void run() {
            synchronized (mQuited) {
                if (!mQuited.get()) {
                    setPriority(Thread.MAX_PRIORITY);   
                    Looper.prepare(); 
                    mLooper = Looper.myLooper();
                    mThreadHandler = new Handler();       
                    mThreadHandler.post(mProcessQueueRunnable);   
                }
            }
            if(mLooper != null)
                Looper.loop();
        }
        
        /**
         * Runs on this thread: stops playback, installs a fresh adapter, writes the title into the
         * project and saves it before the reload, and sets the load feature bundle.
         * stopPreviewPlayback only queues or schedules the stop, which runs after this command
         * returns, so a state other than STOPPED polls every 100 ms after an initial 50 until
         * STOPPED and then loads. An exception reports error 2, sets PAUSED and queues a stop.
         */
        private void restartPreviewPlayback(final Uri mediaProviderUri,final String where,
                final String[] whereArgs, final int[] coverIDs,final String eventID, final String projectName, final String projectDate,
                final String theme, final String music,final String[] userSelecteduris, final int actID, final Point viewSize, final long userSelAudioStartTime, final long userSelAudioEndTime, final String collectionType, final String title) {
            mQueue.clear();
            mQueue.add(new Runnable() {
                public void run() {
                    try {

                    	stopPreviewPlayback();
                    	mPlayer.setListener(new ZeroEditingPreviewPlayerManager());
                        Log.d(LOG_TAG, "[PreviewThread restart]  mPreviewState=  "+mPreviewState);
                        Log.d(LOG_TAG, "in PreviewThread, setTitle before load");
                        VideoEditorProject project = getVideoProject();
                        if(project != null) {
                            project.setTitle(title);
                            mPlayer.saveProejctChanges(project);                        	
                        }
                    	Bundle bundle = new Bundle();
                    	bundle.putString("collectionType", collectionType);
                        bundle.putParcelable("LOAD_MEDIA_PROVIDER_URI", mediaProviderUri);
						String callerPackage = "com.htc.zero";
						if ("gallery".equals(FragmentInput.getCurrent().getFromApp())) {
							callerPackage = "com.htc.album";
						}
						bundle.putString("caller_package", callerPackage);
                        mPlayer.setFeature(2, bundle);
                        switch(mPreviewState){
                        case PREVIEW_STATE_STOPPED:
                            Log.d(LOG_TAG, "[PreviewThread restart] PREVIEW_STATE_STOPPED: going to mPlayer.load");
                            // Loads at once only when the preview was already stopped, so no stop
                            // is pending that could overtake the load.
                            if (mPlayer.load(where, whereArgs, coverIDs,
                                    eventID, projectName, projectDate, theme, music,userSelecteduris,actID,
                                    viewSize, userSelAudioStartTime, userSelAudioEndTime, collectionType, bundle) != 0) {
                                    if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                                  } 
                            break;
                        default:
                            // Poll until the preview has stopped, then load
                            mThreadHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mPreviewState != PREVIEW_STATE_STOPPED) {  
                                        mThreadHandler.postDelayed(this, 100); 
                                        Log.d(LOG_TAG, "[PreviewThread restart] waiting for PREVIEW_STATE_STOPPED");
                                    }else{
                                        Log.d(LOG_TAG, "[PreviewThread restart] PREVIEW_STATE_STOPPED while waiting");
                                        if (mPlayer.load(where, whereArgs, coverIDs,
                                                eventID, projectName, projectDate, theme, music,userSelecteduris, actID, viewSize, 
                                                userSelAudioStartTime, userSelAudioEndTime, collectionType, bundle) != 0) {
                                                if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                                              }                         
                                    }
                                }
                            }, 50); 
                            break;
                        }
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Cannot restartPreviewPlayback preview: " + ex);
                        if(mPreviewPlayerListener != null) mPreviewPlayerListener.onError(2);
                        mPreviewState = PREVIEW_STATE_PAUSED;          
                        previewStopped(true);
                    }
                } 
            });  
            if (mThreadHandler != null) 
                mThreadHandler.post(mProcessQueueRunnable);          
        }

        private Activity getActivity() {
            return mActivity;
        }
    }

    /**
     * Adapter registered with the player: its callbacks update this manager and the preview thread
     * before reaching mPreviewPlayerListener.
     */
    private final class  ZeroEditingPreviewPlayerManager
        implements ZeroEditingPreviewPlayerListenerV2 {

        /**
         * Marks the project loaded and copies its title into mTitle, so the next restart writes
         * the same title back, before notifying the listener; playback is not started here.
         */
        public void onLoad() {
            Log.d(LOG_TAG, "ZeroEditingPreviewPlayerListener onLoad mHaveSurface = "+mHaveSurface + " mHaveSurfaceTexture = "+mHaveSurfaceTexture);
            setProjectLoaded(true);
            VideoEditorProject project = HighlightViewManager.getVideoProject();
			if(project != null) {
				String title = project.getTitle();
				HighlightViewManager.this.setTitle(title);
				Log.d(LOG_TAG, "setTitle after loaded: " + title);
			}
            if(mPreviewPlayerListener != null)
                mPreviewPlayerListener.onLoad();
        }
        
        /**
         * Code 6 is dropped and logged as a not-current-thread error; other codes are forwarded
         * and the current video is released on the thread. Without a listener nothing happens.
         */
        public void onError(int errorCode) {
            LOG.log(Level.INFO, "ZeroEditingPreviewPlayerListener onError:" + errorCode);
            if(mPreviewPlayerListener != null) {
                if (errorCode != 6) {
                    mPreviewPlayerListener.onError(errorCode);
                    if (checkPreviewThread()) 
                        mPreviewThread.releaseCurrentVideo();
                } else {
                    LOG.log(Level.CONFIG, "Ignore not current thread error: " + errorCode);
                }
            } else {
                LOG.log(Level.WARNING, "No listener to handle onError event");
            }
        }

        /**
         * The thread moves to STARTED only when a listener is set, since all handling sits inside
         * that check.
         */
        public void onStart() {
            LOG.log(Level.INFO, "ZeroEditingPreviewPlayerListener onStart");       
            if(mPreviewPlayerListener != null) {
                mPreviewPlayerListener.onStart();                
                if(mPreviewThread != null)
                    mPreviewThread.nativeOnStarted();
                sendPlayCallback("zero_player", "start_play");
            } else {
                LOG.log(Level.WARNING, "No listener to handle onStart event");
            }
        }
    
        /**
         * Queues the stop before telling the listener; without a listener no stop happens.
         */
        public void onStop() {
            Log.d(LOG_TAG, "ZeroEditingPreviewPlayerListener onStop");
            if( mPreviewPlayerListener != null) {
             stopPlayback();   
             mPreviewPlayerListener.onStop();
            }
        }

        /**
         * Resizes the view before forwarding, so the listener sees the new layout params.
         */
        public void onSetAspectRatio(int ratio) {
            Log.d(LOG_TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");

            setAspectRatio(ratio);

            if( mPreviewPlayerListener != null) {
              mPreviewPlayerListener.onSetAspectRatio(ratio);
            }
        }
        
        public void onDurationFinished() {
            if( mPreviewPlayerListener != null) {
              mPreviewPlayerListener.onDurationFinished();
            }
        }
        
        /**
         * Without a listener every branch is skipped, including type 4, which drives seekComplete,
         * and type 1, which drives nativePrepared. Type 1001 saves a new cover path only when the
         * reported project name equals the current one and the path differs from the stored cover.
         * Every type is then forwarded, and 0 is returned.
         */
        public int onCallback(final int type, final Bundle args) {
            if (mPreviewPlayerListener != null) {
                if (type == 4){
                    if(mPreviewThread != null)
                        mPreviewThread.seekComplete();
                } else if(type == 1) {
                    if(mPreviewThread != null)
                        mPreviewThread.nativePrepared();
                } else if(type == 1001) {
                    // Persist a new cover path reported for the current project
                    if (args != null) {
                        final String path = args.getString("cover_path");
                        if (path != null 
                            && mPlayer != null 
                            && getVideoProject()!= null) {
                            final String current_prjName = getVideoProject().getName();
                            final String prjName = args.getString("project_name");
                            final String prj_Cover = HighlightViewManager.getVideoProject().getCoverPath();
                            if (prjName != null 
                                && current_prjName != null
                                && prjName.equals(current_prjName) 
                                && !path.equals(prj_Cover)) {
                                LOG.log(Level.INFO, "cover_debug, save cover path = "+path);
                                HighlightViewManager.getVideoProject().setCoverPath(path);
                                mPlayer.saveProejctChanges(getVideoProject());
                            }
                        }
                    } 
                }
                if (mPreviewPlayerListener != null) {
                    mPreviewPlayerListener.onCallback(type, args);
                }
            }
            return 0;
        }

        @Override
        public void onProgress(long timeMs) {
            if (mPreviewPlayerListener != null) {
                mPreviewPlayerListener.onProgress(timeMs);
            }
        }
		
		/**
		 * The start time is stored even without a listener, because SeekPreview needs it to bound
		 * seeks.
		 */
		@Override
		public void onMusicTime(long StartTimeMs, long EndTimeMs) {
            if (mPreviewPlayerListener != null) {
                mPreviewPlayerListener.onMusicTime(StartTimeMs, EndTimeMs);
            }
            mMusicStartTimeMs = StartTimeMs;
		}

    }

    public boolean IsSeekCompleted(){
        return mSeekComplete;
    }
    
    /**
     * 0 without a thread, which equals PREVIEW_STATE_STOPPED.
     */
    public int getPreviewState(){ 
        return mPreviewThread != null ? mPreviewThread.getPreviewState() : 0 ;
    }
    
    /**
     * Copies the cached query fields and the mute choice; the fields are whatever updateParameters
     * last stored.
     */
    public void setFullScreenIntentPar(final Intent intent){
        intent.putExtra("sqlString", mLoadProjectPath);
        intent.putExtra("eventId", mLoadEventID);
        intent.putExtra("query_parameter_string", mLoadParamsValues);
        intent.putExtra("display_name", mLoadProjectName);
        intent.putExtra("project_date", mProjectDate);
        intent.putExtra("cover_ids", mLoadCoverIDs);
        intent.putExtra("current_mute_status", mMute);
    }
    
    public void setResume(final boolean flag) {
        
        mResumed = flag;
    }
    
    public boolean isResume() {
        return mResumed;
    }
    
    public String getEventId() {
        return mLoadEventID;
    }
    
    public boolean isProjectLoaded(){
        return mProjectLoaded;
    }
    
    /**
     * Clears only the flag; unlike cancelLoading, the player is not told.
     */
    public void clearProjectLoaded(){ 
        setProjectLoaded(false);
    }
    
    public void setUpdateUILayoutListner(UpdateUILayoutListner listner){
        mUpdateUILayoutListner = null;
        mUpdateUILayoutListner = listner;
    }

    public static interface UpdateUILayoutListner {
        void onUpdatePickerLayout();
        void onSurfaceTextureSizeChanged();
    }
    
    /**
     * Deduplicates media item file names in first-seen order while holding the list's lock, drops
     * the last unique name when the theme has an outro, and maps each remaining path to a content
     * URI, skipping any that do not resolve. Files a, b, a, c with an outro give paths a, b, c and
     * URIs for a and b only. Returns null with no project or editor, or on any exception.
     */
    public ArrayList<Uri> getPlayListUri(final Context context){
        ArrayList<Uri> Uris = new ArrayList<Uri>();
        try {
            if(getVideoProject() == null || getVideoProject().getVideoEditor() == null ){
                return null;
            }
            List<MediaItem> mediaItems = getVideoProject().getVideoEditor().getAllMediaItems(); 
         
            List<String> pathList = new ArrayList<String>();
            final Bundle properties = new Bundle();
    
            //remove the same content
            synchronized(mediaItems) {
            	for(MediaItem mmm : mediaItems) {
                    boolean find = false;
                    for(String pl : pathList) {
                        if(pl.equals(mmm.getFilename())) {
                            find = true;
                            break;
                        }
                    }
                    if(!find) pathList.add(mmm.getFilename());

                }
            }
    		Uri mediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
        	// The default provider URI applies only when there is no current fragment input.
        	if(FragmentInput.getCurrent() != null) mediaProviderUri = FragmentInput.getCurrent().getMediaProviderUri();
        		ZeroTheme zTheme = new ZeroTheme(getVideoProject().getZTheme() );
        		// Without the static outro the last item is left out
        		int count = (zTheme.getOutro() != ZeroTheme.ZERO_THEME_OUTRO_NONE) ? pathList.size()-1 : pathList.size();
        		// With an outro and an empty path list the count is -1, so the loop does not run
        		// and an empty list is returned.
        		for(int i = 0; i < count; i++) {
        			String path = pathList.get(i);
        			Uri uri = FileUtils.getFileContentUri(context,path,mediaProviderUri,properties);
        			if(uri != null) Uris.add(uri);
        		}
        	return Uris;
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * Unlike getPlayListUri, the outro item is removed from the raw media list before
     * deduplication, and the result follows feed order, not playlist order. Returns null with no
     * project or editor, and an empty list when the feed is null.
     */
    public ArrayList<Uri> getPlayListUri2(final Context context){
        if (getVideoProject() == null || getVideoProject().getVideoEditor() == null) {
            return null;
        }
        ArrayList<Uri> Uris = new ArrayList<Uri>();
        
        ArrayList<Item> mItems = new ArrayList<Item>();
        final Feed feed = getVideoProject().getEventFeed();        
        HashSet<Long> itemIds = new HashSet<Long>();
        LOG.log(Level.INFO, "Start to getPlayListUri2");
        mItems.clear();
        if(feed != null) {
            // Feed items whose link contains the project's own path are left out; the rest are
            // candidates, matched later by link.
            for(final Item item : feed.getItems()){
                if(!item.getLink().contains(getVideoProject().getPath())){
                    mItems.add(item);
                    itemIds.add(item.getId());
                }
            }
        } else {
            LOG.log(Level.WARNING, "feed was null: "+feed);
        }
        mItems.trimToSize();
        List<MediaItem> mediaItems = getVideoProject().getVideoEditor().getAllMediaItems();
        
        HashSet<String> playListSet = new HashSet<String>();
        List<String> pathList = new ArrayList<String>();
        		

        ZeroTheme zTheme = new ZeroTheme(getVideoProject().getZTheme() );
        // With an outro the last raw media item is not considered, so a duplicate elsewhere in the
        // list can still admit that file.
        int allItems = mediaItems.size();
        // Without the static outro the last item is left out
        if (zTheme.getOutro() != ZeroTheme.ZERO_THEME_OUTRO_NONE) {
            allItems--;
        }
                        
        synchronized(mediaItems) {
            for(int i = 0; i < allItems; i++) { 
                String fileName = mediaItems.get(i).getFilename();
                boolean find = false;
                for(String pl : pathList) {
                    if(pl.equals(fileName)) {
                        find = true;
                        break;
                    }
                }
                if(!find) { 
                    // A file matching the old video pattern also admits a sibling name built from
                    // its first capture group plus 006_SHOT.jpg, so the matching image in the feed
                    // is included too.
                    Matcher matcher = AssetsLoader.ZOE_VIDEO_PATTERN.matcher(fileName);
                    if (matcher.matches()) {
                        String zoeFileNameJpg = matcher.group(1) + "006_SHOT" + ".jpg";

                        playListSet.add(zoeFileNameJpg);
                        LOG.log(Level.INFO, "handle old ZOE format = "+zoeFileNameJpg);
                    }
                    playListSet.add(fileName);
                }
            }
        }
        LOG.log(Level.INFO, "The length of playlist: "+mediaItems.size());
        // Only candidates whose link matches a playlist name exactly become URIs, built from the
        // external files table and the item's id.
        for(final Item item : mItems) {
            if(playListSet.contains(item.getLink())) { 
                final Uri uri = MediaStore.Files.getContentUri("external", item.getId());
                Log.d(LOG_TAG, "[getPlayListUri2] uri = "+uri.toString());
                Uris.add(uri);
            }
        }
        return Uris;
    }

    public void setProjectLoaded(boolean mProjectLoaded) {
        this.mProjectLoaded = mProjectLoaded;
    }

	/**
	 * Creates the player if none exists, then passes it the new orientation with the view's
	 * current size; nothing is sent without a view.
	 */
	public void onDisplayOrientationChanged(final Context context,
			final int displayOrientation) {
		final ZeroEditingPreviewPlayerInterfaceV3 player 
        = HighlightViewManager.getPlayer(context);
		if(mHighlightView != null) {
			LOG.log(Level.INFO, "onDisplayOrientationChanged: " + mHighlightView.getWidth() + " x " + mHighlightView.getHeight());
			player.onDisplayOrientationChanged(displayOrientation,new Point(mHighlightView.getWidth(),mHighlightView.getHeight()));
		}
	}
	
	/**
	 * Clears the loaded flag before cancelling, so no start can go ahead on a cancelled load;
	 * throws if no player exists.
	 */
	public void cancelLoading() {
		mProjectLoaded  = false;
		mPlayer.cancelLoading();
	}

	/**
	 * A title set here, or copied from the project by onLoad, is written into the project on the
	 * next restart.
	 */
	public void setTitle(final String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
