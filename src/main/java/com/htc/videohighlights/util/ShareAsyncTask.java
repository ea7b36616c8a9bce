/*
 * Reads a project's script, metadata and editor files on a background thread, then passes them
 * with the locally shared content URIs to ExportUtils.asyncShare on the main thread. The project
 * comes from HighlightViewManager's static state.
 */
package com.htc.videohighlights.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.htc.videohighlights.fragment.export.ExportUtils;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;

public class ShareAsyncTask extends AsyncTask<Bundle, Void, String[]> {
	public static final String LOG_TAG = "ShareAsyncTask";
	
	protected Context mContext;
	protected ExportUtils mExportUtils = null;
	protected boolean mskipIntroductionBroadcastOnZero;
	protected Uri[] mLocalSharedUris;
	
	public ShareAsyncTask(Context mContext, ExportUtils exportUtils, boolean skipIntroductionBroadcastOnZero){

		this.mContext = mContext;
		mExportUtils = exportUtils;
		this.mskipIntroductionBroadcastOnZero = skipIntroductionBroadcastOnZero;

	}
		

	@Override
	protected String[] doInBackground(Bundle... arg0) {

	    // Slots are fixed: 0 holds script.json, 1 metadata.xml and 2 videoeditor.xml, matching
	    // asyncShare's argument order; slot 0 is null when the script file is missing.
	    String[] result = new String[3];
	    VideoEditorProject project = HighlightViewManager.getVideoProject();
	    	    
	    String pathname = project.getPath() + File.separatorChar + "script.json";
	    Log.d(LOG_TAG, "ShareAsyncTask pathname = " + pathname);
	    String script = readJsonData(pathname);	   	    
	    String metadata = FileUtils.loadTextFile(new File(project.getPath(), "metadata.xml"));
	    String videoeditor = FileUtils.loadTextFile(new File(project.getPath(),"videoeditor.xml"));
	    
	    result[0] = script;
	    result[1] = metadata;
	    result[2] = videoeditor;
	    
	    // Set here and read in onPostExecute; AsyncTask makes doInBackground's writes visible
	    // there.
	    mLocalSharedUris = FileUtils.getSharedLocalContent(mContext);
	    
		return result;
	}

	/**
	 * Returns the file's JSON array re-serialized, or null when the file is missing or the read
	 * fails. Content that reads but doesn't parse as a JSON array comes back as raw text, since
	 * mResponse is assigned before parsing.
	 */
	public static String readJsonData(String pathName) {
		String mResponse = null;
		try {
			File f = new File(pathName);
			if (f.exists()) {
				FileInputStream is = new FileInputStream(f);
				int size = is.available();

				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				mResponse = new String(buffer);

				JSONArray jsonArray = new JSONArray(mResponse);
				Log.d(LOG_TAG, "mResponse " + jsonArray.toString());
				mResponse = jsonArray.toString();
			}
			else {
				Log.d(LOG_TAG,"File not exist Exception!! file = " + pathName);
				mResponse = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mResponse;

	}
	
	@Override
	protected void onPostExecute(String[] result) {
		
		// Without an ExportUtils the gathered data is dropped.
		if(mExportUtils != null) {
			mExportUtils.asyncShare(mskipIntroductionBroadcastOnZero, result[0],result[1], result[2], mLocalSharedUris);
		}		
	}

};
