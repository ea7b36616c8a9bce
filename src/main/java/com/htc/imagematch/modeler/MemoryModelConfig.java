/*
 * Holds model settings as strings in an in-memory map, keyed by fixed lowercase names. Each typed
 * setter stores its value under its key, and the matching getter reads it back, parsing numeric
 * ones to int.
 */
package com.htc.imagematch.modeler;

import java.util.HashMap;

public class MemoryModelConfig implements IModelConfig {
    private HashMap<String, String> configMap;

    public MemoryModelConfig() {
        super();
        configMap = new HashMap<>();
    }

    public void setModelFile(String modelfile) { set("modelfile", modelfile); }
    public void setEncodedFile(String encodedfile) { set("encodedfile", encodedfile); }
    /**
     * Ints are stored as decimal text through Integer.toString, so getInt can parse them back to
     * the same value.
     */
    public void setMaxMem(int maxmem) { set("maxmem", Integer.toString(maxmem)); }
    public void setNumDims(int numDims) { set("numdims", Integer.toString(numDims)); }
    public void setNumBytesPerId(int numBytesPerId) { set("numbytesperid", Integer.toString(numBytesPerId)); }
    public void setNumBytesPerDim(int numBytesPerDim) { set("numbytesperdim", Integer.toString(numBytesPerDim)); }
    public void setNumCentroid(int numCentroid) { set("numcentroid", Integer.toString(numCentroid)); }
    public void setNumBuckets(int numBuckets) { set("numbuckets", Integer.toString(numBuckets)); }

    /**
     * Returns null when the key was never set.
     */
    public String modelFile() { return get("modelfile"); }
    public String encodedFile() { return get("encodedfile"); }

    public int maxMem() { return getInt("maxmem"); }
    public int numDims() { return getInt("numdims"); }
    public int numBytesPerId() { return getInt("numbytesperid"); }
    public int numBytesPerDim() { return getInt("numbytesperdim"); }
    public int numCentroid() { return getInt("numcentroid"); }
    public int numBuckets() { return getInt("numbuckets"); }

    private void set(String key, String value) {
        configMap.put(key, value);
    }

    private boolean exists(String key) {
        return configMap.containsKey(key);
    }

    private String get(String key) {
        return configMap.get(key);
    }

    /**
     * A key that was never set reads as 0, so numBuckets() before setNumBuckets returns 0. A
     * stored value that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getInt(String key) {
        return !exists(key) ? 0 : Integer.parseInt(get(key));
    }

}
