// Stand-in for the HTC platform library lib3 (HtcEnvironment): the device's storages. This host has one phone storage (the external storage directory) and no removable or USB slot.
package com.htc.lib3.android.os;

import android.os.Environment;

import java.io.File;

public class HtcEnvironment {
    public static boolean hasPhoneStorage() {
        return true;
    }

    public static File getPhoneStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getPhoneStorageState() {
        return Environment.getExternalStorageState();
    }

    public static boolean hasRemovableStorageSlot() {
        return false;
    }

    public static File getRemovableStorageDirectory() {
        return null;
    }

    public static String getRemovableStorageState() {
        return Environment.MEDIA_REMOVED;
    }

    public static boolean hasUsbDeviceSlot() {
        return false;
    }

    public static File getUsbDeviceDirectory() {
        return null;
    }

    public static String getUsbDeviceState() {
        return Environment.MEDIA_REMOVED;
    }
}
