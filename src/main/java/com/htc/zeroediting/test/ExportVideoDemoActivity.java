/*
 * Starts video exports when the activity is created. Each export asks ApiService for a 640x320
 * movie of the media whose image data path matches a LIKE pattern, written to EXPORT_FILE_NAME.
 * Each is given a Messenger so export updates can reach this activity.
 */
package com.htc.zeroediting.test;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.MediaStore.Images.ImageColumns;

import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.zeroediting.service.ApiService;

/**
 * A demo for exporting video files <br>
 * This demo starts two export sessions with the same query and registers a messenger for export updates.
 *
 */
public class ExportVideoDemoActivity extends VideoHighlightBaseActivity {
	/**
	 * Both export calls pass this same output path.
	 */
	private final static String EXPORT_FILE_NAME = "/mnt/sdcard/zero_movie.mp4";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Handler msgHandler = new Handler();
		// msgHandler binds to the looper of the thread running onCreate, so messages sent to this
		// Messenger are dispatched there.
		final Messenger messenger = new Messenger(msgHandler);
		
	    ApiService.exportVideoFileBySql(getApplicationContext(), new Point(640, 320), ImageColumns.DATA + " LIKE '%/storage/sdcard0/demo_data/Gallery/Dubai%'", null, null, "Test",null, 0, EXPORT_FILE_NAME, "com.htc.zeroediting.FullScreen", messenger);
	    ApiService.exportVideoFileBySql(getApplicationContext(), new Point(640, 320), ImageColumns.DATA + " LIKE '%/storage/sdcard0/demo_data/Gallery/Dubai%'", null, null, "Test",null, 0, EXPORT_FILE_NAME, "com.htc.zeroediting.FullScreen", messenger);
	    
	    // Registers the same messenger again, this time passing the activity itself as the
	    // context.
	    ApiService.updateExportMessenger(this ,messenger);

		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
