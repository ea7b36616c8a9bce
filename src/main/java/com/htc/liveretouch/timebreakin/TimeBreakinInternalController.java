/*
 * Wraps one TimeBreakin engine session together with the pre-analysis results that feed it.
 * Callers first call initialize to open a session sized to the preview. Then they call one of the
 * two findStillPeriod overloads, which reuses results cached in the default shared preferences
 * when they still match the input, reruns PreAnalysisController when they do not, and records
 * which input type was used. finalCandidatesEstimation then passes the still-period frames to the
 * engine's setFrames and keeps the returned candidate indices, which refineCandidates,
 * estimateBestChoice, the background estimators and doTimeBreakin build on through the same
 * sessionID. Engine errors and pre-analysis errors are kept in separate fields that callers read
 * through getters.
 */
package com.htc.liveretouch.timebreakin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.lib0.HDKLib0Util;
import com.htc.liveretouch.CommonUtility;
import com.htc.liveretouch.PreAnalysisController;
import com.htc.liveretouch.ZoePackage;
import com.htc.studio.libtimebreakin.BestChoice;
import com.htc.studio.libtimebreakin.FrameInfo;
import com.htc.studio.libtimebreakin.StudioErrorCode;
import com.htc.studio.libtimebreakin.TimeBreakin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TimeBreakinInternalController {
    private static final String TAG = "TimeBreakinController";

    /**
     * Sentinel meaning no session has been opened yet; deinitialize skips finish while sessionID
     * still holds it.
     */
    private static final int UNKNOWN_SESSION_ID = -99;

    private Context context;
    private TimeBreakin tbEngine;
    /**
     * Session handle returned by tbEngine.initialize and passed to every engine call below.
     */
    private int sessionID = UNKNOWN_SESSION_ID;

    private int previewWidth;
    private int previewHeight;

    // these variables are reset each time a new set of input is loaded
    private boolean isInputTypePath = true;
    /**
     * Input image paths; the entries of stillPeriod are indices into this list.
     */
    private List<String> inputImgPath;
    private ZoePackage inputZoePackage;
    /**
     * Paths of the still-period frames in stillPeriod order, built by
     * estimateFinalCandidatesByPath; candidate indices returned by the engine index into this
     * list.
     */
    private List<String> stillPeriodPath;
    private List<String> imgPath; // candidates
    /**
     * Indices into the input frames that make up the still period.
     */
    private List<Integer> stillPeriod;
    /**
     * Indices into stillPeriod chosen by the engine; refineCandidates overwrites it, even with
     * null.
     */
    private List<Integer> finalCandidatesInStillPeriod;
    private List<Integer> defaultCandidatesInStillPeriod;
    private List<Integer> mustHaveInStillPeriod;
    private List<Integer> labels;
    /**
     * Null until estimateBestChoice runs, so getBestChoice and getIsBestChoiceOverlap throw
     * NullPointerException if called before it.
     */
    private BestChoice bestChoice;

    private Bitmap background;
    private Bitmap coarseBackground;

    /**
     * Engine-side error, reset to NO_ERROR at the start of each final-candidate estimation.
     */
    private StudioErrorCode latestError = StudioErrorCode.NO_ERROR;
    /**
     * Pre-analysis error from the libanalyst library, set by findStillPeriod.
     */
    private com.htc.studio.libanalyst.StudioErrorCode latestPreAnalysisErrorCode = com.htc.studio.libanalyst.StudioErrorCode.NO_ERROR;

    public TimeBreakinInternalController(Context context) {
        this.context = context;
    }

    /**
     * The engine object is created once and reused; each call opens a new session and overwrites
     * sessionID.
     */
    void initialize(int previewWidth, int previewHeight) {
        Log.v(TAG, "initialize() - start");
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        // initialize engine
        if (tbEngine == null)
            tbEngine = new TimeBreakin(false);
        sessionID = tbEngine.initialize(this.previewWidth, this.previewHeight);

        Log.v(TAG, "initialize() - end");
    }

    /**
     * sessionID keeps its value after finish, and the engine object is kept for a later
     * initialize.
     */
    void deinitialize() {
        Log.v(TAG, "deinitialize() - start");
        // de-initialize engine
        if (sessionID != UNKNOWN_SESSION_ID) {
            tbEngine.finish(sessionID);
        }
        Log.v(TAG, "deinitialize() - end");
    }

    /**
     * Passes selected straight to the engine; the log joins indices with a trailing comma, so [2,
     * 5] logs "2,5,".
     */
    Bitmap doTimeBreakin(List<Integer> selected, boolean synthesizeFullResolutionSN) {
        Log.v(TAG, "doTimeBreakin() - start");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < selected.size(); i++) {
            buffer.append(String.valueOf(selected.get(i)) + ",");
        }
        Log.v(TAG, "doTimeBreakin() - selected = " + buffer.toString());
        Bitmap BuzzTime = tbEngine.timeBreakin(sessionID, selected, synthesizeFullResolutionSN);
        Log.v(TAG, "doTimeBreakin() - end");
        return BuzzTime;
    }

    void estimateCoarseBackground() {
        Log.v(TAG, "estimateCoarseBackground() - start");
        coarseBackground = tbEngine.estimateCoarseBackground(sessionID);
        Log.v(TAG, "estimateCoarseBackground() - end");
    }

    void estimateFineBackground() {
        Log.v(TAG, "estimateFineBackground() - start");
        background = tbEngine.estimateFineBackground(sessionID);
        Log.v(TAG, "estimateFineBackground() - end");
    }

    /**
     * Returns only the fine background from estimateFineBackground, never coarseBackground; null
     * until that call yields a bitmap.
     */
    Bitmap getBackgroundImage() {
        Bitmap bitmap = null;
        Log.v(TAG, "getBackgroundImage() - start");
        if (background != null) {
            Log.v(TAG, "getBackgroundImage() - end");
            bitmap = background;
        } else {
            Log.w(TAG, "getBackgroundImage() - no background image available");
        }
        return bitmap;
    }

    void estimateBestChoice(List<Integer> selected) {
        Log.v(TAG, "estimateBestChoice() - start");
        // Stores the engine result for the two getters at the end; the two 1.0 arguments are
        // fixed.
        bestChoice = tbEngine.estimateBestChoice(sessionID, selected, 1.0, 1.0);
        Log.v(TAG, "estimateBestChoice() - end");
    }

    /**
     * Returns true only when the must-have list is non-empty and the other result lists are
     * non-null; otherwise it returns false and sets latestPreAnalysisErrorCode.
     */
    public Boolean findStillPeriod(List<String> input, int enableFlags) {
        Log.v(TAG, "findStillPeriod() - start");
        // Drops the previous input's lists so results from an earlier set cannot survive a failed
        // load.
        initializeStillPeriod();
        isInputTypePath = true;

        Log.w(TAG, "findStillPeriod() - wait pre-analysis controller to finish");
        // Blocks until pre-analysis finishes; a false result forces the rerun below even if the
        // cache matches.
        boolean isSuccess = PreAnalysisController.instance.waitClusterNonOverlappingComplete();

        boolean isSamePath = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Log.v(TAG, "findStillPeriod() - retrieve pre-analysis results from shared preferences");
        try {
            inputImgPath = CommonUtility.loadListFromPref(sharedPref, "pref_input_files");
            stillPeriod = CommonUtility.loadListFromPref(sharedPref, "pref_valid_files");
            labels = CommonUtility.loadListFromPref(sharedPref, "pref_group_labels");
            defaultCandidatesInStillPeriod = CommonUtility.loadListFromPref(sharedPref, "pref_default_candidates");
            mustHaveInStillPeriod = CommonUtility.loadListFromPref(sharedPref, "pref_must_have");

            // check input path
            if (inputImgPath != null && stillPeriod != null && labels != null && defaultCandidatesInStillPeriod != null && mustHaveInStillPeriod != null) {
                // The cache is reused only if every path matches in order; for example, equal
                // counts with one differing path force a rerun.
                if (inputImgPath.size() == input.size()) {
                    for (int i = 0; i < inputImgPath.size(); i++) {
                        if (!inputImgPath.get(i).equals(input.get(i))) {
                            isSamePath = false;
                            break;
                        }
                    }
                } else {
                    Log.w(TAG, "findStillPeriod() - number of input images don't match");
                    isSamePath = false;
                }

                // check the file exist of default candidates
                if (isSamePath) {
                    Log.v(TAG, "findStillPeriod() - check whether files of default candidates exist or not");
                    for (int i = 0; i < defaultCandidatesInStillPeriod.size(); i++) {
                        // Double lookup: a default candidate indexes stillPeriod, which indexes
                        // inputImgPath, so candidate 0 with stillPeriod[0] = 3 checks
                        // inputImgPath[3]; a bad index throws and is caught below as a cache miss.
                        String path = inputImgPath.get(stillPeriod.get(defaultCandidatesInStillPeriod.get(i)));
                        File file = new File(path);
                        if (!file.exists()) {
                            isSamePath = false;
                            break;
                        }
                    }
                }
            } else {
                Log.e(TAG, "input files is null in shared preferences");
                isSamePath = false;
            }
        } catch (Exception e) {
            // Any failure while loading or checking is treated the same as stale data.
            Log.e(TAG, "errors occurred when load and check data from sharePreferences");
            e.printStackTrace();
            isSamePath = false;
        }

        if (!isSuccess || !isSamePath) {
            Log.w(TAG, "findStillPeriod() - run pre-analysis now, due to pre-analyzed wasn't activited");
            // Clears the controller's old data before rerunning pre-analysis on the given paths.
            PreAnalysisController.instance.clearData();
            PreAnalysisController.instance.startDirectly(input, enableFlags, null, false);
            latestPreAnalysisErrorCode = PreAnalysisController.instance.getErrorCode();
            // A null code counts as an error too; the method then returns false without taking the
            // controller's lists.
            if (latestPreAnalysisErrorCode == null || !latestPreAnalysisErrorCode.equals(com.htc.studio.libanalyst.StudioErrorCode.NO_ERROR)) {
                // get the errorCode from PreAnalysisController and record it.
                Log.e(TAG, "findStillPeriod() - pre-analysis contains errorCode");
                return false; // return false if it get errorCode
            }
            inputImgPath = PreAnalysisController.instance.getFiles();
            stillPeriod = PreAnalysisController.instance.getValidFiles();
            labels = PreAnalysisController.instance.getGroupLabels();
            defaultCandidatesInStillPeriod = PreAnalysisController.instance.getDefaultCandidates();
            mustHaveInStillPeriod = PreAnalysisController.instance.getMustHave();
        }

        boolean isContainMustHaveInStillPeriod = true;
        // An empty or null must-have list fails with NOT_CONTAIN_MUST_HAVE; a non-empty one with
        // any other list missing fails with UNDEFINED_ERROR.
        if (mustHaveInStillPeriod != null && mustHaveInStillPeriod.size() > 0) {
            if (inputImgPath == null || stillPeriod == null || labels == null || defaultCandidatesInStillPeriod == null) {
                Log.e(TAG, "findStillPeriod() - the analyzed data is incomplete");
                latestPreAnalysisErrorCode = com.htc.studio.libanalyst.StudioErrorCode.UNDEFINED_ERROR;
                isContainMustHaveInStillPeriod = false;
            } else {
                Log.v(TAG, "findStillPeriod() - end");
            }
        } else {
            Log.e(TAG, "findStillPeriod() - doesn't contain mustHave in still period");
            latestPreAnalysisErrorCode = com.htc.studio.libanalyst.StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
            isContainMustHaveInStillPeriod = false;
        }
        return isContainMustHaveInStillPeriod;
    }

    /**
     * Same flow as the path overload, but the cache is checked by rebuilding a ZoePackage from the
     * cached first path, offsets and lengths.
     */
    public Boolean findStillPeriod(ZoePackage input, int enableFlags) {
        Log.v(TAG, "findStillPeriod() - start");
        initializeStillPeriod();
        isInputTypePath = false;

        Log.w(TAG, "findStillPeriod() - wait pre-analysis controller to finish");
        boolean isSuccess = PreAnalysisController.instance.waitClusterNonOverlappingComplete();

        boolean isSameZoePackage = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Log.v(TAG, "findStillPeriod() - retrieve pre-analysis results from shared preferences");
        try {
            inputImgPath = CommonUtility.loadListFromPref(pref, "pref_input_files");
            List<Long> offsets = CommonUtility.loadListFromPref(pref, "pref_image_offsets");
            List<Integer> lengths = CommonUtility.loadListFromPref(pref, "pref_image_lengths");
            stillPeriod = CommonUtility.loadListFromPref(pref, "pref_valid_files");
            labels = CommonUtility.loadListFromPref(pref, "pref_group_labels");
            defaultCandidatesInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_default_candidates");
            mustHaveInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_must_have");

            // check input path
            if (inputImgPath != null && !inputImgPath.isEmpty() && offsets != null && lengths != null && stillPeriod != null && labels != null && defaultCandidatesInStillPeriod != null && mustHaveInStillPeriod != null) {
                // The image count passed is the number of cached offsets.
                inputZoePackage = new ZoePackage(inputImgPath.get(0), offsets, lengths, offsets.size());
                // A failed size check, a different image count or a different video path all force
                // a rerun.
                if (!inputZoePackage.checkSizeInfo() || inputZoePackage.imageCount != input.imageCount || inputZoePackage.videoPath.compareTo(input.videoPath) != 0) {
                    isSameZoePackage = false;
                }
            } else {
                Log.e(TAG, "Incomplete input data from shared preferences");
                isSameZoePackage = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "errors occurred when load and check data from sharePreferences");
            e.printStackTrace();
            isSameZoePackage = false;
        }

        if (!isSuccess || !isSameZoePackage) {
            Log.w(TAG, "findStillPeriod() - run pre-analysis now, due to pre-analyzed wasn't activited");
            PreAnalysisController.instance.clearData();
            // Pre-analysis is rerun on the package's video file rather than on a list of image
            // paths.
            PreAnalysisController.instance.startDirectly(input.videoPath.getFullPath(), enableFlags, null, false);
            latestPreAnalysisErrorCode = PreAnalysisController.instance.getErrorCode();
            if (latestPreAnalysisErrorCode == null || !latestPreAnalysisErrorCode.equals(com.htc.studio.libanalyst.StudioErrorCode.NO_ERROR)) {
                // get the errorCode from PreAnalysisController and record it.
                Log.e(TAG, "findStillPeriod() - pre-analysis contains errorCode");
                return false; // return false if it get errorCode
            }

            // This branch refreshes inputZoePackage but leaves inputImgPath as loaded from
            // preferences.
            inputZoePackage = PreAnalysisController.instance.getZoePackage();
            stillPeriod = PreAnalysisController.instance.getValidFiles();
            labels = PreAnalysisController.instance.getGroupLabels();
            defaultCandidatesInStillPeriod = PreAnalysisController.instance.getDefaultCandidates();
            mustHaveInStillPeriod = PreAnalysisController.instance.getMustHave();
        }

        boolean isContainMustHaveInStillPeriod = true;
        if (mustHaveInStillPeriod != null && mustHaveInStillPeriod.size() > 0) {
            if (inputZoePackage == null || stillPeriod == null || labels == null || defaultCandidatesInStillPeriod == null) {
                Log.e(TAG, "findStillPeriod() - the analyzed data is incomplete");
                latestPreAnalysisErrorCode = com.htc.studio.libanalyst.StudioErrorCode.UNDEFINED_ERROR;
                isContainMustHaveInStillPeriod = false;
            } else {
                Log.v(TAG, "findStillPeriod() - end");
            }
        } else {
            Log.e(TAG, "findStillPeriod() - doesn't contain mustHave in still period");
            latestPreAnalysisErrorCode = com.htc.studio.libanalyst.StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
            isContainMustHaveInStillPeriod = false;
        }
        return isContainMustHaveInStillPeriod;
    }

    /**
     * Dispatches on the input type recorded by the last findStillPeriod call, so that call must
     * come first.
     */
    public void finalCandidatesEstimation() {
        Log.v(TAG, "finalCandidatesEstimation() - start");
        if (isInputTypePath)
            estimateFinalCandidatesByPath();
        else
            estimateFinalCandidatesByZoePackage();
        Log.v(TAG, "finalCandidatesEstimation() - end");
    }

    private void estimateFinalCandidatesByPath() {
        Log.v(TAG, "estimateFinalCandidatesByPath() - start");
        latestError = StudioErrorCode.NO_ERROR;

        // Only logged; the value does not affect the settings below.
        boolean isHTCDevice = HDKLib0Util.isHDKLib3SupportedInDevice() != 3;
        Log.v(TAG, "estimateFinalCandidatesByZoePackage() - isHTCDevice = " + isHTCDevice);
        // Same fixed engine settings as the ZoePackage path.
        tbEngine.useGPUWarping(false);
        tbEngine.setThresholdForAlignemnet(20.0, 50.0);

        //check the existence of still period before use it
        {
            Boolean allStillPeriodPathExist = true;
            stillPeriodPath = new ArrayList<String>();
            // Builds stillPeriodPath while checking each file, stopping at the first missing one;
            // on failure, ALIGNMENT_FAIL is set and finalCandidatesInStillPeriod keeps its old
            // value.
            for (int i = 0; i < stillPeriod.size(); i++) {
                stillPeriodPath.add(inputImgPath.get(stillPeriod.get(i)));
                File file = new File(stillPeriodPath.get(i));
                if (!file.exists()) {
                    Log.e(TAG, "estimateFinalCandidatesByPath() - stillPeriod[" + i + "]=" + file.getPath() + " doesn't exist");
                    allStillPeriodPathExist = false;
                    break;
                }
            }
            if (!allStillPeriodPathExist) {
                latestError = StudioErrorCode.ALIGNMENT_FAIL;
                return;
            }
        }

        IntervalRecorder.ImageAlignment.Start();
        FrameInfo candidatesInfo = null;
        for (int i = 0; i < mustHaveInStillPeriod.size(); i++)
            Log.v(TAG, "estimateFinalCandidatesByPath() - mustHaveInStillPeriod[" + i + "] = StillPeriod[" + String.valueOf(mustHaveInStillPeriod.get(i)) + "] = " + inputImgPath.get(stillPeriod.get(mustHaveInStillPeriod.get(i))));
        // For ZOE, the requested mustHave is ignored.
         if ( inputImgPath.get(stillPeriod.get(mustHaveInStillPeriod.get(0))).contains("_ZOE")) {
            Log.w(TAG, "estimateFinalCandidatesByPath() - current image set is ZOE, so ignore mustHave while doing final candidates estimation");
            candidatesInfo = tbEngine.setFrames(sessionID, stillPeriodPath, labels,null);
         } else
        candidatesInfo = tbEngine.setFrames(sessionID, stillPeriodPath, labels, mustHaveInStillPeriod);
        IntervalRecorder.ImageAlignment.End();
        // Frames are indices into stillPeriodPath; for example, frames [0, 2] give imgPath =
        // [stillPeriodPath[0], stillPeriodPath[2]].
        List<Integer> candidatesIndex = candidatesInfo.frames;
        latestError = candidatesInfo.error;
        Log.v(TAG, "estimateFinalCandidatesByPath() - latestError = " + latestError.toString());

        imgPath = new ArrayList<String>();
        for (int i = 0; i < candidatesIndex.size(); i++) {
            int idx = candidatesIndex.get(i);
            imgPath.add(stillPeriodPath.get(idx));
            Log.v(TAG, "estimateFinalCandidatesByPath() - candidates[" + i + "] = input[" + idx + "] = " + imgPath.get(imgPath.size() - 1));
        }
        Log.v(TAG, "estimateFinalCandidatesByPath() - end");
        finalCandidatesInStillPeriod = candidatesIndex;
    }

    /**
     * Hands the engine byte ranges inside the video file instead of separate image files, and
     * never passes must-have frames.
     */
    private void estimateFinalCandidatesByZoePackage() {
        Log.v(TAG, "estimateFinalCandidatesByZoePackage() - start");
        latestError = StudioErrorCode.NO_ERROR;

        boolean isHTCDevice = HDKLib0Util.isHDKLib3SupportedInDevice() != 3;
        Log.v(TAG, "estimateFinalCandidatesByZoePackage() - isHTCDevice = " + isHTCDevice);
        tbEngine.useGPUWarping(false);
        tbEngine.setThresholdForAlignemnet(20.0, 50.0);

        IntervalRecorder.ImageAlignment.Start();
        for (int i = 0; i < mustHaveInStillPeriod.size(); i++) {
            Log.v(TAG, "estimateFinalCandidatesByZoePackage() - mustHaveInStillPeriod[" + i + "] = StillPeriod[" + String.valueOf(mustHaveInStillPeriod.get(i)) + "]");
        }
        // For ZOE, the requested mustHave is ignored.
        Log.w(TAG, "estimateFinalCandidatesByZoePackage() - current image set is ZoePackage, so ignore mustHave while doing final candidates estimation");

        // collect offsets and lengths of the still period frames
        List<Long> stillPeriodOffsets = new ArrayList<Long>();
        List<Integer> stillPeriodLengths = new ArrayList<Integer>();
        // Picks each frame's range by its input index; stillPeriod [4, 7] yields offsets[4],
        // offsets[7] and lengths[4], lengths[7].
        for (int i = 0; i < stillPeriod.size(); i++) {
            int index = stillPeriod.get(i);
            stillPeriodOffsets.add(inputZoePackage.offsets.get(index));
            stillPeriodLengths.add(inputZoePackage.lengths.get(index));
        }

        // candidatesInfo has the index which refers to stillPeriod. The real index of input should be stillPeriod[index].
        FrameInfo candidatesInfo = tbEngine.setFrames(sessionID, inputZoePackage.videoPath.getFullPath(), stillPeriod.get(0),
                stillPeriodOffsets, stillPeriodLengths, labels, null);
        IntervalRecorder.ImageAlignment.End();

        List<Integer> candidatesIndex = candidatesInfo.frames;
        latestError = candidatesInfo.error;
        Log.v(TAG, "estimateFinalCandidatesByZoePackage() - latestError = " + latestError.toString());
        for (int i = 0; i < candidatesIndex.size(); i++) {
            int idx = candidatesIndex.get(i);
            // Candidate indices refer to stillPeriod, so the input index is stillPeriod[idx].
            Log.v(TAG, "estimateFinalCandidatesByZoePackage() - candidates[" + i + "] = stillPeriod[" + idx + "] = input[" + stillPeriod.get(idx));
        }
        Log.v(TAG, "estimateFinalCandidatesByZoePackage() - end");
        finalCandidatesInStillPeriod = candidatesIndex;
    }

    /**
     * In path mode it needs stillPeriodPath from a successful final-candidate estimation;
     * otherwise it returns without touching finalCandidatesInStillPeriod.
     */
    public void refineCandidates() {
        Log.v(TAG, "refineCandidates() - start");
        if (isInputTypePath && stillPeriodPath == null) {
            Log.e(TAG, "refineCandidates() - stillPeriodPath is null, skip candidates refinement");
        } else {
            List<Integer> refinedCandidatesIndex = tbEngine.refineCandidates(sessionID);
            if (refinedCandidatesIndex != null) {
                if (isInputTypePath) {
                    imgPath = new ArrayList<String>();
                    for (int i = 0; i < refinedCandidatesIndex.size(); i++) {
                        int idx = refinedCandidatesIndex.get(i);
                        // Refined indices are positions in stillPeriodPath, mapped back to paths
                        // as in the final-candidate step.
                        imgPath.add(stillPeriodPath.get(idx));
                        Log.v(TAG, "refineCandidates() - candidates[" + i + "] = stillPeriod[" + idx + "] = " + imgPath.get(imgPath.size() - 1));
                    }
                } else {
                    for (int i = 0; i < refinedCandidatesIndex.size(); i++) {
                        int idx = refinedCandidatesIndex.get(i);
                        Log.v(TAG, "refineCandidates() - candidates[" + i + "] = stillPeriod[" + idx + "] = input[" + stillPeriod.get(idx) + "]");
                    }
                }
            }
            // Assigned even when the engine returns null, which clears the previous candidates.
            finalCandidatesInStillPeriod = refinedCandidatesIndex;
            Log.v(TAG, "refineCandidates() - end");
        }
    }

    /**
     * clear() empties the list objects themselves, so a list obtained earlier from getStillPeriod
     * or getDefaultCandidateInStillPeriod becomes empty. inputZoePackage, stillPeriodPath, imgPath
     * and finalCandidatesInStillPeriod are not reset here.
     */
    public void initializeStillPeriod() {
        if (stillPeriod != null && !stillPeriod.isEmpty())
            stillPeriod.clear();
        stillPeriod = null;
        if (mustHaveInStillPeriod != null && !mustHaveInStillPeriod.isEmpty())
            mustHaveInStillPeriod.clear();
        mustHaveInStillPeriod = null;
        if (labels != null && !labels.isEmpty())
            labels.clear();
        labels = null;
        if (defaultCandidatesInStillPeriod != null && !defaultCandidatesInStillPeriod.isEmpty())
            defaultCandidatesInStillPeriod.clear();
        defaultCandidatesInStillPeriod = null;
        if (inputImgPath != null && !inputImgPath.isEmpty())
            inputImgPath.clear();
        inputImgPath = null;
    }

    public StudioErrorCode getLatestError() {
        return latestError;
    }

    public com.htc.studio.libanalyst.StudioErrorCode getLatestPreAnalysisErrorCode() {
        return latestPreAnalysisErrorCode;
    }

    /**
     * Indices into stillPeriod, as loaded or produced by findStillPeriod; null before that call
     * succeeds.
     */
    public List<Integer> getDefaultCandidateInStillPeriod() {
        return defaultCandidatesInStillPeriod;
    }

    public List<Integer> getFinalCandidateInStillPeriod() {
        return finalCandidatesInStillPeriod;
    }

    public List<Integer> getStillPeriod() {
        return stillPeriod;
    }

    /**
     * Valid only after estimateBestChoice has run.
     */
    public List<Integer> getBestChoice() {
        return bestChoice.bestChoise;
    }

    public boolean getIsBestChoiceOverlap() {
        return bestChoice.isOverlapped;
    }

}
