package com.htc.imagematch.feature;

/** Scores two features by their L1 distance scaled to the feature length: 1000 for identical ones. */
public class IxdadexFeatureScorer extends AbstractIxdadexFeatureScorer {

    @Override
    public float computeIxdadexScore(byte[] featureData1, byte[] featureData2) {
        int length = Math.max(featureData1.length, featureData2.length);
        if (length == 0) return 0;
        return 1000f * (1f - computeL1Distance(featureData1, featureData2) / (255f * length));
    }
}
