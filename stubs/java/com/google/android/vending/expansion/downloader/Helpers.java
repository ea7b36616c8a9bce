// Stand-in for the Play APK expansion downloader library: state texts.
package com.google.android.vending.expansion.downloader;

public class Helpers {
    /** The stand-in carries no texts of its own: the framework's plain words stand for the states. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_COMPLETED:
                return android.R.string.ok;
            case IDownloaderClient.STATE_FAILED:
                return android.R.string.cancel;
            default:
                return android.R.string.unknownName;
        }
    }
}
