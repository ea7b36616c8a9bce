// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): an MPEG audio frame header.
package javazoom.jl.decoder;

/**
 * Everything comes from the four header bytes: unlike JLayer's Header, no Xing or VBRI header is
 * read, so for a VBR file bitrate() gives this one frame's rate, not the file's average.
 */
public final class Header {
    static final int[][] BITRATES_V1 = {
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } };
    static final int[][] BITRATES_V2 = {
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
    static final int[] SAMPLE_RATES_V1 = { 44100, 48000, 32000 };

    /** 1 = MPEG-1, 2 = MPEG-2, 25 = MPEG-2.5. */
    final int version;
    final int layer;
    final boolean crc;
    final int bitrateKbps;
    final int sampleRate;
    final boolean padding;
    final int mode;

    private Header(int version, int layer, boolean crc, int bitrateKbps, int sampleRate, boolean padding, int mode) {
        this.version = version;
        this.layer = layer;
        this.crc = crc;
        this.bitrateKbps = bitrateKbps;
        this.sampleRate = sampleRate;
        this.padding = padding;
        this.mode = mode;
    }

    /** Parses the four header bytes; null when they are no valid frame header. */
    static Header parse(int h) {
        if ((h >>> 21) != 0x7FF) return null;
        int v = (h >>> 19) & 3;
        int l = (h >>> 17) & 3;
        int br = (h >>> 12) & 15;
        int sr = (h >>> 10) & 3;
        if (v == 1 || l == 0 || br == 0 || br == 15 || sr == 3) return null;
        int version = v == 3 ? 1 : v == 2 ? 2 : 25;
        int layer = 4 - l;
        int rate = SAMPLE_RATES_V1[sr] / (version == 1 ? 1 : version == 2 ? 2 : 4);
        int kbps = version == 1 ? BITRATES_V1[layer - 1][br] : BITRATES_V2[layer - 1][br];
        return new Header(version, layer, ((h >>> 16) & 1) == 0, kbps, rate, ((h >>> 9) & 1) == 1, (h >>> 6) & 3);
    }

    public int layer() {
        return layer;
    }

    public int frequency() {
        return sampleRate;
    }

    public int bitrate() {
        return bitrateKbps * 1000;
    }

    /** 3 is single channel. */
    public int mode() {
        return mode;
    }

    public boolean checksums() {
        return crc;
    }

    int samplesPerFrame() {
        if (layer == 1) return 384;
        if (layer == 3 && version != 1) return 576;
        return 1152;
    }

    int frameLength() {
        if (layer == 1) return (12 * bitrateKbps * 1000 / sampleRate + (padding ? 1 : 0)) * 4;
        return samplesPerFrame() / 8 * bitrateKbps * 1000 / sampleRate + (padding ? 1 : 0);
    }

    public float ms_per_frame() {
        return samplesPerFrame() * 1000f / sampleRate;
    }
}
