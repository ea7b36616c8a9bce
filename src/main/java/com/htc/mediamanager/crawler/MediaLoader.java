/*
 * Merges a local and a cloud media stream into one sequence ordered by time. Each loader is built
 * and queried by initLocalLoader or initOnlineLoader, and either may be absent. next() keeps one
 * look-ahead object per stream and returns whichever sorts first under the sort condition chosen
 * at construction. Both sources must already be sorted the same way for the output to be ordered.
 * Sort conditions other than 0 or 1 leave both order strings null and make every comparison a tie,
 * so the local head is returned whenever both exist.
 */
package com.htc.mediamanager.crawler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.LOG;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

public class MediaLoader {
    
    private Context mContext = null;
    private BaseMediaLoader mLocalLoader = null;
    private BaseMediaLoader mOnlineLoader = null;
    /**
     * Package-private. Value 0 selects COMPARATOR_BY_TIME_DESC and 1 selects
     * COMPARATOR_BY_TIME_ASC, and the same value chooses the query order strings.
     */
    int mSortCondition = 0; 
    private String mDefaultSortOrderString_local = null;
    private String mDefaultSortOrderString_cloud = null;
    
    private boolean mRetrieveCloudTitle = false;
    
    // cached
    private MediaObjectEx localTemp = null;
    private MediaObjectEx onlineTemp = null;

    /**
     * Defaults to sort condition 0 with careAboudAllDownload set to true.
     */
    public MediaLoader(Context context) {
    	
    	initParameter(context, 0, true);
    }

    public MediaLoader(Context context, int sortBy, boolean careAboudAllDownload) {
        initParameter(context, sortBy, careAboudAllDownload);
    }

    /**
     * Enable retrieving title operation
     * @param isEnable
     */
    public void enableRetireveCloudTitle(boolean isEnable){
    	mRetrieveCloudTitle = isEnable;
    	// Applies to a loader that already exists; a loader created later by initOnlineLoader gets
    	// the stored flag.
    	if( mOnlineLoader != null ){
    		mOnlineLoader.enableRetrieveTitle(mRetrieveCloudTitle);
    	}
    }
    
    private void initParameter(Context context, int sortBy, boolean careAboudAllDownload){
    	mContext = context;
        mSortCondition = sortBy;
        mDefaultSortOrderString_local = getSortOrderString_local(mContext, mSortCondition, careAboudAllDownload);
        mDefaultSortOrderString_cloud = getSortOrderString_cloud(mContext, mSortCondition);
    }

    /**
     * Init local query
     * @param uri
     * @param where
     * @param args
     */
    public void initLocalLoader(Uri uri, String where, String[] args){
        initLocalLoader(uri, where, args, false);
    }
    
    public void initLocalLoader(Uri uri, String where, String[] args, boolean loadShoebox){
        // The query runs here rather than on the first next(), so getLocalTotalMediaCount is valid
        // right after this call. On failure the loader is closed and set to null, and the merge
        // continues with the cloud stream only.
        mLocalLoader = new LocalMediaLoader(mContext, uri, where, args, mDefaultSortOrderString_local, loadShoebox);
        try{
            mLocalLoader.startQuery();
        } catch (Exception e){
            LOG.W("MediaLoader", "[initLocalLoader]: " + e.getMessage());
            e.printStackTrace();
            if (mLocalLoader != null) {
                mLocalLoader.close();
            }
            mLocalLoader = null;
        }
    }
    
   /**
    * searchParam is positional: index 0 is a Uri, 1 a selection String, 2 a String[] of arguments.
    * Entries of the wrong type are ignored, and without both a Uri and a selection no loader is
    * created. The sort order used is always mDefaultSortOrderString_cloud.
    */
   public void initOnlineLoader(Object[] searchParam) {
        if (searchParam == null) {
            return;
        }

        // Without a context, or when PPClientWrapper.isPPLogin returns false, no cloud loader is
        // built here.
        if (mContext != null && PPClientWrapper.isPPLogin(mContext)) {
            Uri uri = null;
            String where = null;
            String[] args = null;

            if (searchParam.length > 0 && searchParam[0] != null && searchParam[0] instanceof Uri)
                uri = (Uri) searchParam[0];

            if (searchParam.length > 1 && searchParam[1] != null && searchParam[1] instanceof String)
                where = (String) searchParam[1];

            if (searchParam.length > 2 && searchParam[2] != null && searchParam[2] instanceof String[]) {
                args = (String[]) searchParam[2];
            }

            if( uri != null && where != null ){
                try{
                	mOnlineLoader = new OnlineMediaLoader(mContext, uri, where, args, mDefaultSortOrderString_cloud);                    
                	mOnlineLoader.enableRetrieveTitle(mRetrieveCloudTitle);
                	mOnlineLoader.startQuery();
                } catch (Exception e){
                	LOG.W("MediaLoader", "[initOnlineLoader]: " + e.getMessage());
                	e.printStackTrace();
                	if (mOnlineLoader != null) {
                		mOnlineLoader.close();
                	}
                	mOnlineLoader = null;
                }
            }
        } else {
            LOG.W("MediaLoader", "mContext == null || PP is not log in || PP is not install");
        }
    }

    /**
     * 
     * @param mediaType media type for the online media filter
     * @param serviceType service types for the service filter
     * @param loadDedupCloud
     */
    public void initOnlineLoader_default(int mediaType, int serviceType, boolean loadDedupCloud) {
    	
        String mediafilter = MPSQLDescriptions.getMediaFilter_online(mediaType);
        String serviceFilter = MPSQLDescriptions.getServiceTypeFilter(mContext, serviceType, true);
        
        String queryWhere = null;
        // Both filters must be non-empty. If either is empty, no where clause is built and
        // initOnlineLoader is not called.
        if (!TextUtils.isEmpty(mediafilter) && !TextUtils.isEmpty(serviceFilter)) {
            queryWhere = MPSQLDescriptions.AND(new String[] {
            		mediafilter, 
            		serviceFilter,
                    MPSQLDescriptions.getDefaultShowFilter_Cloud(mContext, loadDedupCloud)
            });
        }

        if (!TextUtils.isEmpty(queryWhere)) {
            Uri queryUri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
            Object[] param = {
                    queryUri,
                    queryWhere,
                    null,
                    mDefaultSortOrderString_cloud
            };

        	initOnlineLoader(param);
        }
    }
    
    public void close(){
        if(mLocalLoader != null ){
            mLocalLoader.close();
        }
        if( mOnlineLoader != null ){
            mOnlineLoader.close();
        }       
    }

    public MediaObjectEx next(){       
    	MediaObjectEx mo = null;

    	// Only an empty head is refilled, so a head left over from the previous call is compared
    	// again rather than lost.
    	if( mLocalLoader != null && localTemp == null){
    		localTemp = mLocalLoader.next();
    	}

    	if( mOnlineLoader != null && onlineTemp == null ) {
    		onlineTemp = mOnlineLoader.next();
    	}
  
    	if( localTemp != null && onlineTemp != null) 
    	{
    		int compareResult = compareWith(localTemp, onlineTemp);
    		// Ties go to local. For example, with condition 0, if COMPARATOR_BY_TIME_DESC reports
    		// two heads as equal, the local object is returned and the cloud object waits for the
    		// next call.
    		if( compareResult <= 0 ){
    			mo = localTemp;
    			localTemp = null;
    		} else {
    			mo = onlineTemp;
    			onlineTemp = null;
    		}
    	} else if( localTemp != null && onlineTemp == null ){
    		mo = localTemp;
    		localTemp = null;
    	} else if(localTemp == null && onlineTemp != null) {
    		mo = onlineTemp;    		
    		onlineTemp = null;
    	}
    	// Returns null only when both streams are exhausted or absent.
    	return mo;
    }    
    
    
    /**
     * The count comes from the current cursor. Once the local loader has returned its last row,
     * its cursor is dropped and this returns 0.
     */
    public int getLocalTotalMediaCount(){
    	int number = 0;
    	if(mLocalLoader!=null){
    		number = mLocalLoader.getCursorCount();
    	}
    	return number;
    }
    
    public int getCloudTotalMediaCount(){
    	int number = 0;
    	if(mOnlineLoader!=null){
    		number = mOnlineLoader.getCursorCount();
    	}
    	return number;
    }  
    
    private int compareWith(MediaObjectEx local, MediaObjectEx online){
    	// next() calls this only with both heads non-null, so the -1 default is not reached from
    	// there.
    	int compare = -1;
    	if( (local != null) && (online != null) ){
	    	switch( mSortCondition ){
	    	case 0:
	    		compare = MediaObject.COMPARATOR_BY_TIME_DESC.compare(local, online);
	    		break;
	    	case 1:
	    		compare = MediaObject.COMPARATOR_BY_TIME_ASC.compare(local, online);
	    		break;
	    	default:
	    		compare = 0;
	    		break;
	    	}
    	} else {
            LOG.W("MediaLoader", "[compareWith], should not into here (local == null || online == null)");
    	}

    	return compare;
    }

    /**
     * Returns null for any condition other than 0 or 1; BaseMediaLoader then orders by ascending
     * _id.
     */
    private static String getSortOrderString_cloud(Context context, int sortCondition) {
        String strOrderString = null;
        switch (sortCondition) {
            case 0:
                strOrderString = MPSQLDescriptions.getSortOrder_ByTime_cloud(context, 2);
                break;

            case 1:
                strOrderString = MPSQLDescriptions.getSortOrder_ByTime_cloud(context, 1);
                break;

            default:

                break;
        }
        return strOrderString;
    }

    private static String getSortOrderString_local(Context context, int sortCondition, boolean careAboutAllDownload) {
        String strOrderString = null;
        switch (sortCondition) {
        case 0:
            strOrderString = MPSQLDescriptions.getSortOrder_ByTime(context, 2, careAboutAllDownload);
            break;

        case 1:
            strOrderString = MPSQLDescriptions.getSortOrder_ByTime(context, 1, careAboutAllDownload);
            break;

        default:

            break;
        }
        return strOrderString;
    }
}
