/*
 * Writes an editor save event to HtcUPManager that carries only the id, as a decimal string; a
 * null manager is only logged.
 */
package com.htc.photoenhancer.BI;

import android.util.Log;

import com.htc.lib1.upm.HtcUPManager;

public class EditorSaveRecord implements IRecord {
    private static final String LOG_TAG = EditorSaveRecord.class.getSimpleName();

    public void writeLog(HtcUPManager upManager, long id) {
        if (upManager != null) {
            String[] tags = {"id"};
            String[] values = {Long.valueOf(id).toString()};
            upManager.write("com.htc.photoenhancer", "editor", "save", tags, values);
        } else {
            Log.d(LOG_TAG, "HtcUPManager is null");
        }
    }
}
