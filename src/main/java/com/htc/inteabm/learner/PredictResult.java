package com.htc.inteabm.learner;

/**
 * Pairs an image id with its score. TimeLearner sorts these by mScore, highest first.
 */
public class PredictResult {

	public long mImageId;
	// Score from 0~1, greater value means higher score
	public float mScore;
	
	public PredictResult(long imageId, float score) {
		mImageId = imageId;
		mScore = score;
	}
}
