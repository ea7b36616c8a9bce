package com.htc.zeroediting.detector.soundfile;

/**
 * WAV is decoded with AudioDecoder2 into 30 ms frames of gains and timestamps.
 * The decoding is CheapAAC's; the frame data is kept as in CheapWMA.
 */
public class CheapWAV extends CheapAAC {
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapWAV();
            }

            public String[] getSupportedExtensions() {
                return new String[] { "wav" };
            }
        };
    }

    @Override
    public String getFiletype() {
        return "WAV";
    }
}
