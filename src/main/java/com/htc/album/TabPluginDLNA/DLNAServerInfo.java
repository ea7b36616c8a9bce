package com.htc.album.TabPluginDLNA;

/**
 * A media server (DMS) and the directory (medium) of it that is browsed: ids and names as the
 * DLNA service reports them, and the directory's path of names ("/a/b/").
 */
public class DLNAServerInfo {
    public String mID = null;
    public String mName = null;
    public String mMediumID = null;
    public String mMediumName = null;
    public String mLocation = null;
}
