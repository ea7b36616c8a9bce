/*
 * Runs a renderer's onImageFileSaved on an AsyncTask worker thread with the pixel buffer and save
 * type captured when the task was created.
 */
package com.htc.photoenhancer.effect3d.render;

import android.os.AsyncTask;

import java.nio.ByteBuffer;

class SaveFileTask extends AsyncTask<Object, Void, Boolean> {

	int mSaveType;
	ByteBuffer mOutputBuffer;
	final Effect3DBaseRender mRender;

	public SaveFileTask(Effect3DBaseRender render, int saveType, ByteBuffer outputBuffer) {
		super();
		mRender = render;        	
		mSaveType = saveType;
		mOutputBuffer = outputBuffer;	
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();       
	}
    
	@Override
	protected Boolean doInBackground(final Object... params) {
		android.util.Log.d(Effect3DBaseRender.TAG, "doInBackground, mSaveType = "+ mSaveType);
		// The save result is ignored here; success or failure reaches the caller only through the
		// renderer's OnFileSaveFinished callback.
		mRender.onImageFileSaved(mSaveType, mOutputBuffer);
		// Always true, so onPostExecute cannot tell a failed save from a good one.
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);	        
        if (success) {
        }
	}            
}
