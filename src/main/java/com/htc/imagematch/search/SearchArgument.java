package com.htc.imagematch.search;

import com.google.common.base.Preconditions;
import com.htc.imagematch.utils.ImageCollection;

import java.util.HashSet;
import java.util.Set;

/**
 * Object hold input argument for search Stage.
 *
 */
public class SearchArgument {

    // -----------------------------------------
    // Public variables
    // -----------------------------------------
    /** A list of ImageInfos labeled as positive in all previous search Iterations. */
    public ImageCollection allPrevPosImgs;

    /** A list of ImageInfos labeled as negative in all previous search Iterations. */
    public ImageCollection allPrevNegImgs;

    /** A list of ImageInfos labeled as positive in current iteration Only. */
    public ImageCollection currPosImgs;

    /** A list of ImageInfos labeled as negative in current iteration. */
    public ImageCollection currNegImgs;

    /** Similarity measurement threshold. */
    public float mSimilarityThreshold;

    /** Number of maximum retrieved images required by each modeler. */
    public int mNumModelRetrievedImages;

    /** Number of maximum retrieved images output from Ranker. */
    public int mNumRerankRetrievedImages;

    /** Iteration of this search. */
    public int mIteration;

    public SearchArgument() {
        allPrevPosImgs = new ImageCollection();
        allPrevNegImgs = new ImageCollection();
        currPosImgs = new ImageCollection();
        currNegImgs = new ImageCollection();
    }

    /**
     * Create a defensive deep copy of a SearchArgument object.
     * @param arg SearchArgument to be copied.
     * @return A defensive copy of the SearchArgument.
     */
    public static SearchArgument copyOf(SearchArgument arg) {
        SearchArgument defensiveCopy = new SearchArgument();
        defensiveCopy.mNumModelRetrievedImages = arg.mNumModelRetrievedImages;
        defensiveCopy.mNumRerankRetrievedImages = arg.mNumRerankRetrievedImages;
        defensiveCopy.allPrevPosImgs = ImageCollection.copyOf(arg.allPrevPosImgs);
        defensiveCopy.allPrevNegImgs = ImageCollection.copyOf(arg.allPrevNegImgs);
        defensiveCopy.currPosImgs = ImageCollection.copyOf(arg.currPosImgs);
        defensiveCopy.currNegImgs = ImageCollection.copyOf(arg.currNegImgs);
        defensiveCopy.mIteration = arg.mIteration;
        defensiveCopy.mSimilarityThreshold = arg.mSimilarityThreshold;
        return defensiveCopy;
    }

    /**
     * Returns a Set of unique positive image ids.
     * @return Set of positive image ids.
     */
    public Set<Long> getAllPositiveImageIdSet() {
        Preconditions.checkNotNull(allPrevPosImgs);
        Preconditions.checkNotNull(currPosImgs);
        Set<Long> imgIdSet = new HashSet<Long>();
        for (Long imgId : getAllPositiveImageCollection()) {
            imgIdSet.add(imgId);
        }
        return imgIdSet;
    }

    /**
     * Returns an ImageCollection of positive images.
     * Note: If a image id recurs in both previous positive image list and current positive image
     * list, duplicated elements with same value are allowed.
     * @return ImageCollection of positive images.
     */
    public ImageCollection getAllPositiveImageCollection() {
        Preconditions.checkNotNull(allPrevPosImgs);
        Preconditions.checkNotNull(currPosImgs);
        return ImageCollection.concat(allPrevPosImgs, currPosImgs);
    }

    /**
     * Returns an ImageCollection of negative images.
     * Note: If a image id recurs in both previous negative image list and current negative image
     * list, duplicated elements with same value are allowed.
     * @return ImageCollection of negative images.
     */
    public ImageCollection getAllNegativeImageCollection() {
        Preconditions.checkNotNull(allPrevNegImgs);
        Preconditions.checkNotNull(currNegImgs);
        return ImageCollection.concat(allPrevNegImgs, currNegImgs);
    }

}
