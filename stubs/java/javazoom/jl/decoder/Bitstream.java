// Stand-in for the JLayer MP3 decoder (javazoom.jl.decoder) with the API the app's Mp3Decoder uses (a public
// Layer III decoder that exposes side info): reads frames (header and body) from a stream, skipping an ID3v2 tag.
package javazoom.jl.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public final class Bitstream {
    private final PushbackInputStream mIn;
    private boolean mStarted;
    byte[] frameBody;

    public Bitstream(InputStream in) {
        mIn = new PushbackInputStream(in, 10);
    }

    /** The next frame's header, its body read too; null at the end of the stream. */
    public Header readFrame() throws BitstreamException {
        try {
            if (!mStarted) {
                mStarted = true;
                skipId3v2();
            }
            int h = 0;
            int count = 0;
            while (true) {
                int b = mIn.read();
                if (b < 0) return null;
                h = (h << 8) | b;
                if (++count < 4) continue;
                Header header = Header.parse(h);
                if (header != null) {
                    int len = header.frameLength() - 4;
                    byte[] body = new byte[Math.max(len, 0)];
                    int read = 0;
                    while (read < body.length) {
                        int n = mIn.read(body, read, body.length - read);
                        if (n < 0) return null;
                        read += n;
                    }
                    frameBody = body;
                    return header;
                }
            }
        } catch (IOException e) {
            throw new BitstreamException("Cannot read frame", e);
        }
    }

    public void closeFrame() {
        frameBody = null;
    }

    public void close() throws BitstreamException {
        try {
            mIn.close();
        } catch (IOException e) {
            throw new BitstreamException("Cannot close", e);
        }
    }

    private void skipId3v2() throws IOException {
        byte[] id = new byte[10];
        int n = mIn.read(id, 0, 10);
        if (n == 10 && id[0] == 'I' && id[1] == 'D' && id[2] == '3') {
            long size = ((id[6] & 0x7F) << 21) | ((id[7] & 0x7F) << 14) | ((id[8] & 0x7F) << 7) | (id[9] & 0x7F);
            while (size > 0) {
                long s = mIn.skip(size);
                if (s <= 0) break;
                size -= s;
            }
        } else if (n > 0) {
            mIn.unread(id, 0, n);
        }
    }
}
