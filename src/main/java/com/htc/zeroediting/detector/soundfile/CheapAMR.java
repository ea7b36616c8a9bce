package com.htc.zeroediting.detector.soundfile;

import com.htc.zeroediting.detector.AudioDecoder2;

import java.io.File;

/**
 * AMR is decoded with AudioDecoder2 into 30 ms frames of gains and timestamps.
 * The frame data is kept as in CheapWMA.
 */
public class CheapAMR extends CheapWMA {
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
    public void ReadFile(File inputFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.ReadFile(inputFile);
        try {
            AudioDecoder2 decoder = new AudioDecoder2(inputFile.getAbsolutePath(), null);
            decoder.run();
            setFrameGain(decoder.getGain());
            setFrameTimestamps(decoder.getTimestamp());
            setNumFrames(decoder.getNumFrame());
            decoder.release();
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    @Override
    public String getFiletype() {
        return "AMR";
    }
}
