package com.htc.imagematch.modeler;

/** A modeler's settings: its files, memory limit and the sizes of its index. */
public interface IModelConfig {
    String modelFile();
    String encodedFile();
    int maxMem();
    int numDims();
    int numBytesPerId();
    int numBytesPerDim();
    int numCentroid();
    int numBuckets();
}
