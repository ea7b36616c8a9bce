// Stand-in for the HTC social network client library (com.htc.socialnetwork): hears how a photo download ended.
package com.htc.socialnetwork;

import android.os.Bundle;

public interface PhotoCallback {
    void onDownloadFinished(Photo photo, String key, Bundle data);

    void onError(Exception e, Bundle data);
}
