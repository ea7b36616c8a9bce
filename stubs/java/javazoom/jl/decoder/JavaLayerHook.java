// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): the resource hook.
package javazoom.jl.decoder;

import java.io.InputStream;

public interface JavaLayerHook {
    InputStream getResourceAsStream(String name);
}
