// Stand-in for the HTC storage helper (lib1.htcstoragehelper): the device's storage roots. This host has the phone
// storage (the external storage directory) and no removable storage.
package com.htc.lib1.htcstoragehelper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class HtcStorageHelper {
    public static File getPhoneStorageDir(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    public static File[] getRemovableStorageDirs(Context context) {
        return new File[0];
    }
}
