package com.htc.zeroediting.detector.soundfile;

import com.htc.zeroediting.detector.AudioDecoder2;

import java.io.File;

/**
 * AAC is decoded with AudioDecoder2 into 30 ms frames of gains and timestamps.
 * The frame data is kept as in CheapWMA.
 */
public class CheapAAC extends CheapWMA {
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapAAC();
            }

            public String[] getSupportedExtensions() {
                return new String[] { "aac", "m4a", "mp4" };
            }
        };
    }

    @Override
    public void ReadFile(File inputFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.ReadFile(inputFile);
        try {
            AudioDecoder2 decoder = new AudioDecoder2(inputFile.getAbsolutePath(), null);
            try {
                decoder.run();
            } catch (Exception e) {
                // A finished run releases the decoder itself.
                decoder.release();
                throw e;
            }
            setFrameGain(decoder.getGain());
            setFrameTimestamps(decoder.getTimestamp());
            setNumFrames(decoder.getNumFrame());
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    @Override
    public String getFiletype() {
        return "AAC";
    }
}
