package com.htc.imagematch.benchmark;

import java.util.List;

/**
 * Recall is common metric,
 *   measures how many of relevant result are truly retrieved per query.
 * Formula: # relevant item retrieved / # relevant item in the collection
 *
 * @see {@link Metric}
 * @see {@link PrecisionMetric}
 */
public class RecallMetric implements Metric {

    @Override
    public float compute(GroundTruth groundTruth, Long queryId, List<Long> results) {
        String truth = groundTruth.getGroundTruth(queryId);
        int hitCount = 0;

        for (Long resultId: results) {
            hitCount = groundTruth.getGroundTruth(resultId).equals(truth) ? hitCount + 1 : hitCount;
        }

        // Divides by every item carrying the query's label, the query included; e.g. 3 hits of a
        // label occurring 4 times give 0.75. An unknown query label throws NullPointerException.
        float recall = (float)hitCount / groundTruth.getOccurrence(truth).intValue();

        return recall;
    }

}
