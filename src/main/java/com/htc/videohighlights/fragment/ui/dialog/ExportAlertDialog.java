/*
 * Shows one shared dialog that asks whether to cancel an export, with its strings loaded through
 * the ZeroEditingPublicResource package context. The dialog lives in a static field, so show,
 * dismiss and disableBtns all act on the same instance whoever calls them. show reuses the stored
 * dialog when its owner activity is the passed context, and otherwise dismisses the old one and
 * builds a new one. dismiss detaches the listeners and clears the field, while disableBtns greys
 * out both buttons and leaves the dialog open. Exceptions are caught and logged, so callers never
 * see a failure.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class ExportAlertDialog {
   
    private static String LOG_TAG  = "CancelExportAlertDialog";
    
    /**
     * Null while no dialog is held; only show sets it and only dismiss clears it.
     */
    private static HtcAlertDialog mCancelExportAlertDialog = null;
    
    public static void show(Context context,DialogInterface.OnClickListener postiveListener,DialogInterface.OnClickListener negativeListener,DialogInterface.OnCancelListener cancelListener){
 
        try{
            // This is an identity check, so a different context instance forces a rebuild.
            if(mCancelExportAlertDialog == null || context != mCancelExportAlertDialog.getOwnerActivity()){
               Context packageContext = null;
                try {
                    packageContext = context.createPackageContext(ZeroEditingPublicResource.PACKAGE_NAME, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(LOG_TAG, "createPackageContext = null");
                    e.printStackTrace();
                    // Without the package context no strings can be loaded, so nothing is shown
                    // and any earlier dialog is left as it was.
                    return;
                }
                
                HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(context);
                dialogBuilder.setTitle(packageContext.getResources().getString(R.string.export_dialog_export));
                dialogBuilder.setMessage(packageContext.getResources().getString(R.string.export_dialog_export_cancel));
                dialogBuilder.setOnCancelListener(cancelListener);
                
                dialogBuilder.setNegativeButton(packageContext.getResources().getString(R.string.export_dialog_export_cancel_no), negativeListener);
                // The confirm action sits on the neutral button, not the positive one. dismiss and
                // disableBtns look it up as BUTTON_NEUTRAL, so all three places must change
                // together.
                dialogBuilder.setNeutralButton(packageContext.getResources().getString(R.string.export_dialog_export_cancel_yes), postiveListener);
            
                // Clears the earlier instance before the field is overwritten, so no older dialog
                // stays on screen without a reference.
                dismiss();
                mCancelExportAlertDialog = dialogBuilder.create();
                mCancelExportAlertDialog.setCanceledOnTouchOutside(false);
                mCancelExportAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // While the dialog is up, media keys are consumed and other keys take
                        // their normal path.
                        return RemoteController.isMediaKeyCode(keyCode);
                    }
                });
                mCancelExportAlertDialog.show();
                Log.d(LOG_TAG, "ExportZero new ExportZero show CancelExportAlertDialog");
            }
            else{
                mCancelExportAlertDialog.show();
                Log.d(LOG_TAG, "ExportZero show CancelExportAlertDialog");
            }
        } 
        catch(Exception e) 
        {
            Log.d(LOG_TAG, "ExportZero show CancelExportAlertDialog, exception = " + e);
        }
    }
    public static void dismiss(){
        try{
            if(mCancelExportAlertDialog != null){
                
                // The button and key listeners are cleared before dismissing, so the caller's
                // handlers can no longer fire from this instance.
                mCancelExportAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(null);
                mCancelExportAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(null);
                mCancelExportAlertDialog.setOnKeyListener(null);
                mCancelExportAlertDialog.dismiss();
                mCancelExportAlertDialog = null;
                
                Log.d(LOG_TAG, "ExportZero dismiss CancelExportAlertDialog");
            }
        }
        catch(Exception ex){
            Log.d(LOG_TAG, "ExportZero Exception when mCancelExportAlertDialog.dismiss()");
            ex.printStackTrace();
        }
    }
    
    public static void disableBtns() {
        try {
            if (mCancelExportAlertDialog != null) {
                // Disables the buttons without dismissing, which leaves the dialog visible but
                // inert. Each button is null-checked on its own.
                Button btnN = mCancelExportAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button btnP = mCancelExportAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (btnN != null) {
                    btnN.setEnabled(false);
                }
                if (btnP != null) {
                    btnP.setEnabled(false);
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception when disableBtns");
        }
    }
}
