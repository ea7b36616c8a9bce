/*
 * Thread pool with zero keep-alive, so threads above minThreads end as soon as they go idle;
 * beyond that it only logs its thread limits.
 */
package com.htc.liveretouch;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConverterThreadPool extends ThreadPoolExecutor {
	public ConverterThreadPool(BlockingQueue<Runnable> poolQueue, int minThreads, int maxThreads) {
		super(minThreads, maxThreads, 0, TimeUnit.MILLISECONDS, poolQueue);
		String TAG = "Convert Thread Pool";
		Log.w(TAG, "ConverterThreadPool() - min threads = " + minThreads + ", max threads = " + maxThreads);	
	}
}
