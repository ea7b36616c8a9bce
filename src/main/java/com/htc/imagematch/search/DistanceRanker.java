/*
 * Ranks candidate image ids gathered from modeler outputs by how closely their ixdadex features
 * match every previously marked positive image, and returns the best ones as an ImageCollection.
 * rank first loads all positive features into memory and closes that cursor, then walks the
 * candidate cursor once, averaging per-positive scores and adjusting each average by
 * negative-feedback decay or modeler-based boosts. Scores become distances (1000 minus score), a
 * top-K queue keeps the closest, and a similarity threshold trims the tail. The feature helper and
 * scorer passed to the constructor are shared by every rank call.
 */
package com.htc.imagematch.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.htc.imagematch.database.FeatureCursor;
import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.feature.AbstractIxdadexFeatureScorer;
import com.htc.imagematch.modeler.FaceModeler;
import com.htc.imagematch.modeler.ModelerOutput;
import com.htc.imagematch.modeler.SearchHistoryModeler;
import com.htc.imagematch.utils.DBUtil;
import com.htc.imagematch.utils.ImageCollection;
import com.htc.imagematch.utils.MathUtil;
import com.htc.imagematch.utils.TopKPriorityQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceRanker implements Ranker {
    private static final Logger LOG = LoggerFactory.getLogger(ImageSearchManager.class);

    /**
     * Supplies cursors over stored feature rows and reads ids, state and ixdadex bytes from the
     * current row.
     */
    private FeatureHelper mFeatureHelper;
    /**
     * Compares one candidate's ixdadex feature against one positive feature; rank sums its results
     * and divides by the positive count.
     */
    private AbstractIxdadexFeatureScorer mFeatureScorer;

    public DistanceRanker(FeatureHelper featureHelper, AbstractIxdadexFeatureScorer featureScorer) {
        mFeatureHelper = featureHelper;
        mFeatureScorer = featureScorer;
    }

    /**
     * Counts how often each id appears, so repeated negative marks weigh more; for ids [5, 5, 9]
     * the map is {5=2, 9=1}.
     */
    private Map<Long, Integer> computeOccurrenceMap(ImageCollection imageCollection) {
        Map<Long, Integer> occurrenceMap = new HashMap<>();
        for (Long imageId : imageCollection) {
            Integer occurrence = occurrenceMap.get(imageId);
            if (occurrence == null) {
                occurrenceMap.put(imageId, 1);
            } else {
                occurrenceMap.put(imageId, occurrence + 1);
            }
        }
        return occurrenceMap;
    }

    /**
     * Turn a FeatureCursor into ixdadex feature list that is easier to be iterated.
     * The cursor is not closed here.
     */
    private List<byte[][]> getIxdadexFeatureList(FeatureCursor cursor) {
        List<byte[][]> featureList = new ArrayList<>();
        if (DBUtil.isCursorTraversable(cursor)) {
            // do-while because isCursorTraversable is checked before the first read, so the
            // current row is read before advancing.
            do {
                try {
                    byte[][] feature = mFeatureHelper.getIxdadexFeaturesByte(cursor, false);
                    if (feature != null && feature.length >= 0) {
                        featureList.add(feature);
                    }
                } catch (Exception e) {
                    LOG.error("Error on parsing ixdadex feature bytes", e);
                }
            } while (cursor.moveToNext());
        }
        return featureList;
    }

    /**
     * Decay grows with both the search iteration and how often the image was marked negative;
     * iteration 2 with one negative mark gives exp(-3), about 0.05.
     */
    private float getWeightingFactor(int iteration, int negOccurrence) {
        return (float) Math.exp(-1.5f * iteration * negOccurrence);
    }

    @Override
    public ImageCollection rank(SearchArgument args, List<ModelerOutput> candidates) {
        Preconditions.checkNotNull(args);
        Preconditions.checkNotNull(args.allPrevPosImgs, "Previous positive image list must not be null");
        Preconditions.checkNotNull(args.allPrevNegImgs, "Previous negative image list must not be null");
        Preconditions.checkNotNull(args.currPosImgs, "Current positive image list must not be null");
        Preconditions.checkNotNull(args.currNegImgs, "Current negative image list must not be null");
        // With no candidates there is nothing to score, so the cursors are never opened.
        if ((candidates == null) || (candidates.size() == 0)) return new ImageCollection();

        // Both maps hold per-id scores from one named modeler and are looked up later only for
        // candidates never marked negative.
        Map<Long, Float> confidenceMap = getScoreMapFrom(candidates, SearchHistoryModeler.class.getName());
        Map<Long, Float> faceScoreMap = getScoreMapFrom(candidates, FaceModeler.class.getName());
        Set<Long> allPosImgSet = args.getAllPositiveImageIdSet();
        ImageCollection allNegImgList = args.getAllNegativeImageCollection();
        Map<Long, Integer> negImgIdOccurrenceMap = computeOccurrenceMap(allNegImgList);

        FeatureHelper.Column[] columns = { FeatureHelper.Column._ID, FeatureHelper.Column.IXDADEX_TAG, FeatureHelper.Column.STATE };
        FeatureCursor positiveCursor = mFeatureHelper.getCursorWithIds(columns, allPosImgSet);
        FeatureCursor candidateCursor = mFeatureHelper.getCursorWithIds(columns, getImageIdList(candidates));

        // Positive features are read fully up front because each candidate is compared against all
        // of them.
        List<byte[][]> positiveFeatureList = getIxdadexFeatureList(positiveCursor);
        if (positiveCursor != null) {
            positiveCursor.close();
        }

        FeatureHelper.State state;
        byte[][] ixdadexFeature;
        float score;
        int iteration = args.mIteration;
        List<ImageDistanceInfo> imageDistanceList = new ArrayList<>();
        try {
            // Without any positive feature no candidate can be scored, so the list stays empty and
            // the result is empty.
            if (DBUtil.isCursorTraversable(candidateCursor) && !positiveFeatureList.isEmpty()) {
                do {
                    try {
                        state = mFeatureHelper.getState(candidateCursor);
                        // continue in a do-while jumps to the moveToNext condition, so deleted
                        // rows are skipped without stalling the cursor.
                        if (state.equals(FeatureHelper.State.DELETE)) continue;

                        ixdadexFeature = mFeatureHelper.getIxdadexFeaturesByte(candidateCursor, false);
                        score = 0.0f;
                        for (byte[][] positiveFeature : positiveFeatureList) {
                            score += mFeatureScorer.computeIxdadexScoreByMax(ixdadexFeature, positiveFeature);
                        }
                        if (positiveFeatureList.size() > 0) {
                            score = score / (float) positiveFeatureList.size();
                        }

                        long candidateId = mFeatureHelper.getID(candidateCursor);
                        Integer negOccurrence = negImgIdOccurrenceMap.get(candidateId);
                        // A negatively marked image only decays and never receives the confidence
                        // or face boosts below.
                        if (negOccurrence != null) {
                            // Exponential decay
                            score *= getWeightingFactor(iteration, negOccurrence);
                        } else {
                            if (confidenceMap.containsKey(candidateId)) {
                                // The boost factor lies between 1 and 1.6 for a sigmoid output in
                                // [0, 1]; an output of 0.5 multiplies the score by 1.3.
                                float adjustment = (float) MathUtil.sigmoid(confidenceMap.get(candidateId).floatValue());
                                score *= (1 + adjustment * 0.6f);
                            }
                            if (faceScoreMap.containsKey(candidateId)) {
                                // Face score is scaled down by 1000; a face score of 200 raises
                                // the score by 20 percent.
                                score *= (faceScoreMap.get(candidateId) / 1000.0f + 1);
                            }
                        }

                        ImageDistanceInfo imageDistance = new ImageDistanceInfo();
                        imageDistance.setImageInfo(candidateId);
                        // Higher scores give smaller distances; a score of 850 yields a distance
                        // of 150.
                        imageDistance.setDistance(1000.0f - score);
                        imageDistanceList.add(imageDistance);
                    } catch (Exception e) {
                        LOG.error("Error on computing ixdadex score for one candidate", e);
                    }

                } while (candidateCursor.moveToNext());
            }
        } catch (Exception e) {
            LOG.error("Error on computing ixdadex score, return empty image collection", e);
        } finally {
            // Closed in finally so the candidate cursor is released even when scoring aborts.
            if (candidateCursor != null) {
                candidateCursor.close();
            }
        }

        System.currentTimeMillis();
        // Keeps at most mNumRerankRetrievedImages entries, ordered with ImageDistanceComparator.
        TopKPriorityQueue<ImageDistanceInfo> topKPriorityQueue = new TopKPriorityQueue<>(imageDistanceList, args.mNumRerankRetrievedImages, new ImageDistanceComparator());
        List<ImageDistanceInfo> result = topKPriorityQueue.getTopK();
        ImageCollection.Builder builder = new ImageCollection.Builder();
        for (ImageDistanceInfo distanceInfo : result) {
            // The loop stops at the first distance above mSimilarityThreshold, so any entries
            // after it are dropped too.
            if (distanceInfo.getDistance() > args.mSimilarityThreshold) break;
            builder.add(distanceInfo.getImageInfo());
        }
        System.currentTimeMillis();

        return builder.build();
    }

    /**
     * Collects the ids of all candidates with valid ids from every modeler output into a set, so
     * an id proposed by several modelers is queried once.
     */
    private ImageCollection getImageIdList(List<ModelerOutput> modelerOutputs) {
        Preconditions.checkNotNull(modelerOutputs);
        Set<Long> imgIds = new HashSet<>();
        for (ModelerOutput modelerOutput : modelerOutputs) {
            if (modelerOutput.getCandidates() != null) {
                for (ModelerOutput.OutputInfo candidate : modelerOutput.getCandidates()) {
                    if (candidate.hasValidId()) imgIds.add(candidate.getId());
                }
            }
        }
        return ImageCollection.copyOf(imgIds);
    }

    /**
     * If one modeler reports the same id more than once, the later score overwrites the earlier
     * one.
     */
    private Map<Long, Float> getScoreMapFrom(List<ModelerOutput> candidates, String modelerName) {
        Map<Long, Float> results = new HashMap<>();
        if (!Strings.isNullOrEmpty(modelerName)) {
            for (ModelerOutput modelerOutput : candidates) {
                if (modelerName.equals(modelerOutput.getModelName()) && modelerOutput.getCandidates() != null) {
                    for (ModelerOutput.OutputInfo candidate : modelerOutput.getCandidates()) {
                        results.put(candidate.getId(), candidate.getScore());
                    }
                }
            }
        }
        return results;
    }

    /**
     * Orders by ascending distance, so the closest images come first; distances within 1e-8 of
     * each other count as equal.
     */
    private class ImageDistanceComparator implements Comparator<ImageDistanceInfo> {

        private final double DELTA = 1e-8;

        @Override
        public int compare(ImageDistanceInfo lhs, ImageDistanceInfo rhs) {
            return Math.abs(lhs.getDistance() - rhs.getDistance()) < DELTA ? 0 : (lhs.getDistance() > rhs.getDistance() ? 1 : -1);
        }
    }

    /**
     * Pairs a candidate image id with its computed distance for ranking.
     */
    private class ImageDistanceInfo
    {
        private Long mImageInfo;
        private float mDistance;

        public void setImageInfo(Long fInfo)
        {
            this.mImageInfo = fInfo;
        }

        public void setDistance(float fDist)
        {
            this.mDistance = fDist;
        }

        public Long getImageInfo()
        {
            return this.mImageInfo;
        }

        public float getDistance()
        {
            return this.mDistance;
        }
    }
}
