// Stand-in for the listener of the HTC video highlights player library (lib1.videohighlights; the name the callers import).
package com.htc.lib1.videohighlights;

import android.os.Bundle;

public interface a {
    int onCallback(int type, Bundle bundle);

    void onProgress(long time);

    void onError(int error);

    void onLoad();

    void onStart();

    void onStop();

    void onDurationFinished();
}
