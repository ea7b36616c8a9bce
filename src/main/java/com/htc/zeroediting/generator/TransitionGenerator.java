/*
 * Turns a list of detected beats into script items, one per accepted beat, each carrying a
 * timestamp, a transition, an effect, a media source and an mpov command. createTransitions walks
 * a range of beats, and a call starting at index 0 also builds the weighted media-source
 * candidates that later calls rely on. A beat is kept only when it lies after mProcessedBeat,
 * which advances with each accepted beat, so overlapping ranges do not yield duplicates. Every
 * item goes to the full list, while the updated list holds only the latest call's items.
 */
package com.htc.zeroediting.generator;

import android.util.Log;

import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MediaSource;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class TransitionGenerator {

    private static final String LOGTAG = "TransitionGenerator";

    /**
     * Pairs a media source code with a weight used by the weighted random pick in
     * selectMediaSource.
     */
    public class MediaSourceChoice {

        private int mMediaSource;       // selected media type
        private float mWeight;      // the weight of this media source

        /**
         * MediaSource candidate
         * @param index: selected media type
         * @param weight: weight;
         */
        public MediaSourceChoice(int index, float weight) {
            mMediaSource = index;
            mWeight = weight;
        }

        /**
         * Get the content
         * @return media type
         */
        public int getMediaSource() {
            return mMediaSource;
        }

        /**
         * Get the weight
         * @return weight
         */
        public float getWeight() {
            return mWeight;
        }
    }

    private static final long TRANSITION_THRESHOLD_MIN = 0;       //us
    private static final long TRANSITION_THRESHOLD_MAX = 5000000; //us

    /**
     * All items created since construction, in creation order; getTransition returns this list
     * itself, not a copy.
     */
    private ArrayList<ScriptItem> mTransitionScriptItemList;
    /**
     * Only the items created during the most recent createTransitions call.
     */
    private ArrayList<ScriptItem> mUpdatedTransitionScriptItemList;

    /**
     * Built by createCandidates, and mRandomBase holds the sum of their weights.
     */
    private MediaSourceChoice[] mLocalMediaSourceCandidates;
    private float mRandomBase;

    /**
     * Index given to the next ScriptItem; it grows by one for each item across all calls.
     */
    private int mScriptIndex = 0;
    /**
     * Counts items created from type 1 beats only; low beats are not counted.
     */
    private int mTransitionNum = 0;

    private Random mRandom;

    /**
     * Timestamp of the latest accepted beat; the loop in createTransitions ignores beats at or
     * before it.
     */
    private long mProcessedBeat = 0;

    public TransitionGenerator() {
        mTransitionScriptItemList = new ArrayList<ScriptItem>();
        mUpdatedTransitionScriptItemList = new ArrayList<ScriptItem>();
        mRandom = new Random();

        mProcessedBeat = 0;
    }

    /**
     * Seeds mProcessedBeat so the loop skips beats up to the given time: passing 3000000 drops a
     * beat at 3000000 but keeps one at 3000001. The first-transition check still adds an item
     * while the list is empty.
     */
    public void initTransitionGenerator(long projectEndVideoDuration){
        mProcessedBeat = projectEndVideoDuration;
    }
    public void addTransition(ScriptItem item){
        mTransitionScriptItemList.add(item);
    }

    public ArrayList<ScriptItem> getTransition(){
        return mTransitionScriptItemList;
    }

    private void addUpdatedTransition(ScriptItem item){
        mUpdatedTransitionScriptItemList.add(item);
    }

    public ArrayList<ScriptItem> getUpdatedTransition(){
        return mUpdatedTransitionScriptItemList;
    }

    private void clearUpdatedTransition(){
        mUpdatedTransitionScriptItemList.clear();
    }

    /**
     * check the condiction before create transition
     */
    private void checkFirstTransition(long beatCurr, int type){
        //If no any transition before first beat, then create one
        if(mTransitionScriptItemList.size() == 0){
            // Runs only while no item exists, so the first beat of the first call always yields an
            // item even if it is not after mProcessedBeat. mProcessedBeat is then raised with max
            // and never lowered, which makes the loop skip that same beat instead of adding it
            // twice.
            if(type == 1)
                mTransitionNum++;
            ScriptItem tmpItem = new ScriptItem(mScriptIndex);
            mScriptIndex++;
            Transition transition = createTransitionScriptItem(type);
            Effect effect = createEffectScriptItem();
            MediaSource ms = createMediaSourceScriptItem(type);
            MpovCommand mpovCmd = createMpovCommandScriptItem();
            tmpItem.setTimeStamp(beatCurr);
            tmpItem.setTransition(transition);
            tmpItem.setEffect(effect);
            tmpItem.setMediaSource(ms);
            tmpItem.setMpovCommand(mpovCmd);
            addTransition(tmpItem);
            addUpdatedTransition(tmpItem);
            mProcessedBeat = Math.max(mProcessedBeat, beatCurr);
        }
    }

    /**
     * transform a beat type (1 = beat, 2 = low beat) to a transition type
     * @param type
     * @return
     */
    private Transition createTransitionScriptItem(int type){
        // Beat type 1 maps to transition type 1 and type 2 to 0; any other value leaves mType as
        // the Transition constructor set it.
        Transition t = new Transition();
        if(type == 1){
            t.mType = 1;
        }else if(type == 2){
            t.mType = 0;
        }

        return t;
    }

    private Effect createEffectScriptItem(){
        Effect e = new Effect();
        e.mType = 0;
        return e;
    }

    private MediaSource createMediaSourceScriptItem() {
        MediaSource ms = new MediaSource();
        ms.mType = 0;
        return ms;
    }

    private MpovCommand createMpovCommandScriptItem(){
        MpovCommand mc = new MpovCommand();
        mc.mType = 0;
        return mc;
    }

    /**
     * @param arg
     * @param startIndex
     * @param endIndex
     * @return
     */
    public int createTransitions(ArrayList<ScriptGenerator.BeatSampleUnit> arg, int startIndex, int endIndex){
        // The method returns the index of the last beat in startIndex..endIndex (both inclusive)
        // that produced an item in the loop, or startIndex if none did. arg must hold at least
        // endIndex+1 entries.
        int processedBeatIndex = startIndex;
        long beatCurr = 0;
        int type = 0;

        // Candidates are built only when a call starts at index 0, so a type 1 beat reaching
        // selectMediaSource relies on such a call having happened first.
        if(startIndex == 0) {
            createCandidates();
        }
        // Clearing first makes getUpdatedTransition report just this call's items.
        clearUpdatedTransition();
        checkFirstTransition(arg.get(startIndex).getTimeStamp(), arg.get(startIndex).getType());

        for(int cnt=startIndex; cnt<=endIndex; cnt++) {
            beatCurr  = arg.get(cnt).getTimeStamp();
            type = arg.get(cnt).getType();

            // A low beat whose timestamp is not earlier than the next beat's is dropped, e.g. a
            // low beat at 2000000 followed by any beat at 2000000. The last beat of the range has
            // no next beat here, so this rule never drops it.
            if(cnt+1 <= endIndex // avoid out of bound
                    && type == 2  // only skip low beat
                    && beatCurr >= arg.get(cnt+1).getTimeStamp()){

                    Log.d(LOGTAG, "[MBEAT][MMMMM][createTransitions] Skip invalid effect: "
                            + "index = " + cnt
                            + " beatCurr = " + beatCurr
                            + " beatNext = " + arg.get(cnt+1).getTimeStamp());

            }else if (beatCurr - mProcessedBeat > 0) {

                // Both branches build the same item, and only a type 1 beat adds to
                // mTransitionNum. Advancing mProcessedBeat here keeps later calls from reusing
                // this beat.
                if(type == 1){
                    mTransitionNum++;
                    ScriptItem tmpItem;
                    tmpItem = new ScriptItem(mScriptIndex);
                    mScriptIndex++;
                    Transition transition = createTransitionScriptItem(type);
                    Effect effect = createEffectScriptItem();
                    MediaSource ms = createMediaSourceScriptItem(type);
                    MpovCommand mpovCmd = createMpovCommandScriptItem();
                    tmpItem.setTimeStamp(beatCurr);
                    tmpItem.setTransition(transition);
                    tmpItem.setEffect(effect);
                    tmpItem.setMediaSource(ms);
                    tmpItem.setMpovCommand(mpovCmd);
                    addTransition(tmpItem);
                    addUpdatedTransition(tmpItem);
                    processedBeatIndex = cnt;
                    mProcessedBeat = beatCurr;
                }else {
                    ScriptItem tmpItem;
                    tmpItem = new ScriptItem(mScriptIndex);
                    mScriptIndex++;
                    Transition transition = createTransitionScriptItem(type);
                    Effect effect = createEffectScriptItem();
                    MediaSource ms = createMediaSourceScriptItem(type);
                    MpovCommand mpovCmd = createMpovCommandScriptItem();
                    tmpItem.setTimeStamp(beatCurr);
                    tmpItem.setTransition(transition);
                    tmpItem.setEffect(effect);
                    tmpItem.setMediaSource(ms);
                    tmpItem.setMpovCommand(mpovCmd);

                    addTransition(tmpItem);
                    addUpdatedTransition(tmpItem);
                    processedBeatIndex = cnt;
                    mProcessedBeat = beatCurr;
                }

            }
        }

        return processedBeatIndex;
    }

    /**
     * Create media source script item
     * @param transition_type beat type (1 = beat, 2 = low beat)
     * @return
     */
    private MediaSource createMediaSourceScriptItem(int transition_type){
        // Type 1 beats get a weighted random media source and type 2 beats get 0; other types keep
        // the MediaSource constructor's value.
        MediaSource ms = new MediaSource();
        if(transition_type == 1)
            ms.mType = selectMediaSource();
        else if(transition_type == 2) {
            ms.mType = 0;
        }
        Log.d(LOGTAG,"createMediaSourceScriptItem transition_type = "+transition_type + " MediaSource =  " + ms.mType);
        return ms;
    }

    /**
     * create transition candidates
     */
    private void createCandidates() {

        // Three candidates with equal weight 0.3, so each is picked with about one chance in
        // three.
        mLocalMediaSourceCandidates = new MediaSourceChoice[] {
            new MediaSourceChoice(65, 0.3f),
            new MediaSourceChoice(64, 0.3f),
            new MediaSourceChoice(32, 0.3f)
        };

        // The sum, about 0.9, is the upper bound for the random draw.
        mRandomBase = 0.0f;
        for (MediaSourceChoice candidate : mLocalMediaSourceCandidates) {
            mRandomBase += candidate.getWeight();
        }
    }

    /**
     * Select media type
     * @return selected media type
     */
    private int selectMediaSource() {
        // Returns 0 when there are no candidates or the weights sum to zero or less.
        List<MediaSourceChoice> t_candidtes_local = Arrays.asList(mLocalMediaSourceCandidates);
        float t_random_base = mRandomBase;
        if (t_candidtes_local.size() <= 0 || t_random_base <= 0.0f) {
            return 0;
        }

        // Draws a value in [0, mRandomBase) and walks the cumulative weights. With a draw of 0.45,
        // the first bar ends at 0.3 and fails, and the second ends at 0.6 and matches, so code 64
        // is returned.
        float t_random = mRandom.nextFloat() * t_random_base;

        float t_bar = 0.0f;
        for (MediaSourceChoice candidate : t_candidtes_local) {
            float t_weight = candidate.getWeight();
            if (t_random <= t_bar + t_weight) {
                int mediatype = candidate.getMediaSource();
                return mediatype;
            } else {
                t_bar += t_weight;
            }
        }
        return 0;
    }

    /**
     * Number of items created from type 1 beats so far, including a first-transition item of type
     * 1.
     */
    public int getTransisitonNum(){
        return mTransitionNum;
    }
}
