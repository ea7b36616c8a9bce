/*
 * Analyzes an audio file's per-frame gains on a background thread and suggests trimming sections
 * of a short, medium or long target length. start records the file and mode and launches the
 * worker. The worker creates the sound file, smooths and normalizes the gains into a waveform,
 * computes a moving average, and then finds valley-end hotspots. findValleys turns the hotspots
 * into start/end frame-index lists for all three assisted modes and stores them in per-mode
 * arrays. generateSectionStartAndEnd then picks which pair getValleyStart and getValleyEnd expose.
 * checkTrimmingMode sets the shared duration and spacing fields that each section pass reads.
 */
package com.htc.zeroediting.detector;

import android.content.Context;
import android.util.Log;

import com.htc.zeroediting.detector.segment.FloatWindow2;
import com.htc.zeroediting.detector.soundfile.CheapSoundFile;

import java.io.File;
import java.util.ArrayList;

public class GainAndValleyAnalyzer {
	public static final int ASSISTED_SHORT = 1;
	public static final int ASSISTED_MEDIUM = 2;
	public static final int ASSISTED_LONG = 3;
	public static final int USER_CUSTOMED = 4;

	private static final String LOGTAG = "GainAndValleyAnalyzer";

	/**
	 * Frame indices of the chosen valley ends, in increasing order and at most one per time
	 * window; findValleys replaces the whole list.
	 */
	private ArrayList<Integer> mHotspots = new ArrayList<Integer>();

	private String mFilePath = null;
	private String mAudioFileName = null;
	private long mMusicFileSize = 0;

	/**
	 * Target section length in ms for the mode last passed to checkTrimmingMode, capped at the
	 * music length; it is 0 for USER_CUSTOMED.
	 */
	private long mTrimmingDuration = 0; 
	private int mTrimmingMode = -1; 
	/**
	 * Minimum number of sections a mode must end up with; the padding loop in
	 * generateSectionStartAndEndInternal adds midpoint sections until this count is reached.
	 */
	private int mLeastValleyNum = 0;
	private Context mContext;

	private File mFile = null;
	/**
	 * Timestamp of the last frame, set by findValleys; mLastIndex is that frame's index.
	 */
	private long mMusicLengthMs = 0;  
	private int mLastIndex = 0;
	private CheapSoundFile mSoundFile;
	private String mWaveformFilePath;
	private String mValleyFilePath;
	/**
	 * Tolerance in frames around start+duration within which a hotspot may end a section, and the
	 * minimum distance between a section end and the next start; it stays -1 until an assisted
	 * mode is checked.
	 */
	private int mIndexRangeOfCompensationOfTrimmingTime = -1;

	/**
	 * The Short/Medium/Long start and end arrays are parallel by position; mValleyStart and
	 * mValleyEnd alias one of those pairs.
	 */
	private int[] mValley; 
	private int[] mValleyStart; 
	private int[] mValleyStartShort;
	private int[] mValleyStartMedium;
	private int[] mValleyStartLong;
	private int[] mValleyEnd; 
	private int[] mValleyEndShort;
	private int[] mValleyEndMedium;
	private int[] mValleyEndLong;
	private long[] mTimestamps;
	static final private int SHORT_DUARTION = 15000;
	static final private int MEDIUM_DUARTION = 30000;
	static final private int LONG_DUARTION = 60000;

	static final private int SHORT_COMPENSATION_TIME = 3000;
	static final private int MEDIUM_COMPENSATION_TIME = 6000;
	static final private int LONG_COMPENSATION_TIME = 12000;

	private double[] mWaveform;

	private GainAndValleyAnalyzerListener mGainAndValleyAnalyzerListener = null;

	/**
	 * Returns at once, and the results and listener callback arrive later from another thread.
	 * Calling start again launches another thread that writes the same fields.
	 */
	public void start(final String filePath, final int mode, final Context c) {
		Log.d(LOGTAG, "[kyletrim5+] filePath = " + filePath + " mode = " + mode);

		mContext = c;
		mFilePath = filePath;
		mFile = new File(mFilePath);
		mTrimmingMode = mode;

		// prepare trimming information
		createSoundFileAndGetGain(mode);
	}

	/**
	 * The order of steps matters: the moving average reads the normalized gains that smoothGain
	 * stores, and findValleys reads both. If create yields null or any step throws, only a stack
	 * trace is printed and the listener is never called.
	 */
	private void createSoundFileAndGetGain(final int mode) {
		Thread t = new Thread() {
			private int mMode = mode;

			public void run() {
				try {

					long t1 = System.currentTimeMillis();

					// step1: create the soundFile
					mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(),mContext);

					if (mSoundFile != null) {

						// step2: smooth the gain raw data
						smoothGain();

						// step3: compute moving average
						computeMovingAverage(77);

						// step4: find valleys
						findValleys();

						long t2 = System.currentTimeMillis();
						Log.d(LOGTAG, "[kyletrim5+][perf] Analysis time = "+(t2-t1));

						// Selects again with the mode captured at start, because by this point
						// checkTrimmingMode has overwritten mTrimmingMode with ASSISTED_LONG.
						generateSectionStartAndEnd(mMode);

						if(mGainAndValleyAnalyzerListener != null) {
							mGainAndValleyAnalyzerListener.onAnalysisComplete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Raw frame gains become heights in 0..1, plus an offset for WMA. The gains are averaged with
	 * their neighbours, scaled into 0..255, clipped at rare low and high values, and squared.
	 */
	private void smoothGain() {

		int numFrames = mSoundFile.getNumFrames();
		int[] frameGains = mSoundFile.getFrameGains();
		double[] smoothedGains = new double[numFrames];
		int i;

		// frames with gain 210 are treated as silent
		if (numFrames == 1) {

			if(frameGains[0] == 210)
				frameGains[0] = 0;

			smoothedGains[0] = frameGains[0];
		}
		else if (numFrames == 2) {

			if(frameGains[0] == 210)
				frameGains[0] = 0;
			if(frameGains[1] == 210)
				frameGains[1] = 0;

			smoothedGains[0] = frameGains[0];
			smoothedGains[1] = frameGains[1];
		}
		else if (numFrames > 2) {

			if(frameGains[0] == 210)
				frameGains[0] = 0;
			if(frameGains[1] == 210)
				frameGains[1] = 0;

			// Both end frames use a two-frame mean, so gains 10 and 20 give 15; an interior frame
			// averages three neighbours, so 10, 20, 30 give 20 for the middle one.
			smoothedGains[0] = (
                    ((double)frameGains[0] / (double)2) +
							((double)frameGains[1] / (double)2));
			for (i = 1; i < numFrames - 1; i++) {

				// A 210 frame is forced to 0 instead of being averaged, and that 0 then feeds the
				// next frame's average.
				if(frameGains[i] == 210) {
					frameGains[i] = 0;
					smoothedGains[i] = 0;
				}
				else {
					smoothedGains[i] = (
							((double)frameGains[i - 1] / (double)3) +
									((double)frameGains[i] / (double)3) +
									((double)frameGains[i + 1] / (double)3));
				}
			}
			smoothedGains[numFrames - 1] = (
                    ((double)frameGains[numFrames - 2] / (double)2) +
							((double)frameGains[numFrames - 1] / (double)2));
		}

		// Make sure the range is no more than 0 - 255
		double maxGain = 1.0;
		for (i = 0; i < numFrames; i++) {
			if (smoothedGains[i] > maxGain) {
				maxGain = smoothedGains[i];
			}
		}

		// For example, a peak of 510 gives a scaleFactor of 0.5, while peaks up to 255 leave it at
		// 1.
		double scaleFactor = 1.0;
		if (maxGain > 255.0) {
			scaleFactor = 255 / maxGain;
		}

		// Build histogram of 256 bins and figure out the new scaled max
		maxGain = 0;
		int[] gainHist = new int[256];
		for (i = 0; i < numFrames; i++) {

            //Initial Value is 0, then each frame's value is scaled
			int smoothedGain = (int) (smoothedGains[i] * scaleFactor);

			if (smoothedGain < 0){
				smoothedGain = 0;
			}
			if (smoothedGain > 255){
				smoothedGain = 255;
			}
			if (smoothedGain > maxGain){
				maxGain = smoothedGain;
			}

			gainHist[smoothedGain]++;
		}

		// Build a frequency table of histogram
		double minGain = 0;
		int sum = 0;
		// Raises minGain past the quietest bins until they hold at least numFrames/60 frames, e.g.
		// 100 of 6000. With fewer than 60 frames the limit is 0 and minGain stays 0.
		while (minGain < 255 &&
				sum < numFrames / 60) {
			sum += gainHist[(int) minGain];
			minGain++;
		}

		sum = 0;
		// Likewise lowers maxGain past the loudest numFrames/100 frames (60 of 6000), stopping at
		// 2; the trimmed extremes later saturate at 0 or 1.
		while (maxGain > 2 &&
				sum < numFrames / 100) {
			sum += gainHist[(int) maxGain];
			maxGain--;
		}

		double[] heights = new double[numFrames];

		double range = maxGain - minGain;

		mWaveform = new double[numFrames];

		double norOffset = 0.0;
		// WMA files get a floor added to every height, and the floor is larger for a wider band;
		// for example, a range of 90 gives 0.08.
		if (mSoundFile.getFiletype().equalsIgnoreCase("WMA")) {
			if (range < 30.0) {
				norOffset = 0.0; 
			} else if (range < 80.0) {
				norOffset = 0.03; 
			} else if (range < 110.0) {
				norOffset = 0.08; 
			} else if (range < 140.0) {
				norOffset = 0.13;
			} else { 
				norOffset = 0.15;
			}
		} 

		int zeroConsecutiveCount = 0;
		for (i = 0; i < numFrames; i++) {
			double value = smoothedGains[i] * scaleFactor;

			value = (value - minGain) / range;
			if (value < 0.0){
				value = 0.0;
			}
			if (value > 1.0){
				value = 1.0;
			}

			// Squaring stretches the contrast, so a mid value of 0.5 becomes 0.25 before the
			// offset is added.
			heights[i] = norOffset + value * value;

			// /////////////////ignore the data at last but very little bit
			if (i > numFrames - 120) {
				if (zeroConsecutiveCount >= 10) {
					heights[i] = 0f;
				} else if (i > 0 && (heights[i] == 0) && (heights[i - 1] == 0)) {
					zeroConsecutiveCount++;
				} else {
					zeroConsecutiveCount = 0;
				}
			}
			// ////////////////////////

			mWaveform[i] = heights[i];
		}

		// Store the array in the SoundFile class.
		mSoundFile.setFrameNorGains(heights, numFrames);

	}

	/**
	 * A valley opens when a normalized gain falls below 0.6 times its moving average, and it
	 * closes on the first frame above that level; each closing index becomes a candidate. When the
	 * timestamp moves more than musicLength/60 past the last checkpoint, the lowest-gain candidate
	 * becomes a hotspot and the candidates are cleared. For example, 180000 ms of music gives 3000
	 * ms windows.
	 */
	private void findValleys() {
		int numFrames = mSoundFile.getNumFrames();
		double[] gains = mSoundFile.getFrameNorGains();
		double[] avgGains = mSoundFile.getFrameAvgGains();
		mTimestamps = mSoundFile.getFrameTimestamps();

		ArrayList<Integer> CandidateEdgeGroup = new ArrayList<Integer>();

		ArrayList<Integer> hotSpot = new ArrayList<Integer>();
		boolean valley = false;
		double gainScale = 0.6;
		double minimumGain = 10000;
		long lastValleyTimeMs = 0;

		// Requires at least one frame; the music length is the timestamp of the last frame.
		mMusicLengthMs = mTimestamps[numFrames-1];
		mLastIndex = mSoundFile.getNumFrames() - 1;

		long valleyLeastIntevalMs = mMusicLengthMs / 60;

		Log.d(LOGTAG,"[kyletrim] musicLength = " + mMusicLengthMs +
				" valleyLeastInteval = " + valleyLeastIntevalMs);

		Log.d(LOGTAG,"[kyletrim] numFrames = " + numFrames);

		for (int index = 0; index < numFrames; index++) {
			double scaledAverageGain = avgGains[index] * gainScale;

			if (valley) { // find end of valley
				if (gains[index] < minimumGain) {
					minimumGain = gains[index];
				}
				if (gains[index] > scaledAverageGain) {
					valley = false;
					CandidateEdgeGroup.add(index);
					if (LOG_VALLEY_ENABLE) {
						Log.d(LOGTAG, "[kyletrim] End valley index = " + index
								+ " its timeTag = " + mTimestamps[index]);
					}
				}
			} else { // find start of valley
				// Frames whose moving average stayed 0 can never open a valley, since no height is
				// negative.
				if (gains[index] < scaledAverageGain) {
					valley = true;
					minimumGain = gains[index];
					if (LOG_VALLEY_ENABLE) {
						Log.d(LOGTAG, "[kyletrim] Start valley index = " + index
								+ " its timeTag = " + mTimestamps[index]);
					}
				}
			}

			// Collect the minimum values of each section
			if ((mTimestamps[index] - lastValleyTimeMs) > valleyLeastIntevalMs) {

				//there exists near valley(s)
				if (!(CandidateEdgeGroup.isEmpty())){
					// Picks the candidate with the lowest normalized gain; on a tie the earliest
					// candidate wins.
					int minimumIndex = 0;
					for (int i=1; i < CandidateEdgeGroup.size(); i++){
						if(gains[CandidateEdgeGroup.get(i)] < gains[CandidateEdgeGroup.get(minimumIndex)]) {
							minimumIndex = i;
						}
					}
					hotSpot.add(CandidateEdgeGroup.get(minimumIndex));
				}

				// Candidates still pending in the final window when the loop ends are never turned
				// into hotspots.
				lastValleyTimeMs = mTimestamps[index];
				CandidateEdgeGroup.clear();
			}
		}

		mHotspots = hotSpot;

		if (LOG_VALLEY_ENABLE)
			dumpHotSpot(mHotspots);

		// Start to generate candidate section start and end point
		generateSectionStartAndEndInternal(ASSISTED_SHORT);
		generateSectionStartAndEndInternal(ASSISTED_MEDIUM);
		generateSectionStartAndEndInternal(ASSISTED_LONG);

		//Set default section start and end point
		generateSectionStartAndEnd(mTrimmingMode);
	}

	// Centered moving average of the normalized frame gains
	private void computeMovingAverage(final int span) {
		int numFrames = mSoundFile.getNumFrames();
		double[] frameGains = mSoundFile.getFrameNorGains();
		double[] frameAvgGains = new double[numFrames];
		int windowSize = span;
		int halfWindow = windowSize / 2;

		FloatWindow2 average = new FloatWindow2(windowSize);
		for (int index = 0; index < numFrames; index++) {
			double frameGain = frameGains[index];
			average.add((float) frameGain);
			// Entry 0 and the last halfWindow entries are never written and stay 0.
			if (index > halfWindow) {
				frameAvgGains[index - halfWindow] = average.average();
			}
		}

		// Store the array in the SoundFile class.
		mSoundFile.setFrameAvgGains(frameAvgGains);
	}

	/**
	 * USER_CUSTOMED and unknown modes leave mLeastValleyNum and the tolerance as the previous call
	 * set them.
	 */
	private void checkTrimmingMode(int mode) {
		switch(mode) {
			case ASSISTED_SHORT:
				mTrimmingDuration = (SHORT_DUARTION >= mMusicLengthMs) ? mMusicLengthMs : SHORT_DUARTION;
				mTrimmingMode = ASSISTED_SHORT;
				// Integer division runs before Math.ceil, so 150000 ms gives 2 + 1 = 3; the medium
				// and long modes divide by 100000 and 150000.
				mLeastValleyNum = (int) Math.ceil (mMusicLengthMs / 60000) + 1;
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  leastValleyNum = " + mLeastValleyNum);
				// With 26 ms frames, 3000 ms becomes 115 frames.
				mIndexRangeOfCompensationOfTrimmingTime = timeMsToIndexOfFrame(SHORT_COMPENSATION_TIME);
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  indexRangeOfCompensationOfTrimmingTime = " + mIndexRangeOfCompensationOfTrimmingTime);
				break;

			case ASSISTED_MEDIUM:
				mTrimmingDuration = (MEDIUM_DUARTION < mMusicLengthMs) ? MEDIUM_DUARTION : mMusicLengthMs;
				mTrimmingMode = ASSISTED_MEDIUM;
				mLeastValleyNum = (int) Math.ceil (mMusicLengthMs / 100000) + 1;
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  leastValleyNum = " + mLeastValleyNum);
				mIndexRangeOfCompensationOfTrimmingTime = timeMsToIndexOfFrame(MEDIUM_COMPENSATION_TIME);
				if(LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  indexRangeOfCompensationOfTrimmingTime = " + mIndexRangeOfCompensationOfTrimmingTime);

			    break;

			case ASSISTED_LONG:
				mTrimmingDuration = (LONG_DUARTION < mMusicLengthMs) ? LONG_DUARTION : mMusicLengthMs;
				mTrimmingMode = ASSISTED_LONG;
				mLeastValleyNum = (int) Math.ceil (mMusicLengthMs / 150000) + 1;
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  leastValleyNum = " + mLeastValleyNum);

				mIndexRangeOfCompensationOfTrimmingTime = timeMsToIndexOfFrame(LONG_COMPENSATION_TIME);
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  indexRangeOfCompensationOfTrimmingTime = " + mIndexRangeOfCompensationOfTrimmingTime);

			    break;
			case USER_CUSTOMED:
				mTrimmingDuration = 0; // Playback whole music
				mTrimmingMode = -1; // mark to reflect playback mode

                break;
        	default: // non-assisted
				mTrimmingDuration = MEDIUM_DUARTION;
				mTrimmingMode = ASSISTED_MEDIUM;
                break;
		}
	}

	public void setGainAndValleyAnalyzerListener(GainAndValleyAnalyzerListener listener) {
		mGainAndValleyAnalyzerListener = listener;
	}

	/**
	 * Builds start/end frame-index lists for one mode from mHotspots, pads them up to
	 * mLeastValleyNum, and stores them through refineValleyArray. It needs findValleys to have set
	 * mHotspots, mLastIndex and mTimestamps first.
	 */
	public void generateSectionStartAndEndInternal(int mode) {

		int sectionNum = mHotspots.size();
        ArrayList<Integer> valleyStart = new ArrayList<Integer>();
        ArrayList<Integer> valleyEnd = new ArrayList<Integer>();
		checkTrimmingMode(mode);
		// Section length in frames minus one; for example, 15000 ms at 26 ms per frame gives 576 -
		// 1 = 575.
		final int indexRangeTrimmingTime = timeMsToIndexOfFrame(mTrimmingDuration) - 1;

        if (mHotspots.isEmpty()) {
			if (LOG_VALLEY_ENABLE)
				Log.d(LOGTAG, "[kyletrim]  Entry 0");
			valleyStart.add(0);
			valleyEnd.add(0 + indexRangeTrimmingTime);
        } else if (sectionNum <= 1) {
			if (LOG_VALLEY_ENABLE)
				Log.d(LOGTAG, "[kyletrim]  Entry 1");

			// A single hotspot is used only if a full-length section starting there ends by the
			// last frame; otherwise the section starts at frame 0.
			if ((IndexOfFrameToTimeMs(mHotspots.get(0)) + mTrimmingDuration) > IndexOfFrameToTimeMs(mLastIndex)) {
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  Entry 1.1");
				valleyStart.add(0);
        		valleyEnd.add(0 + indexRangeTrimmingTime);
			} else {
				if (LOG_VALLEY_ENABLE)
					Log.d(LOGTAG, "[kyletrim]  Entry 1.2");
        		valleyStart.add(mHotspots.get(0));
        		valleyEnd.add(mHotspots.get(0) + indexRangeTrimmingTime);
			}
        } else {
			if (LOG_VALLEY_ENABLE)
				Log.d(LOGTAG, "[kyletrim]  Entry 2");

        	// Alternates between taking a hotspot as the start and searching for an end hotspot.
        	// Every exit uses break, so this branch yields at most one start/end pair.
        	boolean hasStart = false;
			// Sentinel indices far before the first frame
			int lastStartIndex = -10000;
			int lastEndIndex = -10000;
			int i;

        	for (i = 0; i < sectionNum; i++) {

        		if (hasStart) { // find end of section
        			int curEndIndex = mHotspots.get(i);

					// A hotspot at least duration-minus-tolerance past the start may end the
					// section, and one beyond duration-plus-tolerance caps the end at
					// start+duration. For example, with start 100, length 575 and tolerance 115,
					// hotspots in 560..790 are used as they are, and later ones give 675.
					if (curEndIndex >= (lastStartIndex + indexRangeTrimmingTime - mIndexRangeOfCompensationOfTrimmingTime)) {
						if (curEndIndex > (lastStartIndex + indexRangeTrimmingTime + mIndexRangeOfCompensationOfTrimmingTime)) {
							if (LOG_VALLEY_ENABLE)
								Log.d(LOGTAG, "[kyletrim] Section " + i
									+ " is generated, end: " + (lastStartIndex + indexRangeTrimmingTime)
									+ " its timeTag = " + mTimestamps[curEndIndex]);
							valleyEnd.add(lastStartIndex + indexRangeTrimmingTime);
							lastEndIndex = lastStartIndex + indexRangeTrimmingTime;

						} else {
							if (LOG_VALLEY_ENABLE)
								Log.d(LOGTAG, "[kyletrim] Section " + i
									+ " is generated, end: " + curEndIndex
									+ " its timeTag = " + mTimestamps[curEndIndex]);
							valleyEnd.add(curEndIndex);
							lastEndIndex = curEndIndex;
						}
						break;

					} else if (hasStart && (i == sectionNum -1)) {
						valleyEnd.add(lastStartIndex + indexRangeTrimmingTime);
						if (LOG_VALLEY_ENABLE)
							Log.d(LOGTAG, "[kyletrim] Section " + i
								+ " is generated, force end: " + (lastStartIndex + indexRangeTrimmingTime)
								+ " its timeTag = " + mTimestamps[curEndIndex]);
						break;
					}

				} else { // find start of section
					int curStartIndex = mHotspots.get(i);

					// A start too late for a full-length section ends the scan. If no start exists
					// yet, the section falls back to frame 0, with its end clipped to one frame
					// before the last.
					if ((IndexOfFrameToTimeMs(curStartIndex) + mTrimmingDuration) > IndexOfFrameToTimeMs(mLastIndex)) {
						if (valleyStart.size() == 0) {
							valleyStart.add(0);
							if (indexRangeTrimmingTime < (mLastIndex - 1)) {
								valleyEnd.add(0 + indexRangeTrimmingTime);
							} else {
								valleyEnd.add(0 + mLastIndex - 1);
							}
						}
						break;
					}

					// if curStartIndex is too close to lastEndIndex, omit first
					// but end of list is allowed
					if ((curStartIndex < (lastEndIndex + mIndexRangeOfCompensationOfTrimmingTime))
							&& (curStartIndex > (lastEndIndex - mIndexRangeOfCompensationOfTrimmingTime))) {
						hasStart = false;
					} else {
						if (LOG_VALLEY_ENABLE)
							Log.d(LOGTAG, "[kyletrim] Section "+ i
									+ " is generated, start: " + curStartIndex
									+ " its timeTag = "+ mTimestamps[curStartIndex]);
						valleyStart.add(curStartIndex);
						lastStartIndex = curStartIndex;
						hasStart = true;
					}

					// add the end on the list
					if (i == sectionNum -1) {
						valleyEnd.add(curStartIndex + indexRangeTrimmingTime);
						if(LOG_VALLEY_ENABLE)
							Log.d(LOGTAG, "[kyletrim] Section " + i
									+ " is generated, force end: " + (curStartIndex + indexRangeTrimmingTime)
									+ " its timeTag = " + mTimestamps[curStartIndex]);
						break;
					}
				}
			}
		}

		/****** valleyStart ********/
		int curValleyNum = valleyStart.size();
        ArrayList<Integer> walkTree = new ArrayList<Integer>();

		// Latest frame at which a full-length section can start; the padding gaps run from 0 up to
		// this frame.
		int possibleEnd = mLastIndex - timeMsToIndexOfFrame(mTrimmingDuration);
		if (LOG_VALLEY_ENABLE)
			Log.d(LOGTAG, "[kyletrim] possibleEnd = " + possibleEnd);

		if (curValleyNum < mLeastValleyNum) {
			if (LOG_VALLEY_ENABLE)
				dumpValley(valleyStart);

			// Each pass inserts the midpoint of the widest gap in [0, starts..., possibleEnd], and
			// on a tie the earlier gap wins. For example, starts [400] with possibleEnd 1000 give
			// gaps of 400 and 600, so 700 is added, with its end at 700 plus the section length.
			for (; curValleyNum < mLeastValleyNum; curValleyNum++) {
				walkTree.add(0);
				walkTree.addAll(valleyStart);
				walkTree.add(possibleEnd);

                int maxRangeIndex = 0;
				for(int i = 0; i < (walkTree.size() - 2); i++) {
					if ((walkTree.get(i + 2) - (walkTree.get(i + 1))) > (walkTree.get(maxRangeIndex + 1) - walkTree.get(maxRangeIndex))) {
						maxRangeIndex = (i + 1);
					}
				}

				int rangeStart = walkTree.get(maxRangeIndex);
				int rangeEnd = walkTree.get(maxRangeIndex + 1);

				int compensateIndex = (rangeStart + rangeEnd)/2;
				if (LOG_VALLEY_ENABLE) {
					Log.d(LOGTAG, "[kyletrim] compensate valleyStart = " + compensateIndex);
					Log.d(LOGTAG, "[kyletrim] compensate valleyEnd = " + (compensateIndex + timeMsToIndexOfFrame(mTrimmingDuration)));
				}

				valleyStart.add(compensateIndex);
				valleyEnd.add(compensateIndex + timeMsToIndexOfFrame(mTrimmingDuration));

				// Starts are sorted again on each pass so the next gap search sees them in order;
				// ends are sorted once after the loop, and the two lists are then paired by
				// position.
				bubbleSort(valleyStart);
				walkTree.clear();
			}
			bubbleSort(valleyStart);
			bubbleSort(valleyEnd);

			if (LOG_VALLEY_ENABLE)
				dumpValley(valleyStart);
		}

		// dumpValley then reads the short-mode arrays, so they must already exist when any other
		// mode is processed.
		refineValleyArray(valleyStart, valleyEnd, mode);

		dumpValley();
	}

	/**
	 * Points the getters at the chosen mode's arrays without copying them. USER_CUSTOMED and
	 * unknown modes yield null, and each pair stays null until its mode has been generated.
	 */
	public void generateSectionStartAndEnd(int mode) {
		switch(mode) {
			case ASSISTED_SHORT:
				mValleyStart = mValleyStartShort;
				mValleyEnd = mValleyEndShort;
				break;
			case ASSISTED_MEDIUM:
				mValleyStart = mValleyStartMedium;
				mValleyEnd = mValleyEndMedium;
				break;
			case ASSISTED_LONG:
				mValleyStart = mValleyStartLong;
				mValleyEnd = mValleyEndLong;
				break;
			default:
				mValleyStart = null;
				mValleyEnd = null;
				break;
		}
	}

	/**
	 * valleyEnd needs at least valleyStart.size() entries; for unknown modes nothing is stored.
	 */
	private void refineValleyArray(ArrayList<Integer> valleyStart,  ArrayList<Integer> valleyEnd, int mode) {
		int valleyNum = valleyStart.size();
		Log.d(LOGTAG, "[kyletrim] valleyNum = " + valleyNum);

		switch(mode) {
			case ASSISTED_SHORT:
				mValleyStartShort = new int[valleyNum];
				mValleyEndShort = new int[valleyNum];
				for(int i = 0; i < valleyNum; i++) {
					mValleyStartShort[i] = valleyStart.get(i);
					mValleyEndShort[i] = valleyEnd.get(i);
				}
				break;
			case ASSISTED_MEDIUM:
				mValleyStartMedium = new int[valleyNum];
				mValleyEndMedium = new int[valleyNum];
				for(int i = 0; i < valleyNum; i++) {
					mValleyStartMedium[i] = valleyStart.get(i);
					mValleyEndMedium[i] = valleyEnd.get(i);
				}
				break;
			case ASSISTED_LONG:
				mValleyStartLong = new int[valleyNum];
				mValleyEndLong = new int[valleyNum];
				for(int i = 0; i < valleyNum; i++) {
					mValleyStartLong[i] = valleyStart.get(i);
					mValleyEndLong[i] = valleyEnd.get(i);
				}
				break;
			default:
				break;
		}
	}

	public String getWaveformFilePath() {
		return mWaveformFilePath;
	}

	public String getValleyFilePath() {
		return mValleyFilePath;
	}

	public double[] getWaveform() {
		return mWaveform;
	}

	public int[] getValley() {
		return mValley;
	}

	public int[] getValleyStart() {
		return mValleyStart;
	}
	public int[] getValleyEnd() {
		return mValleyEnd;
	}

	public long getMusicFileSize() {
		return mMusicFileSize;
	}

	//return "How many millisecond per frame"
	public int getTimeMsPerFrame() {
		// Truncated to whole ms: 1152 samples at 44100 Hz is 26.1 ms, which becomes 26. The sound
		// file must already exist.
		return (int)(1000.0f * ((float) mSoundFile.getSamplesPerFrame() / mSoundFile
				.getSampleRate()));
	}

	/**
	 * Truncates toward zero, so 15000 ms at 26 ms per frame gives 576.
	 */
	private int timeMsToIndexOfFrame(long timeMs) {
		return (int) ((float) timeMs / getTimeMsPerFrame());
	}

	/**
	 * Reverses timeMsToIndexOfFrame only up to truncation: frame 576 maps back to 14976 ms.
	 */
	private long IndexOfFrameToTimeMs(int Index) {
		return (getTimeMsPerFrame() * Index);
	}

	private void dumpHotSpot(ArrayList<Integer> hotspots) {
		Log.d(LOGTAG, "[kyletrim] Dump hotspot index");
		for (int i = 0; i < hotspots.size(); i++) {
			Log.d(LOGTAG, "[kyletrim5+] valleys " + i + " value = " + String.valueOf(hotspots.get(i)));
		}
	}

	private void dumpValley() {
		Log.d(LOGTAG, "[kyletrim] Dump valley");
		for (int i = 0; i < mValleyStartShort.length; i++) {
			Log.d(LOGTAG, "[kyletrim5] mValleyStartShort " + i + " value = " + mValleyStartShort[i]);
			Log.d(LOGTAG, "[kyletrim5] valleyendShort " + i + " value = " + mValleyEndShort[i]);
		}
	}

	private void dumpValley(ArrayList<Integer> in) {
		for (int i = 0; i < in.size(); i++) {
			Log.d(LOGTAG, "[kyletrim5] Valley " + i + " value = " + String.valueOf(in.get(i)));
		}
	}

	/**
	 * Each pass moves the largest remaining value to the end and shrinks the scanned range;
	 * sorting stops after a pass with no swap, and empty or one-element lists finish after one
	 * pass.
	 */
	private void bubbleSort(ArrayList<Integer> x) {
		boolean doMore = true;
		int n = x.size();
		while (doMore) {
			n--;
			doMore = false; // assume this is our last pass over the array
			for (int i=0; i<n; i++) {
				if (x.get(i) > x.get(i+1)) {
					int temp = x.get(i);
					x.set(i, x.get(i+1));
					x.set(i+1, temp);
					doMore = true;
				}
			}
		}
	}

	/**
	 * Compile-time switch for verbose logging, including dumpHotSpot and the per-section traces.
	 */
	private static final boolean LOG_VALLEY_ENABLE = false;

	/**
	 * Called once per successful analysis, on the worker thread, after the selected arrays are
	 * set.
	 */
	public interface GainAndValleyAnalyzerListener {
		public void onAnalysisComplete();
	}
}
