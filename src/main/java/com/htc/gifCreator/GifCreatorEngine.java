package com.htc.gifCreator;

import android.util.Log;

/**
 * Loads the native library when the class loads, so nothing here can be used if "jni_gifCreator"
 * cannot be loaded.
 */
public class GifCreatorEngine
{
	private static final String VERSION = "20140507";
	private static final String TAG = "GifCreatorEngine";
	static
	{
		Log.d(TAG, "loadLibrary fd");
		System.loadLibrary("jni_gifCreator");
	}
	
	private native int covertFullto256(byte[] source, byte[] dest, int width, int height);
	private native boolean gifCreate(byte[][] imageArray, int width, int height, int frameNum, String saveGifPath, float fDuration);
	
	/************************************************************************************
	 * Name: covertFullColorTo256Color  
	 * Description:      Convert RGBA data to Index data     
	 * Input: byte[] inputColor RGBA buffer
	 *        width   image width
	 *        height  image height
	 *
	 * Output:  transfer successfully : return byte[]      
	 *      failed : return null
	 ************************************************************************************/	
	public byte[] covertFullColorTo256Color(byte[] inputColor,  int width, int height)
	{
		// The output buffer is the same size as the input. A native result of exactly 1 means
		// success, and any other value makes this return null.
		byte[] outColor = new byte[inputColor.length];
		int result = covertFullto256(inputColor, outColor, width, height);
		if(result!=1)
		{	
			outColor = null;
		}
		return outColor;
	}
	
	/************************************************************************************
	 * Name: gifFileCreate  
	 * Description:      Convert frames to gif      
	 * Input: byte[][] frame bytearray-> convert image in index color
	 *        int width    image w.
	 *        int height   image h.
	 *        int frameNum total frames num
	 *        String saveGifPath
	 *        float fDuration
	 *
	 * Output:  transfer successfully : return true      
	 *      failed : return false
	 ************************************************************************************/
	public boolean gifFileCreate( byte[][] frame, int width, int height, int frameNum, String saveGifPath, float fDuration)
	{	
		Log.d(TAG, "gifCreate");
		// Returns the native result as it is, with no check on the arguments.
		return gifCreate( frame, width, height, frameNum, saveGifPath, fDuration);
	}
	
}
