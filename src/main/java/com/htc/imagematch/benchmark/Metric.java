package com.htc.imagematch.benchmark;

import java.util.List;

/**
 * Quality metric of query results, scored against the ground truth of the query.
 */
public interface Metric {
    /**
     * Scores ranked results for the query id; every result id needs a label.
     */
    public abstract float compute(GroundTruth groundTruth, Long id, List<Long> results);
}
