/*
 * Pairs a media-manager album collection with a local cover image path that is chosen once, at
 * construction. makeListFrom sorts each collection's cover media into image, Zoe or video by its
 * path and content-resolver queries, then builds one wrapper per collection, all sharing one cache
 * directory. setupCover uses the thumbnail path for cloud items and otherwise the media's data
 * path. For Zoe or video media it tries to produce a JPEG cover named after the collection id, and
 * it falls back to the data path typed IMAGE. The remaining getters delegate to the collection.
 */
package com.htc.imagematch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.htc.imagematch.database.MediaManagerStoreHelper;
import com.htc.imagematch.utils.StaticUtils;
import com.htc.imagematch.utils.Utils;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.visual_search.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an album collection and resolves a cover image path for it,
 * extracting and caching covers of Zoe and video media.
 */
public class AlbumCollectionWrapper {

    public static final String TAG = AlbumCollectionWrapper.class.getSimpleName();
    private Collection mAlbumCollection;
    /**
     * Stays null when the collection has no cover media.
     */
    private String mCoverPath;
    /**
     * Records the kind of cover actually used, which stays IMAGE when a Zoe or video cover could
     * not be produced and stays null when there is no cover media.
     */
    private CoverType mCoverType;
    private int mCoverTargetWidth;

    public enum CoverType {
        IMAGE,
        ZOE,
        VIDEO,
    }

    /**
     * coreType is only a request, since setupCover may fall back to IMAGE. cachePath must end with
     * a separator because file names are appended to it directly.
     */
    public AlbumCollectionWrapper(String cachePath,
            Collection collection,
            CoverType coreType,
            int coverTargetWidth) {
        mAlbumCollection = collection;
        mCoverTargetWidth = coverTargetWidth;
        setupCover(coreType, cachePath);
    }

    /**
     * A non-empty doc id is what setupCover treats as cloud content, covering it with the
     * thumbnail path instead of the data path.
     */
    public boolean isCoverPathCloudContent() {
        MediaObject mediaObject = mAlbumCollection.getCoverMedia();
        return mediaObject != null && !TextUtils.isEmpty(mediaObject.getDocId());
    }

    private void setupCover(CoverType type, String cachePath) {
        MediaObject mediaObject = mAlbumCollection.getCoverMedia();
        if (mediaObject == null) {
            return;
        }

        if (isCoverPathCloudContent()) {
            mCoverPath = mediaObject.getThumbnailPath();
            mCoverType = CoverType.IMAGE;
            return;
        }

        String coverPath = mediaObject.getDataPath();
        mCoverPath = coverPath;
        mCoverType = CoverType.IMAGE;

        // This switch runs only for local media, and an IMAGE request keeps the data path as the
        // cover.
        switch (type) {
            case ZOE:
                coverPath = getZoeCoverPath(cachePath, coverPath);
                if (coverPath != null) {
                    mCoverPath = coverPath;
                    mCoverType = CoverType.ZOE;
                }
                break;

            case VIDEO:
                coverPath = getVideoCoverPath(cachePath, coverPath);
                if (coverPath != null) {
                    mCoverPath = coverPath;
                    mCoverType = CoverType.VIDEO;
                }
                break;
            default:
                break;
        }
    }

    private String getVideoCoverPath(String cachePath, String videoPath) {
        String path = null;
        // The cache file name is cachePath + collection id + ".jpg", for example
        // album.collection.cover/42.jpg for id 42. An existing file is returned as is, without
        // extracting a new thumbnail.
        String cachedCoverPath = cachePath + mAlbumCollection.getId() + ".jpg";
        File file = new File(cachedCoverPath);
        if (file.exists()) { // we already cached it
            path = file.getPath();
            return path;
        }
        // A null bitmap or a failed save returns null, so setupCover keeps the data path as an
        // IMAGE cover.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            boolean success = Utils.saveBitmapToFile(bitmap, file);
            if (success) {
                path = file.getPath();
            }
        }
        return path;
    }

    private String getZoeCoverPath(String cachePath, String zoeV2Path) {
        // A JPEG beside the Zoe file is tried first, so /x/a.mp4 becomes /x/a.jpg. String.replace
        // swaps every ".mp4" in the path, not only the suffix.
        String path = zoeV2Path.replace(".mp4", ".jpg");
        File file = new File(path);
        if (file.exists()) {
            return path;
        }

        // The second choice is the same per-collection cache file name that video covers use.
        path = cachePath + mAlbumCollection.getId() + ".jpg";
        File cachedCoverFile = new File(path);
        if (cachedCoverFile.exists()) {
            return cachedCoverFile.getPath();
        }
        HtcZoeExtractor zoeExtractor = null;
        try {
            zoeExtractor = new HtcZoeExtractor();
            zoeExtractor.setDataSource(zoeV2Path);
            // The ZCVR metadata gives the index of the cover JPEG, and a negative value means no
            // cover index is set.
            int zoeCoverIndex = zoeExtractor.extractHtcMetadataAsInt("ZCVR");
            if (zoeCoverIndex < 0) {
                // no cover index, fall back to the first JPEG if there is any
                IHtcData data = zoeExtractor.extractHtcDataInformation("ZJPG");
                if (data != null) {
                    int counts = data.getCounts();
                    if (counts > 0) {
                        zoeCoverIndex = 0;
                    }
                }
            }

            InputStream isi = null;

            try {
                // Extracts the chosen JPEG and writes it to the cache file, and the finally block
                // closes the stream even when writing throws.
                isi = zoeExtractor.extractHtcDataByIndex("ZJPG", zoeCoverIndex);
                StaticUtils.writeToFile(isi, cachedCoverFile);
                return cachedCoverFile.getPath();
            }
            finally {
                if(isi != null) {
                    try {
                        isi.close();
                    }
                    catch(IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            // Either caught exception leaves no cover, so the method returns null and setupCover
            // keeps the data path as an IMAGE cover.
            e.printStackTrace();
            path = null;
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }

        return path;
    }

    public Collection getAlbumCollection() {
        return mAlbumCollection;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public String getId() {
        return mAlbumCollection.getId();
    }

    public String getName() {
        return mAlbumCollection.getName();
    }

    public int getTotalCount() {
        return mAlbumCollection.getTotalCount();
    }

    public int getSourceType() {
        return mAlbumCollection.getSourceType();
    }

    public static List<AlbumCollectionWrapper> makeListFrom(Context context, List<Collection> set) {
        List<AlbumCollectionWrapper> list = new ArrayList<AlbumCollectionWrapper>();
        // One cover directory inside the app cache is shared by every wrapper, and the trailing
        // slash lets the id-based file name be appended directly.
        String cachePath = context.getCacheDir().getAbsolutePath() + "/album.collection.cover/";
        Resources res = context.getResources();
        // getDimension returns a pixel value for the current display, and the int cast drops the
        // fraction.
        int coverTargetWidth = (int) res.getDimension(R.dimen.vs_gallery_store_img_width);
        for (Collection albumCollection : set) {
            CoverType type;
            MediaObject coverMedia =  albumCollection.getCoverMedia();
            String path = null;
            if(coverMedia != null) {
                path = coverMedia.getDataPath();
            }

            // Without cover media the type is IMAGE, and the wrapper ends with no cover path. The
            // Zoe query runs before the video checks, so a path that is both Zoe and ".mp4" is
            // classed as ZOE.
            if (path == null) {
                type = CoverType.IMAGE;
            } else if (MediaManagerStoreHelper.queryIfZoeV2byPath(
                    context.getContentResolver(), path)) {
                type = CoverType.ZOE;
            } else if (path.toLowerCase().endsWith(".mp4") || MediaManagerStoreHelper
                    .queryIfVideo(context.getContentResolver(), path)) {
                type = CoverType.VIDEO;
            } else {
                type = CoverType.IMAGE;
            }
            AlbumCollectionWrapper wrapper = new AlbumCollectionWrapper(
                    cachePath, albumCollection, type, coverTargetWidth);
            list.add(wrapper);
        }

        return list;
    }
}
