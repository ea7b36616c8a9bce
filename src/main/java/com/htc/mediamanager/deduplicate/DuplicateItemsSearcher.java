/*
 * Finds media that share a deduplication hash with a given item, across the local files table and
 * the cloud files table. A search first reads the item's deduplicate_hash1 with queryHash and
 * turns a non-zero hash into an equality where clause. It then runs that clause through a
 * MediaLoader set up for the cloud table, and for the local table when asked, collecting every
 * returned MediaObject. searchDupCloudServices reduces the matches to one ServiceObject per
 * service, and loadOneLocalAllCloudDuplicate merges per-item match ids into caller-supplied sets.
 * A hash of 0 means none was found and produces no query, so that search returns an empty list.
 */
package com.htc.mediamanager.deduplicate;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.providers.media.MMPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DuplicateItemsSearcher {

    private static final String TAG = DuplicateItemsSearcher.class.getSimpleName();

    private Context mContext;
    private ContentResolver mContentResolver;

    /**
     * Both projections hold the single hash column, which queryHash reads as column 0.
     */
    private static final String[] CLOUD_DB_PROJECTION = { "deduplicate_hash1" };
    private static final String[] MMP_DB_PROJECTION = { "deduplicate_hash1" };

    /**
     * Leaves the context and resolver null; working instances come from the protected constructor
     * or createSearcher.
     */
    private DuplicateItemsSearcher() {

    }

    protected DuplicateItemsSearcher(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();

    }

    /**
     * A service type of 1 marks local content, looked up by its numeric row id; any other type is
     * looked up by its doc id in the cloud table.
     */
    private ArrayList<MediaObject> searchDuplicateItem(final MediaObject mediaObject, boolean loadLocalContent) {
        boolean isLocalContent = mediaObject.getServiceType() == 1;
        return searchDuplicateItem_internal(isLocalContent ? Long.toString(mediaObject.getId()) : mediaObject.getDocId(),
                isLocalContent, loadLocalContent);
    }

    private ArrayList<MediaObject> searchDuplicateItem(long mmpId, boolean loadLocalContent) {
        return searchDuplicateItem_internal(Long.toString(mmpId), true, loadLocalContent);
    }

    private ArrayList<MediaObject> searchDuplicateItem(String docId, boolean loadLocalContent) {
        return searchDuplicateItem_internal(docId, false, loadLocalContent);
    }

    private ArrayList<MediaObject> searchDuplicateItem_internal(final String mediaId, boolean isLocal, boolean loadLocalContent) {
        // queryHash returns a one-element array whenever it returns, holding 0 when no hash was
        // stored.
        long hashArray[] = queryHash(mContentResolver, mediaId, isLocal);
        long beSeachedHash1 = 0;
        if (hashArray != null && hashArray.length >= 0) {
            beSeachedHash1 = hashArray[0];
        }
        // The loader is closed in the finally block below, whether or not initialization or
        // iteration throws.
        MediaLoader loader = new MediaLoader(mContext, -1, false);
        ArrayList<MediaObject> moList = new ArrayList<MediaObject>();
        try {
            // With loadLocalContent false only cloud rows are searched, so local copies are not
            // returned.
            if (loadLocalContent) {
                String query = getQueryConditionFromHash(beSeachedHash1, true);
                if (!TextUtils.isEmpty(query)) {
                    loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, query, null);
                }
            }

            // The cloud table is searched whenever the hash is non-zero; an item that lives in the
            // cloud matches its own hash and so appears in its own results.
            String query = getQueryConditionFromHash(beSeachedHash1, false);
            if (!TextUtils.isEmpty(query)) {
                loader.initOnlineLoader(new Object[] { MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), query });
            }

            MediaObject mo;

            while ((mo = loader.next()) != null) {
                moList.add(mo);
            }
        } finally {
            if (loader != null) {
                loader.close();
            }
        }

        return moList;
    }

    /**
     * Builds a clause like "(deduplicate_hash1 = 42)" for hash 42; a hash of 0 yields null, which
     * callers treat as nothing to search.
     */
    private String getQueryConditionFromHash(long hash1, boolean isLocal) {
        StringBuilder sb = null;
        sb = new StringBuilder();
        String queryCondition = null;
        if (hash1 != 0) {
            sb.append("(");
            sb.append("deduplicate_hash1");
            sb.append(" = " + hash1);
            sb.append(")");

            queryCondition = sb.toString();
        }

        return queryCondition;
    }

    /**
     * Reports which services hold a copy of mediaObject, using cloud matches only; e.g. matches
     * from services 4, 4 and 8 give two ServiceObjects, for 4 and 8. With no matches, an online
     * item gets its own service alone and a local item gets an empty list.
     */
    public List<ServiceObject> searchDupCloudServices(final MediaObject mediaObject) {
        ArrayList<ServiceObject> list = new ArrayList<ServiceObject>();
        ArrayList<MediaObject> molist = searchDuplicateItem(mediaObject, false);

        int enabledServices = CloudPrefUtils.retreiveEnabledServices(mContext);
        HashSet<Integer> existedServiceSet = new HashSet<Integer>();
        if (molist != null && molist.size() > 0) {
            ServiceObject service;
            int serviceType;
            for (MediaObject mo : molist) {
                serviceType = mo.getServiceType();
                if (!existedServiceSet.contains(serviceType)) {
                    existedServiceSet.add(serviceType);
                    service = genServiceObject(serviceType, enabledServices);
                    list.add(service);
                }
            }
        } else if (mediaObject.getServiceType() != 1) {
            LOG.D(TAG, "searchDupCloudServices. No match, return its serviceObject ");
            ServiceObject service = genServiceObject(mediaObject.getServiceType(), enabledServices);
            list.add(service);
        }

        // Sorting by service name only matters with two or more entries.
        if (list != null && list.size() > 1) {

            Collections.sort(list, PPClientWrapper.COMPARE_BY_SERVICE_NAME);
        }

        return list;

    }

    private ServiceObject genServiceObject(int serviceType, int enabledServices) {

        // The label resource id for the service type is looked up in
        // PPClientWrapper.sMMServiceLabelMap.
        String label = mContext.getResources().getString(
                PPClientWrapper.sMMServiceLabelMap.get(serviceType));
        // enabledServices is a bitmask: mask 6 with type 4 gives 6 & 4 = 4, so enabled and the
        // last argument is 0, while type 8 gives 0, so disabled and the argument is 1.
        boolean isEnabled = (enabledServices & serviceType) > 0;
        ServiceObject service = new ServiceObject(2,
                serviceType, null, label, null, isEnabled ? 0 : 1);

        return service;
    }

    /**
     * Reads deduplicate_hash1 for one row: local rows by _id in the files table, cloud rows by a
     * bound _docid in the cloud table. An empty cursor leaves the hash at 0, and the cursor is
     * closed in finally.
     */
    private static long[] queryHash(ContentResolver context, final String id, boolean isLocal) {
        String where = null;
        Cursor cursor = null;
        long []hash = null;
        long beSeachedHash1 = 0;
        try {
            if (isLocal) {
                where = "_id" + " = " + id;
                cursor = context.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, MMP_DB_PROJECTION, where, null,
                        null);
            } else {
                where = "_docid" + " = ?";
                cursor = context.query(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), CLOUD_DB_PROJECTION, where,
                        new String[] { id }, null);
            }

            // Only the first row is read if several match.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    beSeachedHash1 = cursor.getLong(0);

                }
            }
            LOG.D(TAG, "searchDupCloudServices\t" + "beSeachedHash1:"
                    + beSeachedHash1);
            hash = new long[1];
            hash[0] = beSeachedHash1;

            return hash;
        } finally {
            MMPUtils.close(cursor);
        }
    }

    public static final DuplicateItemsSearcher createSearcher(Context context) {
        return new DuplicateItemsSearcher(context);
    }

    /**
     * The input array holds Long row ids when usedMmpIdOrDocId is true and String doc ids
     * otherwise. For each usable id it finds the duplicates and adds their ids to the two result
     * sets, which are the output; passing null for a set skips that kind.
     */
    public void loadOneLocalAllCloudDuplicate(Object[] localOriginalContentMMPIdOrOnlineDocIds,
            boolean usedMmpIdOrDocId, HashSet<Long> localContentResultSet, HashSet<String> onlineContentResultSet) {
        if (localOriginalContentMMPIdOrOnlineDocIds != null) {
            long contentId;
            String docId;

            for (int i = 0; i < localOriginalContentMMPIdOrOnlineDocIds.length; i++) {
                contentId = usedMmpIdOrDocId ? (Long) localOriginalContentMMPIdOrOnlineDocIds[i] : 0;
                docId = !usedMmpIdOrDocId ? (String) localOriginalContentMMPIdOrOnlineDocIds[i] : null;

                // Row ids of 0 or below and empty doc ids are skipped.
                boolean available = usedMmpIdOrDocId ? (contentId > 0) : !TextUtils.isEmpty(docId);
                if (!available) {
                    continue;
                }

                // Each per-item set starts with the item's own id, so the item is reported
                // alongside its duplicates.
                HashSet<Long> temp_local = new HashSet<Long>();
                HashSet<String> temp_cloud = new HashSet<String>();
                if (usedMmpIdOrDocId) {
                    temp_local.add(contentId);
                } else {
                    temp_cloud.add(docId);
                }

                LOG.V(TAG, "[loadOneLocalAllCloudDuplicate]: original media:"
                        + (usedMmpIdOrDocId ? Long.toString(contentId) : docId));
                ArrayList<MediaObject> moList = null;
                // Row ids search the cloud table only; doc ids also search the local table, so a
                // local copy of a cloud item can be found.
                if (usedMmpIdOrDocId) {
                    moList = searchDuplicateItem(contentId, false);
                } else {
                    moList = searchDuplicateItem(docId, true);
                }

                if (moList != null) {
                    for (MediaObject mo : moList) {
                        if (mo != null) {
                            if (mo.getServiceType() == 1) {
                                LOG.V(TAG, "[loadOneLocalAllCloudDuplicate]: find local content:" + mo.getId()
                                        + (localContentResultSet != null && localContentResultSet.size() > 0 ? ", but skip..." : ""));
                                // At most one local id is kept per item: the seed for local input,
                                // otherwise the first local match.
                                if (temp_local.size() == 0) {
                                    temp_local.add(mo.getId());
                                }
                            } else {
                                LOG.V(TAG, "[loadOneLocalAllCloudDuplicate]: find cloud content:" + (mo.getDocId()));
                                if (!temp_cloud.contains(mo.getDocId())) {
                                    temp_cloud.add(mo.getDocId());
                                }
                            }
                        }
                    }
                }
                // Per-item results are merged only into non-null caller sets, so duplicates across
                // input items collapse in the shared sets.
                if (temp_local.size() > 0 && localContentResultSet != null) {
                    localContentResultSet.addAll(temp_local);
                }
                if (temp_cloud.size() > 0 && onlineContentResultSet != null) {
                    onlineContentResultSet.addAll(temp_cloud);
                }
            }
        }
    }
}
