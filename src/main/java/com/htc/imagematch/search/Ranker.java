package com.htc.imagematch.search;

import com.htc.imagematch.modeler.ModelerOutput;
import com.htc.imagematch.utils.ImageCollection;

import java.util.List;

/**
 * Interface of basic ranker module. It defines API to get the combined
 * score and sort the results based on given configurations.
 */
public interface Ranker {

    /**
     * A common method to rank the list of ModelerOutputs
     *
     * @param searchArgument search arguments
     * @param inputs a list of ModelerOutputs
     * @return an ImageCollection of the ranked images
     */
    public ImageCollection rank(SearchArgument searchArgument, List<ModelerOutput> inputs);


}
