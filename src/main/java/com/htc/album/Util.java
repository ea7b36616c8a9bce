/*
 * Static debug helpers: a fixed debug flag, the memory log tag, and a dump of Java heap figures
 * plus externally allocated bytes.
 */
package com.htc.album;

import android.util.Log;

import dalvik.system.VMRuntime;

class Util{
	private static final boolean IS_DEBUG = true;
	private static final String LOG_MEM = "AlbumMemUsageTrace";

	
	public static boolean isDebug()
	{
		return IS_DEBUG;
	}
	
	public static String getMemTraceTag()
	{
		return LOG_MEM;
	}
	
	/**
	 * Logs four debug lines under the memory tag. Each line is prefixed with the given function
	 * name in brackets, so traces from different callers can be told apart.
	 */
	public static void memUsageTrace(String strFunction)
	{
		Runtime runtime = Runtime.getRuntime();

		Log.d(LOG_MEM, "[" + strFunction + "]VM free memory : " + runtime.freeMemory());
		Log.d(LOG_MEM, "[" + strFunction + "]VM max memory : "  + runtime.maxMemory());
		Log.d(LOG_MEM, "[" + strFunction + "]VM total memory : "+ runtime.totalMemory());
		Log.d(LOG_MEM, "[" + strFunction + "]Externally-allocated bytes : "+ VMRuntime.getRuntime().getExternalBytesAllocated());
	}	
	
}
