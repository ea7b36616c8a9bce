/*
 * Writes an editor share event to HtcUPManager that carries only the id, as a decimal string; a
 * null manager is only logged.
 */
package com.htc.photoenhancer.BI;

import android.util.Log;

import com.htc.lib1.upm.HtcUPManager;

public class EditorShareRecord implements IRecord {
    private static final String LOG_TAG = EditorShareRecord.class.getSimpleName();

    public void writeLog(HtcUPManager upManager, long id) {
        if (upManager != null) {
            String[] tags = {"id"};
            String[] values = {Long.valueOf(id).toString()};
            upManager.write("com.htc.photoenhancer", "editor", "share", tags, values);
        } else {
            Log.d(LOG_TAG, "HtcUPManager is null");
        }
    }
}
