/*
 * Chooses where to cut a piece of music, between 30 and 39 seconds in. For MP3 it decodes at most
 * the first 39 seconds into a Waveform and computes moving averages. findValleys then scans the
 * frames for dips in gain and keeps qualifying ones as candidates, and chooseEndSegment takes the
 * quietest. Other formats get a random whole-second end point. The result is read with
 * getMusicEndTimeUs after generateEndPoint has run.
 */
package com.htc.zeroediting.detector;

import android.content.Context;
import android.util.Log;

import com.htc.zeroediting.detector.segment.FrameInfo;
import com.htc.zeroediting.detector.segment.Mp3Decoder;
import com.htc.zeroediting.detector.segment.Waveform;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ValleyDetector {

    private Waveform mWaveform;
    private String mAudioPath = null;
    private long mMusicEndUs = 0;
    private long mMusicLengthUs = 0;
    private static final String LOG_TAG = "ValleyDetector";
    private static final int MUSIC_END_LOWER_BOUND = 30000000; // 30 sec
    private static final int MUSIC_END_UPPER_BOUND = 39000000; // 39 sec
    // frame indices of valleys that may be chosen as the end point
    private ArrayList<Integer> mCandidateEdgeGroup = new ArrayList<Integer>();

    public ValleyDetector(String path, long lengthUs) {
        mAudioPath = path;
        mMusicLengthUs = lengthUs;
    }

    public void generateEndPoint(Context c, String mime) {

        // Tracks of 30 seconds or less, or with no path, are skipped and the end time keeps its
        // previous value (0 for a new instance).
        if (mAudioPath == null || mMusicLengthUs <= 30000000) {
            return;
        }
        if (mime.equalsIgnoreCase("audio/mpeg")) {
            mWaveform = decodeMp3(mAudioPath, MUSIC_END_UPPER_BOUND, c);
            mWaveform.computeMovingAverage();
            findValleys();
            chooseEndSegment();
        } else {
            // For non-MP3 music, pick a random end point
            Random ran = new Random();
            // interval is min(10, whole seconds past 30) and nextInt(interval) yields 0 to
            // interval - 1. A 35.5 s track gives interval 5 and an end of 30 to 34 s, a 60 s track
            // 30 to 39 s, and a 30.9 s track exactly 30 s.
            int interval_s = (int)(mMusicLengthUs / 1000000 - 30) >= 10? 10: (int)(mMusicLengthUs / 1000000 - 30);    // at most 10 sec offset
            int ranMusicEndTime_s = 30 + (interval_s > 0 ? ran.nextInt(interval_s) : 0);
            mMusicEndUs = ranMusicEndTime_s * 1000 * 1000;
        }
    }

    private Waveform decodeMp3(String path, long upperLimit, Context c) {
        Mp3Decoder decoder = new Mp3Decoder();
        // Passes the 39 s bound divided by 1000, i.e. 39000.
        Waveform waveform = decoder.decode(path, upperLimit / 1000, c);
        return waveform;
    }

    private void findValleys() {
        final double TROUGH_SLOPE = 0.50;
        List<FrameInfo> mFrames = mWaveform.getFrames();
        double thisGain;
        boolean inTrough = false;
        double troughGain = 10000;
        int troughIndex = 0;
        double movingAvg, neededGain;
        int frameCount = mFrames.size();

        double lastEdgeTimeUs = 0;

        FrameInfo currentFrame;

        for (int i = 0; i < frameCount; i++) {

            currentFrame = mFrames.get(i);
            // Timestamps are multiplied by 1000 before comparison with the microsecond bounds; the
            // scan stops at the first frame past 39 s.
            if (currentFrame.getTimestamp() * 1000 > MUSIC_END_UPPER_BOUND) {
                break;
            }

            // if this frame is not inside any major edge region, set it not to
            // be an edge
            if (!currentFrame.IsMajorEdge()) {
                currentFrame.setSegmentEdge(false);
            }

            thisGain = currentFrame.getNormalizedGain();

            movingAvg = currentFrame.getAverageGain();
            // A trough opens when gain drops below half the frame's moving average, e.g. below 0.4
            // for an average of 0.8. It follows the lowest frame until a gain rises above half the
            // current frame's average. Gains 0.35, 0.2, 0.3, 0.5 open at 0.35, settle on 0.2 and
            // close at 0.5, marking the 0.2 frame. A trough still open when the scan stops is not
            // recorded.
            neededGain = movingAvg * TROUGH_SLOPE;

            if (!inTrough) {
                if (thisGain < neededGain) {
                    // start new trough
                    inTrough = true;
                    troughIndex = i;
                    troughGain = thisGain;
                }
            } else {
                // already in a trough
                if (thisGain < troughGain) {
                    // found deeper valley
                    troughGain = thisGain;
                    troughIndex = i;
                }

                // see if we are over the trough's ceiling
                if (thisGain > neededGain) {
                    inTrough = false;
                    FrameInfo frameAtTrough = mFrames.get(troughIndex);
                    frameAtTrough.setInZone(true);
                    frameAtTrough.setSegmentEdge(true);
                    // A marked trough becomes a candidate only if it lies strictly between 30 and
                    // 39 s, more than 1 s after the previous candidate, with normalized gain above
                    // 0.1.
                    if((long)(frameAtTrough.getTimestamp()*1000)>MUSIC_END_LOWER_BOUND && (long)(frameAtTrough.getTimestamp()*1000)<MUSIC_END_UPPER_BOUND && (long)(frameAtTrough.getTimestamp()*1000)>lastEdgeTimeUs+1000*1000
                            && frameAtTrough.getNormalizedGain()>0.1){
                        // The list is only appended to, so it holds candidates from every
                        // findValleys run on this instance.
                        mCandidateEdgeGroup.add(troughIndex);
                        lastEdgeTimeUs = frameAtTrough.getTimestamp()*1000;
                    }

                }
            }
        }
    }

    private void chooseEndSegment(){
        List<FrameInfo> mFrames = mWaveform.getFrames();
        if(!mCandidateEdgeGroup.isEmpty()){
            int candidate = 0;
            for(int i =0; i< mCandidateEdgeGroup.size();i++){
                // The strict comparison keeps the earliest of equally quiet candidates.
                if(mFrames.get(mCandidateEdgeGroup.get(i)).getNormalizedGain()<mFrames.get(mCandidateEdgeGroup.get(candidate)).getNormalizedGain()){
                    candidate = i;
                }
                Log.d(LOG_TAG, "Candidate "+i+" , time = "+mFrames.get(mCandidateEdgeGroup.get(i)).getTimestamp()+" gain = "+mFrames.get(mCandidateEdgeGroup.get(i)).getNormalizedGain());
            }
            mMusicEndUs = (long)(mFrames.get(mCandidateEdgeGroup.get(candidate)).getTimestamp()*1000);
        }else{
            // With no candidate the end falls back to 30 s, and any result is then capped at the
            // track length.
            mMusicEndUs = MUSIC_END_LOWER_BOUND;
        }
        if(mMusicEndUs>mMusicLengthUs){
            mMusicEndUs = mMusicLengthUs;
        }
        Log.d(LOG_TAG, "chooseStartSegment, mMusicEnd = "+mMusicEndUs);
    }

    public long getMusicEndTimeUs() {
        return mMusicEndUs;
    }

}
