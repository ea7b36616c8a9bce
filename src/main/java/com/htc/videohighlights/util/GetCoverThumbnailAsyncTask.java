/*
 * Builds a cover bitmap for the current highlight collection on a background thread, but only when
 * no project folder exists yet for that collection. The folder is found by SHA-512 hashing the
 * collection ID under the projects root directory. The target size comes from the Bundle or from
 * the display, and the image is then decoded in one of three ways: a video frame, the panorama
 * reader, or a sized image load. After decoding, the bitmap is rotated and cached. A static map of
 * soft references, keyed by data path, lets every task instance reuse decoded covers.
 * doInBackground records mPath, and onPostExecute passes that path to the fragment together with
 * the bitmap.
 */
package com.htc.videohighlights.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.VideoHighlightFragment;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetCoverThumbnailAsyncTask extends AsyncTask<Bundle, Integer, Bitmap> {
    
    protected final static Logger LOG = Logger.getLogger(GetCoverThumbnailAsyncTask.class.getName());
    /**
     * Shared by every instance and wrapped for synchronized access. Values are SoftReferences, so
     * the garbage collector may clear a cached bitmap and force a later decode.
     */
    protected final static Map mCacheMap = Collections.synchronizedMap(new HashMap());

    protected Context mContext;
    protected VideoHighlightFragment mFragment = null;
    /**
     * Set in doInBackground and read in onPostExecute, so it names the file the delivered bitmap
     * came from.
     */
    protected String mPath = null;

    public GetCoverThumbnailAsyncTask(Context context, VideoHighlightFragment fragment){
        mContext = context;
        mFragment = fragment;
    }

    protected Bitmap doInBackground(Bundle... params) {
        File projectDir = null;
        Bitmap cover = null;

        try {

            // Any exception here, including from hashing or the projects directory lookup, is
            // caught below and leaves projectDir null, which makes the task go on to load a cover.
            String collectionId = FragmentInput.getCurrent().getCollectionID();

            if(collectionId != null) {
                String projectSha = FileUtils.hashStringBySHA512(collectionId, null);
                if(projectSha != null) {
                    File projectsDir = FileUtils.getProjectsRootDir(mContext);
                    projectDir = new File(projectsDir, projectSha);
                } 
                else {
                    // Unable to calculate project folder.
                    // It will be rebuild, that is to say default cover 
                    // will be loaded.
                }
            }
            else {
                LOG.log(Level.WARNING, "collectioId was null");
            }
        }
        catch(Exception e) {
            LOG.log(Level.WARNING, null, e);
        }

        //No need to load cover if there's already a project
        if(projectDir != null && projectDir.exists()) {
            LOG.log(Level.INFO, "Project exists. Not loading default cover");
        }
        else {

            int width = 0, height = 0;
            // With no Bundle, width and height stay 0 and are passed on unchanged to the decoders
            // below.
            if (params.length >= 1 && params[0] != null) {
                width = params[0].getInt("cover_bitmap_width");
                height = params[0].getInt("cover_bitmap_height");
                // If either dimension is non-positive, both are replaced by the display size; for
                // example, 0 x 720 becomes the full display width and height.
                if (width <= 0 || height <= 0) {
                    Point outSize = new Point();
                    if (mContext == null) {
                        // cover is still null here, so the task ends with no result, and
                        // onPostExecute makes no update.
                        return cover;
                    }
                    ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(outSize);
                    width = outSize.x;
                    height = outSize.y;
                }
            }
            else {
                LOG.log(Level.WARNING, "No cover image size information: " + Arrays.toString(params));
            }

            VideoHighlightCoverImage coverImage = (VideoHighlightCoverImage) FragmentInput.getCurrent().getEventValue(5);
            Bitmap bitmap = null;

            if (coverImage != null) {
                mPath = coverImage.getDataPath();

                //Check whether bitmap is cached
                SoftReference tmpBitmap = (SoftReference) mCacheMap.get(coverImage.getDataPath());
                // A cache hit with a live referent skips decoding and rotation altogether. Cached
                // bitmaps were rotated before being stored.
                if(tmpBitmap != null) {
                    bitmap = (Bitmap) tmpBitmap.get(); //Returns null when GC'ed
                }

                if(bitmap == null) {
                    try {
                        // The MIME check comes first, so a video MIME type wins over the HTC type
                        // flag and the media type. Locale.ENGLISH keeps lowercasing free of
                        // locale-specific case rules.
                        if(coverImage.getMimeType().toLowerCase(Locale.ENGLISH).contains("video")) {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(coverImage.getDataPath());
                                bitmap = mmr.getFrameAtTime();
                            } catch(Exception e) {
                                LOG.log(Level.SEVERE, "Unknown media type: " + e.getMessage());
                                bitmap = null;
                            }
                            // Runs on both success and failure, because exceptions from
                            // setDataSource and getFrameAtTime are caught above.
                            mmr.release();
                            if(bitmap == null) {
                                final String msg = "Thumbnail extraction from " + coverImage.getDataPath() + " failed";
                                LOG.log(Level.SEVERE, msg);
                            }

                        } else if(((coverImage.getHtcType() & 8) != 0)){
                            com.htc.videohighlight.studio.panoplus.VHDataRetriever panoramaReader = new com.htc.videohighlight.studio.panoplus.VHDataRetriever();
                            try {
                            panoramaReader.setDataSource(coverImage.getDataPath());
                            // Uses 16 when the aggregator's default bitmap config is RGB_565 or
                            // ARGB_4444, and 32 otherwise.
                            int rccFormat = 32;
                            if (MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.RGB_565
                                    || MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.ARGB_4444) {
                                rccFormat = 16;
                            }
                            final long t1 = System.currentTimeMillis();
                            bitmap = panoramaReader.decodeThumbnail(width, height,
                                    rccFormat, 2, false, null);
                            if (bitmap != null) {
                                LOG.log(Level.INFO, String.format("PANORAMA, decodeThumbSize: %d x %d",bitmap.getWidth(), bitmap.getHeight()));
                            }
                            final long delta1 = System.currentTimeMillis() - t1;
                            LOG.log(Level.INFO, String.format("PANORAMA, delta t1 decodeThumb: %d", delta1));
                            } finally {
                                // The finally block frees the reader even when decoding throws;
                                // that exception then reaches the Throwable catch below.
                                panoramaReader.Release();
                            }

                        }else if(coverImage.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            String slowMotionVideoPath = coverImage.getDataPath();
                            Point oriSize = MediaAggregatorUtils.getImageSize(new File(slowMotionVideoPath));
                            PointF srcSize = new PointF(oriSize.x, oriSize.y);

                            PointF destSize = new PointF((float)width, (float)height);
                            // The load size is taken from the crop rectangle as left plus right by
                            // top plus bottom. For a crop of (10, 0, 90, 100), that gives round(20
                            // + 80) = 100 and round(0 + 100) = 100. The variable named right holds
                            // the vertical value.
                            RectF cropRectF = MediaAggregatorUtils.getCropRectangle(srcSize, destSize, true);		
                            int left = Math.round((cropRectF.left * 2f + (cropRectF.right - cropRectF.left)));
                            int right = Math.round(cropRectF.top * 2f + (cropRectF.bottom - cropRectF.top));
                            oriSize = new Point(left, right);
                            bitmap = MediaAggregatorUtils.loadFileImage(oriSize, new File(coverImage.getDataPath()));


                        } else {
                            final String msg = "Unknown media type: "+ coverImage;
                            LOG.log(Level.SEVERE, msg);
                        }

                        // Rotation is applied before caching, so later cache hits are already
                        // upright.
                        if(bitmap != null && (coverImage.getDegreeRotated() != 0)) {
                            bitmap = MediaAggregatorUtils.rotateImage(bitmap, coverImage.getDegreeRotated());
                        }

                        // Also stores a reference when bitmap is null; such an entry reads back as
                        // null, so the next request decodes again.
                        mCacheMap.put(coverImage.getDataPath(), new SoftReference<Bitmap>(bitmap));
                    }
                    catch(Throwable t) {
                        // Catching Throwable also covers errors such as OutOfMemoryError. Whatever
                        // bitmap held when the failure happened, for example an unrotated bitmap
                        // if rotateImage threw, is still returned below but is not cached.
                        LOG.log(Level.WARNING, null, t);
                    }
                }
                cover = bitmap;
            }
            else{
                cover = null;
                LOG.log(Level.SEVERE, "coverImage's data path was null");
            }
        }
        return cover;
    }

    protected void onPostExecute(Bitmap result){
        // The fragment is updated only when both the fragment reference and the bitmap are
        // non-null; a null result produces no call.
        if(mFragment != null){
            if(result != null){
                mFragment.updateCoverWithPath(result, mPath);
            }
        }
    }
}
