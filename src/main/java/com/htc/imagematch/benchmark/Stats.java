/*
 * Summarizes a list of float samples as minimum, quartiles, median, mean and maximum, then logs
 * them or writes them with the raw samples to a file. computeStats must run first: it sorts the
 * samples in place and caches each statistic in a field. Until it runs, printSummary, write and
 * the getters report 0 for every value. The order-based helpers only read list positions, so they
 * give correct results only after that sort.
 */
package com.htc.imagematch.benchmark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple percentile statistics.<br>
 *
 * =========================================== <br>
 * Statistics of {stats name} <br>
 * =========================================== <br>
 * Min. : min of list <br>
 * 1st Qu. : 25th percentile value of list <br>
 * Median: median value of list <br>
 * Mean : mean/average value of list <br>
 * 3rd Qu.: 75th percentile value of list <br>
 * Max. : max of list <br>
 * actual list <br>
 */
public class Stats {
    private static final Logger LOG = LoggerFactory.getLogger(Stats.class);

    private String mStatsName;
    /**
     * Held by reference when a list is passed in, so the sort in computeStats also reorders the
     * caller's list.
     */
    private List<Float> mDistribution;
    private float mMean;
    private float mMedian;
    private float mPercentile25;
    private float mPercentile75;
    private float mMin;
    private float mMax;

    public Stats(String statsName, List<Float> distribution) {
        mStatsName = statsName;
        mDistribution = distribution;
    }

    /**
     * Boxes each array value into a new list, so the caller's array keeps its original order.
     */
    public Stats(String statsName, float[] distribution) {
        mStatsName = statsName;
        mDistribution = new ArrayList<Float>();
        for (float value: distribution) {
            mDistribution.add(value);
        }
    }

    /**
     * Sums in float, then divides by the count; an empty list gives 0 rather than dividing by
     * zero.
     */
    private float computeMean() {
        float mean = 0;

        if (!mDistribution.isEmpty()) {
            float sum = 0;

            for (Float value: mDistribution) {
                sum += value;
            }

            mean = sum / mDistribution.size();
        }

        return mean;
    }

    /**
     * An odd count takes the middle element, e.g. 5 samples give index 2; an even count averages
     * the two middle ones, e.g. 4 samples average indices 1 and 2.
     */
    private float computeMedian() {
        float median;

        if (mDistribution.isEmpty()) {
            median = 0;
        } else if (mDistribution.size() % 2 != 0) {
            median = mDistribution.get(mDistribution.size() / 2);
        } else {
            median = (mDistribution.get((mDistribution.size() / 2) - 1) + mDistribution
                    .get(mDistribution.size() / 2)) / 2;
        }

        return median;
    }

    /**
     * Takes the element at index size/4 with no interpolation, e.g. 8 samples give index 2 and 3
     * samples give index 0.
     */
    private float computePercentile25() {
        return mDistribution.isEmpty() ? 0 : mDistribution.get(mDistribution.size() / 4);
    }

    /**
     * Mirrors the lower quartile from the top end: for 8 samples the index is 8 - 2 - 1 = 5, for 3
     * samples it is 2.
     */
    private float computePercentile75() {
        return mDistribution.isEmpty() ? 0 : mDistribution.get(mDistribution.size() - mDistribution.size() / 4 - 1);
    }

    /**
     * Relies on the prior sort: the first element is the minimum and the last the maximum.
     */
    private float computeMin() {
        return mDistribution.isEmpty() ? 0 : mDistribution.get(0);
    }

    private float computeMax() {
        return mDistribution.isEmpty() ? 0 : mDistribution.get(mDistribution.size() - 1);
    }

    public void computeStats() {
        Collections.sort(mDistribution);

        mMean = computeMean();
        mMedian = computeMedian();
        mPercentile25 = computePercentile25();
        mPercentile75 = computePercentile75();
        mMin = computeMin();
        mMax = computeMax();
    }

    public void printSummary() {
        LOG.info("===================================");
        LOG.info("Statistics of {}", mStatsName);
        LOG.info("===================================");
        LOG.info("Min.   : {}", mMin);
        LOG.info("1st Qu.: {}", mPercentile25);
        LOG.info("Median : {}", mMedian);
        LOG.info("Mean   : {}", mMean);
        LOG.info("3rd Qu.: {}", mPercentile75);
        LOG.info("Max.   : {}", mMax);
    }

    /**
     * Writes to stats_<name> inside the given directory: header lines start with "#", then a line
     * with the name, then one sample per line in the list's current order. If the file cannot be
     * opened, the error is logged and the method returns without throwing.
     */
    public void write(String directoryPath) {
        PrintWriter writer = null;

        try {
            File resultFile = new File(directoryPath + "/stats_" + mStatsName);
            writer = new PrintWriter(resultFile);

            writer.println("# ===================================");
            writer.println("# Statistics of " + mStatsName);
            writer.println("# ===================================");
            writer.println("# Min.   : " + mMin);
            writer.println("# 1st Qu.: " + mPercentile25);
            writer.println("# Median : " + mMedian);
            writer.println("# Mean   : " + mMean);
            writer.println("# 3rd Qu.: " + mPercentile75);
            writer.println("# Max.   : " + mMax);

            writer.println(mStatsName);

            for (Float value: mDistribution) {
                writer.println(value);
                writer.flush();
            }
        } catch (FileNotFoundException e) {
            LOG.error("Write file error.", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public float getMean() {
        return mMean;
    }

    public float getMedian() {
        return mMedian;
    }

    public float getPercentile25() {
        return mPercentile25;
    }

    public float getPercentile75() {
        return mPercentile75;
    }

    public float getMin() {
        return mMin;
    }

    public float getMax() {
        return mMax;
    }
}
