// Stand-in for the AMap SDK (com.amap.api): which map controls and gestures are on. The plain map view here
// draws no controls and takes no gestures, so the settings are not kept.
package com.amap.api.maps;

public final class UiSettings {
    public void setCompassEnabled(boolean on) {
    }

    public void setTiltGesturesEnabled(boolean on) {
    }

    public void setZoomControlsEnabled(boolean on) {
    }

    public void setRotateGesturesEnabled(boolean on) {
    }
}
