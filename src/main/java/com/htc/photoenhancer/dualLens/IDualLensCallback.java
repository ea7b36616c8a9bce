/*
 * Listener for DualLensController results; each call carries the controller key and the caller
 * hash code passed to asyncInit.
 */
package com.htc.photoenhancer.dualLens;

import android.graphics.Bitmap;

public interface IDualLensCallback
{
    void onDualLensInited(String strKey, boolean isDualLens, int callerHashCode);
    void onGetImageCompleted(String strKey, boolean isDualLens, Bitmap bitmap, int callerHashCode);
    void onGetCurveTypeCompleted(String strKey, int callerHashCode, int curveType);
}
