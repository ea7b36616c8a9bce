/*
 * Lets the camera pause or resume background export. Only intents whose "requested_from" extra
 * equals "com.android.camera" are acted on. The pause action passes status 2 to
 * ApiService.switchExportZeroSpeedStatus and the resume action passes status 3. Any other sender
 * or action is ignored after logging.
 */
package com.htc.zeroediting.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class Receiver extends BroadcastReceiver {

    final ApiService service;
    
    Receiver(ApiService outer) {
        super();
        service = outer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String from = intent.getStringExtra("requested_from");
        Log.d("ApiService", "Receiver intent form " + from + ", action=" + action);

        // Writing the null check first keeps a missing extra from throwing; such intents are
        // simply ignored.
        if (from != null && from.equals("com.android.camera")) {
            if (action.equals("com.htc.intent.action.PAUSE_BACKGROUND_ENCODING")) {

                Log.d("ApiService", "onReceive intent from camera");

                Log.d("ApiService", "switchExportZeroSpeedStatus EXPORT_SUSPEND by camera");
                // The call is static and uses the receiving context; the stored service reference
                // is not used here.
                ApiService.switchExportZeroSpeedStatus(context, 2, "", "");
            }
            else if (action.equals("com.htc.intent.action.RESUME_BACKGROUND_ENCODING")) {

                Log.d("ApiService", "onReceive intent from camera");

                Log.d("ApiService", "switchExportZeroSpeedStatus EXPORT_RESUME by camera");
                ApiService.switchExportZeroSpeedStatus(context, 3, "", "");
            }
        }
    }
}
