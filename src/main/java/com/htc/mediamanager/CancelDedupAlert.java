/*
 * Shows a non-cancelable alert about the dedup process and rebuilds it when the theme changes. The
 * negative button sends the stop-missed-dedup command to the media provider and finishes the
 * activity, while the positive button only finishes it. Theme observers registered in onCreate
 * only raise mIsThemeChanged, and onResume turns that flag into a re-themed rebuild.
 */
package com.htc.mediamanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManagerStore;

/**
 * This activity prompt a dialog to request user if he wants to cancel.
 * 
 */
public class CancelDedupAlert extends Activity{
    
    private final static String TAG = CancelDedupAlert.class.getSimpleName();
    /**
     * Raised by the observer and cleared in onResume, so several theme changes while the activity
     * is away lead to a single rebuild on the next resume.
     */
    boolean mIsThemeChanged = false;
    /**
     * Kept so createHtcAlertDialog can dismiss the current dialog before showing a replacement;
     * null until the first build.
     */
    HtcAlertDialog mAlertDialog;
    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver(){
        @Override
        public void onThemeChange(int typeVal){
            mIsThemeChanged = true;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same observer is registered for types 0 and 1, and onDestroy unregisters both types.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

        createHtcAlertDialog();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // If the theme changed, notify the change and recreate the dialog.
        if (mIsThemeChanged) {
            // The notify and the rebuild run on the next animation frame, not inside onResume
            // itself.
            getWindow().getDecorView().postOnAnimation (new Runnable() {
                @Override
                public void run() {
                    HtcCommonUtil.notifyChange(getApplicationContext(), 4);
                    createHtcAlertDialog();
                }
            });
            mIsThemeChanged = false;
        }        
    }    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure to unregister is only logged, so it cannot break teardown after
        // super.onDestroy has run.
        try{
            HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
            HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
        }catch(Exception e){
            LOG.E(TAG, e.toString());
        }         
    }
    /**
     * create HTC dialog style alert dialog
     */         
    private void createHtcAlertDialog(){
        // The theme is applied before the builder is created, so every rebuilt dialog picks up the
        // current theme.
        HtcCommonUtil.initTheme(this, 1);
        HtcAlertDialog.Builder alertDialogBuilder = new HtcAlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.mediamanager_dedup_cancel_dialog_title);
        // With setCancelable(false), back presses and outside taps leave the dialog open; only the
        // two buttons close it, and each finishes the activity.
        alertDialogBuilder
                .setMessage(R.string.mediamanager_dedup_cancel_dialog_description)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The provider call passes no argument and no extras, and its
                                // result is ignored.
                                ContentResolver cr = getContentResolver();
                                // stop the missed dedup process
                                cr.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_STOP_MISSED_DEDUP", null, null);
                                CancelDedupAlert.this.finish();
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close current activity
                        CancelDedupAlert.this.finish();
                    }
                });
        // create alert dialog
        if (mAlertDialog != null) {
            // Dismissing first keeps a theme rebuild from stacking a second dialog over the old
            // one.
            mAlertDialog.dismiss();
        }
        HtcAlertDialog alertDialog = alertDialogBuilder.create();
        mAlertDialog = alertDialog;
        // show it
        alertDialog.show();
    }  
}
