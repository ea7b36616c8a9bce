/*
 * Carries one retrieval request: a count k plus previous and current positive and negative image
 * collections, each starting empty.
 */
package com.htc.imagematch.modeler;

import com.htc.imagematch.utils.ImageCollection;

public class ModelerInput {

    public int k;
    public ImageCollection allPrevPosImgs = new ImageCollection();
    public ImageCollection allPrevNegImgs = new ImageCollection();
    public ImageCollection currPosImgs = new ImageCollection();
    public ImageCollection currNegImgs = new ImageCollection();
}
