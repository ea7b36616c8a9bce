/*
 * Holds the single car-mode folder name, with PREFIX being that same element.
 */
package com.htc.MediaCacheService;

public class ThumbnailFileCarMode {
	 public static final String[] ARR_FOLDER ={"carmode"};
	 public static final String PREFIX =  ARR_FOLDER[0];
}
