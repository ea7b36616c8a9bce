package com.htc.opensense2.album.AlbumCommon;

/**
 * Shared switches of the gallery. DEBUG turns on the detailed log lines.
 */
public class Constants {
    public static final boolean DEBUG = false;
}
