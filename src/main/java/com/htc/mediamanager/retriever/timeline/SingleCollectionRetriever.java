/*
 * Resolves one timeline collection (moment, day, month or year) from its type string and id. It
 * first tries a cheap build from the id alone, for day, month and year types. It then loads
 * matching media from the local provider and the cloud store through a MediaLoader whose time
 * filters come from MPDescriptions. The loaded rows are passed to TimelineCollectionRetriever to
 * form base units, merged to the requested level, and searched for the id. If nothing matches, it
 * falls back to a full timeline scan and merge.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Calendar;

class SingleCollectionRetriever {
    private static String LOG_TAG = "SingleCollectionRetriever";

    /**
     * Returns the collection of the given type whose id matches, or null. The special type
     * COLLECTION_TIMELINE_MEDIAS is answered before any id or type check, so its id argument is
     * not used.
     */
    public static Collection getCollection(Context context, String collectionType, String id, Bundle extra) {
        LOG.I(LOG_TAG, "[getCollection]: type = " + collectionType + ", id = " + id);
        Collection c = null;
        
        if(collectionType != null && collectionType.equals("COLLECTION_TIMELINE_MEDIAS")){
            String name ;
            
            if (Constants.isSupportChinaSenseFeature())
                name = context.getString(R.string.mediamanager_camera_shots);
            else
                name = context.getString(R.string.mediamanager_timeline_medias);
            
            // The name shown depends on isSupportChinaSenseFeature(). The id and type both use the
            // constant string.
            c = new TimelineCollection("COLLECTION_TIMELINE_MEDIAS", 
                "COLLECTION_TIMELINE_MEDIAS", name, 7);
            return c;
        }
        
        long timeCost = System.currentTimeMillis();
        // c is still null at this point, so a null type or id returns null.
        if(collectionType == null || id == null) return c;
        Collection result = null;

        // check if support this type
        boolean supportType = 
            (collectionType.equals("collection_timeline_moment") 
                || collectionType.equals("collection_timeline_day")
                || collectionType.equals("collection_timeline_month")
                || collectionType.equals("collection_timeline_year"));

        // Unknown types return null here. Because of this check, getLevelFromType below is never
        // called with a type it rejects.
        if(!supportType) return result;

        // The quick path runs only when extra has quick_get_collection set to true. It returns
        // null for moment types, and any null result falls through to the full load.
        boolean quickGet = (extra != null ? 
                            extra.getBoolean("quick_get_collection", false)
                            : false);
        
        if(quickGet){
            result = getCollection_quick(context, collectionType, id, extra);
            if(result != null) return result;
        }

        // get media list via basic information
        MediaLoader loader = getMediaLoader(context, collectionType, id, extra);
        
        // getMediaLoader always returns a new loader. This branch reads whichever local and online
        // sources it managed to initialize.
        if ( loader != null) {
            ArrayList<Collection> collectionList = new ArrayList<Collection>();
            
            try {
                // Load exceptions are logged and swallowed, so a failed load leaves collectionList
                // empty or partly filled. The finally block closes the loader in every case.
                TimelineCollectionRetriever.doLoadDataFromCursor(context, collectionList, loader, extra, null, null);
            } catch(Exception ex) {
                LOG.E(LOG_TAG, "[getCollection] Exception = " + ex);
                ex.printStackTrace();
            } finally {
                loader.close();
            }
            
            ArrayList<Collection> mergeCollectionList = new ArrayList<Collection>();
            mergeCollectionList.addAll(collectionList);

            // The loaded base units are merged up to the requested level (moment 0, day 1, month
            // 2, year 3) before ids are compared, because the id refers to a merged collection.
            int collecType = getLevelFromType(collectionType);
            mergeCollectionList = TimelineCollectionRetriever.mergeBaseUnit(context, mergeCollectionList, collecType, extra);
            if ( mergeCollectionList != null ){
                for ( int i = 0; i < mergeCollectionList.size(); i++ ){
                    Collection mergeCollection = mergeCollectionList.get(i);
                    if ( mergeCollection == null )
                        continue;
                    // The first collection whose id matches is taken, and the search stops there.
                    if ( id.equals(mergeCollection.getId() ) ){
                        result = mergeCollection;
                        break;
                    }
                }
            }
        }
        

        // The full search rebuilds every timeline base unit, so it is much more expensive than the
        // filtered load above.
        if (result == null) {
            // fall back to searching all timeline collections
            result = fullSearch(context, collectionType, id, extra); 
        }
        
        // The "NO_ADDRESS" name is turned into a null name before the collection is returned.
        if(result != null && result.getName() != null && result.getName().equals("NO_ADDRESS")){
            result.setName(null);
        }
        
        LOG.D(LOG_TAG, "[getCollection]: time cost: " + (System.currentTimeMillis() - timeCost));
        return result;
    }

    /**
     * Builds a TimelineCollection from the id alone, with no query, for day, month and year types.
     * The date name is set from the time that the id encodes. Moment types only log a warning and
     * return null.
     */
    private static Collection getCollection_quick(Context context, String collectionType, String id, Bundle extra) {
        LOG.I(LOG_TAG, "[getCollection_quick]: type = " + collectionType + ", id = " + id);

        long timeCost = System.currentTimeMillis();
        TimelineCollection tc = null;
        
        // check if support this type
        boolean supportType = 
            (collectionType.equals("collection_timeline_day")
                || collectionType.equals("collection_timeline_month")
                || collectionType.equals("collection_timeline_year"));
        
        // getTimeFromId parses the id with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException out of this method.
        if (supportType) {
            tc = new TimelineCollection(collectionType, id, null, 
                        getLevelFromType(collectionType));
            // set date name
            long time = getTimeFromId(collectionType, id);
            tc.setDateName(context, time);
        } 
        else LOG.W(LOG_TAG, "[getCollection_quick] not support this type: " + collectionType);

        LOG.D(LOG_TAG, "[getCollection_quick]: time cost = " 
                        + (System.currentTimeMillis() - timeCost) 
                        + ", return " + tc);
        return tc;
    }
    
    /**
     * Converts a day id (yyyymmdd), month id (yyyymm) or year id (yyyy) to epoch milliseconds in
     * the default time zone. Month and year ids use day 1, and year ids also use month index 0.
     */
    private static long getTimeFromId(String collectionType, String id) {
        int imgDay=0, imgMonth=0, imgYear=0;
        // check if support this type, ids are "yyyymmdd", "yyyymm" or "yyyy"
        boolean supportType = 
            (collectionType.equals("collection_timeline_day")
                || collectionType.equals("collection_timeline_month")
                || collectionType.equals("collection_timeline_year"));

        if (!supportType)
            throw new IllegalArgumentException("not support this type " + collectionType);

        // The type check above already makes the final else unreachable for valid types. A
        // non-numeric id throws here.
        int iId = Integer.parseInt(id);

        if(collectionType.equals("collection_timeline_day")){
            imgDay = iId % 100;
            imgMonth = (iId/100) % 100 - 1;
            imgYear = (iId/10000);
        }
        else if(collectionType.equals("collection_timeline_month")){
            imgDay = 1;
            // For month id 201012, month index is 12 - 1 = 11 and year is 201012 / 100 = 2010.
            imgMonth = iId % 100 -1;
            imgYear = (iId/100);
        }
        else if(collectionType.equals("collection_timeline_year")){
            imgDay = 1;
            imgMonth = 0;
            imgYear = iId;
        }
        else{
            throw new IllegalArgumentException("not support this type " + collectionType);  
        }
                        
        LOG.I(LOG_TAG, "[getTimeFromId]: type = " + collectionType + ", id = " + id);
        LOG.D(LOG_TAG, "[getTimeFromId]: year = " + imgYear + ", month = " + imgMonth + ", day = " + imgDay);

        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set, so hour, minute, second and millisecond keep the
        // current time of day from Calendar.getInstance().
        cal.set(imgYear,imgMonth,imgDay);
        return cal.getTimeInMillis(); 
    }
    
    /**
     * Creates a loader and tries to set up two sources. The local provider uses a time filter, the
     * media filter (with custom image, video and file conditions from extra) and the base timeline
     * condition. The cloud store uses a media filter, a time filter and the default cloud show
     * filter. Each source is set up only when both its media and time filters are non-empty, so a
     * moment id with no matching row leaves that source unset.
     */
    private static MediaLoader getMediaLoader(Context context, String collectionType, String id, Bundle extra){
        MediaLoader loader = new MediaLoader(context);
        String timeFilter, mediaFilter;
        
        String custom_image_where = (extra != null ? extra.getString("key_custom_image_where") : null);
        String custom_video_where = (extra != null ? extra.getString("key_custom_video_where") : null);
        String custom_files_where = (extra != null ? extra.getString("key_custom_files_where") : null);
        
        // prepare for local MediaProvider
        mediaFilter = MPSQLDescriptions.getMediaFileFilter_local(
                        1023, custom_image_where, custom_video_where, custom_files_where);
        // prepare for time filter via type
        timeFilter = getTimeRangeFilter(context, collectionType, id, extra, false);
        
        // A null time filter happens for a moment id when the v_folder lookup finds no row.
        if(TextUtils.isEmpty(mediaFilter) || TextUtils.isEmpty(timeFilter)){
            LOG.I(LOG_TAG, "[getMediaLoader]: can't init local loader");
        }
        else{
           // get the final string where
           String where = MPSQLDescriptions.AND(new String[]{
                           timeFilter
                           , mediaFilter
                           , MPDescriptions.getTimelneBaseWhereCondition_Local(context)
           });

           boolean enable_coverlist = extra != null ? extra.getBoolean("key_boolean_enable_coverlist", false) : false;
           // The cover-list size is read only when key_boolean_enable_coverlist is true; otherwise
           // it stays 0.
           int size_coverlist = (enable_coverlist ? (extra != null ? extra.getInt("key_integer_coverlist_size", 0) : 0) : 0);
           int sortorder_coverlist = (extra != null ? extra.getInt("key_integer_coverlist_sortorder", 1) : 1);

           // sort is true only for a positive cover-list size together with sort order 2. The
           // default order of 1 gives false.
           boolean sort = (size_coverlist>0 && sortorder_coverlist==2);

           // This four-argument initLocalLoader overload takes the sort flag; the moment lookups
           // below use the three-argument form.
           loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, null, sort);
        }

        // prepare for online loader
        mediaFilter = MPSQLDescriptions.getMediaFilter_online(1023);
        timeFilter = getTimeRangeFilter(context, collectionType, id, extra, true);
        // Unlike the local branch, the online branch passes media filter first and time filter
        // second to AND.
        if(!TextUtils.isEmpty(mediaFilter) && !TextUtils.isEmpty(timeFilter)){
            // get the final string where
            String where = MPSQLDescriptions.AND(new String[]{
                            mediaFilter
                            , timeFilter
                            , MPSQLDescriptions.getDefaultShowFilter_Cloud(context, false)
            });
                     
           loader.initOnlineLoader(new Object[]{MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), where});
           // Cloud titles are retrieved only when KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE is
           // true in extra.
           loader.enableRetireveCloudTitle(extra != null ? extra.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false) : false);
        }
        else{
           LOG.I(LOG_TAG, "[getMediaLoader]: can't init online loader");
        }

        return loader;
    }
    
    /**
     * Picks the time filter for the type. Day, month and year parse the id as an integer and use
     * MPDescriptions ranges. Moment looks up a row in the v_folder to get a reference time. online
     * selects the cloud form of each filter. Any other type yields null.
     */
    private static String getTimeRangeFilter(Context context, String collectionType, String id, Bundle extra, boolean online){
        String timeFilter = null;
        
        if(collectionType.equals("collection_timeline_moment")){
            if(online) timeFilter = getTimeRangeFilter_moment_online(context, id);
            else timeFilter = getTimeRangeFilter_moment_local(context, id);
        }
        else if(collectionType.equals("collection_timeline_day")){
            timeFilter = MPDescriptions.getCollectionFilter_day(context, Integer.valueOf(id), online);
        }
        else if(collectionType.equals("collection_timeline_month")){
            timeFilter = MPDescriptions.getCollectionFilter_month(context, Integer.valueOf(id), online);
        }
        else if(collectionType.equals("collection_timeline_year")){
            timeFilter = MPDescriptions.getCollectionFilter_year(context, Integer.valueOf(id), online);
        }
        
        return timeFilter;
    }
    
    /**
     * Finds the first local row whose v_folder equals id and returns a time filter covering 24
     * hours (86,400,000 ms) on each side of that row's date. If no row is found or the read fails,
     * it returns null.
     */
    private static String getTimeRangeFilter_moment_local(Context context, String id){
        String timeFilter = null;
        
        // use v_folder to search timeline range
        MediaLoader tempLoader = new MediaLoader(context);
        // Single quotes in id are doubled so that the value stays inside the SQL string literal.
        tempLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "v_folder is '" + id.replace("'", "''") + "'", null);
        
        MediaObjectEx imgEx = null;
        try{
            imgEx = tempLoader.next();
        }  catch(Exception ex) {
            LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_local] exception = " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            tempLoader.close();
        }
        
        if(imgEx != null){
            long date = imgEx.getDateTime();
            // For a row dated at time T ms, the range is [T - 86400000, T + 86400000], and the
            // local CASE chain decides which column is compared.
            timeFilter = MPDescriptions.getTimeWhere(context, date-86400000, date+86400000, false);
        }
        else{
            LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_local], mo is null");
        }

        return timeFilter;
    }
    
    /**
     * Cloud counterpart of getTimeRangeFilter_moment_local, with the same window of 24 hours on
     * each side. The id is passed as a selection argument rather than placed in the SQL text.
     */
    private static String getTimeRangeFilter_moment_online(Context context, String id){
        String timeFilter = null;
        
        // use v_folder to search timeline range
        MediaLoader tempLoader = new MediaLoader(context);
        // The Object array carries the content URI, the selection and its arguments, in the order
        // initOnlineLoader reads them.
        tempLoader.initOnlineLoader(new Object[]{MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), "v_folder is ?", new String[]{id}});
        
        MediaObjectEx moEx = null;
        try{
            moEx = tempLoader.next();
        }  catch(Exception ex) {
            LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_online] exception = " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            tempLoader.close();
        }
        
        if(moEx != null){
            long date = moEx.getDateTime();
            timeFilter = MPDescriptions.getTimeWhere(context, date-86400000, date+86400000, true);
        }
        else{
            LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_online], mo is null");
        }

        return timeFilter;
    }

    /**
     * Builds every timeline base unit, merges them to the requested level and returns the
     * collection whose id matches, or null.
     */
    private static Collection fullSearch(Context context, String collectionType, String id, Bundle extra){
        // 1023 is the same media-type value that getMediaLoader passes to the local and online
        // filters.
        ArrayList<Collection> collectionList = TimelineCollectionRetriever.getTimelineBaseUnit(context, 1023, extra , null, null);
        Collection result = null;
        int collecType = getLevelFromType(collectionType);
        collectionList= TimelineCollectionRetriever.mergeBaseUnit(context, collectionList, collecType, extra);
        if ( collectionList != null ){
            for ( int i = 0; i < collectionList.size(); i++ ){
                Collection mergeCollection = collectionList.get(i);
                if ( mergeCollection == null )
                    continue;
                // The loop does not break, so when several collections share the id, the last one
                // is returned.
                if ( id.equals(mergeCollection.getId() ) ){
                    result = mergeCollection;
                }
            }
        } 
        LOG.I(LOG_TAG, "[fullSearch]: return = " + result);
        return result;
    }
    
    /**
     * Maps the type string to the merge level used by TimelineCollectionRetriever: moment 0, day
     * 1, month 2, year 3. Any other string throws IllegalArgumentException.
     */
    private static int getLevelFromType(String collectionType) {
        int collecType=0;
        if(collectionType.equals("collection_timeline_moment")){
            collecType = 0;
        } else if(collectionType.equals("collection_timeline_day")){
            collecType = 1;
        } else if(collectionType.equals("collection_timeline_month")){
            collecType = 2;
        } else if(collectionType.equals("collection_timeline_year")){
            collecType = 3;
        } else {
            throw new IllegalArgumentException("type '" + collectionType + "' is not define in timeline");
        }
        return collecType;
    }
}
