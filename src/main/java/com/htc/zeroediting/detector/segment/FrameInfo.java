/*
 * Holds per-frame audio data: the raw gain, its smoothed normalized value, a timestamp, and the
 * segmentation flags that Waveform's passes set and read. The static smooth turns the raw gain of
 * each frame into a normalized gain in 0..1. It uses a three-point moving average, then a 256-bin
 * histogram that trims the quietest and loudest frames, then squaring. Segment edges carry a
 * separate major flag, which only the two-argument setter changes.
 */
package com.htc.zeroediting.detector.segment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FrameInfo {
    private double timestamp;
    private int frameNumber;
    private double normalizedGain;	// Fixed to range 0..1
    private int gain;
	private boolean segementEdge;
	private boolean segementMajorEdge;
	private int segment;
	private boolean inZone;
	private double averageGain;
	
	private int blockType;
	public static final int BLOCK_TYPE_LONG = 0;
	public static final int BLOCK_TYPE_SHORT = 1;

    /**
     * segment starts at -1, the same value Waveform.updateEdges starts from, so a leading run of
     * unassigned frames is not marked as a new segment.
     */
    public FrameInfo() {
        segementEdge = false;
        segementMajorEdge = false;
        segment = -1;
    }

    public void setBlockType(int type) {
        blockType = type;
    }

    public static void smooth(List<FrameInfo> frames) {
        double[] inFrames = new double[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            inFrames[i] = frame.getGain();
        }

        double[] outFrames = smooth(frames.size(), inFrames);

        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            frame.setNormalizedGain(outFrames[i]);
        }
    }

    /**
     * Uses a three-point average, two-point at each end, and copies the values when there are only
     * one or two; beta stays 1 unless the smoothed peak exceeds 255, and otherwise scales that
     * peak down to 255.
     */
    private static double[] smooth(int count, double[] data) {
        double y[] = new double[count];

        if (count == 1) {
            y[0] = data[0];
        }
        else if (count == 2) {
            y[0] = data[0];
            y[1] = data[1];
        }
        else if (count > 2) {
            y[0] = data[0] / 2.0 + data[1] / 2.0;
            for (int i = 1; i < count - 1; i++) {
                y[i] = data[i - 1] / 3.0 + data[i] / 3.0 + data[i + 1] / 3.0;
            }
            y[count - 1] = data[count - 2] / 2.0 + data[count - 1] / 2.0;
        }

        double max = 1;
        for (int i = 0; i < count; i++) {
            if (y[i] > max) {
                max = y[i];
            }
        }

        double beta = 1;
        if (max > 255) {
            beta = 255 / max;
        }

        // Normalize to 0..1 and find range 
        //
        max = 0;
        int[] hist = new int[256];
        for (int i = 0; i < count; i++) {
            int scaledGain = (int) (y[i] * beta);

            if (scaledGain < 0) scaledGain = 0; 
            if (scaledGain > 255) scaledGain = 255; 

            if (scaledGain > max) {
                max = scaledGain;
            }

            hist[scaledGain] += 1;
        }

        double min = 0;
        // Each pass adds a bin and then moves min up, so min ends one bin above the bin where the
        // lowest count/20 frames are used up; with fewer than 20 frames count/20 is 0 and min
        // stays 0.
        for (int sum = 0; min < 255 && sum < count / 20; min++) {
            sum += hist[(int) min];
        }

        // Work down from top allowing 1% discard
        for (int sum = 0; max > 2 && sum < count / 100; max--) {
            sum += hist[(int) max];
        }



        double[] z = new double[count];
        double scale = max - min;
        for (int i = 0; i < count; i++) {
            // Worked value: y*beta 150 with min 50 and max 250 gives d 0.5 and z 0.25; squaring
            // pushes quiet frames further toward 0.
            double d = (y[i] * beta - min) / scale;
            if (d < 0) d = 0;
            if (d > 1) d = 1;
            z[i] = d * d;
        }

        return z;
    }

    public double getNormalizedGain() {
        return normalizedGain;
    }

    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Writes the raw gain, not the normalized one, as one decimal line in the platform default
     * charset.
     */
    public void write(FileOutputStream fos) throws IOException {
        String str = gain + "\n";

        fos.write(str.getBytes());
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setNormalizedGain(double d) {
        this.normalizedGain = d;
    }

    public boolean isSegmentEdge() {
        return segementEdge;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setSegmentEdge(boolean b) {
        this.segementEdge = b;
    }

    /**
     * The one-argument form leaves the major flag as it was.
     */
    public void setSegmentEdge(boolean b, boolean major) {
        this.segementEdge = b;
        this.segementMajorEdge = major;
    }
    public boolean IsEdge(){
        return segementEdge;
    }
    public boolean IsMajorEdge(){
        return segementMajorEdge;
    }
    public void setInZone(boolean b) {
        this.inZone = b;                
    }
    public boolean isInZone() {
        return inZone;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public int getSegment() {
        return segment;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
    
    int getGain() {
        return gain;
    }
    
    /**
     * True for an edge whose major flag equals the argument: false selects edges set without the
     * major flag, true selects major ones.
     */
    public boolean isSegmentEdge(boolean unSegmentedEdges) {
        return segementEdge && segementMajorEdge == unSegmentedEdges;
    }

    public void setAverageGain(double average) {
        this.averageGain = average;
        
    }
    public double getAverageGain() {
        return averageGain;
    }
}
