/*
 * Opens an HtcZoeExtractor on a file path to ask whether the file is a Zoe, or to read its "ZCVR"
 * metadata as an int, and releases the extractor after each query.
 */
package com.htc.photoenhancer.utility;

import com.htc.lib1.media.zoe.HtcZoeExtractor;

public class ZoeUtil {

    public static boolean isZoe(String path) {
        boolean isZoe = false;
        if (path != null) {
            HtcZoeExtractor zp = new HtcZoeExtractor();
            // A setDataSource failure is only printed, and the query still runs on the extractor.
            try {
                zp.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isZoe = zp.isZoe();
            zp.release();
        }

        return isZoe;
    }

    public static int getCoverIndex(String path) {
        // -1 comes back only for a null path; otherwise the extractor's value is returned as is.
        int coverIndex = -1;
        if (path != null) {
            HtcZoeExtractor zp = new HtcZoeExtractor();
            try {
                zp.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            coverIndex = zp.extractHtcMetadataAsInt("ZCVR");
            zp.release();
        }

        return coverIndex;
    }
}
