/*
 * Implements a video preview player that loads an edit project through ApiService, plays it into a
 * TextureView, SurfaceTexture or Surface, and reports progress and errors to a
 * ZeroEditingPreviewPlayerListener. Public calls first pass a checkState guard on the caller's
 * thread. They then hand a Runnable to the service thread through postAndWait, which runs it
 * inline when no service instance exists. Loading is asynchronous: each request carries a
 * requestId, and InternalServiceListener accepts a result only if its id is not older than the
 * latest one. Engine events come back through InternalVideoEditorPreviewListener, which drops
 * events from a preview started on a thread other than the one set by makeCurrentThread. init and
 * deInit are reference counted, and teardown happens only when the count returns to zero.
 */
package com.htc.zeroediting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.VideoEditor;
import com.htc.media.aggregator.MediaSource;
import com.htc.mediacollection.interfaces.Collection;
import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlight.wrap.android.os.VHWrapEnvironment;
import com.htc.videohighlight.wrap.provider.VHWrapSettings;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.util.ShareAsyncTask;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.ApiServiceListener;
import com.htc.zeroediting.service.BlockedRunnable;
import com.htc.zeroediting.service.NoContentException;
import com.htc.zeroediting.service.PlayListGenerationException;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.ExpansionFileUtils;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZeroEditingPreviewPlayerImpl implements ZeroEditingPreviewPlayerInterfaceV3 {
    protected static final String LOG_TAG = ZeroEditingPreviewPlayerImpl.class.getSimpleName();
    protected static final Logger LOG = Logger.getLogger(ZeroEditingPreviewPlayerImpl.class.getName());

    /**
     * Feature id for setFeature; its bundle's collectionType is stored and used by load whenever
     * the caller passes no collection type.
     */
    public static final int FEATURE_COLLECTION_TYPE = 2;
    /**
     * Callback code sent through onCallback when music analysis finishes; its Bundle carries
     * cover_path, project_name, last_beat_time and last_beat_duration.
     */
    public static final int CALLBACK_MUSIC_ANALYSIS_COMPLETE = 1001;
    /**
     * Upper bound in seconds that waitOnStartReturned blocks for the engine to answer a start;
     * after it the wait reports error 7 to the listener.
     */
    public static final int WAIT_LOCK_TIMEOUT_SECONDS = 5;
    /**
     * Upper bound in seconds that init waits for a deInit cleanup still running on the service
     * thread before it carries on.
     */
    public static final int INIT_LOCK_TIMEOUT_SECONDS = 1;
    /**
     * Value of mMaxDuration meaning no stop time: onProgress then forwards positions to V2
     * listeners instead of checking a limit.
     */
    public static final long DURATION_NO_LIMIT = -1;
    public static final int STATE_PROJECT_PREVIEW_SEEKING = 10;
    public static final int STATE_PROJECT_PREVIEW_SEEKED = 11;
    /**
     * Marker searched for in an exception message by checkExceptionString; a match turns a failed
     * startPreview into ERROR_SOURCE_AUDIO_NOT_FOUND.
     */
    public static final String EXCEPTION_ZEROEDITING_FILE_NOT_FOUND = "ERR_FILE_NOT_FOUND";

    private Context mContext = null;
    private final InternalServiceListener mServiceListener = new InternalServiceListener();
    private InternalVideoEditorPreviewListener mPreviewListener = null;
    private ZeroEditingPreviewPlayerListener mPlayerListener = null;
    /**
     * Last value passed to setState: load sets 1, a successful load 3, the first progress frame 6,
     * onStop 7, cleanup 8 and a failed load 9.
     */
    private int mState = 0;
    private VideoEditorProject mProject = null;
    private double mMaxDuration = DURATION_NO_LIMIT;
    /**
     * Makes onDurationFinished fire once per preview; cleared each time a preview starts.
     */
    private boolean mDurationFisnishedTriggered = false;
    /**
     * Set by setFeature(1); makes the next load pass the random action id, and is cleared when a
     * load request runs or a preview starts.
     */
    private boolean mAlwaysRandomEnabled = false;
    /**
     * Load generation counter. It grows on each load, releaseCurrentVideo, cancelLoading and
     * thread switch, and onVideoEditorLoaded treats a result carrying a smaller id as stale.
     */
    private long requestId = 0;
    /**
     * Output size handed to the engine. It is (-1,-1) after init, meaning unset; load fills it
     * from its argument or 1920x1080, and sizeChange overwrites it.
     */
    private final Point mTargetViewSize = new Point(-1, -1);
    /**
     * Becomes true when the engine reports onStart, onStop or an error, or when a start attempt
     * failed; waitOnStartReturned blocks on mStopPreviewLock until then.
     */
    private final AtomicBoolean mOnStartReturned = new AtomicBoolean(false);
    private final Object mStopPreviewLock = new Object();
    /**
     * Engine codes that onError passes on to the listener as onCallback events rather than as
     * errors.
     */
    private final int NATIVE_MEDIA_PREPARED = 1;
    private final int CALLBACK_MEDIA_SEEK_COMPLETE = 4;
    private final int CALLBACK_MEDIA_OUTRO_START = 200;
    /**
     * Set by the engine's onStart so that the next onProgress, the first frame, raises the
     * listener's onStart and state 6.
     */
    private boolean bFirst = false;
    /**
     * Guards requestId, mCurrentThread, the surface fields and mLockListenerType against the
     * service thread and view callbacks.
     */
    private final Object mUiThreadLock = new Object();
    private final Object mInitDeInitLock = new Object();
    private boolean mDeInitOngoing = false;
    /**
     * Count of init calls not yet matched by deInit, changed under mInitDeInitLock. Only the first
     * init does the set-up, and only the deInit that brings it to zero tears down.
     */
    private long mInitAndDeinitCounter;
    private String mCollectionType;
    /**
     * True when the original surface-texture listener asked for release while a preview held the
     * texture; releaseSurface then releases it.
     */
    private boolean mNotifyToDestroySurfaceTexture = false;
    private TextureView mTextureView = null;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private SurfaceTextureListenerWrapper mSurfaceTextureListenerWrapper;
    /**
     * When non-null, setListener accepts only listeners whose root object is an instance of this
     * class.
     */
    private Class<? extends Object> mLockListenerType = null;
    /**
     * Set when the current project is being released and cleared when a new load result arrives;
     * the preview runnables refuse to start while it is set.
     */
    private final AtomicBoolean mCurrentProjectReleased = new AtomicBoolean(false);
    /**
     * Owner token compared by identity in deInit; when it matches and other init calls remain,
     * only the current video is released.
     */
    private Object mInitializer = null;
    /**
     * Service instance reported by onServiceCreated; while it is null postAndWait runs work inline
     * on the caller's thread.
     */
    protected ApiService mServiceInstance = null;
    /**
     * True only when mProject came from the newest load request; saveProejctChanges(Object) uses
     * it to choose how to save.
     */
    protected boolean mLastProjectLoaded = false;

    /**
     * Engine error state.
     */
    public static final int ERROR_ZEROEDITING_FAIL = 600;

    /**
     * Source media data error state:
     * ERROR_SOURCE_MEDIA_NOT_FOUND : File not found
     */
    public static final int ERROR_SOURCE_MEDIA_NOT_FOUND = 610;

    /**
     * Source media data error state:
     * ERROR_SOURCE_AUDIO_NOT_FOUND : Use specified audio not found
     */
    public static final int ERROR_SOURCE_AUDIO_NOT_FOUND = 611;

    /**
     * Source media data error state:
     * ERROR_SOURCE_MEDIA_FILE_BROKEN : Media data broken
     */
    public static final int ERROR_SOURCE_MEDIA_FILE_BROKEN = 620;

    /**
     * Module error state :
     * ERROR_EXPORT_CODEC_OCCUPIED : codec is occupied, can not call export
     */
    public static final int ERROR_EXPORT_CODEC_OCCUPIED = 632;

    /**
     * Module error state :
     * ERROR_PLAYBACK_CODEC_OCCUPIED : codec is occupied, can not call start preview
     */
    public static final int ERROR_PLAYBACK_CODEC_OCCUPIED = 631;

    /**
     * 12 = ERROR_CANT_START_PLAY
     */
    public static final int ERROR_CANT_START_PLAY = 12;

    /**
     * 5 = ERROR_START_PREVIEW_FAIL
     */
    public static final int ERROR_START_PREVIEW_FAIL = 5;

    /**
     * 11 = ERROR_FILE_IO_ERROR
     */
    public static final int ERROR_FILE_IO_ERROR = 11;

    /**
     * Blocks the caller until the engine has answered the last start, so stop, release or a new
     * load does not act on a preview still starting. It returns at once if no preview listener
     * exists or the flag is already set; otherwise it waits on mStopPreviewLock up to
     * WAIT_LOCK_TIMEOUT_SECONDS. The flag is checked and waited on under the same lock the
     * notifiers take, so a notify cannot slip in between. On timeout the result is false; an
     * interrupt is logged and the result stays true.
     */
    private boolean waitOnStartReturned() {
        boolean bRes = true;
        synchronized(mStopPreviewLock) {
            Thread callThread = null;
            if (mPreviewListener != null) {
                callThread = mPreviewListener.getCallbackThread();
            }

            if (callThread != null) {
                if (mOnStartReturned.get() == false) {
                    // onStart is not yet returned
                    try {
                        double startTimeInSeconds = ViewUtils.getSeconds();
                        LOG.log(Level.INFO, "Start Wait onStart event, thread = " + Thread.currentThread());
                        // wait releases mStopPreviewLock, which lets onStart, onStop or onError
                        // take it, set the flag and call notifyAll.
                        mStopPreviewLock.wait(TimeUnit.SECONDS.toMillis(WAIT_LOCK_TIMEOUT_SECONDS));
                        double delta = ViewUtils.getSeconds() - startTimeInSeconds;
                        if (mOnStartReturned.get() == true) {
                            // onStart is returned before timeout.
                        } else {
                            // onStart is still not yet return after timeout.
                            bRes = false;
                            LOG.log(Level.WARNING, "Wait OnStart event timeout....");
                            if (mPlayerListener != null) {
                                // The timeout error goes out only if the thread that started the
                                // preview is still the player's current thread; otherwise it is
                                // only logged.
                                if (callThread.equals(mCurrentThread)) {
                                    LOG.log(Level.INFO, "Start call listerner's onError(ERROR_WAIT_ON_START_TIMEOUT=7)");
                                    mPlayerListener.onError(7);
                                    LOG.log(Level.INFO, "Etart call listerner's onError(ERROR_WAIT_ON_START_TIMEOUT=7)");
                                } else {
                                    LOG.log(Level.WARNING, "Reject call listerner's onError(ERROR_WAIT_ON_START_TIMEOUT=7), currentthread = " + mCurrentThread + ", callThread = " + callThread);
                                }
                            }
                        }
                        LOG.log(Level.INFO, "End Wait onStart event: " + delta);
                    } catch (InterruptedException e) {
                        LOG.log(Level.WARNING, null, e);
                    }
                }
            }
        }
        return bRes;
    }

    public ZeroEditingPreviewPlayerImpl() {
        super();
        LOG.log(Level.INFO, "Create new ZeroEditingPreviewPlayerImpl: " + this);
    }

    /**
     * Guards each public call before work is posted; do-while(false) lets break act as an early
     * exit. Value 1 (load) needs the current thread, a listener and a context, and reports error 1
     * when the context is missing. Value 5 (start preview) needs the current thread and a project,
     * else error 4. Value 7 (stop) needs only the current thread. Any other value, such as 8 from
     * deInit or STATE_PROJECT_PREVIEW_SEEKING, matches no case and returns true unchecked.
     */
    private boolean checkState(int nextState) {
        LOG.log(Level.INFO, "nextState=" + nextState);
        boolean bRes = true;
        switch(nextState) {
        case 1:
            do {
              if (checkThread() == false) {
                  bRes = false;
                  break;
              }
              // With no listener there is nobody to tell, so the failure is only logged.
              if (mPlayerListener == null) {
                  bRes = false;
                  LOG.log(Level.INFO, "mPlayerListener is null");
                  break;
              }
              if (mContext == null)  {
                  bRes = false;
                  mPlayerListener.onError(1);
                  break;
              }
              break;
            } while (false);
            break;
        case 5:
            do {
                if (checkThread() == false) {
                    bRes = false;
                    break;
                }
                if (mProject == null) {
                    bRes = false;
                    if (mPlayerListener != null) {
                        LOG.log(Level.INFO, "Start call listerner's onError(ERROR_PROJECT_NO_FOUND=4)");
                        mPlayerListener.onError(4);
                        LOG.log(Level.INFO, "End call listerner's onError(ERROR_PROJECT_NO_FOUND=4)");
                    }
                    break;
                }
                break;
              } while (false);
            break;
        case 7:
            do {
                if (checkThread() == false) {
                    bRes = false;
                    break;
                }
                break;
            } while (false);
            break;
        }
        return bRes;
    }

    /**
     * Records the state that getState returns; it never refuses a change, so the result is always
     * true.
     */
    private boolean setState(int newState) {
        boolean bRes = true;
        mState = newState;
        LOG.log(Level.INFO, "state=" + mState);
        return bRes;
    }

    private void setProject(VideoEditorProject project) {
        mProject = project;
    }

    /**
     * Sits between a TextureView and the listener the view had before startPreview, so the player
     * can keep the SurfaceTexture alive while the engine renders into it. Every event except
     * destruction passes straight through to the wrapped listener.
     */
    private class SurfaceTextureListenerWrapper extends ThreadSafeListener implements TextureView.SurfaceTextureListener {
        private final TextureView.SurfaceTextureListener mListener;

        public SurfaceTextureListenerWrapper(Thread thread, TextureView.SurfaceTextureListener callback) {
            super(thread);
            // Unwrapping an existing wrapper keeps the chain one level deep when a view is
            // previewed again before its original listener was put back.
            if (callback instanceof SurfaceTextureListenerWrapper) {
                mListener = ((SurfaceTextureListenerWrapper) callback).mListener;
            } else {
                mListener = callback;
            }
        }

        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mListener != null) {
                mListener.onSurfaceTextureAvailable(surface, width, height);
            }
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (mListener != null) {
                mListener.onSurfaceTextureSizeChanged(surface, width, height);
            }

        }

        /**
         * Under TextureView's contract, returning false stops the view from releasing the texture
         * itself. While a preview is active (mPreviewListener set) the wrapper returns false and
         * records in mNotifyToDestroySurfaceTexture whether the wrapped listener wanted release
         * (true when there is none), so releaseSurface can do it later. With no active preview the
         * wrapped listener's answer, or true, is returned directly and nothing is recorded.
         */
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LOG.log(Level.INFO, "Notify to destroy SurfaceTexture: " + surface + ", mListener = " + mListener + ", mPreviewListener = " + mPreviewListener);
            boolean bRes;
            synchronized (mUiThreadLock) {
                if (mPreviewListener != null) {
                    bRes = false;
                    if (mListener != null) {
                        mNotifyToDestroySurfaceTexture = mListener.onSurfaceTextureDestroyed(surface);
                    } else {
                        mNotifyToDestroySurfaceTexture = true;
                    }
                } else {
                    if (mListener != null) {
                        bRes = mListener.onSurfaceTextureDestroyed(surface);
                    } else {
                        bRes = true;
                    }
                    mNotifyToDestroySurfaceTexture = false;
                }
            }
            LOG.log(Level.INFO, "onSurfaceTextureDestroyed returned: " + bRes);
            return bRes;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (mListener != null) {
                mListener.onSurfaceTextureUpdated(surface);
            }
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public int init(Context context) {
        return init(null, context);

    }

    /**
     * Stores the owner token that deInit compares and the context used for every service call,
     * then runs the shared init.
     */
    @Override
    public int init(Object initializer, Context context) {
        mInitializer = initializer;
        mContext = context;
        return init();
    }

    /**
     * Reference-counted start-up. Each call raises mInitAndDeinitCounter, but only the call that
     * brings it to 1 starts the service thread and registers the service listener; later calls
     * return 0 at once. If a deInit cleanup is still in progress, it waits for cleanup's notifyAll
     * or INIT_LOCK_TIMEOUT_SECONDS, whichever comes first. Always returns 0.
     */
    @Override
    public int init() {
        LOG.log(Level.INFO, "start init(): " + mContext + ", isActivity: " + (mContext instanceof Activity));

        // To enable Music select
        Thread thread = new Thread(new Runnable() {
            public void run() {
                VHWrapSettings.System.putBoolean(mContext.getContentResolver(), "com.htc.zeroediting.MUSIC_SELECT_FUNCTION", true);
            }
        });
        // The settings write runs on its own thread, so init does not wait for it; it runs on
        // every call, including ones the counter rejects.
        thread.start();
        synchronized (mInitDeInitLock) {
            mInitAndDeinitCounter++;
            if (mInitAndDeinitCounter != 1) {
                LOG.log(Level.INFO, "Reject init request due to the mInitAndDeinitCounter = " + mInitAndDeinitCounter);
                return 0;
            }
            LOG.log(Level.INFO, "start init(), counter = " + mInitAndDeinitCounter);

            // Waiting releases mInitDeInitLock, so cleanup can take it to clear mDeInitOngoing and
            // notify.
            if (mDeInitOngoing) {
                LOG.log(Level.INFO, "start init wait()");
                try {
                    mInitDeInitLock.wait(TimeUnit.SECONDS.toMillis(INIT_LOCK_TIMEOUT_SECONDS));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        ZeroPerformance zeroPf = new ZeroPerformance("PIS preview player init");

        // With isSense60 set, the thread-based service is started whatever package the context
        // belongs to.
        boolean isSense60 = true;
        if (isSense60) {
            ApiService.startThreadBasedApiService(mContext);
            LOG.log(Level.INFO, "Default preview, create thread-based api service: " + mContext.getApplicationInfo().packageName);
        } else {
            if (!mContext.getApplicationInfo().packageName.equals(this.getClass().getPackage().getName())) {
                ApiService.startThreadBasedApiService(mContext);
                LOG.log(Level.INFO, "Create thread-based api service: " + mContext.getApplicationInfo().packageName);
            } else {
                LOG.log(Level.INFO, "Current process is under ZeroEditing package, did not create thread-based service: " + mContext.getApplicationInfo().packageName);
            }
        }
        if (zeroPf != null)
            zeroPf.addTimeStamp("PIS start thread");

        // Registration is done under mUiThreadLock, the same lock cleanup uses to unregister, and
        // the target size goes back to unset until load or sizeChange supplies one.
        synchronized (mUiThreadLock) {
            ApiService.registerListener(mServiceListener, mContext);
            if (zeroPf != null) {
                zeroPf.addTimeStamp("PIS finish");
                zeroPf.printTime();
            }
            mTargetViewSize.set(-1, -1);
            LOG.log(Level.INFO, "end init()");
        }
        return 0;
    }

    /**
     * Routes work onto the service thread and reports whether it ran. The field is read once into
     * a local, so a concurrent onServiceDestroyed cannot null it between the check and the call.
     * Without a service the runnable runs inline and counts as success. Callers treat false as a
     * restarted service thread and call serviceMainThreadRestarted.
     */
    private boolean postAndWait(Runnable run) throws InterruptedException {
        ApiService service = mServiceInstance;
        boolean res;
        if (service != null) {
            res = service.postAndWait(run);
        } else {
            // Default run on caller's thread
            LOG.log(Level.INFO, "ApiService was not existed, run on caller's thread" + run);
            run.run();
            res = true;
        }
        return res;
    }

    /**
     * Undoes what startPreview set up. Under mUiThreadLock it releases the SurfaceTexture only if
     * the view's listener asked for that while a preview held it. It then restores the view's
     * original listener, forgets the view and texture, and releases the Surface. Every
     * startPreview calls it first to drop the previous preview's surfaces; with nothing held it
     * only logs.
     */
    private void releaseSurface() {
        synchronized (mUiThreadLock) {
            if (mNotifyToDestroySurfaceTexture) {
                if (mTextureView != null) {
                    SurfaceTexture surfaceTexture = mSurfaceTexture;
                    if (surfaceTexture != null) {
                        LOG.log(Level.INFO, "Release surfaceTexture: " + surfaceTexture);
                        surfaceTexture.release();
                    } else {
                        LOG.log(Level.WARNING, "surfaceTexture was null: " + surfaceTexture);
                    }
                } else {
                    LOG.log(Level.WARNING, "mTextureView was null: " + mTextureView);
                }
            } else {
                if (mTextureView != null) {
                    LOG.log(Level.INFO, "Not receive notify to release surfaceTexture: " + mTextureView);
                } else {
                    LOG.log(Level.INFO, "mTextureView was null");
                }
            }

            // The original listener is put back before mTextureView is cleared, because the view
            // reference is needed to do it.
            if (mSurfaceTextureListenerWrapper != null && mTextureView != null) {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListenerWrapper.mListener);
            }
            mNotifyToDestroySurfaceTexture = false;
            mTextureView = null;
            mSurfaceTexture = null;

            if (mSurface != null) {
                LOG.log(Level.INFO, "Start Release Surface: " + mSurface);
                mSurface.release();
                mSurface = null;
                LOG.log(Level.INFO, "End Release Surface: " + mSurface);
            }
        }
    }

    /**
     * Tears down the loaded project. On the caller's side it marks the project released, so start
     * runnables refuse it, clears mLastProjectLoaded and raises requestId so a load still in
     * progress comes back stale. On the service thread it waits for the pending start, drops the
     * preview listener, cancels music analysis, releases the editor, resumes export and releases
     * surfaces. The blocking form uses the plain release calls. The other uses the cleanup
     * variants and then cleanupAfterReleaseCurrentVideo. Callers other than the current thread are
     * rejected.
     */
    private void releaseCurrentVideo(final boolean bBlock) {
        LOG.log(Level.INFO, "Start releaseCurrentVideo(), requestId = " + requestId + ", blocked=" + bBlock);
        if (checkThread() == true) {
            try {
                mLastProjectLoaded = false;
                mCurrentProjectReleased.set(true);
                synchronized (mUiThreadLock) {
                    requestId++;
                }
                final long localRequestId = requestId;

                final Runnable executor;
                if (bBlock == true) {
                    executor = new BlockedRunnable() {
                        @Override
                        public final void run() {
                            mMaxDuration = DURATION_NO_LIMIT;
                            if (mProject != null) {
                                waitOnStartReturned();
                                mPreviewListener = null;
                                ApiService.cancelAnalysisMusic(mContext);
                                ApiService.releaseVideoEditor(mContext, mProject.getPath(), -1);
                                resumeExport();
                            }

                            releaseSurface();
                        }
                    };
                } else {
                    executor = new Runnable() {
                        @Override
                        public final void run() {
                            if (localRequestId > requestId) {
                                LOG.log(Level.INFO, "Cancel releaseCurrentVideo due to requestId was changed: " + localRequestId + " v.s. " + requestId);
                                return;
                            }
                            mMaxDuration = DURATION_NO_LIMIT;
                            if (mProject != null) {
                                waitOnStartReturned();
                                mPreviewListener = null;
                                // A live service instance cancels its own analysis; otherwise the
                                // static cleanup form that takes the context is used.
                                if (mServiceInstance != null) {
                                    mServiceInstance.cancelAnalysisMusic();
                                } else {
                                    ApiService.cancelAnalysisMusicCleanup(mContext);
                                }
                                
                                ApiService.releaseVideoEditorCleanup(mContext, mProject.getPath(), -1);
                                resumeExport();
                                
                                LOG.log(Level.INFO, "Start releaseCurrentVideo(), requestId = " + requestId);
                            }
                            releaseSurface();
                            cleanupAfterReleaseCurrentVideo();
                        }
                    };
                }
                boolean isPostAndWaitSuccess;
                isPostAndWaitSuccess = postAndWait(executor);
                if (isPostAndWaitSuccess == false) {
                    serviceMainThreadRestarted();
                }
            } catch (Throwable t) {
                // Any failure is logged and swallowed, so callers such as deInit carry on with
                // their own steps.
                LOG.log(Level.SEVERE, null, t);
            }
            LOG.log(Level.INFO, "End releaseCurrentVideo(), requestId = " + requestId);
        } else {
            LOG.log(Level.INFO, "Reject releaseCurrentVideo(), requestId = " + requestId);
        }
    }

    /**
     * The public form always takes the blocking path, which releases the video but never reaches
     * cleanup.
     */
    public void releaseCurrentVideo() {
        releaseCurrentVideo(true);
    }

    /**
     * Counterpart of init. It lowers the counter under mInitDeInitLock and clamps it at zero.
     * While other init calls remain, a caller holding the stored owner token only adopts its
     * thread and releases the current video. At zero it stops early if an export is pending;
     * otherwise it marks deInit as ongoing, releases the video or goes straight to cleanup, and
     * unlocks the listener type. Example: init, init, deInit leaves the count at 1 and keeps the
     * service; a second deInit reaches 0 and tears it down.
     */
    @Override
    public void deInit(Object initializer) {
        final long counter;
        synchronized (mInitDeInitLock) {
            mInitAndDeinitCounter--;
            counter = mInitAndDeinitCounter;
            if (mInitAndDeinitCounter < 0) {
                mInitAndDeinitCounter = 0;
            }
        }
        if (counter > 0) {
            if (initializer == mInitializer) {
                LOG.log(Level.INFO, "Reject deInit request due to the mInitAndDeinitCounter = " + counter);
                makeCurrentThread();
                if (mProject != null) {
                    releaseCurrentVideo(false);
                }
            }
            return;
        }

        LOG.log(Level.INFO, "start deInit(), counter = " + counter);
        // counter holds the value before clamping, so a deInit without a matching init logs -1
        // here and still goes on to teardown.
        if (counter < 0) {
            LOG.log(Level.SEVERE, "The mInitAndDeinitCounter = " + counter + " please call init() & deInit() by pair !");
        }

        if (ApiService.isZeroMovieExportPending()) {
            LOG.log(Level.INFO, "isZeroMovieExportPending=true, not deInit player");
            return;
        }

        // 8 matches no case in checkState, so this guard passes without checks.
        if (checkState(8) == false) return;

        synchronized (mInitDeInitLock) {
            mDeInitOngoing = true;
        }
        // The caller's thread must become current first, because releaseCurrentVideo rejects
        // callers that are not the current thread.
        makeCurrentThread();

        if (mProject != null) {
            releaseCurrentVideo(false);
        } else {
            cleanupAfterReleaseCurrentVideo();
        }

        //clear listener class type
        unLockListenerType();
        LOG.log(Level.INFO, "end deInit()");
    }

    public void deInit() {
        deInit(null);
    }

    /**
     * Posts cleanup through postAndWait and treats a false result like the other posting paths do;
     * an interrupt is only printed.
     */
    private void cleanupAfterReleaseCurrentVideo() {
        Runnable executor = new Runnable() {
            public final void run() {
                cleanup();
            }
        };
        boolean isPostAndWaitSuccess;
        try {
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final teardown, run through postAndWait. It aborts if an init arrived after deInit began,
     * which leaves the counter above zero. Otherwise it stops the thread-based service when the
     * context belongs to a package other than this class's, unregisters the service listener,
     * forgets the service instance and records state 8. The finally block clears mDeInitOngoing
     * and wakes an init waiting in init(), also when the abort path returns.
     */
    private void cleanup() {
        LOG.log(Level.INFO, "Final cleanup");
        try {
            synchronized (mUiThreadLock) {
                if (mInitAndDeinitCounter > 0) {
                    // Canceling current destroy operation
                    LOG.log(Level.INFO, "Canceling destroy ApiServicem due to mInitAndDeinitCounter = " + mInitAndDeinitCounter);
                    return;
                }
                LOG.log(Level.INFO, "Start to destroy ApiService mInitAndDeinitCounter = " + mInitAndDeinitCounter);

                if (!mContext.getApplicationInfo().packageName.equals(this.getClass().getPackage().getName())) {
                    ApiService.stopThreadBasedApiService();
                    LOG.log(Level.INFO, "Destroy thread-based api service: " + mContext.getApplicationInfo().packageName);
                } else {
                    LOG.log(Level.INFO, "Current process is under ZeroEditing package, no thread-based service avaialble: " + mContext.getApplicationInfo().packageName);
                }
                ApiService.unregisterListener(mServiceListener);
                mServiceInstance = null;
                setState(8);
            }
        }
        finally {
            synchronized(mInitDeInitLock) {
                mDeInitOngoing = false;
                mInitDeInitLock.notifyAll();
            }
        }
    }

    /**
     * Resets the per-preview flags, so the duration limit can fire again and the random feature is
     * dropped.
     */
    private void initStartPreview() {
        mDurationFisnishedTriggered = false;
        mAlwaysRandomEnabled = false;
    }

    @Override
    public int startPreview(final TextureView view, final int startPosition) {
        return startPreview(view, startPosition, new Bundle());
    }

    /**
     * Delegates with an empty overlay list.
     */
    @Override
    public int startPreview(final TextureView view, final int startPosition, final Bundle ext) {
        return startPreview(view, startPosition, new LinkedList<TextureView>(), ext);
    }


    /**
     * Starts playback of the loaded project into a TextureView. On the caller's thread it drops
     * surfaces from any previous preview, requires checkState(5) and then suspends export. The
     * service-thread runnable wraps the view's listener and builds a Surface from the view's
     * SurfaceTexture. It then starts the engine at startPosition, sized to the view, with a new
     * preview listener bound to the caller's thread. A return of 0 means the work was posted; the
     * listener's onStart follows later, on the first progress frame.
     */
    @Override
    public int startPreview(final TextureView view, final int startPosition, final List<? extends TextureView> overlayTextureViews, final Bundle ext) {
        int result = -1;

        final Thread thread = Thread.currentThread();
        releaseSurface();

        LOG.log(Level.INFO, "Start startPreview() : " + view);
        if (checkState(5) == true) {
            suspendExport();
        } else {
            LOG.log(Level.INFO, "Fail startPreview()");
            return result;
        }

        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    LOG.log(Level.INFO, "Start to execute startPreview() : " + view);
                    // The runnable throws rather than start a project that was released or never
                    // loaded.
                    if (mProject == null || mCurrentProjectReleased.get() == true) {
                        throw new RuntimeException(" The mProject was released: " + mProject);
                    }
                    mDurationFisnishedTriggered = false;
                    mAlwaysRandomEnabled = false;

                    try {
                        // Cleared before starting, so waitOnStartReturned blocks until this
                        // preview's onStart, onStop or onError.
                        mOnStartReturned.set(false);
                        mNotifyToDestroySurfaceTexture = false;

                        mTextureView = view;
                        // TODO: May be null if no surface texture has been created yet.
                        mSurfaceTexture = view.getSurfaceTexture();
                        mSurfaceTextureListenerWrapper = new SurfaceTextureListenerWrapper(thread, view.getSurfaceTextureListener());
                        view.setSurfaceTextureListener(mSurfaceTextureListenerWrapper);
                        mSurface = new Surface(mSurfaceTexture);

                        // The preview listener is assigned while the arguments are evaluated,
                        // before the engine is called, so waitOnStartReturned and the surface
                        // wrapper see it from the start.
                        mProject.startPreview(mContext, mSurface, new Point(view.getWidth(), view.getHeight()), startPosition, -1, false, 0x3, mPreviewListener = new InternalVideoEditorPreviewListener(thread));
                    } catch (IllegalArgumentException ex) {
                        throw ex;
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            // On failure the message picks the error: one containing ERR_FILE_NOT_FOUND maps to
            // 611 and is reported, while any other message, or none, maps to 12 and is not
            // reported. The start flag is then set and waiters are woken, so a later stop or
            // release does not wait out the timeout, and the preview listener is dropped.
            LOG.log(Level.WARNING, null, t);
            int exCode = checkExceptionString(t.getMessage());

            if (mPlayerListener != null && exCode != ERROR_CANT_START_PLAY) {
                mPlayerListener.onError(exCode);
            }

            synchronized(mStopPreviewLock) {
                mOnStartReturned.set(true);
                mStopPreviewLock.notifyAll();
            }
            mPreviewListener = null;
            return result;
        }
        result = 0;
        LOG.log(Level.INFO, "End startPreview()");
        return result;
    }

    /**
     * Stop time in seconds checked by onProgress; a negative value such as DURATION_NO_LIMIT
     * disables it, and releasing the video resets it. Example: 15 makes the first progress at or
     * after 15000 ms fire onDurationFinished.
     */
    @Override
    public synchronized void setDuration(final double durationInSeconds) {
        mMaxDuration = durationInSeconds;
    }

    /**
     * Variant for a bare SurfaceTexture, with no view to watch. If the state is already 6, which
     * onProgress sets after the first frame, it returns 0 without restarting. The engine gets
     * mTargetViewSize as the output size and 0 as the start position. A failure is not reported to
     * the listener: the start flag is released and -1 returned.
     */
    @Override
    public int startPreview(final SurfaceTexture surfaceTexture, final int startPosition, final Bundle ext) {
        int result = -1;

        final Thread thread = Thread.currentThread();
        releaseSurface();

        LOG.log(Level.INFO, "Start startPreview(): " + surfaceTexture);
        if (checkState(5) == true) {
            if (mState == 6) {
                return 0;
            } else {
                suspendExport();
            }
        } else {
            LOG.log(Level.INFO, "Fail startPreview()");
            return result;
        }

        // Also cleared on the caller's thread, so a wait that begins before the runnable runs
        // still blocks.
        mOnStartReturned.set(false);

        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject == null || mCurrentProjectReleased.get() == true) {
                        throw new RuntimeException(" The mProject was released: " + mProject);
                    }

                    mDurationFisnishedTriggered = false;
                    mAlwaysRandomEnabled = false;
                    try {
                        mOnStartReturned.set(false);
                        mSurface = new Surface(surfaceTexture);
                        mProject.startPreview(mContext, mSurface, mTargetViewSize, 0, -1, false, 0x3, mPreviewListener = new InternalVideoEditorPreviewListener(thread));
                    } catch (IllegalArgumentException ex) {
                        throw ex;
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }

        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            synchronized(mStopPreviewLock) {
                mOnStartReturned.set(true);
                mStopPreviewLock.notifyAll();
            }
            mPreviewListener = null;
            return result;
        }
        result = 0;
        LOG.log(Level.INFO, "End startPreview()");
        return result;
    }

    /**
     * Same flow as the SurfaceTexture variant, but it draws to a Surface the caller owns. That
     * surface is never stored in mSurface, so releaseSurface does not release it, and this variant
     * does not skip when the state is 6.
     */
    @Override
    public int startPreview(final Surface surface, final int startPosition, final Bundle ext) {
        int result = -1;

        final Thread thread = Thread.currentThread();
        releaseSurface();

        LOG.log(Level.INFO, "Start startPreview(): " + surface);
        if (checkState(5) == true) {
            suspendExport();
        } else {
            LOG.log(Level.INFO, "Fail startPreview()");
            return result;
        }

        mOnStartReturned.set(false);

        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject == null || mCurrentProjectReleased.get() == true) {
                        throw new RuntimeException(" The mProject was released: " + mProject);
                    }

                    initStartPreview();
                    try {
                        mOnStartReturned.set(false);
                        mProject.startPreview(mContext, surface, mTargetViewSize, 0, -1, false, 0x3, mPreviewListener = new InternalVideoEditorPreviewListener(thread));
                    } catch (IllegalArgumentException ex) {
                        throw ex;
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            synchronized(mStopPreviewLock) {
                mOnStartReturned.set(true);
                mStopPreviewLock.notifyAll();
            }
            mPreviewListener = null;
            return result;
        }
        result = 0;
        LOG.log(Level.INFO, "End startPreview()");
        return result;
    }

    /**
     * Called when postAndWait reports the work did not run. It drops the project, so later starts
     * fail checkState(5) with error 4, and reports error 9 to the listener.
     */
    private synchronized void serviceMainThreadRestarted() {
        mProject = null;
        LOG.log(Level.INFO, "Start call listerner's onError(ERROR_SERVICE_MAIN_THREAD_RESTARTED)");
        mPlayerListener.onError(9);
        LOG.log(Level.INFO, "End call listerner's onError(ERROR_SERVICE_MAIN_THREAD_RESTARTED)");
    }

    /**
     * Stops playback. Only the thread is checked (checkState(7)), and export resumes before the
     * stop runs. On the service thread it waits until the pending start has answered, stops the
     * project and drops the preview listener. Surfaces are released on the caller's thread only
     * after that returns, and a failure returns -1 with the surfaces still held.
     */
    @Override
    public int stopPreview() {
        int result = -1;
        if (checkState(7) == true) {
            resumeExport();
        } else {
            LOG.log(Level.INFO, "Fail stopPreview()");
            return result;
        }
        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject != null) {
                        LOG.log(Level.INFO, "Start stopPreview()");
                        waitOnStartReturned();
                        mProject.stopPreview();
                        mPreviewListener = null;
                        LOG.log(Level.INFO, "End stopPreview()");
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            return result;
        }

        releaseSurface();

        result = 0;
        return result;
    }

    /**
     * Adapts a Handler.Callback to the listener interface; the bridge goes through the same type
     * lock as setListener.
     */
    public void setCallback(Handler.Callback callback) {
        ListenerToCallbackBridge bridge = new ListenerToCallbackBridge(callback);
        setListener(bridge);
    }

    /**
     * With a locked type, the listener's root object must be an instance of it; otherwise the call
     * is ignored and the old listener stays. An accepted listener also makes the calling thread
     * current through makeCurrentThread, which raises requestId when the thread changes.
     */
    @Override
    public void setListener(ZeroEditingPreviewPlayerListener listener) {
        LOG.log(Level.INFO, "Set listener, listener = " + listener + ", currentthread = " + mCurrentThread + ", callThread = " + Thread.currentThread());
        boolean bCheck = false;
        Class<?> lockedType = mLockListenerType;
        if (lockedType != null) {
            Object instance = getRootListener(listener);

            if (lockedType.isInstance(instance) == true) {
                mPlayerListener = listener;
                bCheck = true;
            } else {
                LOG.log(Level.WARNING, "Incorrect listener's type, class = " + lockedType + ", instance = " + instance);
            }
        } else {
            mPlayerListener = listener;
            bCheck = true;
        }
        if (bCheck == true) {
            makeCurrentThread();
        }
    }

    /**
     * Finds the object the type lock is checked against. For a bridge it calls, by reflection, a
     * getListener method declared on the callback's own class; if that method is missing or
     * throws, the callback itself is used. Other listeners are checked as they are.
     */
    private Object getRootListener(ZeroEditingPreviewPlayerListener listener) {
        Object rootListener;
        if (listener instanceof ListenerToCallbackBridge) {
            Handler.Callback callback = ((ListenerToCallbackBridge) listener).getCallback();
            try {
                Method method = callback.getClass().getDeclaredMethod("getListener");
                rootListener = method.invoke(callback);
                LOG.log(Level.INFO, "Get root listener from proxy callback: " + rootListener);
            } catch (Throwable t) {
                LOG.log(Level.INFO, null, t);
                rootListener = callback;
            }
        } else {
            rootListener = listener;
        }
        return rootListener;
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    /**
     * Only stores the size; it takes effect at the next SurfaceTexture or Surface startPreview, or
     * is overwritten by load.
     */
    @Override
    public synchronized void sizeChange(int width, int height) {
        mTargetViewSize.set(width, height);
    }

    /**
     * Id 1 turns on the random flag for the next load; FEATURE_COLLECTION_TYPE keeps the bundle's
     * collectionType as a fallback for load. Other ids are ignored, and the result is always 0.
     */
    @Override
    public synchronized int setFeature(int id, Bundle bundle) {
        switch(id) {
        case 1:
            mAlwaysRandomEnabled = true;
            break;
        case FEATURE_COLLECTION_TYPE:
            mCollectionType = bundle.getString("collectionType");
            break;
        default:
            break;

        }
        return 0;
    }

    @Override
    public void checkSocialService(Activity activity) {
    }

    public void resetCheckSocialServiceFlag() {
    }

    /**
     * The random flag picks action id -3 instead of -2; theme, music and selected items are left
     * null, and music times are 0.
     */
    public synchronized int load(String where, String[] whereArgs, int[] coverIDs, String name, String projectName, Point targetViewSize) {
        return load(where, whereArgs, coverIDs, name, projectName, null, null, null, null, mAlwaysRandomEnabled?-3:-2, targetViewSize, 0, 0);
    }

    /**
     * Passes the stored mTargetViewSize, which load then copies back onto itself.
     */
    @Override
    public int load(String where, String[] whereArgs, int[] coverIDs, String name, String projectName) {
        return load(where, whereArgs, coverIDs, name, projectName, mTargetViewSize);
    }

    /**
     * Turns a media collection into a load request: the where clause and args come from the
     * collection's where params, the cover id from its cover image if it has one, and a date
     * string from its time. A null collection returns -1 without touching any state.
     */
    @Override
    public int load(final Collection collection, Point targetViewSize) {
        int ret;

        if (collection == null) {
            ret = -1;
        } else {
            Bundle params = collection.getWhereParams(mContext , 255, null);
            String where = params.getString("key_files_where");
            String[] whereArgs = params.getStringArray("key_files_args");

            VideoHighlightCoverImage coverImage = VHMediaCollectionManager.toVideoHighlightCoverImage(collection);
            int[] coverIds = null;
            if (coverImage != null) {
                // The cover id is narrowed from long to int by the cast.
                coverIds = new int[]{(int)coverImage.getId()};
            }

            Bundle bundle = new Bundle();

            String projectDate = FileUtils.getEventDateString(mContext , collection.getTime());

            ret = load(where, whereArgs, coverIds, collection.getId(), collection.getName(), projectDate,
                    null, null, null,
                    mAlwaysRandomEnabled?-3:-2, targetViewSize, 0, 0, collection.getCollectionType(), bundle);
        }

        return ret;
    }


    /**
     * Supplies an empty extras Bundle and no collection type, so the type stored by setFeature
     * applies.
     */
    public int load(String where, String[] whereArgs, int[] coverIDs,
            String projectId, String projectName, String projectDate, String themeName, String music, String[] selectedUris,
            int actionID, Point targetViewSize, long musicStartTimeMS, long musicEndTimeMS) {
        Bundle bundle = new Bundle();
        return load(where, whereArgs, coverIDs, projectId, projectName, projectDate, themeName, music, selectedUris,
                actionID, targetViewSize, musicStartTimeMS, musicEndTimeMS, null, bundle);
    }

    /**
     * Unpacks the extras: parent event id, export info, caller package (a fixed package name when
     * absent) and an optional provider Uri. ext is dereferenced at once, so it must not be null.
     */
    public int load(final String where, final String[] whereArgs, final int[] coverIDs, final String projectId, final String projectName, final String projectDate,
            final String theme, final String volumeName, final String[] selectedUris, final int actionID, Point targetViewSize, final long musicStartTimeMS, final long musicEndTimeMS, final String collectionType, Bundle ext) {
        String parentEventId = ext.getString("parentId_key");
        Bundle exportInfo = ext.getBundle("export_info");
        String callerPackageName = ext.getString("caller_package", "com.htc.album");
        LOG.log(Level.INFO, "load, callerPackage = " + callerPackageName);
        Uri loadMediaProviderUri = (Uri)ext.get("LOAD_MEDIA_PROVIDER_URI");
        return load(loadMediaProviderUri, where, whereArgs, coverIDs, projectId, projectName, projectDate, theme, volumeName, selectedUris,
                actionID, targetViewSize, musicStartTimeMS, musicEndTimeMS, collectionType, parentEventId, callerPackageName, exportInfo);
    }

    /**
     * Common load path. It first waits for a pending preview start, then requires checkState(1)
     * and sets state 1. A fresh request id is taken under mUiThreadLock and the target size
     * stored. The service thread then runs loadVideoEditorBySql with that id, and the project
     * arrives later in onVideoEditorLoaded, which ignores it if a newer request was made. Returns
     * 0 once posted, or -1 on a failed check or exception.
     */
    private int load(final Uri loadMediaProviderUri, final String where, final String[] whereArgs, final int[] coverIDs, final String projectId, final String projectName, final String projectDate,
            final String theme, final String volumeName, final String[] selectedUris, final int actionID, final Point targetViewSize, final long musicStartTimeMS, final long musicEndTimeMS, 
            final String collectionType, final String parentEventId, final String callerPackageName, final Bundle exportInfo) {
        // An explicit collection type wins over the one stored by setFeature.
        final String refeverCollectionType = collectionType == null? mCollectionType: collectionType;

        waitOnStartReturned();
        if (checkState(1) == true) {
            setState(1);
        } else {
            LOG.log(Level.INFO, "Fail load()");
            return -1;
        }

        final long localRequestId;
        synchronized (mUiThreadLock) {
            requestId++;
            localRequestId = requestId;
        }

        // A null size falls back to 1920x1080; the runnable still passes the caller's
        // targetViewSize, null included, to the service.
        if (targetViewSize != null) {
            mTargetViewSize.set(targetViewSize.x, targetViewSize.y);
        } else {
            mTargetViewSize.set(1920, 1080);
         }

        try {
            final String type = refeverCollectionType;
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    LOG.log(Level.INFO, "start load() requestId = " + localRequestId
                            + ", viewSize = " + targetViewSize);
                    LOG.log(Level.INFO, "theme = " + theme);
                    LOG.log(Level.INFO, "music = " + volumeName);
                    LOG.log(Level.INFO, "[kyletrim] music = " + volumeName + " startTime = " + musicStartTimeMS + " endTime = " + musicEndTimeMS);
                    LOG.log(Level.INFO, "targetViewSize: " + targetViewSize);

                    try {
                        ApiService.loadVideoEditorBySql(mContext, targetViewSize, loadMediaProviderUri, where, whereArgs, projectId, theme, projectName, projectDate, coverIDs, selectedUris, actionID, localRequestId, volumeName, musicStartTimeMS, musicEndTimeMS,
                        		type, parentEventId /*collection event id*/, callerPackageName, exportInfo);
                        // One successful load request consumes the random flag.
                        mAlwaysRandomEnabled = false;
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, null, e);
                        throw new RuntimeException(e);
                    }
                    LOG.log(Level.INFO, "end load() requestId = " + localRequestId);
                }
            };

            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
            	serviceMainThreadRestarted();
            }

        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, null, e);
            LOG.log(Level.INFO, "Fail load()");
            return -1;
        } catch (Exception e) {
            LOG.log(Level.WARNING, null, e);
            return -1;
        }

        return 0;
    }

    /**
     * Requires API calls to come from the thread set by makeCurrentThread; a mismatch reports
     * error 6 to the listener. Before any makeCurrentThread call mCurrentThread is null, so every
     * call is rejected.
     */
    private boolean checkThread() {
        synchronized(mUiThreadLock) {
            boolean isAvaialbe = true;
            Thread callThread = Thread.currentThread();
            if (callThread.equals(mCurrentThread) == false) {
                isAvaialbe = false;
                LOG.log(Level.WARNING, "Not current thread, currentThread = " + mCurrentThread + ", callThread = " + callThread);
                if (mPlayerListener != null) {
                    mPlayerListener.onError(6);
                }
            }
            return isAvaialbe;
        }
    }

    /**
     * Thread allowed to drive the player. checkThread reads it, and so do the preview listeners,
     * which drop events from previews started on another thread.
     */
    private Thread mCurrentThread;
    /**
     * Adopts the caller's thread. A change of thread raises requestId, so loads requested from the
     * previous thread come back stale.
     */
    @Override
    public void makeCurrentThread() {
        synchronized(mUiThreadLock) {
            Thread oldThread = mCurrentThread;
            mCurrentThread = Thread.currentThread();
            if (Thread.currentThread().equals(oldThread) == false) {
                requestId++;
                LOG.log(Level.INFO, "Switch thread from " + oldThread + " to " + mCurrentThread);
            }
        }
    }

    /**
     * Base for callbacks bound to the thread that created them. checkThread passes only while that
     * thread is still the player's current thread, so events from a preview started before a
     * thread switch are ignored.
     */
    private class ThreadSafeListener {
        private final Thread mCallbackThread;
        private ThreadSafeListener(Thread thread) {
            mCallbackThread = thread;
        }
        protected boolean checkThread() {
            boolean isAvaialbe = true;
            if (getCallbackThread().equals(mCurrentThread) == false) {
                isAvaialbe = false;
                LOG.log(Level.WARNING, "Callback thread was not matching currentThread, currentThread = " + mCurrentThread + ", callBackThread = " + getCallbackThread());
            }
            return isAvaialbe;
        }
        Thread getCallbackThread() {
            return mCallbackThread;
        }
    }

    @Override
    public VideoEditorProject getVideoProject() {
        return mProject;
    }

    /**
     * STATE_PROJECT_PREVIEW_SEEKING matches no case in checkState, so seek, pause and resume run
     * without the thread or project check. A missing project makes the runnable do nothing and
     * still return 0; a failure drops the preview listener and returns -1.
     */
    @Override
    public int seekPreview(final TextureView view, final long fromMs) {
        int result = -1;
        LOG.log(Level.INFO, "Start seekPreview() : " + view);
        if (checkState(STATE_PROJECT_PREVIEW_SEEKING) == false) {
            LOG.log(Level.INFO, "Fail seekPreview()");
            return result;
        }
        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject != null) {
                        try {
                            mProject.seekPreview(null, view, fromMs);
                        } catch (IllegalArgumentException ex) {
                            throw ex;
                        }
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            mPreviewListener = null;
            return result;
        }
        LOG.log(Level.INFO, "End seekPreview()");
        result = 0;
        return result;
    }

    /**
     * Pauses on the service thread; the position the engine returns is only logged.
     */
    @Override
    public int pausePreview(final boolean isforSeek) {
        int result = -1;
        LOG.log(Level.INFO, "Start pausePreview() : " + isforSeek);
        if (checkState(STATE_PROJECT_PREVIEW_SEEKING) == false) {
            LOG.log(Level.INFO, "Fail seekPreview()");
            return result;
        }
        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject != null) {
                        try {
                            long stopTimeMs = mProject.pausePreview(isforSeek);
                            LOG.log(Level.INFO, "PREVIEW_STATE_PAUSED: " + stopTimeMs);
                        } catch (IllegalArgumentException ex) {
                            throw ex;
                        }
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            mPreviewListener = null;
            return result;
        }
        LOG.log(Level.INFO, "End pausePreview()");
        result = 0;
        return result;
    }

    /**
     * Restarts playback on the given view through the project's StartPreviewPlaybackNew; position
     * appears only in the log.
     */
    @Override
    public int resumePreview(final TextureView view, int position) {
        int result = -1;
        LOG.log(Level.INFO, "Start resumePreview() : " + position);
        if (checkState(STATE_PROJECT_PREVIEW_SEEKING) == false) {
            LOG.log(Level.INFO, "Fail resumePreview()");
            return result;
        }
        try {
            final Runnable executor = new BlockedRunnable() {
                @Override
                public final void run() {
                    if (mProject != null) {
                        try {
                            mProject.StartPreviewPlaybackNew(null, view);
                            LOG.log(Level.INFO, "PREVIEW_STATE_RESUMED: ");
                        } catch (IllegalArgumentException ex) {
                            throw ex;
                        }
                    }
                }
            };
            boolean isPostAndWaitSuccess;
            isPostAndWaitSuccess = postAndWait(executor);
            if (isPostAndWaitSuccess == false) {
                serviceMainThreadRestarted();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, null, t);
            mPreviewListener = null;
            return result;
        }
        LOG.log(Level.INFO, "End resumePreview()");
        result = 0;
        return result;
    }

    /**
     * This getter and the ones below read from the loaded project and return null or 0 when none
     * is loaded.
     */
    @Override
    public String[] getSelectContents() {
        if (mProject != null) {
            return mProject.getUserSelectedUris();
        }
        LOG.log(Level.WARNING, "getSelectContents: project is null");
        return null;
    }

    @Override
    public String getZeroTheme() {
        if (mProject != null) {
            return mProject.getZTheme();
        }
        LOG.log(Level.WARNING, "getZeroTheme: project is null");
        return null;
    }

    @Override
    public String getSelectMusic() {
        if (mProject != null) {
            return mProject.getUserSelectedMusic();
        }
        LOG.log(Level.WARNING, "getSelectMusic: project is null");
        return null;
    }

    @Override
    public long getUserSelectedStartTimeMs() {
        if (mProject != null) {
            return mProject.getMusicStartTime();
        }
        LOG.log(Level.WARNING, "getUserSelectedStartTimeMs: project is null");
        return 0;
    }

    @Override
    public long getUserSelectedEndTimeMs() {
        if (mProject != null) {
            return mProject.getMusicEndTime();
        }
        LOG.log(Level.WARNING, "getUserSelectedEndTimeMs: project is null");
        return 0;
    }

    /**
     * Lists candidate export folders: a fixed sub-folder on external storage, plus the same
     * sub-folder on phone storage when the device has it.
     */
    @Override
    public String[] getVideoExportFolders() {
        ArrayList<String> folders = new ArrayList<String>();
        File defaultPath = new File(VHWrapEnvironment.getExternalStorageDirectory(), "Zoe Highlights");
        folders.add(defaultPath.getAbsolutePath());
        if (VHWrapEnvironment.hasPhoneStorage()) {
            File emmcPath = new File(VHWrapEnvironment.getPhoneStorageDirectory(), "Zoe Highlights");
            folders.add(emmcPath.getAbsolutePath());
        }
        return folders.toArray(new String[folders.size()]);
    }

    /**
     * Ignored when no project or editor exists.
     */
    @Override
    public void enableMute(boolean bMute) {
        if (mProject != null && mProject.getVideoEditor() != null) {
            mProject.getVideoEditor().enableMute(bMute);
        }
    }

    /**
     * Receives engine events for one preview and turns them into listener calls. Each instance is
     * bound to the thread that started its preview, and most events are dropped unless that thread
     * is still current.
     */
    class InternalVideoEditorPreviewListener extends ThreadSafeListener implements VideoEditor.PreviewProgressListener {
        public InternalVideoEditorPreviewListener(Thread thread) {
            super(thread);
        }

        /**
         * The first progress frame after onStart raises the listener's onStart and sets state 6.
         * Later frames either enforce mMaxDuration or, when there is no limit, forward the
         * position to V2 listeners; while a limit is set, positions are not forwarded.
         */
        public void onProgress(VideoEditor videoEditor, long timeMs, VideoEditor.OverlayData overlayData) {
            if (checkThread() == true) {
                if (bFirst) {
                    bFirst = false;
                    LOG.log(Level.INFO, "Start call listerner's onStart()");
                    mPlayerListener.onStart();
                    setState(6);
                    LOG.log(Level.INFO, "End call listerner's onStart()");
                } else {
                    if (mMaxDuration >= 0) {
                        // Example: timeMs 15500 gives 15.5 s; with mMaxDuration 15 the limit is
                        // reached and onDurationFinished fires, once until the next start.
                        double seconds = (double) (timeMs) / 1e3;
                        if (seconds >= mMaxDuration) {
                            if (mPlayerListener != null) {
                                if (mDurationFisnishedTriggered == false) {
                                    mDurationFisnishedTriggered = true;
                                    LOG.log(Level.INFO, "Start call listerner's onDurationFinished()");
                                    mPlayerListener.onDurationFinished();
                                    LOG.log(Level.INFO, "End call listerner's onDurationFinished()");
                                }
                            }
                        }
                    } else if (mPlayerListener != null) {
                        if (mPlayerListener instanceof ZeroEditingPreviewPlayerListenerV2) {
                            ((ZeroEditingPreviewPlayerListenerV2) mPlayerListener).onProgress(timeMs);
                        }
                    }
                }
            } else {
                LOG.log(Level.INFO, "Reject onProgress callback");
            }
        }

        /**
         * Waiters are woken before the thread check, so even a stale preview releases them; only a
         * current preview arms bFirst for the first progress frame.
         */
        public void onStart(VideoEditor videoEditor) {
            synchronized(mStopPreviewLock) {
                mOnStartReturned.set(true);
                mStopPreviewLock.notifyAll();
            }

            if (checkThread() == true) {
                bFirst = true;
            } else {
                LOG.log(Level.INFO, "Reject onStart callback");
            }
        }

        /**
         * Only the current thread's preview tells the listener about the stop, but state 7 and the
         * waiter wake-up happen for every preview.
         */
        public void onStop(VideoEditor videoEditor) {
            if (checkThread() == true) {
                LOG.log(Level.INFO, "start call listerner's onStop()");
                mPlayerListener.onStop();
                LOG.log(Level.INFO, "end call listerner's onStop()");
            } else {
                LOG.log(Level.INFO, "Reject onStop callback");
            }
            setState(7);
            synchronized(mStopPreviewLock) {
                mOnStartReturned.set(true);
                mStopPreviewLock.notifyAll();
            }
        }

        /**
         * Codes 1, 4 and 200 (NATIVE_MEDIA_PREPARED, CALLBACK_MEDIA_SEEK_COMPLETE,
         * CALLBACK_MEDIA_OUTRO_START) go to onCallback without a thread check. Other codes are
         * mapped when the preview is current: 500→600, 510→610, 520→620, 531→631, anything
         * else→600. For example, 531 becomes ERROR_PLAYBACK_CODEC_OCCUPIED. Waiters are woken for
         * every mapped code, current or not.
         */
        public void onError(VideoEditor videoEditor, int errorCode) {
            if (errorCode == NATIVE_MEDIA_PREPARED || errorCode == CALLBACK_MEDIA_OUTRO_START || errorCode == CALLBACK_MEDIA_SEEK_COMPLETE) {
                mPlayerListener.onCallback(errorCode, null);
            } else {
                if (checkThread() == true) {
                    LOG.log(Level.INFO, "Start call listerner's onError()=" + errorCode);
                    int result;
                    // Map engine error codes to the player's error codes
                    switch(errorCode) {
                        case 500:
                            result = ERROR_ZEROEDITING_FAIL;
                            break;
                        case 510:
                            result = ERROR_SOURCE_MEDIA_NOT_FOUND;
                            break;
                        case 520:
                            result = ERROR_SOURCE_MEDIA_FILE_BROKEN;
                            break;
                        case 531:
                            result = ERROR_PLAYBACK_CODEC_OCCUPIED;
                            break;
                        default:
                            result = ERROR_ZEROEDITING_FAIL;
                        break;
                    }
                    mPlayerListener.onError(result);
                    LOG.log(Level.INFO, "End call listerner's onError()=" + result);
                } else {
                    LOG.log(Level.INFO, "Reject onError callback");
                }
                synchronized(mStopPreviewLock) {
                    mOnStartReturned.set(true);
                    mStopPreviewLock.notifyAll();
                }
            }
        }

        /**
         * Prepared and seek-complete events reach onCallback with the same codes onError forwards,
         * without a thread check.
         */
        @Override
        public void onNativePrepared(VideoEditor videoEditor) {
            if (mPlayerListener != null) {
                mPlayerListener.onCallback(NATIVE_MEDIA_PREPARED, null);
            } else {
                LOG.log(Level.INFO, "onNativePrepared::mPlayerListener was null");
            }

        }

        @Override
        public void onSeekComplete(VideoEditor videoEditor) {
            if (mPlayerListener != null) {
                mPlayerListener.onCallback(CALLBACK_MEDIA_SEEK_COMPLETE, null);
            } else {
                LOG.log(Level.INFO, "onSeekComplete::mPlayerListener was null");
            }
        }

    }

    /**
     * Receives results from ApiService: load completion, service creation and destruction, and
     * music analysis progress.
     */
    private class InternalServiceListener extends ApiServiceListener {
        /**
         * Synchronised on the player, so it does not interleave with the synchronized player
         * methods. A result counts only if its id is not below the current requestId. Example:
         * load takes id 3 and cancelLoading raises requestId to 4, so the result for 3 is stale.
         * mProject is still replaced, but mLastProjectLoaded stays false and the listener hears
         * nothing.
         */
        @Override
        public void onVideoEditorLoaded(String sourcePath, VideoEditorProject project, List<MediaItem> mediaItemList, List<? extends AudioTrack> audioTrackList, long localRequestId, Exception ex) {
            LOG.log(Level.INFO, "Start to call onVideoEditorLoaded");
            synchronized (ZeroEditingPreviewPlayerImpl.this) {
                mPreviewListener = null;
                boolean isFirstOneProject = false;

                synchronized (mUiThreadLock) {
                    mCurrentProjectReleased.set(false);
                    if (localRequestId >= requestId) {
                        isFirstOneProject = true;
                    }
                }

                if (isFirstOneProject == true) {
                    // The last project was loaded and ignore the previous loaded projects forever.
                    setProject(project);
                    mLastProjectLoaded = true;
                    // Load errors map as PlayListGenerationException→620, IOException→11,
                    // NoContentException→13 and anything else→2. The state becomes 9, and mProject
                    // keeps whatever project came with the error.
                    if (ex != null) {
                        LOG.log(Level.INFO, null, ex);
                        setState(9);
                        int loadError;
                        if (ex instanceof PlayListGenerationException) {
                            loadError = ERROR_SOURCE_MEDIA_FILE_BROKEN;
                        } else if (ex instanceof IOException) {
                            loadError = ERROR_FILE_IO_ERROR;
                        } else if (ex instanceof NoContentException) {
                            loadError = 13;
                        }  else {
                            loadError = 2;
                        }
                        LOG.log(Level.INFO, "Start call listerner's onError()");
                        mPlayerListener.onError(loadError);
                        LOG.log(Level.INFO, "End call listerner's onError()");
                        return;
                    } else {
                        // On success the state becomes 3 and the project's aspect ratio is
                        // reported before onLoad.
                        setState(3);
                        mPlayerListener.onSetAspectRatio(project.getAspectRatio());
                        LOG.log(Level.INFO, "Start call listerner's onLoad(): localReqeustId = " + localRequestId + ", globalRequestId = " + requestId);
                        mPlayerListener.onLoad();
                        LOG.log(Level.INFO, "End call listerner's onLoad(): localReqeustId = " + localRequestId + ", globalRequestId = " + requestId);
                    }
                } else {
                    mLastProjectLoaded = false;
                    setProject(project);
                    if (project != null) {
                        LOG.log(Level.INFO, "Ignore onVideoEditorLoaded event, requestId = " + localRequestId + ", globalRequestId = " + requestId);
                    } else {
                        LOG.log(Level.INFO, "Ignore onVideoEditorLoaded event, projectName without project instance= , requestId = " + localRequestId + ", globalRequestId = " + requestId);
                    }
                }
            }
            LOG.log(Level.INFO, "End to call onVideoEditorLoaded");
        }

        /**
         * The service instance decides whether postAndWait posts work or runs it inline.
         */
        @Override
        public void onServiceCreated(ApiService service) {
            mServiceInstance = service;
        }

        @Override
        public void onServiceDestroyed(ApiService service) {
            mServiceInstance = null;
        }

        /**
         * Music callbacks reach only V2 listeners; other listeners get nothing.
         */
        @Override
        public void onMusicAnalysisStartTime(long startTime, long endTime) {
			Log.d(LOG_TAG, "[kyletrim]onMusicAnalysisStartTime startTimeMs = " + startTime + " endTimeMs = " + endTime);
            if (mPlayerListener instanceof ZeroEditingPreviewPlayerListenerV2) {
                ((ZeroEditingPreviewPlayerListenerV2) mPlayerListener).onMusicTime(startTime, endTime);
            }
        }

        /**
         * Partial analysis progress goes out as callback 1002, with last_beat_time in the Bundle.
         */
        public void onPartialMusicAnalysisUpdated(long lastBeatTime) {
			Log.d(LOG_TAG, "[kyletrim]onAnalysisLastBeat laseBeatTimeMs = " + lastBeatTime);
            if (mPlayerListener instanceof ZeroEditingPreviewPlayerListenerV2) {
                Bundle result = new Bundle();
                result.putLong("last_beat_time", lastBeatTime);
                ((ZeroEditingPreviewPlayerListenerV2) mPlayerListener).onCallback(1002, result);
            }
        }

        public void onMusicAnalysisFinished(long timestamped, long lastDuration, String coverPath, String prjName) {
            if (mPlayerListener instanceof ZeroEditingPreviewPlayerListenerV2) {
                Bundle result = new Bundle();
                LOG.log(Level.INFO, "cover_debug, onMusicAnalysisFinished, get cover path from playlist = " + coverPath);
                result.putString("cover_path", coverPath);                
                result.putString("project_name", prjName); 
                result.putLong("last_beat_time", timestamped);
                result.putLong("last_beat_duration", lastDuration);
                ((ZeroEditingPreviewPlayerListenerV2) mPlayerListener).onCallback(CALLBACK_MUSIC_ANALYSIS_COMPLETE, result);
            }
        }
    }

    /**
     * Null until the service reports itself created.
     */
    @Override
    public Object getMediaAggregator() {
        return mServiceInstance != null? mServiceInstance.getMediaSource(): null;
    }

   @Override
    public int init(final Activity activity) throws PackageManager.NameNotFoundException {
        return init((Context)activity);
    }

    /**
     * Stores the owner token and the type that setListener enforces; unLockListenerType clears the
     * type, and deInit calls it when the count reaches zero.
     */
    @Override
    @Deprecated
    public void lockListenerType(final Object initializer, final Class<? extends Object> listenerBase) {
        synchronized(mUiThreadLock) {
            mInitializer = initializer;
            mLockListenerType = listenerBase;
        }
    }

    /**
     * Also replaces the context used for later service calls.
     */
    @Override
    public void lockListenerType(final Object initializer, final Context context, final Class<? extends Object> listenerBase) {
        synchronized(mUiThreadLock) {
            mContext = context;
            mInitializer = initializer;
            mLockListenerType = listenerBase;
        }
    }

    @Override
    public void unLockListenerType() {
        synchronized(mUiThreadLock) {
            mLockListenerType = null;
        }
    }

    /**
     * Maps a start-failure message to an error code: one containing
     * EXCEPTION_ZEROEDITING_FILE_NOT_FOUND gives 611, and anything else, null included, gives 12,
     * which startPreview does not report.
     */
    private int checkExceptionString(String s) {
        int result = ERROR_CANT_START_PLAY;
        if (s != null) {
            if (s.contains(EXCEPTION_ZEROEDITING_FILE_NOT_FOUND)) {
                result = ERROR_SOURCE_AUDIO_NOT_FOUND;
                Log.d("ZeroEditingPreviewPlayerImpl", "ERROR_SOURCE_AUDIO_NOT_FOUND");
            }
        }
        return result;
    }

    /**
     * Passes the new orientation and surface size to the project's editor; only logs when no
     * project or editor exists.
     */
    @Override
    public synchronized void onDisplayOrientationChanged(int orientation, Point surfaceSize) {
        if (mProject != null) {
            HtcVideoEditorImpl videoEditor = mProject.getVideoEditor();
            if (videoEditor != null) {
                LOG.log(Level.INFO, "Display orientation changed: " + orientation);
                videoEditor.setDisplayOrientation(orientation, surfaceSize);
            } else {
                LOG.log(Level.WARNING, "videoEditor was null in onDisplayOrientationChanged()");
            }
        } else {
            LOG.log(Level.WARNING, "mProejct was null in onDisplayOrientationChanged()");
        }
    }

    /**
     * Layout and container ids from this module's resources for the host to inflate and fill.
     */
    @Override
    public View getActivityContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.vh_sense6, null);
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.display;
    }

    /**
     * Bundle-driven load. The texture size defaults to 10x10 when its keys are missing, and a
     * missing collection bundle returns -1. The collection bundle supplies the id, name, type,
     * where params and an optional cover media id. The whole ext is passed on, so the next load
     * also reads its parent id, export info, caller package and provider Uri.
     */
    @Override
    public int load(Bundle ext) {
        LOG.log(Level.INFO, "Load by Bundle" + Thread.currentThread());
        if (ext == null) {
            return -1;
        }

        boolean bMerge = ext.getBoolean("audio_track_enabled", false);
        int viewWidth = ext.getInt("key_texture_width", 10);
        int viewHeight = ext.getInt("key_texture_height", 10);
        String theme = ext.getString("theme_id");
        String[] files = ext.getStringArray("selected_file_uris");
        String music = ext.getString("music_path");

        Bundle collectionBundle = (Bundle) ext.getParcelable("key_bundle_collection");
        if (collectionBundle == null) {
            LOG.log(Level.INFO, "No collection bundle found" + Thread.currentThread());
            return -1;
        }

        String where = null, whereArgs[] = null;
        String collectionId = collectionBundle.getString("bkey_collection_id");

        Bundle args = collectionBundle.getBundle("bkey_collection_where_params");
        if (args != null) {
            where = args.getString("key_files_where");
            whereArgs = args.getStringArray("key_files_args");
        }
        String collectionName = collectionBundle.getString("bkey_collection_name");
		// The date string comes from the collection time or, when that is absent (-1), the current
		// time; without a context it stays empty.
		String collectionDate = "";
		if (mContext != null) {
			long collectionTime = collectionBundle.getLong("bkey_collection_time", -1);
			if (collectionTime == -1) {
				collectionTime = System.currentTimeMillis();
			}
			collectionDate = FileUtils.getEventDateString(mContext, collectionTime);
		}

        String collectionType = collectionBundle.getString("bkey_collection_type");

        int[] coverIds = null;
        final Bundle coverBundle = (Bundle) collectionBundle.getParcelable("bkye_collection_cover_bundle");
        if (coverBundle != null) {
            coverIds = new int[]{(int) coverBundle.getLong("bkey_cover_media_id")};
        }

        // The action id comes from two flags: audio merge with random gives -5, merge alone -3,
        // random alone -4, and neither -2.
        int flag;
        if (bMerge == true) {
            if (mAlwaysRandomEnabled) {
                flag = -5;
            } else {
                flag = -3;
            }
        } else {
            if (mAlwaysRandomEnabled) {
                flag = -4;
            } else {
                flag = -2;
            }
        }

        return load(where, whereArgs, coverIds, collectionId, collectionName, collectionDate, theme, music, files,
                flag, new Point(viewWidth, viewHeight), 0, 0, collectionType, ext);
    }

    /**
     * Delegates the expansion-file check and extraction to ExpansionFileUtils; its exceptions pass
     * to the caller.
     */
    @Override
    public void checkResources(final Context context) throws PackageManager.NameNotFoundException, IOException {
        ExpansionFileUtils.checkAndExtractObb(context);
    }

    /**
     * Forwards activity results to the service's media source; without a service they are dropped
     * with a log.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mServiceInstance != null) {                
            MediaSource mediaSource = mServiceInstance.getMediaSource();            
            mediaSource.onActivityResult(requestCode, resultCode, data);
        } else {
            LOG.log(Level.SEVERE, "mServiceInstance was null: " + mServiceInstance);
        }
    }
    
    /**
     * Only raises requestId: the load in progress still runs, but onVideoEditorLoaded treats its
     * result as stale.
     */
    @Override
    public void cancelLoading() {
        synchronized(mUiThreadLock) {
            requestId++;
        }
    }

	@Override
	public boolean isPlayerSupported() {
		return true;
    }
	
    /**
     * Asks for export to resume (status 3, EXPORT_RESUME in the log); stopPreview and both release
     * paths call it, and it does nothing without a context.
     */
    public void resumeExport() {
        Log.d(LOG_TAG, "going to switchExportZeroSpeedStatus=EXPORT_RESUME");
        if (mContext != null) {
            IntentHelper.switchExportZeroSpeedStatus(mContext, 3, null);
        } 
    }

    /**
     * Asks for export to be suspended (status 2, EXPORT_SUSPEND in the log) before a preview
     * starts.
     */
    public void suspendExport() {
        Log.d(LOG_TAG, "going to switchExportZeroSpeedStatus=EXPORT_SUSPEND");
        if (mContext != null) {
            IntentHelper.switchExportZeroSpeedStatus(mContext, 2, null);
        }        
    }

    /**
     * Gathers export information for the loaded project. mProject is read once into a local, so a
     * concurrent load result cannot swap it mid-call. It reads script.json and two XML files from
     * the project folder. If an XML read throws, whatever was not read stays null and
     * FileUtils.getExportInfo receives the nulls.
     */
    @Override
    public Bundle getProjectInfo() throws IllegalStateException {
        VideoEditorProject tempProject = mProject;
        LOG.log(Level.INFO, "ZeroEditingPreviewPlayerImpl.getProjectInfo()");
        if (tempProject == null) {
            throw new IllegalStateException("No avaiable VideoEditorProject");
        }

        String konfettiBasePath = tempProject.getPath() + File.separatorChar + "script.json";
        String konfetti = ShareAsyncTask.readJsonData(konfettiBasePath);                
        String metadata = null;
        String xml = null;
         try {
			 metadata = FileUtils.loadTextFile(new File(tempProject.getPath(), "metadata.xml"));
             xml = FileUtils.loadTextFile(new File(tempProject.getPath(), "videoeditor.xml"));

         } catch (Exception ex) {
             LOG.log(Level.WARNING, null, ex);
		}
        Bundle result = FileUtils.getExportInfo(mContext, tempProject, konfetti, metadata, xml);
        return result;
    }

    /**
     * Reads mProject once, so a concurrent load result cannot swap it between the null check and
     * the rename.
     */
    @Override
    public void updateEventName(String eventName) {
        VideoEditorProject localProject = mProject;
        if (localProject != null) {
            localProject.setProjectName(eventName);
        }
    }

    /**
     * Asks the service to save the loaded project's folder; without a project it only logs.
     */
    @Override
    public void saveProejctChanges() {        
        if (mProject != null) {
            ApiService.saveVideoEditor(mContext, mProject.getPath());
        } else {
            LOG.log(Level.WARNING, "mProejct wa null: " + mProject);
        }
    }

    /**
     * When the caller passes a project object and the player's project is not from the newest
     * load, that object saves itself with saveToXml, and an IOException is only logged. Otherwise
     * the service saves mProject.
     */
    @Override
    public void saveProejctChanges(final Object project) {
        if (project instanceof VideoEditorProject && mLastProjectLoaded == false) {
            LOG.log(Level.INFO, "CLient & engine's videoEditorProject instance was out of sync, save changes immediately");
            try {
                ((VideoEditorProject)project).saveToXml();
            } catch (IOException e) {
                LOG.log(Level.WARNING, null, e);
            }
        } else {
            saveProejctChanges();
        }
    }

}
