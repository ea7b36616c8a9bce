/*
 * Scores two feature byte arrays as 1000 minus their L1 distance, so closer features score higher.
 */
package com.htc.imagematch.feature;

/**
 * Mock implementation of the Ixdadex feature scorer
 */
public class MockIxdadexFeatureScorer extends AbstractIxdadexFeatureScorer {

    @Override
    public float computeIxdadexScore(byte[] featureData1, byte[] featureData2)
	{
		float l1Distance = computeL1Distance(featureData1, featureData2);
		// Example: a distance of 250 gives 750, and any distance above 1000 gives a negative
		// score.
		float similarityScore = 1000 - l1Distance;
		return similarityScore;
	}

}
