package com.htc.mediamanager.retriever.virtualalbum;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPDBHelper;
import com.htc.mediamanager.cloud.PPSyncBackHelper;
import com.htc.mediamanager.deduplicate.DuplicateItemsSearcher;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The utility class for database handle and hide/show and the other virtual album functions
 */
public class VirtualAlbumUtils {
	
	private static final String TAG = "VirtualAlbumUtils";
	
	private static final int CALBUM_MODIFY_ADD = 0;
	private static final int CALBUM_MODIFY_REMOVE = 1;
	
	/**
	 * c_album stores a ";"-joined list of album ids. Adding "c" to "a;b" gives "a;b;c". Removing
	 * "b" from "a;b;c" gives "a;c". Removing the only entry leaves nothing, and the column is then
	 * set to NULL.
	 */
	private static final String CALBUM_JOIN_STRING = ";";

    /**
     * Returns null when the name is empty. The new id is generated against all existing group ids
     * so it cannot collide with one. A failed insert is only logged, and the Collection is still
     * returned.
     */
    public static Collection createCollection(Context context, String groupName,
                                               Bundle featureSet) {
        LOG.D(TAG, "[createCollection] : name = " + groupName);
        Collection result = null;

        if (TextUtils.isEmpty(groupName)) {
            LOG.W(TAG, "[createCollection] : name is empty!");
        } else {
            // step1: get exists id.
            HashSet<String> idList = getExistedIdList(context);
            
            // step2: generate new ID
            String id = IDGenerator.genTimebaseID(idList, System.currentTimeMillis());
            LOG.I(TAG, "[createCollection] : new ID = " + id);
            
            // step3: insert the new record into MCP
            insertRecordToMCP(context, id, groupName);
            
            //step4: new the collection and return
            result = new Collection("collection_album_user", id, groupName);
            result.setSourceType(4);
        }
        
        return result;
    }

    /**
     * Returns the number of rows updated, or 0 when any input check fails. Only
     * "collection_album_user" collections accept items. An empty name stops the write, since that
     * name is what gets synced to cloud folder strings.
     */
    public static int addToCollection(Context context, long[] media, Collection collection,
                                       Bundle featureSet) {
        int result = 0;

        if (context == null || collection == null) {
            LOG.W(TAG, "[addToCollection], (context == null || target == null)");
        } else if (null == collection.getCollectionType() || 
                !collection.getCollectionType().equals("collection_album_user")) {
            LOG.W(TAG, "[addToCollection], collection type is not album_user");
        } else {
            String targetId = collection.getId();
            String targetName = collection.getName();
            LOG.D(TAG, "[addToCollection], targetId : " + targetId);
            LOG.D(TAG, "[addToCollection], targetName : " + targetName);

            if (TextUtils.isEmpty(targetName)) {
            	LOG.D(TAG, "[addToCollection], targetName is empty");
            } else if (targetId != null && targetId.length() > 0) {
                if (media == null || media.length <= 0) {
                    LOG.W(TAG, "[addToCollection], input id array is null");
                } else {
                    if (LOG.isDebug() && media != null) {
                        for (long tLong : media) {
                            LOG.V(TAG, "[addToCollection] input id: " + tLong);
                        }
                    }

	                // step1: build cloud IDs and local contents
	                HashSet<String> cloudContentHashSet = new HashSet<String>();
	                HashSet<Long> localContentHashSet = new HashSet<Long>();
	                // Boxed into Long[] because the searcher is given an object array here.
	                Long[] objIdArray = new Long[media.length];
	                for (int i = 0; i < media.length; ++i) {
	                    objIdArray[i] = media[i];
	                }
	                    
	                // step2: get duplicated content IDs based on the input IDs
	                final DuplicateItemsSearcher tDuplicateItemsSearcher = DuplicateItemsSearcher.createSearcher(context);
	                // Fills both sets from the input. The local and cloud ids it returns, not the
	                // raw input, are what gets updated, so one input item can change several rows.
	                // Here the input is boxed local ids with true; the cloud variants pass doc id
	                // strings with false.
	                tDuplicateItemsSearcher.loadOneLocalAllCloudDuplicate(objIdArray, true, localContentHashSet, cloudContentHashSet);
	
	                // step3: do modify database, and append new vf value
	                result = doModifyDatabase(context, targetId, targetName, CALBUM_MODIFY_ADD, localContentHashSet, cloudContentHashSet);
                }
            }
        }

        return result;
    }

    /**
     * Same flow as addToCollection, but the input is cloud doc id strings.
     */
    public static int addToCollection_Cloud(Context context, String[] id, Collection target,
                                             Bundle featureSet) {
        int result = 0;

        if (context == null || target == null) {
            LOG.W(TAG, "[addToCollection_Cloud], (context == null || target == null)");
        } else if (null == target.getCollectionType() ||
                !target.getCollectionType().equals("collection_album_user")) {
            LOG.W(TAG, "[addToCollection_Cloud], collection type is not album_user");
        } else {
            String targetId = target.getId();
            String targetName = target.getName();
            LOG.D(TAG, "[addToCollection_Cloud], targetId : " + targetId);
            LOG.D(TAG, "[addToCollection_Cloud], targetName : " + targetName);

            if (TextUtils.isEmpty(targetName)) {
                LOG.W(TAG, "[addToCollection_Cloud], targetName is empty!");
            } else if (targetId != null && targetId.length() > 0) {
                if (id == null || id.length <= 0) {
                    LOG.W(TAG, "[addToCollection_Cloud], input array is null");
                } else {
                    if (LOG.isDebug() && id != null) {
                        for (String tCloudID : id) {
                            LOG.V(TAG, "[addToCollection_Cloud] input id: " + tCloudID);
                        }
                    }

	                // step1: build cloud IDs and local contents
	                HashSet<String> cloudContentHashSet = new HashSet<String>();
	                HashSet<Long> localContentHashSet = new HashSet<Long>();
	                    
	                // step2: get duplicated content IDs based on the input IDs
	                final DuplicateItemsSearcher tDuplicateItemsSearcher = DuplicateItemsSearcher.createSearcher(context);
	                tDuplicateItemsSearcher.loadOneLocalAllCloudDuplicate(id, false, localContentHashSet, cloudContentHashSet);
	
	                // step3: do modify database, and append new vf value
	                result = doModifyDatabase(context, targetId, targetName, CALBUM_MODIFY_ADD, localContentHashSet, cloudContentHashSet);
                }
            }
        }

        return result;
    }

    /**
     * Add or remove the local and cloud contents to/from the virtual album.
     * @param  context               the application context
     * @param  targetId              the virtual album id
     * @param  folderName            the virtual album name, synced to PP for cloud contents
     * @param  operator              CALBUM_MODIFY_ADD/CALBUM_MODIFY_REMOVE
     * @param  localContentHashSet   the local content IDs
     * @param  cloudContentHashSet   the cloud content doc IDs
     * @return                       the total count of updated local and cloud records
     */
    private static int doModifyDatabase(Context context, String targetId, String folderName, int operator, HashSet<Long> localContentHashSet, HashSet<String> cloudContentHashSet){
        // localContentHashSet must be non-null, since size() is called on it directly.
        // cloudContentHashSet may be null, which means no cloud work.
        LOG.I(TAG, "[doModifyDatabase] operator = " + ((operator == CALBUM_MODIFY_ADD) ? "ADD" : ((operator == CALBUM_MODIFY_REMOVE) ? "REMOVE" : "UNKNOW")));

        int localCount = 0;
        int cloudCount = 0;

        // step1: convert local content hashset to array and print IDs
        long[] localObjIdArray = new long[localContentHashSet.size()];
        int count = 0;
        for(Long tContentItem : localContentHashSet){
            localObjIdArray[count++] = tContentItem;
        }

        // step2: convert cloud content hashset to array and print IDs
        String[] cloudObjIdArray = null;
        if(null != cloudContentHashSet){        
            cloudObjIdArray = cloudContentHashSet.toArray(new String[cloudContentHashSet.size()]);
        }

        LOG.I(TAG, "[doModifyDatabase] input local array size: " + ((localObjIdArray == null ? 0 : localObjIdArray.length)));
        if (LOG.isDebug() && localObjIdArray != null) {
            for (long tLong : localObjIdArray) {
                LOG.V(TAG, "[doModifyDatabase] input local id: " + tLong);
            }
        }
        LOG.I(TAG, "[doModifyDatabase] input cloud array size: " + ((cloudObjIdArray == null ? 0 : cloudObjIdArray.length)));
        if (LOG.isDebug() && cloudObjIdArray != null) {
            for (String tCloudID : cloudObjIdArray) {
                LOG.V(TAG, "[doModifyDatabase] input cloud id: " + tCloudID);
            }
        }

        // step3: update c_album in db
        ContentResolver cr = context.getContentResolver();
        // operation for local content
        if (localObjIdArray != null && localObjIdArray.length > 0) {
            localCount = modifyCAlbumValueInMMP(cr, localObjIdArray, targetId, operator, false);
        }
        LOG.I(TAG, "[doModifyDatabase] update local db success count: " + localCount);

        // operation for for cloud
        if (cloudObjIdArray != null && cloudObjIdArray.length > 0) {
            cloudCount = modifyCAlbumValueInMMP(cr, cloudObjIdArray, targetId, operator, true);
            
            // step4: Sync folder string to PP by the cloud doc IDs while cloud modify has been done.
            if(cloudCount > 0){
            	syncFolderNameToPP(context, operator, cloudContentHashSet, folderName);
            }
        }
        LOG.I(TAG, "[doModifyDatabase] update cloud db success count: " + cloudCount);

        // step5: print total update result
        int iTotal = localCount + cloudCount;
        LOG.I(TAG, "[doModifyDatabase] return valude: total ret::" + iTotal);
        return iTotal;
    }

    /**
     * Only context is null-checked; target is dereferenced at once, so callers must pass a
     * non-null one. A null id array means "remove every local item tagged with this album".
     */
    public static int removeFromCollection(Context context, long[] id, Collection target,
                                            Bundle featureSet) {
        int result = 0;
        if (context == null) {
            LOG.W(TAG, "[removeFromCollection], context=null");
        } else if (null == target.getCollectionType() || 
                !target.getCollectionType().equals("collection_album_user")) {
            LOG.W(TAG, "[removeFromCollection], collection type is not album_user");
        } else {
            String targetId = target.getId();
            String targetName = target.getName();
            LOG.D(TAG, "[removeFromCollection], targetId : " + targetId);
            
            if (targetId != null && targetId.length() > 0) {
                ContentResolver cr = context.getContentResolver();            

                // step1: remove all
                boolean removeAll = false;
                if (id == null) {
                    removeAll = true;
                }

                if (removeAll) {
                    LOG.D(TAG, "[removeFromCollection], media=null, remove all");
                    // The cast holds because with isCloud false the helper returns either a Long[]
                    // or null.
                    Long[] tmpMediaIdArray = (Long[]) getAllMediaIdArrayByCAlbum(cr, targetId, false);
                    
                    if(tmpMediaIdArray != null && tmpMediaIdArray.length > 0){
                        id = new long[tmpMediaIdArray.length];
                        for (int i = 0; i < tmpMediaIdArray.length; ++i) {
                            id[i] = tmpMediaIdArray[i];
                        }
                    }
                }
            
                if (LOG.isDebug() && id != null) {
                    for (long tLong : id) {
                        LOG.V(TAG, "[removeFromCollection] input id: " + tLong);
                    }
                }

                // step2: get all cloud and local content in the removing collection
                if (id != null) {
                    // step a: build cloud IDs and local contents
                    HashSet<String> cloudContentHashSet = new HashSet<String>();
                    HashSet<Long> localContentHashSet = new HashSet<Long>();
                    Long[] objIdArray = new Long[id.length];
                    
                    for (int i = 0; i < id.length; ++i) {
                        objIdArray[i] = id[i];
                    }                        
                    
                    // step b: get duplicated content IDs based on the input IDs
                    final DuplicateItemsSearcher tDuplicateItemsSearcher = DuplicateItemsSearcher.createSearcher(context);
                    tDuplicateItemsSearcher.loadOneLocalAllCloudDuplicate(objIdArray, true, localContentHashSet, cloudContentHashSet);
    
                    // step c: do modify database, and remove vf value
                    result = doModifyDatabase(context, targetId, targetName, CALBUM_MODIFY_REMOVE, localContentHashSet, cloudContentHashSet);
    
                    // After a remove-all, the group record is deleted without checking. Otherwise
                    // it is deleted only once no local or cloud row's c_album still matches the
                    // id.
                    if (removeAll || shouldRemoveGroupId(cr, targetId)) {
                        removeRecordFromMCP(cr, targetId);
                    }
                } else if (removeAll) {
                    removeRecordFromMCP(cr, targetId);
                }
            }
        }

        return result;
    }

    public static int removeFromCollection_Cloud(Context context, String[] id, Collection target,
                                                  Bundle featureSet) {
        int result = 0;
        if (context == null) {
            LOG.W(TAG, "[removeFromCollection_Cloud], context=null");
        } else if (target.getCollectionType() == null || 
                !target.getCollectionType().equals("collection_album_user")) {
            LOG.W(TAG, "[removeFromCollection_Cloud], collection type is not album_user");
        } else {
            String targetId = target.getId();
            String targetName = target.getName();
            LOG.D(TAG, "[removeFromCollection_Cloud], targetId : " + targetId);
            
            if (targetId != null && targetId.length() > 0) {                
                ContentResolver cr = context.getContentResolver();

                // step1: remove all
                boolean removeAll = false;
                if (id == null) {
                    removeAll = true;
                }

                if (removeAll) {
                    LOG.D(TAG, "[removeFromCollection_Cloud], media=null, remove all");
                    // With isCloud true the helper returns either a String[] or null, so the cast
                    // holds.
                    id = (String[]) getAllMediaIdArrayByCAlbum(cr, targetId, true);
                }

                if (LOG.isDebug() && id != null) {
                    for (String tDoc_id : id) {
                        LOG.V(TAG, "[removeFromCollection_Cloud] input id: " + tDoc_id);
                    }
                }

                // step2: build cloud IDs and local contents
                HashSet<String> cloudContentHashSet = new HashSet<String>();
                HashSet<Long> localContentHashSet = new HashSet<Long>();
                
                // step3: get duplicated content IDs based on the input IDs
                final DuplicateItemsSearcher tDuplicateItemsSearcher = DuplicateItemsSearcher.createSearcher(context);
                tDuplicateItemsSearcher.loadOneLocalAllCloudDuplicate(id, false, localContentHashSet, cloudContentHashSet);

                // step4: do modify database, and remove vf value
                result = doModifyDatabase(context, targetId, targetName, CALBUM_MODIFY_REMOVE, localContentHashSet, cloudContentHashSet);

                if (removeAll || shouldRemoveGroupId(cr, targetId)) {
                    removeRecordFromMCP(cr, targetId);
                }
            }
        }

        return result;
    }

    public static void renameCollection(Context context, Collection target, String newName,
                                         Bundle featureSet) {
        if (context == null || target == null) {
            LOG.W(TAG, "[renameCollection], (context == null || target == null)");
        } else {
            String targetId = target.getId();
            LOG.D(TAG, "[renameCollection], targetId : " + targetId);
            // Only the "name" column of the group row changes; media c_album values keep the id,
            // which is unchanged.
            int result = updateMCPValue(context.getContentResolver(),
                    targetId,
                    "name",
                    newName);
            LOG.D(TAG, "[renameCollection], result = " + result);
        }
    }

    /**
     * filter 0 marks a group visible and 1 hidden, matching the 0 that insertRecordToMCP writes
     * for new groups. Null entries are skipped, and the return value is the total number of group
     * rows updated.
     */
    public static int setCollectionVisibility(ContentResolver resolver,
                                               ArrayList<Collection> setVisibleList,
                                               boolean visible, Bundle featureSet) {
        int result = 0;
        if (resolver == null || setVisibleList == null) {
            LOG.W(TAG, "[setCollectionVisibility], (cr == null || list == null)");
        } else {
            for (int i = 0; i < setVisibleList.size(); ++i) {
                Collection collection = setVisibleList.get(i);
                if (collection != null) {
                    String targetId = collection.getId();
                    LOG.D(TAG, "[setCollectionVisibility], targetId : " + targetId);
                    result += updateMCPValue(resolver,
                            targetId,
                            "filter",
                            (visible == true ? 0 : 1));
                    LOG.D(TAG, "[setCollectionVisibility], result = " + result);
                }
            }
        }

        return result;
    }

    private static int updateMCPValue(ContentResolver cr,
                                      String id,
                                      String columName,
                                      Object param) {
        int result = 0;

        String where = "(group_id is ?)";

        ContentValues cv = new ContentValues();
        // Only String, Integer and Boolean values are written. Any other type leaves cv empty.
        if (param instanceof String) {
            cv.put(columName, (String) param);
        } else if (param instanceof Integer) {
            cv.put(columName, (Integer) param);
        } else if (param instanceof Boolean) {
            cv.put(columName, (Boolean) param);
        }

        result = cr.update(MediaCollectionProvider.Groups.getContentUri(), cv, where,
                new String[] { String.valueOf(id) });

        return result;
    }

    /**
     * Modify c_album value by operation(add, remove) to content provider for a virtual album.
     * <br>Note, don't call this function directly
     * @param cr -- the content resolver from the application context
     * @param contentArray -- the input local array is long[] for local media, or String[] for cloud media
     * @param c_album -- the special virtual album which the user operate
     * @param operator -- CALBUM_MODIFY_ADD/CALBUM_MODIFY_REMOVE
     * @param isCloud true for cloud content, and false for local content
     * @return the updated record count
     */
    private static int modifyCAlbumValueInMMP(ContentResolver cr, Object contentArray, 
            String c_album, int operator, boolean isCloud) {
        LOG.D(TAG, "[modifyCAlbumValueInMMP], input c_album is + " + c_album + 
                ", operator = " + operator);
        
        int result = 0;

        // step1: if check failed, return directly
        // step1-1: check the c_album
        if (c_album == null || c_album.length() <= 0) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], id is null");
            
            return result;
        }
        
        // step1-2: check the media array
        if (contentArray == null) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], media is null");
            
            return result;
        }
        
        // step1-3: check operator
        if (operator != CALBUM_MODIFY_ADD && operator != CALBUM_MODIFY_REMOVE) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], operator not support.");
            
            return result;
        }
        
        // step1-4: check mediaArray type
        if (!isCloud && !(contentArray instanceof long[])) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], local content, but input array is not Long[]");
            
            return result;
        }
        if (isCloud && !(contentArray instanceof String[])) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], cloud content, but input array is not String[]");
            
            return result;
        }

        // step2: build where clause
        String where = null;
        if (!isCloud) {
            long[] contentLongArray = (long[]) contentArray;
            for (int i = 0; i < contentLongArray.length; ++i) {
                // Ids of zero or below are dropped. For input {12, -1, 15} the clause is "(_id in
                // (12, 15))".
                if (contentLongArray[i] > 0) {
                    if (where == null) {
                        where = "(_id in (" + contentLongArray[i];
                    } else {
                        where += ", " + contentLongArray[i];
                    }
                }
            }
            
            if (where != null) {
                where += "))";
            }
        } else {
            String[] contentStringArray = (String[]) contentArray;
            for (int i = 0; i < contentStringArray.length; ++i) {
                if (!TextUtils.isEmpty(contentStringArray[i])) {
                    if (where == null) {
                        where = "(_docid in (" + DatabaseUtils.sqlEscapeString(contentStringArray[i]);
                    } else {
                        where += ", " + DatabaseUtils.sqlEscapeString(contentStringArray[i]);
                    }
                }
            }
            if (where != null) {
                where += "))";
            }
        }     

        // step3: prepare content operation
        ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
        Cursor cursor = null;
        try {
            Uri queryModifyUri = null;
            if (isCloud) {
                queryModifyUri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
            } else {
                queryModifyUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            }
            String[] select = null;
            if (isCloud) {
                select = new String[] {
                        "_docid",
                        "c_album"
                };
            } else {
                select = new String[] {
                        "_id",
                        "c_album"
                };
            }
            // query to get _ID/_DOCID and c_album
            cursor = cr.query(queryModifyUri,
                            select,
                            where,
                            null,
                            null);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String newCAlbum = null;
                    String id = cursor.getString(0);
                    String c_album_from_db = cursor.getString(1);
                    
                    LOG.V(TAG, "[modifyCAlbumValueInMMP] media id = " + id + ", old c_album = " + c_album_from_db);
                    if (operator == CALBUM_MODIFY_ADD) {// add opertor
                        if (c_album_from_db == null || c_album_from_db.length() == 0) {// empty old c_album value
                            newCAlbum = c_album;
                        } else if ((CALBUM_JOIN_STRING + c_album_from_db + CALBUM_JOIN_STRING).contains(CALBUM_JOIN_STRING + c_album + CALBUM_JOIN_STRING)) {// find the dulpicated c_album id
                            LOG.V(TAG, "[modifyCAlbumValueInMMP] : add case: this media(" + id + ") is already in virtual album (" + c_album + ")");
                            continue;
                        } else {// normal case for add                            
                            newCAlbum = c_album_from_db + CALBUM_JOIN_STRING + c_album;
                        }
                    } else if (operator == CALBUM_MODIFY_REMOVE) {// remove operator
                        if (c_album_from_db == null) {
                            LOG.V(TAG, "[modifyCAlbumValueInMMP] : remove case: orignal c_album of media(" + id + ") is null");
                            continue;
                        } else if (!(CALBUM_JOIN_STRING + c_album_from_db + CALBUM_JOIN_STRING).contains(CALBUM_JOIN_STRING + c_album + CALBUM_JOIN_STRING)) {
                            LOG.V(TAG, "[modifyCAlbumValueInMMP] : remove case: this media(" + id + ") is not in virtual album (" + c_album + ")");
                            continue;
                        } else {
                            // Rebuilds the list without every entry equal to the id. If nothing is
                            // left, newCAlbum stays null and the column is written as NULL below.
                            String[] c_album_old_Strings = c_album_from_db.split(CALBUM_JOIN_STRING);
                            ArrayList<String> c_album_new_List = new ArrayList<String>();
                            for (int i = 0; i < c_album_old_Strings.length; ++i) {
                                if (c_album_old_Strings[i] != null && 
                                        !c_album_old_Strings[i].equals(c_album)) {
                                    c_album_new_List.add(c_album_old_Strings[i]);
                                }
                            }
                            for (int i = 0; i < c_album_new_List.size(); ++i) {
                                if (i == 0) {
                                    newCAlbum = c_album_new_List.get(i);
                                } else {
                                    newCAlbum += CALBUM_JOIN_STRING + c_album_new_List.get(i);
                                }
                            }
                        }
                    } else {
                    	LOG.W(TAG, "[modifyCAlbumValueInMMP], operator not support.");
                    	continue;
                    }
                    LOG.V(TAG, "[modifyCAlbumValueInMMP] : new c_album is " + newCAlbum);
                    // One update per row, selected by that row's own id, because every row gets
                    // its own rebuilt list.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(queryModifyUri);
                    builder.withSelection((isCloud ? "_docid" : "_id") + " = ?", new String[] { String.valueOf(id) });
                    ContentValues cv = new ContentValues();
                    String columnName = null;
                    if (isCloud) {
                        columnName =  "c_album";
                    } else {
                        columnName =  "c_album";
                    }
                    if (newCAlbum != null && newCAlbum.length() > 0) {
                        cv.put(columnName, newCAlbum);
                    } else {
                    	cv.putNull(columnName);
                    }
                    builder.withValues(cv);
                    oplist.add(builder.build());
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        // step4: apply change to content provider in one batch
        if (oplist.size() > 0) {
            try {
                // All updates go in one applyBatch call with the same authority for local and
                // cloud. If the batch throws, result stays 0. Otherwise it is the sum of the
                // per-operation counts.
                ContentProviderResult[] cProviderResults = cr.applyBatch((isCloud ? "mediamanager" : "mediamanager"), oplist);
                if (cProviderResults != null) {
                    // calculate total affect numbers for result
                    for (int i = 0; i < cProviderResults.length; ++i) {
                        result += cProviderResults[i].count;
                    }
                }
            } catch (Exception e) {
                LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG.I(TAG, "[modifyCAlbumValueInMMP], oplist.size <= 0");
        }
        
        // Logs the input array length, not the number of rows updated.
        LOG.D(TAG, "[modifyCAlbumValueInMMP], media length : " + 
                (isCloud ? ((String[]) contentArray).length : ((long[]) contentArray).length) + 
                ", result = " + result);

        return result;
    }

    /**
     * insert one group record into MediaCollectionProvider
     * @param context -- the application context
     * @param id      -- the unique id which generate from IDGenerator.genTimebaseID(...)
     * @param name    -- the name for display
     */
    public static void insertRecordToMCP(Context context, String id, String name) {
        // A new group is created visible (filter 0). An empty id or name inserts nothing, and
        // insert errors are only logged.
        LOG.I(TAG, "[insertRecordToMCP] : ID = " + id + ", name = " + name);

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            LOG.W(TAG, "[insertRecordToMCP]  do nothing");
            
            return;
        }

        ContentResolver cr = context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("group_id", id);
        cv.put("name", name);
        cv.put("filter", 0);

        Uri resultUri = null;
        try {
            resultUri = cr.insert(MediaCollectionProvider.Groups.getContentUri(), cv);
            LOG.D(TAG, "[insertRecordToMCP], result URI : " + resultUri);
        } catch (Exception e) {
            LOG.W(TAG, "[insertRecordToMCP], exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * get existed group ID from media collection provider, all
     * <p><b>The result is guaranteed not null.</b>
     * @param context The application context
     * @return The ID set that is existed in media collection provider
     */
    private static HashSet<String> getExistedIdList(Context context) {
        // Never null. It is empty when context is null or the query fails, and empty group ids are
        // left out.
        HashSet<String> idList = new HashSet<String>();

        if (context != null) {
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = null;
            try {
                // query to get all group
                cursor = cr.query(MediaCollectionProvider.Groups.getContentUri(),
                        new String[] {
                            "group_id"
                        },
                        null,
                        null,
                        null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String groupid = cursor.getString(0);
                        if (groupid != null && groupid.length() > 0) {
                            idList.add(groupid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
            }
        }

        return idList;
    }

    /**
     * Remove the special group record from MCP
     * @param cr -- the content resolver from the application context
     * @param id -- the special group ID to remove
     */
    private static void removeRecordFromMCP(ContentResolver cr, String id) {
        // Deletes only the group row; c_album values in media rows are not touched here.
        String where = "group_id is ?";
        int result = cr.delete(MediaCollectionProvider.Groups.getContentUri(), where, new String[] { String.valueOf(id) });
        LOG.D(TAG, "[removeRecordFromMCP], result : " + result);
    }

    /**
     * Decide whether to remove group record from MCP.
     * @param cr -- the content resolver from the application context
     * @param targetId -- the c_album id to delete
     * @return true if c_album which the id equals targetId not exists in mediaprovider
     */
    private static boolean shouldRemoveGroupId(ContentResolver cr, String targetId) {                            
        // only return true when ID is not exist in local and cloud media
        return !isIdExistedInMp(cr, targetId, MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "_id")
                && !isIdExistedInMp(cr, targetId, MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), "_id");
    }

    /**
     * Whether any c_album list holds the id as one of its entries in MediaProvider
     * @param cr The application content resolver
     * @param id The ID check
     * @param dbUri The query content uri
     * @param _idColumnName The column to query
     * @return True if the ID exists in media provider.
     */
    private static boolean isIdExistedInMp(ContentResolver cr, String id, Uri dbUri, String _idColumnName) {
        // Starts true, so a failed query counts as "still referenced" and the group record is kept
        // rather than deleted.
        boolean result = true;

        String where = "instr(';' || c_album || ';', ?) > 0";
        Cursor cursor = null;
        try {
            // query to get m id from MediaProvider by c_album
            cursor = cr.query(dbUri,
                            new String[] {
                                _idColumnName
                            },
                            where,
                            new String[] { CALBUM_JOIN_STRING + id + CALBUM_JOIN_STRING },
                            null);
            if (cursor == null || cursor.getCount() == 0) {
                result = false;
            }
        } catch (Exception e) {
            LOG.W(TAG, "[isIdExistedInMp], exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        LOG.D(TAG, "[isIdExistedInMp], id : " + id + ", result = " + result);
        return result;
    }

    /**
     * Get all media id by one c_album value, will query media provider for result
     * @param cr -- the content resolver from the application context
     * @param c_album -- the c_album id for category
     * @param isCloud true for cloud content, and false for local content
     * @return the all media id array under c_album, will be String[] or Long[], or null if none
     */
    private static Object getAllMediaIdArrayByCAlbum(ContentResolver cr, String c_album, boolean isCloud) {
        
        // Returns null rather than an empty array when nothing matches, so callers test for null.
        ArrayList<Object> mediaIdArrayList = new ArrayList<Object>();

        String columnName = null;
        if (isCloud) {
            columnName =  "c_album";
        } else {
            columnName =  "c_album";
        }
        String where = "(instr(';' || " + columnName
                        + " || ';', ?) > 0)";

        Cursor cursor = null;
        try {
            Uri queryModifyUri = null;
            if (isCloud) {
                queryModifyUri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
            } else {
                queryModifyUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            }
            String[] select = null;
            if (isCloud) {
                select = new String[] {
                        "_docid"
                };
            } else {
                select = new String[] {
                        "_id"
                };
            }
            // query to get media id from MediaProvider by c_album
            cursor = cr.query(queryModifyUri,
                            select,
                            where,
                            new String[] { CALBUM_JOIN_STRING + c_album + CALBUM_JOIN_STRING },
                            null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isCloud) {
                        mediaIdArrayList.add(cursor.getString(0));
                    } else {
                        mediaIdArrayList.add(cursor.getLong(0));
                    }
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[modifyCAlbumValueInMMP], exception is " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        
        Object resultObjs = null;
        if (mediaIdArrayList.size() > 0) {
            if (isCloud) {
                resultObjs = mediaIdArrayList.toArray(new String[mediaIdArrayList.size()]);
            } else {
                resultObjs = mediaIdArrayList.toArray(new Long[mediaIdArrayList.size()]);
            }
        }
        
        return resultObjs;
    }
    
    /**
     * Writes the album's display name, not its id, into each cloud item's virtual folder string.
     * It is reached only with ADD or REMOVE, because modifyCAlbumValueInMMP returns 0 for any
     * other operator and so cloudCount is never positive then.
     */
    private static void syncFolderNameToPP(Context context, int operator, HashSet<String> cloudResultSet, String beChangedFolderName) {
		// get the virtual folder strings of the cloud items from PP
		PPSyncBackHelper ppSyncBackHelper = new PPSyncBackHelper(context);
		
		HashMap<String, String> tDocIdFolderStrMap = PPDBHelper.queryPPVirtualFolderValue(context.getContentResolver(), cloudResultSet);
		for (String docId : tDocIdFolderStrMap.keySet()) {
			String prevFolderStr = tDocIdFolderStrMap.get(docId);
			String updateStr = null;
			if (operator == CALBUM_MODIFY_ADD) {
				updateStr = PPDBHelper.appendVirtualFolderValue(beChangedFolderName, prevFolderStr);
				LOG.D(TAG, "CALBUM_MODIFY_ADD updateStr: " + updateStr);
			}
			if (operator == CALBUM_MODIFY_REMOVE) {
				updateStr = PPDBHelper.removeVirtualFolderValue(beChangedFolderName, prevFolderStr);
				LOG.D(TAG, "CALBUM_MODIFY_REMOVE updateStr: " + updateStr);
			}			
			// Only values of keys that already exist are replaced, which is not a structural
			// change to the HashMap, so iterating keySet() meanwhile does not throw
			// ConcurrentModificationException.
			tDocIdFolderStrMap.put(docId, updateStr);
		}
		
        ppSyncBackHelper.updateVirtaulFolder(tDocIdFolderStrMap);
    }

}
