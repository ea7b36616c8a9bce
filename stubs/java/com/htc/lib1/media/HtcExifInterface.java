// Stand-in for the HTC media library's HtcExifInterface (lib1.media): EXIF with HTC's own tags; here the platform's EXIF
// reader, so HTC-only tags (DualCam, PanoPlus ...) read as absent.
package com.htc.lib1.media;

import android.media.ExifInterface;

import java.io.IOException;

public class HtcExifInterface {
    private final ExifInterface mExif;

    public HtcExifInterface(String path) throws IOException {
        mExif = new ExifInterface(path);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }

    public String getAttribute(String tag) {
        return mExif.getAttribute(tag);
    }
}
