// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): picks the decoder of a frame's layer.
package javazoom.jl.decoder;

public class Decoder {
    /** Only Layer III is decoded here (its side info). */
    public Object retrieveDecoder(Header header, Bitstream stream, int layer) throws DecoderException {
        if (layer != 3) {
            throw new DecoderException("Unsupported layer: " + layer, null);
        }
        return new LayerIIIDecoder(header, stream.frameBody);
    }
}
