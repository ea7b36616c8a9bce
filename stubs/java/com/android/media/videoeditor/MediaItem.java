// Stand-in for the platform video editor (com.android.media.videoeditor): one clip of a project.
package com.android.media.videoeditor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaItem {
    public static final int RENDERING_MODE_BLACK_BORDER = 0;
    public static final int RENDERING_MODE_STRETCH = 1;
    public static final int RENDERING_MODE_CROPPING = 2;
    public static final int END_OF_FILE = -1;

    private final String mUniqueId;
    protected final String mFilename;
    protected Object[] mUserObjects;
    protected int mRenderingMode;
    protected MediaArtistNativeHelper mMANativeHelper;
    protected VideoEditorImpl mVideoEditor;
    private final List<Effect> mEffects = new ArrayList<Effect>();
    protected Transition mEndTransition;
    private int mClipPosition;
    private int mClipLayoutId;
    private int mDuoEffectType;
    private int mDuoEffectSubType;
    private int mDualLensDepthMap;
    private boolean mIsLastItem;

    /**
     * Accepts a null file name, which the library rejects; with an editor that is not a
     * VideoEditorImpl the helper stays null and getProperties makes a fresh one.
     */
    protected MediaItem(VideoEditor editor, String mediaItemId, String filename, int renderingMode, Object... userObjects) {
        mUniqueId = mediaItemId;
        mFilename = filename;
        mRenderingMode = renderingMode;
        mUserObjects = userObjects == null ? new Object[0] : userObjects;
        if (editor instanceof VideoEditorImpl) {
            mVideoEditor = (VideoEditorImpl) editor;
            mMANativeHelper = mVideoEditor.getNativeContext();
        }
    }

    public String getId() {
        return mUniqueId;
    }

    public String getFilename() {
        return mFilename;
    }

    public int getRenderingMode() {
        return mRenderingMode;
    }

    public abstract int getFileType();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getAspectRatio();

    public abstract long getDuration();

    public abstract long getTimelineDuration();

    public abstract Bitmap getThumbnail(int width, int height, long timeMs) throws java.io.IOException;

    /** The file's properties, read by the platform's metadata retriever. */
    public MediaArtistNativeHelper.Properties getProperties(String fileName) throws Exception {
        MediaArtistNativeHelper helper = mMANativeHelper != null ? mMANativeHelper : new MediaArtistNativeHelper(null, null, null);
        return helper.getMediaProperties(fileName);
    }

    public MediaArtistNativeHelper.ClipSettings getClipSettings() {
        MediaArtistNativeHelper.ClipSettings settings = new MediaArtistNativeHelper.ClipSettings();
        initClipSettings(settings);
        settings.clipPath = mFilename;
        settings.clipOriginalPath = mFilename;
        settings.mediaRendering = mRenderingMode;
        settings.clipPosition = mClipPosition;
        settings.clipLayoutId = mClipLayoutId;
        return settings;
    }

    protected void initClipSettings(MediaArtistNativeHelper.ClipSettings settings) {
        settings.fileType = getFileType();
        settings.beginCutTime = 0;
        settings.endCutTime = (int) getDuration();
    }

    /**
     * Appends with no checks, where the library throws for a null effect, an effect made for
     * another item, or one already added.
     */
    public void addEffect(Effect effect) {
        mEffects.add(effect);
    }

    public List<Effect> getAllEffects() {
        return mEffects;
    }

    public Transition getEndTransition() {
        return mEndTransition;
    }

    void setEndTransition(Transition transition) {
        mEndTransition = transition;
    }

    protected void adjustTransitions() {
    }

    protected Bitmap extractFrame(long timeMs, int width, int height) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(mFilename);
            Bitmap frame = r.getFrameAtTime(timeMs * 1000);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    public int getClipPosition() {
        return mClipPosition;
    }

    public void setClipPosition(int clipPosition) {
        mClipPosition = clipPosition;
    }

    public int getClipLayoutId() {
        return mClipLayoutId;
    }

    public void setClipLayoutId(int clipLayoutId) {
        mClipLayoutId = clipLayoutId;
    }

    public int getDuoEffectType() {
        return mDuoEffectType;
    }

    public void setDuoEffectType(int type) {
        mDuoEffectType = type;
    }

    public int getDuoEffectSubType() {
        return mDuoEffectSubType;
    }

    public void setDuoEffectSubType(int subType) {
        mDuoEffectSubType = subType;
    }

    public int getDualLensDepthMap() {
        return mDualLensDepthMap;
    }

    public void setDualLensDepthMap(int depthMap) {
        mDualLensDepthMap = depthMap;
    }

    public boolean isLastItem() {
        return mIsLastItem;
    }

    public void setAsLastItem(boolean last) {
        mIsLastItem = last;
    }
}
