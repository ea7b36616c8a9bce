package com.htc.album.mapview.util;

import android.os.Environment;

import java.io.File;

public class MemoryChecker {
	// low storage threshold: 5M
	private static final long DEFAULT_LOW_STORAGE = 5 * 1024 * 1024;

	/**
	 * check whether the internal memory is low
	 * if lowMemory condition should be the size is smaller than 5M
	 */
	public static boolean isLowInternalMemory(){
		File file = Environment.getDataDirectory();
		// Uses usable space rather than free space. Below 5 * 1024 * 1024 = 5,242,880 bytes counts
		// as low.
		long freeSpace = file.getUsableSpace();
		return freeSpace < DEFAULT_LOW_STORAGE;
	}
}
