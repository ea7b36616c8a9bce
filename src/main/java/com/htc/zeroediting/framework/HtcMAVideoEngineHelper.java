/*
 * Turns the editor's media items, audio tracks and script items into ProjectScript entries for a
 * script interpreter, and drives a video-engine controller through preview and export by posting
 * commands to a single high-priority worker thread. Controller callbacks arrive in the inner
 * listener class. It updates the flags shared under mLock, resumes or suspends export to match the
 * requested export status, forwards progress to the current preview listener, and wakes threads
 * blocked in stopPreview. Before preparing or resuming, a codec file lock shared by every instance
 * is taken. It is given back when the controller stops, fails, or stays suspended. Callers append
 * content, then preview or export, then stop, and finally call releaseNativeHelper.
 */
package com.htc.zeroediting.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;
import android.view.TextureView;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.android.media.videoeditor.MediaImageItem;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.android.media.videoeditor.VideoEditor;
import com.htc.VideoEngineScript.script.IScriptInterpreter;
import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptInterpreter;
import com.htc.videoengine.Controller;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.IController;
import com.htc.videoengine.interfaces.IInterpreter;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.MediaItemUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtcMAVideoEngineHelper implements HtcMAHelperInterface{

    protected final static Logger LOG = 
            Logger.getLogger(HtcMAVideoEngineHelper.class.getName());

    /**
     * Engine controller that every posted command acts on; the constructor also casts it to
     * ITopology to cap its visual resources.
     */
    private final IController mController = new Controller();

    /**
     * Collects the surface, export target, media items, audio track and script commands; it is
     * handed to the controller as its IInterpreter on init.
     */
    private final IScriptInterpreter mScriptInterpreter = new ScriptInterpreter();

    /**
     * One object serves as every controller listener, so all callbacks share this helper's flags
     * and wait monitors.
     */
    private final ControllerManager mControllerManager = new ControllerManager();

    /**
     * Passed back unchanged to each preview-listener callback and to every posted task.
     */
    private final VideoEditor mVideoEditor;

    /**
     * Kept from doPreview so that setDisplayOrientation can resize the same surface later.
     */
    private Surface mSurface;

    /**
     * Replaced by doPreview and doPreviewExport; each task captures the value current when it is
     * posted.
     */
    private VideoEditor.PreviewProgressListener mPreviewProgressListener = null;

    /**
     * Export state requested through switchExportZeroSpeedStatus; prepareImpl, onPrepared,
     * onResumed and onSuspended read it to decide whether the controller should run or stay
     * suspended.
     */
    private enum EXPORT_STATUS
    {
        SUSPEND,
        RESUME,
    };

    /**
     * Preview start position in microseconds, with -1 meaning unset; doStartPreviewPlayback seeks
     * to it once and then sets it to 0.
     */
    private long mStartUs = -1;
    /**
     * Preview end in microseconds; onProgress fires onStop when playback reaches it, and any value
     * of 0 or less turns that check off.
     */
    private long mEndUs = -1;
    /**
     * Makes sure onStop reaches the listener once per session, whether the end check in onProgress
     * or onCompletion gets there first.
     */
    private boolean mOnStopTriggered = false;
    /**
     * Set only by onPrepared and cleared only by reset; doStartPreviewPlayback starts playback
     * directly only while it is true.
     */
    private boolean mIsPrepared = false;
    /**
     * Asks onPrepared to start playback as soon as preparation finishes.
     */
    private boolean mScheduleToPlay = false;
    /**
     * Starts true and returns to true on reset; only doPreview clears it, which switches callbacks
     * to preview behaviour.
     */
    private boolean mIsExportMode = true;
    /**
     * Makes sure onStart reaches the listener once per session.
     */
    private boolean mOnStartTriggerd = false;
    /**
     * Lets doPreview call init on the controller only once; releaseNativeHelper clears it.
     */
    private boolean mIsInit = false;
    /**
     * Not touched by reset, so a suspend request outlives stopPreview until a resume status is
     * switched in.
     */
    private EXPORT_STATUS mExportStatus = EXPORT_STATUS.RESUME;
    /**
     * Set by convertAudioTrack when the background track has a real trim window; preview positions
     * are then shifted by mTrimmedAudioStartTimeUs.
     */
    private boolean bTrimmedAudio = false;
    /**
     * Trim start of the background track in microseconds, or 0 when untrimmed.
     */
    private long mTrimmedAudioStartTimeUs = 0;

    // Preparing
    private final Object mWaitPreparingLock = new Object();

    // Suspending
    private final Object mWaitSuspendingLock = new Object();

    // Stopping
    private final Object mWaitStoppingLock = new Object();

    // Resuming
    private final Object mWaitResumingLock = new Object();

    /**
     * Kept so that the first controller init in doPreview applies the last mute request.
     */
    private boolean mMute = false;

    /**
     * Handlers that change state take mLock, so they run one at a time with the public methods
     * that hold it. Handlers that release a waiter notify its monitor in a finally block, so a
     * failure in the handler cannot leave stopPreview waiting its full timeout.
     */
    private final class ControllerManager implements
            IController.OnCompletionListener,
            IController.OnErrorListener,
            IController.OnPreparedListener,
            IController.OnProgressListener,
            IController.OnResumedListener,
            IController.OnSeekCompleteListener,
            IController.OnStoppedListener,
            IController.OnSuspendedListener
    {
        /**
         * Marks the controller prepared, tells the listener, then does one follow-up action: it
         * re-suspends an export that was asked to suspend during preparation, or starts playback
         * if it was scheduled.
         */
        @Override
        public void onPrepared(IController that) {

            LOG.info("onPrepared");

            synchronized (mLock)
            {
                try {
                    mIsPrepared = true;

                    if(mPreviewProgressListener != null)
                        mPreviewProgressListener.onNativePrepared(mVideoEditor);
                    else
                        LOG.log(Level.INFO,"onPrepared::mPreviewProgressListener was null");

                    // An export suspend takes priority over a scheduled start, so an export
                    // suspended while preparing never begins playing.
                    if(mIsExportMode && mExportStatus.equals(EXPORT_STATUS.SUSPEND))
                        suspendImpl();
                    else if(mScheduleToPlay)
                        doStartPreviewPlayback();

                } catch(Exception e) {
                    LOG.log(Level.WARNING, null, e);
                } finally {
                    // Wakes a stopPreview call that saw the Preparing state, so it does not have
                    // to wait out its 3-second timeout.
                    synchronized (mWaitPreparingLock)
                    {
                        mWaitPreparingLock.notifyAll();
                    }
                }
            }
        }

        /**
         * Position arrives in microseconds. In preview with trimmed audio, the trim start is added
         * back so the listener sees the caller's timeline. For example, a trim start of 2,000,000
         * us and a position of 500,000 us report 2500 ms.
         */
        @Override
        public void onProgress(IController that, long position, int frameRate) {

            long mResultMS;
            if(bTrimmedAudio && !mIsExportMode)
                mResultMS= TimeUnit.MICROSECONDS.toMillis(mTrimmedAudioStartTimeUs+position);
            else
            {
                mResultMS = TimeUnit.MICROSECONDS.toMillis(position);
            }

            if(mPreviewProgressListener != null)
            {
                mPreviewProgressListener.onProgress(mVideoEditor, mResultMS,null);
                // With toMs 10000, mEndUs is 10,000,000 us, which converts to 10000 ms. The first
                // report at or past that time fires onStop, and the flag blocks any repeat.
                if(mEndUs > 0 && mResultMS >= TimeUnit.MICROSECONDS.toMillis(mEndUs) && !mOnStopTriggered) {
                    mOnStopTriggered = true;
                    mPreviewProgressListener.onStop(mVideoEditor);
                }
            }
            else
                LOG.log(Level.INFO,"onProgress::mPreviewProgressListener was null");
        }

        /**
         * Ends the session for the listener unless onProgress already sent onStop on reaching the
         * end position.
         */
        @Override
        public void onCompletion(IController that) {

            LOG.log(Level.INFO,"onCompletion");

            if(mPreviewProgressListener != null)
            {
                if(!mOnStopTriggered) {
                    mOnStopTriggered = true;
                    mPreviewProgressListener.onStop(mVideoEditor);
                }
            }
            else
                LOG.log(Level.INFO,"onProgress::mPreviewProgressListener was null");

        }

        /**
         * Frees the codec lock, then wakes all four wait monitors so that a stopPreview blocked on
         * any phase returns at once. It then reports error code 500 to the listener.
         */
        @Override
        public void onError(IController that, Exception e) {

            LOG.log(Level.WARNING, null, e);

            // stopPreview posts no STOP in error state, so the codec lock is freed here.
            LOG.log(Level.INFO, "Release codec resources lock file");
            releaseCodecResourceLock();

            // Holding mLock while notifying keeps other state handlers from running between these
            // wake-ups.
            synchronized (mLock)
            {
                synchronized (mWaitPreparingLock)
                {
                    mWaitPreparingLock.notifyAll();
                }

                synchronized (mWaitSuspendingLock)
                {
                    mWaitSuspendingLock.notifyAll();
                }

                synchronized (mWaitStoppingLock)
                {
                    mWaitStoppingLock.notifyAll();
                }

                synchronized (mWaitResumingLock)
                {
                    mWaitResumingLock.notifyAll();
                }
            }

            if(mPreviewProgressListener != null)
                mPreviewProgressListener.onError(mVideoEditor, 500);
            else
                LOG.log(Level.INFO,"onError::mPreviewProgressListener was null");
        }

        /**
         * Passes the seek completion of a doSeekPreview command on to the listener.
         */
        @Override
        public void onSeekComplete(IController that) {
            
            LOG.log(Level.INFO,"onSeekComplete");

            if(mPreviewProgressListener != null)
                mPreviewProgressListener.onSeekComplete(mVideoEditor);
            else
                LOG.log(Level.INFO,"onError::mPreviewProgressListener was null");
        }

        /**
         * Only export mode reacts here. A resume request starts playback, and a suspend request
         * made while resuming suspends again. Preview mode just releases the resume waiter.
         */
        @Override
        public void onResumed(IController that) {

            LOG.log(Level.INFO,"onResumed");

            synchronized (mLock)
            {

                try {
                    if(mIsExportMode)
                    {
                        switch(mExportStatus)
                        {
                            case RESUME:
                                doStartPreviewPlayback();
                                break;
                            // A suspend asked for while RESUME was running is carried out now, so
                            // the requested status wins.
                            case SUSPEND:
                                try
                                {
                                    suspendImpl();
                                }
                                catch(Exception e)
                                {
                                    LOG.log(Level.WARNING, null, e);
                                }
                                // falls through
                            default:
                                LOG.log(Level.SEVERE, "Unknown states: " + mExportStatus);
                                break;
                        }
                    }

                } finally {
                    synchronized (mWaitResumingLock)
                    {
                        mWaitResumingLock.notifyAll();
                    }
                }
            }
        }

        /**
         * In preview, or in an export that is to stay suspended, the codec lock is given up so
         * another instance can take the codecs. If a resume was requested while suspending, the
         * controller is resumed at once instead.
         */
        @Override
        public void onSuspended(IController that) {
            LOG.log(Level.INFO, "onSuspended");

            synchronized (mLock)
            {

                try {
                    if(!mIsExportMode)
                    {
                        LOG.log(Level.INFO, "Release codec resources lock file");
                        releaseCodecResourceLock();
                    }
                    else
                    {
                        switch(mExportStatus)
                        {
                            case RESUME:
                                try
                                {
                                    // resumeImpl takes the codec lock and posts RESUME without
                                    // blocking, so this handler returns and onResumed later starts
                                    // playback.
                                    resumeImpl();
                                }
                                catch(Exception e)
                                {
                                    LOG.log(Level.INFO, null, e);
                                }
                                break;
                            case SUSPEND:
                                LOG.log(Level.INFO, "Release codec resources lock file");
                                releaseCodecResourceLock();
                                break;
                            default:
                                break;
                        }

                    }
                } finally {
                    synchronized (mWaitSuspendingLock)
                    {
                        mWaitSuspendingLock.notifyAll();
                    }
                }
            }
        }

        /**
         * Each completed STOP gives the codec lock back before waking the stopPreview waiter, so
         * that call returns after the lock is free.
         */
        @Override
        public void onStopped(IController that) {
            LOG.log(Level.INFO, "onStopped");

            try
            {
                LOG.log(Level.INFO, "Release codec resources lock file");
                releaseCodecResourceLock();
            }
            finally
            {
                synchronized (mWaitStoppingLock)
                {
                    mWaitStoppingLock.notifyAll();
                }
            }
        }
    }

    // Codec resources lock file, shared by all helper instances
    private static boolean mFileLockCreated = false;
    /**
     * The same path serves every helper instance, so this one file lock limits how many instances
     * hold codec resources at a time.
     */
    private final static File mLockFile =
            new File(FileUtils.getExternalAppRootDir(), ".codecLock");
    
    /**
     * Creates the app root directory so that the lock file can be created in it later.
     */
    static
    {
        mLockFile.getParentFile().mkdirs();
    }

    /**
     * Sets up the interpreter with the device flag and resource root, then caps concurrent visual
     * critical resources at 2, or at 3 when play and export may run together. A failure to set the
     * cap is logged and construction goes on.
     */
    public HtcMAVideoEngineHelper(String projectPath, Semaphore lock, VideoEditor veObj){

        mVideoEditor = veObj;

        mScriptInterpreter.isHTCDevice(ZeroParams.IS_HTC_DEVICE);
        mScriptInterpreter.setResourcesPath(FileUtils.getExternalAppRootDir().getAbsolutePath());

        final int maxResources;
        
        if(!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME)
        {
            maxResources = 2;
        }
        else
        {
            maxResources = 3;
        }

        try
        {
            ((ITopology)mController).setMaxCriticalResource(Common.MediaType.Visual, maxResources);
            LOG.log(Level.INFO, "Set MaxCriticalResource to " + maxResources);
        }
        catch(Exception e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Called from stopPreview's finally block. It returns the per-session flags to their starting
     * values, export mode included. Export status, trim data, init state and mute are kept.
     */
    private void reset() {
        mEndUs = -1;
        mStartUs = -1;
        mScheduleToPlay = false;
        mIsPrepared = false;
        mOnStopTriggered = false;
        mOnStartTriggerd = false;
        mIsExportMode = true;
    }

    /**
     * Copies the track's settings and turns its millisecond times into microseconds by multiplying
     * by 1000. It also records whether the track is trimmed, which appendAudioTracks, doPreview
     * and onProgress rely on.
     */
    private ProjectScript.AudioTrack convertAudioTrack(AudioTrack audioTrack) {
        ProjectScript.AudioTrack at = new ProjectScript.AudioTrack();
        if(at!=null) {
            at.id = "AudioTrack";
            at.audioEffect = audioTrack.getAudioEffect();
            at.loop = audioTrack.isLooping();
            at.muted = audioTrack.isMuted();
            at.duckingThreshold = audioTrack.getDuckingThreshhold();
            at.duckingVolume = audioTrack.getDuckedTrackVolume();
            at.duckingEnabled = audioTrack.isDuckingEnabled();
            at.volume = audioTrack.getVolume();

            at.beginTime = audioTrack.getBoundaryBeginTime()*1000;
            at.endTime = audioTrack.getBoundaryEndTime()*1000;
            at.startTime = audioTrack.getStartTime()*1000;
            at.filename = audioTrack.getFilename();

            LOG.log(Level.INFO, "AudioTrack.muted : " + at.muted);

            // Begin 2000 ms and end 30000 ms give 2,000,000 and 30,000,000 us, so the track counts
            // as trimmed with a 2,000,000 us offset. A begin of 0 or an end not after the begin
            // clears the trim.
            if( at.beginTime > 0 && at.endTime > 0 && at.endTime > at.beginTime)
            {
                bTrimmedAudio = true;
                mTrimmedAudioStartTimeUs = at.beginTime;
            }
            else
            {
                bTrimmedAudio = false;
                mTrimmedAudioStartTimeUs = 0;
            }

        }

        return at;
    }

    /**
     * Builds a script media item with times in microseconds. Video items must really be
     * HtcMediaVideoItem and image items HtcMediaImageItem, because the casts throw
     * ClassCastException otherwise. Any other item type gets no type, begin or end time, only the
     * common fields.
     */
    private ProjectScript.MediaItem convertMediaItem(MediaItem mediaItem) {

        ProjectScript.MediaItem mi = new ProjectScript.MediaItem();
        ProjectScript.MediaItem.DualProperty dualProperty = new ProjectScript.MediaItem.DualProperty();
        if (mediaItem instanceof MediaVideoItem) {
            HtcMediaVideoItem mVI = (HtcMediaVideoItem) mediaItem;
            mi.type = "HtcMediaVideoItem";
            mi.beginTime = mVI.getBoundaryBeginTime() * 1000;
            mi.endTime = mVI.getBoundaryEndTime() * 1000;
            mi.muted = ((HtcMediaVideoItem)mediaItem).isMuted();
            mi.volume = ((HtcMediaVideoItem)mediaItem).getVolume();

        } else if (mediaItem instanceof MediaImageItem) {
            HtcMediaImageItem mII = (HtcMediaImageItem) mediaItem;
            mi.type = "HtcMediaImageItem";
            mi.beginTime = 0;
            // An image item plays from 0 to its full duration, with sound always muted.
            mi.endTime = mII.getDuration() * 1000;
            mi.muted = true;
        }
        mi.duration = mediaItem.getDuration() * 1000;
        mi.filename = mediaItem.getFilename();
        mi.id = mediaItem.getId();
        mi.clipPosition = mediaItem.getClipPosition();
        mi.clipLayoutId = mediaItem.getClipLayoutId();

        // Dual-lens effect codes 1 to 4 map to the named effect types; every other code maps to
        // None.
        switch(mediaItem.getDuoEffectType()) {

            case 1:
                dualProperty.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Dimension_Plus;
                break;
            case 2:
                dualProperty.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.U_Fofucs;
                break;
            case 3:
                dualProperty.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Seasons;
                break;
            case 4:
                dualProperty.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Foregrounder;
                break;
            default:
                dualProperty.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.None;
                break;
        }
        dualProperty.dualLenEffectSubtype = mediaItem.getDuoEffectSubType();
        // Only a value of exactly 1 marks the item as carrying a depth map.
        dualProperty.containDepthMap = mediaItem.getDualLensDepthMap() == 1? true:false;

        mi.dualProperty = dualProperty;

        // Outro marking depends on enableNewOutro being called before the items are appended.
        if(mEnableNewOutro)
        {
            mi.isOutro = mediaItem.isLastItem();
        }


        LOG.log(Level.INFO,"ProjectScript's mi duoEffType = "+mi.dualProperty.dualLenEffectType+", " +
                "duoEffectSubType = "+mi.dualProperty.dualLenEffectSubtype+"" +
                ", hasDepthMap = "+mi.dualProperty.containDepthMap+", muted = "+mi.muted+", filename = "+mi.filename+", is last item = "+mi.isOutro);
        return mi;
    }

    /**
     * Flattens an item into fixed-order parameter lists: seven effect values, two transition
     * values and six mpov values. Position in each list is the only thing that says which value is
     * which, so the order must not change. The effect, transition and mpov objects must be
     * non-null.
     */
    private ProjectScript.ScriptCommand convertScriptCommand(ScriptItem scriptItem) {

        ProjectScript.ScriptCommand scriptCommand = new ProjectScript.ScriptCommand();

        scriptCommand.timestamp = scriptItem.getTimeStamp();

        Effect effect = scriptItem.getEffect();
        scriptCommand.effectId = effect.mType;
        scriptCommand.effectParams.add(effect.mDuration);
        scriptCommand.effectParams.add(effect.mStartRatio);
        scriptCommand.effectParams.add(effect.mEndRatio);
        scriptCommand.effectParams.add(effect.x1);
        scriptCommand.effectParams.add(effect.y1);
        scriptCommand.effectParams.add(effect.x2);
        scriptCommand.effectParams.add(effect.y2);

        Transition transition = scriptItem.getTransition();
        scriptCommand.transitionId = transition.mType;
        scriptCommand.transitionParams.add(transition.mInDuration);
        scriptCommand.transitionParams.add(transition.mOutDuration);

        MpovCommand mpov = scriptItem.getMpovCommand();
        scriptCommand.mpovId = mpov.mType;
        scriptCommand.mpovParams.add(mpov.mPar0);
        scriptCommand.mpovParams.add(mpov.mPar1);
        scriptCommand.mpovParams.add(mpov.mPar2);
        scriptCommand.mpovParams.add(mpov.mPar3);
        scriptCommand.mpovParams.add(mpov.mPar4);
        scriptCommand.mpovParams.add(mpov.mPar5);

        return scriptCommand;
    }

    /**
     * Called at the start of each preview or export so that callbacks reach mControllerManager
     * even after releaseNativeHelper has cleared them.
     */
    private void registerListeners() {
        mController.setOnPreparedListener(mControllerManager);
        mController.setOnErrorListener(mControllerManager);
        mController.setOnPreparedListener(mControllerManager);
        mController.setOnProgressListener(mControllerManager);
        mController.setOnSeekCompleteListener(mControllerManager);
        mController.setOnCompletionListener(mControllerManager);
        mController.setOnResumedListener(mControllerManager);
        mController.setOnStoppedListener(mControllerManager);
        mController.setOnSuspendedListener(mControllerManager);
    }

    /**
     * Does not block; any seek posted after it runs afterwards, because the worker runs commands
     * in order.
     */
    private void startPlaybackImpl() throws Exception {
        postCommand(VideoEngineAsyncTask.Command.START, false);
    }


    /**
     * Guards the session flags. prepareImpl and pausePreview also hold it while blocking on a
     * posted command.
     */
    private final Object mLock = new Object();

    /**
     * A single worker runs engine commands one at a time in the order they were submitted. The
     * queue is unbounded, so posting never blocks for lack of room.
     */
    private final ThreadPoolExecutor mExecutorService =
            new ThreadPoolExecutor(1, 1, 3, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "PostCommandToVideoEngineThread");
                            thread.setPriority(Thread.MAX_PRIORITY);
                            return thread;
                        }
                    });

    /**
     * Always false in this helper.
     */
    @Override
    public boolean getAudioflag() {

        return false;
    }

    /**
     * Ignores its argument and always builds the path to music_family.pcm under the resources
     * root's music folder; I/O errors while resolving the root are rethrown unchecked.
     */
    @Override
    public String getAudioPCMFilePath(String audioTrackFilename) {

        String str = "";
        try
        {
            str = FileUtils.getResourcesRootDir().getAbsolutePath() + File.separator + "music" + File.separator;
            str += "music_family.pcm";
        }
        catch(FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }

        return str;
    }

    /**
     * Interrupts any mute thread still running and waits up to 3 s for it to end, so mute requests
     * do not overlap. The field is read once, so a thread created meanwhile is not the one joined.
     */
    private void waitEnableMuteThread() {
        // Waiting previous mute setting is finished

        final Thread thread = mEnableMuteThread;

        if(thread != null && thread.isAlive()) {

            thread.interrupt();
            LOG.log(Level.INFO,"Wait previous EnableMuteThread: " + mEnableMuteThread);

            try {
                thread.join(3000);
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, null, e);
            }

        }
    }

    /**
     * This and the following setters down to setNewDate do nothing here.
     */
    @Override
    public void invalidatePcmFile() {

    }

    @Override
    public void setAudioflag(boolean flag) {

    }

    @Override
    public void setAccountName(String mAccount) {


    }

    @Override
    public void setAudioFadeIn(boolean flag) {

    }

    @Override
    public void setAudioFadeOut(boolean flag) {

    }

    @Override
    public void setProjectName(String mProjectName) {

    }

    @Override
    public void setNewDate(String mNewDate) {
    }

    /**
     * Does nothing, which makes its call in doPreviewExport a no-op.
     */
    @Override
    public void previewStoryBoard(List<MediaItem> mediaItemsList,
                                  List<com.android.media.videoeditor.Transition> mediaTransitionList,
                                  List<AudioTrack> mediaBGMList, VideoEditor.MediaProcessingProgressListener listener) {

    }

    /**
     * Sets up a preview session without starting it. It returns quietly unless the controller is
     * Stopped or Idle, switches to preview mode, stores the listener and range, binds the surface,
     * initializes the controller once, then prepares. doStartPreviewPlayback, or a start scheduled
     * meanwhile, begins playback.
     */
    @Override
    public void doPreview(Surface surface, Point size, long fromMs, long toMs,
                          boolean loop, int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {

        // A null size or a zero or negative dimension is rejected before any state changes.
        if(size == null || size.x <= 0 || size.y <= 0) {
            throw new IllegalArgumentException("Illegal view size: " + size);
        }

        if(!mController.getState().equals(IController.State.Stopped)
                && !mController.getState().equals(IController.State.Idle)) {
            LOG.log(Level.WARNING,"mController is in prepared state: " + mController.getState());
            return;
        }

        synchronized (mLock) {
            mPreviewProgressListener = listener;

            mIsExportMode = false;

            // The start is moved into the trimmed track's timeline. For example, fromMs 5000 with
            // a trim start of 2,000,000 us gives 3,000,000 us, and onProgress adds the offset back
            // when reporting.
            if(bTrimmedAudio)
                mStartUs = TimeUnit.MILLISECONDS.toMicros(fromMs) - mTrimmedAudioStartTimeUs;
            else
                mStartUs = TimeUnit.MILLISECONDS.toMicros(fromMs);

            // The end stays on the caller's timeline because onProgress compares it with positions
            // that already include the trim offset.
            mEndUs = TimeUnit.MILLISECONDS.toMicros(toMs);
            mOnStopTriggered = false;
            mOnStartTriggerd = false;
            mSurface = surface;
        }

        try {

            LOG.log(Level.INFO,
                    "doPreview: " + size.toString() + ", startMS = "
                            + fromMs
                            + ", surface= " + mSurface);

            registerListeners();

            mScriptInterpreter.setSurface(surface, size.x, size.y);

            if(!mIsInit) {
                LOG.log(Level.INFO,"doPreview: Initializing...");
                mController.init((IInterpreter)mScriptInterpreter);
                mIsInit = true;
                // Mute is applied right after init so that a mute set before the first preview
                // takes effect.
                mController.setMute(mMute);
            } else {
                LOG.log(Level.INFO,"doPreview: Controller is initializd");
            }

            // prepareImpl blocks until PREPARE has run, and since no start is scheduled,
            // onPrepared only marks the controller prepared.
            mScheduleToPlay = false;
            prepareImpl();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void preDoPreviewEx(long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {

    }

    /**
     * Only a plain Surface is accepted as an output, through doPreview; this overload and the
     * TextureView one always throw.
     */
    @Override
    public void doPreviewEx(SurfaceTexture surfaceTexture, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
        throw new UnsupportedOperationException("Not support surfaceTexture as input");
    }

    @Override
    public void doPreviewEx(TextureView textureView, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
        throw new UnsupportedOperationException("Not support textureView as input");
    }

    /**
     * Switches to export mode with the output path and initializes the controller on every call,
     * unlike doPreview. Playback is scheduled before prepareImpl, which blocks until PREPARE has
     * run, so onPrepared can start it.
     */
    @Override
    public void doPreviewExport(String filePath,
                                String projectDir, int height, int bitrate, List<MediaItem> mediaItemsList,
                                List<com.android.media.videoeditor.Transition> mediaTransitionList,
                                List<AudioTrack> mediaBGMList,
                                VideoEditor.PreviewProgressListener listener) {


        try {
            synchronized (mLock) {
                previewStoryBoard(mediaItemsList,mediaTransitionList,mediaBGMList,null);

                mIsExportMode = true;

                mPreviewProgressListener = listener;
                // Export mode and the output path are set before init so the interpreter has the
                // export target when the controller is initialized.
                mScriptInterpreter.setExportMode(true,filePath);
            }
            mController.init((IInterpreter)mScriptInterpreter);
            registerListeners();

            synchronized (mLock) {
                mScheduleToPlay = true;
            }
            prepareImpl();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until the worker has run the seek; the millisecond position is converted to
     * microseconds with no trim offset, and onSeekComplete then informs the listener.
     */
    @Override
    public void doSeekPreview(long fromMs) {

        try {
            LOG.log(Level.INFO,"Seek to " + fromMs+" ms, duration = "+mController.getDuration());
            postCommand(VideoEngineAsyncTask.Command.SEEK, true,
                    TimeUnit.MILLISECONDS.toMicros(fromMs));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the controller is prepared, it starts playback now. If it is preparing, it leaves a
     * request for onPrepared. If it is stopped, it prepares again with the start scheduled. Any
     * other state is only logged. Failures are logged and rethrown unchecked.
     */
    @Override
    public void doStartPreviewPlayback() {

        synchronized (mLock) {

            try {
                if(mIsPrepared) {
                    LOG.log(Level.INFO, "doStartPreviewPlayback()");
                    startPlaybackImpl();
                    mScheduleToPlay = false;

                    // SEEK is queued after START, so it runs once playback has begun. Setting
                    // mStartUs to 0 afterwards stops a later start in the same session from
                    // jumping back. A start of 3,000,000 us seeks once; a negative trimmed start
                    // never seeks.
                    if(mStartUs > 0)
                    {
                        postCommand(VideoEngineAsyncTask.Command.SEEK, false, mStartUs);
                        mStartUs = 0;
                    }

                    if(mPreviewProgressListener != null)
                    {
                        if(!mOnStartTriggerd) {
                            mOnStartTriggerd = true;
                            mPreviewProgressListener.onStart(mVideoEditor);
                        }
                    }
                    else
                        LOG.log(Level.INFO,"onPrepared::mPreviewProgressListener was null");

                } else if(mController.getState().equals(IController.State.Preparing)) {

                    // onPrepared will see the flag and call this method again once the controller
                    // is prepared.
                    LOG.log(Level.INFO,"mController is preparing, schedule to doStartPreviewPlayback()");
                    mScheduleToPlay = true;

                } else if(VideoEngineAsyncTask.isStop(mController)) {

                    LOG.log(Level.INFO,"mController is stopped, do prepare");
                    mScheduleToPlay = true;
                    // prepareImpl blocks until PREPARE has run, and onPrepared then starts
                    // playback because the flag is set.
                    prepareImpl();

                } else {
                    LOG.log(Level.SEVERE,"doStartPreviewPlayback(): Unknown state: " + mController.getState());
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, null, e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Remembers the setting for the next controller init, waits for any earlier mute thread, then
     * runs setMute on a new thread at maximum priority so the caller is not blocked. Errors inside
     * that thread are only logged.
     */
    @Override
    public void enableMute(final boolean bMute) {

        LOG.log(Level.INFO,"enableMute: " + bMute);

        mMute = bMute;

        waitEnableMuteThread();

        mEnableMuteThread = new Thread("EnableMuteThread: " + bMute) {
            @Override
            public final void run() {
                try {
                    mController.setMute(bMute);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, null, e);
                }
            }
        };

        mEnableMuteThread.setPriority(Thread.MAX_PRIORITY);
        mEnableMuteThread.start();
    }

    /**
     * Copies the texts, bitmaps and positions into an outro description. Display must not be null
     * because its x and y become the outro width and height. Interpreter failures are rethrown
     * unchecked.
     */
    @Override
    public void setOutroInfo(String evenText, String subEventText, Bitmap bitmap,
            Bitmap zoeicon_bitmap, Point eventPosition, Point Film, Point Zoe,
            Point ZoeIcon, Point Display, float scalerate, boolean applyNewOutro) {
        ProjectScript.OutroInfo outra = new ProjectScript.OutroInfo();
        outra.eventBitmap = bitmap;
        outra.zoeIconBitmap = zoeicon_bitmap;
        outra.eventPos = eventPosition;
        outra.filmByPos = Film;
        outra.zoePos = Zoe;
        outra.zoeIconPos = ZoeIcon;
        outra.outroWidth = Display.x;
        outra.outroHeight = Display.y;
        outra.enableNewOutro = applyNewOutro;
        outra.eventText = evenText ;
        outra.subEventText = subEventText ;
        try {
            mScriptInterpreter.setOutroInfo(outra);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void BringBitmapFramework(int maxBitmapCount, Bitmap myBuffer, int w, int h) {

    }

    @Override
    public void SetFontMarginSacleRate(float scaleRate) {

    }

    @Override
    public void SetDisplayResolution(int w, int h) {

    }

    @Override
    public int getFileType(int fileType) {
        
        return HtcMediaArtistNativeHelper.getFileTypeImpl(fileType);
    }

    /**
     * Only acts in export mode. Codes 0, 1 and 3 ask for a resume and 2 for a suspend; other codes
     * are logged. The status is recorded before acting, so callbacks already in flight follow the
     * new request.
     */
    @Override
    public void switchExportZeroSpeedStatus(int speedStatus) {
        synchronized (mLock) {

            try {

                if(mIsExportMode)
                {
                    switch(speedStatus)
                    {
                        case 0:
                        case 1:
                        case 3:

                            LOG.log(Level.INFO,"Resume export");
                            mExportStatus = EXPORT_STATUS.RESUME;

                            // Initialized prepares, and onPrepared then starts if a start is
                            // scheduled. Prepared or Paused starts directly, and Suspended
                            // resumes, with onResumed starting playback. Other states, such as
                            // Preparing or Resuming, are left to the callbacks, which read the new
                            // status.
                            switch (mController.getState())
                            {
                                case Initialized:
                                {
                                    prepareImpl();
                                }
                                break;
                                case Prepared:
                                case Paused:
                                {
                                    LOG.log(Level.INFO, "mController is not playing: " + mController.getState());
                                    startPlaybackImpl();
                                }
                                break;
                                case Suspended:
                                {
                                    LOG.log(Level.INFO, "mController is not resumed: " + mController.getState());
                                    resumeImpl();
                                }
                                break;
                                default:
                                    LOG.log(Level.INFO, "Ignore this command: " + mController.getState());
                                    break;
                            }

                            break;

                        // A Started controller is paused with a blocking PAUSE, then drops into
                        // the Paused and Prepared case to be suspended. In states such as
                        // Preparing or Resuming, the matching callback reads SUSPEND and suspends.
                        case 2:
                            LOG.log(Level.INFO,"Suspend export");
                            mExportStatus = EXPORT_STATUS.SUSPEND;

                            switch (mController.getState())
                            {
                                case Started:
                                {
                                    postCommand(VideoEngineAsyncTask.Command.PAUSE, true);
                                }
                                case Paused:
                                case Prepared:
                                {
                                    LOG.log(Level.INFO, "mController is not playing: " + mController.getState());
                                    suspendImpl();
                                }
                                break;
                                default:
                                    LOG.log(Level.INFO, "Ignore this command: " + mController.getState());
                                    break;
                            }

                            break;

                        default:
                            LOG.log(Level.SEVERE,"Unknown speedType: " + speedStatus);
                            break;
                    }
                }
                else
                {
                    LOG.log(Level.INFO, "Not in export mode, ignore switchExportZeroSpeedStatus command");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Takes the shared codec file lock (waiting up to 3 s) before anything else, even when export
     * is suspended and no prepare is posted. The lock is given back in onStopped, in onError, or in
     * onSuspended when nothing resumes. Only an Initialized or Stopped controller is prepared, and
     * the PREPARE command blocks until it has run.
     */
    private void prepareImpl() throws Exception {

        synchronized (mLock) {

            waitCodecResourceLockAvailable();

            if(mIsExportMode&&mExportStatus.equals(EXPORT_STATUS.SUSPEND))
                LOG.log(Level.INFO,"Export is suspended");
            else if(mController.getState().equals(IController.State.Initialized)
                    || mController.getState().equals(IController.State.Stopped))
                postCommand(VideoEngineAsyncTask.Command.PREPARE, true);
            else
                LOG.log(Level.INFO,"Controller is preapred: " + mController.getState());
        }
    }

    /**
     * Takes the codec lock before posting RESUME, because the resumed controller needs its codecs
     * again. It does not block; onResumed carries on.
     */
    private void resumeImpl() throws Exception {

        synchronized (mLock) {

            waitCodecResourceLockAvailable();
            postCommand(VideoEngineAsyncTask.Command.RESUME, false);
        }
    }

    /**
     * Needs no codec wait because it gives resources up; onSuspended later releases the lock
     * unless a resume was requested.
     */
    private void suspendImpl() throws Exception {

        synchronized (mLock) {
            postCommand(VideoEngineAsyncTask.Command.SUSPEND, false);
        }
    }



    /**
     * Waits up to 3 s for any prepare, suspend or resume in progress to finish, woken by its
     * callback or by onError. If the controller is not already stopped or in error, it then posts
     * STOP and waits up to 3 s for onStopped. It returns the position in milliseconds after
     * resetting the session flags.
     */
    @Override
    public long stopPreview() {

        try {

            LOG.log(Level.INFO,"stopPreview: state = " + mController.getState());

            if(mController.getState().equals(IController.State.Preparing)) {
                synchronized (mWaitPreparingLock)
                {
                    final double startSeconds = ViewUtils.getSeconds();

                    LOG.log(Level.INFO,"Start to wait preparing");
                    mWaitPreparingLock.wait(3000);
                    LOG.log(Level.INFO,"End to wait preparing: " + (ViewUtils.getSeconds() - startSeconds));
                }
            }
            else if(mController.getState().equals(IController.State.Suspending))
            {
                synchronized (mWaitSuspendingLock)
                {
                    final double startSeconds = ViewUtils.getSeconds();

                    LOG.log(Level.INFO,"Start to wait suspending");
                    mWaitSuspendingLock.wait(3000);
                    LOG.log(Level.INFO,"End to wait suspending: " + (ViewUtils.getSeconds() - startSeconds));
                }
            }
            else if(mController.getState().equals(IController.State.Resuming))
            {
                synchronized (mWaitResumingLock)
                {
                    final double startSeconds = ViewUtils.getSeconds();

                    LOG.log(Level.INFO,"Start to wait resuming");
                    mWaitResumingLock.wait(3000);
                    LOG.log(Level.INFO,"End to wait resuming: " + (ViewUtils.getSeconds() - startSeconds));
                }
            }

            if(!VideoEngineAsyncTask.isStop(mController) && !mController.getState().equals(IController.State.Error)) {

                try
                {
                    synchronized (mWaitStoppingLock)
                    {
                        // STOP is posted while this monitor is held, and onStopped needs the same
                        // monitor to notify, so the wake-up cannot come before the wait starts.
                        postCommand(VideoEngineAsyncTask.Command.STOP, false);
                        final double startSeconds = ViewUtils.getSeconds();
                        
                        LOG.log(Level.INFO,"Start to wait stopping");
                        mWaitStoppingLock.wait(3000);
                        LOG.log(Level.INFO,"End to wait stopping: " + (ViewUtils.getSeconds() - startSeconds));
                    }
                }
                catch(InterruptedException ie)
                {
                    LOG.log(Level.WARNING, null, ie);
                }
            }
            else
                LOG.log(Level.INFO,"mController was in stopped or error state: " + mController.getState());
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the next doPreview starts from default flags.
            reset();
        }
        // Read after reset, and reported without any trim offset.
        return TimeUnit.MICROSECONDS.toMillis(mController.getCurrentPosition());
    }

    /**
     * Timeout in seconds that is passed to the file-section wait when the codec lock is taken.
     */
    private static final double WAIT_CODEC_RESOURCES_TIMEOUT_SECONDS = 3;

    /**
     * The class monitor orders this call against release across all instances. It waits on the
     * shared lock file with the 3-second timeout, then records that the lock is held so release
     * knows to exit the section.
     */
    public static synchronized void waitCodecResourceLockAvailable() throws InterruptedException, IOException
    {
        LOG.log(Level.INFO,"Start to occupy codec resources file lock");
        ZeroPerformance.getGlobal().addTimeStamp("HtcMAVideoEngineHelper.waitCodecResourceLockAvailable.start");
        FileUtils.enterAccessFileSection(mLockFile, WAIT_CODEC_RESOURCES_TIMEOUT_SECONDS, false);
        mFileLockCreated = true;
        ZeroPerformance.getGlobal().addTimeStamp("HtcMAVideoEngineHelper.waitCodecResourceLockAvailable.end");
        LOG.log(Level.INFO,"End to occupy codec resources file lock");
    }

    /**
     * Exits the file section only while the flag says it is held. Repeat calls, such as onStopped
     * followed by releaseNativeHelper, therefore release it only once.
     */
    public static synchronized void releaseCodecResourceLock()
    {
        if(mFileLockCreated)
        {
            FileUtils.exitAccessFileSection(mLockFile);
            mFileLockCreated = false;
        }
    }

    /**
     * Detaches every listener so that no callback runs during teardown, and waits for the mute
     * thread. It then shuts the worker down, lets queued commands run for up to 3 s, releases the
     * controller and frees the codec lock. The executor is never restarted, so any later posted
     * command is rejected.
     */
    @Override
    public void releaseNativeHelper() throws InterruptedException {
        LOG.log(Level.INFO,"releaseNativeHelper()");

        synchronized (mLock) {
            mIsInit = false;
        }

        mController.setOnCompletionListener(null);
        mController.setOnDurationChangeListener(null);
        mController.setOnErrorListener(null);
        mController.setOnPreparedListener(null);
        mController.setOnProgressListener(null);
        mController.setOnSeekCompleteListener(null);
        mController.setOnResumedListener(null);
        mController.setOnStoppedListener(null);
        mController.setOnSuspendedListener(null);

        waitEnableMuteThread();

        mExecutorService.shutdown();
        mExecutorService.awaitTermination(3,TimeUnit.SECONDS);

        mController.release();

        releaseCodecResourceLock();
    }

    /**
     * Applies the default export size to the video profile. Quality 0 selects 4,000,000 bit/s, 1
     * selects 8,000,000 bit/s, and any other value keeps the profile's default bitrate. The audio
     * profile passes through unchanged.
     */
    @Override
    public void setExportQuality(int quality) {

        MediaFormat videoFormat = mScriptInterpreter.getDefaultProfile(true);
        MediaFormat audioFormat = mScriptInterpreter.getDefaultProfile(false);

        videoFormat.setInteger(MediaFormat.KEY_WIDTH,DEFAULT_EXPORT_SIZE.x);
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT,DEFAULT_EXPORT_SIZE.y);

        switch(quality)
        {
            case 0:
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE,4000000);
                break;
            case 1:
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE,8000000);
                break;

            default:
                break;
        }

        mScriptInterpreter.setExportProfile(videoFormat,audioFormat);
    }


    @Override
    public void setParsingResult(List<ScriptItem> list) {

    }

    /**
     * A null theme name leaves the interpreter's theme as it was.
     */
    @Override
    public void setZTheme(String mThemeName) {
        if(mThemeName != null)
            mScriptInterpreter.setHTCThemeName(mThemeName);
    }



    @Override
    public int getMediaItemRenderingMode(int renderingMode) {
        return MediaArtistNativeHelper.getMediaItemRenderingMode(renderingMode);
    }

    /**
     * Fills a properties record from the file. If no MIME type is given, it asks
     * MediaMetadataRetriever first and falls back to a bounds-only bitmap decode. The MIME type
     * picks image, audio, video or unknown handling, and both native readers are released at the
     * end.
     */
    @Override
    public MediaArtistNativeHelper.Properties getMediaProperties(String file, String mimeType)
            throws IllegalArgumentException, IllegalStateException, RuntimeException, Exception {

        MediaArtistNativeHelper.Properties result = new MediaArtistNativeHelper.Properties();


        MediaMetadataRetriever mr = new MediaMetadataRetriever();

        BitmapFactory.Options options = new BitmapFactory.Options();

        final MediaExtractor extractor = new MediaExtractor();

        options.inJustDecodeBounds = true;

        int mediaType;

        try
        {
            if(mimeType == null)
            {
                try
                {
                    mr.setDataSource(file);
                    mimeType = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                }
                catch(Exception re)
                {
                    LOG.log(Level.INFO,"Fail to get MimeType from MediaMetadataRetriever, using BitmapFactory: " + file);
                    // With inJustDecodeBounds set, only the header is read. If it is not an image
                    // either, outMimeType stays null and the file is classed as unknown.
                    BitmapFactory.decodeFile(file, options);
                    mimeType = options.outMimeType;
                }
            }



            // 3: video, 1: image, 2: audio, 0: unknown
            if(mimeType != null)
            {
                // The match ignores case and uses a fixed locale, so "Video/MP4" counts as video.
                // Checks run in order, so a type containing both "video" and "audio" counts as
                // video.
                if(mimeType.toLowerCase(Locale.ENGLISH).contains("video"))
                    mediaType = 3;
                else if(mimeType.toLowerCase(Locale.ENGLISH).contains("image"))
                    mediaType = 1;
                else if(mimeType.toLowerCase(Locale.ENGLISH).contains("audio"))
                    mediaType = 2;
                else
                    mediaType = 0;
            }
            else {
                mediaType = 0;
            }

            LOG.log(Level.INFO,file + ", mimetype = "+mimeType);

            switch(mediaType)
            {
                case 1:
                    MediaItemUtils.queryImageFileType(mimeType,result);
                    // The decode reads only the bounds, so width and height are filled without
                    // loading any pixels.
                    BitmapFactory.decodeFile(file, options);
                    result.width =  options.outWidth;
                    result.height =  options.outHeight;
                    break;
                case 2:
                    MediaItemUtils.queryAudioFileType(mimeType,result);
                    extractor.setDataSource(file);

                    // Only track 0 is read. Its duration in microseconds becomes milliseconds, so
                    // 185,000,000 us is stored as 185000. A missing channel count or sample rate
                    // is stored as 0.
                    if(extractor.getTrackCount() > 0) {
                        MediaFormat mediaFormat = extractor.getTrackFormat(0);
                        result.duration = result.audioDuration = (int) TimeUnit.MICROSECONDS.toMillis(mediaFormat.getLong(MediaFormat.KEY_DURATION));

                        if(mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            result.audioChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        else
                        {
                            LOG.log(Level.WARNING,"No KEY_CHANNEL_COUNT property:  "+file);
                            result.audioChannels = 0;
                        }

                        if(mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            result.audioSamplingFrequency = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        else
                        {
                            result.audioSamplingFrequency = 0;
                            LOG.log(Level.WARNING,"KEY_SAMPLE_RATE property:  "+file);
                        }

                    } else {
                        result.audioDuration = 0;
                        result.duration = 0;

                        LOG.log(Level.WARNING,"No tracks in media file: "+file);
                    }



                    break;
                case 3:
                    MediaItemUtils.queryVideoFileType(mimeType,result);

                    mr.setDataSource(file);
                    extractor.setDataSource(file);

                    // Holds every metadata string read below, including width, height and bitrate,
                    // not only the duration. Integer.parseInt throws on any value that is not a
                    // number.
                    String duration_str;

                    // Retrieve duration
                    duration_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration_str != null)
                    {
                        int duration = Integer.parseInt(duration_str);
                        result.audioDuration = duration;
                        result.videoDuration = duration;
                        result.duration = duration;
                    }
                    else
                        result.audioDuration = result.videoDuration = result.duration = 0;

                    // Retrieve video frame width
                    duration_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    if (duration_str != null)
                        result.width = Integer.parseInt(duration_str);
                    else
                        result.width = 0;

                    // Retrieve video frame height
                    duration_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (duration_str != null)
                        result.height = Integer.parseInt(duration_str);
                    else
                        result.height = 0;

                    // Retrieve video frame bitrate
                    duration_str = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    if (duration_str != null)
                        result.videoBitrate = Integer.parseInt(duration_str);
                    else
                        result.videoBitrate = 0;

                    // Audio fields come from track 0 even for video files. If that track lacks the
                    // channel or sample-rate keys, zeros are stored.
                    if(extractor.getTrackCount() > 0) {

                        MediaFormat mf = extractor.getTrackFormat(0);

                        if(mf.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            result.audioChannels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        else
                        {
                            LOG.log(Level.WARNING,"No KEY_CHANNEL_COUNT property:  "+file);
                            result.audioChannels = 0;
                        }

                        if(mf.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            result.audioSamplingFrequency = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        else
                        {
                            result.audioSamplingFrequency = 0;
                            LOG.log(Level.WARNING,"KEY_SAMPLE_RATE property:  "+file);
                        }

                    } else {
                        LOG.log(Level.WARNING,"No tracks in media file: "+file);
                    }

                    break;
                default:
                    LOG.log(Level.WARNING,"Unknown media file: "+file);
                    // Unknown media only gets this file type marker; every other field keeps its
                    // default.
                    result.fileType = 255;
                    break;

            }
        }
        finally
        {
            // Both readers are released on every path, including a failed parse or an invalid data
            // source.
            mr.release();
            extractor.release();
        }

        return result;
    }

    @Override
    public int getAudioCodecType(int codecType) {
        return MediaArtistNativeHelper.getAudioCodecType(codecType);
    }

    @Override
    public int getVideoCodecType(int codecType) {
        return MediaArtistNativeHelper.getVideoCodecType(codecType);
    }

    @Override
    public int getMediaItemFileType(int fileType) {
        return MediaArtistNativeHelper.getMediaItemFileType(fileType);
    }

    /**
     * Re-applies a new size to the surface remembered from doPreview. It does so only while that
     * surface is valid and the controller is not stopped. surfaceSize must not be null whenever a
     * surface is remembered.
     */
    @Override
    public void setDisplayOrientation(int degrees, Point surfaceSize) {

        LOG.log(Level.INFO,"setDisplayOrientation: "
                + surfaceSize + ", surface:" + mSurface );

        if(mSurface != null) {
            if(mSurface.isValid() && !VideoEngineAsyncTask.isStop(mController)) {
                mScriptInterpreter.setSurface(mSurface,surfaceSize.x, surfaceSize.y);
            } else {
                LOG.log(Level.INFO,"Ignore displayOrientation: " + mSurface.isValid());
            }
        }
    }

    @Override
    public void setEffectConfig(int layer0, int layer1, int layer2) {
        // The order layer0, layer1, layer2 is the order the interpreter receives the blending
        // methods in.
        int[] layerBlendingMethod = new int[] {layer0, layer1, layer2};
        LOG.log(Level.INFO,"setEffectConfig: "
                + "layer0: " + layerBlendingMethod[0] + ", layer1:" + layerBlendingMethod[1] + ", layer2:"
                + layerBlendingMethod[2]);

        mScriptInterpreter.setLayerBlendingMethod(layerBlendingMethod);
    }

    @Override
    public void setGeneratePreview(boolean isRequired) {

    }

    @Override
    public int getAspectRatio(int width, int height) {
        return MediaArtistNativeHelper.getAspectRatio(width,height);
    }

    /**
     * Tells the interpreter that no more script items will be appended.
     */
    @Override
    public void setAppendCompleted() {

        if(mScriptInterpreter != null)
            mScriptInterpreter.notifyScriptComplete();
    }

    /**
     * Converts every item first, then hands the commands over as one batch in list order.
     */
    @Override
    public void appendScriptItems(List<ScriptItem> scripts) {

        ArrayList<ProjectScript.ScriptCommand> cmds = new ArrayList<ProjectScript.ScriptCommand>();

        for(ScriptItem item: scripts)
        {
            cmds.add(convertScriptCommand(item));
        }

        if(mScriptInterpreter != null)
            mScriptInterpreter.addScriptCommands(cmds);

    }

    /**
     * Sends each item on its own as a one-element list, keeping the list order.
     */
    @Override
    public void appendMediaItems(List<MediaItem> mediaItemList) {

        for(MediaItem mediaItem: mediaItemList)
        {
            ArrayList<ProjectScript.MediaItem> items = new ArrayList<ProjectScript.MediaItem>();
            items.add(convertMediaItem(mediaItem));

            if(mScriptInterpreter != null)
                mScriptInterpreter.addMediaItems(items);
        }

    }

    /**
     * Acts only when exactly one track is given; a null, empty or longer list is ignored.
     * Conversion must come first because it sets the trim flag and offset used for the timeline
     * trim.
     */
    @Override
    public void appendAudioTracks(List<AudioTrack> audioTrackList) {

        if(audioTrackList!= null && audioTrackList.size() == 1)
        {
            mScriptInterpreter.addAudioTrack(convertAudioTrack(audioTrackList.get(0)));
            if(bTrimmedAudio)
                mScriptInterpreter.setTimelineTrimInfo(0,mTrimmedAudioStartTimeUs);
            else
                mScriptInterpreter.setTimelineTrimInfo(0,0);
        }
    }

    @Override
    public void setMpovInputSurface(List<? extends Surface> viewList) throws IllegalArgumentException {

    }

    /**
     * Pauses with a blocking command only while the controller is playing, then returns the
     * current position in milliseconds with no trim offset.
     */
    @Override
    public long pausePreview(boolean isforSeek) {

        long ret = 0;

        try {
            synchronized(mLock){

                if(mController.isPlaying())
                {
                    LOG.log(Level.INFO,"pausePreview: player is playing, state: "+mController.getState());
                    postCommand(VideoEngineAsyncTask.Command.PAUSE, true);
                }
                else
                {
                    LOG.log(Level.INFO,"pausePreview: player is not in playing state: "+mController.getState());
                }
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        ret = TimeUnit.MICROSECONDS.toMillis(mController.getCurrentPosition());
        return ret;
    }

    /**
     * Always returns null in this helper.
     */
    @Override
    public String getProjectPath() {

        return null;
    }

    /**
     * Wraps the command with the current listener and submits it to the single worker. With block
     * set, Future.get waits and rethrows a task failure as ExecutionException. Otherwise the
     * Future is dropped, so the caller never sees that task's failure.
     */
    private void postCommand(VideoEngineAsyncTask.Command command, boolean block, Object... parameters)
            throws InterruptedException, ExecutionException {

        final VideoEngineAsyncTask task =
                new VideoEngineAsyncTask(mVideoEditor, mController, mPreviewProgressListener,
                        command, parameters);

        final Future<?> future = mExecutorService.submit(task);
        if(block) {
            future.get();
        }
    }

    /**
     * Read by convertMediaItem when it marks the last item as the outro, so enableNewOutro must be
     * called before items are appended.
     */
    private boolean mEnableNewOutro = false;
    /**
     * Last thread started by enableMute; waitEnableMuteThread joins it before a new one starts and
     * during release.
     */
    private Thread mEnableMuteThread = null;
    public void enableNewOutro(boolean applyNewOutro) {
        mEnableNewOutro = applyNewOutro;
    }
}
