package com.htc.studio.software.BDILogger;

import android.content.Context;

/**
 * Reads the logger's settings (bl_appId, bl_debug, bl_dispatchPeriod …) from the app's resources
 * by name: a missing string is null, a missing bool false, a missing integer the default.
 */
class ParameterLoader {
    private final Context mContext;

    ParameterLoader(Context context) {
        mContext = context;
    }

    private int id(String name, String type) {
        return mContext == null ? 0 : mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    String getString(String name) {
        int id = id(name, "string");
        return id == 0 ? null : mContext.getString(id);
    }

    boolean getBoolean(String name) {
        int id = id(name, "bool");
        return id != 0 && mContext.getResources().getBoolean(id);
    }

    int getInt(String name, int defaultValue) {
        int id = id(name, "integer");
        return id == 0 ? defaultValue : mContext.getResources().getInteger(id);
    }
}
