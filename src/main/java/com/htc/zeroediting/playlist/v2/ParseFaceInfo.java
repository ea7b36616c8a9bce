/*
 * Prepares bitmap decode options and finds face rectangles in a bitmap. setDecodeOptions reads
 * only the image size, from a BMP header or from a bounds-only decode, and then picks a sample
 * size. findHumanFacesRect shrinks the bitmap, runs the face detector, turns each face into
 * fractions of the image size, and caches the result under the caller's key. setFaceCache must be
 * called before findHumanFacesRect, because the cache field starts as null.
 */
package com.htc.zeroediting.playlist.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.util.LruCache;

import com.htc.media.internal.BMPLoader;
import com.htc.videohighlights.facedetector.VHFaceDetector;
import com.htc.videohighlights.facedetector.VHFaceInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class ParseFaceInfo {
	private static final String TAG = "ParseFaceInfo";
	private static final int MAX_FDETECTION_BITMAP_BIGSIDE = 640;

	/**
	 * These limits are static and setDecodeOptions can raise them, so the change lasts for every
	 * later call and every instance.
	 */
	private static int MAX_BITMAP_WIDTH  = 480;
	private static int MAX_BITMAP_HEIGHT = 270;
	
	private static class DoubleHolder
	{
		public double value;
	};
	/**
	 * The longer side is capped at 640 and the shorter side is scaled by the same ratio, then
	 * rounded up to even. For 1280x722: ratio 2.0, 722/2 = 361, which becomes 362, giving 640x362.
	 * The ratio is set to 1.0 first, so callers always read a defined value even when the input is
	 * returned unchanged.
	 */
	private static Bitmap scaleDownBitmapForFD(Bitmap input, DoubleHolder inoutScalingRatio)
	{
	    final int srcWidth = input.getWidth();
	    final int srcHeight = input.getHeight();

    	inoutScalingRatio.value = 1.0;
	    
	    // Determine the constrained dimension
	    final boolean width = srcWidth > srcHeight;
	    int bigger = width ? srcWidth : srcHeight;
	    int smaller = width ? srcHeight : srcWidth;

	    if(bigger>MAX_FDETECTION_BITMAP_BIGSIDE)
	    {
	    	inoutScalingRatio.value = bigger / ((double)MAX_FDETECTION_BITMAP_BIGSIDE);
	    	bigger = MAX_FDETECTION_BITMAP_BIGSIDE;
	    	
	    	smaller = (int) ((double)smaller / inoutScalingRatio.value);
	    	smaller = smaller + (smaller%2);
	    
		    final int width_scaled = width ? bigger : smaller;
		    final int height_scaled = width ? smaller : bigger;

		    // Scale down without filtering
	    	Bitmap output = Bitmap.createScaledBitmap(input, width_scaled, height_scaled, false);
	    	
	        return output;
	    }else
	    {
	    	return input;
	    }
	}
	
	public void setDecodeOptions(String cover, BitmapFactory.Options opt) {
		try {
			// The option is set by reflection. If the field is missing or not accessible, the size
			// limits become 960x540 instead.
			Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
			inNativeAlloc.setBoolean(opt, true);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			MAX_BITMAP_WIDTH  = 960;
			MAX_BITMAP_HEIGHT = 540;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			MAX_BITMAP_WIDTH  = 960;
			MAX_BITMAP_HEIGHT = 540;
		}

		BMPLoader.BitmapHeader bh_info = null;
		// In bounds-only mode, decodeFile fills in outWidth and outHeight without loading any
		// pixels.
		opt.inJustDecodeBounds = true;

		FileInputStream fis = null;
		if (cover.toLowerCase(Locale.getDefault()).endsWith(".bmp")) {
			// decode only the BMP header
			BMPLoader bmp = new BMPLoader();
			try {
				fis = new FileInputStream(cover);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bh_info = bmp.getBMPImageHeader(bis);
				bis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (bh_info != null) {
			opt.outWidth = bh_info.mWidth;
			// In a BMP header a negative height marks rows stored top-down, so the absolute value
			// is the real height.
			opt.outHeight = Math.abs(bh_info.mHeight);
		} else {
			BitmapFactory.decodeFile(cover, opt);
		}

		if (opt.outWidth > MAX_BITMAP_WIDTH || opt.outHeight > MAX_BITMAP_WIDTH) {
			float size = Math.max(opt.outWidth, opt.outHeight);
			// The longest side decides the sample size: for 1920x1080 with a limit of 480,
			// ceil(1920/480) gives 4.
			opt.inSampleSize = (int) Math.ceil(size / (float) MAX_BITMAP_WIDTH);
		}

		Log.d(TAG, "opts.inSampleSize = " + opt.inSampleSize);
		// This is reset so the caller's next decode with these options returns pixels.
		opt.inJustDecodeBounds = false;
	}



	public ArrayList<RectF> findHumanFacesRect(String list, Bitmap bitmap) {
		Object tmp = mFaceDetectionCache.get(list);
		ArrayList<RectF> faceArray;
		// On a cache hit the stored list object itself is returned, so changes to it also change
		// the cached entry.
		if (tmp != null && tmp instanceof ArrayList) {
			faceArray = (ArrayList<RectF>) tmp;
		} else {
			faceArray = new ArrayList<RectF>();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (0<width && 0<height && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
				DoubleHolder scalingRatio = new DoubleHolder();
				Bitmap fdBitmap = scaleDownBitmapForFD(bitmap, scalingRatio);
				VHFaceInfo[] faceInfos = VHFaceDetector.runBMPFaceDetection(fdBitmap);
				if (fdBitmap.equals(bitmap) == false)
					fdBitmap.recycle();
				Log.i(TAG, "scalingRatio=" + scalingRatio.value);
				// Each face box becomes fractions in the 0 to 1 range of the detection bitmap's
				// width and height, so it no longer depends on the scaling ratio.
				for (int cnt = 0; cnt < faceInfos.length; ++cnt) {
					VHFaceInfo face = faceInfos[cnt];
					faceArray.add(new RectF((float) face.face_x / fdBitmap.getWidth(),
							(float) face.face_y / fdBitmap.getHeight(), (float) (face.face_x + face.face_w)
									/ fdBitmap.getWidth(), (float) (face.face_y + face.face_h) / fdBitmap.getHeight()));
				}
				mFaceDetectionCache.put(list, faceArray);
			}
			else
			{
				// On this path an empty list is returned and nothing is cached, so the next call
				// with the same key tries detection again.
				Log.e(TAG, "ERROR: unexpected bitmap format! Detection aborted");
			}
		}
		return faceArray;
	}
	

	private LruCache<String, ArrayList<RectF>> mFaceDetectionCache = null;

	public void setFaceCache(LruCache<String, ArrayList<RectF>> cache) {
		mFaceDetectionCache = cache;
	}
}
