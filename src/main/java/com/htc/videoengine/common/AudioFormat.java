package com.htc.videoengine.common;

/**
 * Holds the PCM layout used to size audio frames. Every setter resets the cached frame size, so
 * getFrameSize() recomputes it after any change.
 */
public class AudioFormat extends PropertyBag {
	/** Sample rate */
	private int mSampleRate = 44100;
	/** encoding bit 3 means 8 bits, 2 means 16 bits*/
	private int mEncodingBit = 2;
	private int mChannelCount = 2;
	private int mFrameTime = 33333;
	// cached frame size, -1 until computed
	private int mFrameSize = -1;
	public void setSampleRate(int value) {
		mSampleRate = value;
		mFrameSize = -1;
	}
	public int getSampleRate() {
		return mSampleRate;
	}
	public void setEncodeBits(int value) {
		mEncodingBit = value;
		mFrameSize = -1;
	}
	public int getEncodeBits() {
		return mEncodingBit;
	}
	public void setChannelCount(int value) {
		mChannelCount = value;
		mFrameSize = -1;
	}
	public int getChannelCount() {
		return mChannelCount;
	}
	public void setFrameTime(int value) {
		mFrameTime = value;
		mFrameSize = -1;
	}
	public int getFrameTime() {
		return mFrameTime;
	}
	/** Get audio frame size.
	 * <br>Note: the unit of frame time is microsecond
	 * @return Return audio frame size in bytes.
	 */
    public int getFrameSize() throws Exception {
    	if(mFrameSize!=-1) {
    		return mFrameSize;
    	}
    	int bytesPerSample = 0;
		// Only codes 2 and 3 are accepted. A channel count of 0 makes the modulo below throw
		// ArithmeticException.
		if (getEncodeBits() == 2) {
			// 16 bits
			bytesPerSample = 2;
		} else if (getEncodeBits() == 3) {
			// 8 bits
			bytesPerSample = 1;
		} else {
			throw new Common.CommonException(
					"Encoding bit not support", -1);
		}

		int bytesPerFrame = bytesPerSample * getChannelCount();
		// The long cast is needed because 176400 * 33333 overflows int. With the defaults this is
		// 4 * 44100 * 33333 / 10^6 = 5879, and rounding up to whole frames gives 5880.
		int audioBufferSize = (int) ((long) bytesPerFrame * getSampleRate() * getFrameTime() / 1000L / 1000);
		int length = audioBufferSize % bytesPerFrame;
		audioBufferSize += (length==0?0:(bytesPerFrame - length));
		
		mFrameSize = audioBufferSize;
		return audioBufferSize;
    }
    /**
     * Convert size to time.
     * @param size Size on bytes
     * @return Return time on microseconds
     */
    public long convertSizeToTime(int size) throws Common.CommonException {
    	int bytesPerSample = 0;
		if (getEncodeBits() == 2) {
			// 16 bits
			bytesPerSample = 2;
		} else if (getEncodeBits() == 3) {
			// 8 bits
			bytesPerSample = 1;
		} else {
			throw new Common.CommonException(
					"Encoding bit not support", -1);
		}

		int bytesPerFrame = bytesPerSample * getChannelCount();
    	// Partial frames are dropped. For example, 5880 bytes is 1470 frames, which is 33333 us at
    	// 44100 Hz. A sample rate of 0 throws ArithmeticException.
    	return ((long)size / bytesPerFrame)* 1000L * 1000L / getSampleRate();
    }
}
