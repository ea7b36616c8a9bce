/*
 * Runs face detection on an image and pairs the faces from two detections. detect converts the
 * ARGB buffer into the YUV buffer, hands that to the PhotoEffect engine, and returns the engine's
 * face list, or null on any failure. processDetectionResult scales both face lists into one
 * coordinate space by their factors. For each face in the first list it picks the face in the
 * second list with the highest intersection over union, and keeps the pair only when both presets
 * allow the effect on their face.
 */
package com.htc.photoenhancer.Effect;

import android.graphics.Rect;
import android.util.SparseArray;

import com.htc.PhotoEffect.FaceInfo;
import com.htc.PhotoEffect.PhotoEffect;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.utility.PresetStore;
import com.morpho.lib.utils.graphics.ImageConverter;

public class FaceDetector {

    public static FaceInfo[] detect(PresetStore.AbsTouchUpPreset preset, PhotoEffect pe, ImageBufferController.ImageBuffer argb, ImageBufferController.ImageBuffer yuv) {
        FaceInfo[] faceInfos = null;

        // Any null argument skips detection and returns null.
        if (preset != null && pe != null && argb != null && yuv != null) {
            preset.setPhotoEffect(pe);
            ImageConverter imgC = new ImageConverter();
            boolean success = ImageBufferController.ImageBuffer.argb8888ToYuv420sp(imgC, argb, yuv);

            // A failed conversion returns null without calling the engine.
            if (!success) {
                return null;
            }

            int ret = pe.PhotoEffectDetectionforPhotoEffect(yuv.getInputBuffer(), yuv.getOutputBuffer(), yuv.getWidth(), yuv.getHeight(), preset.getMinFace(), 0, 1, null, 1);
            // Only a positive return code reads the result; zero or a negative code leaves the
            // result null.
            if (ret > 0) {
                faceInfos = pe.getDetectionResultWithCourt();
            }
        }

        return faceInfos;
    }

    /**
     * One matched face: rect holds the first list's face corners unscaled, and mappedIndex is the
     * index of its partner in the second list.
     */
    public static class Result {
        public Rect rect;
        public int mappedIndex;
    }

    /**
     * The result is keyed by first-list index and holds only faces that matched. It is null when
     * any input is null or either list is empty.
     */
    public static SparseArray<Result> processDetectionResult(PresetStore.AbsTouchUpPreset p1, FaceInfo[] d1, float f1, PresetStore.AbsTouchUpPreset p2, FaceInfo[] d2, float f2) {
        SparseArray<Result> maps = null;

        if (p1 != null && p2 != null && d1 != null && d2 != null && d1.length != 0 && d2.length != 0) {
            maps = new SparseArray<Result>();
            for (int i = 0; i < d1.length; i++) {
                FaceInfo fi1 = d1[i];
                int dl = (int) (fi1.mPTLeftToTop.GetPointX() * f1);
                int dt = (int) (fi1.mPTLeftToTop.GetPointY() * f1);
                int dr = (int) (fi1.mPTRightToBottom.GetPointX() * f1);
                int db = (int) (fi1.mPTRightToBottom.GetPointY() * f1);
                // Areas come from the truncated, scaled corners, so both lists are measured in the
                // same space.
                float f1_area = (dr - dl) * (db - dt);

                float maxInterVal = 0f;
                int maxIntervalIndex = -1;
                for (int j = 0; j < d2.length; j++) {
                    FaceInfo fi2 = d2[j];
                    int cl = (int) (fi2.mPTLeftToTop.GetPointX() * f2);
                    int ct = (int) (fi2.mPTLeftToTop.GetPointY() * f2);
                    int cr = (int) (fi2.mPTRightToBottom.GetPointX() * f2);
                    int cb = (int) (fi2.mPTRightToBottom.GetPointY() * f2);
                    float f2_area = (cr - cl) * (cb - ct);

                    // intersection over union of the two scaled face rectangles
                    float interVal = Math.max(0, Math.min(dr, cr) - Math.max(dl, cl)) * Math.max(0, Math.min(db, cb) - Math.max(dt, ct)) / (f1_area + f2_area - Math.max(0, Math.min(dr, cr) - Math.max(dl, cl)) * Math.max(0, Math.min(db, cb) - Math.max(dt, ct)));
                    
                    // Example: boxes spanning 0..10 and 5..15 on both axes overlap by 5×5 = 25,
                    // and the union is 100 + 100 − 25 = 175, giving about 0.143. Strict
                    // greater-than keeps the earliest index on ties, and when no box overlaps the
                    // index stays −1.
                    if (interVal > maxInterVal) {
                        maxInterVal = interVal;
                        maxIntervalIndex = j;
                    }
                }

                // A face with no overlapping partner is skipped because maxInterVal stays 0.
                // canApplyEffect is asked of each preset with the face index from its own list.
                if (maxInterVal > 0 && p1.canApplyEffect(i) && p2.canApplyEffect(maxIntervalIndex)) {
                    Result result = new Result();
                    Rect rect = new Rect();
                    // The stored rectangle uses the first list's raw coordinates, not the scaled
                    // ones.
                    rect.left = fi1.mPTLeftToTop.GetPointX();
                    rect.top = fi1.mPTLeftToTop.GetPointY();
                    rect.right = fi1.mPTRightToBottom.GetPointX();
                    rect.bottom = fi1.mPTRightToBottom.GetPointY();

                    result.rect = rect;
                    result.mappedIndex = maxIntervalIndex;
                    maps.put(i, result);
                }
            }
        }

        return maps;
    }

}
