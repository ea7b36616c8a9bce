package com.htc.album.TabPluginDLNA;

/**
 * A directory (container) of a media server: its id, name, parent and how many entries it holds.
 */
public class DLNADirectoryInfo {
    public String mID;
    public String mName;
    public String mParentID;
    public int mChildCount;

    public DLNADirectoryInfo(String id, String name, String parentID, int childCount) {
        mID = id;
        mName = name;
        mParentID = parentID;
        mChildCount = childCount;
    }

    public String getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }
}
