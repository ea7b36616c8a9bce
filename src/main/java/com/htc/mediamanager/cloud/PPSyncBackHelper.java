/*
 * Writes media-manager changes back to the photo platform's content provider. Per-document column
 * updates (edit_time, virtual_folder) become one ContentProviderOperation per document id, sent
 * together through applyPPDBBatch in a single applyBatch call. Tagging and untagging instead use
 * provider call methods, passing a Bundle of document ids. Exceptions are caught and logged: the
 * batch methods only log the outcome, while the tag methods return it as a boolean.
 */
package com.htc.mediamanager.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.utils.PPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PPSyncBackHelper {
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * Being private forces callers to supply a Context, which is where the resolver comes from.
     */
    private PPSyncBackHelper() {
    }
    public PPSyncBackHelper(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * A null or empty map does nothing, not even logging. Each entry updates edit_time on the
     * documents URI with that key appended; for example, key "42" targets the documents URI plus
     * "/42".
     */
    public void updateDateTime(Map<String, Long> docIDTimeMap) {
        if(docIDTimeMap != null && docIDTimeMap.size() > 0) {
            LOG.D("SyncBackHelper", "====updateDateTime start====");
            ArrayList<ContentProviderOperation> ppDBOperationList = new ArrayList<ContentProviderOperation>();
            for(String docID : docIDTimeMap.keySet()) {
                Long time = docIDTimeMap.get(docID);
                Uri ppUpdateUri = android.net.Uri.withAppendedPath(PhotoPlatformContract.Documents.CONTENT_URI, docID);
                ContentProviderOperation.Builder ppDBOperationbuilder = ContentProviderOperation
                        .newUpdate(ppUpdateUri);
                ppDBOperationbuilder.withValue("edit_time", time);
                ppDBOperationList.add(ppDBOperationbuilder.build());
            }
            // The batch result is only logged, and callers get no status back.
            boolean isSuccess = applyPPDBBatch(ppDBOperationList);
            if(isSuccess) {
                LOG.D("SyncBackHelper", "updateDateTime.applyPPDBBatch success");
            } else{
                LOG.W("SyncBackHelper", "updateDateTime.applyPPDBBatch fail");
            }
            LOG.D("SyncBackHelper", "====updateDateTime  end=====");
        }
    }

    /**
     * Returns true only when the provider's tag call returns a non-null Bundle, whose contents are
     * not inspected. A null resolver or any exception gives false.
     */
    public boolean addTagToPP(String tagName,ArrayList<String> docs){
        if (mContentResolver != null) {
            try {
                LOG.D("SyncBackHelper", "addTagToPP tagname: "+tagName);
                Bundle passBundle = new Bundle();
                passBundle.putStringArrayList("tag_docs", docs);
                passBundle.putString("tag_name", tagName);
                Bundle resultBundle = mContentResolver.call(PhotoPlatformContract.AUTHORITY_URI, "tag", null, passBundle);
                if(resultBundle != null){
                    return true;
                }
            } catch (Exception e) {
                PPUtils.dumpPPException("SyncBackHelper", "addTagToPP",e);
            }
        }
        return false;
    }
    /**
     * docs must not be null, because size() is called outside the try. An empty list skips the
     * call and returns false. Success means the provider's "untagged" count, which is 0 when
     * absent, is above zero.
     */
    public boolean removeTagFromPP(String tagID, ArrayList<String> docs) {
        int unTagSize = 0;
        if (mContentResolver != null && docs.size() != 0) {
            try {
                Bundle passBundle = new Bundle();
                passBundle.putStringArrayList("tag_docs", docs);
                passBundle.putString("tag_id", tagID);
                // The call uses a resolver freshly fetched from mContext, so the null check above
                // guards only the field.
                Bundle resultBundle = mContext.getContentResolver().call(PhotoPlatformContract.AUTHORITY_URI, "untag", null, passBundle);
                if(resultBundle != null){
                    unTagSize = resultBundle.getInt("untagged");
                }
            } catch (Exception e) {
                PPUtils.dumpPPException("SyncBackHelper", "removeTagFromPP", e);
            }
        }
        LOG.D("SyncBackHelper", "removeTagFromPP unTagSize: "+unTagSize);
        return unTagSize>0;
    }

    /**
     * Unlike updateDateTime, the map is dereferenced without a null check. An empty map builds an
     * empty list, which applyPPDBBatch skips and reports as a failure. Null or empty folder names
     * are written as "".
     */
    public void updateVirtaulFolder(HashMap<String, String> tDocIdFolderNameMap) {
        ArrayList<ContentProviderOperation> ppDBOperationList = new ArrayList<ContentProviderOperation>();
        for (String docID : tDocIdFolderNameMap.keySet()) {
            String resultName = tDocIdFolderNameMap.get(docID);
            if(TextUtils.isEmpty(resultName)) resultName = "";
            LOG.D("SyncBackHelper", "updateVirtaulFolder resultName:"+resultName);
            Uri ppUpdateUri = android.net.Uri.withAppendedPath(PhotoPlatformContract.Documents.CONTENT_URI,docID);
            ContentProviderOperation.Builder ppDBOperationbuilder = ContentProviderOperation
                    .newUpdate(ppUpdateUri);
            ppDBOperationbuilder.withValue("virtual_folder", resultName);
            ppDBOperationList.add(ppDBOperationbuilder.build());
        }

        boolean isSuccess = applyPPDBBatch(ppDBOperationList);
        if(isSuccess) {
            LOG.D("SyncBackHelper", "updateVirtaulFolder.applyPPDBBatch success");
        } else {
            LOG.W("SyncBackHelper", "updateVirtaulFolder.applyPPDBBatch fail");
        }
    }

    /**
     * A null or empty list returns false without contacting the provider. Otherwise the result is
     * true when applyBatch returns a non-null array, and false on any exception.
     */
    private boolean applyPPDBBatch(ArrayList<ContentProviderOperation> ppDBOperationList) {
        ContentProviderResult[] ppDBResults;
        boolean isSuccess = false;
        if (ppDBOperationList != null && ppDBOperationList.size() != 0) {
            try {
                ppDBResults = mContentResolver.applyBatch(PhotoPlatformContract.AUTHORITY, ppDBOperationList);
                if(ppDBResults != null) {
                    isSuccess = true;
                }
            } catch (Exception e) {
                PPUtils.dumpPPException("SyncBackHelper", "applyPPDBBatch", e);
            }
        }
        LOG.D("SyncBackHelper", "[applyPPDBBatch] isSuccess : " + isSuccess);
        return isSuccess;
    }
}
