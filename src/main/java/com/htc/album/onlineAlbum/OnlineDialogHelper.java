/*
 * Static helpers for the online album screens: two build alert dialogs and return the builder
 * unshown, so the caller can adjust and show it, and one opens the account login screen for a
 * social service. The no-connection dialog offers a shortcut to the wireless settings; the
 * communication dialog has only a cancel button.
 */
package com.htc.album.onlineAlbum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.htc.album.R;
import com.htc.widget.HtcAlertDialog;

public class OnlineDialogHelper {
    
    public static HtcAlertDialog.Builder getNoConnectionDialog(final Activity ctx) {
        HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder(ctx)
        .setTitle(ctx.getString(R.string.connection_failed))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(ctx.getString(R.string.network_is_not_available));
        // Opens the system wireless settings; NO_HISTORY keeps that settings activity out of the
        // back stack once the user leaves it.
        dialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {    
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //ignore the exception if no such activity available, do nothing.
                }
            }
        });
        // An empty listener is enough, because clicking an alert dialog button dismisses the
        // dialog.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        return dialog;
    }
    
    public static HtcAlertDialog.Builder getCommunicationDialog(final Activity ctx) {
        HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder(ctx)
        .setTitle(R.string.communications_problem)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.try_again_later);
        // The neutral button is the only choice, and clicking it just closes the dialog.
        dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        return dialog;
    }
    
    /**
     * Only "facebook" and "flickr" set an explicit login component; for any other value the intent
     * has no target. The service must not be null, since equals is called on it. Request code 11
     * comes back to the caller's onActivityResult, and a missing login activity is ignored.
     */
    public static void launchAccountManager(final String service, final Activity context) {
        try {
            Intent intent = new Intent();
            if(service.equals("facebook")) {
                intent.setClassName("com.htc.socialnetwork.accountmanager",
                "com.htc.socialnetwork.accountmanager.Facebook_login");
            } else if (service.equals("flickr")) {
                intent.setClassName("com.htc.socialnetwork.accountmanager",
                "com.htc.socialnetwork.accountmanager.Flickr_login_webview");
            }
            context.startActivityForResult(intent, 11);
        } catch (ActivityNotFoundException e) {
        }
    }

}
