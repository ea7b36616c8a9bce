/*
 * Suggests images associated with the user's positive images, using a search-history table.
 * build() opens the table helper at the stored path and reports 100% progress. retrieve() must
 * come after it, because the helper is null until build runs.
 */
package com.htc.imagematch.modeler;

import com.htc.imagematch.utils.AssocMetric;
import com.htc.imagematch.utils.ImageCollection;
import com.htc.imagematch.utils.SearchHistoryTableHelper;

import java.util.Map;

public class SearchHistoryModeler extends Modeler {
    private String mPath;
    private SearchHistoryTableHelper mSearchHistoryTableHelper;
    /**
     * Both thresholds are 0 and have no setters here, so retrieve keeps only items whose support
     * and occurrence are strictly positive.
     */
    private float mSupportThreshold, mOccurrenceThreshold;

    public SearchHistoryModeler(String dbPath) {
        super(SearchHistoryModeler.class.getName());

        mPath = dbPath;
        mSupportThreshold = 0;
        mOccurrenceThreshold = 0;
    }

    @Override
    public int build() {
        mSearchHistoryTableHelper = new SearchHistoryTableHelper(mPath);

        if (mBuildListener != null) {
            mBuildListener.onBuildProgress(100);
        }
        return 0;
    }

    @Override
    public ModelerOutput retrieve(ModelerInput modelInput) {
        ModelerOutput result = new ModelerOutput();
        // Merges all previous and current positives into one query; negatives are ignored.
        Map<Long, AssocMetric> output = mSearchHistoryTableHelper.findAssociatedItems(
                ImageCollection.concat(modelInput.allPrevPosImgs, modelInput.currPosImgs));

        result.setModelName( this.getClass().getName());
        for( Map.Entry<Long, AssocMetric> entry : output.entrySet() ) {
            if( entry.getValue().support > mSupportThreshold && entry.getValue().occurrence > mOccurrenceThreshold ) {
                ModelerOutput.OutputInfo outputInfo = new ModelerOutput.OutputInfo();
                outputInfo.setId(entry.getKey());
                // The association confidence becomes the candidate score; support and occurrence
                // only filter.
                outputInfo.setScore(entry.getValue().confidence);
                result.add(outputInfo);
            }
        }

        return result;
    }
}
