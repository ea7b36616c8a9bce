/*
 * Reports whether an ImageFile is a PanoramaPlusImageFile; null counts as not.
 */
package com.htc.photoenhancer.imagefile;

public class PanoramaPlusImageFileHelper {
    private ImageFile mImageFile;

    public PanoramaPlusImageFileHelper(ImageFile imageFile) {
        mImageFile = imageFile;
    }

    public boolean identify() {
        return mImageFile instanceof PanoramaPlusImageFile;
    }
}
