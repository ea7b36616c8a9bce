/*
 * Holds one static AlertDialog and dismisses it on request, doing nothing while it is null and
 * logging any exception that dismiss throws.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.app.AlertDialog;
import android.util.Log;

public class ListDialog {

	private static AlertDialog mListDialog = null;
	private static String LOG_TAG = "ListDialog";
	
	public static void dismiss(){
		try{
			if(mListDialog !=null){
				mListDialog.dismiss();
				Log.d(LOG_TAG, "dismiss ListDialog");
			}
		}catch(Exception e){
			Log.d(LOG_TAG, "Exception when ListDialog.dismiss()");
			e.printStackTrace();
		}	
	}
}
