/*
 * Measures, orients, downsamples and saves images that come from ordinary image files, byte arrays
 * or streams, or from a photo embedded in a ZoePackage video. The size probes decode bounds only.
 * Their results feed getOrientation and the three resizeImage overloads, which pick a power-of-two
 * sample size from the measured short edge, decode, and then scale to the exact requested size.
 * getBitmapFromZoePackage decodes an embedded photo through ImageLib when the static
 * imageLibVersion allows it, and otherwise falls back to the stream resizeImage overload.
 */
package com.htc.liveretouch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.ExifInterface;
import android.util.Log;

import com.htc.album.imagelib.ImageLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageUtility {
	/**
	 * Set once when the class loads. A value of -1 makes getBitmapFromZoePackage skip ImageLib and
	 * decode with BitmapFactory instead.
	 */
	public static final int imageLibVersion;
	
	static {
		imageLibVersion = ImageLib.CheckVersion();
		Log.v("ImageUtility", "imageLibVersion = " + imageLibVersion);
	}
	/**
	 * Returns false only when the list holds a single path containing ".mp4" and that path's
	 * ZoePackage has a null videoPath. Every other input, including several paths or an empty
	 * list, counts as intact.
	 */
	public static boolean checkInputIntact(List<String> paths) {
			if (paths.size() == 1 && paths.get(0).contains(".mp4")) {
				ZoePackage zoePackage = new ZoePackage(paths.get(0));
				if (zoePackage.videoPath == null) {
					return false;
				}
			}		
		return true;
	}
	
	/**
	 * Reads only the header through inJustDecodeBounds, so no pixel memory is allocated, and
	 * returns {width, height}. When the file is missing or cannot be decoded, BitmapFactory leaves
	 * -1 in both fields, and callers reject this by testing for values of zero or less.
	 */
	public static int[] getImageSizeFromFile(String filePath) {
        Log.v("ImageUtility", "getImageSizeFromFile() - start");
        
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int imageWidth = options.outWidth; 
        int imageHeight = options.outHeight;
        
        Log.v("ImageUtility", "getImageSizeFromFile() - file:" + filePath +
        		                                           ", size=" + imageWidth + "x" + imageHeight);
        Log.v("ImageUtility", "getImageSizeFromFile() - end");
        
        return new int[] { imageWidth, imageHeight };
	}
	
	/**
	 * Probes the first embedded photo (index 0) in the same bounds-only way and closes the
	 * extracted stream on every path. A null stream gives {0, 0}. The final log line reads
	 * pkg.videoPath, so the package must have one.
	 */
	public static int[] getImageSizeFromZoePackage(ZoePackage pkg) {
        Log.v("ImageUtility", "getImageSizeFromZoePackage() - start");
        
        int index = 0;
        Options options = new Options();
        options.inJustDecodeBounds = true;
        InputStream stream = pkg.extractPhotoFromVideoInStream(index);
        if(stream == null) {
        	Log.e("ImageUtility", "getImageSizeFromZoePackage() - Input stream is null");
        	return new int[] {0, 0};
        }
        try {
            BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Exception e) {
        	Log.e("ImageUtility", "getImageSizeFromZoePackage() - error occurs");
        	e.printStackTrace();
        }
        finally {
        	if (stream != null) {
        		try {
                	stream.close();
                }
                catch (IOException e) {
                	Log.e("ImageUtility", "getImageSizeFromZoePackage() - error occurs during closing the input stream");
                	e.printStackTrace();
                }
        	}
        }
        int imageWidth = options.outWidth; 
        int imageHeight = options.outHeight;
                
        Log.v("ImageUtility", "getImageSizeFromZoePackage() - file:" + pkg.videoPath.getFullPath() + 
        		                                                 ", index=" + index +
        		                                                 ", size=" + imageWidth + "x" + imageHeight);
        Log.v("ImageUtility", "getImageSizeFromZoePackage() - end");
                
        return new int[] { imageWidth, imageHeight };
	}
	
	/**
	 * Bounds-only probe over the whole array; data must not be null, because its length is read
	 * before decoding.
	 */
	public static int[] getImageSizeFromData(byte[] data) {
        Log.v("ImageUtility", "getImageSizeFromData() - start");
                
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int imageWidth = options.outWidth; 
        int imageHeight = options.outHeight;
        
        Log.v("ImageUtility", "getImageSizeFromData() - size=" + imageWidth + "x" + imageHeight);
        Log.v("ImageUtility", "getImageSizeFromData() - end");
        
        return new int[] {imageWidth, imageHeight};
	}
	
	/**
	 * Bounds-only probe that reads from the stream but neither closes nor rewinds it, so decoding
	 * pixels afterwards needs a fresh stream over the same data.
	 */
	public static int[] getImageSizeFromData(InputStream data) {
        Log.v("ImageUtility", "getImageSizeFromData() - start");
                
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(data, null, options);
        int imageWidth = options.outWidth; 
        int imageHeight = options.outHeight;
        
        Log.v("ImageUtility", "getImageSizeFromData() - size=" + imageWidth + "x" + imageHeight);
        Log.v("ImageUtility", "getImageSizeFromData() - end");
        
        return new int[] {imageWidth, imageHeight};
	}
	
	/**
	 * Copies everything left in the stream into a new array in 8 KiB chunks until read returns -1,
	 * and leaves the stream open for the caller.
	 */
	private static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int count;
		while ((count = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}
	
	/**
	 * Returns 0 when the first image is at least as wide as it is tall (square included) and 1
	 * when it is taller. Only the first path is measured, and the list must not be empty, because
	 * the non-video branch reads element zero.
	 */
	public static int getOrientation(List<String> paths) {
		Log.v("ImageUtility", "getOrientation() - start");
		
		int[] size = {0, 0};
		if (paths.size() == 1 && paths.get(0).contains(".mp4")) {
			ZoePackage zoePackage = new ZoePackage(paths.get(0));
			if(zoePackage.videoPath == null)
				return 0;
			size = getImageSizeFromZoePackage(zoePackage);
			}
		else {
			size = getImageSizeFromFile(paths.get(0));
		}
		
		Log.v("ImageUtility", "getOrientation() - size = " + size[0] + "x" + size[1]);
		
		int orientation = 0;
		// A failed probe gives -1x-1 or 0x0, which also lands here and yields 0.
		if (size[0] >= size[1]) {
			orientation = 0;
		}
		else {
			orientation = 1;
		}
		
		return orientation;
	}
	
	/**
	 * Decodes the file and scales it to exactly resizeWidth x resizeHeight, stretching it when the
	 * aspect ratios differ. If either requested dimension is zero or less, the full image is
	 * returned unscaled. Returns null for a null path, an unreadable size, or any failure while
	 * decoding or scaling.
	 */
	public static Bitmap resizeImage(String filePath,
                                         int resizeWidth, int resizeHeight,
                                         Bitmap.Config config) {
        Log.v("ImageUtility", "resizeImage() - start");
        
        Bitmap out = null;
        if (filePath == null) {
        	Log.e("ImageUtility", "resizeImage() - filePath is null");
        	return out;
        }
        
        int[] imgSize = getImageSizeFromFile(filePath);
        int imageWidth = imgSize[0];
        int imageHeight = imgSize[1];
        // check image size
        if (imageWidth <= 0 || imageHeight <= 0) {
        	Log.e("ImageUtility", "resizeImage() - Invalid image or thumbnail size");
        	return out;
        }
        
        Bitmap original = null;
        try {
        	Options option = new Options();
        	if (resizeWidth > 0 && resizeHeight > 0) {
        		int imgShortEdge = Math.min(imageWidth, imageHeight);
        		// The short edge is compared with the larger requested side, so the decoded image
        		// stays at least as large as both requested sides before the final scale.
        		int reqShortEdge = Math.max(resizeWidth, resizeHeight);
        		if (imgShortEdge <= reqShortEdge) {
        			// A sample size of zero or one decodes at full resolution.
        			option.inSampleSize = 0;
        		}
        		else {
        			// Picks the largest power of two below the ratio, with 1 as the minimum. For a
        			// 4000x3000 image and a 640x480 request, the ratio is 3000/640 ≈ 4.69; the
        			// loop stops at 8 and halving gives 4, so the decode is about 1000x750 before
        			// scaling. A ratio of exactly 4 stops the loop at 4 and gives 2.
        			double ratio = (double)imgShortEdge/(double)reqShortEdge;
        			int sampleSize = 2;
        			for (; sampleSize < ratio; sampleSize = sampleSize<<1);
        			option.inSampleSize = sampleSize >> 1;
        		}
        	}
        	option.inPreferredConfig = config;
            original = BitmapFactory.decodeFile(filePath, option);
            if (resizeWidth > 0 && resizeHeight > 0) {
            	// A decode that returns null makes this scaling call throw, and the catch then
            	// turns the result into null.
            	out = Bitmap.createScaledBitmap(original, resizeWidth, resizeHeight, true);
            }
            else {
            	out = original;
            }
        }
        catch (Throwable e) {
        	Log.e("ImageUtility", "resizeImage() - Cannot create thumbnail image", e);
        	out = null;
        }
        finally {
        	// The intermediate decode is recycled only when a resize was requested and the image
        	// size differs from the target. When the sizes match, createScaledBitmap can return
        	// the source bitmap itself, which is the result and must stay usable.
        	if (original != null &&
        			(imageWidth != resizeWidth || imageHeight  != resizeHeight) &&
        			(resizeWidth > 0 && resizeHeight > 0)) {
        		original.recycle();
        		Log.w("ImageUtility", "resizeImage() - tmp image recycled");
        	}
        	Log.v("ImageUtility", "resizeImage() - end");
        }
        
        return out;
	}

	/**
	 * Byte-array counterpart of the file variant, with the same sample-size, scaling and recycling
	 * rules. The array is read twice: once for bounds and once for pixels.
	 */
	public static Bitmap resizeImage(byte[] data,
        									 int resizeWidth, int resizeHeight,
        									 Bitmap.Config config) {
		Log.v("ImageUtility", "resizeImage() - start");
                
		Bitmap out = null;
		if (data == null) {
			Log.e("ImageUtility", "resizeImage() - data is null");
			return out;
		}
                
        int[] imgSize = getImageSizeFromData(data);
        int imageWidth = imgSize[0];
        int imageHeight = imgSize[1];
        if (imageWidth <= 0 || imageHeight <= 0) {
        	Log.e("ImageUtility", "resizeImage() - Invalid image size");
    		return out;
        }
        
        Bitmap original = null;
        try {
        	Options option = new Options();
        	if (resizeWidth > 0 && resizeHeight > 0) {
        		int imgShortEdge = Math.min(imageWidth, imageHeight);
        		int reqShortEdge = Math.max(resizeWidth, resizeHeight);
        		if (imgShortEdge <= reqShortEdge) {
        			option.inSampleSize = 0;
        		}
        		else {
        			double ratio = (double)imgShortEdge/(double)reqShortEdge;
        			int sampleSize = 2;
        			for (; sampleSize < ratio; sampleSize = sampleSize<<1);
        			option.inSampleSize = sampleSize >> 1;
        		}
        	}
        	option.inPreferredConfig = config;
            original = BitmapFactory.decodeByteArray(data, 0, data.length, option);
            if (resizeWidth > 0 && resizeHeight > 0) {
            	out = Bitmap.createScaledBitmap(original, resizeWidth, resizeHeight, true);
            }
            else {
            	out = original;
            }
        }
        catch (Throwable e) {
        	Log.e("ImageUtility", "resizeImage() - Cannot create thumbnail image", e);
        	out = null;
        }
        finally {
        	if (original != null &&
        			(imageWidth != resizeWidth || imageHeight  != resizeHeight) &&
        			(resizeWidth > 0 && resizeHeight > 0)) {
        		original.recycle();
        		Log.w("ImageUtility", "resizeImage() - tmp image recycled");
        	}
        	Log.v("ImageUtility", "resizeImage() - end");
        }
                
		return out;
	}
	
	/**
	 * Same rules as the file variant. The stream is read fully into memory, and the size probe
	 * and the decode each read their own copy of it.
	 */
	public static Bitmap resizeImage(InputStream data,
			 						 int resizeWidth, int resizeHeight,
			 						 Bitmap.Config config) {
        Log.v("ImageUtility", "resizeImage() - start");
        
        Bitmap out = null;
        if (data == null) {
        	Log.e("ImageUtility", "resizeImage() - data is null");
        	return out;
        }
        byte[] bytes;
        try {
        	// The caller's stream is drained here and not closed. A read failure returns null
        	// before any decoding.
        	bytes = readAllBytes(data);
        }
        catch (IOException e) {
        	Log.e("ImageUtility", "resizeImage() - cannot read data", e);
        	return out;
        }
        data = new ByteArrayInputStream(bytes);
        
        int[] imgSize = getImageSizeFromData(data);
        int imageWidth = imgSize[0];
        int imageHeight = imgSize[1];
        if (imageWidth <= 0 || imageHeight <= 0) {
        	Log.e("ImageUtility", "resizeImage() - Invalid image size");
        	return out;
        }
        
        Bitmap original = null;
        try {
        	Options option = new Options();
        	if (resizeWidth > 0 && resizeHeight > 0) {
        		int imgShortEdge = Math.min(imageWidth, imageHeight);
        		int reqShortEdge = Math.max(resizeWidth, resizeHeight);
        		if (imgShortEdge <= reqShortEdge) {
        			option.inSampleSize = 0;
        		}
        		else {
        			double ratio = (double)imgShortEdge/(double)reqShortEdge;
        			int sampleSize = 2;
        			for (; sampleSize < ratio; sampleSize = sampleSize<<1);
        			option.inSampleSize = sampleSize >> 1;
        		}
        	}
        	option.inPreferredConfig = config;
            data = new ByteArrayInputStream(bytes);
            original = BitmapFactory.decodeStream(data, null, option);
            if (resizeWidth > 0 && resizeHeight > 0) {
            	out = Bitmap.createScaledBitmap(original, resizeWidth, resizeHeight, true);
            }
            else {
            	out = original;
            }
        }
        catch (Throwable e) {
        	Log.e("ImageUtility", "resizeImage() - Cannot create thumbnail image", e);
        	out = null;
        }
        finally {
        	if (original != null &&
        			(imageWidth != resizeWidth || imageHeight  != resizeHeight) &&
        			(resizeWidth > 0 && resizeHeight > 0)) {
        		original.recycle();
        		Log.w("ImageUtility", "resizeImage() - tmp image recycled");
        	}
        	Log.v("ImageUtility", "resizeImage() - end");
        }
        
        return out;
	}
	
	/**
	 * Writes the bytes to filePath, replacing any existing file, after creating the parent
	 * directory if it is missing; for "/a/b/c.jpg" that directory is "/a/b". Open and write
	 * failures are printed, not rethrown.
	 */
	public static void saveImage(byte[] imageData, String filePath) {
        Log.v("ImageUtility", "saveImage() - start");
        
        if (imageData == null) {
        	Log.e("ImageUtility", "saveImage() - data is null");
        	return;
        }
        
        // A null filePath makes Path.getDirectoryPath throw IllegalArgumentException, which is not
        // caught here.
        File parentPathObj = new File(Path.getDirectoryPath(filePath));
        if (!parentPathObj.exists()) {
            parentPathObj.mkdir();
        }
        
        FileOutputStream outStream = null;
        try {
        	outStream = new FileOutputStream(filePath);
        	outStream.write(imageData);
        }
        catch (FileNotFoundException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        finally {
        	if (outStream != null) {
        		try {
                    outStream.close();
            	}
            	catch (IOException e) {
            		Log.e("ImageUtility", "saveImage() - close outStream failed");
            		e.printStackTrace();
            	}
        	}
        }
        
        Log.v("ImageUtility", "saveImage() - end");
	}
	
	/**
	 * Decodes only the thumbnail stored in the file's EXIF data, never the main image. Returns
	 * null when there is no thumbnail or when reading or decoding throws.
	 */
	public static Bitmap getThumbnailFromFile(String filePath, Bitmap.Config config) {
		Log.v("ImageUtility", "getThumbnailFromFile() - start");
		
		Bitmap out = null;
		try {
	            ExifInterface exif = new ExifInterface(filePath);
	            if(!exif.hasThumbnail()) {
	                return null;
	            }
	            byte[] thumbnailData = exif.getThumbnail();
	            BitmapFactory.Options option = new BitmapFactory.Options();
	            option.inPreferredConfig = config;
	            out = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length, option);
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
		
		Log.v("ImageUtility", "getThumbnailFromFile() - end");
		
		return out;
	}
	
	/**
	 * Decodes the embedded photo at index. When ImageLib is unavailable, it uses the stream
	 * resizeImage overload, which scales to exactly preferWidth x preferHeight. Otherwise ImageLib
	 * decodes the photo's byte range directly from the video file, with the preferred size and
	 * enableExifFirst passed to it. Returns null on failure.
	 */
	public static Bitmap getBitmapFromZoePackage(ZoePackage pkg, int index, 
			                                     int preferWidth, int preferHeight,
			                                     boolean enableExifFirst,
			                                     Bitmap.Config config) {
		Log.v("ImageUtility", "getBitmapFromZoePackage() - start");		
		Bitmap out = null;
		int decodeID = -1;
		
		try
		{
			if (imageLibVersion == -1) {
				Log.w("ImageUtility", "getBitmapFromZoePackage() - ImageLib not supported on this device. Use BitmapFactory to decode");
				// use BitmapFactory.decode directly when ImageLib is not supported
				InputStream bitmapStream = pkg.extractPhotoFromVideoInStream(index);
				if(bitmapStream != null) {
					try {
						out = resizeImage(bitmapStream, preferWidth, preferHeight, config);
					}
					finally {
						try {
							bitmapStream.close();
						}
						catch (IOException e) {
							Log.e("ImageUtility", "getBitmapFromZoePackage() - error occurs during closing the input stream");
						}
					}
				}
				else {
					out = null;
				}
				return out;
			}
			
			// A zero handle means ImageLib could not start a decode. The return still runs the
			// finally block, which calls decodeEnd with this handle and a null bitmap.
			decodeID = ImageLib.sInstance().decodeBegin();
			if (decodeID == 0) {
				Log.e("ImageUtility", "getBitmapFromZoePackage() - ImageLib abnormal");
				out = null;
				return out;
			}
			
			ImageLib.sInstance().setPreferSize(decodeID, preferWidth, preferHeight);
			ImageLib.sInstance().setScaleType(decodeID, 1);
			// The colour depth is set only for RGB_565 (16 bits per pixel) and ARGB_8888 (32); any
			// other config leaves ImageLib's own setting.
			if (config.equals(Bitmap.Config.RGB_565)) {
				ImageLib.sInstance().setBitmapColorDepth(decodeID, 16);
			}
			else if (config.equals(Bitmap.Config.ARGB_8888)) {
				ImageLib.sInstance().setBitmapColorDepth(decodeID, 32);
			}
			ImageLib.sInstance().setLoadFromExifFirst(decodeID, enableExifFirst);
			// offsets and lengths are read at the same index, so both lists need an entry there.
			// Together they select the photo's bytes inside the video file that loadFromFilePath
			// opens.
			int offset = pkg.offsets.get(index).intValue();
            int length = pkg.lengths.get(index).intValue();
			int flag = 0;
            Log.d("ImageUtility", "getBitmapFromZoePackage() - " + "path=" + pkg.videoPath.getFullPath() + ", " +
            									  "index=" + index + ", " +  "offset=" + pkg.offsets.get(index) + "->" + offset + ", " + "size=" + length);
            ImageLib.sInstance().setDecodedImageBufferRegionInFile(decodeID, offset, length, flag);
			int decodeRet = ImageLib.sInstance().loadFromFilePath(decodeID, pkg.videoPath.getFullPath());
			if (decodeRet != 0) {
				Log.e("ImageUtility", "getBitmapFromZoePackage() - decoding failed");
				out = null;
				return out;
			}
			
			// Blocks the calling thread, polling until decodeIterate returns a nonzero value.
			do { // wait for ImageLib decode finish
				decodeRet = ImageLib.sInstance().decodeIterate(decodeID,  2000L);
			} while (decodeRet == 0);
			
			int width =  ImageLib.sInstance().getWidth(decodeID);
			int height =  ImageLib.sInstance().getHeight(decodeID);
			int decodeWidth =  ImageLib.sInstance().getDecodeWidth(decodeID);
			int decodeHeight =  ImageLib.sInstance().getDecodeHeight(decodeID);
			Log.v("ImageUtility", "getBitmapFromZoePackage() - preferSize = " + preferWidth + "x" + preferHeight + ", " +
                                                                           "actualSize = " + width + "x" + height + ", " +
					      "decodeSize = " + decodeWidth + "x" + decodeHeight);
			
			// An empty bitmap in the requested config and at the decoded size, not the preferred
			// size, is created and handed to decodeEnd in the finally block.
			out = Bitmap.createBitmap(decodeWidth, decodeHeight, config);
		}
		
		catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		finally
		{
			// decodeEnd runs on every exit path, including the fallback and the early returns, and
			// receives the handle and whatever bitmap exists at that point.
			boolean isSuccess = ImageLib.sInstance().decodeEnd(decodeID, out);
			Log.v("ImageUtility", "getBitmapFromZoePackage() - isSuccess = " + isSuccess);
			// The -1 check protects the bitmap returned by the fallback path, which never begins
			// an ImageLib decode, so a false from decodeEnd there must not recycle it. On the
			// ImageLib path, a false result discards the bitmap and null is returned.
			if (!isSuccess && decodeID != -1 && out != null) {
				out.recycle();
				out = null;
			}
		}
		
		Log.v("ImageUtility", "getBitmapFromZoePackage() - end");
		
		return out;
	}
}
