package com.htc.imagematch.benchmark;

import java.util.List;

/**
 * Normalized discounted cumulative gain(NDCG) from rank 1 to n.
 *
 * @see {@link Metric}
 */
public class NDCGMetric implements Metric {

    /**
     * Entry n-1 of the table below is IDCG for n relevant items, e.g. entry 2 = 1 + 1 + 1/log2(3)
     * = 2.6309297. It has 21 entries, so maxRank must not exceed 21.
     */
    private static final double DELTA = 0.0001;
    /** idcg score table [1-21] */
    private final static float idcg[] = { 1.0F, 2.0F, 2.6309297F, 3.1309297F, 3.5616062F, 3.948459F, 4.304666F,
            4.6379995F, 4.9534645F, 5.2544947F, 5.5435596F, 5.8225026F, 6.0927405F, 6.35539F, 6.611348F, 6.861348F,
            7.1059985F, 7.345811F, 7.5812197F, 7.8125978F, 8.040268F };

    /**
     * compute DCG(k) for the documents ranked.
     * <br>DCG(n) = Relevance(1) + SUM(Relevance(k)/log2(k)) for k from 2 to n
     *
     * @param groundTruth
     *            ground truth of data set.
     * @param queryId
     *            query id.
     * @param results
     *            query results.
     * @return DCG of query result.
     */
    private float computeDCG(GroundTruth groundTruth, Long queryId, List<Long> results) {
        float dcg = 0;
        String truth = groundTruth.getGroundTruth(queryId);

        for (int i = 0; i < results.size(); i++) {
            Long resultId = results.get(i);

            // A result id without a label throws NullPointerException; the query id counts as a
            // hit if it appears in results.
            if (groundTruth.getGroundTruth(resultId).equals(truth)) {
                // rank 1 is not discounted
                if (i == 0) {
                    dcg += 1d;
                } else {
                    // Index i is rank i+1, discounted by log2(i+1); i=1 gives weight 1, matching
                    // the table's second entry of 2.0.
                    dcg += 1d / (Math.log(i + 1) / Math.log(2));
                }
            }
        }

        return dcg;
    }

    /**
     * compute the IDCG(k) for the documents ranked, read from the idcg score table.
     * <br>IDCG(n) = 1 + SUM(1/log2(k)) for k from 2 to n
     *
     * @param groundTruth
     *            ground truth information about all of the query image
     * @param queryId
     *            id of query image
     * @param maxRank
     *            Maximum ranking number used in NDCG score calculation.
     * @return IDCG of query
     */
    private float computeIDCG(GroundTruth groundTruth, Long queryId, int maxRank) {
        float score = 0;

        String truth = groundTruth.getGroundTruth(queryId);
        Integer count = groundTruth.getOccurrence(truth);

        if (count != null) {
            // A stored count is at least 1, so the index stays within 0..maxRank-1.
            score = idcg[Math.min(count.intValue(), maxRank) - 1];
        }

        return score;
    }

    @Override
    public float compute(GroundTruth groundTruth, Long queryId, List<Long> results) {
        float dcg = computeDCG(groundTruth, queryId, results);
        // 21 is the table length, so at most 21 relevant items, and no more than were returned, count toward IDCG.
        float idcg = computeIDCG(groundTruth, queryId, Math.max(1, Math.min(results.size(), 21)));

        // Covers an unknown query label, for which computeIDCG returns 0.
        return idcg < DELTA ? 0f : dcg / idcg;
    }

}
