/*
 * Extends photo decoding for container files holding several embedded images. additionalSetup
 * points the given image buffer at the cover image's byte range inside the file. It returns false
 * when the file cannot be opened, lacks the cover metadata or gives an out-of-range cover index.
 * It returns true otherwise, including for files the extractor does not recognise, whose buffer it
 * leaves as it is.
 */
package com.htc.album.mapview.locationtab;

import com.htc.album.mapview.util.Logger;
import com.htc.imagelib.ImageLib;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.a;

import java.io.IOException;

public class ZoeCoverDecoder extends PhotoDecoder {
    private static final String TAG = ZoeCoverDecoder.class.getSimpleName();

    @Override
    protected boolean additionalSetup(int buffer, String filePath) {
        HtcZoeExtractor extractor = new HtcZoeExtractor();
        try {
            extractor.setDataSource(filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.logW(TAG, e.getMessage());
            // The extractor is released on every exit path, including each early return.
            extractor.release();
            return false;
        } catch (IOException e) {
            Logger.logW(TAG, e.getMessage());
            e.printStackTrace();
            extractor.release();
            return false;
        }
        if (extractor.isZoe()) {
            Logger.logD(TAG, "zoe file");
            if (!extractor.isMetadataExist("ZCVR")) {
                Logger.logD(TAG, "zoe cover metadata is not existed");
                extractor.release();
                return false;
            }
            // The ZCVR value is the cover's index. It selects one entry's offset and length in the
            // ZJPG table, so the buffer decodes only that byte region of the file.
            int coverNo = extractor
                    .extractHtcMetadataAsInt("ZCVR");
            a info = extractor.extractHtcDataInformation("ZJPG");
            try {
                int position = (int) info.getOffset(coverNo);
                int length = info.getLength(coverNo);
                // format id of the embedded JPEG data
                ImageLib.sInstance()
                        .setDecodedImageBufferRegionInFile(
                                buffer,
                                position,
                                length,
                                1196444250);
            } catch (IndexOutOfBoundsException e) {
                // An index outside the table fails the setup rather than pointing the buffer at an
                // unknown region.
                e.printStackTrace();
                Logger.logW(TAG, e.getMessage());
                extractor.release();
                return false;
            }
        }
        extractor.release();
        return true;
    }
}
