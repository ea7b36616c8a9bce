// Stand-in for the Play APK expansion downloader library: the service as its clients see it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Registers the client's messenger; the service then sends it its state. */
    void onClientUpdated(Messenger clientMessenger);
}
