/*
 * Reads the sticky battery broadcast each time a value is asked for, so every call reflects the
 * current state; a missing broadcast maps to -1 for level and scale and to null for the charger.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** The last battery broadcast: level out of scale, and the charger ("ac", "usb", "wireless") or null. */
class BatteryStatus {
    private static Intent status(Context context) {
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
        // or null, without subscribing to later broadcasts.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    static int getLevel(Context context) {
        Intent i = status(context);
        return i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    static int getScale(Context context) {
        Intent i = status(context);
        return i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    static String getCharger(Context context) {
        Intent i = status(context);
        switch (i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            case BatteryManager.BATTERY_PLUGGED_AC: return "ac";
            case BatteryManager.BATTERY_PLUGGED_USB: return "usb";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: return "wireless";
            default: return null;
        }
    }
}
