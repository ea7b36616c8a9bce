package com.htc.zeroediting.detector.soundfile;

/**
 * AMR is decoded with AudioDecoder2 into 30 ms frames of gains and timestamps.
 * The decoding is CheapAAC's; the frame data is kept as in CheapWMA.
 */
public class CheapAMR extends CheapAAC {
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapAMR();
            }

            public String[] getSupportedExtensions() {
                return new String[] { "3gpp", "3gp", "amr" };
            }
        };
    }

    @Override
    public String getFiletype() {
        return "AMR";
    }
}
