/*
 * Callback for face detection results; one overload receives matched faces keyed by index, the
 * other the raw detected faces.
 */
package com.htc.photoenhancer.Effect;

import android.util.SparseArray;

import com.htc.PhotoEffect.FaceInfo;

public interface IFaceDetectionCallback {

    void done(SparseArray<FaceDetector.Result> result);

    void done(FaceInfo[] infos);
}
