/*
 * Keeps a text file of saved photo collections, appended one per line, and scores associations
 * against it. findAssociatedItems reads the whole file on every call and rebuilds the collections,
 * so new lines count at once. An id's occurrence is the number of collections it shares with any
 * query id.
 */
package com.htc.imagematch.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search history: every collection of photos a user kept, one line of ids each in a file
 * under the given folder. Photos kept together are associated.
 */
public class SearchHistoryTableHelper {
    private static final String TAG = "SearchHistoryTableHelper";
    static final String FILE_NAME = "search_history.txt";

    private final File mFile;

    public SearchHistoryTableHelper(String path) {
        mFile = new File(path, FILE_NAME);
    }

    public void addUserCollection(List<Long> collection) {
        // Null or empty collections are skipped, so the file never gets blank lines from this
        // method.
        if (collection == null || collection.isEmpty()) return;
        StringBuilder line = new StringBuilder();
        for (Long id : collection) {
            // Ids are separated by single spaces: ids 4 and 5 are written as "4 5".
            if (line.length() > 0) line.append(' ');
            line.append(id);
        }
        // Append mode adds to the end of the file and creates it on the first write; on an
        // IOException the collection is only logged and is lost.
        try (Writer writer = new FileWriter(mFile, true)) {
            writer.write(line.append('\n').toString());
        } catch (IOException e) {
            Log.e(TAG, "addUserCollection: " + e);
        }
    }

    private List<Set<Long>> readCollections() {
        List<Set<Long>> collections = new ArrayList<Set<Long>>();
        if (!mFile.exists()) return collections;
        try (BufferedReader reader = new BufferedReader(new FileReader(mFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line becomes a set, so an id repeated inside one collection counts once.
                Set<Long> ids = new HashSet<Long>();
                for (String id : line.trim().split(" ")) {
                    // Empty tokens left by repeated spaces are skipped.
                    if (!id.isEmpty()) ids.add(Long.parseLong(id));
                }
                // Lines with no ids are dropped, so they count toward neither support nor
                // confidence.
                if (!ids.isEmpty()) collections.add(ids);
            }
        } catch (IOException | NumberFormatException e) {
            // The catch is outside the loop, so a line holding a bad number stops reading there
            // and only the collections read before it are returned.
            Log.e(TAG, "readCollections: " + e);
        }
        return collections;
    }

    /** The images kept together with any of the query images, the query images left out. */
    public Map<Long, AssocMetric> findAssociatedItems(ImageCollection query) {
        Map<Long, AssocMetric> result = new HashMap<Long, AssocMetric>();
        Set<Long> queryIds = new HashSet<Long>();
        for (Long id : query) queryIds.add(id);
        List<Set<Long>> collections = readCollections();
        // Counts collections that hold at least one query id; this is the denominator for
        // confidence.
        int matching = 0;
        for (Set<Long> collection : collections) {
            boolean hit = false;
            for (Long id : queryIds) {
                if (collection.contains(id)) { hit = true; break; }
            }
            if (!hit) continue;
            matching++;
            for (Long id : collection) {
                if (queryIds.contains(id)) continue;
                AssocMetric metric = result.get(id);
                if (metric == null) {
                    metric = new AssocMetric();
                    result.put(id, metric);
                }
                metric.occurrence++;
            }
        }
        // An entry exists only after some collection matched, so both denominators are at least 1
        // here. Example: with 4 saved collections, 2 of them holding a query id, and image 7 in
        // both of those, occurrence is 2, support 0.5 and confidence 1.0.
        for (AssocMetric metric : result.values()) {
            metric.support = (float) metric.occurrence / collections.size();
            metric.confidence = (float) metric.occurrence / matching;
        }
        return result;
    }
}
