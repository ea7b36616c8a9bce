/*
 * Static helpers for the GIF editing flow: a centre crop for bitmaps, mappings from fixed English
 * effect names to numeric ids, two platform checks, reading and writing a "v_folder" column
 * through the content resolver, and a service intent that reports a source-to-destination link.
 * The methods share no mutable state and can be called in any order. Several catch their own
 * exceptions and return null or false instead of throwing, while the name mappings, isMMSSupported
 * and sendShoeboxWeight let exceptions reach the caller.
 */
package com.htc.photoenhancer.gif;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.htc.lib0.customization.HtcWrapCustomizationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class GifPEUtils {
	
	private static final String TAG = GifPEUtils.class.getName();
	private static final String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getPath();
	private static double SD_STORE_THUMB_THRES_IN_BLOCKS = -1.0;
	
	/**
	 * Crops center part of the given image.
	 * 
	 * @param image
	 *            the image to be cropped
	 * @param cropWidth
	 *            cropped width
	 * @param cropHeight
	 *            cropped height
	 * @return new cropped image
	 */
	@Deprecated
	public static Bitmap cropCenter(Bitmap image, int cropWidth, int cropHeight) {
		Bitmap newBitmap = null;
		if (image != null) {
			int srcW = image.getWidth();
			int srcH = image.getHeight();
			// Each crop side is clamped to the source size, so a request larger than the bitmap
			// takes the whole width or height.
			if (srcW < cropWidth)
				cropWidth = srcW;
			if (srcH < cropHeight)
				cropHeight = srcH;

			// The offsets centre the window: a 100x80 image cropped to 60x60 gives x = 20, y = 10;
			// an odd leftover rounds down, leaving the extra pixel on the right or bottom.
			int x = (srcW - cropWidth) / 2;
			int y = (srcH - cropHeight) / 2;
			// A zero or negative crop size still makes createBitmap throw; the exception is caught
			// and the method returns null, as it also does for a null image.
			try {
				newBitmap = Bitmap.createBitmap(image, x, y, cropWidth, cropHeight);
			} catch (Exception e) {
				e.printStackTrace();
				newBitmap = null;
			}
		}
		return newBitmap;
	}
	
	/**
	 * To get frame id by a given effect name.
	 * 
	 * @param effectName
	 *            the effect name to get frame id
	 * @return frame id
	 */
	public static int getFrameIdByName(String effectName) {
		// Matching is exact and case-sensitive on the English names; any other name returns 0, and
		// a null name throws NullPointerException because equals is called on it.
		int frameId = 0;
		if (effectName.equals("Simple white")) {
			frameId = 1;
		} else if(effectName.equals("White corner")) {
			frameId = 2;
		} else if(effectName.equals("Wooden frame")) {
			frameId = 3;
		} else if(effectName.equals("Airmail")) {
			frameId = 4;
		} else if(effectName.equals("Grunge")) {
			frameId = 5;
		} else if(effectName.equals("Montage")) {
			frameId = 6;
		} else if(effectName.equals("Crease")) {
			frameId = 7;
		}
		return frameId;
	}
	
	/**
	 * Transforms effect name to id.
	 * 
	 * @param effectName
	 *            the retouch name to be transformed
	 * @return retouch id
	 */
	public static int getRetouchIdByName(String effectName) {
		// An unknown name and "GIF Creator" both give 0, so the result cannot tell them apart; a
		// null name throws NullPointerException.
		int effectId = 0;
		if (effectName.equals("Time break")) {
			effectId = 1;
		} else if (effectName.equals("Group retouch")) {
			effectId = 2;
		} else if (effectName.equals("Object removal")) {
			effectId = 3;
		} else if (effectName.equals("Skin smoothness")) {
			effectId = 4;
		} else if (effectName.equals("Lighting")) {
			effectId = 5;
		} else if (effectName.equals("Face contour")) {
			effectId = 6;
		} else if (effectName.equals("Eye enhancer")) {
			effectId = 7;
		} else if (effectName.equals("Red eye removal")) {
			effectId = 8;
		} else if (effectName.equals("Eye brightening")) {
			effectId = 9;
		} else if (effectName.equals("Teeth whitening")) {
			effectId = 10;
		} else if (effectName.equals("Anti-shine")) {
			effectId = 11;
		} else if (effectName.equals("GIF Creator")) {
			effectId = 0;
		}
		return effectId;
	}

	public static boolean isInAllCapsLocale(Context context) {
        boolean retValue = false;
        try {
            // The helper class is loaded by name at run time, so devices without it still work: a
            // missing class, missing method, failed construction, or null or non-Boolean result
            // all end in the catch and return false.
            Class<?> clazz = Class.forName("com.htc.util.res.HtcResUtil");
            Object instance = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("isInAllCapsLocale", Context.class);
            Object result = method.invoke(instance, context);
            retValue = (((Boolean) result).booleanValue());

        } catch (Exception e) {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }
	
	public static boolean isMMSSupported() {
	    final boolean isMMSSupported;
	    HtcWrapCustomizationManager wrapCustomizationManager;
	    wrapCustomizationManager = new HtcWrapCustomizationManager();
	    // Nothing in this method catches exceptions, so a failure from the customization reader
	    // reaches the caller.
	    isMMSSupported = wrapCustomizationManager.getCustomizationReader("Android_TelephonyMessage", 0, false)
	            .readBoolean("framework_mms_is_support_mms", false);
	    Log.d(TAG, "[isMMSSupported] support MMS? " + isMMSSupported);
	    return isMMSSupported;
	}
	
	public final static String queryVFolderFromDatabase(Context context, Uri uri) {
	        Log.d(TAG, "[queryVFolderFromDatabase] uri == " + uri);
	        String vFolder = null;
	        if (context == null || uri == null) {
	            return null;
	        }
	        Cursor cursor = null;
	        try {
	            String[] projection = new String[] {
	                "v_folder"
	            };
	            cursor = context.getContentResolver().query(uri, projection, null, null, null);
	            if (cursor != null) {
	                // Only the first row is read. On an empty result getString throws and the
	                // catch leaves vFolder null, so null means a missing row, a failed query or a
	                // null argument alike.
	                cursor.moveToFirst();
	                vFolder = cursor.getString(0);
	            } else {
	                Log.w(TAG, "query failed");
	            }
	        } catch (Exception exception) {
	            exception.printStackTrace();
	        } finally {
	            // Runs on every path, including the exception path, so the cursor is always
	            // released.
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	        Log.d(TAG, "[queryVFolderFromDatabase] v_folder == " + vFolder);
	        return vFolder;
	    }

	    public final static void updateVFolder(Context context, Uri uri, String vFolder) {
	        Log.d(TAG, "[queryVFolderFromDatabase] uri == " + uri + ", vFolder == " + vFolder);
	        // No selection is passed, so every row the uri matches is updated; a null vFolder
	        // writes null. Failures, including a null context, are printed and swallowed, so the
	        // caller cannot tell whether the write happened.
	        try {
	            ContentValues values = new ContentValues();
	            values.put("v_folder", vFolder);
	            context.getContentResolver().update(uri, values, null, null);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    public static void sendShoeboxWeight(Context context, Uri srcUri, Uri dstUri) {
	        Log.d(TAG, "[sendShoeboxWeight] srcUri = " + srcUri + ", dstUri = " + dstUri);
	        ArrayList<Bundle> arrayBundles = new ArrayList<Bundle>();
	        Bundle srcBundle = new Bundle();
	        // parseId reads the numeric last path segment and the long is narrowed to int; a
	        // non-numeric segment throws NumberFormatException, which is not caught here.
	        int srcId = (int) ContentUris.parseId(srcUri);
	        int destId = (int) ContentUris.parseId(dstUri);
	        int source = 1;
	        int weight = 24;
	        srcBundle.putInt("source", source);
	        srcBundle.putInt("fid", srcId);
	        srcBundle.putInt("weight", weight);
	        // The destination id is packed with a ",gif" tag, e.g. id 57 gives "57,gif", while the
	        // source id goes in "fid".
	        String desStr = String.valueOf(destId) + ",gif";
	        srcBundle.putString("value", desStr);
	        arrayBundles.add(srcBundle);

	        /** shoebox service supplied API to convey weight */
	      
                Intent intent = new Intent("com.htc.zero.SUBMIT");
                // The list holds a single bundle with fixed source 1 and weight 24. It is sent
                // with command 2 to whichever service handles the com.htc.zero.SUBMIT action.
                intent.putExtra("command", 2);
                intent.putParcelableArrayListExtra("weights", arrayBundles);
                context.startService(intent);
	    }
    
	
}
