// Stand-in for the platform video editor (com.android.media.videoeditor): a still image clip.
package com.android.media.videoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class MediaImageItem extends MediaItem {
    protected String mFileName;
    protected String mDecodedFilename;
    protected String mScaledFilename;
    protected int mWidth;
    protected int mHeight;
    protected int mAspectRatio;
    protected long mDurationMs;
    protected int mScaledWidth;
    protected int mScaledHeight;
    protected int mGeneratedClipWidth;
    protected int mGeneratedClipHeight;
    protected int mPreviewWidth;
    protected int mPreviewHeight;
    protected int mExportWidth;
    protected int mExportHeight;

    public MediaImageItem(VideoEditor editor, String mediaItemId, String filename, long durationMs, int renderingMode,
            Object... userObjects) throws IOException {
        // Stores only the names and duration, so every size and the aspect ratio stay 0, where the
        // library reads the image's dimensions and makes a scaled copy.
        super(editor, mediaItemId, filename, renderingMode, userObjects);
        mFileName = filename;
        mScaledFilename = filename;
        mDecodedFilename = filename;
        mDurationMs = durationMs;
    }

    /** Images reach the engine decoded, as JPG (file type 5). */
    @Override
    public int getFileType() {
        return 5;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public int getScaledWidth() {
        return mScaledWidth;
    }

    public int getScaledHeight() {
        return mScaledHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getExportWidth() {
        return mExportWidth;
    }

    public int getExportHeight() {
        return mExportHeight;
    }

    @Override
    public int getAspectRatio() {
        return mAspectRatio;
    }

    public String getDecodedImageFileName() {
        return mDecodedFilename;
    }

    public String getOriginalImageFileName() {
        return mFileName;
    }

    public void setDuration(long durationMs) {
        mDurationMs = durationMs;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getTimelineDuration() {
        return mDurationMs;
    }

    public MediaArtistNativeHelper.ClipSettings getImageClipProperties() {
        MediaArtistNativeHelper.ClipSettings settings = getClipSettings();
        settings.clipDecodedPath = mDecodedFilename;
        settings.previewWidth = mPreviewWidth;
        settings.previewHeight = mPreviewHeight;
        settings.exportWidth = mExportWidth;
        settings.exportHeight = mExportHeight;
        return settings;
    }

    /** The clip settings of a Ken Burns pan and zoom over this image (no native engine here takes the pan). */
    protected MediaArtistNativeHelper.ClipSettings generateKenburnsClip(EffectKenBurns effectKB) {
        return getClipSettings();
    }

    @Override
    public Bitmap getThumbnail(int width, int height, long timeMs) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(mScaledFilename);
        if (b == null) {
            throw new IOException("Cannot decode " + mScaledFilename);
        }
        return Bitmap.createScaledBitmap(b, width, height, true);
    }
}
