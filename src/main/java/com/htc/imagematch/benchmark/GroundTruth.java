package com.htc.imagematch.benchmark;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ground truth is a map from one primary key (id) to its truth label, with a count of how often each label occurs.
 *
 * @see {@link Metric}
 */
public class GroundTruth {
    private static final Logger LOG = LoggerFactory.getLogger(GroundTruth.class);

    /**
     * Label per id; the occurrence map gains one per insert call, so both maps must be filled only
     * through insert.
     */
    private Map<Long, String> mGroundTruthMap;
    // truth: occurrence count
    private Map<String, Integer> mOccurrenceMap;

    public GroundTruth() {
        mGroundTruthMap = new HashMap<Long, String>();
        mOccurrenceMap = new HashMap<String, Integer>();
    }

    /**
     * A missing file leaves both maps empty and is reported only through the log.
     */
    public GroundTruth(String filePath) {
        mGroundTruthMap = new HashMap<Long, String>();
        mOccurrenceMap = new HashMap<String, Integer>();

        readFromFile(filePath);
    }

    /**
     * A label's first insert starts its count at 1, so a stored count is never below 1.
     */
    public void insert(Long key, String truth) {
        mGroundTruthMap.put(key, truth);

        Integer occurrence = mOccurrenceMap.get(truth);
        if (occurrence == null) {
            mOccurrenceMap.put(truth, 1);
        } else {
            mOccurrenceMap.put(truth, occurrence.intValue() + 1);
        }
    }

    public String getGroundTruth(Long key) {
        return mGroundTruthMap.get(key);
    }

    /**
     * Returns null for a label never inserted.
     */
    public Integer getOccurrence(String truth) {
        return mOccurrenceMap.get(truth);
    }

    public void clear() {
        mGroundTruthMap.clear();
        mOccurrenceMap.clear();
    }

    /**
     * Read ground truth from file and insert truth into map.
     *
     * @param filePath
     *            file path of ground truth.
     * @return true if success, otherwise false.
     */
    public boolean readFromFile(String filePath) {
        boolean success = true;

        try {
            File groundTruthFile = new File(filePath);
            Scanner scanner = new Scanner(groundTruthFile);

            try {
                // The file holds whitespace-separated pairs of a numeric id followed by a label, so a
                // label cannot contain whitespace.
                while (scanner.hasNext()) {
                    // A token that is not a long throws InputMismatchException out of this method;
                    // only a missing file returns false.
                    long key = scanner.nextLong();
                    String groundTruth = scanner.next();

                    insert(key, groundTruth);
                }
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException e) {
            LOG.error("Read file error.", e);
            success = false;
        }

        return success;
    }
}
