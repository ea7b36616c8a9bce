// Stand-in for the HTC platform library lib3 (HtcEnvironment): the device's storages. This host has one phone storage (the external storage directory) and no removable or USB slot
// (their mount points are named, with nothing mounted).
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

    /** Where a removable card would be mounted; nothing is mounted there on this host. */
    public static File getRemovableStorageDirectory() {
        return new File("/storage/ext_sd");
    }

    public static String getRemovableStorageState() {
        return Environment.MEDIA_REMOVED;
    }

    public static boolean hasUsbDeviceSlot() {
        return false;
    }

    /** Where a USB device would be mounted; nothing is mounted there on this host. */
    public static File getUsbDeviceDirectory() {
        return new File("/storage/usb");
    }

    public static String getUsbDeviceState() {
        return Environment.MEDIA_REMOVED;
    }

    /**
     * The storages the media store indexes apart (bit 1 external, bit 2 phone): on this host only the
     * external storage directory, as the media store has no phone-storage URIs of its own.
     */
    public static int getSupportedStorages() {
        return 1;
    }

    /** The storage new media go to: the external storage directory. */
    public static File getDefaultStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
