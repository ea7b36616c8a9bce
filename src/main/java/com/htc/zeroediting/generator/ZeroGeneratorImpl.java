/*
 * Builds a video project by pairing a script generator, which produces transition script items
 * from the chosen audio, with a playlist generator, which turns those items into media and effects
 * on an HtcVideoEditorImpl. It either generates from the selected feed items or loads a saved
 * project from a path. Callers go through initProcess, resetProcess and startProcess, then
 * stopProcess and releaseProcess, and each of these checks a shared state under
 * mZeroGeneratorStateLock. The script generator reports progress through callbacks that post
 * message codes, so every playlist and effect step runs in order on one handler thread. Results,
 * ends and failures reach the caller's ZeroGeneratorListener as onReady, onPartialUpdate,
 * onLastPartialUpdate, onStop and onError.
 */
package com.htc.zeroediting.generator;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.VideoEngineScript.script.cutsource.VideoCutSource;
import com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.playlist.common.MediaSourceUtil;
import com.htc.zeroediting.script.component.ScriptItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for both generators and as the public ZeroGeneratorInterface. Apart from
 * onStart, its callbacks do no generation work on the calling thread: they store at most one field
 * and queue a code for ZeroHandler. A chunk of work is therefore always a playlist step followed
 * by an effect step on the handler thread.
 */
public class ZeroGeneratorImpl implements PlaylistGenerator.PlaylistGeneratorListener,
        ScriptGenerator.ScriptGeneratorListener, ZeroGeneratorInterface {
    private static final String LOGTAG = "ZeroGeneratorImpl";
    /**
     * Used only in resetProcess against FeedItem.getDuration(). Both branches there add one, so
     * while LONG_DURATION stays above MEDIUM_DURATION its exact value changes no count.
     */
    private static final int LONG_DURATION = 15;
    private static final int MEDIUM_DURATION = 10;

    // Message define for zeroHandler
    private static final int ZERO_GENERATOR_MESSAGE_START_AUTO_GENERATE = 1000;
    private static final int ZERO_GENERATOR_MESSAGE_STOP_AUTO_GENERATE = 1001;
    
    /**
     * Generate codes are posted for mOption 0 in the partial callbacks, or for any option other
     * than 2 in the full callback. Each handler case runs a playlist step and then the matching
     * effect step.
     */
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_FULL_PLAYLIST = 1100;
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_PARTIAL_PLAYLIST = 1101;
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_FIRST_PARTIAL_PLAYLIST = 1102;
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_LAST_PARTIAL_PLAYLIST = 1103;

    private static final int ZERO_GENERATOR_MESSAGE_ADD_EXTRA_AUDIO_TRACK = 1104;
    private static final int ZERO_GENERATOR_MESSAGE_UPDATE_PROJECT_END_TIME = 1105;

    /**
     * Load codes mirror the generate codes for mOption 2. They read the saved project at
     * mProjectPath instead of the feed item lists.
     */
    private static final int ZERO_GENERATOR_MESSAGE_LOAD_FULL_PLAYLIST = 1200;
    private static final int ZERO_GENERATOR_MESSAGE_LOAD_PARTIAL_PLAYLIST = 1201;
    private static final int ZERO_GENERATOR_MESSAGE_LOAD_FIRST_PARTIAL_PLAYLIST = 1202;
    private static final int ZERO_GENERATOR_MESSAGE_LOAD_LAST_PARTIAL_PLAYLIST = 1203;
    
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_PARTIAL_EFFECT = 1300;
    private static final int ZERO_GENERATOR_MESSAGE_GENERATE_FIRST_PARTIAL_EFFECT = 1301;

    /**
     * Posted by onError from the script generator. The handler ends the run without sending
     * onStop.
     */
    private static final int ZERO_GENERATOR_MESSAGE_SCRIPT_ERROR = 1400;

    /**
     * Created in initProcess and quit in releaseProcess. One looper serves mZeroHandler, so queued
     * messages run one at a time in posting order and no two steps of a run overlap.
     */
    private HandlerThread mZeroHandlerThread = null;
    private ZeroHandler mZeroHandler = null;
    /**
     * Set by initProcess and cleared by releaseProcess. A second initProcess before release keeps
     * the old context, listener and thread.
     */
    private boolean bInit = false;
    // 0 = unknown, 1 = starting, 2 = run, 3 = stop, 4 = stopping
    private int mZeroGeneratorState = STATE_UNKNOWN;
    /**
     * Guards state changes in initProcess, resetProcess, startProcess, stopProcess and
     * releaseProcess. It also guards the script error case and the end-of-run blocks of the last
     * and full effect steps.
     */
    private final Object mZeroGeneratorStateLock = new Object();    
    private HtcVideoEditorImpl mVideoEditor = null;
    private String mProjectPath = null;
    private FeedItem mBucket = null;
    /**
     * Passed, with mBucket and mPlaylistFeedItemList, only to praparePartialGeneration on the
     * generate path. The load path never reads them.
     */
    private List<FeedItem> mCoverFeedItemList = null;
    private List<FeedItem> mSelectFeedItemList = null;
    private List<FeedItem> mPlaylistFeedItemList = null;
    private ScriptGenerator mScriptGenerator = null;
    private PlaylistGenerator mPlaylistGenerator = null;
    private Context mContext = null;
    private ZeroGeneratorListener mZeroGeneratorListener = null;
    
    /**
     * Chooses the path: 0 and 1 start auto generation, 2 starts loading, and any other value makes
     * startProcess throw. The partial callbacks post work only for 0 and 2, while the full
     * callback loads for 2 and generates for everything else.
     */
    private int mOption;
    private int mPlaylistOption;
    private String mZeroTheme;
    private String mAudioPathName;
    private int mBeatDetectionOption = 0;
    /**
     * Filled by each prepare or full playlist step from a microsecond time divided by 1000, and
     * read by the onReady calls. Before the first such step of a run they still hold the previous
     * run's values, or 0.
     */
    private long mAudioStartTimeMs = 0;
    private long mAudioEndTimeMs = 0;
    /**
     * Handed to the script generator through setMusicStartTime and setMusicEndTime when a run
     * starts. They are never converted here.
     */
    private long mUserMusicStartTimeMs = 0;
    private long mUserMusicEndTimeMs = 0;
    private boolean bUserMusicMute = false;
    private long mVideoAudioVolumePercentage = 100;
    /**
     * Defaults to muted and is replaced by resetProcess. There it is forced to true whenever
     * VideoCutSource.USE_VIDEO_FRAME is set.
     */
    private boolean mVideoAudioMute = true;
    private int mMediaSampleType;
    private boolean mEnableNewOutro = false;
    private boolean mEnableDecorate3DContent = false;
    private boolean mEnableVariableProjectDuration = false;
    /**
     * Computed by resetProcess from the selected items or the bucket, and passed to each new
     * ScriptGenerator. The first generated partial also uses it, at 2500 per clip, for the
     * variable project end time.
     */
    private int mUserClipNumber;
    
    /**
     * Written by onUpdateProjectEndTime on the caller's thread and read later on the handler
     * thread. The end-time update case converts it to microseconds, and the onReady of a full
     * generation passes it as is.
     */
    private long mProjectEndTimeMs = 0;

    /**
     * Creates no thread. Until initProcess builds the handler, posted codes are logged and
     * dropped, and the state stays STATE_UNKNOWN, so resetProcess and startProcess throw.
     */
    public ZeroGeneratorImpl() {
        Log.d(LOGTAG, "[MBEAT] Construction!!");
        
        bInit = false;
        mZeroGeneratorState = STATE_UNKNOWN;
    }

    /**
     * Read when startProcess builds the script generator and again by each generate prepare step.
     * A change during a run reaches later prepare steps but not the script generator already
     * built.
     */
    public void enableNewOutro(boolean enableNewOutroTmp) {
        Log.d(LOGTAG, "[MBEAT] enableNewOutro = "+enableNewOutroTmp);
        this.mEnableNewOutro = enableNewOutroTmp;
    }

    /**
     * Read at the same points as the new-outro flag: the ScriptGenerator constructor and each
     * generate prepare step.
     */
    public void enableDecorate3DContent(boolean enableDecoratorTmp) {
        Log.d(LOGTAG, "[MBEAT] enableDecorate3DContent = "+enableDecoratorTmp);
        this.mEnableDecorate3DContent = enableDecoratorTmp;
    }
    
    /**
     * Passed to the script generator when a run starts. The first-partial cases also read it to
     * choose whether onReady gets a computed end time or 0.
     */
    @Override
    public void enableVariableProjectDuration(boolean enableVariableDurationTmp) {
        mEnableVariableProjectDuration = enableVariableDurationTmp;
    }

    /**
     * Returns the editor given to resetProcess. During a run the effect steps add script items to
     * it chunk by chunk.
     */
    public HtcVideoEditorImpl getGenerationResult() {
        return mVideoEditor;
    }

    /**
     * Needs a live script generator, which exists from startProcess until the end-of-run block,
     * the error case or a late onStart drops it. Outside that window this call throws a
     * NullPointerException.
     */
    public ArrayList<ScriptItem> getAllScriptItems(){
        return mScriptGenerator.getProcessedScriptItemList();
    }

    /**
     * Null when no playlist generator exists, which includes the time before startProcess and
     * after a run's final step has dropped the generators.
     */
    public String getCover(){
        String cover = null;
        if (mPlaylistGenerator != null) {
            cover = mPlaylistGenerator.getCover();
        } else {
            Log.d(LOGTAG, "[MBEAT] mPlaylistGenerator was null in getCover()");
        }
        return cover;
    }

    /**
     * Current chunk of transition items held by the script generator, read by every playlist step.
     * The handler advances it with setNextProcessedTransitionScriptItemList after a chunk's
     * playlist and effect steps.
     */
    private List<ScriptItem> getProcessedTransitionScriptItemList() {
        return mScriptGenerator.getProcessedTransitionScriptItemList();
    }

    private void setNextProcessedTransitionScriptItemList() {
        mScriptGenerator.setNextProcessedTransitionScriptItemList();
    }

    /**
     * Called from startProcess under the lock, with the state already STATE_STARTING. Each run
     * gets fresh generators, configured from the fields that resetProcess stored. The onStart
     * callback, when it arrives, moves the state to STATE_RUN, and the transition callbacks then
     * drive the handler.
     */
    private void startAutoGenerationProcess() {
        Log.d(LOGTAG, "[MBEAT] startAutoGenerationProcess++");

        mScriptGenerator = new ScriptGenerator(
                mContext, 
                mEnableNewOutro,
                mEnableDecorate3DContent, mUserClipNumber);
        mScriptGenerator.SetScriptGeneratorListener(this);
        mScriptGenerator.enableVariableProjectDuration(mEnableVariableProjectDuration);
        mPlaylistGenerator = new PlaylistGenerator();
        
        if (mScriptGenerator != null) {
            mScriptGenerator.setOption(mOption);
            mScriptGenerator.setProjectPath(mProjectPath);
            mScriptGenerator.setAudioPathName(mAudioPathName);
            mScriptGenerator.setBeatDetectionOption(mBeatDetectionOption);
            mScriptGenerator.setMusicStartTime(mUserMusicStartTimeMs);
            mScriptGenerator.setMusicEndTime(mUserMusicEndTimeMs);
            mScriptGenerator.setZeroTheme(mZeroTheme);
            mScriptGenerator.startAutoGenerationProcess();
        } else {
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] startAutoGenerationProcess--");
    }

    /**
     * Sets STATE_STOP directly and drops both generators without notifying the listener.
     */
    private void terminateAllProcess(){
        mZeroGeneratorState = STATE_STOP;
        mScriptGenerator = null;
        mPlaylistGenerator = null;
    }

    /**
     * In STATE_RUN with a script generator, only that generator is told to stop, and the state
     * becomes STATE_STOPPING. onStop is then reported by the last or full effect step that ends the run. In any
     * other case the state goes straight to STATE_STOP and onStop is reported at once.
     */
    private void stopAllProcess() {
        Log.d(LOGTAG, "[MBEAT] stopAllProcess++");
        Log.d(LOGTAG, "[MBEAT][stopAllProcess] mZeroGeneratorState = " + getStateString(mZeroGeneratorState));

        if (mZeroGeneratorState == STATE_RUN) {
            if (mScriptGenerator != null) { // Use to stop script generation loop
                mZeroGeneratorState = STATE_STOPPING;   
                mScriptGenerator.stopAllProcess();
            } else {
                mZeroGeneratorState = STATE_STOP;
                if (mZeroGeneratorListener != null) {
                    mZeroGeneratorListener.onStop();
                }
            }
        } else {
            mZeroGeneratorState = STATE_STOP;
            if (mZeroGeneratorListener != null) {
                mZeroGeneratorListener.onStop();
            }
        }
        Log.d(LOGTAG, "[MBEAT] stopAllProcess--");
    }
    
    /**
     * Same setup as auto generation, but it calls startLoadingProcess, which is reached only for
     * mOption 2. The later playlist steps read the project at mProjectPath.
     */
    private void startLoadingProcess() {
        Log.d(LOGTAG, "[MBEAT] startLoadingProcess++");

        mScriptGenerator = new ScriptGenerator(mContext, mEnableNewOutro, 
                mEnableDecorate3DContent, mUserClipNumber);
        mScriptGenerator.SetScriptGeneratorListener(this);
        mScriptGenerator.enableVariableProjectDuration(mEnableVariableProjectDuration);
        mPlaylistGenerator = new PlaylistGenerator();
        
        if (mScriptGenerator != null) {
            mScriptGenerator.setOption(mOption);
            mScriptGenerator.setProjectPath(mProjectPath);
            mScriptGenerator.setAudioPathName(mAudioPathName);
            mScriptGenerator.setBeatDetectionOption(mBeatDetectionOption);
            mScriptGenerator.setMusicStartTime(mUserMusicStartTimeMs);
            mScriptGenerator.setMusicEndTime(mUserMusicEndTimeMs);
            mScriptGenerator.setZeroTheme(mZeroTheme);
            mScriptGenerator.startLoadingProcess();
        } else {
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] startLoadingProcess--");
    }

    /**
     * Generates the whole project in one pass. It prepares with every input and the script
     * generator's audio window, then generates with the boolean true, as the last-partial steps
     * do. The full-playlist case calls it just before doFullEffectGeneration(false).
     */
    private void doFullPlayListGeneration() throws Exception {
        Log.d(LOGTAG, "[MBEAT] doFullPlayListGeneration++");

        // Every playlist and effect step acts only in STATE_RUN. Messages still queued after a stop
        // therefore do nothing, apart from the end-of-run handling in the last and full effect
        // steps.
        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.praparePartialGeneration(
                    mContext, 
                    mVideoEditor, 
                    mBucket, 
                    mCoverFeedItemList, 
                    mSelectFeedItemList, 
                    mPlaylistFeedItemList, 
                    getProcessedTransitionScriptItemList(), 
                    mMediaSampleType, 
                    mPlaylistOption, 
                    mZeroTheme, 
                    mAudioPathName, 
                    mScriptGenerator.getAudioStartTimeUs(), 
                    mScriptGenerator.getAudioEndTimeUs(), 
                    bUserMusicMute, mVideoAudioVolumePercentage, mVideoAudioMute, 
                    mEnableNewOutro, 
                    mEnableDecorate3DContent);
            // Integer division truncates, so 3,500,700 µs gives 3500 ms. These values feed the
            // later onReady.
            mAudioStartTimeMs = mScriptGenerator.getAudioStartTimeUs()/1000;
            mAudioEndTimeMs = mScriptGenerator.getAudioEndTimeUs()/1000;
            mPlaylistGenerator.doPartialGeneration(getProcessedTransitionScriptItemList(),true);
        }
        
        Log.d(LOGTAG, "[MBEAT] doFullPlayListGeneration--");
    }

    /**
     * Loading variant of the one-pass step. The playlist generator reads the saved project, so the
     * audio window comes from it rather than from the script generator.
     */
    private void doFullPlayListGenerationLoad() throws Exception {
        Log.d(LOGTAG, "[MBEAT] doFullPlayListGenerationLoad++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.praparePartialLoad(
                    mContext, 
                    mVideoEditor, 
                    mProjectPath, 
                    getProcessedTransitionScriptItemList(), 
                    mZeroTheme, 
                    bUserMusicMute, mVideoAudioVolumePercentage, mVideoAudioMute);
            mAudioStartTimeMs = mPlaylistGenerator.getAudioStartTimeUs()/1000;
            mAudioEndTimeMs = mPlaylistGenerator.getAudioEndTimeUs()/1000;
            mPlaylistGenerator.doPartialLoad(getProcessedTransitionScriptItemList(), true);
        }
        Log.d(LOGTAG, "[MBEAT] doFullPlayListGenerationLoad--");
    }
    
    /**
     * First chunk of a partial generation: it prepares with all inputs, records the audio window
     * and generates the first chunk with false. Later chunks skip the preparation.
     */
    private void preparePartialPlayListGeneration() throws Exception {
        Log.d(LOGTAG, "[MBEAT] preparePartialPlayListGeneration++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.praparePartialGeneration(
                    mContext, 
                    mVideoEditor, 
                    mBucket, 
                    mCoverFeedItemList, 
                    mSelectFeedItemList, 
                    mPlaylistFeedItemList, 
                    getProcessedTransitionScriptItemList(), 
                    mMediaSampleType, 
                    mPlaylistOption, 
                    mZeroTheme, 
                    mAudioPathName, 
                    mScriptGenerator.getAudioStartTimeUs(), 
                    mScriptGenerator.getAudioEndTimeUs(), 
                    bUserMusicMute, mVideoAudioVolumePercentage, mVideoAudioMute,
                    mEnableNewOutro,
                    mEnableDecorate3DContent);
            mAudioStartTimeMs = mScriptGenerator.getAudioStartTimeUs()/1000;
            mAudioEndTimeMs = mScriptGenerator.getAudioEndTimeUs()/1000;
            mPlaylistGenerator.doPartialGeneration(getProcessedTransitionScriptItemList(), false);
        }
        Log.d(LOGTAG, "[MBEAT] preparePartialPlayListGeneration--");
    }

    /**
     * Middle chunk: no preparation, only the current transition list with false.
     */
    private void doPartialPlayListGeneration() throws Exception {
        Log.d(LOGTAG, "[MBEAT] doPartialPlayListGeneration++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.doPartialGeneration(getProcessedTransitionScriptItemList(), false);
        }
        Log.d(LOGTAG, "[MBEAT] doPartialPlayListGeneration--");
    }

    /**
     * Final chunk: the same call with true, matching the one-pass step.
     */
    private void doLastPartialPlayListGeneration() throws Exception {
        Log.d(LOGTAG, "[MBEAT] doLastPartialPlayListGeneration++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.doPartialGeneration(getProcessedTransitionScriptItemList(),true);
        }
        Log.d(LOGTAG, "[MBEAT] doLastPartialPlayListGeneration--");
    }

    /**
     * First chunk of a partial load. It works like preparePartialPlayListGeneration, but the audio
     * window is read back from the playlist generator.
     */
    private void preparePartialPlayListLoad() throws Exception {
        Log.d(LOGTAG, "[MBEAT] preparePartialPlayListLoad++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.praparePartialLoad(
                    mContext, 
                    mVideoEditor, 
                    mProjectPath, 
                    getProcessedTransitionScriptItemList(), 
                    mZeroTheme,
                    bUserMusicMute, mVideoAudioVolumePercentage, mVideoAudioMute);
            mAudioStartTimeMs = mPlaylistGenerator.getAudioStartTimeUs()/1000;
            mAudioEndTimeMs = mPlaylistGenerator.getAudioEndTimeUs()/1000;
            mPlaylistGenerator.doPartialLoad(getProcessedTransitionScriptItemList(), false);
        }
        Log.d(LOGTAG, "[MBEAT] preparePartialPlayListLoad--");
    }

    /**
     * Middle chunk of a load, with false.
     */
    private void doPartialPlayListLoad() throws Exception {
            Log.d(LOGTAG, "[MBEAT] doPartialPlayListLoad++");

            if (mZeroGeneratorState == STATE_RUN) {
                mPlaylistGenerator.doPartialLoad(getProcessedTransitionScriptItemList(), false);
            }
            Log.d(LOGTAG, "[MBEAT] doPartialPlayListLoad--");
        }

    /**
     * Final chunk of a load, with true.
     */
    private void doLastPartialPlayListLoad() throws Exception {
        Log.d(LOGTAG, "[MBEAT] doLastPartialPlayListLoad++");

        if (mZeroGeneratorState == STATE_RUN) {
            mPlaylistGenerator.doPartialLoad(getProcessedTransitionScriptItemList(), true);
        }
        Log.d(LOGTAG, "[MBEAT] doLastPartialPlayListLoad--");
    }
    
    /**
     * Effect step for the first generated chunk. Only the first and full steps apply the script
     * generator's blending styles to the editor, so this happens once per run. It then builds
     * effects for the chunk and hands the editor every updated item except the last.
     */
    private void doFirstPartialEffectGeneration() {
        Log.d(LOGTAG, "[MBEAT] doPartialEffectGeneration++");
        
        if (mZeroGeneratorState == STATE_RUN) {
            EffectConfig effect = mScriptGenerator.getEffectConfig();
            if (mVideoEditor != null && effect != null) {
                mVideoEditor.setEffectConfig(effect.getLayer0BlendingStyle(), 
                                                    effect.getLayer1BlendingStyle(),
                                                    effect.getLayer2BlendingStyle());
            }
            mScriptGenerator.generateEffect(false);
            if (mScriptGenerator.getUpdatedScriptItemList().size() > 0) {
                // subList(0, size-1) leaves out the final updated item: with 5 items, indices 0 to
                // 3 are added, and with 1 item nothing is. Only the last and full steps add the
                // whole list.
                mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList().subList(0, mScriptGenerator.getUpdatedScriptItemList().size()-1));
            }
        }
        Log.d(LOGTAG, "[MBEAT] doPartialEffectGeneration--");
    }

    /**
     * Effect step for a middle chunk. It follows the same item rule as the first chunk but does
     * not touch the blending styles.
     */
    private void doPartialEffectGeneration() {
        Log.d(LOGTAG, "[MBEAT] doPartialEffectGeneration++");
        
        if (mZeroGeneratorState == STATE_RUN) {
            mScriptGenerator.generateEffect(false);
            if (mScriptGenerator.getUpdatedScriptItemList().size() > 0) {
                mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList().subList(0, mScriptGenerator.getUpdatedScriptItemList().size()-1));
            }
        }
        Log.d(LOGTAG, "[MBEAT] doPartialEffectGeneration--");
    }

    /**
     * Effect step for the final chunk. In STATE_RUN it builds the remaining effects with true,
     * adds every updated item and reports the last transition's time stamp and duration. The
     * end-of-run block below runs in any state.
     */
    private void doLastPartialEffectGeneration() {
        Log.d(LOGTAG, "[MBEAT] doLastPartialEffectGeneration++");
        
        if (mZeroGeneratorState == STATE_RUN) {
            mScriptGenerator.generateEffect(true);
            mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList());
            mZeroGeneratorListener.onLastPartialUpdate(
                    mScriptGenerator.getLastTransitionTimeStamp(), 
                    mScriptGenerator.getLastTransitionDuration());
        }
        
        // stopProcess takes the same lock, so it cannot change the state between this check and
        // terminateAllProcess.
        synchronized (mZeroGeneratorStateLock) {
            // STATE_STOPPING means a stop was requested while running. This step ends the run, so onStop is
            // reported here.
            if (mZeroGeneratorState == STATE_STOPPING) {
                mZeroGeneratorListener.onStop();
            }
            
            // Runs whether or not work was done. It leaves STATE_STOP with no generators, which is what
            // resetProcess and startProcess require next.
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] doLastPartialEffectGeneration--");
    }

    /**
     * Effect step for a one-pass run, called after either full playlist step. bLoadFromFile picks
     * the end time for onReady: the stored mProjectEndTimeMs when generating, or media length plus
     * audio start when loading. With length 30000 and start 2000 it passes 32000. It then ends the
     * run in the same way as the last-chunk step.
     */
    private void doFullEffectGeneration(boolean bLoadFromFile) {
        Log.d(LOGTAG, "[MBEAT] doFullEffectGeneration++");
        
        if (mZeroGeneratorState == STATE_RUN) {
            EffectConfig effect = mScriptGenerator.getEffectConfig();
            if (mVideoEditor != null && effect != null) {
                mVideoEditor.setEffectConfig(effect.getLayer0BlendingStyle(), 
                                                    effect.getLayer1BlendingStyle(),
                                                    effect.getLayer2BlendingStyle());
            }
            mScriptGenerator.generateEffect(true);
            mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList());
            if (bLoadFromFile == false) {
                // mProjectEndTimeMs holds whatever onUpdateProjectEndTime last stored, or 0 if it
                // never ran.
                mZeroGeneratorListener.onReady(mAudioStartTimeMs, mAudioEndTimeMs,
                        mProjectEndTimeMs);
            } else {
                mZeroGeneratorListener.onReady(mAudioStartTimeMs, mAudioEndTimeMs,
                        mPlaylistGenerator.getMediaItemLength()+mAudioStartTimeMs);
            }
            mZeroGeneratorListener.onLastPartialUpdate(
                    mScriptGenerator.getLastTransitionTimeStamp(), 
                    mScriptGenerator.getLastTransitionDuration());
        }
        
        synchronized (mZeroGeneratorStateLock) {
            if (mZeroGeneratorState == STATE_STOPPING) {
                mZeroGeneratorListener.onStop();
            }
            
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] doFullEffectGeneration--");
    }

    /**
     * Load counterpart of doFirstPartialEffectGeneration, with the same blending setup and the
     * same rule of holding back the last updated item.
     */
    private void doFirstPartialEffectLoad() {
            Log.d(LOGTAG, "[MBEAT] doFirstPartialEffectLoad++");
            
            if (mZeroGeneratorState == STATE_RUN) {
                EffectConfig effect = mScriptGenerator.getEffectConfig();
                if (mVideoEditor != null && effect != null) {
                    mVideoEditor.setEffectConfig(effect.getLayer0BlendingStyle(), 
                                                        effect.getLayer1BlendingStyle(),
                                                        effect.getLayer2BlendingStyle());
                }
                mScriptGenerator.generateEffect(false);
                if (mScriptGenerator.getUpdatedScriptItemList().size() > 0) {
                    mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList().subList(0, mScriptGenerator.getUpdatedScriptItemList().size()-1));
                }
            }
            Log.d(LOGTAG, "[MBEAT] doFirstPartialEffectLoad--");
        }

    /**
     * Load counterpart of the middle-chunk effect step.
     */
    private void doPartialEffectLoad() {
            Log.d(LOGTAG, "[MBEAT] doPartialEffectLoad++");
            
            if (mZeroGeneratorState == STATE_RUN) {
                mScriptGenerator.generateEffect(false);
                if (mScriptGenerator.getUpdatedScriptItemList().size() > 0) {
                    mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList().subList(0, mScriptGenerator.getUpdatedScriptItemList().size()-1));
                }
            }
            Log.d(LOGTAG, "[MBEAT] doPartialEffectLoad--");
        }

    /**
     * Load counterpart of the last-chunk effect step, including the end-of-run block.
     */
    private void doLastPartialEffectLoad() {
        Log.d(LOGTAG, "[MBEAT] doLastPartialEffectLoad++");
        
        if (mZeroGeneratorState == STATE_RUN) {
            mScriptGenerator.generateEffect(true);
            mVideoEditor.addScriptItems(mScriptGenerator.getUpdatedScriptItemList());
            mZeroGeneratorListener.onLastPartialUpdate(
                    mScriptGenerator.getLastTransitionTimeStamp(), 
                    mScriptGenerator.getLastTransitionDuration());
        }
        synchronized (mZeroGeneratorStateLock) {
            if (mZeroGeneratorState == STATE_STOPPING) {
                mZeroGeneratorListener.onStop();
            }
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] doLastPartialEffectLoad--");
    }
    
    /**
     * Posts a bare code. Before initProcess or after releaseProcess there is no handler, so the
     * code is logged and lost rather than queued.
     */
    private void sendEmptyMessageToZeroHandler(int messageType) {
        if (mZeroHandler != null) {
            Log.d(LOGTAG, "[MBEAT][sendEmptyMessageToZeroHandler] Send message: " + messageType);
            mZeroHandler.sendEmptyMessage(messageType);
        } else {
            Log.d(LOGTAG, "[MBEAT][sendEmptyMessageToZeroHandler] mZeroHandler is null");
        }
    }

    /**
     * Bound to the looper of mZeroHandlerThread, so handleMessage runs there and reads fields that
     * other threads write.
     */
    private class ZeroHandler extends Handler {
        private ZeroHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOGTAG, "[MBEAT][ZeroHandler] msg.what = " + msg.what);
            Log.d(LOGTAG, "[MBEAT][ZeroHandler] mZeroGeneratorState = " +  ZeroGeneratorImpl.this.getStateString(mZeroGeneratorState));

            // Any exception from a playlist or effect step, or from the list access in the partial
            // cases, lands in the catch below. The catch stops the run and reports one error code.
            try {
                switch (msg.what) {
                case ZERO_GENERATOR_MESSAGE_GENERATE_FULL_PLAYLIST:
                    doFullPlayListGeneration();
                    doFullEffectGeneration(false);
                    break;
                case ZERO_GENERATOR_MESSAGE_GENERATE_PARTIAL_PLAYLIST:
                {
                    // Middle chunk of a generation: playlist step, effect step, progress report,
                    // then advance to the next transition list.
                    ArrayList<ScriptItem> CurScriptArray = null;
                    doPartialPlayListGeneration();
                    doPartialEffectGeneration();
                    // Read straight from mScriptGenerator. If onStart or an error has already
                    // dropped the generator, this throws and the catch reports
                    // ERROR_CODE_UNDEFINE.
                    CurScriptArray = mScriptGenerator.getProcessedTransitionScriptItemList();                    
                    if (CurScriptArray != null) {
                        // Timestamps are in microseconds, so dividing by 1000 gives ms. This reads
                        // the current list before setNextProcessedTransitionScriptItemList
                        // advances it. Reordering those two steps would report the next list
                        // instead. An empty list makes get(0) throw, which is reported as ERROR_CODE_UNDEFINE by
                        // the catch block.
                        long lastBeatTimeMs = CurScriptArray.get(0).getTimeStamp()/1000;
                        if (mZeroGeneratorListener != null){
                            mZeroGeneratorListener.onPartialUpdate(lastBeatTimeMs);
                        }
                    }                    
                    setNextProcessedTransitionScriptItemList();
                }
                    break;
                // First chunk of a generation. After the playlist and effect steps it reports
                // onReady, then advances to the next transition list. onReady is sent whenever a
                // listener exists, even when the steps did nothing because the state was not
                // STATE_RUN.
                case ZERO_GENERATOR_MESSAGE_GENERATE_FIRST_PARTIAL_PLAYLIST:
                    preparePartialPlayListGeneration();
                    doFirstPartialEffectGeneration();
                    if (mZeroGeneratorListener != null) {
                        if (mEnableVariableProjectDuration){
                            // The variable end time is 2500 per clip after the audio start, capped
                            // at the audio end. Starting from 1000, 6 clips give 16000, which is
                            // below an end of 20000. 10 clips give 26000, so the cap of 20000 is
                            // used.
                            if (mUserClipNumber*2500 + mAudioStartTimeMs<mAudioEndTimeMs){
                                mZeroGeneratorListener.onReady(
                                        mAudioStartTimeMs, 
                                        mAudioEndTimeMs,
                                        mUserClipNumber*2500+mAudioStartTimeMs); 
                            }else{
                                mZeroGeneratorListener.onReady(
                                        mAudioStartTimeMs, 
                                        mAudioEndTimeMs,
                                        mAudioEndTimeMs);                            
                            }
                        } else {
                            // Without variable duration the third value is 0.
                            mZeroGeneratorListener.onReady(mAudioStartTimeMs, mAudioEndTimeMs, 0);
                        }
                    }
                    // Advancing here means the next partial case reads the second transition list.
                    setNextProcessedTransitionScriptItemList(); 
                    break;
                // Final chunk. Its effect step ends the run in any state.
                case ZERO_GENERATOR_MESSAGE_GENERATE_LAST_PARTIAL_PLAYLIST:
                    doLastPartialPlayListGeneration();
                    doLastPartialEffectGeneration();
                    break;
                case ZERO_GENERATOR_MESSAGE_UPDATE_PROJECT_END_TIME:
                {
                    Log.d(LOGTAG, "[MBEAT] ZERO_GENERATOR_MESSAGE_UPDATE_PROJECT_END_TIME : mProjectEndTimeMs = " + mProjectEndTimeMs);
                    // Converts the stored milliseconds to microseconds, so 45000 ms becomes
                    // 45,000,000 µs. There is no state check: the value reaches the playlist
                    // generator whenever one exists.
                    updateProjectEndTime(mProjectEndTimeMs*1000);
                }
                break;
                // One-pass load. Its effect step uses the media length for the end time.
                case ZERO_GENERATOR_MESSAGE_LOAD_FULL_PLAYLIST:
                    doFullPlayListGenerationLoad();
                    doFullEffectGeneration(true);
                    break;
                case ZERO_GENERATOR_MESSAGE_LOAD_PARTIAL_PLAYLIST:
                {
                    // Middle chunk of a load, with the same report and advance as the generate
                    // case.
                    ArrayList<ScriptItem> CurScriptArray = null;
                    doPartialPlayListLoad();
                    doPartialEffectLoad();
                    CurScriptArray = mScriptGenerator.getProcessedTransitionScriptItemList();
                    if (CurScriptArray != null) {
                        long lastBeatTimeMs = CurScriptArray.get(0).getTimeStamp()/1000;
                        if (mZeroGeneratorListener != null){
                            mZeroGeneratorListener.onPartialUpdate(lastBeatTimeMs);
                        }
                    }
                    setNextProcessedTransitionScriptItemList();
                }
                    break;
                // First chunk of a load. With variable duration the end time is media length plus
                // audio start, with no cap; otherwise it is 0.
                case ZERO_GENERATOR_MESSAGE_LOAD_FIRST_PARTIAL_PLAYLIST:
                    preparePartialPlayListLoad();
                    doFirstPartialEffectLoad();
                    if (mZeroGeneratorListener != null) {
                        if (mEnableVariableProjectDuration){
                            mZeroGeneratorListener.onReady(mAudioStartTimeMs, mAudioEndTimeMs,
                                    mPlaylistGenerator.getMediaItemLength()+mAudioStartTimeMs);
                        } else {
                            mZeroGeneratorListener.onReady(mAudioStartTimeMs, mAudioEndTimeMs, 0);
                        }
                    }
                    setNextProcessedTransitionScriptItemList();
                    break;
                // Final chunk of a load.
                case ZERO_GENERATOR_MESSAGE_LOAD_LAST_PARTIAL_PLAYLIST:
                    doLastPartialPlayListLoad();
                    doLastPartialEffectLoad();
                    break;
                case ZERO_GENERATOR_MESSAGE_SCRIPT_ERROR:
                    // A script error ends the run at once: the generators are dropped and the
                    // state becomes STATE_STOP even if a stop was pending. onStop is not sent.
                    synchronized (mZeroGeneratorStateLock) {
                        terminateAllProcess();
                    }
                    if (mZeroGeneratorListener != null) {
                        mZeroGeneratorListener.onError(ERROR_CODE_BEAT_DETECTION);
                    }
                    break;
                // Unlisted codes are ignored.
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopAllProcess(); // Stop properly if exception
                // Full and last messages end the run in their effect step, and the exception
                // skipped that step. So the generators are dropped and the state is forced to STATE_STOP
                // here. Other messages keep whatever state stopAllProcess left.
                if (msg.what == ZERO_GENERATOR_MESSAGE_GENERATE_FULL_PLAYLIST
                        || msg.what == ZERO_GENERATOR_MESSAGE_LOAD_FULL_PLAYLIST
                        || msg.what == ZERO_GENERATOR_MESSAGE_GENERATE_LAST_PARTIAL_PLAYLIST
                        || msg.what == ZERO_GENERATOR_MESSAGE_LOAD_LAST_PARTIAL_PLAYLIST) {
                    terminateAllProcess();
                }
                // Error reporting needs a listener. Without one, the failure shows only in the
                // stack trace and the state.
                if (mZeroGeneratorListener != null) {
                    String exceptionMessage = e.getMessage();
                    if (exceptionMessage != null) {
                        // Exception messages map to ERROR_CODE_PREPARE_PLAYLIST_GENERATION through ERROR_CODE_PLAYLIST_LOAD, and anything else, including a
                        // null message, maps to ERROR_CODE_UNDEFINE. ERROR_CODE_BEAT_DETECTION comes only from the onError
                        // callback.
                        if (exceptionMessage.equals("EXCEPTION_PREPARE_PLAYLIST_GENERATION")) {
                            mZeroGeneratorListener.onError(ERROR_CODE_PREPARE_PLAYLIST_GENERATION);
                        } else if (exceptionMessage.equals("EXCEPTION_PLAYLIST_GENERATION")) {
                            mZeroGeneratorListener.onError(ERROR_CODE_PLAYLIST_GENERATION);
                        } else if (exceptionMessage.equals("EXCEPTION_PREPARE_PLAYLIST_LOAD")) {
                            mZeroGeneratorListener.onError(ERROR_CODE_PREPARE_PLAYLIST_LOAD);
                        } else if (exceptionMessage.equals("EXCEPTION_PLAYLIST_LOAD")) {
                            mZeroGeneratorListener.onError(ERROR_CODE_PLAYLIST_LOAD);
                        } else {
                            mZeroGeneratorListener.onError(ERROR_CODE_UNDEFINE);
                        }
                    } else {
                        mZeroGeneratorListener.onError(ERROR_CODE_UNDEFINE);
                    }
                }
            }
        }// handleMessage()
    }

    /**
     * Log helper only. Values outside the five states give STATE_NOT_SUPPORT.
     */
    private String getStateString(int iState) {
        String retString = null;

        switch (iState) {
        case STATE_UNKNOWN:
            retString = "STATE_UNKNOWN";
            break;
        case STATE_STARTING:
            retString = "STATE_STARTING";
            break;
        case STATE_RUN:
            retString = "STATE_RUN";
            break;
        case STATE_STOP:
            retString = "STATE_STOP";
            break;
        case STATE_STOPPING:
            retString = "STATE_STOPPING";
            break;
        default:
            retString = "STATE_NOT_SUPPORT";
            break;
        }

        return retString;
    }

    /**
     * Takes microseconds. It is ignored when no playlist generator exists.
     */
    private void updateProjectEndTime(long lProjectEndTimeUs) {
        if(mPlaylistGenerator != null){
            mPlaylistGenerator.updateProjectEndTime(lProjectEndTimeUs);
        }
    }

    /**
     * The script generator's stop notice only logs. The caller's onStop comes from stopAllProcess
     * or from the end-of-run block of the last or full effect step.
     */
    @Override
    public void onStop() {
        Log.d(LOGTAG, "[MBEAT] onStop++");
        Log.d(LOGTAG, "[MBEAT] onStop--");
    }

    /**
     * The field is stored before posting, and the handler reads it only when the message runs. Two
     * quick calls therefore both apply the latest value.
     */
    @Override
    public void onUpdateProjectEndTime(long lProjectEndTimeMs) {
        Log.d(LOGTAG, "[MBEAT] onUpdateProjectEndTime++");
        mProjectEndTimeMs = lProjectEndTimeMs;
        sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_UPDATE_PROJECT_END_TIME);
        Log.d(LOGTAG, "[MBEAT] onUpdateProjectEndTime--");
    }

    @Override
    public void onTransitionScriptUpdate() {
        Log.d(LOGTAG, "[MBEAT] onTransitionScriptUpdate++");
        if (mOption == 0) {
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_GENERATE_PARTIAL_PLAYLIST);
        } else if (mOption == 2) {
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_LOAD_PARTIAL_PLAYLIST);
        }
        Log.d(LOGTAG, "[MBEAT] onTransitionScriptUpdate--");
    }

    @Override
    public void onFirstTransitionScriptUpdate() {
        Log.d(LOGTAG, "[MBEAT] onFirstTransitionScriptUpdate++");
        if (mOption == 0) {
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_GENERATE_FIRST_PARTIAL_PLAYLIST);
        }else if (mOption == 2) {
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_LOAD_FIRST_PARTIAL_PLAYLIST);
        }
        Log.d(LOGTAG, "[MBEAT] onFirstTransitionScriptUpdate--");
    }

    @Override
    public void onLastTransitionScriptUpdate() {
        Log.d(LOGTAG, "[MBEAT] onLastTransitionScriptUpdate++");
        if(mOption == 0){
           sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_GENERATE_LAST_PARTIAL_PLAYLIST);
        } else if (mOption == 2) {
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_LOAD_LAST_PARTIAL_PLAYLIST);
        }
        Log.d(LOGTAG, "[MBEAT] onLastTransitionScriptUpdate--");
    }

    @Override
    public void onFullTransitionScriptUpdate(){
        Log.d(LOGTAG, "[MBEAT] onFullTransitionScriptUpdate++");
        
        if(mOption == 2){
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_LOAD_FULL_PLAYLIST);
        }else{
            sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_GENERATE_FULL_PLAYLIST);
        }
        Log.d(LOGTAG, "[MBEAT] onFullTransitionScriptUpdate--");
    }
        
    @Override
    public void onPlaylistUpdate() {
        Log.d(LOGTAG, "[MBEAT] onPlaylistUpdate++");
        sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_GENERATE_PARTIAL_EFFECT);
        Log.d(LOGTAG, "[MBEAT] onPlaylistUpdate--");
    }

    @Override
    public void onError() {
        Log.d(LOGTAG, "[MBEAT] onError++");
        sendEmptyMessageToZeroHandler(ZERO_GENERATOR_MESSAGE_SCRIPT_ERROR);
        Log.d(LOGTAG, "[MBEAT] onError--");
    }

    @Override
    public void onStart() {
        Log.d(LOGTAG, "[MBEAT] onStart++");
        if (mZeroGeneratorState == STATE_STARTING) {
            mZeroGeneratorState = STATE_RUN;
        } else {
            terminateAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] onStart--");
    }

    @Override
    public void initProcess(Context appContext, ZeroGeneratorListener listener) {
        Log.d(LOGTAG, "[MBEAT] initProcess++");
        synchronized (mZeroGeneratorStateLock) {
            if (bInit == false) {
                mContext = appContext;
                mZeroGeneratorListener = listener;
                
                if (mZeroHandlerThread != null) {
                    mZeroHandlerThread.quit();
                    mZeroHandlerThread = null;
                }
                if (mZeroHandler != null) {
                    mZeroHandler = null;
                }
                // getLooper waits until the started thread has its looper, so the handler can be
                // built right after start.
                mZeroHandlerThread = new HandlerThread("Zero-HandlerThread");
                mZeroHandlerThread.start();
                mZeroHandler = new ZeroHandler(mZeroHandlerThread.getLooper());
                
                bInit = true;
                // Init leaves STATE_STOP, so resetProcess and startProcess can follow.
                mZeroGeneratorState = STATE_STOP;
            }
        }
        Log.d(LOGTAG, "[MBEAT] initProcess--");
    }
    
    /**
     * Stores inputs for the next run. The clip count is computed and written to mUserClipNumber
     * before the state check, so it changes even when the call throws.
     */
    @Override
    public void resetProcess(HtcVideoEditorImpl videoEditor,
            String projectPath, 
            FeedItem bucket, 
            List<FeedItem> coverFeedItemList, 
            List<FeedItem> selectFeedItemList,
            List<FeedItem> playlistFeedItemList,
            int option, 
            int iMediaSampleType,
            int iPlaylistGenerateOption,
            String zeroTheme, 
            String audioPathName,
            int iusebeatdetection, 
            long userMusicStartTime,
            long userMusicEndTime,
            boolean audioMute,
            long volumePercentage, 
            boolean videoMute) throws Exception{
        Log.d(LOGTAG, "[MBEAT] resetProcess++");
        
        synchronized (mZeroGeneratorStateLock) {
            // Overrides the caller's videoMute argument.
            if (VideoCutSource.USE_VIDEO_FRAME) {
                videoMute = true;
            }
            Log.d(LOGTAG, "[MBEAT][resetProcess] mZeroGeneratorState = " + getStateString(mZeroGeneratorState));
            Log.d(LOGTAG, "[MBEAT][resetProcess] option = " + option);
            if (selectFeedItemList != null && bucket != null) {
                Log.d(LOGTAG, "[MBEAT][resetProcess] selectFeedItemList.size() = " + selectFeedItemList.size() + "; bucket size = " + bucket.getContentsArrayList().size());
            }
            // Items of data type 1 longer than MEDIUM_DURATION count as an extra clip
            int iDuplicateTime = 0;
            // A non-empty selection takes priority over the bucket. If the selection is empty or
            // null and the bucket is null, mUserClipNumber keeps its previous value before
            // iDuplicateTime is added.
            if(selectFeedItemList != null && selectFeedItemList.size()!=0){
                mUserClipNumber = selectFeedItemList.size();
                for (int i = 0; i < selectFeedItemList.size(); i++) {
                    if (selectFeedItemList.get(i).getDataType() == 1) {
                        if (selectFeedItemList.get(i).getDuration() > LONG_DURATION) {
                            iDuplicateTime++;
                        } else if (selectFeedItemList.get(i).getDuration() > MEDIUM_DURATION) {
                            iDuplicateTime++;
                        }
                    }
                }
            } else if(bucket != null){
                mUserClipNumber = bucket.getContentsArrayList().size();
                for (int i = 0; i < bucket.getContentsArrayList().size(); i++) {
                    if (bucket.getContentsArrayList().get(i).getDataType() == 1) {
                        if (bucket.getContentsArrayList().get(i).getDuration() > LONG_DURATION) {
                            iDuplicateTime++;
                        } else if (bucket.getContentsArrayList().get(i).getDuration() > MEDIUM_DURATION) {
                            iDuplicateTime++;
                        }
                    }
                    // Items that MediaSourceUtil.isZoeMedia accepts and that have data type 0 are
                    // not counted as clips.
                    if(MediaSourceUtil.isZoeMedia(bucket.getContentsArrayList().get(i))
                            && bucket.getContentsArrayList().get(i).getDataType() == 0){
                        mUserClipNumber -= 1;
                    }
                }
            }
            // Example: a bucket of 4 items, one of data type 1 with duration 12 and one Zoe item
            // of data type 0, gives 4 - 1 + 1 = 4.
            mUserClipNumber = mUserClipNumber + iDuplicateTime;
            Log.d(LOGTAG, "[MBEAT][resetProcess] mUserClipNumber = " + mUserClipNumber);
            
            // New inputs are accepted only in STATE_STOP. Otherwise nothing is stored and the call
            // throws.
            if (mZeroGeneratorState == STATE_STOP) {
                // The list references are stored as given, so later steps read whatever the
                // caller's lists hold at that time.
                mVideoEditor = videoEditor;
                mProjectPath = projectPath;
                mBucket = bucket;
                mCoverFeedItemList = coverFeedItemList;
                mSelectFeedItemList = selectFeedItemList;
                mPlaylistFeedItemList = playlistFeedItemList;
                
                mOption = option;
                mMediaSampleType = iMediaSampleType;
                mPlaylistOption = iPlaylistGenerateOption;
                mZeroTheme = zeroTheme;
                mAudioPathName = audioPathName;
                mBeatDetectionOption = iusebeatdetection;
                mUserMusicStartTimeMs = userMusicStartTime;
                mUserMusicEndTimeMs = userMusicEndTime;
                bUserMusicMute = audioMute;
                mVideoAudioVolumePercentage = volumePercentage;
                mVideoAudioMute = videoMute;
                
            } else {
                throw new Exception("ZeroGenerator state is not in STATE_STOP when resetProcess()!!");
            }
        }
        Log.d(LOGTAG, "[MBEAT] resetProcess--");
    }

    /**
     * Runs only from STATE_STOP. The state becomes STATE_STARTING before the generators are built,
     * so the onStart notice can move it to STATE_RUN. An unsupported mOption throws and leaves
     * STATE_STOP.
     */
    @Override
    public void startProcess() throws Exception {
        Log.d(LOGTAG, "[MBEAT] startProcess++");
        synchronized (mZeroGeneratorStateLock) {
            Log.d(LOGTAG, "[MBEAT][startProcess] mZeroGeneratorState = " + getStateString(mZeroGeneratorState));
            if (mZeroGeneratorState == STATE_STOP) {
                if ((mOption == 0) || (mOption == 1) ) {
                    mZeroGeneratorState = STATE_STARTING;
                    startAutoGenerationProcess();
                } else if (mOption == 2) {
                    mZeroGeneratorState = STATE_STARTING;
                    startLoadingProcess();
                } else {
                    throw new Exception("Non-supported ZeroGenerator option!!");
                }
            }
            else {
                throw new Exception("ZeroGenerator state is not in STATE_STOP when startProcess()!!");
            }
        }
        Log.d(LOGTAG, "[MBEAT] startProcess--");
    }

    @Override
    public void keepProcess() {
        Log.d(LOGTAG, "[MBEAT] keepProcess++");

        Log.d(LOGTAG, "[MBEAT] keepProcess--");
    }

    @Override
    public void seekProcess() {
        Log.d(LOGTAG, "[MBEAT] seekProcess++");

        Log.d(LOGTAG, "[MBEAT] seekProcess--");
    }

    @Override
    public void stopProcess() {
        Log.d(LOGTAG, "[MBEAT] stopProcess++");
        synchronized (mZeroGeneratorStateLock) {
            stopAllProcess();
        }
        Log.d(LOGTAG, "[MBEAT] stopProcess--");
    }

    @Override
    public void releaseProcess() throws Exception{
        Log.d(LOGTAG, "[MBEAT] releaseProcess++");
        synchronized (mZeroGeneratorStateLock) {
            // Release is allowed only from STATE_STOP. It returns to STATE_UNKNOWN and clears bInit, so a
            // later initProcess builds a fresh thread.
            if (mZeroGeneratorState == STATE_STOP) {
                mZeroGeneratorState = STATE_UNKNOWN;
                mContext = null;
                mZeroGeneratorListener = null;
                bInit = false;
                if (mZeroHandlerThread != null) {
                    mZeroHandlerThread.quit();
                    mZeroHandlerThread = null;
                }
                if (mZeroHandler != null) {
                    mZeroHandler = null;
                }
            } else {
                throw new Exception("ZeroGenerator state is not in STATE_STOP when releaseProcess()!!");
            }
        }
        Log.d(LOGTAG, "[MBEAT] releaseProcess--");
    }

    @Override
    synchronized public int getState() {
        return mZeroGeneratorState;
    }
}
