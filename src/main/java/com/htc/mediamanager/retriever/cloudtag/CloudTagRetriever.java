/*
 * Builds cloud-tag collections and the media lists behind them. Tags come from CloudTagUtils, and
 * each tag's media ids are split into local and cloud id lists. Those ids are loaded in batches of
 * 100 through MediaLoader under SQL filters, merged local-first and optionally deduplicated by
 * duplicate hash. The result is then folded into a CloudTagCollection's cover, time, type and
 * count info. A static hidden-album filter is filled on the first local query of a pass, reused
 * for later batches and tags, and cleared after each expand or list pass that loads media.
 */
package com.htc.mediamanager.retriever.cloudtag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils.TAG_TYPE;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils.TagStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudTagRetriever {
    private static final String TAG = "CloudTagRetriever";

    /**
     * Lazily set by getMediaLoader and reset to null by expand_internal and getCollectionList, so
     * each new pass recomputes it from HidedAlbumHelper instead of reusing an older value.
     */
    private static String HIDED_ALBUM_FILTER = null;

    public static Collection getCollection(Context context, String collectionType,
            String tagName, Bundle extras) {
        // When "quick_get_collection" is true, a collection with no counts or cover is returned
        // without querying media; otherwise the full load runs and may yield null.
        boolean bRet = extras != null ? extras.getBoolean("quick_get_collection", false) : false;
        return bRet ? getCollection_quick(context, collectionType, tagName, extras) : getCollection_default(context, collectionType, tagName, extras);
    }

    private static Collection getCollection_quick(Context context, String collectionType,
            String tagName, Bundle extras) {
        // No media is touched here, so the collection only carries its type, name and tagged
        // source type; tagName is passed for both of the last two constructor arguments.
        CloudTagCollection targetC = new CloudTagCollection(collectionType, tagName, tagName);
        targetC.setTaggedType(getCollectionSourceType(context, collectionType, tagName));
        return targetC;
    }

    private static int getCollectionSourceType(Context context,
            String collectionType, String tagName) {
        // Default 4 is kept for user tags and for any unrecognized collectionType; only service
        // tags look up their source type, using tagName as the collection id. Matching here
        // ignores case, unlike expand_internal.
        int nSourceType = 4;
        if(collectionType.equalsIgnoreCase("collection_cloudtag_service")) {
            nSourceType = CloudTagUtils.querySourceTypeByCollectionID(context, tagName);
        } else if(collectionType.equalsIgnoreCase("collection_cloudtag_user")) {
            nSourceType = 4;
        }

        return nSourceType;
    }

    private static Collection getCollection_default(Context context, String collectionType, String tagName, Bundle extras) {
        // Loads with deduplication on, then returns null both when no media is found and when the
        // filled collection still counts zero items.
        ArrayList<MediaObjectEx> moList = expand_internal(context, collectionType, tagName, 1023, extras, true);
        if(moList != null && moList.size() > 0) {
            CloudTagCollection collection = new CloudTagCollection(collectionType, tagName, tagName);
            collection.setTaggedType(getCollectionSourceType(context, collectionType, tagName));
            updateCollectionInfo(collection, moList);
            if(collection.getTotalCount() > 0) {
                return collection;
            }
        }
        return null;
    }

    /**
     * Returns null, never an empty list, when context or collection is null, the type is not a
     * cloud-tag type, the tag is unavailable or nothing matched; otherwise the media are sorted
     * newest first.
     */
    public static ArrayList<MediaObject> expand(Context context, Collection collection, int mediaType, Bundle extras, boolean doDedup) {
        ArrayList<MediaObject> finalList = null;
        if(context != null && collection != null) {
            String tagName = collection.getName();
            String collectionType = collection.getCollectionType();
            ArrayList<MediaObjectEx> moList = expand_internal(context, collectionType, tagName, mediaType, extras, doDedup);
            if(moList != null && moList.size() > 0 ) {
                finalList = new ArrayList<MediaObject>();
                // The Ex objects are added as MediaObject instances, so the sort below uses the
                // base type's time comparator.
                finalList.addAll(moList);
                Collections.sort(finalList, MediaObject.COMPARATOR_BY_TIME_DESC);
            }
        }
        return finalList;
    }

    /**
     * Shared by getCollection_default and expand. Type strings are matched exactly and
     * case-sensitively here; anything else logs a warning and yields null.
     */
    private static ArrayList<MediaObjectEx> expand_internal(Context context, String collectionType,
            String tagName, int mediaType, Bundle extras, boolean doDedup) {
        ArrayList<MediaObjectEx> moList = null;
        if (context == null) {
        } else {
            TAG_TYPE type = null;
            if ("collection_cloudtag_service".equals(collectionType)) {
                type = TAG_TYPE.SERVICE;
            } else if ("collection_cloudtag_user".equals(collectionType)) {
                type = TAG_TYPE.USER;
            } else {
                LOG.W(TAG, "[expand], can't recognize collection type, ignore this operation");
                return null;
            }

            // Default service type 1 sets only the bit loadMediaObject treats as local; no bit in
            // 0x1e is set, so no cloud ids are queried unless extras say otherwise.
            int serviceType = extras != null ? extras.getInt("key_integer_service_type",  1) : 1;
            int cloudTagFilter = extras != null ? extras.getInt("key_integer_cloudtag_filter", 0) : 0;

            // May return null or a tag with no ids; checkTagAvaliable rejects both before any
            // media query.
            TagStruct tag = CloudTagUtils.loadSpecificTag(context, type, tagName, cloudTagFilter);
            if (checkTagAvaliable(tag)) {
                moList = loadMediaObject(context, tag, mediaType, serviceType, doDedup, extras);
                
                // Cleared once loading finishes so the next pass reads the hidden-album settings
                // again; an unavailable tag skips this reset.
                HIDED_ALBUM_FILTER = null;
                if (moList != null && moList.size() > 0) {
                    // do nothing
                } else {
                    // An empty result is turned into null so callers only test one case.
                    moList = null;
                }
            }
        }
        return moList;
    }

    /**
     * Builds one collection per tag that has media, in tag-name order, with deduplication always
     * on. The growing list is pushed to partialListener as it fills. Cancellation before the loop
     * returns null. Cancellation during the loop stops it, and the final check then discards the
     * whole list.
     */
    public static ArrayList<Collection> getCollectionList(Context context,
            int mediaType, Bundle extras,
            IOnCollectionPartialUpdateListener partialListener, ICheckCancelListener cancelListener) {

        ArrayList<Collection> collectionList = null;

        if (context == null) {
            LOG.W(TAG, "[getCollectionList] input context is null");
        } else {
            int serviceType = extras != null ? extras.getInt("key_integer_service_type",  1) : 1;
            int cloudTagFilter = extras != null ? extras.getInt("key_integer_cloudtag_filter", 0) : 0;
            // Threshold for partial updates. With 500, tags counting 300 then 250 reach 550 after
            // the second; since 550 > 500, onUpdate fires and the tally restarts at 0.
            int partialUpdatePerPhotoCount = extras != null ? extras.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500) : 500;

            long startTimeStamp = System.currentTimeMillis();
            ArrayList<TagStruct> tagList = CloudTagUtils.loadAllTag(context, cloudTagFilter, cancelListener);
            LOG.I(TAG, "[getCollectionList], query tag info table: size = "
                    + (tagList != null ? tagList.size() : "0")
                    + ", time cost = " + (System.currentTimeMillis() - startTimeStamp));

            if (tagList != null && tagList.size() > 0) {

                // Checked after the tag query but before any media loading, so a cancel here costs
                // no media queries.
                if(checkCancel(cancelListener)) {
                    return null;
                }

                // Sorted before the loop so every partial update already lists collections in name
                // order.
                Collections.sort(tagList, TagStruct.COMPARATOR_BY_NAME_ASC);
                collectionList = new ArrayList<Collection>();
                ArrayList<MediaObjectEx> moList = null;
                int tempPhotoCount = 0;
                for (TagStruct tag : tagList) {
                    if(!checkTagAvaliable(tag)) {
                        continue;
                    }

                    moList = loadMediaObject(context, tag, mediaType,
                            serviceType, true, extras);

                    if (moList != null && moList.size() > 0) {
                        CloudTagCollection tagCollection = new CloudTagCollection(
                                mappingCollectionTypeString(tag.getType()),
                                tag.getName(), tag.getName());
                        // The collection type string is recomputed from the tag type, so a null
                        // tag type is treated as a service tag.
                        tagCollection.setTaggedType(getCollectionSourceType(context, mappingCollectionTypeString(tag.getType()), tag.getName()));
                        updateCollectionInfo(tagCollection, moList);
                        // Checked after a collection is filled but before it is added, so a cancel
                        // drops the collection just built.
                        if(checkCancel(cancelListener)) {
                            break;
                        }
                        int collectionTotalCount = tagCollection.getTotalCount();
                        if (collectionTotalCount > 0) {
                            tempPhotoCount += collectionTotalCount;
                            collectionList.add(tagCollection);

                            // Strictly greater: with threshold 500, a tally of exactly 500 does
                            // not trigger an update. The same list object is passed each time and
                            // keeps growing afterwards.
                            if (tempPhotoCount > partialUpdatePerPhotoCount) {
                                tempPhotoCount = 0;
                                if (partialListener != null) {
                                    partialListener.onUpdate(collectionList);
                                }
                            }
                        }
                    }
                }
                LOG.I(TAG, "[getCollectionList], total size = "
                        + (tagList != null ? tagList.size() : "0")
                        + ", time cost = "
                        + (System.currentTimeMillis() - startTimeStamp));

                HIDED_ALBUM_FILTER = null;
                // A cancelled pass returns null even if partial updates were already delivered; a
                // pass with no collections also returns null.
                if (collectionList != null && collectionList.size() > 0 && !checkCancel(cancelListener)) {
                    // do nothing
                } else {
                    collectionList = null;
                }
            }
        }

        return collectionList;
    }

    /**
     * Returns null only for an unavailable tag; otherwise it returns a list, possibly empty, with
     * local results ahead of cloud results before deduplication.
     */
    private static ArrayList<MediaObjectEx> loadMediaObject(Context context, TagStruct tag, int mediaType, int serviceType, boolean doDeduplicate, Bundle extras) {
        ArrayList<MediaObjectEx> list = null;
        if (checkTagAvaliable(tag)) {
            ArrayList<String> localMediaId = null;
            ArrayList<String> cloudMediaId = null;
            // Local ids are gathered only for user tags with bit 1 set; cloud ids for any bit in
            // 0x1e. For example, serviceType 3 on a user tag fills both lists, serviceType 3 on a
            // service tag fills only the cloud list, and serviceType 1 on a service tag fills
            // neither, giving an empty result. A side that is not wanted stays null.
            if((serviceType & 1) > 0 && tag.getType() == TAG_TYPE.USER) {
                localMediaId = new ArrayList<String>();
            }
            if((serviceType & 0x1e) > 0) {
                cloudMediaId = new ArrayList<String>();
            }
            CloudTagUtils.queryMediaIdByTag(context, localMediaId, cloudMediaId, tag);

            ArrayList<MediaObjectEx> local_media = new ArrayList<MediaObjectEx>();
            ArrayList<MediaObjectEx> cloud_media = new ArrayList<MediaObjectEx>();
            if(localMediaId != null && localMediaId.size() > 0) {
                doQueryMediaObject(context, localMediaId, true, local_media, mediaType, serviceType, extras);
            }
            if(cloudMediaId != null && cloudMediaId.size() > 0) {
                doQueryMediaObject(context, cloudMediaId, false, cloud_media, mediaType, serviceType, extras);
            }

            list = new ArrayList<MediaObjectEx>();
            list.addAll(local_media);
            list.addAll(cloud_media);

            if(doDeduplicate) {
                // Deduplication replaces the list and regroups it by hash, so the local-then-cloud
                // order is not kept.
                list = doDeDuplicate(list);
            }
        } else {
            LOG.W(TAG, "[loadMediaObject], input tag struct is not avaliable");
        }

        return list;
    }

    /**
     * Appends every loaded object to out_media_list, querying mediaIdList in batches of 100 ids.
     * Custom where clauses from extras apply only to local queries. The title flag is passed to
     * every loader but is used only by the cloud branch of getMediaLoader.
     */
    private static void doQueryMediaObject(Context context, ArrayList<String> mediaIdList, boolean isLocal,
            ArrayList<MediaObjectEx> out_media_list, int mediaType, int serviceType, Bundle extras) {
        if(out_media_list == null) {
            return;
        }
        if (mediaIdList != null && mediaIdList.size() > 0) {
            LOG.V(TAG, "[doQueryMedia], mediaIdList.size() = " + mediaIdList.size());
            String customImgWhere = (extras != null && isLocal) ? extras.getString("key_custom_image_where") : null;
            String customVideoWhere = (extras != null && isLocal) ? extras.getString("key_custom_video_where") : null;
            String customFileWhere = (extras != null && isLocal) ? extras.getString("key_custom_files_where") : null;
            boolean retrieveTitle = extras != null ? extras.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false) : false;
            int stepSize = 100;
            boolean lastLoad = false;
            int totalSize = mediaIdList.size();

            int count = 0;
            do {
                int start = count;
                // The last batch is cut at totalSize. For example, 250 ids run as (0,100),
                // (100,200) and (200,250), and lastLoad is set on the third.
                int end = count + stepSize > totalSize ? totalSize : count + stepSize;
                // subList is a view of mediaIdList, so it is copied into an independent list for
                // the loader.
                ArrayList<String> tempList = new ArrayList<String>(mediaIdList.subList(start, end));
                LOG.V(TAG, "[doQueryMedia], (start, end) = (" + start + ", " + end + ")");
                count = end;
                if(count >= totalSize) {
                    lastLoad = true;
                }

                // Null when no id in the batch is non-empty; such a batch is skipped and the loop
                // moves on.
                MediaLoader loader = getMediaLoader(context, tempList, isLocal, mediaType, serviceType,
                        customImgWhere, customVideoWhere, customFileWhere, retrieveTitle);

                if(loader != null) {
                    try {
                        MediaObjectEx mo;
                        while ((mo = loader.next()) != null) {
                            out_media_list.add(mo);
                        }
                    } finally {
                        // The finally block closes the loader even if next() throws partway
                        // through a batch.
                        if(loader != null) {
                            loader.close();
                        }
                    }
                }

                if(lastLoad) {
                    break;
                }
            }while(true);
        } else {
            LOG.I(TAG, "[doQueryMedia] input mediaIdList was empty");
        }

        LOG.I(TAG, "[doQueryMedia] result size = " + (out_media_list != null ? out_media_list.size() : "0"));
    }

    /**
     * Groups objects by getDupHash1. Output order follows LongSparseArray's ascending key order,
     * not input order. A null input gives an empty list, never null.
     */
    private static ArrayList<MediaObjectEx> doDeDuplicate(
            ArrayList<MediaObjectEx> moList) {
        ArrayList<MediaObjectEx> result = new ArrayList<MediaObjectEx>();
        LOG.D(TAG, "[doDeDuplicate] original size : " + (moList != null ? moList.size() : 0));
        if (moList != null) {
            LongSparseArray<ArrayList<MediaObjectEx>> sameHashMediaObjsMap = new LongSparseArray<ArrayList<MediaObjectEx>>();
            Long hash1;
            for (MediaObjectEx mo : moList) {
                hash1 = mo.getDupHash1();
                ArrayList<MediaObjectEx> sameHashMoList = sameHashMediaObjsMap.get(hash1);
                if (sameHashMoList == null) {
                    sameHashMoList = new ArrayList<MediaObjectEx>();
                }
                sameHashMoList.add(mo);
                // Re-putting an existing key only replaces the mapping with the same list, so a
                // single put covers both new and existing groups.
                sameHashMediaObjsMap.put(hash1, sameHashMoList);
            }

            long hash;
            ArrayList<MediaObjectEx> sameHashMoList;
            for (int i = 0; i < sameHashMediaObjsMap.size(); i++) {
                hash = sameHashMediaObjsMap.keyAt(i);
                sameHashMoList = sameHashMediaObjsMap.get(hash);

                if (hash == 0L) {
                    // add all objects if the hash is uninitialized
                    result.addAll(sameHashMoList);
                } else {
                    // keep the object with the highest service priority plus
                    // every local object sharing this hash
                    if (sameHashMoList != null && sameHashMoList.size() > 0) {
                        Collections.sort(sameHashMoList,
                                PPClientWrapper.sMMServiceTypePriorityComparator);
                        for (int j = 0; j < sameHashMoList.size(); j++) {
                            MediaObjectEx mo = sameHashMoList.get(j);
                            // For example, a group whose sorted order is cloud A, local B, cloud C
                            // keeps A (index 0) and B (service type 1). A first item that is
                            // itself local is added once, since the two conditions are joined by
                            // OR.
                            if (mo != null
                                    && (j == 0 || mo.getServiceType() == 1)) {
                                result.add(mo);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Every object feeds the cover, time range, contained media types, per-media and per-service
     * counts and cover media; callers then test getTotalCount on the result.
     */
    private static void updateCollectionInfo(CloudTagCollection c, ArrayList<MediaObjectEx> moList) {
        if(c != null && moList != null) {
            for(MediaObjectEx mo : moList) {
                c.updateCoverInfo(mo.getMediaType(),
                        mo.getDataPath(), mo.getDateTime(),
                        mo.getMimeType(), mo.getDegreeRotated(),
                        mo.getFileSize(), mo.getId(),
                        mo.getFavorite(), mo.getHtcType());
                c.updateTimeInfo(mo.getDateTime());
                c.updateContainMediaType(mo.getMediaType(), mo.getFavorite(), mo.getHtcType());
                c.addCount(mo.getMediaType(), mo.getServiceType());
                c.updateCoverMedia(new MediaObject(mo));
            }
        }
    }

    /**
     * Builds an id IN clause over the batch, using "_id" for local and "_docid" for cloud, then
     * ANDs it with the media, show and hidden-album or service-type filters. A loader is returned
     * without being initialized when the required filter is empty. Null is returned when no id is
     * usable.
     */
    private static MediaLoader getMediaLoader(Context context,
            ArrayList<String> mediaIdList, boolean isLocal, int mediaType, int serviceType,
            String customImageWhere, String customVideoWhere, String customFileWhere, boolean retrieveTitle) {

        MediaLoader loader = null;
        if (mediaIdList != null && mediaIdList.size() > 0) {
            String where = null;
            String ID_COLUMN_NAME = isLocal ? "_id"
                : "_docid";
            loader = new MediaLoader(context);

            ArrayList<String> argsList = new ArrayList<String>();
            for (String id : mediaIdList) {
                // Empty ids are skipped for both the placeholder and the argument. For example,
                // ids ["5","","9"] give "(_id in (?,?))" with args ["5","9"], keeping the
                // placeholder and argument counts equal.
                if (!TextUtils.isEmpty(id)) {
                    if (where == null) {
                        where = "(" + ID_COLUMN_NAME + " in (?";
                    } else {
                        where += ",?";
                    }
                    argsList.add(id);
                }
            }

            String[] args = argsList.toArray(new String[argsList.size()]);

            if (!TextUtils.isEmpty(where)) {
                where += "))";
                if (isLocal) {
                    String mediaFilter = MPSQLDescriptions.getMediaFileFilter_local(mediaType, customImageWhere, customVideoWhere, customFileWhere);
                    if(!TextUtils.isEmpty(mediaFilter)) {

                        // Computed once per pass and reused for every later batch and tag until
                        // expand_internal or getCollectionList clears it.
                        if(HIDED_ALBUM_FILTER == null) {
                            HIDED_ALBUM_FILTER = HidedAlbumHelper.getHidedAlbumFilter(context, true);
                        }

                        where = MPSQLDescriptions.AND(new String[] {
                                where, mediaFilter, HIDED_ALBUM_FILTER,
                                MPSQLDescriptions
                                        .getDefaultShowFilter_Local(context),
                        });
                        loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, args);
                    }
                } else {
                    String mediaFilter = MPSQLDescriptions.getMediaFilter_online(mediaType);
                    String serviceTypeFilter = MPSQLDescriptions.getServiceTypeFilter(context, serviceType, true);
                    // Both the media filter and the service-type filter must be non-empty for the
                    // cloud loader to be initialized.
                    if(!(TextUtils.isEmpty(mediaFilter) || TextUtils.isEmpty(serviceTypeFilter))) {
                        where = MPSQLDescriptions.AND(new String[] {
                                where, mediaFilter, serviceTypeFilter,
                                MPSQLDescriptions
                                        .getDefaultShowFilter_Cloud(context, true),
                        });
                        loader.initOnlineLoader(new Object[]{MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), where, args});
                        loader.enableRetireveCloudTitle(retrieveTitle);
                    }
                }
            } else {
                // no usable id in the list
                loader = null;
            }
        }

        return loader;
    }

    /**
     * A tag is usable only if it is non-null, has a non-empty name and a non-empty mapped type
     * string, and has a positive total id count.
     */
    private static boolean checkTagAvaliable(TagStruct tag) {
        boolean ret = true;
        if (tag != null) {
            String name = tag.getName();
            TAG_TYPE type = tag.getType();
            String collectionType = mappingCollectionTypeString(type);
            int idCount = tag.getTotalIdCount();
            LOG.D(TAG, "[checkTagAvaliable] tagName = " + name
                    + ", collectionType = " + collectionType
                    + ", idCount = " + idCount);
            ret = !((TextUtils.isEmpty(name) || TextUtils.isEmpty(collectionType)) || idCount <= 0);
        } else {
            LOG.D(TAG, "[checkTagAvaliable] input tag is null");
            ret = false;
        }
        LOG.I(TAG, "[checkTagAvaliable] return " + ret);
        return ret;
    }

    private static String mappingCollectionTypeString(TAG_TYPE tagType) {
        // Any type other than USER, including null, maps to the service collection type.
        return TAG_TYPE.USER == tagType ? "collection_cloudtag_user" : "collection_cloudtag_service";
    }

    private static boolean checkCancel(ICheckCancelListener cancelListener) {
        // With a null listener the load is never treated as cancelled.
        boolean bret = false;
        if(cancelListener != null) {
            bret = cancelListener.checkCancel();
        }

        if(bret) {
            LOG.W(TAG, "[checkCancel] cancel loading!!!");
        }

        return bret;
    }

    /**
     * Always returns a new list to this method's caller, filled in place by CloudTagUtils for the
     * given media object.
     */
    public static List<CloudTagCollectionInfo> getMediaTags(
            Context context, MediaObject mediaObj, Bundle extras) {
        List<CloudTagCollectionInfo> out_tag_list = new ArrayList<CloudTagCollectionInfo>();
        CloudTagUtils.doQueryCloudTagsByMediaObject(context, mediaObj,
                out_tag_list, extras);
        return out_tag_list;
    }
}
