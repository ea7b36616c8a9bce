// Stand-in for the AMap SDK (com.amap.api): which map controls and gestures are on.
package com.amap.api.maps;

public final class UiSettings {
    private boolean mCompass, mTilt, mZoomControls = true, mRotate;

    public void setCompassEnabled(boolean on) {
        mCompass = on;
    }

    public void setTiltGesturesEnabled(boolean on) {
        mTilt = on;
    }

    public void setZoomControlsEnabled(boolean on) {
        mZoomControls = on;
    }

    public void setRotateGesturesEnabled(boolean on) {
        mRotate = on;
    }
}
