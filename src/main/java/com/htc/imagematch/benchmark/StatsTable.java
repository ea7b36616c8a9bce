/*
 * Collects benchmark result rows in memory through add and writes them as a pipe-delimited text
 * table through write. Rows keep the order in which they were added. Each row's ground-truth set
 * is kept by reference, so later changes to that set appear when the table is written.
 */
package com.htc.imagematch.benchmark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple statistic table. Store information include:
 * <ul>
 * <li>file name (data set)</li>
 * <li>scenario</li>
 * <li>mode</li>
 * <li>ground truth</li>
 * <li>features</li>
 * <li>predict positives</li>
 * <li>actual positives</li>
 * <li>query iteration</li>
 * <li>recall value</li>
 * </ul>
 *
 * @see {@link StatsRow}
 */
public class StatsTable {
    private static final Logger LOG = LoggerFactory.getLogger(StatsTable.class);

    private List<StatsRow> mStatsRows;

    public StatsTable() {
        mStatsRows = new ArrayList<StatsRow>();
    }

    /**
     * Appends one row without validating any argument.
     */
    public void add(String fileName, String scenario, String mode, Set<String> groundTruth, int features, int predictPositives, int actualPositives, int iteration, float recall) {
        StatsRow row = new StatsRow();

        row.fileName = fileName;
        row.scenario = scenario;
        row.mode = mode;
        row.groundTruth = groundTruth;
        row.features = features;
        row.predictPositives = predictPositives;
        row.actualPositives = actualPositives;
        row.iter = iteration;
        row.recall = recall;

        mStatsRows.add(row);
    }

    /**
     * Overwrites the file at filePath with a header line and one line per row, each starting with
     * "|". The writer is flushed after each row and closed in finally. A file that cannot be
     * opened is logged rather than thrown.
     */
    public void write(String filePath) {
        PrintWriter writer = null;

        try {
            File statsFile = new File(filePath);
            writer = new PrintWriter(statsFile);

            writer.print("|fileName|scenario|mode|groundTruth|expectedFeatures|actualFeatures");
            writer.print("|predictPositives|actualPositives|iteration|recall");
            writer.println();

            for (StatsRow row: mStatsRows) {
                writer.print("|");
                writer.print(row.fileName + "|");
                writer.print(row.scenario + "|");
                writer.print(row.mode + "|");

                // Each label is followed by ";", e.g. labels a and b give "a;b;", in the set's
                // iteration order.
                for (String truth: row.groundTruth) {
                    writer.print(truth + ";");
                }
                writer.print("|");
                // The ground-truth labels fill one cell, so the set's size lands under the
                // expectedFeatures header and features under actualFeatures.
                writer.print(row.groundTruth.size() + "|");
                writer.print(row.features + "|");
                writer.print(row.predictPositives + "|");
                writer.print(row.actualPositives + "|");
                writer.print(row.iter + "|");
                writer.print(row.recall);
                writer.println();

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

    /** One row of the statistic table. */
    private class StatsRow {
        String fileName;
        String scenario;
        String mode;
        Set<String> groundTruth;
        int features;
        int predictPositives;
        int actualPositives;
        int iter;
        float recall;
    }
}
