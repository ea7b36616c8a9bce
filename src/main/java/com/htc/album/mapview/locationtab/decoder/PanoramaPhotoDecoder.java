/*
 * Decodes panorama photos by asking the panorama library's DataRetriever for a thumbnail at the
 * requested size, without going through ImageLib.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.mapview.locationtab.DecodeBitmap;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;
import com.htc.lib1.panoviewer.DataRetriever;

class PanoramaPhotoDecoder implements BitmapGetter {
    @Override
    public DecodeBitmap decodeBitmap(DecodePhotoInfo decodePhotoInfo) {
        DataRetriever dataRetriever = new DataRetriever();
        dataRetriever.setDataSource(decodePhotoInfo.getPhotoFilePath());
        DecodeBitmap bitmapFromLib = null;
        try {
            // An IllegalArgumentException leaves the result null, and Release still runs
            // afterwards on both that path and the success path.
            bitmapFromLib = DecodeBitmap.create(dataRetriever.decodeThumbnail(decodePhotoInfo.getDesiredWidth(),
                    decodePhotoInfo.getDesiredHeight(),16,2,false, null), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        dataRetriever.Release();
        return bitmapFromLib;
    }
}
