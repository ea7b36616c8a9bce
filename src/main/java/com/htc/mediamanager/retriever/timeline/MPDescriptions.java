/*
 * Builds SQL WHERE fragments for timeline queries against the local media provider and the cloud
 * store. The day, month and year filters turn a numeric collection id into a local-time
 * millisecond range and pass it to getTimeWhere. getTimeWhere uses nested CASE expressions to
 * choose, row by row, which date column is tested. Moment filters join a v_folder IN list with a
 * time range and an optional latitude/longitude box built by getSmartEventFilter. Fragments are
 * combined through MPSQLDescriptions.AND and OR, which receive null for parts that do not apply.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.Context;

import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class MPDescriptions {
    
    /**
     * Column list for media queries; it mixes provider columns with v_folder, favorite, htc_type
     * and is_drm. No method in this class reads it.
     */
    public static final String[] SC_IMAGES_PROJECTION = new String[]{
        "_data",
        "date_modified",
        "date_added",
        "mime_type",
        "_size",
        "datetaken",
        "bucket_id",
        "bucket_display_name",
        "orientation",
        "latitude",
        "longitude",
        "media_type",
        "v_folder",
        "_id",
        "favorite",
        "htc_type",
        "is_drm",
    };
    
    /**
     * Returns the base local timeline condition: an exclusion filter, an optional camera-shot
     * filter and the default local show filter, joined with AND.
     */
    public static String getTimelneBaseWhereCondition_Local(Context ctx){
        String exFilter; //exclude video highlight files, download files, screen shots, hidden albums
        String finalSQLWheer;
        
        // When isSupportChinaSenseFeature() is true, nothing is excluded here and the camera-shot
        // filter is added in the AND below instead. Otherwise the four exclusion conditions are
        // ORed together and negated.
        if(Constants.isSupportChinaSenseFeature()){
            exFilter = null;
        }
        else
            exFilter = "(NOT" + MPSQLDescriptions.OR(new String[]{
                        MPSQLDescriptions.SQL_VIDEOHIGHLIGHT_DEFAULT_WHERE,
                        MPSQLDescriptions.getAllDownloadSQLWhere(ctx),
                        MPSQLDescriptions.getScreenShotsSQLWhere(ctx),
                        HidedAlbumHelper.getHidedAlbumFilter(ctx, false),
            }) + ")";
        
        // Slots that do not apply in the current mode are passed as null rather than left out, so
        // the array always has three entries.
        finalSQLWheer = MPSQLDescriptions.AND(		
                new String[]{
                        exFilter, //exclude video highlight files, download files, screen shots, hidden albums
                        (Constants.isSupportChinaSenseFeature()? MPSQLDescriptions.getCamerashotSQLWhere(ctx) : null),
                        MPSQLDescriptions.getDefaultShowFilter_Local(ctx)
                }
        );
        
        return finalSQLWheer;
    }
    
    /**
     * A row matches if its v_folder is in vfolderList, or if it has no v_folder and passes the
     * time and location filter. The second branch therefore only picks up media that are not
     * already grouped into a folder.
     */
    public static String getCollectionFilter_moment(Context context, ArrayList<String> vfolderList
                            , long minTime, long maxTime, float minLat, float maxLat, float minLng, float maxLng, boolean isCloudDB) {
        String vfWhere = getVfolderFilter(vfolderList);
        
        String smartFilter = getSmartEventFilter(context, minTime, maxTime, minLat, maxLat, minLng, maxLng, isCloudDB);
        
        String finalSQLWhere = MPSQLDescriptions.OR(vfWhere,
                            MPSQLDescriptions.AND(	"(v_folder IS NULL)",
                            smartFilter)
        );
        
        return finalSQLWhere;
    }
    
    public static String getCollectionFilter_day(Context context, int childId, boolean isCloudDB) {
        // childId is read as yyyymmdd. For 20101107 this gives day 7, month index 10 (Calendar
        // months start at 0) and year 2010.
        int imgDay = childId % 100;
        int imgMonth = (childId/100) % 100 - 1;
        int imgYear = (childId/10000);			
        
        Calendar cal = Calendar.getInstance();
        cal.set(imgYear, imgMonth, imgDay, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.setTimeZone(TimeZone.getDefault());
        long minTime = cal.getTimeInMillis();
        // Adding one calendar day makes the range run from local midnight to 23:59:59.999 that day,
        // even when daylight saving time makes the day shorter or longer than 24 hours.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long maxTime = cal.getTimeInMillis() - 1;
        return getTimeWhere(context, minTime, maxTime, isCloudDB);
    }
    
    /**
     * childId is read as yyyymm. For 201012 this gives year 2010 and month index 11. The range
     * starts at local midnight on the 1st of that month.
     */
    public static String getCollectionFilter_month(Context context, int childId, boolean isCloudDB) {
        int imgYear = childId / 100;			
        int imgMonth = childId % 100 - 1;
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.set(imgYear, imgMonth, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long minTime = cal.getTimeInMillis();
        
        // Month index 12 is passed for a December id. The lenient Calendar rolls it over to
        // January of the next year, and subtracting 1 ms gives the last millisecond of the
        // requested month.
        cal.set(imgYear, imgMonth + 1, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long maxTime = cal.getTimeInMillis() -1;

        return getTimeWhere(context, minTime, maxTime, isCloudDB);
    }
    
    /**
     * childId is the plain year. The range runs from local midnight on January 1 to 1 ms before
     * January 1 of the following year.
     */
    public static String getCollectionFilter_year(Context context, int childId, boolean isCloudDB) {
        int imgYear = childId;
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.set(imgYear, 0, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long minTime = cal.getTimeInMillis();
        
        cal.set(imgYear + 1, 0, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long maxTime = cal.getTimeInMillis() -1;

        return getTimeWhere(context, minTime, maxTime, isCloudDB);
    }
    
    /**
     * Builds a CASE expression that chooses, per row, which date column to test against the
     * millisecond range [minTime, maxTime], both ends inclusive. A positive date_user always wins.
     * For the cloud store, datetime is tested otherwise. For the local store, the fallback depends
     * on whether the row is a download.
     */
    public static String getTimeWhere(Context ctx, long minTime, long maxTime, boolean isCloudDB){
        String timeWhere = null;
        if(isCloudDB){
            String timeWhere_user = "(date_user BETWEEN " + minTime + " AND " + maxTime + ")";
            String timeWhere_date = "(datetime BETWEEN " + minTime + " AND " + maxTime + ")";
            timeWhere = "(CASE WHEN (IFNULL(date_user,0)>0) THEN "
                            + timeWhere_user 
                            + " ELSE " 
                            + timeWhere_date
                            + " END)";
        } else {
            String sqlWhere_download = MPSQLDescriptions.getAllDownloadSQLWhere(ctx);
            
            String timeWhere_user = "(date_user BETWEEN " + minTime + " AND " + maxTime + ")";
            String timeWhere_takenDate = "(datetaken BETWEEN " + minTime + " AND " + maxTime + ")";
            // date_modified and date_added are compared in seconds, so both bounds are divided by
            // 1000. datetaken and date_user use the millisecond bounds unchanged.
            String timeWhere_modify = "(date_modified BETWEEN " + (minTime / 1000) + " AND " + (maxTime / 1000) + ")";
            String timeWhere_add = "(date_added BETWEEN " + (minTime / 1000) + " AND " + (maxTime / 1000) + ")";
            
            // use date taken when set, otherwise date modified
            String timeWhere_major_1 = "(CASE WHEN (IFNULL(datetaken,0)>0) THEN "
                            + timeWhere_takenDate 
                            + " ELSE " 
                            + timeWhere_modify
                            + " END)";
                    
            // download files: use date modified when set, otherwise date added
            String timeWhere_major_2 = "(CASE WHEN (IFNULL(date_modified,0)>0) THEN "
                            + timeWhere_modify 
                            + " ELSE "
                            + timeWhere_add
                            + " END)";
            
            // Download rows use the date_modified/date_added chain, and all other rows use the
            // datetaken/date_modified chain. For a non-download row with datetaken 0 and
            // date_modified 1500000000, the seconds comparison decides.
            String timeWhere_notPhoto = "(CASE WHEN "
                            + sqlWhere_download
                            + " THEN " 
                            + timeWhere_major_2
                            + " ELSE "
                            + timeWhere_major_1
                            + " END)";

            // The outer CASE lets a positive date_user override both chains, so a date set on a
            // row takes precedence over all file dates.
            timeWhere = "(CASE WHEN (IFNULL(date_user,0)>0) THEN " 
                            + timeWhere_user 
                            + " ELSE "
                            + timeWhere_notPhoto
                            + " END)"
                            ;
        }
        return timeWhere;
    }
    
    /**
     * Returns the time filter from getTimeWhere, ANDed with a location condition when both corner
     * points are valid. The block comment below shows the shape of the result.
     */
    private static String getSmartEventFilter (Context context, long minTime, long maxTime, float minLat, float maxLat, float minLng, float maxLng, boolean isCloudDB) {
        /*
                (time range)
                AND 
                (
                (LATITUDE IS NULL OR LONGITUDE IS NULL) 
                OR
                (LATITUDE = 0 AND LONGITUDE = 0)
                OR 
                    ((latitude in range) AND (longitude in range))
                )
         */
        boolean isValidLatence = (GeoInfoHelper.isValidateLatLng(minLat, minLng) && GeoInfoHelper.isValidateLatLng(maxLat, maxLng));
        
        String timeWhere = getTimeWhere(context, minTime, maxTime, isCloudDB);
                        

        String smartEventWhere = null;
        String latlngWhere = null;
        
        // The location condition is built only when both corners pass
        // GeoInfoHelper.isValidateLatLng. Otherwise latlngWhere stays null and is passed to AND as
        // is.
        if (isValidLatence) {
            // for no latitude and longitude value
            latlngWhere = "(" +
                "(" +
                "latitude is null" +
                " OR " +
                "longitude is null" +
                ")";

            // for latitude and longitude value is 0
            latlngWhere += (" OR " +
                "(" +
                "latitude=0" +
                " AND " +
                "longitude=0" +
                ")");
            
            // The bounds come from GeoInfoHelper instead of the raw corners. Rows with a null
            // coordinate or with exactly (0, 0) match even when they lie outside this box.
            latlngWhere += (" OR (" + 
                "(" + 
                    "latitude<=" + 
                    GeoInfoHelper.getMaxLatitude(maxLat) +
                    " AND " + 
                    "latitude>=" + 
                    GeoInfoHelper.getMinLatitude(minLat) +
                ")" +
                " AND " +
                "(" +
                    "longitude<=" + 
                    GeoInfoHelper.getMaxLongitude(maxLat, maxLng) +
                    " AND " + 
                    "longitude>=" + 
                    GeoInfoHelper.getMinLongitude(minLat, minLng) +
                ")" +
                "))");
        }
        
        // The time filter is always part of the result; the location part joins it only when it
        // was built above.
        smartEventWhere = MPSQLDescriptions.AND(timeWhere, latlngWhere);
        return smartEventWhere;
    }
    
    /**
     * Builds "(v_folder IN ('a', 'b'))" for the list ["a", "b"]. Each id is placed between quotes
     * as it is. A null or empty list gives null.
     */
    public static String getVfolderFilter(ArrayList<String> vfolderList) {
        String vfolderFilterQuery = null;

        if (vfolderList != null) {
            int index = 0;
            for (String vfolderId : vfolderList) {
                // The first id opens the clause; each later id is appended after a closing quote,
                // a comma and an opening quote. The final quote and both parentheses are added
                // after the loop.
                vfolderFilterQuery = ((index == 0) ? 
                                "(v_folder IN ('" + vfolderId
                                :
                                vfolderFilterQuery + "', '" + vfolderId);
                
                ++index;
            }
            
            // index counts the ids that were appended, so 0 means the list was empty and no clause
            // is produced.
            vfolderFilterQuery = (index != 0) ? 
                    vfolderFilterQuery + "'))"
                    : null;
        }

        return vfolderFilterQuery;
    }
}
