package com.htc.photoenhancer.utility.exif;

import java.io.IOException;
import java.io.InputStream;

/** Reads a JPEG's EXIF and hands out a tag's raw bytes (used for the maker note). */
public class ExifInterface {
    /** The maker note tag (0x927C) of the EXIF directory. */
    public static final int TAG_MAKER_NOTE = 0x927C;

    private android.media.ExifInterface mExif;

    public void readExif(InputStream in) throws IOException {
        mExif = new android.media.ExifInterface(in);
    }

    /** The raw bytes of the tag, or null when the image has none; ifd is the directory the tag lives in. */
    public byte[] getTagByteValues(int tagId, int ifd) {
        if (mExif == null || tagId != TAG_MAKER_NOTE) return null;
        return mExif.getAttributeBytes(android.media.ExifInterface.TAG_MAKER_NOTE);
    }
}
