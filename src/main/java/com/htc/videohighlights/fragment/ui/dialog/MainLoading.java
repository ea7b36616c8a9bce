/*
 * Keeps one process-wide, non-cancelable "project loading" progress dialog in static fields, so
 * any caller can show, dismiss or query it. show builds the dialog only when none exists, and
 * rebuilds it when called with a context other than the one it was built for. dismiss releases the
 * dialog so the next show starts fresh. Exceptions in either path are logged and swallowed.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.videohighlights.app.VHProgressDialog;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.zeroediting.R;

public class MainLoading {
	private static String LOG_TAG = "MainLoading";
	/**
	 * Null whenever no dialog exists; dismiss resets it so that isShowing and show see a clean
	 * state.
	 */
	private static VHProgressDialog mLoadingProgressDialog = null;
	/**
	 * Context the current dialog was built with; show compares it by reference to decide whether
	 * the dialog can be reused.
	 */
	private static Context mContext = null;
	
	public static void show(final Context context) {
        try {
        	// A dialog tied to another context is torn down first, so the null check below then
        	// builds a new one for the caller's context.
        	if(mLoadingProgressDialog != null && context != mContext){
        		Log.d(LOG_TAG, "MainLoading.dismiss() due to context");
        		dismiss();
        	}
        	
        	if(mLoadingProgressDialog == null){
        	    mLoadingProgressDialog = null;
        	    mContext = context;
				mLoadingProgressDialog = new VHProgressDialog(context) {

				    	@Override
						public void onStart() {
							super.onStart();
							Log.d(LOG_TAG, "MainLoading.onStart()");
						}

						@Override
						public void onStop() {
							super.onStop();
							Log.d(LOG_TAG, "MainLoading.onStop()");
						}
				};
			}
			
			
		     // Runs on every show, for reused dialogs too; returning true for media key codes
		     // consumes those keys, and all other keys pass through.
		     mLoadingProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                @Override
	                public boolean onKey(DialogInterface dialog, int keyCode,
	                        KeyEvent event) {

	                    return RemoteController.isMediaKeyCode(keyCode);
	                }
	            });
		     
		     mLoadingProgressDialog.setCanceledOnTouchOutside(false);
		     
		     mLoadingProgressDialog.setMessage(context.getString(R.string.project_loading));
		     // With both touch-outside and cancel turned off, only dismiss closes the dialog.
		     mLoadingProgressDialog.setCancelable(false);
		     mLoadingProgressDialog.show();
		     Log.d(LOG_TAG, "MainLoading.show()");
		     
        }catch(Exception e){
        	Log.d(LOG_TAG, "Exception when MainLoading.show()");
        }
		
	}
	
	public static void dismiss() {
        try {
        	
        	if(mLoadingProgressDialog != null ){
        		mLoadingProgressDialog.dismiss();
		        mLoadingProgressDialog = null;
		        Log.d(LOG_TAG, "MainLoading.dismiss()");
        	}
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception when MainLoading.dismiss()");
            ex.printStackTrace();
        }

	}
	
	 public static boolean isShowing()
	 {
		 // False when no dialog has been created or it was already dismissed.
		 return mLoadingProgressDialog == null ? false:mLoadingProgressDialog.isShowing();
	 }
}
