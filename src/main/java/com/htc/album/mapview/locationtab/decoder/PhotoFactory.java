/*
 * Picks a decoder for each request. File-based requests go to the Zoe cover, panorama or plain
 * photo decoder according to flags on DecodePhotoInfo. Stream requests go to the single
 * InputStreamDecoder. Each decoder is created once per factory and reused for every call.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.mapview.locationtab.DecodeBitmap;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.album.mapview.util.Logger;

import java.io.InputStream;

public class PhotoFactory {
    private static final String TAG = PhotoFactory.class.getSimpleName();

    private BitmapGetter mPhotoDecoder = new PhotoDecoder();
    private BitmapGetter mZoeCoverDecoder = new ZoeCoverDecoder();
    private BitmapGetter mPanoramaPhotoDecoder = new PanoramaPhotoDecoder();

    /**
     * Kept as its concrete type because setInputStream is not part of BitmapGetter. The stream
     * stays in this one shared instance between setInputStream and decodeBitmap.
     */
    private InputStreamDecoder mInputStreamDecoder = new InputStreamDecoder();

    public DecodeBitmap decodeBitmap(DecodePhotoInfo decodePhotoInfo) {
        DecodeBitmap bitmap;
        Logger.logD(TAG, "decode photo with width:" + decodePhotoInfo.getDesiredWidth()
                + ", height:" + decodePhotoInfo.getDesiredHeight());

        // The Zoe check comes first, so a request flagged as both Zoe v2 cover and panorama uses
        // the Zoe decoder.
        if (decodePhotoInfo.isZoeV2Cover()) {
            Logger.logD(TAG, "zoe v2 photo");
            bitmap = mZoeCoverDecoder.decodeBitmap(decodePhotoInfo);
        } else if (decodePhotoInfo.isPanoramaPhoto()) {
            Logger.logD(TAG, "panorama photo");
            bitmap = mPanoramaPhotoDecoder.decodeBitmap(decodePhotoInfo);
        } else {
            Logger.logD(TAG, "normal photo");
            bitmap = mPhotoDecoder.decodeBitmap(decodePhotoInfo);
        }

        return bitmap;
    }

    private DecodeBitmap decodeBitmapFromInputStream(InputStream inputStream, DecodePhotoInfo decodePhotoInfo) {
        mInputStreamDecoder.setInputStream(inputStream);
        return mInputStreamDecoder.decodeBitmap(decodePhotoInfo);
    }

    public DecodeBitmap decodeBitmapFrom(DecodePhotoInfo decodePhotoInfo) {
        return decodeBitmap(decodePhotoInfo);
    }

    public DecodeBitmap decodeBitmapFrom(InputStream inputStream, DecodePhotoInfo decodePhotoInfo) {
        return decodeBitmapFromInputStream(inputStream, decodePhotoInfo);
    }

}
