/*
 * Decodes from a caller-supplied InputStream, which must be set with setInputStream before
 * decodeBitmap runs. A failed load closes the stream and clears the field, and after a successful
 * decode decodeTearDown closes it.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.imagelib.ImageLib;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.album.mapview.util.Logger;

import java.io.Closeable;
import java.io.InputStream;

class InputStreamDecoder extends ImageLibDecoder {
    private static final String TAG = InputStreamDecoder.class.getSimpleName();

    private InputStream mInputStream;

    void setInputStream(InputStream inputStream) {
        mInputStream = inputStream;
    }

    @Override
    boolean decodeSetUp(int handle, DecodePhotoInfo decodePhotoInfo) {
        boolean isSucceeded = false;

        try {
            int ret = ImageLib.sInstance().loadFromInputStream(handle, mInputStream, false);
            isSucceeded = ret == 0;
            if (!isSucceeded) {
                close(mInputStream);
                mInputStream = null;
            }
        } catch (Exception ignored) {
            // An exception while loading is logged and reported as a failed set-up.
            Logger.logW(TAG, "exception in decodeSetup", ignored);
        }

        return isSucceeded;
    }

    @Override
    void decodeTearDown() {
        close(mInputStream);
    }

    /**
     * Tolerates null, and any exception from close is printed and swallowed so it does not
     * propagate out of teardown.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
                Logger.logD(TAG, "inputStream closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
