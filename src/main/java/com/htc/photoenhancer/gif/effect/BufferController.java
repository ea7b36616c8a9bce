/*
 * Holds two equally sized native pixel buffers of 4 bytes per pixel and uses them as a ping-pong
 * pair, where one index marks the input and the other slot is the output. setInputByteBuffer must
 * run first: it sizes both buffers from a Bitmap and copies that Bitmap's pixels into the input.
 * After each render step, switchBuffer swaps the roles so the last output becomes the next input.
 * getBitmapFromInputByteBuffer then reads the latest result back into a Bitmap, and release frees
 * both native buffers.
 */
package com.htc.photoenhancer.gif.effect;

import android.graphics.Bitmap;
import android.util.Log;

import com.morpho.lib.utils.NativeMemoryAllocator;

import java.nio.ByteBuffer;

public class BufferController {

	final private static String LOG_TAG = BufferController.class.getName();

	private int mWidth;
	private int mHeight;
	private String mConfigName;
	/**
	 * shrink ratio for quick preview
	 */
	private int mPreviewShrinkRatio = 1;
	
	/**
	 * mByteBufferCurrent (0 or 1) selects the input slot in this array; the other slot is the
	 * output.
	 */
	private ByteBuffer[] mByteBuffer = new ByteBuffer[2];
	private int mByteBufferCurrent = 0;
	
	public BufferController() {
		super();	
	}
	
	public void release() {
		for (int i = 0; i < mByteBuffer.length; i++) {
			if (mByteBuffer[i] != null) {
				NativeMemoryAllocator.freeBuffer(mByteBuffer[i]);
				mByteBuffer[i] = null;
			}
		}
	}
	
	public int getPreviewShrinkRatio() {
		return mPreviewShrinkRatio;
	}
	
	public void setInputByteBuffer(Bitmap bmp) {
		Log.d(LOG_TAG, "[setInputByteBuffer] bmp == " + bmp);
		if (bmp == null) {
			throw new IllegalArgumentException("bmp == " + bmp);
		}
		
		mWidth = bmp.getWidth(); 
		mHeight = bmp.getHeight();
		mConfigName = bmp.getConfig() == null ? null : bmp.getConfig().name(); 
		Log.d(LOG_TAG, "[setInputByteBuffer] mWidth == " + mWidth + ", mHeight == " + mHeight); 
		
		// Both buffers are freed and reallocated on every call, so any ByteBuffer handed out
		// earlier must not be used afterwards. For example, a 100x50 bitmap gives 20,000 bytes per
		// buffer.
		for (int i = 0; i < mByteBuffer.length; i++) {
			if (mByteBuffer[i] != null) {
				NativeMemoryAllocator.freeBuffer(mByteBuffer[i]);
				mByteBuffer[i] = null;
			}
			
			// 4 bytes per pixel
			int bufferSize = mWidth * 4 * mHeight;
			mByteBuffer[i] = NativeMemoryAllocator.allocateBuffer(bufferSize);
		}
		
		// copy bitmap's pixels to byte buffer 
		bmp.copyPixelsToBuffer(getInputByteBuffer());
	}

	public ByteBuffer getInputByteBuffer() {
		Log.d(LOG_TAG, "[getInputByteBuffer] mByteBuffer == " + mByteBuffer);
		if (mByteBuffer == null || mByteBuffer[mByteBufferCurrent] == null) {
			return null;
		}
		
		mByteBuffer[mByteBufferCurrent].rewind();
		mByteBuffer[mByteBufferCurrent].position(0);
		
		return mByteBuffer[mByteBufferCurrent];
	}

	public ByteBuffer getOutputByteBuffer() {
		Log.d(LOG_TAG, "[getInputByteBuffer] mByteBuffer == " + mByteBuffer);
		// (~current) & 1 picks the other slot: current 0 gives 1, and current 1 gives 0.
		if (mByteBuffer == null || mByteBuffer[(~mByteBufferCurrent) & 0x1] == null) { 
			return null;
		}
		
		mByteBuffer[(~mByteBufferCurrent) & 0x1].rewind();
		mByteBuffer[(~mByteBufferCurrent) & 0x1].position(0);
		
		return mByteBuffer[(~mByteBufferCurrent) & 0x1];
	}
	
	public Bitmap getBitmapFromInputByteBuffer() {
		// Requires setInputByteBuffer first. If the source bitmap had no config, mConfigName is
		// null and Config.valueOf throws.
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.valueOf(mConfigName));
		ByteBuffer bf = getInputByteBuffer();
		if (bmp != null && bf != null) {
			bmp.copyPixelsFromBuffer(bf);	
		} else {
			bmp = null;			
		}
		return bmp;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void switchBuffer() {
		// Flips 0 to 1 and 1 to 0.
		mByteBufferCurrent = ++mByteBufferCurrent & 0x1;
	}
}
