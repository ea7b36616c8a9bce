/*
 * Declares paired start and end hooks for rotating, deleting and renaming an ImageManager.IImage,
 * with a success flag or the new name on the end hooks, plus two hooks that return a thumbnail
 * Bitmap for an image.
 */
package com.htc.album;

import android.graphics.Bitmap;

/*package*/ interface OnMenuCallback
{

    public abstract boolean onMenuRotateStart(int position, ImageManager.IImage image);

    public abstract void onMenuRotateEnd(int position, ImageManager.IImage image, boolean success);

    public abstract boolean onMenuDeleteStart(ImageManager.IImage image);

    public abstract void onMenuDeleteEnd(ImageManager.IImage image, int position, int count, boolean success);

    public abstract void onMenuRenameStart(int position, ImageManager.IImage image);

    public abstract void onMenuRenameEnd(int position, ImageManager.IImage image, String name);

    public abstract Bitmap onMenuDrmThumbnailShow(ImageManager.IImage image);

    public abstract Bitmap onMenuShowThumbnail(ImageManager.IImage image);
}
