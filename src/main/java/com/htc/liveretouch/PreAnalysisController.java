/*
 * Runs a frame pre-analysis over a list of image files or one video with per-image offsets and
 * lengths, driving an Analyst session through SetFrames, FindStillPeriod,
 * ClusterNonoverlappingGroups and GetDefaultCandidates on the calling thread. Results are kept in
 * fields and, on request, also written to the default SharedPreferences; the getters read from
 * whichever store the last start chose. A string state guarded by syncKey tracks progress, and a
 * finish step does not overwrite failure. Other threads block in the wait methods, registering in
 * a counter and acquiring a semaphore that each stage releases once per waiter.
 */
package com.htc.liveretouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.liveretouch.timebreakin.IntervalRecorder;
import com.htc.studio.libanalyst.Analyst;
import com.htc.studio.libanalyst.FrameInfo;
import com.htc.studio.libanalyst.StudioErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class PreAnalysisController {
    /**
     * @brief To define what kind of data input is
     */
    public enum InputType {
        /**
         * Unknown is set by initialize() and kept when an empty file list is passed; ZoeMp4 comes
         * from the video overload and ZoePhotos or Burst from the first path of a file list.
         */
        Unknown,
        Burst,
        ZoeMp4,
        ZoePhotos
    }

    /**
     * One shared object serves every caller, so a new start resets the results that another caller
     * may still be reading through the getters.
     */
    public final static PreAnalysisController instance = new PreAnalysisController();

    /**
     * Holds -99 until the first engine is created, then the value returned by Initialize(); stop()
     * and every engine call pass it to identify the session.
     */
    private static int analysisSessionID = -99;

    /**
     * initialize() sets this to null, so after a start the engine and session are recreated inside
     * doPreAnalyzeDirectly; a direct doPreAnalyzeDirectly call without a start reuses an existing
     * engine.
     */
    private Analyst analysisEngine = new Analyst();
    /**
     * Built in initialize() with the no-argument Handler constructor, which binds to the Looper of
     * the calling thread and throws if that thread has none, so a start must run on a Looper
     * thread.
     */
    private Handler m_Handler;
    /**
     * Id of whichever thread last ran initialize(), that is, the thread that called a
     * startDirectly overload.
     */
    private long m_MainThreadId;

    /**
     * @brief File type of current analysis
     */
    private InputType m_FileType;

    /**
     * @brief Image file paths of current analysis
     */
    private List<String> m_Files;

    /**
     * @brief Information of valid file indices after finding still period
     */
    private List<Integer> m_ValidFiles;

    /**
     * @brief Group clustering labels
     */
    private List<Integer> m_GroupLabels;

    /**
     * @brief Must have indices
     */
    private List<Integer> m_MustHave;

    /**
     * @brief Default candidates
     */
    private List<Integer> m_DefaultCandidates;

    /**
     * @brief Store Zoe information including video path and offsets
     */
    private ZoePackage m_ZoePackage;

    /**
     * @brief Last error code, it may be null
     */
    private StudioErrorCode m_LastErrorCode;

    /**
     * @brief Android context
     */
    private Context m_Context;

    /**
     * @brief To decide saving results to memory or preference
     */
    private boolean m_SaveToPreference;

    /**
     * Both semaphores start with zero permits, so an acquire blocks until a release; a permit
     * released before the acquire is kept and consumed later, so a waiter cannot miss a wake-up.
     */
    private Semaphore m_SemaphoreFindStillPeriod = new Semaphore(0);
    private Semaphore m_SemaphoreClusterNonOverLapping = new Semaphore(0);
    /**
     * Number of threads registered in each wait method but not yet released; changed only under
     * syncKey and used as the permit count by the release methods.
     */
    private int m_CounterFindStillPeriod = 0;
    private int m_CounterClusterNonOverLapping = 0;

    /**
     * Starts as "initialize" so the wait methods return false at once before any analysis begins.
     */
    private String m_State = "initialize";
    private Object syncKey = new Object();  // lock for state, engine and waiting counters

    /**
     * Resets the state and the per-run fields before each start; the counters and semaphores are
     * left as they are, so threads already waiting stay registered, and m_ZoePackage is not
     * cleared here.
     */
    private void initialize() {
        Log.v(this.getClass().getSimpleName(), "initialize()");
        changeState("initialize");

        // Messages are dispatched on the Looper thread that created this Handler and forwarded to
        // handleMessageByMainThread.
        m_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(PreAnalysisController.class.getSimpleName(), "handleMessage() - " + msg.what + " - start");
                super.handleMessage(msg);
                handleMessageByMainThread(msg);
                Log.v(PreAnalysisController.class.getSimpleName(), "handleMessage() - " + msg.what + " - end");
            }
        };
        m_FileType = InputType.Unknown;
        m_Files = null;
        m_ValidFiles = null;
        m_GroupLabels = null;
        m_MustHave = null;
        m_DefaultCandidates = null;
        m_LastErrorCode = null;
        m_Context = null;
        m_SaveToPreference = false;

        synchronized (syncKey) {
            // Dropping the engine under the lock makes the next doPreAnalyzeDirectly call create a
            // new Analyst and obtain a new session id.
            analysisEngine = null;
        }

        m_MainThreadId = Thread.currentThread().getId();
    }

    /**
     * Message codes for handleMessageByMainThread; the still-period and cluster codes carry their
     * two result lists as an Object[2] in msg.obj.
     */
    static final int MSG_ANALYSIS_FINISHED = 102;

    // obj is Object[2]. obj[0] is m_ValidFiles. obj[1] is m_MustHave.
    static final int MSG_FIND_STILL_PERIOD_FINISHED = 103;

    // obj is Object[2]. obj[0] is m_GroupLabels. obj[1] is m_DefaultCandidates.
    static final int MSG_CLUSTER_NON_OVERLAPPING_FINISHED = 104;

    static final int MSG_ANALYSIS_CANCELED = 105;

    static final int MSG_FIND_STILL_PERIOD_FAILED = 106;

    /**
     * Maps each message code to a state change or to one of the result handlers; the two list
     * results are cast unchecked, so obj must hold lists of Integer in the documented order.
     * Unknown codes are ignored.
     */
    private void handleMessageByMainThread(Message msg) {
        switch (msg.what) {
            case MSG_ANALYSIS_FINISHED:
                // A failure recorded earlier stays in place; a finish message only moves a
                // non-failed run to analysis_finished.
                if (!checkState("analysis_failed")) {
                    changeState("analysis_finished");
                }
                break;

            case MSG_FIND_STILL_PERIOD_FINISHED:
                Object[] resultFromFindStill = (Object[]) msg.obj;
                onFindStillPeriodFinished((List<Integer>) resultFromFindStill[0], (List<Integer>) resultFromFindStill[1]);
                break;

            case MSG_CLUSTER_NON_OVERLAPPING_FINISHED:
                Object[] resultFromCLuster = (Object[]) msg.obj;
                onClusterNonOverlappingFinished((List<Integer>) resultFromCLuster[0], (List<Integer>) resultFromCLuster[1]);
                break;

            case MSG_ANALYSIS_CANCELED:
                Log.w(PreAnalysisController.class.getSimpleName(), "MSG_ANALYSIS_CANCELED - analysis canceled");
                changeState("analysis_failed");
                break;

            case MSG_FIND_STILL_PERIOD_FAILED:
                Log.e(PreAnalysisController.class.getSimpleName(), "Fail to find still period");
                changeState("analysis_failed");
                break;
        }
    }

    /**
     * The write happens under syncKey so the checks in checkState and the wait methods see it
     * consistently; the log line reads the old value before the lock is taken.
     */
    private void changeState(String state) {
        Log.w(PreAnalysisController.class.getSimpleName(), "ChangeState() - from " + m_State + " to " + state);

        synchronized (syncKey){
            m_State = state;
        }
    }

    /**
     * Returns true only when the current state equals the given string exactly; the comparison
     * runs under syncKey.
     */
    private boolean checkState(String state){
        Log.w(PreAnalysisController.class.getSimpleName(), "CheckSate() - check current state is " + state + " or not");

        boolean bRet = false;
        synchronized (syncKey){
            if(m_State.equals(state)){
                Log.w(PreAnalysisController.class.getSimpleName(), "Current state is " + state);
                bRet = true;
            }else {
                Log.w(PreAnalysisController.class.getSimpleName(), "Current state is not " + state);
            }
        }

        return bRet;
    }

    /**
     * @brief Store output of still period detection
     */
    private void onFindStillPeriodFinished(List<Integer> validFiles, List<Integer> mustHave) {
        // Stores the still-period indices and the must-have positions within them, marks failure
        // on null or empty lists or a failed preference write, and on every path ends by waking
        // the still-period waiters.
        Log.v(PreAnalysisController.class.getSimpleName(), "onFindStillPeriodFinished() - start");
        m_ValidFiles = validFiles;
        m_MustHave = mustHave;

        // With a null list no preference is written and the method goes straight to waking the
        // waiters with the state set to analysis_failed.
        if (m_ValidFiles == null || m_MustHave == null) {
            Log.e(PreAnalysisController.class.getSimpleName(), "m_ValidFiles or m_MustHave is null");
            changeState("analysis_failed");
        } else {
            Log.v(PreAnalysisController.class.getSimpleName(), "m_ValidFiles size=" + m_ValidFiles.size()
                    + " m_MustHave exist size=" + mustHave.size());

            // Empty lists mark failure but do not stop the preference write below. Example:
            // stillPeriod [3, 4, 5] with must-have input 9 gives an empty must-have list, so the
            // run fails.
            if (m_ValidFiles.size() <= 0 || m_MustHave.size() <= 0) {
                Log.e(PreAnalysisController.class.getSimpleName(), "m_ValidFiles or m_MustHave is invalid");
                changeState("analysis_failed");
            }

            // The && makes the second save run only if the first one succeeded, so a failed first
            // write leaves pref_must_have untouched.
            if (m_SaveToPreference) {
                boolean isSuccess = true;

                // Save preference
                try {
                    // A null m_Context or any exception from the writes is caught below and
                    // treated the same as a false return.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
                    isSuccess = CommonUtility.saveListToPref(pref, "pref_valid_files", m_ValidFiles);
                    isSuccess = isSuccess && CommonUtility.saveListToPref(pref, "pref_must_have", m_MustHave);

                } catch (Exception e) {
                    Log.e(PreAnalysisController.class.getSimpleName(), "onFindStillPeriodFinished() - error occurs while saving preferences");
                    e.printStackTrace();
                    isSuccess = false;

                } finally {
                    // The finally block runs after the catch, so both a false return and an
                    // exception end in analysis_failed.
                    if (!isSuccess) {
                        changeState("analysis_failed");
                    }
                }
            }
        }

        // Waking happens after every state change above, so a released waiter's
        // checkState("analysis_failed") sees this stage's outcome.
        releaseAllFindStillPeriodWaitingClients();

        Log.v(PreAnalysisController.class.getSimpleName(), "onFindStillPeriodFinished() - end");
    }

    /**
     * @brief Store output of ClusterNonoverlappingGroups()
     */
    private void onClusterNonOverlappingFinished(List<Integer> groupLabels, List<Integer> defaultCandidates) {
        // Stores the group labels and default candidates, marks failure on empty lists or a failed
        // preference write, and ends by waking the cluster waiters on every path.
        Log.v(PreAnalysisController.class.getSimpleName(), "onClusterNonOverlappingFinished() - start");
        m_GroupLabels = groupLabels;
        m_DefaultCandidates = defaultCandidates;

        // The guard tests the still-period results; when either of those is null nothing is
        // checked or saved here, but the waiters are still released below.
        if (m_ValidFiles == null || m_MustHave == null) {
            // Still period results are missing, nothing to store
        } else {
            Log.v(PreAnalysisController.class.getSimpleName(), "m_GroupLabels size=" + m_GroupLabels.size()
                    + " m_DefaultCandidates exist size=" + m_DefaultCandidates.size());

            // An empty label or candidate list marks the run failed; onAnalysisFinished then keeps
            // that failure instead of reporting completion.
            if (m_GroupLabels.size() <= 0 || m_DefaultCandidates.size() <= 0) {
                Log.e(PreAnalysisController.class.getSimpleName(), "m_GroupLabels or m_DefaultCandidates is invalid");
                changeState("analysis_failed");
            }

            if (m_SaveToPreference) {
                boolean isSuccess = true;

                // Save preference
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
                    // Group labels and default candidates go under their own keys, which the
                    // matching getters read back in preference mode.
                    isSuccess = CommonUtility.saveListToPref(pref, "pref_group_labels", m_GroupLabels);
                    isSuccess = isSuccess && CommonUtility.saveListToPref(pref, "pref_default_candidates", m_DefaultCandidates);

                } catch (Exception e) {
                    Log.e(PreAnalysisController.class.getSimpleName(), "onClusterNonOverlappingFinished() - error occurs while saving preferences");
                    e.printStackTrace();
                    isSuccess = false;

                } finally {
                    if (!isSuccess) {
                        changeState("analysis_failed");
                    }
                }
            }
        }

        // Released after the state is settled so cluster waiters observe whether the run failed.
        releaseAllClusterNonOverlappingWaitingClients();

        Log.v(PreAnalysisController.class.getSimpleName(), "onClusterNonOverlappingFinished() - end");
    }

    /**
     * Final step of a successful pipeline; moves the state to analysis_finished unless an earlier
     * stage already recorded failure.
     */
    private void onAnalysisFinished() {
        Log.v(PreAnalysisController.class.getSimpleName(), "onAnalysisFinished() - start");

        // If analysis failed before, it should keep last state
        if (!checkState("analysis_failed")) {
            changeState("analysis_finished");
        }
        Log.v(PreAnalysisController.class.getSimpleName(), "onAnalysisFinished() - end");
    }

    /**
     * @brief Start pre-analysis with burst images. The results will be retrieved by getValidFiles(), getMustHave(),
     * getGroupLabels and getDefaultCandidates().
     *
     * @param files input burts images
     * @param mustHave index of must have
     */
    public void startDirectly(List<String> files, int mustHave) {
        // Passes a null context and false, so results stay in memory and the getters return the
        // fields.
        startDirectly(files, mustHave, null, false);
    }
    /**
     * @brief Start pre-analysis with a Zoe video. The results will be retrieved by getValidFiles(), getMustHave(),
     * getGroupLabels and getDefaultCandidates().
     *
     * @param videoPath video path
     * @param mustHave index of must have
     */
    public void startDirectly(String videoPath, int mustHave) {
        // Same as the list form: memory-only results with no context.
        startDirectly(videoPath, mustHave, null, false);
    }

    /**
     * @brief Start pre-analysis with burst images. And save results to memory or preference it will depend
     * on if "context" parameter was sent.
     *
     * @param files input burst images
     * @param mustHave index of must have
     * @param context android context
     * @param saveToPreferences  save results to sharedPreferences or not
     */
    public void startDirectly(List<String> files, int mustHave, Context context, boolean saveToPreferences) {
        // initialize() runs first, discarding results of any previous run before the new inputs
        // are stored; a null list throws at the size check.
        Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - sources are images");
        initialize();

        m_Files = files;
        if (m_Files.size() > 0) {
            // Only the first path decides the type. Example: ["a_ZOE_1.jpg", "b.jpg"] is treated
            // as ZoePhotos, ["b.jpg", "a_ZOE_1.jpg"] as Burst.
            if (m_Files.get(0).contains("_ZOE")) {
                m_FileType = InputType.ZoePhotos;
                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - type: Zoe");
            } else {
                m_FileType = InputType.Burst;
                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - type: Burst");
            }
            m_Context = context;
            m_SaveToPreference = saveToPreferences;

            // Inputs are written before the analysis so getFiles() in preference mode can read
            // them; a failed write marks failure, wakes both waiter groups and returns without
            // analysing.
            if (saveToPreferences) {
                // Start saving input files to SharedPreferences
                SharedPreferences pref = null;

                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving files to preferences");
                pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
                if (!CommonUtility.saveListToPref(pref, "pref_input_files", m_Files)) {
                    Log.e(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving preferences failed, skip the process");
                    changeState("analysis_failed");
                    releaseAllFindStillPeriodWaitingClients();
                    releaseAllClusterNonOverlappingWaitingClients();
                    return;
                }

                // Start saving file type to SharedPreferences
                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving file type to preferences");
                // The enum constant name is stored as a string, for example "Burst", and is
                // removed again by clearData().
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("pref_input_type", m_FileType.toString());
                editor.apply();
            }

            // Runs the whole pipeline synchronously; this call returns only after the analysis has
            // finished or failed.
            doPreAnalyzeDirectly(files, mustHave);
        } else {
            // With no files nothing runs and the state stays "initialize", so the wait methods
            // return false immediately.
            m_FileType = InputType.Unknown;
            Log.e(PreAnalysisController.class.getSimpleName(), "startDirectly() - no files received, skip the process");
        }
    }

    /**
     * @brief Start pre-analysis with a Zoe video. And save results to memory or preference it will depend
     * on if "context" parameter was sent.
     *
     * @param videoPath video path
     * @param mustHave index of must have
     * @param context  android context
     * @param saveToPreferences  save results to sharedPreferences or not
     */
    public void startDirectly(String videoPath, int mustHave, Context context, boolean saveToPreferences) {
        // Video variant: the type is fixed to ZoeMp4 and the frames come from one video file plus
        // image offsets and lengths held in a ZoePackage.
        Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - source is video");
        initialize();

        m_FileType = InputType.ZoeMp4;
        // A null videoPath on the built package marks it incomplete; that case fails at once and
        // wakes both waiter groups without starting the engine.
        m_ZoePackage = new ZoePackage(videoPath);
        m_Context = context;
        m_SaveToPreference = saveToPreferences;

        if (m_ZoePackage.videoPath == null) {
            Log.e(PreAnalysisController.class.getSimpleName(), "startDirectly() - information in single Zoe is incomplete");
            changeState("analysis_failed");
            releaseAllFindStillPeriodWaitingClients();
            releaseAllClusterNonOverlappingWaitingClients();
        } else {
            List<String> file = new ArrayList<>();
            // The full video path is stored as a one-element list under the same key as burst
            // inputs; getZoePackage() later accepts exactly one entry there.
            file.add(m_ZoePackage.videoPath.getFullPath());

            if (saveToPreferences) {
                boolean isSaveSuccess = true;

                // save video path and offsets to preference
                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving video path to preferences");

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
                // Each later save is skipped once one fails; offsets and lengths are stored so
                // getZoePackage() can rebuild the package from preferences.
                isSaveSuccess = CommonUtility.saveListToPref(pref, "pref_input_files", file);
                isSaveSuccess = isSaveSuccess && CommonUtility.saveListToPref(pref, "pref_image_offsets", m_ZoePackage.offsets);
                isSaveSuccess = isSaveSuccess && CommonUtility.saveListToPref(pref, "pref_image_lengths", m_ZoePackage.lengths);

                Log.v(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving file type to preferences");
                // Start saving file type to SharedPreferences
                SharedPreferences.Editor editor = pref.edit();
                // The input type is written even when a list save failed, before the failure check
                // below.
                editor.putString("pref_input_type", m_FileType.toString());
                editor.apply();

                if (!isSaveSuccess) {
                    Log.e(PreAnalysisController.class.getSimpleName(), "startDirectly() - saving preferences failed, skip the process");
                    changeState("analysis_failed");
                    releaseAllFindStillPeriodWaitingClients();
                    releaseAllClusterNonOverlappingWaitingClients();
                    return;
                }
            }

            // Runs synchronously with the stored package, so getZoePackage() in memory mode
            // returns the same object that was analysed.
            doPreAnalyzeDirectly(m_ZoePackage, mustHave);
        }
    }

    /**
     * @brief Stop current pre-analysis
     */
    public void stop() {
        // Has no effect once the run has finished or failed; otherwise asks the engine to cancel
        // the session, and a stage that then reports CANCELED is turned into analysis_failed by
        // doPreAnalyzeDirectly.
        Log.w(PreAnalysisController.class.getSimpleName(), "Try to cancel pre-analysis");

        if (m_State.equals("analysis_finished")) {
            Log.w(PreAnalysisController.class.getSimpleName(), "stop() - analysis was finished, skip stop operation");

        } else if (m_State.equals("analysis_failed")) {
            Log.w(PreAnalysisController.class.getSimpleName(), "stop() - analysis was falled, skip stop operation");

        } else if (analysisEngine != null) {
            synchronized (syncKey){
                analysisEngine.Cancel(analysisSessionID);
            }

        } else {
            Log.w(PreAnalysisController.class.getSimpleName(), "stop() - analysisEngine is null");
        }
    }

    /**
     * @param files input burst images
     * @param mustHave index of must have photo
     * @brief an API to perform pre-analysis.
     * The user needs to call this function first, followed by getGroupLabels() and getDefaultCandidates() to obtain the results
     */
    public void doPreAnalyzeDirectly(final List<String> files, int mustHave) {
        // Setting a running state first makes the wait methods block instead of returning false as
        // they do for "initialize".
        changeState("set_frames");
        IntervalRecorder.PreAnalysis.Start();

        Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - start");

        // After initialize() the engine is null, so each start gets a fresh Analyst and a new
        // session id stored in the static field.
        if (analysisEngine == null) {
            synchronized (syncKey) { // To initialize analysis engine one by one
                analysisEngine = new Analyst();
                analysisSessionID = analysisEngine.Initialize();
            }
        }

        boolean isSetFramesSuccess = true;
        try {
            // Both a false return and an exception lead to the failure path below.
            isSetFramesSuccess = analysisEngine.SetFrames(analysisSessionID, files);
        } catch (Exception e) {
            isSetFramesSuccess = false;
            e.printStackTrace();
        }

        if (!isSetFramesSuccess) { // analysisEngine.SetFrames() failed
            Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - analyst.SetFrames failed!");

            // The session is finished before failure is signalled, and m_LastErrorCode is set
            // because SetFrames returns no code of its own.
            analysisEngine.Finish(analysisSessionID);
            changeState("analysis_failed");
            m_LastErrorCode = StudioErrorCode.UNDEFINED_ERROR;

            releaseAllFindStillPeriodWaitingClients();
            releaseAllClusterNonOverlappingWaitingClients();

        } else {
            changeState("find_still_period");

            // The engine takes a list of must-have input indices; here it always holds the single
            // index passed in.
            List<Integer> mustHaveList = new ArrayList<>();
            mustHaveList.add(mustHave);

            List<Integer> stillPeriod;
            try {
                // Start still period detection
                FrameInfo stillPeriodInfo = analysisEngine.FindStillPeriod(analysisSessionID, mustHaveList);
                stillPeriod = stillPeriodInfo.frames;
                Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - current error code = " + stillPeriodInfo.error);
                m_LastErrorCode = stillPeriodInfo.error;

                // Only these four codes abort; any other code continues to clustering. A null code
                // makes the enum switch throw, which the Throwable catch turns into a failure.
                switch (stillPeriodInfo.error) {
                    case CANCELED:
                        Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Canceled pre-analysis during FindStillPeriod");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case NOT_CONTAIN_MUST_HAVE:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Not contain mustHave in still period");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case NOT_ENOUGH_FRAMES_IN_STILL_PERIOD:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Not enough frames in still period");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case UNDEFINED_ERROR:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Undefined error occurred during FindStillPeriod");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                }

            } catch (Throwable e) {
                Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - analyst.FindStillPeriod failed!");
                e.printStackTrace();
                analysisEngine.Finish(analysisSessionID);
                changeState("analysis_failed");
                m_LastErrorCode = StudioErrorCode.UNDEFINED_ERROR;

                releaseAllFindStillPeriodWaitingClients();
                releaseAllClusterNonOverlappingWaitingClients();
                return;
            }

            /* Find must have in still period */
            List<String> filesInStillPeriod = new ArrayList<>();
            List<Integer> mustHaveInStillPeriod = new ArrayList<>();
            // Records the position i inside the still period of each frame whose input index is
            // the must-have. Example: stillPeriod [2, 3, 4, 5] with must-have 4 gives
            // mustHaveInStillPeriod [2].
            for (int i = 0; i < stillPeriod.size(); i++) {
                int idx = stillPeriod.get(i);
                filesInStillPeriod.add(files.get(idx));

                Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - stillPeriod[" + i + "] = input[" + idx + "] = " + filesInStillPeriod.get(filesInStillPeriod.size() - 1));

                if (mustHaveList == null || mustHaveList.size() <= 0) continue;

                for (int j = 0; j < mustHaveList.size(); j++) {
                    // get(j) returns an Integer and idx is an int, so the Integer is unboxed and
                    // the values compare numerically.
                    if (mustHaveList.get(j) == idx) {
                        mustHaveInStillPeriod.add(i);
                        Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - stillPeriod[" + i + "] = mustHaveList["+ j + "] = input[" + idx + "] is mustHave");
                        break;
                    }
                }
            }
            // Stores the results, may mark failure for empty lists, and releases the still-period
            // waiters before clustering starts.
            onFindStillPeriodFinished(stillPeriod, mustHaveInStillPeriod);

            // On failure only the cluster waiters still need waking, because
            // onFindStillPeriodFinished has already released the still-period waiters.
            if (checkState("analysis_failed")) {
                // Do nothing because onFindStillPeriodFinished() had been called, just clean up engine

                analysisEngine.Finish(analysisSessionID);

                releaseAllClusterNonOverlappingWaitingClients();

            } else {
                // Start clustering
                changeState("cluster_nonoverlapping");
                // Clustering is given the original must-have input index list, not the positions
                // computed within the still period.
                FrameInfo clusterInfo = analysisEngine.ClusterNonoverlappingGroups(analysisSessionID, mustHaveList);
                List<Integer> labels = clusterInfo.clusteredResult;

                // Only CANCELED is handled here; other error codes from clustering continue to
                // GetDefaultCandidates.
                if (clusterInfo.error.equals(StudioErrorCode.CANCELED)) {
                    Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Canceled pre-analysis during ClusterNonoverlappingGroups");
                    analysisEngine.Finish(analysisSessionID);
                    changeState("analysis_failed");

                    releaseAllClusterNonOverlappingWaitingClients();
                    // onClusterNonOverlappingFinished will NOT be called

                } else {
                    // Default candidates are chosen from the cluster labels and the must-have
                    // input indices in the same session.
                    List<Integer> defaultCandidates = analysisEngine.GetDefaultCandidates(analysisSessionID, labels, mustHaveList);

                    // Print out default candidates
                    for (int i = 0; i < defaultCandidates.size(); i++) {
                        Log.d(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - defaultCandidates[" + i + "] = " + defaultCandidates.get(i));
                    }

                    // Handle labels and defaultCandidates
                    onClusterNonOverlappingFinished(labels, defaultCandidates);

                    // Finish analysis engine and clear data
                    analysisEngine.Finish(analysisSessionID);

                    // Called after the session is finished; the state becomes analysis_finished
                    // unless onClusterNonOverlappingFinished marked failure.
                    onAnalysisFinished();

                    Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - pre-analysis complete");

                    // End is reached only on this path, so failed or cancelled runs record a Start
                    // without an End.
                    IntervalRecorder.PreAnalysis.End();
                }
            }
        }
    }

    /**
     * @param zoePackage Zoe video package with image offsets and lengths
     * @param mustHave index of must have photo
     * @brief an API to perform pre-analysis with video file.
     * The user needs to call this function first, followed by getGroupLabels() and getDefaultCandidates() to obtain the results
     */
    public void doPreAnalyzeDirectly(ZoePackage zoePackage, int mustHave) {
        // Same pipeline as the list version, but frames come from one video via offsets and
        // lengths, and no per-file list is built.
        changeState("set_frames");
        IntervalRecorder.PreAnalysis.Start();

        Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - start");
        if (analysisEngine == null) {
            synchronized (syncKey) { // To initialize analysis engine one by one
                analysisEngine = new Analyst();
                analysisSessionID = analysisEngine.Initialize();
            }
        }

        boolean isSetFramesSuccess = true;
        try {
            // A null videoPath makes getFullPath throw inside the try, which the catch turns into
            // the SetFrames failure path.
            isSetFramesSuccess = analysisEngine.SetFrames(analysisSessionID, zoePackage.videoPath.getFullPath(), zoePackage.offsets, zoePackage.lengths);
        } catch (Exception e) {
            isSetFramesSuccess = false;
            e.printStackTrace();
        }

        if (!isSetFramesSuccess) { // analysisEngine.SetFrames() failed
            Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - analyst.SetFrames failed!");

            // Finish analysis engine and clear data
            analysisEngine.Finish(analysisSessionID);
            changeState("analysis_failed");
            m_LastErrorCode = StudioErrorCode.UNDEFINED_ERROR;

            releaseAllFindStillPeriodWaitingClients();
            releaseAllClusterNonOverlappingWaitingClients();

        } else {
            changeState("find_still_period");

            List<Integer> mustHaveList = new ArrayList<>();
            mustHaveList.add(mustHave);

            List<Integer> stillPeriod;
            try {
                // Start still period detection
                FrameInfo stillPeriodInfo = analysisEngine.FindStillPeriod(analysisSessionID, mustHaveList);
                stillPeriod = stillPeriodInfo.frames;
                Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - current error code = " + stillPeriodInfo.error);
                m_LastErrorCode = stillPeriodInfo.error;

                // Same four aborting codes as the list version; any other code proceeds, and a
                // null code throws into the catch below.
                switch (stillPeriodInfo.error) {
                    case CANCELED:
                        Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Canceled pre-analysis during FindStillPeriod");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case NOT_CONTAIN_MUST_HAVE:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Not contain mustHave in still period");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case NOT_ENOUGH_FRAMES_IN_STILL_PERIOD:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Not enough frames in still period");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                    case UNDEFINED_ERROR:
                        Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Undefined error occurred during FindStillPeriod");
                        analysisEngine.Finish(analysisSessionID);
                        changeState("analysis_failed");

                        releaseAllFindStillPeriodWaitingClients();
                        releaseAllClusterNonOverlappingWaitingClients();
                        return;
                }

            } catch (Throwable e) {
                Log.e(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - analyst.FindStillPeriod failed!");
                e.printStackTrace();
                analysisEngine.Finish(analysisSessionID);
                changeState("analysis_failed");
                m_LastErrorCode = StudioErrorCode.UNDEFINED_ERROR;

                releaseAllFindStillPeriodWaitingClients();
                releaseAllClusterNonOverlappingWaitingClients();
                return;
            }

            /* Find must have in still period */
            List<Integer> mustHaveInStillPeriod = new ArrayList<>();
            // Finds positions in the still period whose input index matches the must-have, as in
            // the list version; no file names are collected here.
            for (int i = 0; i < stillPeriod.size(); i++) {
                int idx = stillPeriod.get(i);

                if (mustHaveList == null || mustHaveList.size() <= 0) continue;

                for (int j = 0; j < mustHaveList.size(); j++) {
                    if (mustHaveList.get(j) == idx) {
                        mustHaveInStillPeriod.add(i);
                        Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - stillPeriod[" + i + "] = mustHaveList["+ j + "] = input[" + idx + "] is mustHave");
                        break;
                    }
                }
            }
            // Stores the results and releases still-period waiters; an empty must-have list marks
            // the run failed and skips clustering.
            onFindStillPeriodFinished(stillPeriod, mustHaveInStillPeriod);

            // On failure only the cluster waiters remain to be released.
            if (checkState("analysis_failed")) {
                // Do nothing because onFindStillPeriodFinished() had been called, just clean up engine
                analysisEngine.Finish(analysisSessionID);

                releaseAllClusterNonOverlappingWaitingClients();

            } else {
                // Start clustering
                changeState("cluster_nonoverlapping");
                FrameInfo clusterInfo = analysisEngine.ClusterNonoverlappingGroups(analysisSessionID, mustHaveList);
                List<Integer> labels = clusterInfo.clusteredResult;

                // Only cancellation stops here; after it onClusterNonOverlappingFinished is not
                // called, so the cluster results keep their values from initialize().
                if (clusterInfo.error.equals(StudioErrorCode.CANCELED)) {
                    Log.w(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - Canceled pre-analysis during ClusterNonoverlappingGroups");
                    analysisEngine.Finish(analysisSessionID);
                    changeState("analysis_failed");

                    releaseAllClusterNonOverlappingWaitingClients();
                    // onClusterNonOverlappingFinished will NOT be called

                } else {
                    // Default candidates come from the cluster labels and the must-have input
                    // indices.
                    List<Integer> defaultCandidates = analysisEngine.GetDefaultCandidates(analysisSessionID, labels, mustHaveList);

                    // Print out default candidates
                    for (int i = 0; i < defaultCandidates.size(); i++) {
                        Log.d(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - defaultCandidates[" + i + "] = " + defaultCandidates.get(i));
                    }

                    // Handle labels and defaultCandidates
                    onClusterNonOverlappingFinished(labels, defaultCandidates);

                    // Finish analysis engine and clear data
                    analysisEngine.Finish(analysisSessionID);

                    // Completes the run unless a preceding step already marked failure.
                    onAnalysisFinished();

                    Log.v(PreAnalysisController.class.getSimpleName(), "doPreAnalyzeDirectly() - pre-analysis complete");

                    IntervalRecorder.PreAnalysis.End();
                }
            }
        }
    }

    /**
     * @return files
     * @brief APIs to get some required information
     */
    public List<String> getFiles() {
        // Preference mode reads the stored list, which needs the context given to the start;
        // memory mode returns the list object passed to the start.
        if (m_SaveToPreference) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            return CommonUtility.loadListFromPref(pref, "pref_input_files");

        } else {
            return m_Files;
        }
    }

    /**
     * Indices into the input file list for the frames in the still period.
     */
    public List<Integer> getValidFiles() {
        if (m_SaveToPreference) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            return CommonUtility.loadListFromPref(pref, "pref_valid_files");

        } else {
            return m_ValidFiles;
        }
    }

    public List<Integer> getGroupLabels() {
        if (m_SaveToPreference) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            return CommonUtility.loadListFromPref(pref, "pref_group_labels");

        } else {
            return m_GroupLabels;
        }
    }

    /**
     * Positions within the still-period list, not input indices. Example: valid files [2, 3, 4, 5]
     * with must-have input 4 gives [2].
     */
    public List<Integer> getMustHave() {
        if (m_SaveToPreference) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            return CommonUtility.loadListFromPref(pref, "pref_must_have");

        } else {
            return m_MustHave;
        }
    }

    public List<Integer> getDefaultCandidates() {
        if (m_SaveToPreference) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            return CommonUtility.loadListFromPref(pref, "pref_default_candidates");

        } else {
            return m_DefaultCandidates;
        }
    }

    /**
     * Null until SetFrames fails or FindStillPeriod returns; after a full run it holds the code
     * from FindStillPeriod, since clustering's code is not stored.
     */
    public StudioErrorCode getErrorCode() {
        return m_LastErrorCode;
    }

    /**
     * Preference mode rebuilds the package from stored keys and returns null when they are
     * incomplete or inconsistent; memory mode returns the stored package, which initialize() does
     * not clear.
     */
    public ZoePackage getZoePackage() {
        ZoePackage zoePackage = null;

        if (m_SaveToPreference) {
            // Extract Zoe information
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
            List<String> file = CommonUtility.loadListFromPref(pref, "pref_input_files");
            List<Long> offsets = CommonUtility.loadListFromPref(pref, "pref_image_offsets");
            List<Integer> lengths = CommonUtility.loadListFromPref(pref, "pref_image_lengths");

            // Exactly one stored path is required; a burst run stores several paths and no
            // offsets, so it yields null here.
            if (file == null || file.size() != 1 || offsets == null || lengths == null) {
                // Incomplete Zoe information in preferences
            } else {
                // The count is taken from the offsets list, and checkSizeInfo decides whether the
                // rebuilt package is kept.
                zoePackage = new ZoePackage(file.get(0), offsets, lengths, offsets.size());
                if (!zoePackage.checkSizeInfo()) {
                    zoePackage = null;
                }
            }

        } else {
            zoePackage = m_ZoePackage;
        }

        return zoePackage;
    }
    /**
     * @return always true
     * @brief APIs to clear result information
     */
    public boolean clearData() {
        // Clears the lists in place, so lists returned earlier by the getters empty too, including
        // the caller's own list passed to the list start; preference keys are removed whenever a
        // context was set, and the state is left unchanged.
        Log.v(PreAnalysisController.class.getSimpleName(), "clearData() - start");
        synchronized (syncKey) {
            Log.v(PreAnalysisController.class.getSimpleName(), "clearData() - clear data from memory");

            // Clear data from memory
            if (m_Files != null) {
                m_Files.clear();
            }
            if (m_ValidFiles != null) {
                m_ValidFiles.clear();
            }
            if (m_GroupLabels != null) {
                m_GroupLabels.clear();
            }
            if (m_MustHave != null) {
                m_MustHave.clear();
            }
            if (m_DefaultCandidates != null) {
                m_DefaultCandidates.clear();
            }

            // Clear data from sharedPreferences
            if (m_Context != null) {
                Log.v(PreAnalysisController.class.getSimpleName(), "clearData() - clear data from sharedPreferences");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);

                // Remove file type
                if (pref.contains("pref_input_type")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove("pref_input_type");
                    editor.apply();
                }

                CommonUtility.removeListFromPref(pref, "pref_input_files");
                CommonUtility.removeListFromPref(pref, "pref_valid_files");
                CommonUtility.removeListFromPref(pref, "pref_must_have");
                CommonUtility.removeListFromPref(pref, "pref_group_labels");
                CommonUtility.removeListFromPref(pref, "pref_default_candidates");
                CommonUtility.removeListFromPref(pref, "pref_image_offsets");
                CommonUtility.removeListFromPref(pref, "pref_image_lengths");
            }
        }
        Log.v(PreAnalysisController.class.getSimpleName(), "clearData() - end");
        return true;
    }

    /**
     * @brief API to let user to check if analysis complete when it was performed by asynchronous way
     * @return is analysis well done
     */
    public boolean waitFindStillPeriodToComplete() {
        // Returns at once for a finished, clustering, failed or never-started state; in any other
        // state the caller registers and blocks until the still-period stage ends or fails.
        boolean isAnalysisPassed = false;

        Log.w(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - start");

        synchronized (syncKey){
            // Reaching cluster_nonoverlapping means the still-period results are already stored,
            // so there is nothing to wait for.
            if(m_State.equals("analysis_finished")
                ||m_State.equals("cluster_nonoverlapping")) {
                Log.v(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - analysis has been finished");
                return true;

            }else if(m_State.equals("analysis_failed")) {
                Log.e(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - analysis failed");
                return false;

            }else if(m_State.equals("initialize")) {
                Log.v(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - analysis hasn't been trigger yet");
                return false;
            }

            // Registering under the same lock as the state check keeps a release from missing this
            // thread; if the release happens before acquire, the semaphore keeps the permit.
            m_CounterFindStillPeriod++;
        }

        try {
            Log.v(PreAnalysisController.class.getSimpleName(), "m_CounterFindStillPeriod.acquire() - counter:"+ m_CounterFindStillPeriod + " - start");
            m_SemaphoreFindStillPeriod.acquire();
            Log.v(PreAnalysisController.class.getSimpleName(), "m_CounterFindStillPeriod.acquire() - counter:"+ m_CounterFindStillPeriod + " - end");

        } catch (InterruptedException e) {
            Log.w(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - Interrupted!", e);
            synchronized (syncKey) {
                if (m_CounterFindStillPeriod > 0) {
                    m_CounterFindStillPeriod--;
                } else {
                    m_SemaphoreFindStillPeriod.acquireUninterruptibly();
                }
            }
            return false;
        }

        // An interrupted wait returns false above. A true result means the state is not
        // analysis_failed.
        if (!checkState("analysis_failed")) {
            Log.w(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - end");
            isAnalysisPassed = true;
        }
        return isAnalysisPassed;
    }

    /**
     * @brief API to let user to check if analysis complete when it was performed by asynchronous way
     * @return is analysis well done
     */
    public boolean waitClusterNonOverlappingComplete() {
        // Starts true so the finished state returns success directly; unlike the still-period
        // wait, cluster_nonoverlapping blocks here until clustering ends.
        boolean isAnalysisPassed = true;

        Log.w(PreAnalysisController.class.getSimpleName(), "waitClusterNonOverlappingComplete() - start");
        synchronized (syncKey){
            if(m_State.equals("analysis_finished")) {
                Log.v(PreAnalysisController.class.getSimpleName(), "waitClusterNonOverlappingComplete() - analysis has been finished");
                return isAnalysisPassed;
            }else if(m_State.equals("analysis_failed")) {
                Log.e(PreAnalysisController.class.getSimpleName(), "waitFindStillPeriodToComplete() - analysis failed");
                return false;
            }else if(m_State.equals("initialize")) {
                Log.v(PreAnalysisController.class.getSimpleName(), "waitClusterNonOverlappingComplete() - analysis hasn't been trigger yet");
                return false;
            }
            // Counted under the lock like the still-period counter, so a release running
            // concurrently either sees this waiter or has not started yet.
            m_CounterClusterNonOverLapping++;
        }

        try {
            Log.v(PreAnalysisController.class.getSimpleName(), "m_CounterClusterNonOverLapping.acquire() - counter:"+ m_CounterClusterNonOverLapping + " - start");
            m_SemaphoreClusterNonOverLapping.acquire();
            Log.v(PreAnalysisController.class.getSimpleName(), "m_CounterClusterNonOverLapping.acquire() - counter:"+ m_CounterClusterNonOverLapping + " - end");

        } catch (InterruptedException e) {
            Log.w(PreAnalysisController.class.getSimpleName(), "waitClusterNonOverlappingComplete() - Interrupted!", e);
            synchronized (syncKey) {
                if (m_CounterClusterNonOverLapping > 0) {
                    m_CounterClusterNonOverLapping--;
                } else {
                    m_SemaphoreClusterNonOverLapping.acquireUninterruptibly();
                }
            }
            return false;
        }

        // Any failure recorded by the time of waking reports false, even after the cluster stage
        // has run.
        if (checkState("analysis_failed")) {
            isAnalysisPassed = false;
        } else {
            Log.w(PreAnalysisController.class.getSimpleName(), "waitClusterNonOverlappingComplete() - end");
        }

        return isAnalysisPassed;
    }

    /**
     * Issues one permit per registered waiter and brings the counter to zero, all under syncKey.
     * Example: three waiters give three releases, and a fourth thread that registers afterwards
     * waits for the next release.
     */
    private void releaseAllFindStillPeriodWaitingClients(){
        synchronized (syncKey){
            Log.v(PreAnalysisController.class.getSimpleName(), "prepare to release m_CounterFindStillPeriod, counter = " + m_CounterFindStillPeriod);
            // The count is copied first because the loop decrements the counter it would otherwise
            // be testing.
            int j = m_CounterFindStillPeriod;
            for(int i = 0; i < j; i++){
                m_SemaphoreFindStillPeriod.release();
                m_CounterFindStillPeriod--;
            }
            Log.v(PreAnalysisController.class.getSimpleName(), "m_SemaphoreFindStillPeriod released, counter = " + m_CounterFindStillPeriod);
        }
    }

    /**
     * Same release rule for clustering waiters: one permit per counted thread, and the counter
     * ends at zero.
     */
    private void releaseAllClusterNonOverlappingWaitingClients(){
        synchronized (syncKey){
            Log.v(PreAnalysisController.class.getSimpleName(), "prepare to release m_CounterClusterNonOverLapping, counter = " + m_CounterClusterNonOverLapping);
            int j = m_CounterClusterNonOverLapping;
            for(int i = 0; i < j; i++){
                m_SemaphoreClusterNonOverLapping.release();
                m_CounterClusterNonOverLapping--;
            }
            Log.v(PreAnalysisController.class.getSimpleName(), "m_SemaphoreClusterNonOverLapping released, counter = " + m_CounterClusterNonOverLapping);
        }
    }
}
