/*
 * Turns media-scanner and power-disconnect broadcasts into MediaProvider scan states held by
 * MMPScanService, then starts that service with the action and a path as extras. A power
 * disconnect counts only when the plugged extra is 0 or USB. In that case it is passed on as a
 * finished scan of the external storage directory.
 */
package com.htc.mediamanager.providers.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.MMPScanService.StateMap;

public class MMPReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MMPReceiver";

    private void setMediaProviderState(StateMap currecntStateMap) {
        // Skips the setter when there is no new state or when the state has not changed.
        if (currecntStateMap != null && MMPScanService.getMediaProviderState() != currecntStateMap) {
            MMPScanService.setMediaProviderState(currecntStateMap);
        }
    }

    private boolean isPluggedUSB(Intent intent) {
        boolean result = false;
        if (intent != null) {
            switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
                // A missing EXTRA_PLUGGED defaults to 0 and counts the same as USB, while any
                // other plugged value returns false.
                case 0:
                case BatteryManager.BATTERY_PLUGGED_USB:
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            LOG.W(LOG_TAG, "Intent is null !");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            LOG.W(LOG_TAG, "Intent action is null !");
            return;
        }

        Uri uri = intent.getData();
        String path = (uri != null) ? uri.getPath() : null;

        StateMap currecntStateMap = null;

        if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            currecntStateMap = StateMap.STATE_SCAN;
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            currecntStateMap = StateMap.STATE_FINISH;
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // Only an unplugged or USB power state updates the MediaProvider state.
            if (!isPluggedUSB(intent)) {
                return;
            }
            currecntStateMap = StateMap.STATE_FINISH;
        }

        // For actions other than the three handled above, the state stays null. Nothing changes
        // here, but the intent is still forwarded below.
        setMediaProviderState(currecntStateMap);

        // A power disconnect is passed on as a finished scan of the external storage.
        if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            LOG.D(LOG_TAG, "simulate ACTION_POWER_DISCONNECTED as ACTION_MEDIA_SCANNER_FINISHED");
            // The service receives the same action string as a real scanner-finished broadcast,
            // with the external storage root as its path.
            action = "android.intent.action.MEDIA_SCANNER_FINISHED";
            path = Environment.getExternalStorageDirectory().getPath();
        }

        LOG.D(LOG_TAG, "action: " + action + " path: " + path);

        Bundle args = new Bundle();
        args.putString("action", action);
        args.putString("path", path);

        // path may be null when the intent carries no data URI.
        context.startService(new Intent(context, MMPScanService.class).putExtras(args));
    }
}
