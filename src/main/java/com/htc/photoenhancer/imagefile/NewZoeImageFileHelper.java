/*
 * Wraps any ImageFile and answers Zoe questions only when it is a NewZoeImageFile, returning false
 * otherwise, so callers need no cast or type check.
 */
package com.htc.photoenhancer.imagefile;

public class NewZoeImageFileHelper {
    private NewZoeImageFile mImageFile;

    public NewZoeImageFileHelper(ImageFile imageFile) {
        mImageFile = null;
        if (imageFile != null) {
            if (imageFile instanceof NewZoeImageFile) {
                mImageFile = (NewZoeImageFile) imageFile;
            }
        }
    }

    public boolean identify() {
        return mImageFile == null ? false : true;
    }

    public boolean isTrimmedZoe() {
        if (mImageFile != null && identify()) {
            return mImageFile.isTrimmedNewZoe();
        }
        return false;
    }
}
