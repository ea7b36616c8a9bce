package com.htc.imagematch.benchmark;

import java.util.List;

/**
 * Precision is also common metric,
 *   measures how many of retrieved result are truly relevant to the query.
 * Formula: # relevant item retrieved / # retrieved item
 *
 * @see {@link Metric}
 * @see {@link RecallMetric}
 */
public class PrecisionMetric implements Metric {

    @Override
    public float compute(GroundTruth groundTruth, Long queryId, List<Long> results) {
        float precision = 0;

        // Empty results score 0 before the division by size can run.
        if (results.isEmpty()) {
            return precision;
        }

        String truth = groundTruth.getGroundTruth(queryId);
        int hitCount = 0;

        for (Long resultId: results) {
            // A result id without a label throws NullPointerException.
            hitCount = groundTruth.getGroundTruth(resultId).equals(truth) ? hitCount + 1 : hitCount;
        }

        // e.g. 3 hits among 4 results give 0.75.
        precision = (float) hitCount / results.size();

        return precision;
    }

}
