/*
 * Records an editor done event in HtcUPManager under the "editor" group with action "done", as
 * parallel tag and value arrays; a null manager is only logged.
 */
package com.htc.photoenhancer.BI;

import android.util.Log;

import com.htc.lib1.upm.HtcUPManager;

public class EditorDoneRecord implements IRecord {
    private static final String LOG_TAG = EditorDoneRecord.class.getSimpleName();

    private String mDrawerItem;
    private String mGroup;
    private String mItem;

    public EditorDoneRecord(String mDrawerItem, String mGroup, String mItem) {
        super();
        this.mDrawerItem = mDrawerItem;
        this.mGroup = mGroup;
        this.mItem = mItem;
    }

    public void writeLog(HtcUPManager upManager, long id) {
        if (upManager != null) {
            // The group tag is dropped when mGroup is null, so tags and values stay the same
            // length; for id 7 without a group this writes {id, drawer, item} with {"7", drawer,
            // item}.
            String[] tags = (mGroup != null)
                ? new String[]{"id", "drawer", "group", "item"}
                : new String[]{"id", "drawer", "item"};
            String[] values = (mGroup != null)
                ? new String[]{Long.valueOf(id).toString(), mDrawerItem, mGroup, mItem}
                : new String[]{Long.valueOf(id).toString(), mDrawerItem, mItem};
            upManager.write("com.htc.photoenhancer", "editor", "done", tags, values);
        } else {
            Log.d(LOG_TAG, "HtcUPManager is null");
        }
    }
}
