/*
 * Holds per-frame data for WMA audio, with a factory that registers it under the "wma" extension.
 * It does not override ReadFile, so its arrays, frame count, sample rate and duration come from
 * the setters, as filled by the WMA path of CheapSoundFile.create(String, Context).
 * createFakeWaveform() can instead make up gains and timestamps from a duration and sample rate
 * set beforehand.
 */
package com.htc.zeroediting.detector.soundfile;

import android.util.Log;

import java.util.Random;

public class CheapWMA extends CheapSoundFile {
	public static Factory getFactory() {
        return new Factory() {
        	public CheapSoundFile create() {
                return new CheapWMA();
            }
            public String[] getSupportedExtensions() {
                return new String[] { "wma" };
            }
        };
    }

	// Member variables containing frame info
    private int[] mFrameOffsets;
    private int[] mFrameLens;
    private int[] mFrameGains;
    private double[] mFrameAvgGains;
    private double[] mFrameNorGains;
    private long[] mFrameTimestamps;
    /**
     * Starts as a one-element array rather than null, so getIsValleys() returns an array even
     * before setIsValleys() is called.
     */
    private boolean[] mIsValleys = {false};
    private int[] mHotSpot;
    private int mMaxFrames;
    private int mBitrateSum;
    private int mMinGain;
    private int mMaxGain;
    private int mNumFrames;
    private int mAvgBitRate; 
    private int mFileSize;
    private int mGlobalSampleRate;
    private int mGlobalChannels;
    private long mMusicDurationMs;

    public int getNumFrames() {
        return mNumFrames;
    }

    public void setNumFrames(int num) {
    	mNumFrames = num;
    }


    public int[] getFrameOffsets() {
        return mFrameOffsets;
    }

    public int getSamplesPerFrame() {
        // Samples in 30 ms, worked out in long: 30000 × 44100 / 1,000,000 = 1323, and at higher
        // rates such as 96000 Hz the product would exceed the int range.
        return (int) ((30000L * this.mGlobalSampleRate) / 1000000L);
    }

    public int[] getFrameLens() {
        return mFrameLens;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public double[] getFrameAvgGains(){
    	return mFrameAvgGains;
    }

    public void setFrameAvgGains(double[] avgGains) {
    	mFrameAvgGains = avgGains;
    }
    
    public double[] getFrameNorGains(){
    	return mFrameNorGains;
    }
    
    public void setFrameNorGains(double[] norGains, int frameNum){
    	mFrameNorGains = new double[frameNum];
    	mFrameNorGains = norGains;
    }
    
    public boolean[] getIsValleys() {
    	return mIsValleys;
    }
    
    public void setIsValleys(boolean[] isValleys) {
    	mIsValleys = isValleys;
    }
    
    public long[] getFrameTimestamps(){
    	return mFrameTimestamps;
    }
    
    /**
     * Stores the caller's array reference, so later changes the caller makes to it show through
     * here.
     */
    public void setFrameTimestamps(long[] timeStamp) {
    	mFrameTimestamps = timeStamp;
    }
    
    public int[] getHotSpot(){
    	return mHotSpot;
    }
    
    public void setHotSpot(int[] hotSpot, int num){
    	mHotSpot = new int[num];
    	mHotSpot = hotSpot;
    }
    public void setFrameGain(int[] gain){
    	
    	mFrameGains = new int[gain.length];
    	mFrameGains = gain;
    }

    public int getFileSizeBytes() {
        return mFileSize;
    }

    public int getAvgBitrateKbps() {
        return mAvgBitRate;
    }

    public int getSampleRate() {
        return mGlobalSampleRate;
    }
    
    public void setSampleRate(int sampleRate){
    	mGlobalSampleRate = sampleRate;
    }

    public int getChannels() {
        return mGlobalChannels;
    }

    public String getFiletype() {
        return "WMA";
    }
    
    public void setMusicDuration(long durationMs){
    	mMusicDurationMs = durationMs;
    }
    
    public void createFakeWaveform(){

    	// Length of 1024 samples in whole milliseconds, truncated: at 44100 Hz this is about 23.2
    	// ms, which becomes 23. The sample rate and duration must be set first; with a rate of 0
    	// the float is infinite, casts to Long.MAX_VALUE and yields no frames.
    	long timeMsPerFrame = (long)((1.0f / this.mGlobalSampleRate) * 1000.0f * 1024.0f); // duration of 1024 samples in ms
    	// For example, 180,000 ms / 23 gives 7826 frames.
    	int frameNum = (int)(mMusicDurationMs/timeMsPerFrame);
    	Log.d("CheapWMA", "[sam]timeMsPerFrame = " + timeMsPerFrame + " mMusicDurationMs " + mMusicDurationMs + " frameNum = " + frameNum);
    	
    	
    	int time = 0;
    	Log.d("CheapWMA", "1111111111111111111111111111111");
    	mNumFrames = frameNum;
    	
    	mFrameGains = new int[frameNum];
    	mFrameTimestamps = new long[frameNum];
    	
    	// Gains fall in four bands: a quieter opening of 300 frames, a louder body, 50 quieter
    	// frames, and the last 150 frames at zero. With fewer than 300 frames, every frame lands
    	// in the first band.
    	for(int i=0; i<frameNum; i++){
    		Random r = new Random();
    		if(i<300){
    			int n = r.nextInt(150); // 0~149
    			this.mFrameGains[i] = n;
    		}
    		else if(i< frameNum - 200){
    			int n = r.nextInt(150) + 80; // 80~229
    			this.mFrameGains[i] = n;
    		}
    		else if(i<frameNum - 150 ){
    			int n = r.nextInt(100); // 0~99
    			this.mFrameGains[i] = n;
    		}
    		else this.mFrameGains[i] = 0;
    		
    		this.mFrameTimestamps[i] = time;
    		// Timestamps step by the truncated frame length, e.g. 23 ms per frame at 44100 Hz,
    		// which puts frame 100 at 2300 ms.
    		time += timeMsPerFrame;
    	}

    }
}
