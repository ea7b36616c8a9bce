/*
 * A lazily created singleton that binds each ImagePredefine constant to a drawable resource in its
 * constructor and decodes those drawables into Bitmaps on demand. setContext must be called before
 * any decode, because getImageBmp reads resources through the stored context. getImageBmpBatch
 * fills a caller array in enum declaration order. Each decode reads the image bounds first, then
 * decodes the pixels with a computed sample size.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.photoenhancer.R;

public class Effect3DImageManager 
{
	/**
	 * Stays null until setContext is called.
	 */
	Context mContext = null;
	int mMatrixInfoSource = 0;
	int mMatrixAnimateMode = 1;
	private static Effect3DImageManager mImageManager = null;
	/**
	 * Creates the single instance on the first call, so the constructor runs once and writes
	 * resource ids into the shared enum constants.
	 */
	public static Effect3DImageManager getInstance() { 
		if (mImageManager == null) {
			mImageManager = new Effect3DImageManager();
		}
		return mImageManager; 
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * The ids are stored in the enum constants themselves, so getResId returns 0 for every
	 * constant until this constructor has run.
	 */
	private Effect3DImageManager() {
		ImagePredefine[] predefineList = ImagePredefine.values();
        for (ImagePredefine predefine : predefineList) {
            switch (predefine) {
            case PATTERN_SPRING_1:
            	predefine.setResId(R.drawable.effect_sakura01);
                break;
            case PATTERN_SPRING_BLUR_1:
            	predefine.setResId(R.drawable.effect_sakura01_blur);
                break;
            case PATTERN_SPRING_2:
            	predefine.setResId(R.drawable.effect_sakura02);
                break;
            case PATTERN_SPRING_BLUR_2:
            	predefine.setResId(R.drawable.effect_sakura02_blur);
                break;
            
            case PATTERN_SUMMER_1:
            	predefine.setResId(R.drawable.effect_dandelion_01);
                break;
            case PATTERN_SUMMER_BLUR_1:
            	predefine.setResId(R.drawable.effect_dandelion_01_blur);
                break;
            case PATTERN_SUMMER_2:
            	predefine.setResId(R.drawable.effect_dandelion_02);
                break;
            case PATTERN_SUMMER_BLUR_2:
            	predefine.setResId(R.drawable.effect_dandelion_02_blur);
            	break;
            
            case PATTERN_FALL_1:
            	predefine.setResId(R.drawable.effect_maple_01);
                break;
            case PATTERN_FALL_BLUR_1:
            	predefine.setResId(R.drawable.effect_maple_01_blur);
                break;
            case PATTERN_FALL_2:
            	predefine.setResId(R.drawable.effect_maple_02);
                break;
            case PATTERN_FALL_BLUR_2:
            	predefine.setResId(R.drawable.effect_maple_02_blur);
                break;
                
            case PATTERN_WINTER_0:
            	predefine.setResId(R.drawable.effect_snowflake_00);
            	break;
            case PATTERN_WINTER_BLUR_0:
            	predefine.setResId(R.drawable.effect_snowflake_00_blur);
            	break;
            case PATTERN_WINTER_1:
            	predefine.setResId(R.drawable.effect_snowflake_01);
            	break;
            case PATTERN_WINTER_BLUR_1:
            	predefine.setResId(R.drawable.effect_snowflake_01_blur);
            	break;
            case PATTERN_WINTER_2:
            	predefine.setResId(R.drawable.effect_snowflake_02);
                break;
            case PATTERN_WINTER_BLUR_2:
            	predefine.setResId(R.drawable.effect_snowflake_02_blur);
            	break;
            case PATTERN_FOUR_SEASONS_CURVE:
            	predefine.setResId(R.drawable.fourseasonscurve);
            	break;
            case PATTERN_SKETCH:
        		predefine.setResId(R.drawable.effect_sketch);
        		break;
            } // end switch
        }
    } // end constructor
 
	/**
	 * dstAry needs at least ImagePredefine.values().length slots (20), or the loop throws
	 * ArrayIndexOutOfBoundsException; slot i receives the bitmap for ordinal i.
	 */
	public void getImageBmpBatch(Bitmap[] dstAry) 
	{
		int u32_DstIdx = 0;
		ImagePredefine[] predefineList = ImagePredefine.values();
        for (ImagePredefine predefine : predefineList)
        {
			dstAry[u32_DstIdx++] = getImageBmp(predefine);
        }
	}
	
	public Bitmap getImageBmp(ImagePredefine ImgPredefine) 
	{
		// Throws NullPointerException if setContext was never given a context.
		return decodeSampledBitmapFromResource(mContext.getResources(), ImgPredefine.getResId());
	}
	
	private Bitmap decodeSampledBitmapFromResource(Resources res, int imgResId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With bounds-only decoding, no bitmap is returned, but outWidth and outHeight are filled
		// in for the size calculation.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, imgResId, options);
		// The image's own size is passed as the requested size, so neither dimension exceeds it,
		// the test in calculateInSampleSize fails, and the sample size is 1, giving a full-size
		// decode.
		options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);
		// Reset so that the second decode produces pixels rather than only bounds.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, imgResId, options);
	}
	
	/**
	 * Example: a 1000x800 image requested at 200x200 gives halves of 500x400. At sample size 1,
	 * 500>200 and 400>200, so it doubles to 2. At 2, 250>200 but 200>200 fails, so the result is 2
	 * and the decode is 500x400.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // If neither dimension exceeds the request, the result stays 1 and no downsampling
	    // happens.
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight &&
	                (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
}
