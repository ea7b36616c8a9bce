/*
 * Runs the highlight-editing requests on a single IntentProcessor worker thread. The static
 * methods build pooled intents that carry an op code. dispatch hands each one either to a started
 * service or to the in-process thread-based instance, and processIntent carries out one op at a
 * time. completeRequest posts each outcome to the main thread, where onIntentProcessed passes it
 * to every registered ApiServiceListener. mPendingIntents holds each request that has not been
 * finalized; once it empties, a started service stops itself a second later. The loaded project
 * and its editor live in static volatile fields. Each export runs on a PreviewExportThread, and
 * its ExportListener or cancelExport ends it through mExportZeroFlag and the mExportStatus states
 * kept under mExportStatusLock.
 */
package com.htc.zeroediting.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.VideoEditor;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.service.local.LocalFileService;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.framework.HtcMAHelperInterface;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.generator.ZeroGeneratorImpl;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.control.ScriptComposer;
import com.htc.zeroediting.script.control.ScriptParser;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ViewUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The highlight editing back end. Requests arrive as intents whose "op" extra is one of the
 * ZeroEditingApi op codes, either through startService or, for a preview player in the same
 * process, through the thread-based instance (startThreadBasedApiService). One IntentProcessor
 * thread handles them in order; results go to the registered ApiServiceListeners on the main
 * thread (completeRequest, onIntentProcessed).
 */
public class ApiService extends Service implements ZeroEditingApi {
    /**
     * The nested listener classes and the export threads log through this shared logger; debug
     * traces go to android.util.Log through logd instead.
     */
    public static final Logger LOG = Logger.getLogger(ApiService.class.getName());

    /** Export error: the output file could not be written (no stopPreview is needed then). */
    public static final int MSG_TYPE_WRITEFILE_ERROR = 501;
    /** A clip with more pixels than 1080p (width * height) is a 2K clip: saving it asks first. */
    public static final int VIDEO_2K_SIZE = 1920 * 1080;
    /** The project's script items: the share, the export info and a project load read them from this file. */
    static final String SCRIPT_ITEMS_FILENAME = "script.json";

    /**
     * Every listener callback and every export progress step is posted through this handler, so
     * ApiServiceListener methods run on the main thread whichever thread produced the result.
     */
    static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Request intents are taken from this pool and put back once the code here stops reading them:
     * after onIntentProcessed finalizes a request, after an OP_POST_EXECUTOR marker runs, and
     * after loadImage has sent its query.
     */
    static final IntentPool mIntentPool = new IntentPool();
    /**
     * Guarded by its own monitor. Callers loop over the copy from listeners(), so a listener may
     * register or unregister during a callback without disturbing the loop.
     */
    static final List<ApiServiceListener> mListeners = new LinkedList<ApiServiceListener>();
    /**
     * Requests received but not yet finalized. It is static so the delayed stop runnable and both
     * kinds of instance share it, and tryToStopService stops the service only when it is empty.
     */
    static final Set<Intent> mPendingIntents = Collections.synchronizedSet(new HashSet<Intent>());
    /**
     * Paths whose deletion thread is still running; each is added when its thread starts and
     * removed in a finally block, so a deletion that throws is still removed.
     */
    static final Set<String> deletingProjects = Collections.synchronizedSet(new HashSet<String>());
    /** Intents for the thread-based instance, queued while it is being started or stopped. */
    static final LinkedBlockingQueue<Intent> THREAD_BASED_READY_TO_DISPATCH_INTENT_QUEUE = new LinkedBlockingQueue<Intent>();
    /**
     * Seeded with the current time, so generateId continues from the clock value rather than from
     * zero in each new process.
     */
    private static final AtomicLong sIdGenerator = new AtomicLong(System.currentTimeMillis());
    /**
     * Set only by startThreadBasedApiService and cleared by stopThreadBasedApiService. dispatch
     * reads it under the same class lock, so a request goes either to a fully initialised instance
     * or to startService.
     */
    private static ApiService sThreadBasedService;
    /**
     * Incremented once per export start, before the export notification is created with it;
     * getExportId exposes the latest value.
     */
    private static int sExportId;

    /**
     * The single loaded project. Methods copy it into a local before testing and using it, because
     * export threads and the main thread can clear it at any time through releaseEditor.
     */
    static volatile VideoEditorProject mVideoProject;
    /**
     * The editor that loadProject opened for mVideoProject; releaseEditor clears both fields
     * together.
     */
    static volatile HtcVideoEditorImpl mVideoEditor;
    /**
     * True from the start of export until finishExport, failExport or cancelExport clears it.
     * While it is true, a new export answers MSG_ZERO_BUSY, and releaseEditor keeps the editor as
     * long as mExportIntent is set.
     */
    static volatile boolean mExportZeroFlag;
    /**
     * Export percent set by onProgress, which caps it at 99. cancelExport deletes the partial file
     * unless this equals 100, and each way of ending an export resets it to 0.
     */
    static volatile int mExportPreviewProgress;
    /**
     * Hears progress, start, stop and error of the running export on the main thread; each way of
     * ending an export sets it back to null.
     */
    static VideoEditor.PreviewProgressListener mExportPreviewProgressListener;
    /**
     * Receives onStop(null) when cancelExport ends an export, and is then set to null.
     */
    static VideoEditor.PreviewProgressListener mCancelExportPreviewProgressListener;
    /**
     * The share intent of the running export, or null. finishExport attaches the new file's
     * content URI, raises the share notification and clears it.
     */
    static Intent mShareViaIntent;
    static ShareNotificationHelperInterface mShareNotificationHelper;
    /**
     * Starts at 1000 and grows by one for each share notification, so each finished share gets a
     * notification id of its own.
     */
    static int SHARE_NOTIFICATION_ID = 1000;

    /**
     * Moves STOPPED to STARTING (export), then STARTED (onStart), then STOPING, then STOPPED.
     * onStop and onError act only from STARTING or STARTED, so only the first of them finishes the
     * export, and a cancel that already reached STOPPED makes both do nothing.
     */
    final AtomicReference<ZeroEditingApi.ActionStatus> mExportStatus = new AtomicReference<ZeroEditingApi.ActionStatus>(ZeroEditingApi.ActionStatus.STOPPED);
    /**
     * stopPreview and the move to STOPPED happen while holding this lock, in cancelExport,
     * finishExport and failExport; onStart and the two finishing paths call notifyAll on it.
     */
    final Object mExportStatusLock = new Object();
    /**
     * Makes the increment of mAssetsLoaderRequestID atomic across threads.
     */
    final Object mLoadingEditorBySqlLock = new Object();
    /**
     * cancelAnalysisMusic calls notifyAll on this monitor, waking any thread waiting on it.
     */
    final Object mLoadingEditorPartialLock = new Object();
    final Object mZeroGeneratorLock = new Object();
    /**
     * Monitor for mStartReturned: onStartCommand sets it false while it submits a request, and
     * waitOnStartReturned waits on it.
     */
    private final Object mStartLock = new Object();
    private boolean mStartReturned = true;
    /**
     * Forwards export events to the Messenger of the request; it is built per export only when the
     * request carries one, and it is set back to null when the export ends.
     */
    RemoteProcessExportListener mRemoteProcessExportListener;
    /**
     * The notification of the running export; created in export, then completed, or showing an
     * error, when the export ends, and then dropped.
     */
    NotificationHelperInterface mNotificationHelper;
    /**
     * When set, export notifications are posted for this service instead of for this instance.
     */
    Service mHostService;
    /**
     * When true at the end of a non-share export, the finished file is deleted instead of added to
     * the media store.
     */
    boolean mDeleteExportDoneFile;
    /**
     * Passed to FileUtils.enterAccessFileSection and exitAccessFileSection around each write of a
     * project's XML, in saveProject and finishExport.
     */
    File lockFile;
    /**
     * Taken from PARAM_ZERO_PATH of the export request; after a non-empty export, finishExport
     * copies the file there and clears it.
     */
    String mShoeBoxExportFilePath;
    /**
     * The project XML's modified time taken at export start. finishExport records the exported
     * file in the project only if the time is still the same, that is, the project was not saved
     * in between.
     */
    long bSmartCachePreviousProjectTime;
    /**
     * The request of the running export. endExportRequest takes it out of mPendingIntents, and
     * while it is set, releaseEditor keeps the editor for the export.
     */
    Intent mExportIntent;
    /**
     * The music analysis generator; cancelAnalysisMusic stops it when it is set.
     */
    ZeroGeneratorImpl mZeroGenerator;
    volatile int mGeneratorStatus;
    volatile int mGeneratorStopStatus;
    volatile int mGeneratorErrorCode;
    volatile long mCurStartTimeMs;
    volatile long mCurEndTimeMs;
    volatile String mHighlightRankTag;
    volatile LongSparseArray mHighlightRankMap;
    /**
     * Each load-by-SQL takes the next value under mLoadingEditorBySqlLock and passes it to
     * LoadProjectBySqlCallback as its first user object.
     */
    volatile int mAssetsLoaderRequestID;
    /**
     * Tasks for OP_POST_EXECUTOR. post queues one task and submits one marker intent, and
     * processIntent polls one task per marker, so tasks run one at a time, in order, between other
     * requests.
     */
    private final LinkedBlockingQueue<Runnable> mExecutorQueue = new LinkedBlockingQueue<Runnable>();
    private IntentProcessor mIntentProcessor;
    private Receiver mReceiver;
    /**
     * Created lazily by getMediaSource and destroyed in dispose.
     */
    private MediaSource mMediaSource;
    /**
     * Script items of the loaded project: loadProject reads them from SCRIPT_ITEMS_FILENAME, and
     * saveScriptItemsToFile replaces them.
     */
    private ArrayList<ScriptItem> mScriptItemList = new ArrayList<ScriptItem>();
    /**
     * Set only by startThreadBasedApiService. It makes tryToStopService return at once, because an
     * instance made with new is not a started service and has nothing for stopSelf to stop.
     */
    private boolean mThreadBased;

    static void logd(String message) {
        Log.d("ApiService", message);
    }

    /**
     * Returns the next counter value in base 36; for example, counter 35 gives "z" and 36 gives
     * "10". The atomic increment gives distinct ids across threads.
     */
    public static String generateId() {
        return Long.toString(sIdGenerator.incrementAndGet(), 36);
    }

    // ---- life cycle -----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // The started service and the thread-based instance share init and differ only in the
        // purpose label passed to the processor.
        init("service");
    }

    private void init(String purpose) {
        // The processor thread starts before the receiver is registered and before the listeners
        // are told of this instance, so a request that arrives from any of them finds a running
        // queue.
        mIntentProcessor = new IntentProcessor(this, purpose);
        mIntentProcessor.setExecutorQueue(mExecutorQueue);
        mIntentProcessor.start();
        mReceiver = new Receiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PARAM_REQUEST_FROM_CAMERA_TO_PAUSE_EXPORT);
        filter.addAction(PARAM_REQUEST_FROM_CAMERA_TO_RESUME_EXPORT);
        // From Android 13 on, registerReceiver takes an export flag; the receiver is registered as
        // exported, so the pause and resume broadcasts from other apps reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        // Preparation runs on its own thread, so onCreate returns without waiting for the cleanup
        // of old projects.
        new Thread() {
            @Override
            public void run() {
                backgroundPreparing();
            }
        }.start();
        // Listeners registered before the instance existed hear of it here; those registered later
        // hear through OP_NEW_LISTENER_REGISTERED.
        for (ApiServiceListener l : listeners()) {
            l.onServiceCreated(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared before the submit and set again in the finally block, so waitOnStartReturned
        // waits for exactly this window, even if the submit throws.
        synchronized (mStartLock) {
            mStartReturned = false;
        }
        try {
            if (intent != null) {
                // The start id travels with the request as an extra.
                intent.putExtra(PARAM_COMMAND_START_ID, startId);
                // The request is added to the pending set before it is submitted. Otherwise the
                // worker could finalize it first, and the later add would leave it pending,
                // keeping the service alive.
                mPendingIntents.add(intent);
                mIntentProcessor.submit(intent);
            }
        } finally {
            synchronized (mStartLock) {
                mStartReturned = true;
                mStartLock.notifyAll();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so requests still pending then are not delivered again.
        return START_NOT_STICKY;
    }

    /** Waits (a few seconds at most) until onStartCommand has returned. */
    void waitOnStartReturned() throws InterruptedException {
        synchronized (mStartLock) {
            // The deadline is fixed once, so spurious wakeups do not extend the total wait beyond
            // WAIT_EXPORT_ON_START_LOCK_TIMEOUT_SECONDS.
            long end = System.currentTimeMillis() + WAIT_EXPORT_ON_START_LOCK_TIMEOUT_SECONDS * 1000;
            while (!mStartReturned && System.currentTimeMillis() < end) {
                // Math.max keeps the timeout at least 1 ms, because wait(0) would wait with no
                // time limit once the deadline is reached.
                mStartLock.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; requests arrive only as intents, through startService or the
        // thread-based instance.
        return null;
    }

    @Override
    public void onDestroy() {
        dispose();
        super.onDestroy();
    }

    private void dispose() {
        // Stops the processor thread; requests still queued in it are not run.
        if (mIntentProcessor != null) {
            mIntentProcessor.quit();
        }
        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is ignored.
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            mReceiver = null;
        }
        if (mMediaSource != null) {
            mMediaSource.destroy();
            mMediaSource = null;
        }
        // Listeners hear of the disposal last, after the processor, receiver and media source are
        // released.
        for (ApiServiceListener l : listeners()) {
            l.onServiceDestroyed(this);
        }
    }

    /** Stops the started service once no request is pending; a thread-based one keeps running. */
    void tryToStopService(final Service service, int reason) {
        logd("tryToStopService reason=" + reason);
        // A thread-based instance is stopped only through stopThreadBasedApiService.
        if (mThreadBased) {
            return;
        }
        // The check runs a second later on the main thread and looks at the set again, so a
        // request that arrives during that second keeps the service running.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ApiService.mPendingIntents.size() == 0) {
                    ApiService.logd("Stop runnable: Stopping service");
                    service.stopSelf();
                }
            }
        }, 1000);
    }

    /** Runs an ApiService in this process (for the preview player) instead of as a started service. */
    public static synchronized void startThreadBasedApiService(Context context) {
        // A second call while an instance exists does nothing, so only one thread-based instance
        // runs at a time.
        if (sThreadBasedService != null) {
            return;
        }
        ApiService service = new ApiService();
        // An instance made with new has no context until attachBaseContext gives it one, and init
        // needs that context to register its receiver; the application context is preferred so no
        // activity is held.
        service.attachBaseContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        service.mThreadBased = true;
        service.init("thread-based");
        sThreadBasedService = service;
        Intent intent;
        // Requests queued before the instance existed are submitted in their queued order.
        while ((intent = THREAD_BASED_READY_TO_DISPATCH_INTENT_QUEUE.poll()) != null) {
            service.mIntentProcessor.submit(intent);
        }
    }

    public static synchronized void stopThreadBasedApiService() {
        if (sThreadBasedService != null) {
            ApiService service = sThreadBasedService;
            // The static field is cleared before dispose, so a dispatch that runs afterwards falls
            // back to startService.
            sThreadBasedService = null;
            service.dispose();
        }
    }

    /** Sends a request to the running instance: the thread-based one if there is one, else the service. */
    private static synchronized void dispatch(Context context, Intent intent) {
        if (sThreadBasedService != null) {
            // No onStartCommand runs for this route, so the request is marked pending here.
            mPendingIntents.add(intent);
            sThreadBasedService.mIntentProcessor.submit(intent);
        } else {
            // startService creates the service if needed, and onStartCommand then marks the
            // request pending and submits it.
            intent.setClassName(context, ApiService.class.getName());
            context.startService(intent);
        }
    }

    private static Intent request(Context context, int op, String projectPath) {
        // The intent comes from the pool. An intent without PARAM_OP reads as Integer.MIN_VALUE in
        // processIntent and falls to the default case.
        Intent intent = mIntentPool.get();
        intent.setClassName(context, ApiService.class.getName());
        intent.putExtra(PARAM_OP, op);
        if (projectPath != null) {
            intent.putExtra(PARAM_PROJECT_PATH, projectPath);
        }
        return intent;
    }

    // ---- listeners --------------------------------------------------------------------------

    public static void registerListener(ApiServiceListener listener, Context context) {
        synchronized (mListeners) {
            // A listener that is already registered is not added again, so it hears each event
            // once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        // The running instance announces itself again on the main thread, so a listener registered
        // after it was created still receives onServiceCreated.
        Intent intent = request(context, OP_NEW_LISTENER_REGISTERED, null);
        dispatch(context, intent);
    }

    public static void unregisterListener(ApiServiceListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    static List<ApiServiceListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<ApiServiceListener>(mListeners);
        }
    }

    // ---- requests (static API) ---------------------------------------------------------------

    public static void loadVideoEditor(Context context, String projectPath) {
        dispatch(context, request(context, OP_VIDEO_EDITOR_LOAD, projectPath));
    }

    public static void loadVideoEditorBySql(Context context, Point targetViewSize, Uri mediaProviderUri, String where, String[] whereArgs,
            String projectId, String theme, String projectName, String projectDate, int[] coverIds, String[] selectedUris, int actionId,
            long requestId, String music, long musicStartTimeMs, long musicEndTimeMs, String collectionType, String parentEventId)
            throws IOException {
        // Defaults the caller to PACKAGE_GALLERY and passes no export info.
        loadVideoEditorBySql(context, targetViewSize, mediaProviderUri, where, whereArgs, projectId, theme, projectName, projectDate, coverIds,
                selectedUris, actionId, requestId, music, musicStartTimeMs, musicEndTimeMs, collectionType, parentEventId, PACKAGE_GALLERY, null);
    }

    public static void loadVideoEditorBySql(Context context, Point targetViewSize, Uri mediaProviderUri, String where, String[] whereArgs,
            String projectId, String theme, String projectName, String projectDate, int[] coverIds, String[] selectedUris, int actionId,
            long requestId, String music, long musicStartTimeMs, long musicEndTimeMs, String collectionType, String parentEventId,
            String callerPackageName, Bundle exportInfo) throws IOException {
        // the projects live in the app's storage: a missing storage fails the request at once
        FileUtils.getProjectsRootDir(context);
        // No project path is set here; loadBySql derives it from PARAM_EVENT_ID and the action id.
        Intent intent = request(context, OP_VIDEO_EDITOR_LOAD_BY_SQL, null);
        // as the editor sends it: {width, height}
        intent.putExtra(PARAM_TARGET_VIEW_SIZE, targetViewSize == null ? new int[] {1920, 1080} : new int[] {targetViewSize.x, targetViewSize.y});
        // Null falls back to DEFAULT_LOAD_MEDIA_PROVIDER_URI, the same URI exportVideoFileBySql
        // always uses.
        intent.putExtra(KEY_LOAD_MEDIA_PROVIDER_URI, mediaProviderUri == null ? DEFAULT_LOAD_MEDIA_PROVIDER_URI : mediaProviderUri);
        intent.putExtra(PARAM_SQL_STRING, where);
        intent.putExtra(PARAM_SQL_PARAMETER_VALUE, whereArgs);
        intent.putExtra(PARAM_EVENT_ID, projectId);
        intent.putExtra(PARAM_THEME, theme);
        intent.putExtra(PARAM_PROJECT_DISPLAY_NAME, projectName);
        intent.putExtra(PARAM_PROJECT_DATE, projectDate);
        intent.putExtra(PARAM_PROJECT_COVER_IDS, coverIds);
        intent.putExtra(PARAM_PROJECT_USER_SELECTED_URIS, selectedUris);
        intent.putExtra(PARAM_ACTION_ID, actionId);
        intent.putExtra(PARAM_PROJECT_REQUEST_ID, requestId);
        intent.putExtra(PARAM_PROJECT_USER_SELECTED_MUSIC, music);
        intent.putExtra(PARAM_PROJECT_MUSIC_START_TIME, musicStartTimeMs);
        intent.putExtra(PARAM_PROJECT_MUSIC_END_TIME, musicEndTimeMs);
        intent.putExtra(PARAM_COLLECTION_TYPE, collectionType);
        intent.putExtra(KEY_PARENT_ID, parentEventId);
        intent.putExtra(KEY_CALLER_PACKAGE, callerPackageName);
        intent.putExtra(KEY_EXPORT_INFO, exportInfo);
        dispatch(context, intent);
    }

    public static void saveVideoEditor(Context context, String projectPath) {
        dispatch(context, request(context, OP_VIDEO_EDITOR_SAVE, projectPath));
    }

    public static void releaseVideoEditor(Context context, String projectPath, int state) {
        Intent intent = request(context, OP_VIDEO_EDITOR_RELEASE, projectPath);
        intent.putExtra(PARAM_STATE_IDX, state);
        dispatch(context, intent);
    }

    /** Releases at once, on the caller's thread (the player is going away). */
    public static void releaseVideoEditorCleanup(Context context, String projectPath, int state) {
        // Read without the class lock, and releaseEditor then runs on the caller's thread instead
        // of waiting behind queued requests; without a thread-based instance the release is queued
        // like any other request.
        ApiService service = sThreadBasedService;
        if (service != null) {
            service.releaseEditor(projectPath);
        } else {
            releaseVideoEditor(context, projectPath, state);
        }
    }

    public static void deteleProjectByID(Context context, String collectionId) {
        // processIntent turns the collection id into the same hashed folder that loadBySql uses
        // for it.
        Intent intent = request(context, OP_DELETE_PROJECT_BY_COLLECTION_ID, null);
        intent.putExtra(PARAM_COLLECTION_ID, collectionId);
        dispatch(context, intent);
    }

    public static void exportVideoFileBySql(Context context, Point targetViewSize, String where, String[] whereArgs, int[] coverIds,
            String projectName, String theme, int exportQuality, String filename, String targetActionName, Messenger messenger) {
        // Sent as a load-by-SQL with no PARAM_EVENT_ID, so loadBySql creates a new project path;
        // the PARAM_FILENAME extra makes completeLoadBySql export into that file instead of
        // reporting a load.
        Intent intent = request(context, OP_VIDEO_EDITOR_LOAD_BY_SQL, null);
        intent.putExtra(PARAM_TARGET_VIEW_SIZE, targetViewSize == null ? new int[] {1920, 1080} : new int[] {targetViewSize.x, targetViewSize.y});
        intent.putExtra(KEY_LOAD_MEDIA_PROVIDER_URI, DEFAULT_LOAD_MEDIA_PROVIDER_URI);
        intent.putExtra(PARAM_SQL_STRING, where);
        intent.putExtra(PARAM_SQL_PARAMETER_VALUE, whereArgs);
        intent.putExtra(PARAM_PROJECT_COVER_IDS, coverIds);
        intent.putExtra(PARAM_PROJECT_NAME, projectName);
        intent.putExtra(PARAM_PROJECT_DISPLAY_NAME, projectName);
        intent.putExtra(PARAM_THEME, theme);
        intent.putExtra(PARAM_EXPORT_QUALITY, exportQuality);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_TARGET_ACTION_NAME, targetActionName);
        intent.putExtra(PARAM_MESSENGER, messenger);
        dispatch(context, intent);
    }

    public static void cancelExportVideoEditor(Context context, String projectPath, String filename, Messenger messenger) {
        Intent intent = request(context, OP_VIDEO_EDITOR_CANCEL_EXPORT, projectPath);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MESSENGER, messenger);
        dispatch(context, intent);
    }

    public static void updateExportMessenger(Context context, Messenger messenger) {
        // Replaces the Messenger of the running export's remote listener; it is ignored when no
        // export has one.
        Intent intent = request(context, OP_UPDATE_EXPORT_MESSENGER, null);
        intent.putExtra(PARAM_MESSENGER, messenger);
        dispatch(context, intent);
    }

    public static void switchExportZeroSpeedStatus(Context context, int speed, String projectPath, String filename) {
        Intent intent = request(context, OP_VIDEO_EDITOR_SWITCH_SAVE_SPEED, projectPath);
        intent.putExtra(PARAM_SWITCH_EXPORT_SPEED, speed);
        intent.putExtra(PARAM_FILENAME, filename);
        dispatch(context, intent);
    }

    public static void cancelAnalysisMusic(Context context) {
        dispatch(context, request(context, OP_VIDEO_EDITOR_CANCEL_ANALYSIS_MUSIC, null));
    }

    /** Stops the music analysis at once, on the caller's thread. */
    public static void cancelAnalysisMusicCleanup(Context context) {
        // Stops the generator on the caller's thread, without waiting behind queued requests;
        // without a thread-based instance the cancel is queued.
        ApiService service = sThreadBasedService;
        if (service != null) {
            service.cancelAnalysisMusic();
        } else {
            cancelAnalysisMusic(context);
        }
    }

    public static void loadImageByFileId(Context context, int[] coverIds, Point maxSize) {
        Intent intent = request(context, OP_MEDIA_FILE_ID_GET_IMAGE, null);
        intent.putExtra(PARAM_PROJECT_COVER_IDS, coverIds);
        intent.putExtra(PARAM_MAX_IMAGE_SIZE, maxSize);
        dispatch(context, intent);
    }

    public static boolean isZeroMovieExportPending() {
        return mExportZeroFlag;
    }

    public static boolean isVideoProjectExist() {
        return mVideoProject != null;
    }

    public static boolean isProjectBeingEdited(String projectPath) {
        // The volatile field is read once into a local, so it cannot turn null between the test
        // and getPath.
        VideoEditorProject project = mVideoProject;
        return project != null && project.getPath().equals(projectPath);
    }

    public static int getExportId() {
        return sExportId;
    }

    // ---- processing (IntentProcessor thread) ---------------------------------------------------

    /** Runs a task on the processing thread; a BlockedRunnable's caller may wait for it. */
    void post(Runnable runnable) throws InterruptedException {
        // The task is queued before its marker intent is submitted, so when the worker handles the
        // marker the task is already there to poll.
        mExecutorQueue.put(runnable);
        Intent intent = mIntentPool.get(this, ApiService.class);
        intent.putExtra(PARAM_OP, OP_POST_EXECUTOR);
        mIntentProcessor.submit(intent);
    }

    /**
     * Runs a task on the processing thread and, for a BlockedRunnable, waits until it has run.
     * False when the processing thread is gone (the service was stopped or restarted).
     */
    public boolean postAndWait(Runnable runnable) throws InterruptedException {
        // Returns false when there is no live processor or its disposed flag is set: the marker
        // would then never be handled, and a BlockedRunnable's caller would otherwise wait on it
        // without end.
        if (mIntentProcessor == null || !mIntentProcessor.isAlive() || mIntentProcessor.mThreadBasedServiceDisposed.get()) {
            return false;
        }
        // On the worker itself the task runs inline; posting it and waiting would block the only
        // thread that could run it.
        if (Thread.currentThread() == mIntentProcessor) {
            runExecutor(runnable);
            return true;
        }
        post(runnable);
        // A plain Runnable counts as done once queued; a BlockedRunnable returns whatever
        // waitForExecution reports after the worker calls executionDone.
        return !(runnable instanceof BlockedRunnable) || ((BlockedRunnable) runnable).waitForExecution();
    }

    private static void runExecutor(Runnable command) {
        // Any Throwable is caught and logged, so a failing task does not end the worker thread. A
        // BlockedRunnable gets executionDone with the error or with null, so its waiting caller
        // wakes in both cases.
        try {
            command.run();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            if (command instanceof BlockedRunnable) {
                ((BlockedRunnable) command).executionDone(t);
            }
            return;
        }
        if (command instanceof BlockedRunnable) {
            ((BlockedRunnable) command).executionDone(null);
        }
    }

    void processIntent(Intent intent) {
        // A missing op reads as Integer.MIN_VALUE, which matches no case and falls to the default
        // branch.
        final int op = intent.getIntExtra(PARAM_OP, Integer.MIN_VALUE);
        final String projectPath = intent.getStringExtra(PARAM_PROJECT_PATH);
        try {
            switch (op) {
                case OP_POST_EXECUTOR: {
                    // poll returns null if no task is queued; the marker intent then just goes
                    // back to the pool. post does not mark markers pending, so nothing is
                    // finalized here.
                    Runnable command = mExecutorQueue.poll();
                    if (command != null) {
                        runExecutor(command);
                    }
                    mIntentPool.put(intent);
                    return;
                }
                case OP_NEW_LISTENER_REGISTERED:
                    // a listener registered after the service was created hears of it now
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ApiServiceListener l : listeners()) {
                                l.onServiceCreated(ApiService.this);
                            }
                        }
                    });
                    // The request does not go through completeRequest, so it is finalized here
                    // directly.
                    finalizeRequest(intent);
                    return;
                // Only finalizes the request; if it was the last pending one, this leads to
                // tryToStopService.
                case OP_STOP_SERVICE:
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_LOAD: {
                    // A failed load throws into the catch below, which reports the exception to
                    // onVideoEditorLoaded.
                    VideoEditorProject project = loadProject(projectPath);
                    completeRequest(intent, project.getVideoEditor(), null, project, null, true);
                    return;
                }
                case OP_VIDEO_EDITOR_LOAD_BY_SQL:
                    // Returns while the media query runs; LoadProjectBySqlCallback, or an early
                    // reuse of a saved project, completes the request later.
                    loadBySql(intent);
                    return;
                case OP_VIDEO_EDITOR_SAVE:
                    saveProject(projectPath);
                    completeRequest(intent, mVideoEditor, null, null, null, true);
                    return;
                case OP_VIDEO_EDITOR_EXPORT:
                case OP_VIDEO_EDITOR_SHARE:
                    // the request stays pending (and the service alive) until the export ends
                    export(intent, op == OP_VIDEO_EDITOR_SHARE);
                    return;
                case OP_VIDEO_EDITOR_CANCEL_EXPORT:
                    cancelExport(intent);
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_RELEASE:
                    releaseEditor(projectPath);
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_DELETE:
                    deleteProject(projectPath);
                    finalizeRequest(intent);
                    return;
                case OP_DELETE_PROJECT_BY_COLLECTION_ID:
                    // The same SHA-512 folder rule as loadBySql, so this deletes the project that
                    // a load of this collection id made.
                    deleteProject(new File(FileUtils.getProjectsRootDir(this),
                            FileUtils.hashStringBySHA512(intent.getStringExtra(PARAM_COLLECTION_ID), null)).getAbsolutePath());
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_SWITCH_SAVE_SPEED:
                    // A missing speed reads as EXPORT_IN_FORGROUND.
                    switchExportSpeed(intent.getIntExtra(PARAM_SWITCH_EXPORT_SPEED, EXPORT_IN_FORGROUND));
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_CANCEL_ANALYSIS_MUSIC:
                    cancelAnalysisMusic();
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_QUERY_EXPORT_STATE:
                    queryExportState(intent);
                    finalizeRequest(intent);
                    return;
                case OP_VIDEO_EDITOR_SHOEBOX_QUERY_AUDIO:
                    queryAudio(intent);
                    finalizeRequest(intent);
                    return;
                case OP_UPDATE_EXPORT_MESSENGER: {
                    Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
                    // A new Messenger replaces the old one only when an export with a remote
                    // listener is running.
                    if (mRemoteProcessExportListener != null && messenger != null) {
                        mRemoteProcessExportListener.setMessenger(messenger, 1);
                    }
                    finalizeRequest(intent);
                    return;
                }
                case OP_MEDIA_FILE_ID_GET_IMAGE:
                    // Completion arrives later through MediaFileGetImageCallback.
                    loadImage(intent);
                    return;
                default:
                    // progress reports (12, 509) and results posted by the callbacks
                    completeRequest(intent, mVideoEditor, null, null, null, true);
            }
        } catch (Exception e) {
            // Any exception is still reported and finalized, so the listeners hear of it and the
            // failed request no longer keeps the service alive.
            LOG.log(Level.WARNING, "op " + op + " failed", e);
            completeRequest(intent, mVideoEditor, e, null, null, true);
        }
    }

    /** Hands a result to the main thread, where the listeners hear of it. */
    void completeRequest(Intent intent, VideoEditor videoEditor, Exception exception, Object result, Object extraResult, boolean finalize) {
        // Copied into final locals so the anonymous Runnable can capture them.
        final Intent i = intent;
        final VideoEditor ve = videoEditor;
        final Object r = result;
        final Object er = extraResult;
        final Exception ex = exception;
        final boolean fin = finalize;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onIntentProcessed(i, ve, r, er, ex, fin);
            }
        });
    }

    /** On the main thread: tells the listeners the outcome of a request. */
    void onIntentProcessed(Intent intent, VideoEditor videoEditor, Object result, Object extraResult, Exception exception, boolean finalize) {
        final int op = intent.getIntExtra(PARAM_OP, Integer.MIN_VALUE);
        final String projectPath = intent.getStringExtra(PARAM_PROJECT_PATH);
        // Each listener gets the callback chosen by op; the loop runs over a copy, so listeners
        // may change the list meanwhile.
        for (ApiServiceListener listener : listeners()) {
            switch (op) {
                case OP_VIDEO_EDITOR_LOAD:
                case OP_VIDEO_EDITOR_LOAD_BY_SQL: {
                    VideoEditorProject project = (VideoEditorProject) result;
                    // With no editor, the item and track lists are passed as null.
                    List<MediaItem> items = videoEditor == null ? null : videoEditor.getAllMediaItems();
                    List<AudioTrack> tracks = videoEditor == null ? null : videoEditor.getAllAudioTracks();
                    // On failure the project is null, so the path from the request is reported; a
                    // missing request id reads as -1.
                    listener.onVideoEditorLoaded(project == null ? projectPath : project.getPath(), project, items, tracks,
                            intent.getLongExtra(PARAM_PROJECT_REQUEST_ID, -1), exception);
                    break;
                }
                case OP_VIDEO_EDITOR_SET_ASPECT_RATIO:
                    listener.onVideoEditorAspectRatioSet(projectPath, intent.getIntExtra(PARAM_ASPECT_RATIO, 0), exception);
                    break;
                case OP_VIDEO_EDITOR_EXPORT_STATUS:
                    listener.onVideoEditorExportProgress(projectPath, intent.getStringExtra(PARAM_FILENAME), intent.getIntExtra(PARAM_PROGRESS_VALUE, 0));
                    break;
                case OP_MEDIA_FILE_ID_GET_IMAGE: {
                    // Only the first id and the count are reported: ids {7, 9} give id 7 and count
                    // 2, and null or empty ids give -1 and 0.
                    int[] ids = (int[]) extraResult;
                    listener.onMediaItemThumbnail(null, null, (Bitmap) result, ids == null || ids.length == 0 ? -1 : ids[0],
                            ids == null ? 0 : ids.length, exception);
                    break;
                }
                default:
                    // For other ops, listeners hear only a failure, through
                    // notifyProjectAutoGenException; success is silent.
                    if (exception != null) {
                        listener.notifyProjectAutoGenException(projectPath, exception);
                    }
            }
        }
        if (finalize) {
            // The intent returns to the pool only after it is finalized and after the listeners
            // have read its extras.
            finalizeRequest(intent);
            mIntentPool.put(intent);
        }
    }

    /** The request is done: it no longer keeps the service alive. */
    void finalizeRequest(Intent intent) {
        // Removing a request that is not in the set changes nothing, so finalizing twice is
        // harmless; when the set empties, reason 1 is logged.
        mPendingIntents.remove(intent);
        if (mPendingIntents.isEmpty()) {
            tryToStopService(this, 1);
        }
    }

    // ---- projects ------------------------------------------------------------------------------

    /** Opens a saved project folder (its videoeditor.xml and project.xml). */
    VideoEditorProject loadProject(String projectPath) throws IOException, XmlPullParserException {
        VideoEditorProject current = mVideoProject;
        // The current project is reused only for the same path and only while isValid reports
        // true; otherwise it is loaded again from disk.
        if (current != null && current.getPath().equals(projectPath) && current.isValid()) {
            return current;
        }
        // The editor always starts at 1920x1080 here, whatever target view size the request
        // carried.
        HtcVideoEditorImpl editor = new HtcVideoEditorImpl(projectPath, null, 1920, 1080);
        VideoEditorProject project = VideoEditorProject.fromXml(editor, projectPath);
        // The fields change only after fromXml succeeds, so a failed parse leaves the previous
        // project in place.
        mVideoEditor = editor;
        mVideoProject = project;
        // The script items are read and handed to the new editor before the project is returned to
        // the caller.
        mScriptItemList = loadScriptItems(projectPath);
        editor.addScriptItems(mScriptItemList);
        return project;
    }

    /** Loads or makes the project of a set of photos and videos given as a media store query. */
    private void loadBySql(Intent intent) throws Exception {
        final String collectionId = intent.getStringExtra(PARAM_EVENT_ID);
        final int actionId = intent.getIntExtra(PARAM_ACTION_ID, GEN_PROJECT_ACTION_NORMAL);
        // A random-theme no-save action always gets a fresh path, so it neither reuses nor
        // overwrites the saved project of its collection.
        final boolean randomPath = actionId == GEN_PROJECT_ACTION_RANDOM_THEME_AND_NO_SAVE
                || actionId == GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_AND_NO_SAVE;
        // With a collection id, the folder is the SHA-512 hash of the id under the projects root,
        // so every load of the same collection reaches the same folder.
        final String projectPath = collectionId == null || randomPath ? FileUtils.createNewProjectPath(this)
                : new File(FileUtils.getProjectsRootDir(this), FileUtils.hashStringBySHA512(collectionId, null)).getAbsolutePath();
        // The path goes back into the intent, because the later steps and onIntentProcessed read
        // it from there.
        intent.putExtra(PARAM_PROJECT_PATH, projectPath);
        // Only these three actions may reuse a saved project; every other action rebuilds even
        // when a project exists.
        final boolean keepSaved = actionId == GEN_PROJECT_ACTION_NORMAL || actionId == GEN_PROJECT_ACTION_RANDOM_THEME_IF_NO_SAVE
                || actionId == GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_IF_NO_SAVE;
        // A project counts as saved when its metadata file exists in the folder.
        if (keepSaved && new File(projectPath, VideoEditorProject.PROJECT_METADATA_FILENAME).exists()) {
            // a project over the user's music keeps no editor (ProjectSaveRunnable), and one whose music the music picker
            // changed keeps an editor over its old track: both are made again over their music, in their theme.
            // The editor of an earlier load is handed back first: a played preview leaves its engine stopped, and an
            // export initialises the engine of the project it is handed
            releaseEditor(projectPath);
            // With the editor's own project file present the full project is loaded; otherwise
            // only the metadata is read, with a null editor.
            final VideoEditorProject saved = new File(projectPath, HtcVideoEditorImpl.PROJECT_FILENAME).exists()
                    ? loadProject(projectPath) : VideoEditorProject.fromXml(null, projectPath);
            final String music = saved.getUserSelectedMusic();
            // No editor means null tracks, so a metadata-only project always falls through to a
            // rebuild below.
            final List<AudioTrack> tracks = saved.getVideoEditor() == null ? null : saved.getVideoEditor().getAllAudioTracks();
            // Reuse happens when the editor has no tracks, or when its first track is the user's
            // music, or, with no user music, the theme's default track. For example, a first track
            // that differs from the picked music leads to a rebuild.
            if (tracks != null && (tracks.isEmpty() || tracks.get(0).getFilename().equals(
                    music != null ? music : FileUtils.getAudioTrackFilename(new ZeroTheme(saved.getZTheme()).getId())))) {
                // a saved project's music was analysed when it was made: tell the listeners its result before the load, as a fresh load does
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ApiServiceListener l : listeners()) {
                            // The partial update receives the sum of the saved music start and end
                            // times, and then the finished analysis reports the saved range, cover
                            // and name.
                            l.onPartialMusicAnalysisUpdated(saved.getMusicStartTime() + saved.getMusicEndTime());
                            l.onMusicAnalysisFinished(saved.getMusicStartTime(), saved.getMusicEndTime(), saved.getCoverPath(), saved.getName());
                        }
                    }
                });
                // The saved project completes the request at once, without a media query.
                completeLoadBySql(intent, saved);
                return;
            }
            // The saved theme, music and music range are copied into the request, so the rebuild
            // below keeps them.
            intent.putExtra(PARAM_THEME, saved.getZTheme()).putExtra(PARAM_PROJECT_USER_SELECTED_MUSIC, music)
                    .putExtra(PARAM_PROJECT_MUSIC_START_TIME, saved.getMusicStartTime()).putExtra(PARAM_PROJECT_MUSIC_END_TIME, saved.getMusicEndTime());
        }
        // Each new query gets a fresh id that increases with every load.
        final int requestId;
        synchronized (mLoadingEditorBySqlLock) {
            requestId = ++mAssetsLoaderRequestID;
        }
        final Uri uri = intent.getParcelableExtra(KEY_LOAD_MEDIA_PROVIDER_URI);
        // The query reads the media provider URI, the selection and its arguments from the
        // request; at most MAX_CONTENT_200 rows are asked for.
        final LocalFileService.SqlQueryParams query = new LocalFileService.SqlQueryParams(uri, null,
                intent.getStringExtra(PARAM_SQL_STRING), intent.getStringArrayExtra(PARAM_SQL_PARAMETER_VALUE), null);
        // user objects: request id, project path, project name, theme, cover ids, selected uris,
        // the request intent, action id (see LoadProjectBySqlCallback.checkUserObjects)
        getMediaSource().request("LocalFile", query, 0, Integer.parseInt(MAX_CONTENT_200), MediaSource.REQUEST_SCOPE.CONTNET_PROVIDER,
                new LoadProjectBySqlCallback(this), requestId, projectPath,
                intent.getStringExtra(PARAM_PROJECT_DISPLAY_NAME) == null ? "" : intent.getStringExtra(PARAM_PROJECT_DISPLAY_NAME),
                intent.getStringExtra(PARAM_THEME), intent.getIntArrayExtra(PARAM_PROJECT_COVER_IDS),
                intent.getStringArrayExtra(PARAM_PROJECT_USER_SELECTED_URIS), intent, actionId);
    }

    /**
     * Hands the loaded project to the listeners. A load that names a file (the editor's export
     * request) instead goes on to export the project into it, and stays pending until the export
     * ends: its caller hears of the export through its messenger, not as a new load.
     */
    void completeLoadBySql(Intent intent, VideoEditorProject project) {
        // The outro title, date and bitmap are set on the editor before the project is reported or
        // exported.
        handOnOutro(project.getVideoEditor(), intent.getStringExtra(PARAM_PROJECT_DISPLAY_NAME), intent.getStringExtra(PARAM_PROJECT_DATE));
        // A PARAM_FILENAME extra marks the export request built by exportVideoFileBySql.
        boolean exportToFile = intent.getStringExtra(PARAM_FILENAME) != null;
        if (!exportToFile) {
            completeRequest(intent, project.getVideoEditor(), null, project, null, true);
        } else {
            try {
                export(intent, intent.getBooleanExtra(PARAM_IS_SHARE, false));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot export " + project.getPath(), e);
                // A failed export start is only logged and finalized here; no load result reaches
                // the listeners.
                finalizeRequest(intent);
            }
        }
    }

    public MediaSource getMediaSource() {
        if (mMediaSource == null) {
            mMediaSource = new MediaSource(this);
        }
        return mMediaSource;
    }

    private void saveProject(String projectPath) throws Exception {
        VideoEditorProject project = mVideoProject;
        // A save for another path, for no loaded project, or for a temporal project does nothing.
        if (project == null || !project.getPath().equals(projectPath) || project.isTemporalProject()) {
            return;
        }
        // The lock file section is entered before any write and left in finally, so a failing save
        // does not keep it held.
        FileUtils.enterAccessFileSection(lockFile, 5.0, true);
        try {
            if (project.getVideoEditor() != null) {
                project.getVideoEditor().save();
            }
            project.saveToXml();
            saveScriptItemsToFile(mScriptItemList);
        } finally {
            FileUtils.exitAccessFileSection(lockFile);
        }
    }

    /** Drops the editor of the project (the player let go of it). */
    void releaseEditor(String projectPath) {
        VideoEditorProject project = mVideoProject;
        // A null path releases whatever project is loaded; a path that names another project is
        // ignored.
        if (project == null || (projectPath != null && !projectPath.equals(project.getPath()))) {
            return;
        }
        if (mExportZeroFlag && projectPath != null && mExportIntent != null) {
            // the export still uses it; it is released when the export ends
            return;
        }
        // The project is released before the static fields are cleared.
        project.release(this);
        mVideoProject = null;
        mVideoEditor = null;
    }

    private void deleteProject(final String projectPath) {
        if (projectPath == null) {
            return;
        }
        // The open editor is released first, so it no longer uses the project while its folder is
        // deleted.
        if (isProjectBeingEdited(projectPath)) {
            releaseEditor(projectPath);
        }
        // Deletion runs on its own thread, so a large folder does not hold up the request queue;
        // the request is finalized without waiting for it.
        new Thread("deleteProject") {
            @Override
            public final void run() {
                ApiService.deletingProjects.add(projectPath);
                // Wall-clock seconds, used only for the timing line in the log.
                double startTime = ViewUtils.getSeconds();
                try {
                    FileUtils.deleteProject(projectPath, ApiService.this);
                    double endTime = ViewUtils.getSeconds();
                    ApiService.LOG.log(Level.INFO, "Spend " + (endTime - startTime) + " seconds to delete " + projectPath);
                } catch (Throwable e) {
                    ApiService.LOG.log(Level.WARNING, null, e);
                } finally {
                    ApiService.deletingProjects.remove(projectPath);
                }
            }
        }.start();
    }

    ArrayList<ScriptItem> getScriptItemList() {
        return mScriptItemList;
    }

    void saveScriptItemsToFile(ArrayList<ScriptItem> items) throws IOException {
        VideoEditorProject project = mVideoProject;
        if (project == null || items == null) {
            return;
        }
        // The list is replaced before the write, so it stays replaced even if writing fails.
        mScriptItemList = items;
        // The file goes into the folder of the loaded project, not into a path given by the
        // caller.
        OutputStream out = new FileOutputStream(new File(project.getPath(), SCRIPT_ITEMS_FILENAME));
        try {
            new ScriptComposer(this, items).compose(out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot write the script items of " + project.getPath(), e);
        } finally {
            // The stream is closed in finally on success and on both failure paths.
            out.close();
        }
    }

    void deleteScriptItemsFile(String projectPath) {
        // The result of delete is ignored; a missing file is not an error.
        new File(projectPath, SCRIPT_ITEMS_FILENAME).delete();
    }

    private ArrayList<ScriptItem> loadScriptItems(String projectPath) {
        File file = new File(projectPath, SCRIPT_ITEMS_FILENAME);
        // A missing or unreadable file gives an empty list, so a project load never fails because
        // of its script items.
        if (!file.exists()) {
            return new ArrayList<ScriptItem>();
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return new ArrayList<ScriptItem>(new ScriptParser(this).parse(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot read " + file, e);
            return new ArrayList<ScriptItem>();
        }
    }

    // ---- music analysis ------------------------------------------------------------------------

    public void cancelAnalysisMusic() {
        // Read into a local so the test and the call use the same generator.
        ZeroGeneratorImpl generator = mZeroGenerator;
        if (generator != null) {
            generator.stopProcess();
        }
        // Wakes any thread waiting on mLoadingEditorPartialLock, so a cancel also releases threads
        // blocked there.
        wakeUpWaitmLoadingEditorPartialLock();
    }

    void wakeUpWaitmLoadingEditorPartialLock() {
        synchronized (mLoadingEditorPartialLock) {
            mLoadingEditorPartialLock.notifyAll();
        }
    }

    /** Prepares what the next requests need (resources, old projects) off the processing thread. */
    void backgroundPreparing() {
        // Started with this service as both of its constructor arguments.
        new CleanUnusedProjectsExecutor(this, this).start();
    }

    /**
     * Hands the editor what its outro shows: the collection's title and date, and the title drawn
     * as the event bitmap on the left of the exported frame, which is also the outro's size.
     */
    private static void handOnOutro(HtcVideoEditorImpl editor, String title, String date) {
        // The frame is copied from DEFAULT_EXPORT_SIZE; the event bitmap covers its left half at
        // full height.
        Point frame = new Point(HtcMAHelperInterface.DEFAULT_EXPORT_SIZE);
        Bitmap event = Bitmap.createBitmap(frame.x / 2, frame.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(event);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // on the lines of the outro's own texts (830 and 888 of 1080 in ZeroOutroSource)
        paint.setTextSize(frame.y / 15f);
        // For a 1920x1080 frame the bitmap is 960x1080, and the title is drawn 72 px high at x 72
        // and baseline 830; null texts are drawn as "".
        canvas.drawText(title == null ? "" : title, frame.y / 15f, frame.y * 830 / 1080f, paint);
        paint.setTextSize(frame.y / 24f);
        // The date is drawn 45 px high (1080 / 24) at baseline 888, with the same left margin as
        // the title.
        canvas.drawText(date == null ? "" : date, frame.y / 15f, frame.y * 888 / 1080f, paint);
        editor.setProjectName(title);
        editor.setNewDate(date, date);
        editor.VEImplBringBitmapFramework(0, event, null, 0, 0, new Point(), new Point(), new Point(), frame, 1f);
    }

    // ---- export and share ---------------------------------------------------------------------

    private void export(Intent intent, boolean share) throws Exception {
        // Only one export runs at a time: a second request gets MSG_ZERO_BUSY if it carries a
        // messenger, and is finalized without exporting.
        if (mExportZeroFlag) {
            Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
            if (messenger != null) {
                Message msg = Message.obtain(null, MSG_ZERO_BUSY);
                messenger.send(msg);
            }
            finalizeRequest(intent);
            return;
        }
        String projectPath = intent.getStringExtra(PARAM_PROJECT_PATH);
        // With a path, loadProject reuses the current project for the same path or loads it;
        // without one, the current project is exported.
        VideoEditorProject project = projectPath != null ? loadProject(projectPath) : mVideoProject;
        if (project == null) {
            throw new NoContentException("No project to export");
        }
        String filename = intent.getStringExtra(PARAM_FILENAME);
        // Without a filename the movie goes into the export folder, named from the title (or the
        // name when the title is null), the theme and 0; the folder is created first.
        if (filename == null) {
            File folder = FileUtils.getVideoExportFolder();
            folder.mkdirs();
            filename = new File(folder, FileUtils.createMovieName(project.getTitle() != null ? project.getTitle() : project.getName(),
                    project.getZTheme(), 0)).getAbsolutePath();
        }
        // All export state is set before the thread starts, so the callbacks of the new thread see
        // it.
        mExportIntent = intent;
        mExportZeroFlag = true;
        mExportPreviewProgress = 0;
        // Incremented before the notification is created, so the notification uses this export's
        // id.
        sExportId++;
        mDeleteExportDoneFile = false;
        mShoeBoxExportFilePath = intent.getStringExtra(PARAM_ZERO_PATH);
        mShareViaIntent = share ? shareIntentOf(intent) : null;
        // Taken at start, so finishExport can tell whether the project was saved during the
        // export.
        bSmartCachePreviousProjectTime = project.lastXmlModifiedTime();
        Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
        // Without a messenger there is no remote listener, and the caller hears nothing through
        // one.
        mRemoteProcessExportListener = messenger == null ? null : new RemoteProcessExportListener(this, messenger, project.getPath(), 1);
        mNotificationHelper = ExportUiFactory.getNotificationHelper(this);
        // A missing task id reads as -1; the notification is posted for mHostService when that is
        // set.
        mNotificationHelper.createNotification(mHostService != null ? mHostService : this, sExportId, intent.getIntExtra(PARAM_TASK_ID, -1),
                intent.getStringExtra(PARAM_TARGET_ACTION_NAME), filename, getPackageName());
        // STARTING lets onStop and onError act even if they arrive before onStart.
        synchronized (mExportStatusLock) {
            mExportStatus.set(ZeroEditingApi.ActionStatus.STARTING);
        }
        // A missing quality reads as EXPORT_QUALITY_NORMAL; the request stays pending until the
        // export ends.
        new PreviewExportThread(this, "export", filename, intent.getIntExtra(PARAM_EXPORT_QUALITY, EXPORT_QUALITY_NORMAL),
                new ExportListener(filename), project.getVideoEditor()).start();
    }

    /** The share the request asks for: a whole intent, or the editor's action, target and type. */
    private static Intent shareIntentOf(Intent request) {
        // A full intent in PARAM_INTENT wins. Otherwise an action builds one, with a component
        // only when both package and class names are set; with neither, the result is null and the
        // export is no share.
        Intent share = request.getParcelableExtra(PARAM_INTENT);
        if (share == null && request.getStringExtra(SHARE_ACTION) != null) {
            share = new Intent(request.getStringExtra(SHARE_ACTION));
            if (request.getStringExtra(SHARE_PACKAGE_NAME) != null && request.getStringExtra(SHARE_CLASS_NAME) != null) {
                share.setClassName(request.getStringExtra(SHARE_PACKAGE_NAME), request.getStringExtra(SHARE_CLASS_NAME));
            }
            share.setType(request.getStringExtra(SHARE_TYPE));
        }
        return share;
    }

    private void cancelExport(final Intent intent) {
        ApiService.LOG.log(Level.INFO, "Start export.cancel");
        // check if it really in exporting..
        if (ApiService.mExportZeroFlag && ApiService.mVideoProject != null) {
            try {
                ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
                // wait until the service start has returned
                waitOnStartReturned();
                // The status moves to STOPING and then STOPPED under the lock, so an onStop or
                // onError that arrives later finds STOPPED and does nothing.
                synchronized (mExportStatusLock) {
                    mExportStatus.set(ZeroEditingApi.ActionStatus.STOPING);
                    try {
                        ApiService.mVideoProject.stopPreview();
                    } catch (Exception e) {
                        ApiService.LOG.log(Level.WARNING, null, e);
                    }
                    mExportStatus.set(ZeroEditingApi.ActionStatus.STOPPED);
                }
                ApiService.LOG.log(Level.INFO, "End export.stopPreview");
                // The playhead returns to the start once the preview is stopped.
                ApiService.mVideoProject.setPlayheadPos(0);
                Log.d("ApiService", "ExportZero cancel export");
                ApiService.mExportPreviewProgressListener = null;
                if (mNotificationHelper != null) {
                    Log.d("ApiService", "ExportZero mNotificationHelper.completed");
                    mNotificationHelper.completed(mHostService != null ? mHostService : this);
                    mNotificationHelper = null;
                }
                // delete the unfinish file in sdcard if cancel
                if (ApiService.mExportPreviewProgress != 100) {
                    Log.d("ApiService", "ExportZero cancel unfinish file in sdcard");
                    String fileName = ApiService.mVideoProject.getLastExportFileName();
                    if (fileName != null) {
                        File file = new File(fileName);
                        if (file.delete()) {
                            ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard ok: " + file.getAbsolutePath());
                        } else {
                            ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard fail" + file.getAbsolutePath());
                        }
                    }
                }
            } catch (Throwable ignore) {
                ApiService.LOG.log(Level.WARNING, null, ignore);
            } finally {
                ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
                cancelAnalysisMusic();
                // endExportRequest clears mExportIntent first; releaseEditor keeps the editor
                // while mExportZeroFlag is true and mExportIntent is set, so this order lets the
                // release go ahead.
                endExportRequest();
                releaseEditor(ApiService.mVideoProject.getPath());
                if (ApiService.mCancelExportPreviewProgressListener != null) {
                    ApiService.mCancelExportPreviewProgressListener.onStop(null);
                }
                if (mRemoteProcessExportListener != null) {
                    // The remote listener is marked as stopped by a cancel before it receives
                    // onStop.
                    mRemoteProcessExportListener.setStopByCancelExport(true);
                    mRemoteProcessExportListener.onStop(null);
                    mRemoteProcessExportListener = null;
                }
                ApiService.mCancelExportPreviewProgressListener = null;
                ApiService.mExportPreviewProgress = 0;
                ApiService.mExportZeroFlag = false;
                mDeleteExportDoneFile = false;
                // The flags are cleared before this, so the stop check after a cancel finds no
                // export state left; reason 5 is logged.
                tryToStopService(this, 5);
            }
        } else {
            final Bundle extras = intent.getExtras();
            // With no export running, a messenger under the extra key "MESSENGER" still hears that
            // the cancel happened.
            final Messenger msnger = extras == null ? null : (Messenger) extras.get("MESSENGER");
            cancelExportButNoExporting(msnger);
        }
        ApiService.LOG.log(Level.INFO, "End export.cancel");
    }

    /** The export request is done: it no longer keeps the service alive. */
    private void endExportRequest() {
        Intent intent = mExportIntent;
        // The field is cleared before the request leaves the pending set, so releaseEditor no
        // longer sees an export request.
        mExportIntent = null;
        if (intent != null) {
            mPendingIntents.remove(intent);
        }
    }

    void cancelExportButNoExporting(Messenger messenger) {
        if (messenger == null) {
            return;
        }
        // Sends MSG_COMPLETE_ZERO_PROGRESS with PARAM_CANCELLED true, so the caller handles it as
        // a finished, cancelled export; a failed send is only logged.
        Message msg = Message.obtain(null, MSG_COMPLETE_ZERO_PROGRESS);
        Bundle data = new Bundle();
        data.putBoolean(PARAM_CANCELLED, true);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            LOG.log(Level.WARNING, null, e);
        }
    }

    private void switchExportSpeed(int speed) {
        HtcVideoEditorImpl editor = mVideoEditor;
        // the editor's engine (the video engine, or the native helper) suspends or resumes its export
        if (mExportZeroFlag && editor != null && editor.getHtcMAHelperContent() != null) {
            editor.getHtcMAHelperContent().switchExportZeroSpeedStatus(speed);
        }
    }

    /** Tells the caller whether the project's music is the user's own (not a theme's) and whether an export runs. */
    private void queryAudio(Intent intent) throws RemoteException {
        Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
        if (messenger == null) {
            return;
        }
        VideoEditorProject project = mVideoProject;
        String music = project == null ? null : project.getUserSelectedMusic();
        Message msg = Message.obtain(null, MSG_USER_SELECT_AUDIO_OR_NOT);
        Bundle data = new Bundle();
        // True only when the music is set and is not a theme's default music.
        data.putBoolean(PARAM_ZERO_IS_SELECT_AUDIO, music != null && !ZeroTheme.isDefaultMusic(music));
        data.putBoolean(PARAM_ZERO_IS_EXPORTING, mExportZeroFlag);
        msg.setData(data);
        messenger.send(msg);
    }

    private void queryExportState(Intent intent) throws RemoteException {
        Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
        if (messenger == null) {
            return;
        }
        // query 1 asks for the last saved file's name (before an export), any other for the export's state
        int what = intent.getIntExtra(PARAM_QUERY_EXPORT_TYPE, 0) == 1 ? MSG_EXPORTING_LAST_SAVED_FILE_NAME : MSG_EXPORTING_OR_NOT;
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putBoolean(PARAM_ZERO_IS_EXPORTING, mExportZeroFlag);
        data.putInt(PARAM_ZERO_EXPORT_PROGRESS, mExportPreviewProgress);
        VideoEditorProject project = mVideoProject;
        data.putString(PARAM_ZERO_EXPORT_LAST_SAVED_FILE_NAME, project == null ? null : project.getLastSavedFileName());
        msg.setData(data);
        messenger.send(msg);
    }

    /** Puts the exported file into the media store, so the gallery shows it. */
    void exportToGallery(String filename) {
        File file = new File(filename);
        // The file's own name is used as the media store title.
        FileUtils.addVideo(this, file, file.getName());
    }

    private void loadImage(Intent intent) throws Exception {
        int[] coverIds = intent.getIntArrayExtra(PARAM_PROJECT_COVER_IDS);
        Point size = intent.getParcelableExtra(PARAM_MAX_IMAGE_SIZE);
        // No ids throws, and processIntent reports it through onMediaItemThumbnail with id -1 and
        // count 0.
        if (coverIds == null || coverIds.length == 0) {
            throw new IllegalArgumentException("No cover id");
        }
        // Builds one placeholder per id; for example, ids {3, 5} give "_id IN (?,?)" with
        // arguments "3" and "5".
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[coverIds.length];
        for (int i = 0; i < coverIds.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = Integer.toString(coverIds[i]);
        }
        where.append(')');
        // The maximum size defaults to 512x512 when none is given; the ids and the size go to
        // MediaFileGetImageCallback as user objects.
        getMediaSource().request("LocalFile", new LocalFileService.SqlQueryParams(ZERO_LOAD_MEDIA_PROVIDER_URI, null, where.toString(), args, null),
                0, coverIds.length, MediaSource.REQUEST_SCOPE.CONTNET_PROVIDER, new MediaFileGetImageCallback(this),
                coverIds, new int[] { size == null ? 512 : size.x, size == null ? 512 : size.y });
        // The intent returns to the pool as soon as the query is sent; the result reaches the
        // listeners through the callback.
        mIntentPool.put(intent);
    }

    /**
     * Hears the export engine of one export; its filename is fixed when the export starts.
     */
    class ExportListener implements VideoEditor.PreviewProgressListener {
        final ApiService service = ApiService.this;
        final String filename;

        ExportListener(String filename) {
            this.filename = filename;
        }

        @Override
        public void onNativePrepared(VideoEditor editor) {
        }

        @Override
        public void onStart(final VideoEditor videoEditor) {
            ApiService.LOG.log(Level.INFO, "ZeroExport: onStart event");
            // STARTED is set and waiters on mExportStatusLock are woken before the main-thread
            // listeners hear of the start.
            synchronized (service.mExportStatusLock) {
                service.mExportStatus.set(ZeroEditingApi.ActionStatus.STARTED);
                service.mExportStatusLock.notifyAll();
            }
            ApiService.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ApiService.mExportPreviewProgressListener != null) {
                        // The progress restarts at 0 only when a progress listener is set.
                        ApiService.mExportPreviewProgress = 0;
                        ApiService.mExportPreviewProgressListener.onStart(videoEditor);
                    }
                    if (service.mRemoteProcessExportListener != null) {
                        service.mRemoteProcessExportListener.onStart(videoEditor);
                    }
                }
            });
        }

        @Override
        public void onProgress(final VideoEditor videoEditor, final long timeMs, final VideoEditor.OverlayData overlayData) {
            Log.d("ApiService", "ExportZero onProgress timeMs = " + timeMs);
            ApiService.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoEditorProject project = ApiService.mVideoProject;
                    // Reports after the project has been released are dropped.
                    if (project == null) {
                        return;
                    }
                    long duration = project.getProjectDuration();
                    Log.d("ApiService", "ExportZero onProgress getProjectDuration = " + duration);
                    float time = timeMs;
                    // The percent is timeMs over the project duration. For example, 20000 ms of
                    // 60000 ms gives 33.3, stored as 33 and reported as 28, the highest multiple
                    // of 7 not above it.
                    time = time / duration * 100;
                    Log.d("ApiService", "ExportZero onProgress time% = " + time);
                    // A value at or above 100 becomes 99; 99 and values below 7 are reported as
                    // they are.
                    if (time >= 100) time = 99;
                    ApiService.mExportPreviewProgress = (int) time;
                    // report progress in steps of 7%
                    if (ApiService.mExportPreviewProgress != 99) {
                        if (ApiService.mExportPreviewProgress >= 7) {
                            time = ApiService.mExportPreviewProgress - (ApiService.mExportPreviewProgress % 7);
                        }
                    }
                    if (ApiService.mExportPreviewProgressListener != null) {
                        ApiService.mExportPreviewProgressListener.onProgress(videoEditor, (int) time, overlayData);
                    }
                    if (service.mNotificationHelper != null) {
                        service.mNotificationHelper.progressUpdate((int) time);
                    }
                    if (service.mRemoteProcessExportListener != null) {
                        service.mRemoteProcessExportListener.onProgress(videoEditor, (int) time, overlayData);
                    }
                }
            });
        }

        @Override
        public void onSeekComplete(VideoEditor editor) {
            // Not used
        }

        @Override
        public void onStop(final VideoEditor videoEditor) {
            ApiService.LOG.log(Level.INFO, "Start export.onStop");
            // Only the first stop, while the export is starting or running, finishes it; a stop
            // after a cancel or an error is only logged.
            if (service.mExportStatus.get().equals(ZeroEditingApi.ActionStatus.STARTING)
                    || service.mExportStatus.get().equals(ZeroEditingApi.ActionStatus.STARTED)) {
                service.mExportStatus.set(ZeroEditingApi.ActionStatus.STOPING);
                // The finishing work runs on a new thread, so the engine's callback thread does
                // not wait for file copies and saves.
                new Thread("stopExportByOnStopThread") {
                    @Override
                    public void run() {
                        finishExport(videoEditor);
                    }
                }.start();
            } else {
                ApiService.LOG.log(Level.INFO, "Export process has been stopped: " + service.mExportStatus);
            }
            ApiService.LOG.log(Level.INFO, "End export.onStop");
        }

        void finishExport(VideoEditor videoEditor) {
            // The preview stops and the status becomes STOPPED under the lock, and waiters are
            // woken.
            synchronized (service.mExportStatusLock) {
                ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
                try {
                    ApiService.mVideoProject.stopPreview();
                } catch (Exception e) {
                    ApiService.LOG.log(Level.WARNING, null, e);
                }
                ApiService.LOG.log(Level.INFO, "End export.stopPreview");
                service.mExportStatus.set(ZeroEditingApi.ActionStatus.STOPPED);
                service.mExportStatusLock.notifyAll();
            }
            ApiService.mVideoProject.setPlayheadPos(0);
            Log.d("ApiService", "ExportZero stopPreview");
            // build a share or a view intent, and deliver it
            Service uiHostCtrl = service.mHostService != null ? service.mHostService : service;
            if (service.mNotificationHelper != null) {
                service.mNotificationHelper.completed(uiHostCtrl);
                service.mNotificationHelper = null;
            }
            Log.d("ApiService", "ExportZero export notification completed");
            Intent shareViaIntent = ApiService.mShareViaIntent;
            Log.d("ApiService", "ExportZero mShareViaIntent=" + ApiService.mShareViaIntent);
            // A share takes priority over deletion and over the plain gallery add.
            if (shareViaIntent != null) {
                // add to media provider
                File file = new File(filename);
                // trim path and ext
                int pos1 = filename.lastIndexOf(".");
                int pos2 = filename.lastIndexOf(File.separatorChar);
                // The title is the filename without folder and extension; for example
                // "/dcim/movie.mp4" gives "movie".
                CharSequence sub = filename.subSequence(pos2 + 1, pos1);
                Uri content = FileUtils.addVideo(service, file, sub.toString());
                Log.d("ApiService", "addVideo to get content uri = " + content);
                // The content URI from the media store is what the shared intent streams.
                shareViaIntent.putExtra(Intent.EXTRA_STREAM, content);
                // add additional info for web apps, for example Flickr
                Intent shareViaIntentNew = FileUtils.appendAdditionalInfoForShareViaFlickr(shareViaIntent, content.toString());
                // show up a notification
                ApiService.mShareNotificationHelper = ExportUiFactory.getShareNotificationHelper(service);
                // Each share gets a new notification id, so an earlier share notification stays.
                ApiService.mShareNotificationHelper.createNotification(service, ApiService.SHARE_NOTIFICATION_ID, shareViaIntentNew);
                Log.d("ApiService", "ExportZero share notification create, id=" + ApiService.SHARE_NOTIFICATION_ID);
                ApiService.SHARE_NOTIFICATION_ID++;
                // reset as null after sending intent
                ApiService.mShareViaIntent = null;
            } else if (service.mDeleteExportDoneFile) {
                // delete the exported file
                File file = new File(filename);
                if (file.delete()) {
                    ApiService.LOG.log(Level.INFO, "ExportZero delete finish file in sdcard ok: " + file.getAbsolutePath());
                } else {
                    ApiService.LOG.log(Level.INFO, "ExportZero delete finish file in sdcard fail" + file.getAbsolutePath());
                }
                service.mDeleteExportDoneFile = false;
            } else {
                // A missing file is only logged; nothing is added to the media store.
                if (new File(filename).exists()) {
                    // Deliver the file location to the media management
                    service.exportToGallery(filename);
                } else {
                    ApiService.LOG.log(Level.WARNING, "Export file does not exist: " + filename);
                }
                Log.d("ApiService", "ExportZero sendBroadcast MEDIA_SCANNER_SCAN_FILE");
            }
            Log.d("ApiService.java", "[MEXPORT] Export done!");
            Log.d("ApiService.java", "[MEXPORT] filename = " + filename);
            File file = new File(filename);
            // The project counts as unchanged when its XML time still equals the one taken at
            // export start.
            boolean canBeSave = (service.bSmartCachePreviousProjectTime == ApiService.mVideoProject.lastXmlModifiedTime());
            Log.d("ApiService.java", "[MEXPORT] canBeSave = " + canBeSave);
            // An empty or missing file is not recorded and not copied.
            if (file.exists() && file.length() > 0) {
                try {
                    Log.d("ApiService.java", "[MEXPORT] filename length = " + file.length());
                    // save project of xml
                    if (canBeSave) {
                        ApiService.mVideoProject.setLastSavedFileName(filename);
                        try {
                            // An interrupted wait for the lock is only logged, and the save goes
                            // ahead.
                            FileUtils.enterAccessFileSection(service.lockFile, 5.0, true);
                        } catch (InterruptedException e) {
                            ApiService.LOG.log(Level.WARNING, null, e);
                        }
                        try {
                            ApiService.mVideoProject.saveToXml();
                        } finally {
                            FileUtils.exitAccessFileSection(service.lockFile);
                        }
                    }
                    // copy export file to the ShoeBox export path
                    if (service.mShoeBoxExportFilePath != null) {
                        Log.d("ApiService.java", "[MEXPORT] Copying file to " + service.mShoeBoxExportFilePath);
                        // The copy target is cleared after the copy, so the next export does not
                        // copy to it again.
                        FileUtils.copyFile(file, new File(service.mShoeBoxExportFilePath), null);
                        service.mShoeBoxExportFilePath = null;
                    }
                } catch (IOException e) {
                    Log.d("ApiService.java", "[MEXPORT] e = " + e);
                    e.printStackTrace();
                }
            }
            ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
            service.cancelAnalysisMusic();
            // endExportRequest comes before releaseEditor, as in cancelExport, so the editor is
            // released while the export flag is still set.
            service.endExportRequest();
            service.releaseEditor(videoEditor.getPath());
            if (ApiService.mExportPreviewProgressListener != null) {
                // Listeners hear onStop after the editor is released; the static listener is then
                // cleared so it hears only this export.
                ApiService.mExportPreviewProgressListener.onStop(videoEditor);
            }
            if (service.mRemoteProcessExportListener != null) {
                service.mRemoteProcessExportListener.onStop(videoEditor);
                service.mRemoteProcessExportListener = null;
            }
            ApiService.mExportPreviewProgressListener = null;
            ApiService.mExportZeroFlag = false;
            ApiService.mExportPreviewProgress = 0;
            // The export flag is cleared before this check; reason 4 is logged.
            service.tryToStopService(service, 4);
        }

        @Override
        public void onError(final VideoEditor videoEditor, final int error) {
            ApiService.LOG.log(Level.WARNING, "ExportZero onError = " + error);
            // Both listeners are captured here, before any thread can clear the shared fields.
            final VideoEditor.PreviewProgressListener exportPreviewProgressListener = ApiService.mExportPreviewProgressListener;
            final VideoEditor.PreviewProgressListener remoteProcessExportListener = service.mRemoteProcessExportListener;
            // As in onStop, only the first failure while the export is starting or running fails
            // it.
            if (service.mExportStatus.get().equals(ZeroEditingApi.ActionStatus.STARTING)
                    || service.mExportStatus.get().equals(ZeroEditingApi.ActionStatus.STARTED)) {
                service.mExportStatus.set(ZeroEditingApi.ActionStatus.STOPING);
                // The cleanup runs on a new thread, off the engine's callback thread.
                new Thread("stopExportByOnErrorThread") {
                    @Override
                    public void run() {
                        failExport(error, videoEditor, exportPreviewProgressListener, remoteProcessExportListener);
                    }
                }.start();
                ApiService.LOG.log(Level.INFO, "End export.onStop");
            } else {
                ApiService.LOG.log(Level.INFO, "Export process has been stopped: " + service.mExportStatus);
            }
        }

        /**
         * Cleans up after a failed export. It stops preview, shows the error, releases the editor,
         * tells the listeners and deletes the partial file. The listener references were captured
         * by onError, so they still receive onError after the shared fields are cleared below.
         */
        void failExport(int error, VideoEditor videoEditor, VideoEditor.PreviewProgressListener exportPreviewProgressListener,
                VideoEditor.PreviewProgressListener remoteProcessExportListener) {
            synchronized (service.mExportStatusLock) {
                ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
                if (error != ApiService.MSG_TYPE_WRITEFILE_ERROR) {
                    // stopPreview is skipped on write file errors
                    try {
                        ApiService.mVideoProject.stopPreview();
                    } catch (Exception e) {
                        ApiService.LOG.log(Level.WARNING, null, e);
                    }
                }
                ApiService.LOG.log(Level.INFO, "End export.stopPreview");
                service.mExportStatus.set(ZeroEditingApi.ActionStatus.STOPPED);
                service.mExportStatusLock.notifyAll();
            }
            ApiService.mVideoProject.setPlayheadPos(0);
            Log.d("ApiService", "ExportZero stopPreview onError case!");
            if (service.mNotificationHelper != null) {
                // show error
                service.mNotificationHelper.showError(service, error);
                Log.d("ApiService", "ExportZero notification show error");
            }
            // Progress resets to 0 before the editor is released.
            ApiService.mExportPreviewProgress = 0;
            ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
            service.cancelAnalysisMusic();
            // endExportRequest again comes before releaseEditor, so the editor is released
            // although mExportZeroFlag is still set.
            service.endExportRequest();
            service.releaseEditor(videoEditor.getPath());
            if (exportPreviewProgressListener != null) {
                // The captured listener receives the error even though the static field may
                // already have been cleared by then.
                exportPreviewProgressListener.onError(videoEditor, error);
                Log.d("ApiService", "ExportZero sned error to mExportPreviewProgressListener");
            }
            if (remoteProcessExportListener != null) {
                remoteProcessExportListener.onError(videoEditor, error);
            }
            ApiService.mExportPreviewProgressListener = null;
            service.mRemoteProcessExportListener = null;
            ApiService.mExportZeroFlag = false;
            service.mDeleteExportDoneFile = false;
            // delete the unfinish file in sdcard if error
            if (filename != null) {
                File file = new File(filename);
                if (file.delete()) {
                    ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard ok: " + file.getAbsolutePath());
                } else {
                    ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard fail" + file.getAbsolutePath());
                }
            }
            // Reason 4 is logged, as when an export finishes.
            service.tryToStopService(service, 4);
        }
    }
}
