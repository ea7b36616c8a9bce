package com.htc.mediamanager.retriever.utils;

/** The kinds of special folder the media manager finds on each storage root. */
public class DeviceStorageManagerEx {
    public enum FOLDER_TYPE {
        MAGIC_THUMB, MUSIC, SCREEN_SHOT, ALL_DOWNLOAD, CAMERA_SHOT, TEMP_CVT
    }
}
