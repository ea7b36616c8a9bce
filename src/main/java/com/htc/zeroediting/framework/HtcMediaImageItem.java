/*
 * Builds an image clip for the video editor: the constructor settles the image's pixel size, from
 * the feed item when it carries one and otherwise by decoding only the file's bounds, and then
 * derives two sizes from it. The scaled size, which is also the preview size, fits the image into
 * the editor's view size or into the largest supported resolution for its aspect ratio. The export
 * size fits it into a fixed 1280x720 box, swapped for portrait images. getProperties and
 * getOrientation prefer values held in the first user object. getImageClipProperties copies the
 * stored names and sizes into native clip settings, or delegates to a Ken Burns effect when one is
 * attached.
 */
package com.htc.zeroediting.framework;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.android.media.videoeditor.Effect;
import com.android.media.videoeditor.EffectKenBurns;
import com.android.media.videoeditor.MediaArtistNativeHelper;
import com.android.media.videoeditor.MediaImageItem;
import com.android.media.videoeditor.MediaProperties;
import com.android.media.videoeditor.VideoEditor;
import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.util.MediaItemUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtcMediaImageItem extends MediaImageItem {
    protected static final Logger LOG = Logger.getLogger(HtcMediaImageItem.class.getName());
    public static final String RETRIEVE_META_DATA_FROM_DATABASE_TYPE = "image/x-ms-bmp";

    /**
     * Taken from the HtcVideoEditorImpl in the constructor and used for the project path, the
     * aspect ratio, the rendering-mode mapping and property queries.
     */
    private HtcMAHelperInterface mHtcMAHelper;

    /**
     * Constructor
     * 
     * @param editor The video editor reference
     * @param mediaItemId The mediaItem id
     * @param filename The image file name
     * @param durationMs The duration of the image in the storyboard timeline
     * @param renderingMode The rendering mode
     * @param feedItem The feed item providing a cached size, orientation and
     *            MIME type, or null to read the size from the file.
     *
     * @throws IOException if the image width or height is invalid
     */
    public HtcMediaImageItem(VideoEditor editor, String mediaItemId, String filename, long durationMs, int renderingMode,
                LocalImageVideoAssetsLoader.FeedItem feedItem) throws IOException {
        super(editor, mediaItemId, filename, durationMs, renderingMode, feedItem);
        // Start time for the creation-cost log written at the end of the constructor.
        long previousTime = System.currentTimeMillis();

        /* Set caller variables */
        mVideoEditor = (HtcVideoEditorImpl) editor;
        // The cast here and the one on the line above require editor to be an HtcVideoEditorImpl;
        // any other editor ends construction with a ClassCastException.
        mHtcMAHelper = ((HtcVideoEditorImpl)editor).getHtcMAHelperContent();

        /* Determine width and height, using the cached size when available */
        Point size;
        // A missing feed item is treated like one with no cached size: the (0,0) size sends the
        // code to the file decode below.
        if(feedItem != null)
        {
            size = feedItem.getSize();
        }
        else
        {
            size = new Point(0,0);
        }

        if(size.x > 0 && size.y > 0 )
        {
            mWidth = size.x;
            mHeight = size.y;
        }
        else
        {
            final BitmapFactory.Options dbo = new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read and no pixel memory is allocated; on
            // a decode failure BitmapFactory sets outWidth and outHeight to -1, which later leads
            // to the IOException.
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, dbo);
            mWidth = dbo.outWidth;
            mHeight = dbo.outHeight;
            if(feedItem != null)
            {
                // Writes the decoded size back so that later readers of this feed item can skip
                // the decode.
                feedItem.setSize(new Point(mWidth,mHeight));
            }
        }

        mFileName = filename;
        mDurationMs = durationMs;
        /* Set decoded, scaled and preview file name only if image
         * check mWidth and mHeight against invalid values in order to
         * throw the right exception before the calculations below */
        mDecodedFilename = String.format(mHtcMAHelper.getProjectPath()
                + "/decoded" + getId() + ".rgb");
        // Any non-positive side, including the -1 from a failed decode, skips all sizing and ends
        // in the IOException of the else branch.
        if ((mWidth > 0) && (mHeight > 0)) {
            /* Determine aspectRatio */
            try {
                // Any IllegalArgumentException from getAspectRatio is replaced by one with a fixed
                // message, so the original message is lost.
                mAspectRatio = mHtcMAHelper.getAspectRatio(mWidth, mHeight);
            } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("Null width and height");
            }

            mGeneratedClipHeight = 0;
            mGeneratedClipWidth = 0;

            final Pair<Integer, Integer>[] resolutions = MediaProperties
                    .getSupportedResolutions(mAspectRatio);
            // The last entry of the supported resolutions for this aspect ratio is taken as the
            // upper bound.
            final Pair<Integer,Integer> maxResolution = resolutions[resolutions.length - 1];
            Point resolutionCustom = ((HtcVideoEditorImpl)editor).getViewSize();
            Point resolutionFinal = new Point();
            if (resolutionCustom != null){
                // The view size is used only when both of its sides are positive and strictly
                // below the bound; with a 1280x720 bound, a 960x540 view is kept, while 1280x540
                // or a null view falls back to 1280x720.
                if (resolutionCustom.x > 0 && resolutionCustom.x < maxResolution.first.intValue() &&
                    resolutionCustom.y > 0 && resolutionCustom.y < maxResolution.second.intValue()) {
                    resolutionFinal.x = resolutionCustom.x;
                    resolutionFinal.y = resolutionCustom.y;
                }
                else {
                    resolutionFinal.x = maxResolution.first.intValue();
                    resolutionFinal.y = maxResolution.second.intValue();
                }
            }
            else {
                resolutionFinal.x = maxResolution.first.intValue();
                resolutionFinal.y = maxResolution.second.intValue();
            }

            int maxHeight,maxWidth;
            // The bound is treated as landscape and its sides are swapped for a portrait image; a
            // 3000x4000 image against 1280x720 gets maxWidth 720 and maxHeight 1280.
            if (mWidth < mHeight) {
                maxHeight = resolutionFinal.x;
                maxWidth = resolutionFinal.y;
            } else {
                maxHeight = resolutionFinal.y;
                maxWidth = resolutionFinal.x;
            }

            // Only an image that exceeds the bound on either side is scaled and gets its own
            // scaled file name in the project folder.
            if ((mWidth > maxWidth) || (mHeight > maxHeight)) {
                final Pair<Integer,Integer> scaledSize = calculateScaleImageWidthHeight(
                        filename, mWidth, mHeight, maxWidth, maxHeight);
                if(scaledSize.first>1 && scaledSize.second>1)
                {
                    // Shifting right and then left clears the lowest bit, rounding each side down
                    // to even, so 961x721 becomes 960x720; the rounding is skipped unless both
                    // sides exceed 1, so no side can become 0.
                    mScaledWidth = (scaledSize.first>>1)<<1;
                    mScaledHeight = (scaledSize.second>>1)<<1;
                }
                else
                {
                    mScaledWidth = scaledSize.first;
                    mScaledHeight = scaledSize.second;
                }
                mScaledFilename = String.format(mHtcMAHelper.getProjectPath() + "/scaled"
                        + getId() + ".JPG");
            } else {
                // A fitting image keeps the original file as its scaled file, with its sides only
                // rounded to even.
                mScaledFilename = filename;
                if(mWidth>1 && mHeight>1)
                {
                    mScaledWidth = (mWidth>>1)<<1;
                    mScaledHeight = (mHeight>>1)<<1;
                }
                else
                {
                    mScaledWidth = mWidth;
                    mScaledHeight = mHeight;
                }
            }

            // The preview uses exactly the scaled size.
            mPreviewWidth = mScaledWidth;
            mPreviewHeight = mScaledHeight;
        } else {
            Log.d(MediaImageItem.class.getSimpleName(), "[MTest07] mWidth = " + mWidth + ", mHeight = " + mHeight);
            throw new IOException("Illegal width or height");
        }

        // The export size ignores the view size and uses a fixed 1280x720 box, turned to 720x1280
        // for portrait images, with the same fit and even-rounding steps as above; a 4000x3000
        // image exports at 960x720.
        int fixMaxHeight, fixMaxWidth;
        if (mWidth < mHeight) {
            fixMaxWidth = 720;
            fixMaxHeight = 1280;
        } else {
            fixMaxWidth = 1280;
            fixMaxHeight = 720;
        }
        if ((mWidth > fixMaxWidth) || (mHeight > fixMaxHeight)) {
            final Pair<Integer,Integer> scaledSize = calculateScaleImageWidthHeight(
                    filename, mWidth, mHeight, fixMaxWidth, fixMaxHeight);
            if(scaledSize.first>1 && scaledSize.second>1)
            {
                mExportWidth = (scaledSize.first>>1)<<1;
                mExportHeight = (scaledSize.second>>1)<<1;
            }
            else
            {
                mExportWidth = scaledSize.first;
                mExportHeight = scaledSize.second;
            }
        } else {
            if(mWidth>1 && mHeight>1)
            {
                mExportWidth = (mWidth>>1)<<1;
                mExportHeight = (mHeight>>1)<<1;
            }
            else
            {
                mExportWidth = mWidth;
                mExportHeight = mHeight;
            }
        }

        LOG.log(Level.INFO, "Spend " + (System.currentTimeMillis() - previousTime)
                + " ms to create HtcMediaImageItem: " + filename);
    }

    /**
     * Fits nativeWidth x nativeHeight inside width x height while keeping the aspect ratio. When
     * the image already fits on both sides, it returns the box itself rather than the native size,
     * so the constructor calls it only for images that exceed the box.
     */
    protected Pair<Integer, Integer> calculateScaleImageWidthHeight(String filename, int nativeWidth, int nativeHeight, int width, int height)
            throws IOException {
        if (Log.isLoggable("MediaImageItem", Log.DEBUG)) {
            Log.d("MediaImageItem",
                    "generateThumbnail: Input: " + nativeWidth + "x" + nativeHeight + ", resize to: " +
                    width + "x" + height);
        }

        float bitmapWidthF,bitmapHeightF;
        int bitmapWidth,bitmapHeight;
        if(nativeWidth <= width && nativeHeight <= height)
        {
            bitmapWidthF = width;
            bitmapHeightF = height;
        }
        else
        {
            // deltaW and deltaH are the shrink factors per side, and the larger one decides; for
            // 4000x3000 into 1280x720, deltaW is 3.125 and deltaH is about 4.17, so height becomes
            // 720 and width 4000/4.17 = 960.
            float deltaW = (float)nativeWidth / width;
            float deltaH = (float)nativeHeight / height;
            if (deltaW > deltaH) {
                bitmapWidthF = (float)width;
                // The dependent side is rounded up while it lies below the box side and down
                // otherwise; 4000x2000 into 1280x720 gives 1280x640.
                if((float)nativeHeight / deltaW < (float)height)
                {
                    bitmapHeightF = (float)Math.ceil((float)nativeHeight / deltaW);
                }
                else
                {
                    bitmapHeightF = (float)Math.floor((float)nativeHeight / deltaW);
                }
            } else {
                if(nativeWidth / deltaH > width)
                {
                    bitmapWidthF = (float)Math.floor((float)nativeWidth / deltaH);
                }
                else
                {
                    bitmapWidthF = (float)Math.ceil((float)nativeWidth / deltaH);
                }
                bitmapHeightF = (float)height;
            }
        }
        // The float sides already hold whole numbers from ceil, floor or the int box, so the cast
        // loses nothing.
        bitmapWidth = (int)bitmapWidthF;
        bitmapHeight = (int)bitmapHeightF;

        Pair<Integer, Integer> pr = new Pair<Integer, Integer>(bitmapWidth, bitmapHeight);
        return pr;
    }

    /**
     * Returns the first user object when it is a FeedItem, and null otherwise, including when the
     * user-object array is empty.
     */
    private LocalImageVideoAssetsLoader.FeedItem getFeedItem() {
        if (mUserObjects.length >= 1 && mUserObjects[0] instanceof LocalImageVideoAssetsLoader.FeedItem) {
            return ((LocalImageVideoAssetsLoader.FeedItem) mUserObjects[0]);
        }

        return null;
    }

    /**
     *
     * @inheritDoc
     */
    @Override
    public MediaArtistNativeHelper.Properties getProperties(String fileName) throws Exception {

        MediaArtistNativeHelper.Properties prop = null;

        // Use cached properties when they were passed as user object
        if(mUserObjects.length >= 1 && mUserObjects[0] instanceof MediaArtistNativeHelper.Properties) {
            prop = (MediaArtistNativeHelper.Properties) mUserObjects[0];
        }
        else {
            try {
                // A feed item with a cached size yields properties built from that size and its
                // MIME type without reading the file; otherwise the helper reads the file, given
                // the feed item's MIME type or null.
                if(getFeedItem() != null) {
                    LocalImageVideoAssetsLoader.FeedItem item = getFeedItem();
                    if(item.getSize().x > 0 && item.getSize().y > 0) {
                        prop = new MediaArtistNativeHelper.Properties();

                        prop.width = item.getSize().x;
                        prop.height = item.getSize().y;

                        MediaItemUtils.queryImageFileType(item.getMimeType(), prop);
                    }
                    else {
                        prop = mHtcMAHelper.getMediaProperties(fileName, item.getMimeType());
                    }
                    LOG.log(Level.INFO,"Property width = " + prop.width + " height = " + prop.height);
                }
                else {
                    prop = mHtcMAHelper.getMediaProperties(fileName,null);
                }
            } catch (Exception e) {
                // Failures are logged and rethrown unchanged.
                LOG.log(Level.INFO, null, e);
                throw e;
            }
        }

        return prop;
    }

    /**
     * Orientation comes only from a feed item; without one, the image reports 0.
     */
    public int getOrientation() {
        LocalImageVideoAssetsLoader.FeedItem item = getFeedItem();
        if (item != null) {
            return item.getOrientation();
        }
        return 0;
    }

    /**
     * return the image clip properties.
     *
     * @return image clip properties
     */
    @Override
    public MediaArtistNativeHelper.ClipSettings getImageClipProperties() {
        MediaArtistNativeHelper.ClipSettings clipSettings = new MediaArtistNativeHelper.ClipSettings();

        /*
         * Check whether Ken Burns effect is enabled
         */
        EffectKenBurns effectKB = null;
        boolean effectKBPresent = false;
        // Only the first Ken Burns effect found is used, and when one is present, every setting is
        // left to generateKenburnsClip.
        for (Effect effect : getAllEffects()) {
            if (effect instanceof EffectKenBurns) {
                effectKB = (EffectKenBurns)effect;
                effectKBPresent = true;
                break;
            }
        }

        if (effectKBPresent) { /* kenburns is enabled, so generate the clip from the effect */
            clipSettings = generateKenburnsClip(effectKB);
        } else { /* Ken burns is disabled */

            initClipSettings(clipSettings);

            /* Populate the ClipSetings object with the properties of the item */
            clipSettings.clipPath = getDecodedImageFileName();
            clipSettings.clipOriginalPath = getOriginalImageFileName();
            clipSettings.clipPosition = getClipPosition();
            clipSettings.clipLayoutId = getClipLayoutId();
            clipSettings.fileType = 5;
            clipSettings.beginCutTime = 0;
            clipSettings.endCutTime = (int)getTimelineDuration();
            clipSettings.mediaRendering =
                    mHtcMAHelper.getMediaItemRenderingMode(getRenderingMode());
            // rgb and preview sizes are the scaled size from the constructor, while export sizes
            // come from the separate export box.
            clipSettings.rgbWidth = getScaledWidth();
            clipSettings.rgbHeight = getScaledHeight();
            clipSettings.previewWidth = getPreviewWidth();
            clipSettings.previewHeight = getPreviewHeight();
            clipSettings.exportWidth = getExportWidth();
            clipSettings.exportHeight = getExportHeight();
        }
        return clipSettings;
    }

    /**
     * @param durationMs the duration to set
     */
    @Override
    public void setDuration(long durationMs) {
        if (durationMs != mDurationMs) {
            mDurationMs = durationMs;
        }
    }
}
