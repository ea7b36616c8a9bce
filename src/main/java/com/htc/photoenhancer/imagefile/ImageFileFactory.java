/*
 * Chooses which ImageFile class to build for an image. Every overload ends in the seven-argument
 * method, where Integer.MIN_VALUE means "read the rotation from EXIF" and -1 means "use the cover
 * index". A Uri is first resolved through ImageFile.getImageInfo, and its non-null path and MIME
 * type replace the given ones. A Zoe file becomes a NewZoeImageFile and a panorama-plus Uri a
 * PanoramaPlusImageFile. Anything else, and any image with a temp path, becomes a plain ImageFile.
 */
package com.htc.photoenhancer.imagefile;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.utility.ZoeUtil;

public class ImageFileFactory {

    public static ImageFile createImageFile(final Context context, final Uri uri) {
        return createImageFile(context, uri, null, null, Integer.MIN_VALUE);
    }

    public static ImageFile createImageFile(final Context context, final String filePath) {
        return createImageFile(context, null, filePath, null, Integer.MIN_VALUE);
    }

    public static ImageFile createImageFile(final Context context, final Uri uri, final String filePath, final String mimeType, final int degree) {
        return createImageFile(context, uri, filePath, null, mimeType, degree);
    }

    public static ImageFile createImageFile(final Context context, final Uri uri, final String filePath, final String tempFilePath, final String mimeType, final int degree) {
        return createImageFile(context, uri, filePath, tempFilePath, mimeType, degree, -1);
    }

    public static ImageFile createImageFile(final Context context, final Uri uri, final String filePath, final String tempFilePath, final String mimeType, final int degree, int newzoe_index) {
        // keep both uri and filePath, and leave logic processing for each method.

        String filePath_temp = filePath;
        String mimeType_temp = mimeType;
        if (uri != null) {
            String[] retInfo = ImageFile.getImageInfo(context, uri);
            if (retInfo != null) {
                if (retInfo[0] != null) {
                    filePath_temp = retInfo[0];
                }
                if (retInfo[1] != null) {
                    mimeType_temp = retInfo[1];
                }
            }
        }

        final boolean isNewZoe = ZoeUtil.isZoe(filePath_temp);
        // The subclass constructors take no temp path, so a temp path always selects the plain
        // ImageFile.
        final boolean hasTempPath = !TextUtils.isEmpty(tempFilePath) ? true : false;
        if (isNewZoe && !hasTempPath) {
            // A negative index asks ZoeUtil for the file's cover index.
            if (newzoe_index < 0) {
                newzoe_index = ZoeUtil.getCoverIndex(filePath_temp);
            }
            return new NewZoeImageFile(context, uri, filePath_temp, mimeType_temp, degree, newzoe_index);
        } else if (PEUtils.isPanoramaPlus(context, uri) && !hasTempPath) {
            return new PanoramaPlusImageFile(context, uri, filePath_temp, mimeType_temp, degree);
        } else {
            return new ImageFile(context, uri, filePath_temp, tempFilePath, mimeType_temp, degree);
        }
    }

    /**
     * Builds a BitmapImageFile directly, with no Uri resolution or type checks.
     */
    public static ImageFile createBitmapImageFile(final Context context, final Uri uri) {
        return new BitmapImageFile(context, uri);
    }
}
