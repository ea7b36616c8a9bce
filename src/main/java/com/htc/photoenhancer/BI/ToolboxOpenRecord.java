/*
 * Writes a toolbox open event to HtcUPManager whose fields depend on the type, matched
 * case-insensitively: "general" sends only the type, and "specific" adds drawer, an optional group
 * and item. The id argument is not written.
 */
package com.htc.photoenhancer.BI;

import android.util.Log;

import com.htc.lib1.upm.HtcUPManager;

public class ToolboxOpenRecord implements IRecord {
    private static final String LOG_TAG = ToolboxOpenRecord.class.getSimpleName();

    private String mType;
    private String mDrawerItem;
    private String mGroup;
    private String mItem;

    public ToolboxOpenRecord(String mType, String mDrawerItem, String mGroup,
        String mItem) {
        super();
        this.mType = mType;
        this.mDrawerItem = mDrawerItem;
        this.mGroup = mGroup;
        this.mItem = mItem;
    }

    public void writeLog(HtcUPManager upManager, long id) {
        if (upManager != null) {
            String[] tags = null;
            String[] values = null;
            // A null type, or one that is neither general nor specific, leaves both arrays null,
            // and they are passed to write that way.
            if (mType != null) {
                if (mType.equalsIgnoreCase("general")) {
                    tags = new String[]{"type"};
                    values = new String[]{mType};
                } else if (mType.equalsIgnoreCase("specific")) {
                    // Leaving out the group when it is null keeps the tag and value arrays
                    // aligned; for a null group this gives {type, drawer, item}.
                    tags = (mGroup != null)
                        ? new String[]{"type", "drawer", "group", "item"}
                        : new String[]{"type", "drawer", "item"};
                    values = (mGroup != null)
                        ? new String[]{mType, mDrawerItem, mGroup, mItem}
                        : new String[]{mType, mDrawerItem, mItem};
                }
            }
            upManager.write("com.htc.photoenhancer", "toolbox", "open", tags, values);
        } else {
            Log.d(LOG_TAG, "HtcUPManager is null");
        }
    }
}
