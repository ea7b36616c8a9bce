// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): a decoding error.
package javazoom.jl.decoder;

public class DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
