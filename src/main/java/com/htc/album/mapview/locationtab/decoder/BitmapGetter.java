/*
 * Common contract for the photo decoders, which turn a DecodePhotoInfo request into a
 * DecodeBitmap.
 */
package com.htc.album.mapview.locationtab.decoder;

import com.htc.album.mapview.locationtab.DecodeBitmap;
import com.htc.album.mapview.locationtab.DecodePhotoInfo;

interface BitmapGetter {
    DecodeBitmap decodeBitmap(DecodePhotoInfo decodePhotoInfo);
}
