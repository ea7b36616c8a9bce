// Stand-in for the platform video editor (com.android.media.videoeditor): an audio waveform file
// (a frame duration in ms, a frame count, then one gain byte a frame).
package com.android.media.videoeditor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveformData {
    private final int mFramesCount;
    private final short[] mGains;

    public WaveformData(String audioWaveformFilename) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(audioWaveformFilename));
        try {
            in.readInt(); // the frame duration
            mFramesCount = in.readInt();
            mGains = new short[mFramesCount];
            for (int i = 0; i < mFramesCount; i++) {
                mGains[i] = (short) in.readUnsignedByte();
            }
        } finally {
            in.close();
        }
    }

    public short[] getFrameGains() {
        return mGains;
    }
}
