/*
 * Holds the shared URIs and column projections that the raw file manager and observer query and
 * watch; the raw file URI is the media provider's external native file table.
 */
package com.htc.album.helper.raw;

import android.net.Uri;
import android.provider.MediaStore;

import com.htc.album.helper.MediaProviderHelper;

public class RawFileHelper {
	public static Uri DARKROOM_UPLOAD_QUEUE_URI = null;
	public static Uri DARKROOM_STATUS_SETTINGS_URI = null;

	public static Uri RAW_FILE_CONTENT_URI = MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI;
	
	public static final String[] RAW_FILE_PROJECTIONS = {MediaStore.Files.FileColumns.DATA};
	public static final String[] UPLOAD_QUEUE_PROJECTIONS = null;
	public static final String[] STATUS_SETTINGS_PROJECTIONS = null;

}
