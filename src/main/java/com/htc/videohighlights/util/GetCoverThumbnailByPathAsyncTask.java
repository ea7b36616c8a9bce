/*
 * Loads a cover bitmap for one media file path off the UI thread, then hands it, with the path, to
 * an OnPostExecute callback. doInBackground takes the target size from the first Bundle argument
 * or from the screen, and serves a bitmap from a static soft-reference cache keyed by path when it
 * can. Otherwise it picks a decoder: a frame grab for video MIME types, VHDataRetriever for
 * htc_type bit 8, or a scaled image load. It then applies the stored orientation.
 */
package com.htc.videohighlights.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.videohighlight.studio.panoplus.VHDataRetriever;
import com.htc.videohighlights.fragment.MainPageFragment;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GetCoverThumbnailByPathAsyncTask extends AsyncTask<Bundle, Void, Bitmap> {
    public static final String LOG_TAG = GetCoverThumbnailByPathAsyncTask.class.getSimpleName();
    public static final String KEY_COVER_WIDTH = "cover_bitmap_width";
    public static final String KEY_COVER_HEIGHT = "cover_bitmap_height";

    protected final String mPath;
    protected int mWidth;
    protected int mHeight;
    protected final OnPostExecute mOnPostExecute;
    protected final Context mContext;
    /**
     * Shared by every task and synchronized for use from background threads; the soft references
     * let the collector clear bitmaps, which are then decoded again on the next request.
     */
    private static final Map<String, SoftReference<Bitmap>> mCacheMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private Uri mMediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;

    /**
     * An interface for calling back to the activity when finished
     *
     */
    public interface OnPostExecute {
        /**
         * Runs on the UI thread; image is null when loading failed or no path was given.
         */
        public void execute(Bitmap image, String dataPath);
    }

    public GetCoverThumbnailByPathAsyncTask(Context context, MainPageFragment fragment, String path, Uri defaultProviderUri, OnPostExecute pe) {
        mPath = path;
        mContext = context;
        mOnPostExecute = pe;
        mMediaProviderUri = defaultProviderUri;
    }

    @Override
    protected Bitmap doInBackground(Bundle... params) {
        // With no Bundle the size stays 0 x 0 and is used as is. The screen fallback below covers
        // only a Bundle with a missing or non-positive value, since getInt returns 0 for a missing
        // key.
        if (params.length < 1 || params[0] == null) {
            mWidth = mHeight = 0;
            Log.w(LOG_TAG, "No cover image size information: " + Arrays.toString(params));
        } else {
            mWidth = params[0].getInt(KEY_COVER_WIDTH);
            mHeight = params[0].getInt(KEY_COVER_HEIGHT);
            if (mWidth <= 0 || mHeight <= 0) {
                // fill screen resolution
                Point showSize = new Point();
                // Without a context the screen size cannot be read, so the task ends with null and
                // the callback still receives it.
                if (mContext == null) {
                    return null;
                }

                WindowManager mWinMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = mWinMgr.getDefaultDisplay();
                display.getSize(showSize);
                mWidth = showSize.x;
                mHeight = showSize.y;
            }
        }
        Bitmap image = null;
        if (mPath != null) {

            // The cache is keyed only by path, so a hit returns the bitmap at whatever size it was
            // first loaded for.
            SoftReference<Bitmap> b = mCacheMap.get(mPath);
            if (b != null) {
                image = b.get();
            }

            if (image == null) {
                String mime = null;
                Bundle properties = new Bundle();
                // The htc_type and orientation values read below come from properties and read as
                // 0 when absent.
                Uri uri = FileUtils.getFileContentUri(mContext, mPath, mMediaProviderUri, properties);
                if (uri != null) {
                    ContentResolver contentResolver = mContext.getContentResolver();
                    mime = contentResolver.getType(uri);
                }
                Log.d(LOG_TAG, "Cache miss, load Bitmap from file :" + mPath + ", uri = " + uri);
                try {
                    int htc_type = properties.getInt("htc_type");
                    String cover_path = mPath;
                    // For a file flagged with bit 1, a sibling JPEG is used instead, so clip.mp4
                    // becomes clip.jpg; if that file does not exist, the original path and MIME
                    // type are kept.
                    if ((htc_type & 1) != 0) {
                        File coverFile = new File(mPath.replace(".mp4", ".jpg"));
                        if (coverFile.exists()) {
                            cover_path = coverFile.getAbsolutePath();
                            mime = "image"; // Cover jpg file is a image
                        }
                    }
                    Log.d(LOG_TAG, "mime = " + mime);
                    // The MIME test comes before the bit 8 test, so a flagged file whose type is
                    // video still takes the frame-grab path.
                    if (mime != null && mime.toLowerCase(Locale.ENGLISH).contains("video")) {
                        Bitmap bitmap = null;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(cover_path);
                            bitmap = retriever.getFrameAtTime();
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG,"Unknown media type: ", e);
                        }
                        finally {
                            // release() sits in finally so the retriever is freed even when
                            // setting the source or grabbing the frame throws.
                            try {
                                retriever.release();
                            } catch (java.io.IOException e) {
                                Log.e(LOG_TAG, "cannot release the retriever", e);
                            }
                        }
                        if (bitmap == null) {
                            Log.e(LOG_TAG, "Thumbnail extraction from " + cover_path + " failed");
                        }
                        image = bitmap;
                    } else if ((htc_type & 8) != 0) {
                        // Bits per pixel requested from the decoder: 16 when the default format is
                        // one of the two 16-bit configs, otherwise 32.
                        int expectedImageBPP = 32 ;
                        if ((MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.RGB_565) ||
                            (MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.ARGB_4444)) {
                            expectedImageBPP = 16 ;
                        } else {
                            expectedImageBPP = 32 ;
                        }
                        VHDataRetriever mDR = new VHDataRetriever();
                        try {
                            mDR.setDataSource(cover_path);
                            long startT = System.currentTimeMillis();
                            image = mDR.decodeThumbnail(mWidth, mHeight, expectedImageBPP, 2, false, null);
                            if (image != null) {
                                Log.d(LOG_TAG, String.format("PANORAMA, decodeThumbSize: %d x %d", image.getWidth(), image.getHeight()));
                            }
                            long deltaT1 = System.currentTimeMillis() - startT;
                            Log.d(LOG_TAG, String.format("PANORAMA, delta t1 decodeThumb: %d", deltaT1));
                        } finally {
                            mDR.Release();
                        }
                    } else if (mime != null && mime.toLowerCase(Locale.ENGLISH).contains("image")) {
                        Point imageSize = MediaAggregatorUtils.getImageSize(new File(cover_path));
                        RectF cropRect = MediaAggregatorUtils.getCropRectangle(new PointF(imageSize.x, imageSize.y), new PointF(mWidth, mHeight), true);
                        // Each side is the crop length plus twice its start offset; a crop from
                        // left 10 to right 110 gives a width of 100 + 10 * 2 = 120.
                        Point maxSize = new Point(Math.round((cropRect.right - cropRect.left) + cropRect.left * 2.0f), Math.round(cropRect.bottom - cropRect.top + cropRect.top * 2.0f));
                        image = MediaAggregatorUtils.loadFileImage(maxSize, new File(cover_path));
                    } else {
                        Log.e(LOG_TAG, "Unknown media type: " + cover_path);
                    }
                    if (image != null) {
                        // The orientation is in degrees; 0 or a missing key leaves the bitmap as
                        // decoded.
                        int degree = properties.getInt("orientation", 0x0);
                        if (degree != 0) {
                            image = MediaAggregatorUtils.rotateImage(image, degree);
                        }
                    }
                    // A null result is cached too, but its reference yields null, so the next
                    // request counts as a miss and tries again.
                    mCacheMap.put(mPath, new SoftReference<Bitmap>(image));
                } catch (Throwable ex) {
                    Log.w(LOG_TAG, "Get Cover fail", ex);
                }
            } else {
                Log.d(LOG_TAG, "Cache hit :" + mPath);
            }
        } else {
            Log.e(LOG_TAG, "coverImage's data path was null");
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        Log.d(LOG_TAG, "Cover file = " + mPath + " width = " + mWidth + " height = " + mHeight);
        if (mOnPostExecute != null) {
            mOnPostExecute.execute(result, mPath);
        }
    }
}
