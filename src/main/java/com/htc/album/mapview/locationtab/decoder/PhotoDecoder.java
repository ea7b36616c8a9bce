/*
 * ImageLib decoder for ordinary photos, where set-up loads the request's file path and only a
 * return code of 0 counts as success.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.imagelib.ImageLib;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;

public class PhotoDecoder extends ImageLibDecoder {
    private static final String TAG = PhotoDecoder.class.getSimpleName();

    @Override
    boolean decodeSetUp(int handle, DecodePhotoInfo decodePhotoInfo) {
        int ret = ImageLib.sInstance().loadFromFilePath(handle, decodePhotoInfo.getPhotoFilePath());
        return ret == 0;
    }
}
