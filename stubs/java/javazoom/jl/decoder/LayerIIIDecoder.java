// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): reads a Layer III frame's side info.
package javazoom.jl.decoder;

public final class LayerIIIDecoder {
    public static class gr_info_s {
        public int part2_3_length;
        public int big_values;
        public int global_gain;
    }

    public static class temporaire {
        public gr_info_s[] gr = { new gr_info_s(), new gr_info_s() };
    }

    public static class III_side_info_t {
        public int main_data_begin;
        public temporaire[] ch = { new temporaire(), new temporaire() };
    }

    private final III_side_info_t mSideInfo = new III_side_info_t();

    /**
     * Unlike JLayer's LayerIIIDecoder, which decodes frames to PCM samples, this one only fills
     * the side info from the frame body and decodes no audio; a null body leaves every field 0.
     */
    LayerIIIDecoder(Header header, byte[] body) {
        if (body == null) {
            return;
        }
        int bit = header.checksums() ? 16 : 0;
        boolean mono = header.mode() == 3;
        int channels = mono ? 1 : 2;
        int granules = header.version == 1 ? 2 : 1;
        if (header.version == 1) {
            mSideInfo.main_data_begin = bits(body, bit, 9);
            bit += 9 + (mono ? 5 : 3) + 4 * channels;
        } else {
            mSideInfo.main_data_begin = bits(body, bit, 8);
            bit += 8 + (mono ? 1 : 2);
        }
        int granuleBits = header.version == 1 ? 59 : 63;
        for (int gr = 0; gr < granules; gr++) {
            for (int ch = 0; ch < channels; ch++) {
                gr_info_s g = mSideInfo.ch[ch].gr[gr];
                g.part2_3_length = bits(body, bit, 12);
                g.big_values = bits(body, bit + 12, 9);
                g.global_gain = bits(body, bit + 21, 8);
                bit += granuleBits;
            }
        }
    }

    private static int bits(byte[] b, int start, int count) {
        int v = 0;
        for (int i = start; i < start + count; i++) {
            int idx = i >> 3;
            int bitv = idx < b.length ? (b[idx] >> (7 - (i & 7))) & 1 : 0;
            v = (v << 1) | bitv;
        }
        return v;
    }

    public III_side_info_t getSideInfo() {
        return mSideInfo;
    }
}
