/*
 * Shows a list dialog of export quality choices from the vh_export_quality array. The caller's
 * listener receives the index that was tapped, and cancelListener runs when the dialog is
 * cancelled. The dialog is held in a static field, and show calls dismiss before it decides
 * whether to build a new dialog or reuse the stored one.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.zeroediting.R;

public class ExportQualityDialog {
   
    private static String LOG_TAG  = ExportQualityDialog.class.getSimpleName();
    
    private static HtcAlertDialog mExportQualityDialog = null;
    
    public static void show(Context context,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener){
 
        try{
            dismiss();
            // This is an identity check on the dialog's context: a different context instance
            // builds a new dialog, and otherwise the stored one is shown again.
            if(mExportQualityDialog == null || context != mExportQualityDialog.getContext()){

                HtcAlertDialog.Builder ExportQualityDialogBuilder = new HtcAlertDialog.Builder(context);
                ExportQualityDialogBuilder.setTitle(R.string.export_quality);
                // The listener gets the position of the tapped item in the array, starting from 0.
                ExportQualityDialogBuilder.setItems(
                        R.array.vh_export_quality, listener);
                
                mExportQualityDialog = ExportQualityDialogBuilder.create();                
                mExportQualityDialog.setOnCancelListener(cancelListener);
                
                mExportQualityDialog.show();
                Log.d(LOG_TAG, "ExportZero show new ExportQualityDialog");
            }
            else{
                mExportQualityDialog.show();
                Log.d(LOG_TAG, "ExportZero show ExportQualityDialog");
            }
        } 
        catch(Exception e) 
        {
            Log.d(LOG_TAG, "ExportZero show ExportQualityDialog, exception = " + e);
        }
    }
    public static void dismiss(){
        try{
            if(mExportQualityDialog != null){
                // Closes the dialog but keeps the reference, which the reuse branch in show
                // depends on.
                mExportQualityDialog.dismiss();
                Log.d(LOG_TAG, "ExportZero dismiss mExportQualityDialog");
            }
        }
        catch(Exception ex){
            Log.d(LOG_TAG, "Exception when mExportQualityDialog.dismiss()");
            ex.printStackTrace();
        }
    }

}
