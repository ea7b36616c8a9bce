/*
 * Converts Collection and CoverImage objects into VideoHighlightCollection and
 * VideoHighlightCoverImage by copying their fields across one by one. A single collection comes
 * from the base class's getCollection or from a Parcelable intent extra, and
 * toVideoHighlightCollection converts it, including the file query held in its where-params
 * Bundle. The list method does not query the provider. It returns one fixed test collection.
 */
package com.htc.videohighlight.mediacollection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.mediacollection.MediaCollectionManager;
import com.htc.mediacollection.interfaces.Collection;
import com.htc.mediacollection.interfaces.CoverImage;

import java.util.ArrayList;

/**
 * This class contains some APIs to access MediaCollection provider.
 *
 */
public class VHMediaCollectionManager extends MediaCollectionManager {
    private final Context mContext;

    public VHMediaCollectionManager(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns null when the collection has no cover; otherwise it returns a new cover carrying the
     * data path, both type codes, the ID and the MIME type.
     */
    public static VideoHighlightCoverImage toVideoHighlightCoverImage(Collection collection) {
        VideoHighlightCoverImage VideoHighlightCoverImage;

        CoverImage MediaCollectionCoverImage = collection.getCover();
        if (MediaCollectionCoverImage != null) {
            VideoHighlightCoverImage = new VideoHighlightCoverImage();
            VideoHighlightCoverImage.setDataPath(MediaCollectionCoverImage.getDataPath());
            VideoHighlightCoverImage.setHtcType(MediaCollectionCoverImage.getHtcType());
            VideoHighlightCoverImage.setId(MediaCollectionCoverImage.getId());
            VideoHighlightCoverImage.setMediaType(MediaCollectionCoverImage.getMediaType());
            VideoHighlightCoverImage.setMimeType(MediaCollectionCoverImage.getMimeType());
        } else {
            VideoHighlightCoverImage = null;
        }

        return VideoHighlightCoverImage;
    }

    /**
     * getWhereParams must return a non-null Bundle here. Its key_files_where and key_files_args
     * entries become the new collection's file query.
     */
    private static VideoHighlightCollection toVideoHighlightCollection(Collection MediaCollection, Context context) {

        Bundle bundle = MediaCollection.getWhereParams(context, 17, null);
        CoverImage coverImage = MediaCollection.getCover();
        VideoHighlightCollection VideoHighlightCollection = new VideoHighlightCollection();

        VideoHighlightCollection.setId(MediaCollection.getId());
        VideoHighlightCollection.setDateName(MediaCollection.getDateName());
        VideoHighlightCollection.setName(MediaCollection.getName());
        VideoHighlightCollection.setWhereParams(bundle.getString("key_files_where"), bundle.getStringArray("key_files_args"));

        if (coverImage != null) {
            // The cover ID is cast from long to int, so an ID above Integer.MAX_VALUE loses its
            // high bits.
            VideoHighlightCollection.setCoverId( new int[]{(int)MediaCollection.getCover().getId()} );
            VideoHighlightCollection.setCover(toVideoHighlightCoverImage(MediaCollection));
        }

        VideoHighlightCollection.setCollectionType(MediaCollection.getCollectionType());
        // Each setter takes start, end, then mean, the same order in which these getters are
        // passed.
        VideoHighlightCollection.setLatitudes(MediaCollection.getLatitudeStart(),MediaCollection.getLatitudeEnd(),MediaCollection.getLatitude());
        VideoHighlightCollection.setLongitudes(MediaCollection.getLongitudeStart(),MediaCollection.getLongitudeEnd(),MediaCollection.getLongitude());
        VideoHighlightCollection.setTimes(MediaCollection.getTimeStart(),MediaCollection.getTimeEnd(),MediaCollection.getTime());

        VideoHighlightCollection.setDrmImageCount(MediaCollection.getDrmImageCount());
        VideoHighlightCollection.setDrmVideoCount(MediaCollection.getDrmVideoCount());
        VideoHighlightCollection.setImageCount(MediaCollection.getImageCount());
        VideoHighlightCollection.setNameLocale(MediaCollection.getNameLocale());
        VideoHighlightCollection.setVideoCount(MediaCollection.getVideoCount());

        return VideoHighlightCollection;
    }

    /**
     * Builds a fixed collection whose query, with no arguments, selects video and image rows under
     * the DCIM folder and skips paths with a dot-prefixed component.
     */
    private static VideoHighlightCollection getTestVideoHighlightCollection() {
        VideoHighlightCollection VideoHighlightCollection = new VideoHighlightCollection();
        VideoHighlightCollection.setId("1234567890");
        VideoHighlightCollection.setName("Test Collection");
        VideoHighlightCollection.setWhereParams("_data LIKE '%/storage/emulated/0/DCIM%' AND _data NOT LIKE '%/.%' AND ( mime_type like '%video%'  OR mime_type like '%image%' )", null);

        return VideoHighlightCollection;
    }

    public VideoHighlightCollection getVideoHighlightCollection(int type, String collectionId, String extraWhere, Bundle whereParams) {
        // getCollection must return a non-null Collection, since the converter dereferences it at
        // once.
        return toVideoHighlightCollection(super.getCollection(type, collectionId, extraWhere, whereParams), mContext);
    }

    public static VideoHighlightCollection createFromIntent(Intent intent, String key, Context context) {
        // A missing extra under key yields null rather than a converted collection.
        Collection cl = intent.getParcelableExtra(key);
        return cl != null ? toVideoHighlightCollection(cl, context) : null;
    }

    /**
     * All three parameters are ignored; the list always holds exactly one collection from
     * getTestVideoHighlightCollection.
     */
    public ArrayList<VideoHighlightCollection> getVideoHighlightCollectionList(int collectionType, int subType, Bundle whereParams) {
        ArrayList<VideoHighlightCollection> lst = new ArrayList<VideoHighlightCollection>();
        lst.add(getTestVideoHighlightCollection());
        return lst;
    }
}
