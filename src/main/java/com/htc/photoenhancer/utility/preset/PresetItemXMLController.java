/*
 * Opens a named file from the app's private file storage and runs a PresetItemXMLParser over it.
 * It returns the parser's status, with 0 meaning success, or 1 when the context is null, the file
 * is missing or cannot be opened, or parsing throws. The stream is closed after parsing even if
 * parsing fails.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public abstract class PresetItemXMLController {

	private static final String TAG = PresetItemXMLController.class.getSimpleName();

	public static int load(  Context context , PresetItemXMLParser parser ,String filename ) {
		// Starts at 1 so that every path that never reaches the parser reports failure.
		int error = 1;
		if ( context != null ) {
			File file = context.getFileStreamPath(filename);
			InputStream I = null;
			if(file.exists())
			{
				I = getInputStreamFromFile(context, filename);
			}
			if ( I != null ) {
				try {
					error = load( parser , I );
				} finally {
					try {
						I.close();
					} catch ( Exception e ) {
						Log.w(TAG, ""+e);
					}
				}
			}
		}
		return error;
	}

	private static int load( PresetItemXMLParser parser , InputStream I ) {
		int error;
		try {
			error = parser.parse(I);
		} catch ( Exception e ) {
			Log.w(TAG, ""+e);
			e.printStackTrace();
			error = 1;
		}
		return error;
	}

	private static InputStream getInputStreamFromFile( Context context , String filename )
	{
		InputStream inputStream = null;

		try{
			inputStream = context.openFileInput(filename);
		}catch(Exception e){
			Log.w(TAG, ""+e);
			e.printStackTrace();
		}
		return inputStream;
	}
}
