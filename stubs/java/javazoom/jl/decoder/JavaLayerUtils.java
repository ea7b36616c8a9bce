// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): the hook holder.
package javazoom.jl.decoder;

public class JavaLayerUtils {
    /** The decoder here loads no resources of its own, so it asks no hook for them. */
    public static synchronized void setHook(JavaLayerHook hook) {
    }
}
