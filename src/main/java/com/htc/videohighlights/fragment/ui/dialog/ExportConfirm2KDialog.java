/*
 * Shows a confirmation dialog with a checkbox before an export. It is built from an inflated
 * layout and takes its title from the ZeroEditingPublicResource package context. show and dismiss
 * post their work to the main looper, so they can be called from any thread and run there in the
 * order they were posted. The dialog and checkbox are static, so a later show replaces the earlier
 * dialog. getCheckbox reads the checkbox of the most recently built dialog, even after that dialog
 * has closed.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.videohighlights.widget.VHCheckBox;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class ExportConfirm2KDialog {
    private static String LOG_TAG  = ExportConfirm2KDialog.class.getSimpleName();
    /**
     * Read and written only inside runnables posted to the main looper by show and dismiss.
     */
    private static  VHAlertDialog      mDialog = null;
    /**
     * dismiss does not clear this, so getCheckbox still reports the last state after the dialog
     * closes.
     */
    static VHCheckBox      mcheckBox = null;
    
    public static void show(final Context context,final DialogInterface.OnClickListener postiveListener,final DialogInterface.OnClickListener negtiveListener) {
        // Each call makes a new Handler, but all of them post to the same main-thread queue.
        Handler mHandler = new Handler (Looper.getMainLooper()); 
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mDialog != null) {
                        // The old dialog is closed before the reference is replaced.
                        try {
                            mDialog.dismiss();
                        } catch (Exception ex) {
                            Log.d(LOG_TAG, "Exception when dismissing previous ExportConfirm2KDialog = " + ex);
                        }
                        mDialog = null;
                    }
                        // If the package is missing, NameNotFoundException reaches the outer
                        // catch, so no dialog is shown and mDialog stays null.
                        Context packageContext = context.createPackageContext(ZeroEditingPublicResource.PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE);
                        LayoutInflater vi= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
                        View dlg_legalView =vi.inflate(R.layout.vh_dlg_confirm_2k, null);
                        
                        mcheckBox = (VHCheckBox) dlg_legalView.findViewById(R.id.dlg_chkbox);
                        // setCancelable(false) stops the back key from closing the dialog, so the
                        // buttons are the way out.
                        mDialog = new VHAlertDialog.Builder(context)
                                .setView(dlg_legalView)
                                .setTitle(packageContext
                                        .getString(R.string.export_confirm_2k_title))
                                .setCancelable(false)
                                .setPositiveButton(R.string.vh_comm_dialog_button_ok, postiveListener)
                                .setNegativeButton(R.string.vh_comm_dialog_button_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // This reads the static field at click time and
                                                // cancels whichever dialog is current, then passes
                                                // the clicked dialog and id to the caller's listener
                                                // if one was given.
                                                mDialog.cancel();
                                                if(negtiveListener != null){
                                                    negtiveListener.onClick(dialog, id);
                                                }
                                            }
                                        }).create(); 
                        // FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_INSET_DECOR
                        mDialog.getWindow().addFlags(65792);
                                   
                        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                           public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                               // Media keys are consumed; other keys go to normal handling.
                               return RemoteController.isMediaKeyCode(keyCode);
                           }
                      });
                        
                      
                        if(mDialog!= null)
                            mDialog.show();
                    Log.d(LOG_TAG, "show ExportConfirm2KDialog");
                }
                catch (Exception e) {
                    Log.d(LOG_TAG, "show ExportConfirm2KDialog, exception = " + e);
                }
            }
        });
   }

    public static void dismiss() {

        Handler mHandler = new Handler (Looper.getMainLooper()); 
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mDialog != null) {
                        // This runs after any show posted earlier, so it closes the dialog that
                        // show created.
                        mDialog.dismiss();
                        mDialog = null;
                        Log.d(LOG_TAG, "dismiss ExportConfirm2KDialog");
                    }
                }catch(Exception ex){
                    Log.d(LOG_TAG, "Exception when ExportConfirm2KDialog.dismiss()");
                    ex.printStackTrace();
                }
            }
        });
    }
    
    public static boolean getCheckbox() {
        // Returns false when no dialog has been built yet.
        return (mcheckBox!=null) ? mcheckBox.isChecked() : false;
        }

}
