/*
 * Builds a bucket index from a centroid file and the NEW feature rows, then ranks images by the
 * buckets they share. build reads the centroids, maps each image id to the set of centroid indices
 * nearest its features, and returns how many images it indexed. retrieve reads only that map, so
 * it finds nothing until build has run. A candidate's score adds up, over each of its buckets, how
 * many query images also hold that bucket.
 */
package com.htc.imagematch.modeler;

import com.htc.imagematch.Constant;
import com.htc.imagematch.database.FeatureCursor;
import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.utils.DBUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hashes every image's features to their nearest centroids (the centroid file holds equal-sized
 * centroids, one after the other) and finds the images that share a bucket with the query images.
 * A candidate's score is the number of query features that share its buckets.
 */
public class AsymmetricHashModeler extends Modeler {
    private final String mPath;
    private final FeatureHelper mFeatureHelper;
    private byte[][] mCentroids = new byte[0][];
    /**
     * Maps an image id to the distinct nearest-centroid indices of its features; because it is a
     * set, two features in one bucket count once.
     */
    private final Map<Long, Set<Integer>> mBuckets = new HashMap<Long, Set<Integer>>();

    public AsymmetricHashModeler(String path, FeatureHelper featureHelper) {
        super(AsymmetricHashModeler.class.getName());
        mPath = path;
        mFeatureHelper = featureHelper;
    }

    /**
     * Bytes per centroid: a 360-byte file gives 360 / 176 = 2 centroids, and its last 8 bytes are
     * ignored.
     */
    static final int CENTROID_SIZE = 176;

    /**
     * Computes the L1 distance over the unsigned values of the first 176 feature bytes, reading
     * missing bytes as 0. The strict less-than keeps the lowest index on ties, and -1 comes back
     * when there are no centroids.
     */
    private int nearest(byte[] feature) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int c = 0; c < mCentroids.length; c++) {
            long distance = 0;
            for (int i = 0; i < CENTROID_SIZE; i++) {
                int x = i < feature.length ? feature[i] & 0xff : 0;
                distance += Math.abs(x - (mCentroids[c][i] & 0xff));
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }

    @Override
    public int build() {
        try {
            byte[] data = Files.readAllBytes(new File(mPath + Constant.INTERNAL_PATH_ASH_CENTROID).toPath());
            mCentroids = new byte[data.length / CENTROID_SIZE][CENTROID_SIZE];
            for (int c = 0; c < mCentroids.length; c++) {
                System.arraycopy(data, c * CENTROID_SIZE, mCentroids[c], 0, CENTROID_SIZE);
            }
        } catch (IOException e) {
            mCentroids = new byte[0][];
            mBuckets.clear();
            return 0;
        }
        mBuckets.clear();
        FeatureHelper.Column[] projection = { FeatureHelper.Column._ID, FeatureHelper.Column.IXDADEX_TAG };
        FeatureHelper.State[] states = { FeatureHelper.State.NEW };
        FeatureCursor cursor = mFeatureHelper.getCursorWithStates(projection, states);
        try {
            if (DBUtil.isCursorTraversable(cursor)) {
                do {
                    byte[][] features = mFeatureHelper.getIxdadexFeaturesByte(cursor, false);
                    // continue in a do-while still evaluates the moveToNext condition, so a row
                    // without features is skipped rather than looped on.
                    if (features == null) continue;
                    Set<Integer> buckets = new HashSet<Integer>();
                    for (byte[] feature : features) buckets.add(nearest(feature));
                    mBuckets.put(mFeatureHelper.getID(cursor), buckets);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (mBuildListener != null) {
            mBuildListener.onBuildProgress(100);
        }
        return mBuckets.size();
    }

    @Override
    public ModelerOutput retrieve(ModelerInput input) {
        ModelerOutput result = new ModelerOutput();
        result.setModelName(getClass().getName());
        Set<Long> queryIds = new HashSet<Long>(input.allPrevPosImgs);
        queryIds.addAll(input.currPosImgs);
        Map<Integer, Integer> queryBuckets = new HashMap<Integer, Integer>();
        for (Long id : queryIds) {
            Set<Integer> buckets = mBuckets.get(id);
            if (buckets == null) continue;
            for (Integer bucket : buckets) {
                Integer count = queryBuckets.get(bucket);
                // Each bucket ends up counting the query images that hold it; for example, query A
                // with {1, 2} and query B with {2} give {1: 1, 2: 2}.
                queryBuckets.put(bucket, count == null ? 1 : count + 1);
            }
        }
        for (Map.Entry<Long, Set<Integer>> entry : mBuckets.entrySet()) {
            // Query images are never returned as their own matches.
            if (queryIds.contains(entry.getKey())) continue;
            int shared = 0;
            for (Integer bucket : entry.getValue()) {
                Integer count = queryBuckets.get(bucket);
                // Continuing the example, a candidate with buckets {2, 5} scores 2, and one with
                // only {5} scores 0 and is left out.
                if (count != null) shared += count;
            }
            if (shared > 0) {
                ModelerOutput.OutputInfo info = new ModelerOutput.OutputInfo();
                info.setId(entry.getKey());
                info.setScore((float) shared);
                result.add(info);
            }
        }
        return result;
    }
}
