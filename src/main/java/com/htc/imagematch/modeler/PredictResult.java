/*
 * Pairs an image id with its float score in one plain mutable holder.
 */
package com.htc.imagematch.modeler;

public class PredictResult {
    public long mImageId;
    public float mScore;

    public PredictResult(long imageId, float score) {
        this.mImageId = imageId;
        this.mScore = score;
    }
}
