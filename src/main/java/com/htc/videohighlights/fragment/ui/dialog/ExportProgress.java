/*
 * Shows a horizontal export progress dialog on a scale of 0 to 100, with one cancel button, and
 * keeps it in a static field. show first dismisses any current dialog and then builds a new one.
 * setProgress posts updates to the main looper from any thread and disables the cancel button from
 * 99 upward. dismiss detaches the button and key listeners and clears the field, and failures are
 * logged, not thrown.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.app.ProgressDialog;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class ExportProgress {
   
    private static String LOG_TAG  = ExportProgress.class.getSimpleName();
    
    private static HtcProgressDialog mExportProgressDialog = null;
    
    public static void show(Context context, int userInputProgress, DialogInterface.OnClickListener cancelListener,DialogInterface.OnKeyListener keylistner) {

        try {
            // Any existing dialog is torn down and its field cleared before the new one is set up.
            dismiss();
            if (mExportProgressDialog == null
                    || context != mExportProgressDialog.getContext()) {

                Context packageContext = null;
                try {
                    packageContext = context.createPackageContext(
                            ZeroEditingPublicResource.PACKAGE_NAME, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(LOG_TAG, "createPackageContext = null");
                    e.printStackTrace();
                    // Without the package context no title or label can be loaded, so nothing is
                    // shown.
                    return;
                }
                
                mExportProgressDialog = new HtcProgressDialog(context)
                {
                    @Override
                    public void onStart() {
                       super.onStart();
                    }

                    @Override
                    public void onStop() {
                       super.onStop();
                       
                    }
                };
                mExportProgressDialog.setTitle(packageContext.getResources().getString(R.string.export_dialog_export));
                mExportProgressDialog.setMessage(null);
                mExportProgressDialog.setIndeterminate(false);
                // Not cancelable, so the back key does not close it. The cancel button wired to
                // cancelListener and the caller's key listener are the ways out.
                mExportProgressDialog.setCancelable(false);
                mExportProgressDialog.setOnKeyListener(keylistner);
                // horizontal progress bar style
                mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Progress values are read against this maximum of 100, so setProgress(50) fills
                // half the bar.
                mExportProgressDialog.setMax(100);
                // The platform's cancel label sits in the positive button slot. dismiss and
                // setProgress both look it up as BUTTON_POSITIVE.
                mExportProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, packageContext.getResources().getString(android.R.string.cancel),
                        cancelListener);
                mExportProgressDialog.setCanceledOnTouchOutside(false);
                
              // A new dialog starts at zero, so only a nonzero starting value needs to be set.
              if(userInputProgress != 0){          
                mExportProgressDialog.setProgress(userInputProgress);
              }
               
              mExportProgressDialog.show(); 
              // An empty format blanks the numeric count shown beside the bar.
              mExportProgressDialog.setProgressNumberFormat("");
              Log.d(LOG_TAG, "ExportZero new ExportZero show mExportProgressDialog");
            }
            else{
                mExportProgressDialog.setProgress(userInputProgress);
                mExportProgressDialog.show();
                Log.d(LOG_TAG, "ExportZero show mExportProgressDialog");
            }
        }
        
         catch (Exception e) {
            Log.d(LOG_TAG, "ExportZero show mExportProgressDialog, exception = " + e);
        }
    }

    public static void dismiss(){

        try{
            if(mExportProgressDialog != null){
                mExportProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
                mExportProgressDialog.setOnKeyListener(null);
                mExportProgressDialog.dismiss();
                mExportProgressDialog = null;
                Log.d(LOG_TAG, "ExportZero dismiss mExportProgressDialog");
            }
        }
        catch(Exception ex){
            Log.d(LOG_TAG, "ExportZero Exception when mExportProgressDialog.dismiss()");
            ex.printStackTrace();
        }
    }
    
    public static void setProgress(final int progress){

        Handler mHandler = new Handler (Looper.getMainLooper()); 
        mHandler.post(new Runnable() {
            public void run() {
                // Updates that arrive while no dialog is held are dropped.
                if (mExportProgressDialog != null) {
                    // From 99 upward the cancel button is disabled: 98 leaves it enabled, while 99
                    // or 100 greys it out. Nothing here enables it again if a lower value follows.
                    if (progress >= 99) {
                        Button btn = mExportProgressDialog
                                .getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.setEnabled(false);
                        }
                    }
                    mExportProgressDialog.setProgress(progress);
                    Log.d(LOG_TAG, "ExportZero update progress = " + progress);
                }
            }
        });
   }
}
