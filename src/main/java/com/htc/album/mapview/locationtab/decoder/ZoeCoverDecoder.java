/*
 * Decodes a Zoe file's cover image through ImageLib. Set-up opens the file with HtcZoeExtractor,
 * and for a Zoe file reads the ZCVR metadata as an index into the ZJPG data entries. It passes
 * that entry's offset and length to ImageLib as the region to decode, then loads the file path. A
 * non-Zoe file is loaded without a region. The extractor is released before returning on every
 * path.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.imagelib.ImageLib;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.album.mapview.util.Logger;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;

import java.io.IOException;

class ZoeCoverDecoder extends ImageLibDecoder {
    private static final String TAG = ZoeCoverDecoder.class.getSimpleName();

    @Override
    boolean decodeSetUp(int handle, DecodePhotoInfo decodePhotoInfo) {
        boolean isSucceeded = false;

        String filePath = decodePhotoInfo.getPhotoFilePath();
        HtcZoeExtractor mediaMetadataRetriever = new HtcZoeExtractor();
        try {
            // A path that setDataSource rejects or cannot read ends set-up with false, after
            // releasing the extractor.
            mediaMetadataRetriever.setDataSource(filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.logW(TAG, e.getMessage());
            mediaMetadataRetriever.release();
            return isSucceeded;
        } catch (IOException e) {
            Logger.logW(TAG, e.getMessage());
            e.printStackTrace();
            mediaMetadataRetriever.release();
            return isSucceeded;
        }

        if (mediaMetadataRetriever.isZoe()) {
            Logger.logD(TAG, "zoe file");

            String key = "ZCVR";
            boolean isExisted = mediaMetadataRetriever.isMetadataExist(key);

            if (isExisted) {
                // N selects the entry, so N = 2 takes the offset and length of ZJPG entry 2. If
                // either lookup throws IndexOutOfBoundsException, set-up fails.
                int N = mediaMetadataRetriever.extractHtcMetadataAsInt(key);
                IHtcData data = mediaMetadataRetriever.extractHtcDataInformation("ZJPG");
                try {
                    int offset = (int) data.getOffset(N);
                    int length = data.getLength(N);
                    int fourCC = 0x47504A5A;
                    ImageLib.sInstance().setDecodedImageBufferRegionInFile(handle, offset, length, fourCC);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Logger.logW(TAG, e.getMessage());
                    mediaMetadataRetriever.release();
                    return isSucceeded;
                }
            } else {
                Logger.logD(TAG, "zoe cover metadata is not existed");
                mediaMetadataRetriever.release();
                return isSucceeded;
            }
        } else {
            Logger.logW(TAG, "not zoe file, path is:" + filePath);
        }

        mediaMetadataRetriever.release();
        // Reached either for a Zoe file with a region set or for a non-Zoe file, because a missing
        // ZCVR entry fails set-up earlier.
        int result = ImageLib.sInstance().loadFromFilePath(handle, decodePhotoInfo.getPhotoFilePath());
        isSucceeded = (result == 0);
        return isSucceeded;
    }
}
