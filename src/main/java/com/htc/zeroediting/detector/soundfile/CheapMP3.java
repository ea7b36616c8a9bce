package com.htc.zeroediting.detector.soundfile;

/**
 * MP3 frame gains and timestamps come from Mp3Decoder through the setters (CheapSoundFile.create).
 * The frame data is kept as in CheapWMA.
 */
public class CheapMP3 extends CheapWMA {
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapMP3();
            }

            public String[] getSupportedExtensions() {
                return new String[] { "mp3" };
            }
        };
    }

    @Override
    public String getFiletype() {
        return "MP3";
    }
}
