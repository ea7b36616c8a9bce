/*
 * Shows a dialog with a checkbox before saving or sharing. It is built from an inflated layout and
 * takes its title from the ZeroEditingPublicResource package context. show and dismiss post to the
 * main looper, so any thread can call them, and they run there in the order they were posted. The
 * dialog and checkbox are static, so a new show replaces the previous dialog. getCheckbox reports
 * the checkbox of the most recently built dialog, even after that dialog is dismissed.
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

public class LegalDialog {
    /**
     * These values are passed as show's purpose, and here only the title depends on them.
     */
    public final static int PURPOSE_SAVE = 1;
    public final static int PURPOSE_SHARE = 2;
    public final static int PURPOSE_SHARE_WITHOUT_INTRODUCTION = 3;
    public final static int PURPOSE_SAVE_FROM_ZOE = 4;
    private static String LOG_TAG  = LegalDialog.class.getSimpleName();
    /**
     * Read and written only inside runnables that show and dismiss post to the main looper.
     */
    private static VHAlertDialog      mlegalDialog = null;
    /**
     * dismiss does not clear this, so getCheckbox keeps returning the last dialog's state.
     */
    static VHCheckBox      mcheckBox = null;
    public static void show(final Context context,final int purpose, final DialogInterface.OnClickListener postiveListener, final DialogInterface.OnClickListener negtiveListener) {
        Handler mHandler = new Handler (Looper.getMainLooper()); 
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mlegalDialog != null) {
                        // The previous dialog is dismissed before a new one replaces it.
                        try {
                            mlegalDialog.dismiss();
                        } catch (Exception ex) {
                            Log.d(LOG_TAG, "Exception when mlegalDialog.dismiss()");
                        }
                        mlegalDialog = null;
                    }
                        // If the package is missing, the exception reaches the outer catch, so no
                        // dialog is shown and mlegalDialog stays null.
                        Context packageContext = context.createPackageContext(ZeroEditingPublicResource.PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE);
                        LayoutInflater vi= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
                        View dlg_legalView =vi.inflate(R.layout.vh_dlg_legal, null);
                        
                        mcheckBox = (VHCheckBox) dlg_legalView.findViewById(R.id.dlg_chkbox);
                        // Only purpose 1 (PURPOSE_SAVE) picks the save title; 2, 3, 4 and any
                        // other value get the share title. setCancelable(false) keeps the back key
                        // from closing the dialog.
                        mlegalDialog = new VHAlertDialog.Builder(context)
                                .setView(dlg_legalView)
                                .setTitle(packageContext.getString(1==purpose ? R.string.more_save :  R.string.more_share))
                                .setCancelable(false)
                                .setPositiveButton(R.string.vh_comm_dialog_button_ok, postiveListener)
                                .setNegativeButton(R.string.vh_comm_dialog_button_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // This cancels whatever dialog the static field
                                                // holds when the click happens, then forwards the
                                                // clicked dialog and id to the caller's listener if
                                                // one was given.
                                                mlegalDialog.cancel();
                                                if(negtiveListener != null){
                                                    negtiveListener.onClick(dialog, id);
                                                }
                                            }
                                        }).create(); 
                        // FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_INSET_DECOR
                        mlegalDialog.getWindow().addFlags(65792);
                                   
                        mlegalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                           public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                               // Media keys are consumed; other keys go to normal handling.
                               return RemoteController.isMediaKeyCode(keyCode);
                           }
                      });
                        
                      
                        if(mlegalDialog!= null) 
                            mlegalDialog.show();
                    Log.d(LOG_TAG, "show mlegalDialog");
                }
                catch (Exception e) {
                    Log.d(LOG_TAG, "show mlegalDialog, exception = " + e);
                }
            }
        });
        
        
        
    }

    public static void dismiss() {

        Handler mHandler = new Handler (Looper.getMainLooper()); 
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mlegalDialog != null) {
                        // Because this is posted to the same queue as show, it closes the dialog
                        // built by any show posted earlier.
                        mlegalDialog.dismiss();
                        mlegalDialog = null;
                        Log.d(LOG_TAG, "dismiss mlegalDialog");
                    }
                }catch(Exception ex){
                    Log.d(LOG_TAG, "Exception when mlegalDialog.dismiss()");
                    ex.printStackTrace();
                }
            }
        });
    }
    
    public static boolean getCheckbox() {
        // Returns false until a dialog has been built.
        return (mcheckBox!=null) ? mcheckBox.isChecked() : false;
    }

}
