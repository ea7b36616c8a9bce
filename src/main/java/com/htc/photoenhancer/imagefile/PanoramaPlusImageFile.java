/*
 * Decodes a panorama-plus image by asking PEUtils for its center region at the requested size from
 * the Uri, instead of decoding the file. loadInternal copies that bitmap into the buffer, and load
 * still applies the base rotation swap and callback.
 */
package com.htc.photoenhancer.imagefile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.photoenhancer.ImageBufferController.ImageBuffer;
import com.htc.photoenhancer.PEUtils;

public class PanoramaPlusImageFile extends ImageFile {

    public PanoramaPlusImageFile(final Context context, final Uri uri, final String filePath, final String mimeType, final int degree) {
        super(context, uri, filePath, mimeType, degree);
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return PEUtils.getPanoramaCenterBitmap(getContext(), getUri(), width, height);
    }

    @Override
    protected boolean loadInternal(final int newWidth, final int newHeight, ImageBuffer buffer) {
        Bitmap bmp = createBitmap(newWidth, newHeight);
        if (bmp == null) {
            return false;
        }
        buffer.copyToInputBuffer(bmp);
        return true;
    }
}
