// Stand-in for the AMap SDK (com.amap.api): a change of the camera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition from, Projection projection);
}
