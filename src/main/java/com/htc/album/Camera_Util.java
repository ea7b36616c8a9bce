/*
 * Bitmap helpers for an album: transform crops or scales a bitmap to an exact target size, and
 * compressToMiniThumbnail uses it to make square thumbnails. computeSampleSize picks an integer
 * downsampling factor from raw dimensions and a target. saveToFile writes a bitmap to a path as
 * JPEG. The methods share no state except the log tag, and out-of-memory errors are logged and
 * reported as a null result rather than thrown.
 */
package com.htc.album;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Camera_Util {
	private static final String TAG = "Camera_Util";

	/**
	 * Uses RGB_565 when the caller gives no config; synchronized on the class like the full
	 * overload, so transforms never run in parallel.
	 */
	public synchronized static Bitmap transform(Matrix scaler,Bitmap source,int targetWidth,int targetHeight,boolean scaleUp){
	        return transform(scaler,source,targetWidth,targetHeight,scaleUp,Bitmap.Config.RGB_565);
	}
	/**
	 * Returns a targetWidth by targetHeight bitmap, or null on non-positive targets or allocation
	 * failure. The passed matrix may have its scale overwritten.
	 */
	public synchronized static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp, Bitmap.Config config){
		Bitmap b;
        if(targetHeight > 0 && targetWidth > 0){
			if (config == null){
				config = Bitmap.Config.RGB_565;
			}        
			Bitmap b1;
			Log.d(TAG, "[HTCAlbum][Camera_Util][transform]: W: "+(source.getWidth())+"H: "+(source.getHeight()));
			// A negative delta means the source is smaller than the target on that axis.
			int deltaX = source.getWidth() - targetWidth;
			int deltaY = source.getHeight() - targetHeight;

			Log.d(TAG, "[HTCAlbum][Camera_Util][transform]: delta W: "+(deltaX)+"delta H: "+(deltaY));
			// Without scaleUp, a source smaller on either axis is not enlarged: it is centred on a
			// new target-sized bitmap, cropped on any axis where it is larger.
			if(!scaleUp && (deltaX < 0 || deltaY < 0)){
				try{
					b = Bitmap.createBitmap(targetWidth, targetHeight, config);
				}catch(OutOfMemoryError E){
					Log.e(TAG, "[HTCAlbum][Camera_Util][transform]: alloc bitmap OutOfMemoryError: "+E);
					return null;
				}
				android.graphics.Canvas c = new Canvas(b);
				// Example: source 80x120 and target 96x96 give deltas -16 and 24, src
				// (0,12,80,108), dstX 8 and dstY 0, so the source's middle 96 rows are drawn 8
				// pixels in from the left.
				int deltaXHalf = Math.max(0, deltaX / 2);
				int deltaYHalf = Math.max(0,  deltaY / 2);
				Rect src = new Rect(deltaXHalf,deltaYHalf,deltaXHalf + Math.min(targetWidth, source.getWidth()), deltaYHalf + Math.min(targetHeight, source.getHeight()));
				int dstX = (targetWidth - src.width()) / 2;
				int dstY = (targetHeight - src.height()) / 2;
				Rect dst = new Rect(dstX, dstY, dstX + src.width(), dstY + src.height());
				c.drawBitmap(source, src, dst, null);
			}else{
				// Otherwise the source is scaled to cover the target and its centre is cropped
				// out.
				float bitmapWidthF = source.getWidth();
				float bitmapHeightF = source.getHeight();
				float bitmapAspect = bitmapWidthF/bitmapHeightF;
				float viewAspect = (float)targetWidth/targetHeight;
				// A relatively wider source is scaled so its height matches, leaving extra width
				// to crop; a taller one is scaled by width instead.
				if(bitmapAspect > viewAspect) {
					final float scaleDownThreshold = 0.9f;               // only resize if the new size is below 90% or above 100%
					float scaleRate = targetHeight/bitmapHeightF;
					if((scaleRate < scaleDownThreshold) || (scaleRate > 1.f)) {
						scaler.setScale(scaleRate, scaleRate);
					}else{
					       // A rate from 0.9 to 1 means the source is already at least
					       // target-sized on this axis, so it is used unscaled and only cropped.
					       scaler = null;
					}
				}else{
					final float scaleDownThreshold = 0.9f;               // only resize if the new size is below 90% or above 100%
					float scaleRate = targetWidth/bitmapWidthF;
					if((scaleRate < scaleDownThreshold) || (scaleRate > 1.f)) {
						scaler.setScale(scaleRate, scaleRate);
					}else{
						scaler = null;
					}
				}
				if(scaler != null){
					try{
						b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
					}catch(OutOfMemoryError E){
						Log.e(TAG, "[HTCAlbum][Camera_Util][transform]: scaler OutOfMemoryError: "+E);
						return null;
					}
				}
				else
					b1 = source;
			        Log.d(TAG, "[HTCAlbum][Camera_Util][transform]: W: "+(b1.getWidth())+"H: "+(b1.getHeight()));
				// Example: a 400x200 source for 96x96 gives rate 0.48 and a 192x96 b1, so dx1 is
				// 96 and the crop starts at (48,0).
				int dx1 = Math.max(0, b1.getWidth() - targetWidth);
				int dy1 = Math.max(0, b1.getHeight() - targetHeight);
				b = null;
				try{
					// On failure b stays null, but b1 is still released below.
					b = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, targetWidth, targetHeight);
				}catch(OutOfMemoryError E){
					Log.e(TAG, "[HTCAlbum][Camera_Util][transform]: OutOfMemoryError: "+E);
			        }
				// The scaled intermediate is recycled only if it is neither the caller's source
				// nor the returned bitmap, which createBitmap can return unchanged.
				if(b1 != source && b1 != b){
					b1.recycle();
				}
			}
		}
        else
        {
                Log.e(TAG, "[HTCAlbum][Camera_Util][transform]: target height less than zero!");
                b = null;
        }
        return b;
        }

	/**
	 * Default thumbnail edge is 96 pixels.
	 */
	public static Bitmap compressToMiniThumbnail(Bitmap source,boolean needRecycleSource){
                return compressToMiniThumbnail(source,needRecycleSource,96);

	        }
	public static Bitmap compressToMiniThumbnail(Bitmap source,boolean needRecycleSource,int size){
		Bitmap scaledBitmap;
		if(source == null)
		{
			scaledBitmap = null;
		}
		else
		{
			float scaleRate;
			int MINI_THUMB_TARGET_SIZE = size;
			// The scale is taken from the shorter side so that side maps to size.
			if (source.getWidth() < source.getHeight())
			{
			    scaleRate = (float)MINI_THUMB_TARGET_SIZE/source.getWidth();
			}
			else
			{
			    scaleRate = (float)MINI_THUMB_TARGET_SIZE/source.getHeight();
			}
			// transform replaces this scale with its own cover scale, or ignores the matrix when
			// it pads a small source.
			Matrix matrix = new Matrix();
			matrix.setScale(scaleRate, scaleRate);
			scaledBitmap = Camera_Util.transform(matrix, source, MINI_THUMB_TARGET_SIZE, MINI_THUMB_TARGET_SIZE, false);
			// The source is not recycled when transform handed it back as the result.
			if(needRecycleSource && scaledBitmap != source){
				source.recycle();
			}
			if(scaledBitmap != null){
				Log.d(TAG, "[HTCAlbum][Camera_Util][compressToMiniThumbnail]: W: "+(scaledBitmap.getWidth())+"H: "+(scaledBitmap.getHeight()));	
			}
		}
		return scaledBitmap;
		}   
  /**
   * Starts from the larger integer ratio, then lowers it while that would drop a
   * larger-than-target side below target. Example: 1000x700 with target 300 gives 3; 700/3 = 233 <
   * 300, so it returns 2.
   */
  public static int computeSampleSize(int width,int height,int target){
       	  int roughScale;
       	  roughScale = Math.max(width / target, height / target);
        
       	  // Both sides smaller than target give 0, raised to 1 so no downsampling happens.
       	  if(roughScale == 0)
       	  roughScale=1;
       	  else{
             if ((roughScale > 1) &&(width>target) && (width / roughScale < target))
                roughScale--;
             if ((roughScale > 1) &&(height>target) && (height / roughScale < target))
                roughScale--;
      	  }
      	return roughScale;
  }
  /**
   * Writes the bitmap as JPEG at quality 85, replacing any existing file; failures are only
   * logged.
   */
  public static void saveToFile(String filePath,Bitmap b){
  if (b == null)
  	{
                Log.e(TAG, "save to file fail because you didn't provide bitmap");         
  	}
  else
  	{
                File file = new File(filePath);
                FileOutputStream out = null;

                try
                {
                        out = new FileOutputStream(file);
                        b.compress(Bitmap.CompressFormat.JPEG, 85, out);
                }
                catch(Exception e)
                {
                        Log.e(TAG,"compress error",e);
                }
                finally
                {
                        // Close runs even when compress throws, so the stream is not left open.
                        try
                        {
                                if(out != null){
                                out.close();
                                }       
                        }
                        catch(IOException e)
                        {
                        // a failed close is ignored
                        }
                }		
  }
  }
}
