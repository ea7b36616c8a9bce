/*
 * Holds device flags and a camera capability check. The static initializer reads the region and
 * China Sense flags once from the HTC customization reader named "System", and every later call
 * returns those fixed values. The camera RAW state is not cached. Each call to
 * isCameraSupportRAWFeature queries the camera features provider again and overwrites
 * mIsCameraSupportRAW. Any failure in that query gives 0, which counts as unsupported.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.mediamanager.LOG;

public class Constants {
	private static final String TAG = Constants.class.getSimpleName();

	private static int SYSTEM_REGION_CHINA = 3;

	private static final boolean REGION_CHINA;
	private static final boolean SUPPORT_CHINA_SENSE_FEATURE;
	/**
	 * Last camera RAW state read, starting at Integer.MIN_VALUE; only 1 means supported.
	 */
	private static int mIsCameraSupportRAW;

	static {
        boolean bRet = false;
        HtcWrapCustomizationManager manager = new HtcWrapCustomizationManager();
        HtcWrapCustomizationReader readerSystem = manager.getCustomizationReader("System", 1, false);
        // A missing region entry defaults to 0, so REGION_CHINA is true only when the reader
        // returns exactly SYSTEM_REGION_CHINA.
        int n = readerSystem.readInteger("region", 0);
        if (n == SYSTEM_REGION_CHINA) {
            bRet = true;
        }
        REGION_CHINA = bRet;
        SUPPORT_CHINA_SENSE_FEATURE = readerSystem.readBoolean("support_china_sense_feature", false);

        // Initialize mIsCameraSupportRAW. (Variable with "Integer.MIN_VALUE" means that the camera RAW feature state is not yet queried) 
        mIsCameraSupportRAW = Integer.MIN_VALUE;
    }
    
    public static boolean isChinaRegion() {
    	LOG.D(TAG, "isChinaRegion = " + REGION_CHINA);
        return REGION_CHINA;
    }

    public static boolean isSupportChinaSenseFeature() {
    	LOG.D(TAG, "isSupportChinaSenseFeature = " + SUPPORT_CHINA_SENSE_FEATURE);
    	return SUPPORT_CHINA_SENSE_FEATURE;
    }

    /**
     * Returns true only when the provider reports exactly 1. For example, 0, 2 or a failed query
     * all give false.
     */
    public static boolean isCameraSupportRAWFeature(Context context) {
    	/* 
    	 * Always get the camera RAW support state from Camera first.
    	 */
    	mIsCameraSupportRAW = queryRAWFeatureStateFromCamera(context);

    	LOG.D(TAG,"[isCameraSupportRAWFeature], mIsCameraSupportRAW = " + mIsCameraSupportRAW);
    	
    	if (1 == mIsCameraSupportRAW) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Reads raw_capture_support_state from the first row of the camera features provider. A null
     * context, a null or empty cursor, or any exception all return 0.
     */
    private static int queryRAWFeatureStateFromCamera(Context context) {

    	int ret = 0;
		if (null != context) {
			Uri uri = Uri.parse("content://com.htc.camera/features");
	    	Cursor cursor = null;
	    	
	    	try {
	    		cursor = context.getContentResolver().query(uri, 
	    				new String[] {"raw_capture_support_state"}, null, null, null);
	    		
	    		if (null != cursor) {
		    		// Only the first row is read; any further rows are ignored.
		    		if (cursor.moveToNext()) {
		    			ret = cursor.getInt(0);
		    		} else {
		    			LOG.W(TAG,"[queryRAWFeatureStateFromCamera], cursor is empty");
		    			ret = 0;
		    		}
	    		} else {
	    			LOG.W(TAG,"[queryRAWFeatureStateFromCamera], query cursor is null");
	    			ret = 0;
	    		}
	    	} catch (Exception e) {
	    		LOG.W(TAG,"[queryRAWFeatureStateFromCamera], exception while querying, " + e.getMessage());
    			ret = 0;
	    	} finally {
	    		// Closing here covers every path, including an exception thrown by getInt after
	    		// the cursor was opened.
	    		if (null != cursor) {
	    			cursor.close();
	    		}
	    	}
		} else {
			LOG.W(TAG,"[queryRAWFeatureStateFromCamera], context = null");
			ret = 0;
		}
		
    	return ret;
    }
}
