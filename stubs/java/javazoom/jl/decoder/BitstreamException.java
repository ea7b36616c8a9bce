// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): a stream error.
package javazoom.jl.decoder;

public class BitstreamException extends Exception {
    private static final long serialVersionUID = 1L;

    public BitstreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
