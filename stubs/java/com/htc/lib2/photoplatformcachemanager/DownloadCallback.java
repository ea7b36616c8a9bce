// Stand-in for the HTC photo platform cache manager (lib2): the result of one download.
package com.htc.lib2.photoplatformcachemanager;

import android.net.Uri;
import android.os.Bundle;

public interface DownloadCallback {
    void onDownloadSuccess(Uri uri, Bundle bundle);

    void onDownloadError(Exception e, Bundle bundle);
}
