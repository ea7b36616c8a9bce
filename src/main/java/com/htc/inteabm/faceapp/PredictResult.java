package com.htc.inteabm.faceapp;

/**
 * Predicted image id with its score.
 *
 */
public class PredictResult {
	public long mImageId;
	public float mScore;
	/**
	 * Pairs an image id with its score; both fields stay public and mutable.
	 */
	public PredictResult(long id, float score) {
		this.mImageId = id;
		this.mScore = score;
	}
}
