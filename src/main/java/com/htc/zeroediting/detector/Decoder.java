/*
 * readSamples ignores its buffer and always returns 0, so no samples are read.
 */
package com.htc.zeroediting.detector;

public class Decoder {
    public int readSamples(float[] inBuffer){
        return 0;
    }
}
