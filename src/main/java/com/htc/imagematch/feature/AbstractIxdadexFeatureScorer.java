package com.htc.imagematch.feature;

/**
 * Scores how alike two images' ixdadex features are, from 0 (nothing alike) up to 1000
 * (identical). An image holds one feature per detected region.
 */
public abstract class AbstractIxdadexFeatureScorer {

    public abstract float computeIxdadexScore(byte[] featureData1, byte[] featureData2);

    /** The sum of the byte-wise differences, the bytes read unsigned; a missing byte counts as 0. */
    public float computeL1Distance(byte[] featureData1, byte[] featureData2) {
        int length = Math.max(featureData1.length, featureData2.length);
        float distance = 0;
        for (int i = 0; i < length; i++) {
            int a = i < featureData1.length ? featureData1[i] & 0xff : 0;
            int b = i < featureData2.length ? featureData2[i] & 0xff : 0;
            distance += Math.abs(a - b);
        }
        return distance;
    }

    /** The best score of any feature of the first image against any of the second; 0 when one has none. */
    public float computeIxdadexScoreByMax(byte[][] features1, byte[][] features2) {
        float best = 0;
        boolean any = false;
        for (byte[] feature1 : features1) {
            for (byte[] feature2 : features2) {
                float score = computeIxdadexScore(feature1, feature2);
                if (!any || score > best) {
                    best = score;
                    any = true;
                }
            }
        }
        return best;
    }
}
