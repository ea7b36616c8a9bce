/*
 * Supplies a frame whose pixels come from an image file at mPath, decoded through ImageLib's
 * handle calls into a 32-bit ARGB bitmap of the requested size. The cache names it builds hold the
 * path, index, effect id and size, so the base class can find a decoded or rendered copy again.
 */
package com.htc.photoenhancer.gif.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.htc.album.imagelib.ImageLib;
import com.morpho.lib.utils.graphics.ResizedBitmap;

import java.io.File;

public class BurstFrame extends Frame {

	private static String LOG_TAG = BurstFrame.class.getSimpleName();
	
	public BurstFrame(String strPath, int iIndex, FrameConstant.FrameType type, String strTmpFolderPath) {
		super(strPath, iIndex, type, strTmpFolderPath);
		Log.d(LOG_TAG, "[BurstFrame] -");
	}
	
	@Override
	protected Bitmap getBitmapFromOriginalFile(int outWidth, int outHeight) {
		
		// Rotation is passed as 0, so the file is decoded unrotated; null comes back when no
		// decoder handle could be opened.
		Bitmap bmp = decodeNativeBitmap(mPath, outWidth, outHeight, 0);
		return bmp;
	}
	
	@Override
	protected String getTempFileName(int iWidth, int iHeight, int iEffectId) {
		String strPath = null;
		Log.d(LOG_TAG, "[getTempFileName] width == " + iWidth + ", height == " + iHeight + ", effectId == " + iEffectId);
		 // Separators become '%' so the whole path fits in one file name inside the temp folder;
		 // e.g. /a/b.jpg, index 3, effect 0, 320x240 gives %a%b.jpg#3$0$320$240.
		 strPath = mPath.replace(File.separatorChar, '%') + "#" + mIndex + "$"
				+ iEffectId + "$" + iWidth + "$" + iHeight;
		Log.d(LOG_TAG, "[getTempFileName] " + strPath);
		return strPath;
	}

	private Bitmap decodeNativeBitmap(String strFilePath, int outWidth,
			int outHeight, int iInRotation) {
		Log.d(LOG_TAG, "[decodeNativeBitmap]");
		Bitmap bmp = null;

		// A zero handle means decoding could not start, so every handle call is skipped and null
		// is returned.
		int imageLibHandle = ImageLib.sInstance().decodeBegin();
		if (imageLibHandle != 0) {
			ImageLib.sInstance().setDegree(imageLibHandle, iInRotation);
			ImageLib.sInstance().setPreferSize(imageLibHandle, outWidth,
					outHeight);
			ImageLib.sInstance().loadFromFilePath(imageLibHandle, strFilePath);
			ImageLib.sInstance().setBitmapColorDepth(imageLibHandle, 32);
			// keep iterating until the decoder reports completion
			while (0 == ImageLib.sInstance().decodeIterate(imageLibHandle, 2000L))
				;
			// The target is created at the requested size, not the picture's own size, before it
			// is handed to decodeEnd with the handle.
			bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			ImageLib.sInstance().decodeEnd(imageLibHandle, bmp);
		} else
			bmp = null;
		return bmp;
	}
	
	@Override
	protected int[] getSrcImageSize(Context context) {
		int[] iaSize = new int[2];
		Uri oUri = Uri.fromFile(new File(mPath));
		
		// The array is passed for getPictureSize to fill with width and height; entries it leaves
		// unset stay 0.
		ResizedBitmap.getPictureSize(context.getContentResolver(), oUri, iaSize);
		return iaSize;
	}
}
