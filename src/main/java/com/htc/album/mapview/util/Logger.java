package com.htc.album.mapview.util;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

/**
 * A simple {@link Logger} class that prints debug and warning logs only when the debug flag is set
 *
 */
public class Logger {
	private static final String TAG = "HtcAlbumMapView";
	/**
	 * Read once when the class loads. A later change to the flag has no effect in a running
	 * process.
	 */
	private static boolean DEBUG_FLAG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	
    public static void logD(String extraTag, String msg){
    	if(DEBUG_FLAG){
    		// Output looks like "[extraTag]msg" under the shared tag. For example, logD("RectD",
    		// "x") logs "[RectD]x".
    		Log.d(TAG, "[" + extraTag + "]" + msg);
    	}
    }
    
    public static void logW(String extraTag, String msg){
    	if(DEBUG_FLAG){
    		Log.w(TAG, "[" + extraTag + "]" + msg);
    	}
    }
    
    public static void logW(String extraTag, String msg, Throwable e){
    	if(DEBUG_FLAG){
    		Log.w(TAG, "[" + extraTag + "]" + msg, e);
    	}
    }
}
