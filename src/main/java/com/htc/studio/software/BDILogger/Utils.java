/*
 * Helpers for the logger: closing streams and only logging failures, finding a local IP address,
 * reading system properties through reflection, and deciding whether logs may be sent now. Sending
 * needs a connected network and, in addition, a charger, an unknown battery scale or a level above
 * the threshold.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

class Utils {
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.eDebug("close failed: " + e);
            }
        }
    }

    /** The first non-loopback address of the device's network interfaces, or null. */
    static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so the result
            // may be an IPv6 address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.eDebug("getLocalIpAddress: " + e);
        }
        return null;
    }

    /** A system property, or null when it is unset or cannot be read. */
    static String getSystemProperty(String key) {
        try {
            // Reflection reaches the hidden SystemProperties.get(String); any failure to look up
            // or call it gives null.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null || ((String) value).isEmpty() ? null : (String) value;
        } catch (Exception e) {
            return null;
        }
    }

    /** Logs go out only on a connected network with the battery above the threshold (or charging). */
    static boolean checkNetworkAndBattery(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        int scale = BatteryStatus.getScale(context);
        // The level becomes a percentage before it is compared with the threshold, so level 45 of
        // scale 200 is 22.5%; a scale of 0 or less, including -1 when there is no broadcast, skips
        // the check.
        return BatteryStatus.getCharger(context) != null || scale <= 0
                || 100f * BatteryStatus.getLevel(context) / scale > ULoggerConstants.BATTERY_LEVEL_THRESHOLD;
    }
}
