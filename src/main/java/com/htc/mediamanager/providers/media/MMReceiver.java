/*
 * Routes media-manager broadcasts to background work. The recover-burst and scan-finished actions
 * start IntentServiceMedia burst recovery for the volume named by the intent data. The recover
 * action alone may also start a one-time folder-to-album migration and always starts a tag
 * restore. Power connect and disconnect start or stop missed dedup through provider call commands,
 * and a null intent or action is only logged.
 */
package com.htc.mediamanager.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.Constants;
import com.htc.mediamanager.IntentServiceMedia;
import com.htc.mediamanager.LOG;

public class MMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            LOG.W("MMReceiver", "Intent is null !");
        } else {
            String action = intent.getAction();
            if(action == null) {
                LOG.W("MMReceiver", "intent action is null !");
            } else {
                LOG.D("MMReceiver", "onReceive(), action = " + action);
                // Anything other than the two burst actions falls through to the power checks, and
                // any other action is logged and ignored.
                if(!action.equals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST") && !action.equals("com.htc.intent.action.MMP_SCAN_FINISHED")) {
                    if(action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                        ContentResolver resolver = context.getContentResolver();
                        // The method name selects the command, the charging parameter is passed as
                        // the call argument, and no extras are sent.
                        resolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_START_MISSED_DEDUP", "MMP_CALL_COMMAND_PARAM_DEDUP_CHARGING", null);
                    } else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                        ContentResolver resolver = context.getContentResolver();
                        resolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_STOP_MISSED_DEDUP", "MMP_CALL_COMMAND_PARAM_DEDUP_CHARGING", null);
                    }
                } else {
                    // An empty string is used when the intent has no data URI, so the service
                    // always gets a non-null volume extra.
                    String volume = "";
                    if(intent.getData() != null) {
                        volume = intent.getData().toString();
                    }

                    Intent service = new Intent(context, IntentServiceMedia.class);
                    service.setAction("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST");
                    service.putExtra("volume", volume);
                    context.startService(service);
                    // Only the explicit recover action does the follow-up work; scan-finished
                    // stops after starting the recovery.
                    if(action.equals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST")) {
                        SharedPreferences shareprefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        if(shareprefs != null) {
                            // A missing preference defaults to the skip value, so the migration
                            // starts only when the stored value is PREFS_VALUE_BACKUP_SENSE55.
                            int backupsense = shareprefs.getInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SKIP);
                            if(Constants.PREFS_VALUE_BACKUP_SENSE55 == backupsense) {
                                service = new Intent(context, IntentServiceMedia.class);
                                service.setAction("com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM");
                                service.putExtra("volume", volume);
                                context.startService(service);
                                // Writing the skip value back means the migration is started once
                                // per stored flag; apply() saves asynchronously.
                                SharedPreferences.Editor prefs = shareprefs.edit().putInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SKIP);
                                prefs.apply();
                            }
                        }

                        // The tag restore is started on every recover action, whatever the backup
                        // flag holds.
                        service = new Intent(context, IntentServiceMedia.class);
                        service.setAction("com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG");
                        context.startService(service);
                    }

                }
            }
        }
    }
}
