// Stand-in for the HTC media library's HtcExifInterface (lib1.media): EXIF with HTC's own tags. Here the
// platform's EXIF reader; the HTC-only marks (DualCam, DualHasFace, DualHasDepth, DualIsProcessed, PanoPlus,
// Macro3D, Bokeh, CameraID, PhotolabExFlag ...) are read from one plain place a standard tool writes: the
// EXIF ImageDescription as NAME=value pairs apart by spaces, e.g.
//     exiftool -ImageDescription='DualCam=1 DualHasDepth=1' photo.jpg
// (the UserComment is taken: the app's 3D photos carry "hTC_3D" there).
package com.htc.lib1.media;

import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HtcExifInterface {
    private final ExifInterface mExif;

    public HtcExifInterface(String path) throws IOException {
        // read from a stream this class holds (on the host, a path's descriptor may be closed under the reader)
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            mExif = new ExifInterface(in);
        }
    }

    public int getAttributeInt(String tag, int defaultValue) {
        String mark = htcMark(tag);
        if (mark == null) return mExif.getAttributeInt(tag, defaultValue);
        try {
            return Integer.parseInt(mark);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getAttribute(String tag) {
        String mark = htcMark(tag);
        return mark != null ? mark : mExif.getAttribute(tag);
    }

    /** The value of NAME=value for this tag in the ImageDescription, or null. */
    private String htcMark(String tag) {
        String marks = mExif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
        if (marks == null) return null;
        for (String pair : marks.trim().split("\\s+")) {
            if (pair.startsWith(tag + "=")) return pair.substring(tag.length() + 1);
        }
        return null;
    }
}
