/*
 * Callbacks a preview player makes: lifecycle events, errors, aspect ratio, and a generic typed
 * call with Bundle arguments that returns an int.
 */
package com.htc.zeroediting;

import android.os.Bundle;

/**
 * Callbacks of a preview player (ZeroEditingPreviewPlayerInterface.setListener).
 */
public interface ZeroEditingPreviewPlayerListener {
    void onLoad();

    void onSetAspectRatio(int ratio);

    void onError(int errorCode);

    void onStart();

    void onStop();

    void onDurationFinished();

    int onCallback(int type, Bundle args);
}
