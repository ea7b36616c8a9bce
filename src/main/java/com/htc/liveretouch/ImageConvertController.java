/*
 * Turns a JPEG file, or a frame pulled from a ZoePackage video, into a YUV420 semiplanar byte
 * array, and also produces resized Bitmaps. The full-size file path reads the JPEG dimensions and
 * then decodes straight into a native buffer in YUV form. The scaled paths first get an ARGB_8888
 * Bitmap, then convertYUVfromARGB8888 copies its pixels into native RGBA memory and converts them
 * with ImageConverter. Every YUV producer writes the size of the image it handled into shared
 * static fields. Callers should read getImageWidth/getImageHeight right after a conversion and
 * before starting another, because these unsynchronized statics are overwritten by each call.
 */
package com.htc.liveretouch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.morpho.app.utils.JpegIO;
import com.morpho.lib.utils.NativeMemoryAllocator;
import com.morpho.lib.utils.graphics.ImageConverter;

import java.nio.ByteBuffer;

public class ImageConvertController {

	private final static String LOG_TAG = "ImageConvertController";

	/**
	 * Width and height of the last image handled, and 0 until the first one. They are not reset on
	 * failure: the file-based getYUVdata sets them as soon as getJPEGSize succeeds, even if the
	 * later decode fails.
	 */
	private static int image_width = 0, image_height = 0;
	
	public static int getImageWidth(){
		return image_width;
	}
	public static int getImageHeight(){
		return image_height;
	}
	
	/**
	 * Decodes the whole JPEG into YUV420 semiplanar data and returns null when the path is null,
	 * the size can't be read, allocation fails or decoding fails. The do/while(false) lets each
	 * failure break to the single return, and every native buffer allocated here is freed before
	 * that return.
	 */
	public static byte[] getYUVdata(String filepath) {
		byte[] YUVData = null;
		Log.d(LOG_TAG, "getYUVdata() - start , filepath : "	+ filepath);
		if(null != filepath) {
            long getYUVdata = System.currentTimeMillis();
            
            int []imageSize = new int[2];
            
            do {
                // A return of 0 means imageSize was filled as {width, height}.
                int ret = JpegIO.getJPEGSize(filepath, imageSize);
                if(ret == 0) {
                    image_width = imageSize[0];
                    image_height = imageSize[1];
                    Log.d(LOG_TAG, "getYUVdata() - image_width:" + image_width + ",image_height:" + image_height);
                } else {/* cannot read jpeg file */
                    break;
                }
                
                String formatStr = "YUV420_SEMIPLANAR";
                int native_memory_size = 0;
                 // formatStr is a fixed literal, so only the YUV420_SEMIPLANAR branch runs. The ==
                 // reference test matches because identical string literals in one class are the
                 // same interned object.
                 if(formatStr == "RGB565") {
                     native_memory_size =  image_width*image_height*2;
                 } else if(formatStr == "RGB888") {
                     native_memory_size =  image_width*image_height*3;
                 } else if(formatStr == "RGBA8888") {
                     native_memory_size =  image_width*image_height*4;
                 } else if(formatStr == "YUV420_SEMIPLANAR") {
                     // Semiplanar YUV420 uses a full-resolution Y plane plus interleaved chroma at
                     // quarter resolution, which comes to 1.5 bytes per pixel. For example,
                     // 4000x3000 gives 12,000,000*3/2 = 18,000,000 bytes. With odd sizes the
                     // integer division truncates, so 3x3 gives 27/2 = 13.
                     native_memory_size =  image_width*image_height*3/2;
                 }
                 Log.d(LOG_TAG, "getYUVdata() - native_memory_size:" + native_memory_size);
                 ByteBuffer imageByteBuffer = NativeMemoryAllocator.allocateBuffer(native_memory_size);
                 
                 if(null == imageByteBuffer) {
                     break;
                 }
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer allocated");
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.limit():" + imageByteBuffer.limit());
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.position():" + imageByteBuffer.position());
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.remaining():" + imageByteBuffer.remaining());
                
                 ret = JpegIO.readJPEG(imageByteBuffer, image_width, image_height, filepath, formatStr);
                 if( ret != 0 ) {
                    Log.d(LOG_TAG, "getYUVdata() - ret != Error.MORPHO_OK");
                    NativeMemoryAllocator.freeBuffer(imageByteBuffer);
                    break;
                 }
                 Log.d(LOG_TAG, "getYUVdata() - readJPEG success");
                 
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer allocated");
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.position():" + imageByteBuffer.position());
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.remaining():" + imageByteBuffer.remaining());
                 Log.d(LOG_TAG, "getYUVdata() - imageByteBuffer.capacity():" + imageByteBuffer.capacity());
                
                 // Copies the bytes from position to limit into a heap array so the native buffer
                 // can be released straight afterwards.
                 YUVData = new byte[imageByteBuffer.remaining()];
                 imageByteBuffer.get(YUVData);
                 getYUVdata = System.currentTimeMillis() - getYUVdata;
                 Log.v(LOG_TAG, "Performance - Get YUV data cost by Full size: " + getYUVdata
                        + "ms");
                 Log.d(LOG_TAG, "getYUVdata() - YUVData size:" + YUVData.length);
                 
                 NativeMemoryAllocator.freeBuffer(imageByteBuffer);
            } while(false);
        }
		
		return YUVData;
	}

	 /**
     * Returns YUV data of the frame at the given index.
     */
    public static byte[] getYUVdata(ZoePackage pak, int index) {
        byte[] YUVData = null;
        if (pak != null && pak.videoPath != null) {
            Log.d(LOG_TAG, "getYUVdata() - start , videopath : " + pak.videoPath.getFullPath() + ", index=" + index);
            long getYUVdata = System.currentTimeMillis();

            // Uses the scaled path with -1 for both target dimensions, so the image size fields
            // come from the Bitmap that resizeImage returns.
            YUVData = getYUVdataByScale(pak, index, -1, -1);
            if (YUVData == null) {
                Log.e(LOG_TAG, "getYUVdata() - fail to convert image to YUV");
                YUVData = null;//Return null if decoding failed
            } else {
                getYUVdata = System.currentTimeMillis() - getYUVdata;
                Log.v(LOG_TAG, "getYUVdata() - Performance - Get YUV data cost by Full size: "
                        + getYUVdata + "ms");
                Log.d(LOG_TAG, "getYUVdata() - YUVData size:" + YUVData.length);
            }
        } else {
            Log.e(LOG_TAG, "getYUVdata() - zoePackage is null or incomplete");
        }
        return YUVData;
    }

	/**
	 * Builds an ARGB_8888 Bitmap resized to width x height, makes a mutable copy, recycles the
	 * first Bitmap and converts the copy to YUV. It returns null if the path is null or the resize
	 * or copy fails, and also when the conversion itself returns null.
	 */
	public static byte[] getYUVdataByScale(String filepath, int width, int height){
		Log.v(LOG_TAG, "getYUVdataByScale() - start");
		byte[] imagedata = null;
        // Memory usage is printed only when the debug flag is on, both here and at each later
        // checkpoint.
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		    CommonUtility.printMemoryUsage(filepath);
        }
		// The loop body always ends with a break, so it runs once, and each early break goes
		// straight to the return with imagedata still null.
		do {
			
			if(null == filepath) {
				Log.w(LOG_TAG, "filepath is null.");
				break;
			}
			long getYUVdata = System.currentTimeMillis();
			
			Bitmap tmp = ImageUtility.resizeImage(filepath, width, height, Bitmap.Config.ARGB_8888);
			
			if (tmp == null) {
				Log.w(LOG_TAG, "Bitmap resize failed.");
				break;
			}
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			    Log.v(LOG_TAG, "getYUVdataByScale() - bitmap resized");
                CommonUtility.printMemoryUsage(filepath);
            }
			// The copy is what gets converted. The first Bitmap is recycled only after the copy
			// exists, so both are held in memory for a moment.
			Bitmap bmp = tmp.copy(Bitmap.Config.ARGB_8888, true);
			
			if (bmp == null) {
				Log.w(LOG_TAG, "Bitmap copy failed.");
				break;
			}
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.v(LOG_TAG, "getYUVdataByScale() - bitmap copied");
                CommonUtility.printMemoryUsage(filepath);
            }

			if(null != tmp && !tmp.isRecycled()){
                Log.v(LOG_TAG, "getYUVdataByScale() - Recycle tmp bitmap");
	    	    tmp.recycle();
			}

			 Log.d(LOG_TAG,"bmp.getWidth():" + bmp.getWidth() + ",bmp.getHeight():" + bmp.getHeight());
	    	 image_width = bmp.getWidth();
	         image_height = bmp.getHeight();
	         
	         imagedata = convertYUVfromARGB8888(bmp, bmp.getWidth(), bmp.getHeight());
	         getYUVdata = System.currentTimeMillis() - getYUVdata;
	         Log.v(LOG_TAG, "Performance - Get YUV data cost by Scale: " + getYUVdata
	                    + "ms");
	            
	        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.v(LOG_TAG, "getYUVdataByScale() - bitmap yuv retried");
               CommonUtility.printMemoryUsage(filepath);
            }
			Log.v(LOG_TAG, "getYUVdataByScale() - end");
			break;
		} while(true);
		
		return imagedata;
		
	}

    /**
     * Extracts frame index from the package as encoded bytes, resizes them to an ARGB_8888 Bitmap
     * and converts that to YUV. A null package or videoPath, or a failed resize, gives null. A
     * null frame array is not checked here; it is logged and then handed to resizeImage.
     */
    public static byte[] getYUVdataByScale(ZoePackage zoePackage, int index, int width, int height) {
        Log.v(LOG_TAG, "getYUVdataByScale() - index:" + index+ ", start");
        byte[] imagedata = null;
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            CommonUtility.printMemoryUsage(index+"");
        }
        do {
            if (null == zoePackage || null == zoePackage.videoPath) {
                Log.e(LOG_TAG, "getYUVdataByScale() - index:" + index + ", zoePackage is null or incomplete");
                break;
            }
            long getYUVdata = System.currentTimeMillis();

            byte[] bmpData = zoePackage.extractPhotoFromVideoInByteArray(index);
            // Logs the size in megabytes of 1,048,576 bytes, so 3,145,728 bytes shows as 3.0.
            Log.w(LOG_TAG, "getYUVdataByScale() - index:" + index+ ", data size is " + (bmpData != null ? bmpData.length/1048576.0f : "null"));
            Bitmap bmp = ImageUtility.resizeImage(bmpData, width, height, Bitmap.Config.ARGB_8888);

            if (bmp == null) {
                Log.w(LOG_TAG, "getYUVdataByScale() - index:" + index + ", Bitmap resize failed.");
                break;
            }

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.v(LOG_TAG, "getYUVdataByScale() - index:" + index + ", bitmap resized");
                CommonUtility.printMemoryUsage(index+"");
            }

            Log.d(LOG_TAG, "bmp.getWidth():" + bmp.getWidth() + ",bmp.getHeight():" + bmp.getHeight());
            image_width = bmp.getWidth();
            image_height = bmp.getHeight();

            imagedata = convertYUVfromARGB8888(bmp, bmp.getWidth(), bmp.getHeight());
            getYUVdata = System.currentTimeMillis() - getYUVdata;
            Log.v(LOG_TAG, "getYUVdataByScale() - index:" + index + ", Get YUV data cost by Scale: " + getYUVdata
                    + "ms");

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.v(LOG_TAG, "getYUVdataByScale() - index:" + index + ", yuv retried");
                CommonUtility.printMemoryUsage(index+"");
            }
            Log.v(LOG_TAG, "getYUVdataByScale() - index:" + index + ", end");
            break;
        } while(true);

        return imagedata;

    }
	
	/**
	 * Copies the Bitmap into a native RGBA buffer of width*height*4 bytes, converts it into a
	 * second buffer of width*height*3/2 bytes and returns the result as a heap array. For
	 * 1920x1080 that is 8,294,400 bytes in and 3,110,400 out. It returns null if either allocation
	 * fails or the converter returns non-zero.
	 */
	private static byte[] convertYUVfromARGB8888(Bitmap bmp, int width, int height){
		Log.d(LOG_TAG,"convertYUVfromARGB8888() - start");
		
		 String formatStr = "RGBA8888";
		 int native_memory_size = 0;
         if(formatStr == "RGB565") {
             native_memory_size =  width*height*2;
         } else if(formatStr == "RGB888") {
             native_memory_size =  width*height*3;
         } else if(formatStr == "RGBA8888") {
             native_memory_size =  width*height*4;
         } else if(formatStr == "YUV420_SEMIPLANAR") {
             native_memory_size =  width*height*3/2;
         }
		 ByteBuffer imageByteBuffer = NativeMemoryAllocator.allocateBuffer(native_memory_size);
		 if (null == imageByteBuffer) {
		     return null;
		 }
		 // Callers pass the Bitmap's own width and height, so the 4 bytes per pixel of ARGB_8888
		 // exactly fill the buffer sized above.
		 bmp.copyPixelsToBuffer(imageByteBuffer);
		 
		 String convert_formatStr = "YUV420_SEMIPLANAR";
		 native_memory_size = 0;
         if(convert_formatStr == "RGB565") {
             native_memory_size =  width*height*2;
         } else if(convert_formatStr == "RGB888") {
             native_memory_size =  width*height*3;
         } else if(convert_formatStr == "RGBA8888") {
             native_memory_size =  width*height*4;
         } else if(convert_formatStr == "YUV420_SEMIPLANAR") {
             native_memory_size =  width*height*3/2;
         }
         ByteBuffer convImageByteBuffer = NativeMemoryAllocator.allocateBuffer(native_memory_size);
		 byte[] YUVData = null;
		 // If the output buffer can't be allocated, the input buffer is still freed and YUVData
		 // stays null.
		 if (convImageByteBuffer == null) {
            NativeMemoryAllocator.freeBuffer(imageByteBuffer);
		 }
		 else {
		     ImageConverter converter = new ImageConverter();
		     int ret = converter.argb88882yuv420spByteBuffer(width, height, imageByteBuffer, convImageByteBuffer);
		     if (ret != 0) {
		         Log.d(LOG_TAG,"error in convert-function.ret:" + ret);
		         NativeMemoryAllocator.freeBuffer(convImageByteBuffer);
		         NativeMemoryAllocator.freeBuffer(imageByteBuffer);
		         return null;
		     }
	
		     // The converted bytes are copied to the heap before both native buffers are freed,
		     // since the array must outlive them.
		     YUVData = new byte[convImageByteBuffer.remaining()];
		     convImageByteBuffer.get(YUVData);
		     
		     NativeMemoryAllocator.freeBuffer(convImageByteBuffer);
		     NativeMemoryAllocator.freeBuffer(imageByteBuffer);
		     Log.d(LOG_TAG, "convertYUVfromARGB8888() - end");
		 }
		 return YUVData;
	}
	
    /**
     * Decodes the file at full size, then scales it with a Matrix to exactly newWidth x newHeight,
     * so the aspect ratio changes when the two ratios differ. For example, 4000x3000 to 1000x750
     * scales both axes by 0.25. It returns null if decoding fails.
     */
    public static Bitmap getResizedBitmap(String filepath, int newWidth, int newHeight){
    	Log.v(LOG_TAG,"getResizedBitmap() - filepath : " + filepath);
		
		Bitmap sourceMitmap = null;
		Bitmap resizedBitmap = null;
		
		do {
			sourceMitmap = BitmapFactory.decodeFile(filepath);
			if (sourceMitmap == null) {
				Log.w(LOG_TAG, "Bitmap decode failed.");
				break;
			}
			
			int width = sourceMitmap.getWidth();
			int height = sourceMitmap.getHeight();
		 
			// calculate the scale
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
		 
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
		 
			// recreate the new Bitmap
			resizedBitmap = Bitmap.createBitmap(sourceMitmap, 0, 0, width, height, matrix, false);
			
			// The loop runs once; the break here or after a failed decode goes to the return.
			break;
		} while(true);
		
		return resizedBitmap;
		
	}

    /**
     * Requires a non-null zoePackage and videoPath, because the log line dereferences both before
     * handing off to ImageUtility.getBitmapFromZoePackage with ARGB_8888 and the mutability flag
     * set to false.
     */
    public static Bitmap getResizedBitmap(ZoePackage zoePackage, int index, int newWidth, int newHeight) {
        Log.v(LOG_TAG, "getResizedBitmap() - package path : " + zoePackage.videoPath.getFullPath() + ", index="+ index);
        final boolean MUTABLE = false;
        return ImageUtility.getBitmapFromZoePackage(zoePackage, index,
                newWidth, newHeight,
                MUTABLE, Bitmap.Config.ARGB_8888);
    }

}
