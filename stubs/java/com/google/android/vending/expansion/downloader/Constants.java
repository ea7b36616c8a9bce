// Stand-in for the Play APK expansion downloader library: the expansion file folder.
package com.google.android.vending.expansion.downloader;

public class Constants {
    /** Folder of expansion files under the external storage root. */
    public static final String EXP_PATH = "/Android/obb/";
}
