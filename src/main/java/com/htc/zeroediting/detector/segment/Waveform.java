/*
 * Wraps the per-frame list from Mp3Decoder and runs segmentation passes over it that read the
 * normalized gain of each frame and set its in-zone and edge flags. The list is stored, not
 * copied, so every pass edits the same FrameInfo objects the caller holds. computeMovingAverage
 * must run before findValleys and findValleys3, which compare gain against each frame's average
 * gain. transformFromArrayListToArray copies raw gains and timestamps into the arrays behind
 * getGain and getTimeStamp.
 */
package com.htc.zeroediting.detector.segment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class Waveform {
    private List<FrameInfo> frames;
    private int[] mGain;
    private long[] mTimeStamp;

    public Waveform(List<FrameInfo> frames) {
        this.frames = frames;
    }

    /**
     * Writes one raw gain per line through FrameInfo.write; I/O errors are printed, not thrown.
     */
    public void save(String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            Iterator<FrameInfo> iterator = frames.iterator();
            while (iterator.hasNext()) {
                FrameInfo frame = iterator.next();
                frame.write(fos);
            }

            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<FrameInfo> getFrames() {
        return frames;
    }

    /**
     * Splits time into windows of at least 2000 ms, each opening at the first frame past the
     * previous window's end, and marks the quietest frame of each window as an edge. Needs at
     * least one frame, because the last window is marked through frames.get after the loop.
     */
    public void findSegments() {
        double segmentLength = 2000.0;
        double segmentStart = 0.0;
        int startIndex = 0;
        double min = 10000;

        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            double time = frame.getTimestamp();
            // Crossing a window end first marks the previous window's minimum, then restarts the
            // search at this frame.
            if (time > segmentStart + segmentLength) {
                frames.get(startIndex).setSegmentEdge(true);
                min = frame.getNormalizedGain();
                startIndex = i;
                segmentStart = time;
            }

            if (frame.getNormalizedGain() < min) {
                min = frame.getNormalizedGain();
                startIndex = i;
            }

            // Alternating 2000 ms stripes: 0 to 1999 ms is in zone and 2000 to 3999 is not; 4500
            // ms gives zone 2, which is in zone.
            int zone = ((int) time) / ((int) segmentLength);
            frame.setInZone(zone % 2 == 0);
        }

        frames.get(startIndex).setSegmentEdge(true);
    }

    public void findSegmentsZebra() {
        double segmentLength = 2000.0;
        double lastSegmentStart = 0.0;

        double prevGain = 1024.0;
        boolean inZone = false;
        int startIndex = 0;
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);

            double gain = frame.getNormalizedGain();
            // A quiet run starts when gain falls below 0.05 from above; prevGain starts at 1024,
            // so a quiet first frame also starts one, and a gain of exactly 0.05 neither starts
            // nor ends a run.
            if (prevGain > 0.05 && gain < 0.05) {
                inZone = true;
                startIndex = i;
            }

            int time = (int) frame.getTimestamp();

            int zone = time / 2000;
            frame.setInZone(zone % 2 == 0);

            if (inZone && gain > 0.05) {
                // Marks the middle of the run: a run that starts at frame 100 and rises at frame
                // 110 marks frame 105, but only if that frame is more than 2000 ms after the last
                // edge marked.
                int index = (i - startIndex) / 2;
                FrameInfo segmentFrame = frames.get(startIndex + index);
                if (segmentFrame.getTimestamp() > lastSegmentStart + segmentLength) {
                    segmentFrame.setSegmentEdge(true);
                    lastSegmentStart = segmentFrame.getTimestamp();
                }
                inZone = false;
            }
            prevGain = gain;
        }
    }

    public void findSegmentsZone() {
        double prevGain = 1024.0;
        boolean inZone = false;
        int startIndex = 0;
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            double gain = frame.getNormalizedGain();
            if (prevGain > 0.05 && gain < 0.05) {
                inZone = true;
                startIndex = i;
            }

            // Frames from the start of a run up to and including the frame where gain rises are in
            // zone; every run's edge is kept, with no spacing rule.
            if (inZone) {
                frame.setInZone(true);
            } else {
                frame.setInZone(false);
            }

            if (inZone && gain > 0.05) {
                int index = (i - startIndex) / 2;
                FrameInfo segmentFrame = frames.get(startIndex + index);
                segmentFrame.setSegmentEdge(true);
                inZone = false;
            }
            prevGain = gain;
        }
    }

    /**
     * @param index
     * @return if the index is invalid, returns null, otherwise returns FrameInfo.
     */
    public FrameInfo getFrame(int index) {
        if (frames != null && index >= 0 && index < frames.size()) {
            return frames.get(index);
        }
        return null;
    }

    /**
     * Marks the first frame of each change in segment id as a major edge; prevId starts at -1, so
     * leading frames whose segment is -1 are not marked.
     */
    public void updateEdges() {
        int segmentId, prevId;
        segmentId = prevId = -1;

        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            segmentId = frame.getSegment();
            if (segmentId != prevId) {
                frame.setSegmentEdge(true, true);
                prevId = segmentId;
            }
        }
    }

    public void findValleys() {
        boolean inValley = false;
        double min = 10000.0;
        int minIndex = 0;
        int size = frames.size();
        double threshold = 0.5; // Threshold as fraction of running average used.

        for (int i = 0; i < size; i++) {
            FrameInfo frame = frames.get(i);
            // Reset frame marked as non major edges
            if (!frame.IsMajorEdge()) {
                frame.setSegmentEdge(false);
            }

            double gain = frame.getNormalizedGain();
            double average = frame.getAverageGain();
            // Frames the moving average never reached keep average 0, so their limit is 0 and no
            // valley can start there.
            double limit = threshold * average;

            if (inValley) {
                if (gain < min) {
                    min = gain;
                    minIndex = i;
                }
                // Leaving the valley marks its lowest frame; a valley still open at the last frame
                // is never marked.
                if (gain > limit) {
                    inValley = false;
                    FrameInfo minFrame = frames.get(minIndex);
                    minFrame.setInZone(true);
                    minFrame.setSegmentEdge(true);
                }
            } else {
                if (gain < limit) {
                    inValley = true;
                    min = gain;
                    minIndex = i;
                }
            }
        }
    }

    public void findValleys3() {
        int size = frames.size();
        double prevGain = frames.get(0).getNormalizedGain();
        for (int i = 1; i < size;) {
            FrameInfo frame = frames.get(i);
            double gain = frame.getNormalizedGain();
            if (gain < prevGain && i + 1 < size) {
                FrameInfo nextFrame = findNextFrameWithDifferentGain(i, gain);
                double nextGain = nextFrame.getNormalizedGain();

                if (nextGain > gain && gain < frame.getAverageGain() / 2.0) {
                    frame.setInZone(true);
                    frame.setSegmentEdge(true);
                }
                // frameNumber matches the list index when frames come from Mp3Decoder, so this
                // leaves i on the current frame before i++.
                i = frame.getFrameNumber();
            }
            prevGain = gain;
            i++;
        }
    }

    /**
     * The caller checks index + 1 < size first; the scan stops at the end of the list, so the
     * frame returned can still have the same gain when the run reaches the end.
     */
    private FrameInfo findNextFrameWithDifferentGain(int index, double gain) {
        int next = index + 1;
        FrameInfo nextFrame = frames.get(next);
        while (nextFrame != null && next < frames.size() && nextFrame.getNormalizedGain() == gain) {
            nextFrame = frames.get(next++);
        }
        return nextFrame;
    }

    public void findValleys2() {
        int size = frames.size();
        for (int i = 1; i < size - 1; i++) {
            FrameInfo frame = frames.get(i);
            double gain = frame.getNormalizedGain();
            double prevGain = frames.get(i - 1).getNormalizedGain();
            double nextGain = frames.get(i + 1).getNormalizedGain();
            // Only strict local minima are marked; a flat bottom of two equal frames is not.
            if (prevGain > gain && nextGain > gain) {
                frame.setInZone(true);
            }
        }
    }

    /**
     * Centres each frame's average on it: with size 21, offset is 10, and the value computed at
     * frame i covers frames i-20..i and goes to frame i-10. Frame 0 and the last offset frames
     * keep average 0, and early windows average only the frames added so far.
     */
    public void computeMovingAverage(int size) {
        int averageSize = size;
        int offset = averageSize / 2;

        FloatWindow2 average = new FloatWindow2(averageSize);

        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            double gain = frame.getNormalizedGain();
            average.add((float) gain);

            if (i > offset) {
                FrameInfo offsetFrame = frames.get(i - offset);
                offsetFrame.setAverageGain(average.average());
            }
        }
    }

    public void computeMovingAverage() {
        computeMovingAverage(21);
    }

    public float getFrameCount() {
        if (frames != null)
            return frames.size();
        return 0;
    }

    public int[] getGain() {
        return mGain;
    }

    public long[] getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Timestamps are truncated to whole milliseconds.
     */
    public void transformFromArrayListToArray() {
        final int LEN = frames.size();
        mGain = new int[LEN];
        mTimeStamp = new long[LEN];

        for (int i = 0; i < frames.size(); i++) {
            mGain[i] = frames.get(i).getGain();
            mTimeStamp[i] = (long) frames.get(i).getTimestamp();
        }
         
    }

}
