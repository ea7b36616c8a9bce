/*
 * Abstract base for one frame of a GIF: subclasses say where pixels come from and how cache files
 * are named, and this class serves bitmaps at a requested size, optionally with a preset effect or
 * a 256-colour reduction. Each getter first tries a cache file in mTempFolderPath named by
 * getTempFileName, and only on a miss decodes the source, processes it and writes the result back.
 * A cache file holds an object-stream record of raw pixel bytes, width, height and config name,
 * written and read by a matching pair of private methods.
 */
package com.htc.photoenhancer.gif.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.htc.gifCreator.GifCreatorEngine;
import com.htc.photoenhancer.gif.effect.BufferController;
import com.htc.photoenhancer.gif.effect.EffectController;
import com.htc.photoenhancer.gif.effect.PresetXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class Frame
{
	private static String LOG_TAG = Frame.class.getSimpleName();
	
	protected String mPath;
	protected int mIndex;
	protected FrameConstant.FrameType mFrameType = FrameConstant.FrameType.FRAME_TYPE_UNKNOWN;
	/**
	 * Frames start selected; only setSelected changes it.
	 */
	protected boolean mIsSelected = true;
	protected String mTempFolderPath;
	
	private boolean mIsCachedBitmap = false;
	private boolean mIsCached256Bitmap = false;
	
	public Frame(String strPath, int iIndex, FrameConstant.FrameType type, String strTmpFolderPath){
		 Log.d(LOG_TAG, "[Frame] path == " + strPath + ", index == " + iIndex);
		 mPath = strPath;
		 mIndex = iIndex;
		 mFrameType = type;
		 mTempFolderPath = strTmpFolderPath;
	}
	
	public String getPath(){
		Log.d(LOG_TAG, "[getPath] mPath == " + mPath);
		return mPath;
	}
	
	public FrameConstant.FrameType getType(){
		Log.d(LOG_TAG, "[getType] mFrameType == " + mFrameType);
		return mFrameType;
	}
	
	public int getIndex(){
		Log.d(LOG_TAG, "[getIndex] mIndex == " + mIndex);
		return mIndex;
	}
	
	public void setSelected(boolean bSelected){
		Log.d(LOG_TAG, "[setSelected] selected == " + bSelected);
		mIsSelected = bSelected;
	}
	
	public boolean isSelected(){
		Log.d(LOG_TAG, "[isSelected] mIsSelected == " + mIsSelected);
		return mIsSelected;
	}
	
	protected abstract int[] getSrcImageSize(Context context);

	protected abstract String getTempFileName(int iWidth, int iHeight, int iEffectId);
	
	protected abstract Bitmap getBitmapFromOriginalFile(
			int iWidth, int iHeight);
	
	/**
	 * Never throws: no temp folder, an empty name, a missing file or any read error all give null,
	 * which callers treat as a cache miss.
	 */
	protected Bitmap readBitmapFromTempFile(String strTempFile, int iWidth, int iHeight) {
		Log.d(LOG_TAG, "[readBitmapFromTempFile]");
		Bitmap bmpResult = null;
		ObjectInputStream iStream = null;

		if (null == mTempFolderPath) { 
			return bmpResult;
		}
		
		if(strTempFile.isEmpty())
		{
			return bmpResult;
		}
		
		try {
			File file = new File(mTempFolderPath, strTempFile);
			if (file.exists()) {
				
				iStream = new ObjectInputStream(new FileInputStream(file));
				bmpResult = readObject(iStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally also covers a failed readObject, so an opened stream is closed on
			// every path.
			if(iStream != null)
			{
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bmpResult;
	}
	
	/**
	 * Returns true only when the folder exists or could be made, the name is non-empty and
	 * writeObject succeeded; a null folder or bitmap returns false without touching disk.
	 */
	protected boolean writeBitmap2TempFile(Bitmap bitmap, String strTempFile) {
		Log.d(LOG_TAG, "[writeBitmap2TempFile]");
		boolean bResult = false;
		
		if (mTempFolderPath == null || bitmap == null) return bResult;
				
		ObjectOutputStream oos = null;
		try {
			File tempFolder = new File(mTempFolderPath);
			if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
				if (strTempFile.isEmpty()) return false;
				File file = new File(tempFolder, strTempFile);
				if (!file.exists()) file.createNewFile();
				oos = new ObjectOutputStream(new FileOutputStream(file));
				// Success is set only after flush and close finish, so an exception from either
				// leaves the result false.
				if (writeObject(oos, bitmap)) {
					oos.flush();
					oos.close();
					bResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Reads fields in exactly the order writeObject wrote them: pixel array, width, height, config
	 * name. A null array stops the read and yields null.
	 */
	private Bitmap readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		Log.d(LOG_TAG, "[readObject]");
		Bitmap bmp = null;
		byte[] bArray = (byte[]) ois.readObject();
		if(bArray != null){
			int width = ois.readInt();
			int height = ois.readInt();
			String strConfig = (String)ois.readObject();
			// An unknown config name makes valueOf throw, which readBitmapFromTempFile catches and
			// turns into a miss.
			Bitmap.Config config = Bitmap.Config.valueOf(strConfig);
			Bitmap tmp = Bitmap.createBitmap(width, height, config);
			ByteBuffer xyz = ByteBuffer.wrap(bArray);
			// The array must hold at least the bitmap's full pixel byte count or
			// copyPixelsFromBuffer throws, which the caller also treats as a miss.
			tmp.copyPixelsFromBuffer(xyz);
			// A mutable copy is returned and the temporary recycled, so callers such as
			// get256Bitmap can overwrite its pixels.
			bmp = tmp.copy(config, true);
			tmp.recycle();
		}
		return bmp;
	}

	private boolean writeObject(ObjectOutputStream oos, Bitmap bitmap) throws IOException {
		Log.d(LOG_TAG, "[writeObject]");
		boolean bWriteObjectSuccess = false; 
		if (bitmap != null) {
			// Assumes 4 bytes per pixel, as in ARGB_8888; e.g. 320x240 gives 320*240*4 = 307200
			// bytes.
			int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
			ByteBuffer buffer = ByteBuffer.allocate(bytes);
			bitmap.copyPixelsToBuffer(buffer);
			byte[] array = new byte[bytes];
			// ByteBuffer.allocate is heap-backed, so hasArray holds and array() returns the
			// backing store itself.
			if (buffer.hasArray()) {
				try {
					array = buffer.array();
				} catch (BufferUnderflowException e) {
					e.printStackTrace();
					return bWriteObjectSuccess;
				}
			}
			String strConfig = bitmap.getConfig().name();
			// This field order is the file format; readObject must follow it.
			oos.writeObject(array);
			oos.writeInt(bitmap.getWidth());
			oos.writeInt(bitmap.getHeight());
			oos.writeObject(strConfig);
			
			bWriteObjectSuccess = true;
		} else {
			// A null marker lets readObject return null; false is still returned so no success is
			// reported.
			oos.writeObject(null);
		}
		return bWriteObjectSuccess;
	}
	
	/**
	 * With a null context and preset and effect 0, the effect branch of the overload is skipped,
	 * giving a plain decode.
	 */
	public Bitmap getBitmap(int iWidth, int iHeight) {
		Log.d(LOG_TAG, "[getBitmap]");
		
		return getBitmap(null,null,iWidth,iHeight,0);
	}
	
	/**
	 * Negative effect ids become 0, meaning no effect. The lookup key uses the requested size,
	 * while a fresh entry is keyed by the decoded bitmap's actual size, so the two match only when
	 * the decode returns the requested dimensions.
	 */
	public Bitmap getBitmap(Context context,PresetXML presetXML ,int iWidth, int iHeight, int iEffectId) {
		Log.d(LOG_TAG, "[getBitmap] width == " + iWidth + ", height == " + iHeight + ", effectId == " + iEffectId);
		Bitmap bmpResult = null;
		if(iEffectId <= 0)
		{
			Log.d(LOG_TAG, "[getBitmap] effectId <= 0, set to 0");
			iEffectId = 0;
		}
		
		String strTempFile = getTempFileName(iWidth, iHeight, iEffectId);
		bmpResult = readBitmapFromTempFile(strTempFile, iWidth, iHeight);

		if (bmpResult != null) {
			Log.d(LOG_TAG, "[getBitmap] Return bitmap from temp file.");
		} else {
			Log.d(LOG_TAG, "[getBitmap] Return bitmap from original file.");
			bmpResult = getBitmapFromOriginalFile(iWidth, iHeight);
			if (bmpResult == null) return null;
			
			strTempFile = getTempFileName(bmpResult.getWidth(), bmpResult.getHeight(), iEffectId);
			// Rendering needs a positive id, a context and a preset: the pixels go into a
			// BufferController, EffectController renders the id into it, the bitmap is read back
			// and both helpers are released.
			if (iEffectId > 0&&context != null&&presetXML != null)
			{				 
			    BufferController buffJni = new BufferController();
			    buffJni.setInputByteBuffer(bmpResult);
			    EffectController effectController = new EffectController(context,presetXML);
			    effectController.renderEffect(buffJni,iEffectId);
			    bmpResult = buffJni.getBitmapFromInputByteBuffer();      
			    buffJni.release();
			    effectController.release();
			}
			// A failed write is only logged; the bitmap is returned either way.
			if(writeBitmap2TempFile(bmpResult, strTempFile)) {
				Log.d(LOG_TAG, "writeBitmap2TempFile success:" + strTempFile);
			} else {
				Log.d(LOG_TAG, "writeBitmap2TempFile failed:" + strTempFile);
			}
		}
		return bmpResult;
	}
	
	/**
	 * Get the original photo bitmap, with 256 colors.
	 * @return The desired bitmap
	 */
	public Bitmap get256Bitmap(int iWidth, int iHeight){
		Log.d(LOG_TAG, "[get256Bitmap]");
		return get256Bitmap(null, null, iWidth, iHeight, 0);
	}

	/**
	 * The cache key is getBitmap's key plus "_256", so reduced and full-colour entries never share
	 * a file. On a miss the plain frame becomes the destination and the effect frame the colour
	 * source, whose reduced pixels are copied over the destination.
	 */
	public Bitmap get256Bitmap(Context context, PresetXML presetXML, int iWidth, int iHeight, int iEffectId) {
		Log.d(LOG_TAG, "[get256Bitmap] width == " + iWidth + ", height == " + iHeight + ", effectId == " + iEffectId);
		Bitmap bmpResult = null;
		if(iEffectId <= 0)
		{
			Log.d(LOG_TAG, "[get256Bitmap] effectId <= 0, set to 0");
			iEffectId = 0;
		}

		String strTempFile = getTempFileName(iWidth, iHeight, iEffectId) + "_256";
		bmpResult = readBitmapFromTempFile(strTempFile, iWidth, iHeight);
		if (bmpResult != null)
		{
			Log.d(LOG_TAG, "[get256Bitmap] Return bitmap from temp file.");
		} 
		else {
			/***original 256 bitmap***/
			Log.d(LOG_TAG, "[get256Bitmap] Return bitmap from original file.");
			bmpResult = getBitmap(iWidth, iHeight);
			if (bmpResult == null) return null;
			Bitmap bmp = getBitmap(context, presetXML, iWidth, iHeight, iEffectId);
			    	    
			/**get 256 bitmap**/
			byte[] img256 = get256ImgArray(bmp);
			ByteBuffer xyz = ByteBuffer.wrap(img256);
			
			// copyPixelsFromBuffer needs the reduced array to cover bmpResult's full pixel byte
			// count.
			bmpResult.copyPixelsFromBuffer(xyz);
			
			// Keyed by the actual bitmap size, as in getBitmap.
			strTempFile = getTempFileName(bmpResult.getWidth(), bmpResult.getHeight(), iEffectId) + "_256";
			if (writeBitmap2TempFile(bmpResult, strTempFile)) {
				Log.d(LOG_TAG, "writeBitmap2TempFile success:" + strTempFile);
			} else {
				Log.d(LOG_TAG, "writeBitmap2TempFile failed:" + strTempFile);
			}
		}

		return bmpResult;
	}
	
	/**
	 * Nothing is rendered or written here: a hit on the "_256" key is returned, otherwise the raw
	 * decode at the requested size.
	 */
	public Bitmap get256TempBitmapFromHtcVHEffect(Context context, int iWidth, int iHeight, int iColorType){
		Log.d(LOG_TAG, "[get256TempBitmapFromHtcVHEffect] width == " + iWidth + ", height == " + iHeight + ", colorType == " + iColorType);
		
		Bitmap bmpBeforeRender = null;

		if(iColorType <= 0)
		{
			Log.d(LOG_TAG, "[get256TempBitmapFromHtcVHEffect] effectId <= 0, set to 0");
			iColorType = 0;
		}

		String strTempFile = getTempFileName(iWidth, iHeight, iColorType) + "_256";
		bmpBeforeRender = readBitmapFromTempFile(strTempFile, iWidth, iHeight);
		if (bmpBeforeRender != null)
		{
			Log.d(LOG_TAG, "[get256TempBitmapFromHtcVHEffect] Return bitmap from temp file");
			return bmpBeforeRender;
		}
		else{
			bmpBeforeRender = getBitmapFromOriginalFile(iWidth, iHeight);
			if(bmpBeforeRender != null)
			{
				Log.d(LOG_TAG, "[get256TempBitmapFromHtcVHEffect] Return bitmap from original file");
				return bmpBeforeRender;
			}
			else{
				Log.d(LOG_TAG, "[get256TempBitmapFromHtcVHEffect] temp file is null:" + strTempFile);
				return null;
			}
		}

		
	}
	
    /**
     * Same steps as get256Bitmap, but the colour source is getBitmapFromHtcVHEffect, which only
     * reads an entry keyed by colour type or falls back to the raw decode.
     */
    public Bitmap get256BitmapFromHtcVHEffect(Context context, int iWidth, int iHeight, int iColorType){
	    Log.d(LOG_TAG, "[get256BitmapFromHtcVHEffect] width == " + iWidth + ", height == " + iHeight + ", colorType == " + iColorType);
	    Bitmap bmpResult = null;
	    if(iColorType <= 0)
	    {
	    	Log.d(LOG_TAG, "[get256BitmapFromHtcVHEffect] effectId <= 0, set to 0");
	    	iColorType = 0;
	    }
	    
	    String strTempFile = getTempFileName(iWidth, iHeight, iColorType) + "_256";
	    bmpResult = readBitmapFromTempFile(strTempFile, iWidth, iHeight);
	    if (bmpResult != null){
		    Log.d(LOG_TAG, "[get256BitmapFromHtcVHEffect] Return bitmap from temp file");
	    }
	    else{
		    Log.d(LOG_TAG, "[get256BitmapFromHtcVHEffect] Return bitmap from original file.");
		    bmpResult = getBitmap(iWidth, iHeight);
		    if (bmpResult == null) return null;
		    
			Bitmap bmp = getBitmapFromHtcVHEffect(context, iWidth, iHeight, iColorType);

			/**get 256 Bitmap**/
			byte[] img256 = get256ImgArray(bmp);
			ByteBuffer xyz = ByteBuffer.wrap(img256);

			bmpResult.copyPixelsFromBuffer(xyz);
		    
		    // Keyed by the bitmap's actual size plus "_256", matching later lookups only when the
		    // decode returns the requested size.
		    strTempFile = getTempFileName(bmpResult.getWidth(), bmpResult.getHeight(), iColorType)+ "_256";
		    if(writeBitmap2TempFile(bmpResult, strTempFile)) {
			    Log.d(LOG_TAG, "get256BitmapFromHtcVHEffect writeBitmap2TempFile success:" + strTempFile);
		    } else {
			    Log.d(LOG_TAG, "get256BitmapFromHtcVHEffect writeBitmap2TempFile failed:" + strTempFile);
		    }
	    }
	    
		return bmpResult;
	}

	/**
	 * Read-only: looks up an entry keyed by iColorType without the "_256" suffix and never writes
	 * one; iColorType is used as given, with no clamping to 0.
	 */
	public Bitmap getBitmapFromHtcVHEffect(Context context, int iWidth, int iHeight, int iColorType) {
		Log.d(LOG_TAG, "[getBitmapFromHtcVHEffect] width == " + iWidth + ", height == " + iHeight + ", colorType == " + iColorType);
		Bitmap bmpResult = null;
		String strTempFile = getTempFileName(iWidth, iHeight, iColorType);
		bmpResult = readBitmapFromTempFile(strTempFile, iWidth, iHeight);
		if (bmpResult != null) {
			Log.d(LOG_TAG, "[getBitmapFromHtcVHEffect] Return bitmap from temp file.");
		} else {
			Log.d(LOG_TAG, "[getBitmapFromHtcVHEffect] get temp effect bitmap failed, return original file directly");
			bmpResult = getBitmapFromOriginalFile(iWidth, iHeight);

		}
		return bmpResult;
		
	}
	/**
	 * Passes the bitmap's raw 4-byte-per-pixel copy and its dimensions to GifCreatorEngine for
	 * colour reduction; a null bitmap gives null.
	 */
	public byte[] get256ImgArray(Bitmap bitmap){
		Log.d(LOG_TAG, "get256Bitmap");
		int width, height;
		byte[] imgBuffer = null;
		byte[] img256 = null;
		GifCreatorEngine gifCreator = new GifCreatorEngine();        

		if(bitmap != null){
			imgBuffer = bitmap2ByteArray(bitmap);

			if(imgBuffer != null){

				width = bitmap.getWidth();
				height = bitmap.getHeight();
			    img256 = gifCreator.covertFullColorTo256Color(imgBuffer, width, height);

			}
		}
		return img256;
	}    
	
	/**
	 * A recycled bitmap can no longer be drawn or read, so callers must drop their reference
	 * afterwards.
	 */
	public void releaseBitmap(Bitmap bmp)
	{
		if(bmp != null)
		{
			bmp.recycle();
		}
	}
	
	/**
	 * Copies pixels into a heap buffer sized for 4 bytes per pixel and returns its backing array;
	 * e.g. a 2x2 bitmap gives 16 bytes.
	 */
	public static byte[] bitmap2ByteArray(Bitmap bitmap){		
		if(bitmap == null)
		{
			return null;
		}
		else {
			int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
			ByteBuffer buffer = ByteBuffer.allocate(bytes);

			bitmap.copyPixelsToBuffer(buffer);
			byte[] array = buffer.array();
			
			return array;
		}		
	}
}
