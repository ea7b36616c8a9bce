/*
 * Checks whether the export storage has at least a given amount of free space, in the units
 * FileUtils.getAvailableSpaceInMB reports. It creates the export subfolder first if it is absent,
 * and shows a long toast when space falls short.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.htc.zeroediting.util.FileUtils;

import java.io.File;

public class CheckStorageSize {

    private static String LOG_TAG  = "CheckSDcardSize";
    
    public static boolean isAvailableSpace(final Context context, final int threshold_size, final String toast_message) {
        boolean res_is_avaliable_space = true;
        File zeroPath = new File(FileUtils.getExportStorage(), "Zoe Highlights");
        // A failed mkdirs is only logged, and the space check still runs.
        if (!zeroPath.exists()) {
            boolean res = zeroPath.mkdirs();

            if (!res) {
                Log.d(LOG_TAG, "Problem creating Zero folder");
            }
        }

        long availableSize = FileUtils.getAvailableSpaceInMB();
        Log.d(LOG_TAG, "ExportZero available space in sdcard = " +  availableSize );
        // The comparison is strict: with a threshold of 200, a value of 200 returns true and 199
        // returns false.
        if(availableSize < threshold_size){
            Toast.makeText(context, toast_message, Toast.LENGTH_LONG).show();
            res_is_avaliable_space = false;
        }
        
        return res_is_avaliable_space;
    }
}
