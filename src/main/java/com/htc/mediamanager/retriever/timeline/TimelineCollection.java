/*
 * Groups media into a timeline entry (a moment, day, month or year) and builds the query filters
 * that fetch that entry's media again. A builder seeds an entry with initRange, tests later items
 * with inRange, widens the time and location bounds with updateTimeInfo and updateLocationInfo,
 * and may fold neighbouring entries together with mergeEvent. Cover picks are kept per entry by
 * updateCover and updateCoverMediaList. packageToBundle copies the bounds and folder ids into the
 * bundle extra, and for moments the static getCollectionFilter reads them back from that bundle.
 * So a moment must be packaged before getWhereParams or getOnlineSearchPattern can filter it.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.search.SearchDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class TimelineCollection  extends Collection{
	private static final String LOG_TAG = "TimelineCollection";
	/**
	 * 255 lies outside every valid latitude and longitude, so these bounds start out unset;
	 * updateLocationInfo overwrites all four at the first valid point.
	 */
	float mLatitudeStart = 255.0F, mLatitudeEnd = 255.0F, mLongitudeStart = 255.0F, mLongitudeEnd = 255.0F;
	/**
	 * -1 means no time is known yet; updateTimeInfo treats any value of zero or below as unset and
	 * replaces it.
	 */
	long mTimeStart = -1L, mTimeEnd = -1L;
	/**
	 * Set by initRange and read by inRange when it is asked to compare the day of year.
	 */
	private int mDayOfYear = -1;
	private int mDayID = -1;//20120201
	private int mMohthID = -1;//201201
	private int mYearID = -1;	
	/**
	 * Folder ids gathered from this entry and from every merged entry, kept without duplicates by
	 * addToVfolderList; moment filters are built from this list.
	 */
	private ArrayList<String> mVfolderList = null;
	/**
	 * Only when this is set does updateVfoler write anything to the databases.
	 */
	private boolean isContainNullVfolder = false;
	/**
	 * When set, getCollectionFilter pushes the moment's end time two hours later, so items taken
	 * just after the last moment still match it.
	 */
	private boolean mLastSmartEvent = false;
	
	
	/**
	 * Copies every range field of baseC. The folder list gets a new ArrayList, so later adds on
	 * the copy do not change baseC's list.
	 */
	public TimelineCollection(TimelineCollection baseC){
		super(baseC);
		this.mLatitudeStart = baseC.mLatitudeStart;
		this.mLatitudeEnd = baseC.mLatitudeEnd;
		this.mLongitudeStart = baseC.mLongitudeStart;
		this.mLongitudeEnd = baseC.mLongitudeEnd;
		this.mTimeStart = baseC.mTimeStart;
		this.mTimeEnd = baseC.mTimeEnd;
		this.mDayOfYear = baseC.mDayOfYear;
		this.mDayID = baseC.mDayID;
		this.mMohthID = baseC.mMohthID;
		this.mYearID = baseC.mYearID;
		if(baseC.mVfolderList != null){
			this.mVfolderList = new ArrayList<String>(baseC.mVfolderList);
		}else{
			this.mVfolderList = null;
		}
		this.isContainNullVfolder = baseC.isContainNullVfolder;
		this.mLastSmartEvent = baseC.mLastSmartEvent;
	}
	
	/**
	 * Source type 1 and media mask 1023 are fixed for every timeline entry. The id is also the
	 * first folder id, unless it is null or empty, which addToVfolderList ignores.
	 */
	public TimelineCollection(String collectionType, String id, String name, int level){
		super(collectionType, id, name);
		mSourceType = 1;
		this.setLevel(level);
		this.setMediaType(1023);
		this.addToVfolderList(id);
	}

	public void setIsContainNullVfloder(){
		isContainNullVfolder = true;
	}
	
	public boolean shouldUpdateVfolder(){
		return isContainNullVfolder;
	}
	
	public void setLastSmartEvent(){
		mLastSmartEvent = true;
	}

	public boolean IsLastSmartEvent(){
		return mLastSmartEvent;
	}
	
	/**
	 * Writes this entry's id into the v_folder column of every row that matches the entry's
	 * folders, time span and area, first in the local store and then in the cloud table. Each
	 * write has its own try block, so a failure in one is logged and the other is still tried.
	 * Nothing happens without a context or when setIsContainNullVfloder was never called.
	 */
	public boolean updateVfoler(Context c){
		boolean result = false;
		LOG.D(LOG_TAG, "[updateVfoler], id = "+mId+", isContainNullVfolder = "+isContainNullVfolder);
		if(c != null && isContainNullVfolder){
			ContentValues value = new ContentValues();
			value.put("v_folder", this.getId());
			//update local db
			{
		 		Uri local_db_uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
		 		String local_db_where = getUpdateVfolderWhere_local(c);
		 		try{
			 		int successCount = c.getContentResolver().update(local_db_uri, value, local_db_where, null);
			 		LOG.D(LOG_TAG, "[updateVfoler] [local] success, id = "+mId + ", count = "+successCount);
		 		}catch(Exception e){
		 			LOG.W(LOG_TAG, "[updateVfolder] [local] failed, type = "+mCollectionType+", id = "+mId);
		 			e.printStackTrace();
		 		}
			}
			
			//update common online db
			{
		 		String online_db_where = getUpdateVfolderWhere_online_db(c);
		 		try{
			 		int successCount = c.getContentResolver().update(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), value, online_db_where, null);
			 		LOG.D(LOG_TAG, "[updateVfoler] [onlie_db] success, id = "+mId + ", count = "+successCount);
		 		}catch(Exception e){
		 			LOG.W(LOG_TAG, "[updateVfolder] [onlie_db] failed, type = "+mCollectionType+", id = "+mId);
		 			e.printStackTrace();
		 		}
			}
		}
		return result;
	}
	
	public int getDayID(){
		return mDayID;
	}
	
	public int getMonthID(){
		return mMohthID;
	}
	
	public int getYearID(){
		return mYearID;
	}
	
	/**
	 * The start only moves earlier and the end only moves later. Only a new end updates the base
	 * time, so getTime follows the latest item added. For example, with a span of 500 to 900, a
	 * time of 400 moves the start, while 1000 moves the end and sets the time to 1000.
	 */
	public void updateTimeInfo(long newTime){
		if(newTime < mTimeStart || mTimeStart <=0){
			mTimeStart = newTime;
		}
		if(newTime > mTimeEnd || mTimeEnd <=0){
			mTimeEnd = newTime;
			setTime(newTime);
		}
	}
	
	/**
	 * Invalid points are dropped. If the entry has no valid location yet, the point becomes both
	 * bounds and the entry's own location. Otherwise the bounds widen to include it, and the
	 * entry's location moves to the point only if setIntoTimelineCollction is true.
	 */
	public void updateLocationInfo(float newLongitude, float newLatitude, boolean setIntoTimelineCollction){
		boolean isvalidate = GeoInfoHelper.isValidateLatLng(newLatitude, newLongitude);
		if(!isvalidate){
			return;
		}
		if(GeoInfoHelper.isValidateLatLng(mLatitude,mLongitude)){
			if(mLongitudeStart > newLongitude){
				mLongitudeStart = newLongitude;
			}
			if(mLongitudeEnd < newLongitude){
				mLongitudeEnd = newLongitude;
			}
			if(setIntoTimelineCollction){
				this.setLongitude(newLongitude);
			}
			if(newLatitude < mLatitudeStart){
				mLatitudeStart = newLatitude;
			}
			if(newLatitude > mLatitudeEnd){
				mLatitudeEnd = newLatitude;
			}
			if(setIntoTimelineCollction){
				this.setLatitude(newLatitude);
			}
		}else{
			mLongitudeStart = newLongitude;
			mLongitudeEnd = newLongitude;
			this.setLongitude(newLongitude);
			mLatitudeStart = newLatitude;
			mLatitudeEnd = newLatitude;
			this.setLatitude(newLatitude);
		}
		
	}
	
	/**
	 * The checks run in order: day of year, then folder, then time, then location. The first check
	 * that fails decides the result, so a matching folder returns 0 without looking at time or
	 * place.
	 */
	public int inRange(long newTime, String VFolder, float newLatitude, float newLongitude, boolean isCompareDayOfYear){
		int reuslt = 0;
		//0: in range, 1: not in range, 2: not on the same day of year.
		if(isCompareDayOfYear){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(newTime);
			int checkDayOfYear = c.get(Calendar.DAY_OF_YEAR);
			if(checkDayOfYear != mDayOfYear){
				return 2; //not in day, no need to continue.
			}
		}
		//check Vfolder
		if(this.getId() != null && VFolder != null
			&& this.getId().length()>0 && VFolder.length()>0){
			if(!VFolder.equals(this.getId())){
				return 1;//not in vfolder, no need to continue
			}
			return 0; // in vfolder, vfolder not care time & location.
		}
		//check time, allowing up to two hours before the range start
		{
			boolean isInTimeRange = false;
			// 7200000 ms is two hours, and the slack applies to the start only. With a start of
			// 10000000 and an end of 20000000, a time of 3000000 passes because 10000000 - 7200000
			// = 2800000, while 20000001 fails.
			if(mTimeStart - 7200000L <= newTime && newTime <= mTimeEnd){
				isInTimeRange = true;
			}
			if(!isInTimeRange){
				return 1;//not in time range, no need to continue.
			}
		}

		//check location, only when both locations are valid
		{
			// If either the new point or the entry's location is invalid, the location test is
			// skipped and the item counts as in range.
			boolean isValildate = true;
			isValildate = isValildate && (GeoInfoHelper.isValidateLatLng(newLatitude, newLongitude));
			isValildate = isValildate && (GeoInfoHelper.isValidateLatLng(getLatitude(), getLongitude()));
			if(isValildate){
				// The stored bounds are widened by the GeoInfoHelper min and max helpers, and the
				// longitude margin also takes a latitude. The upper bounds are exclusive and the
				// lower bounds are inclusive.
				boolean isInLocationRange = ((GeoInfoHelper.getMaxLatitude(mLatitudeEnd) > newLatitude)
										&& (newLatitude >= GeoInfoHelper.getMinLatitude(mLatitudeStart)))
										&& ((GeoInfoHelper.getMaxLongitude(mLatitudeEnd, mLongitudeEnd) > newLongitude)
										&& (newLongitude >= GeoInfoHelper.getMinLongitude(mLatitudeStart, mLongitudeStart)));
				if(!isInLocationRange){
					return 1;//not in location range, although time is in.
				}
			}
		}
		
		return reuslt;
	}
	
	/**
	 * Call this first on a new entry. It sets the time span, the day of year, and the ids built
	 * from the calendar fields in the default time zone. The day id is year*10000 + month*100 +
	 * day, so month 3 day 7 adds 307 to year*10000, and the month id is year*100 + month.
	 * Calendar.MONTH starts at 0, hence the +1.
	 */
	public void initRange(long initTime, float latitude, float longitude){
		updateTimeInfo(initTime);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(initTime);
		mDayOfYear = c.get(Calendar.DAY_OF_YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		mDayID = year*10000 + month*100 + day;
		mMohthID = year*100 + month;
		mYearID = year;
		updateLocationInfo(longitude, latitude, true);
	}
	
	/**
	 * Adds mediaList to the current cover list, sorts everything the same way updateCover does for
	 * the given order (2 means shoebox rank, anything else means time), and keeps at most
	 * coverCount items. A coverCount of 0, or a null or empty list, leaves the covers as they are.
	 */
	public void mergeCoverMediaList(ArrayList<MediaObject> mediaList, int coverCount, int defaultSortOrder){
		if(0 == coverCount || mediaList == null || mediaList.size() == 0){
			return;
		}
		ArrayList<MediaObject> mCoverList = getCoverMediaList(null);
		if(mCoverList == null){
			mCoverList = new ArrayList<MediaObject>(mediaList);
		}else{
			mCoverList.addAll(mediaList);
		}
		if(mCoverList != null){
			if(defaultSortOrder == 2){
				Collections.sort(mCoverList, COMPARATOR_BY_SHOEBOX_RANK_DESC);
			}else{
				Collections.sort(mCoverList, MediaObject.COMPARATOR_BY_TIME_DESC);
			}
			if(mCoverList.size()> coverCount){
				setCoverMediaList(new ArrayList<MediaObject>(mCoverList.subList(0, coverCount)));
			}else{
				setCoverMediaList(mCoverList);
			}
		}
	}
	
	/**
	 * Folds mergeC into this entry. Folder ids are added to this entry's list, and all media
	 * counts are summed, so merging the same entry twice counts its media twice. Time bounds take
	 * the wider of the two spans, and contained media types are OR-ed. Location and the newer
	 * entry's identity (time, date ids, date name, cover, and optionally the id) are copied only
	 * under the conditions below.
	 */
	public void mergeEvent(TimelineCollection mergeC, boolean isMergeID, boolean always_merrge_location){
		if(mergeC == null){
			return;
		}
		if(mergeC.mVfolderList != null){
			for(String vfolder_id : mergeC.mVfolderList){
				this.addToVfolderList(vfolder_id);
			}
		}
		boolean isNormalValidateLocation = GeoInfoHelper.isValidateLatLng(this.getLatitude(), this.getLongitude());
		boolean isMergeValidateLocation = GeoInfoHelper.isValidateLatLng(mergeC.getLatitude(), mergeC.getLongitude());
		boolean isMergeLocation = always_merrge_location;
		boolean isMergeNewer = false;
		if(always_merrge_location){
			isMergeNewer = true;
		}else{
			// The time-descending comparator returns a positive value when this entry's cover
			// sorts after mergeC's cover, which means mergeC holds the newer cover.
			isMergeNewer = MediaObject.COMPARATOR_BY_TIME_DESC.compare(this.getCoverMedia(), mergeC.getCoverMedia()) > 0;
		}
		
		// Location comes from mergeC when always_merrge_location is set, or when mergeC has a
		// valid point and either this entry has none or mergeC is newer.
		if((!isNormalValidateLocation && isMergeValidateLocation) 
			|| (isMergeNewer && isMergeValidateLocation) ){
			isMergeLocation = true;
		}
		
		if(isMergeLocation){
			this.setLatitude(mergeC.getLatitude());
			this.setLongitude(mergeC.getLongitude());
			this.mLatitudeStart = Math.min(mLatitudeStart, mergeC.mLatitudeStart);
			this.mLatitudeEnd = Math.max(mLatitudeEnd, mergeC.mLatitudeEnd);
			this.mLongitudeStart = Math.min(mLongitudeStart, mergeC.mLongitudeStart);
			this.mLongitudeEnd = Math.max(mLongitudeEnd, mergeC.mLongitudeEnd);
		}
		String mergeId = mergeC.getId();
		if(isMergeNewer){
			this.setTime(mergeC.getTime());
			this.mDayOfYear = mergeC.mDayOfYear;
			this.mDayID = mergeC.mDayID;
			this.mMohthID = mergeC.mMohthID;
			this.mYearID = mergeC.mYearID;
			this.mDateName = mergeC.mDateName;
			if(isMergeID && mergeId != null){
				this.setId(mergeId);
			}
			this.mCoverImage = mergeC.mCoverImage;
			this.mCoverMedia = mergeC.mCoverMedia;
		}
		this.mTimeStart = Math.min(mTimeStart, mergeC.mTimeStart);
		this.mTimeEnd = Math.max(mTimeEnd, mergeC.mTimeEnd);
		setImageCount(getImageCount() + mergeC.getImageCount());
		setVideoCount(getVideoCount() + mergeC.getVideoCount());
		setDrmImageCount(getDrmImageCount() + mergeC.getDrmImageCount());
		setDrmVideoCount(getDrmVideoCount() + mergeC.getDrmVideoCount());
		setOnlineImageCount(getOnlineImageCount() + mergeC.getOnlineImageCount());
		setOnlineVideoCount(getOnlineVideoCount() + mergeC.getOnlineVideoCount());
		
		{
			//merge contains media type
			int oldContainsFlag = getContainsMediaType();
			oldContainsFlag |= mergeC.getContainsMediaType();
			setContainsMediaType(oldContainsFlag);
		}
		
		// The last-event flag can be gained by merging but is never cleared by it.
		if(mergeC.IsLastSmartEvent()){
			this.setLastSmartEvent();
		}
	}

	/**
	 * Returns null for an unknown type, for a moment with no bundle extra, and for the media type
	 * on the cloud side. Moments read the bundle written by packageToBundle, so the keys here must
	 * match the ones used there. Day, month and year entries parse their id with Integer.valueOf,
	 * so those ids must be numeric or a NumberFormatException is thrown.
	 */
	private static String getCollectionFilter(Context context, Collection c, boolean isCloudDB){
		String filter_collectionType = null;
		String collectionType = c.getCollectionType();
		String collectionId = c.getId();
		if(collectionType.equals("collection_timeline_moment")){
			Bundle appdataBundle = c.getBundleExtra();
			if(appdataBundle == null && collectionType.equals("collection_timeline_moment")){
				LOG.W(LOG_TAG, "[getCollectionFilter], c.getBundleExtra() is null");
				return filter_collectionType;
			}
			long timeStart = appdataBundle.getLong("mTimeStart");
			long timeEnd = appdataBundle.getLong("mTimeEnd");
			float latitudeStart =appdataBundle.getFloat("mLatitudeStart");
			float latitudeEnd = appdataBundle.getFloat("mLatitudeEnd");
			float longitudeStart = appdataBundle.getFloat("mLongitudeStart");
			float longitudeEnd = appdataBundle.getFloat("mLongitudeEnd");
			ArrayList<String> vfolderList = appdataBundle.getStringArrayList("mVfolderList");
			boolean isLastMoment = appdataBundle.getBoolean("mLastSmartEvent", false);
			if(isLastMoment){
				//extend the last moment by two hours
				timeEnd += 7200000L;
			}
			filter_collectionType = MPDescriptions.getCollectionFilter_moment(context, vfolderList, timeStart
					, timeEnd, latitudeStart, latitudeEnd, longitudeStart,longitudeEnd, isCloudDB);
		}else if(collectionType.equals("collection_timeline_day")){
			filter_collectionType = MPDescriptions.getCollectionFilter_day(context, Integer.valueOf(collectionId), isCloudDB);
		}else if(collectionType.equals("collection_timeline_month")){
			filter_collectionType = MPDescriptions.getCollectionFilter_month(context, Integer.valueOf(collectionId), isCloudDB);
		}else if(collectionType.equals("collection_timeline_year")){
			filter_collectionType = MPDescriptions.getCollectionFilter_year(context, Integer.valueOf(collectionId), isCloudDB);
		}else if(collectionType.equals("COLLECTION_TIMELINE_MEDIAS")){
			if(!isCloudDB){
				//exclude downloads and screenshots
				String filter_download_ss_sql = MPSQLDescriptions.OR(MPSQLDescriptions.getAllDownloadSQLWhere(context)
						, MPSQLDescriptions.getScreenShotsSQLWhere(context));
				if(!TextUtils.isEmpty(filter_download_ss_sql)){
					filter_collectionType = "(NOT "+filter_download_ss_sql+")";
				}
			}
		}else{
			LOG.W(LOG_TAG, "[getCollectionFilter], can't recognize this type: "+collectionType);
		}
		
		return filter_collectionType;
	}

	/**
	 * Sorts higher shoebox rank first. Equal ranks fall back to newest first, so a tie still gives
	 * a fixed order.
	 */
	public static Comparator<MediaObject> COMPARATOR_BY_SHOEBOX_RANK_DESC = new Comparator<MediaObject>() {
		@Override
		public int compare(MediaObject lObj, MediaObject rObj) {
			final float lRank = lObj.getShoeboxRank();
			final float rRank = rObj.getShoeboxRank();
			if(lRank > rRank){
				return -1; 
			}else if(lRank < rRank){
				return 1;
			}else{
				return MediaObject.COMPARATOR_BY_TIME_DESC.compare(lObj, rObj);
			}
		}
	};
	
	/**
	 * Returns null unless both the online media filter and the service filter are non-empty. The
	 * folder, time and area part is built from this entry's live fields, not from the bundle.
	 */
	public String getUpdateVfolderWhere_online_db(Context context){
		String where = null;
		String whereVfolder = MPDescriptions.getCollectionFilter_moment(context, mVfolderList,
				mTimeStart, mTimeEnd, mLatitudeStart, mLatitudeEnd, mLongitudeStart, mLongitudeEnd, true);
		String whereOnline = MPSQLDescriptions.getMediaFilter_online(1023);
		String whereCloudManagerService = MPSQLDescriptions.getServiceTypeFilter(context, 30, false);
		
		if(!TextUtils.isEmpty(whereOnline) && !TextUtils.isEmpty(whereCloudManagerService)){
			where = MPSQLDescriptions.AND(new String[]{whereOnline, whereVfolder, whereCloudManagerService});
		}
		return where;
	}
	
	/**
	 * Returns null when the local media filter is empty. Otherwise it joins that filter with the
	 * folder, time and area filter and the base timeline condition used by getWhereParams.
	 */
	private String getUpdateVfolderWhere_local(Context context){
		String where = null;
		String whereVfolder = MPDescriptions.getCollectionFilter_moment(context, mVfolderList,
				mTimeStart, mTimeEnd, mLatitudeStart, mLatitudeEnd, mLongitudeStart, mLongitudeEnd, false);
		String whereLocal = MPSQLDescriptions.getMediaFileFilter_local(1023, null, null, null); 
		String whereValidateTime = MPDescriptions.getTimelneBaseWhereCondition_Local(context); 
		
		if(!TextUtils.isEmpty(whereLocal)){
			where = MPSQLDescriptions.AND(new String[]{whereLocal, whereVfolder ,whereValidateTime});
		}
		return where;
	}
	
	/**
	 * Builds a bundle of uri, where and args for three queries: images, videos, and files. Each
	 * where is the matching type filter plus the collection filter, the caller's custom where, and
	 * the base timeline condition. A null type filter gives a null where for that query, and every
	 * args entry is null.
	 */
	public static Bundle getWhereParams(Context context, Collection c, int requireMediaType, Bundle masterWhereBundle){
		final String collectionFilter = getCollectionFilter(context, c, false);
		final String orgImageFilterPull = MPSQLDescriptions.getImageFilter_Local(requireMediaType);
		final String orgVideoFilterPull = MPSQLDescriptions.getVideoFilter_Local(requireMediaType);
		
		String imageCustomWhere = (masterWhereBundle != null) ? masterWhereBundle.getString("key_custom_image_where") : null;
		String videoCustomWhere = (masterWhereBundle != null) ? masterWhereBundle.getString("key_custom_video_where") : null;
		String filesCustomWhere = (masterWhereBundle != null) ? masterWhereBundle.getString("key_custom_files_where") : null;
		
		final String imageWhere, videoWhere, filesWhere;
		
		String validateInfoFilter = MPDescriptions.getTimelneBaseWhereCondition_Local(context);
		
		if(orgImageFilterPull != null && orgImageFilterPull.length() > 0){
			imageWhere = MPSQLDescriptions.AND(new String[]{orgImageFilterPull, collectionFilter, imageCustomWhere, validateInfoFilter});
		}else{
			imageWhere = null;
		}
		
		if(orgVideoFilterPull != null && orgVideoFilterPull.length() > 0){
			videoWhere = MPSQLDescriptions.AND(new String[]{orgVideoFilterPull, collectionFilter, videoCustomWhere, validateInfoFilter});
		}else{
			videoWhere = null;
		}
	
		// The files query spans both kinds, so each kind's filter is tied to its own media_type
		// value (1 for image, 3 for video) before the two parts are OR-ed. Otherwise one kind's
		// filter would also be applied to the other kind's rows.
		String imageWherePart = null, videoWherePart = null;
		if(orgImageFilterPull != null && orgImageFilterPull.length() > 0){
			imageWherePart = MPSQLDescriptions.AND(new String[]{"(media_type=1)", orgImageFilterPull, imageCustomWhere});
		}
		if(orgVideoFilterPull != null && orgVideoFilterPull.length() > 0){
			videoWherePart = MPSQLDescriptions.AND(new String[]{"(media_type=3)", orgVideoFilterPull, videoCustomWhere});
		}
		String allFilesFilterPull = MPSQLDescriptions.OR(imageWherePart, videoWherePart);
		
		if(allFilesFilterPull != null && allFilesFilterPull.length() > 0){
			allFilesFilterPull = MPSQLDescriptions.AND(new String[]{allFilesFilterPull, collectionFilter, filesCustomWhere, validateInfoFilter});
			filesWhere = allFilesFilterPull;
		}else{
			filesWhere = allFilesFilterPull;
		}
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
		bundle.putString("key_image_where", imageWhere);
		bundle.putStringArray("key_image_args", null);
		
		bundle.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
		bundle.putString("key_video_where", videoWhere);
		bundle.putStringArray("key_video_args", null);
		
		bundle.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
		bundle.putString("key_files_where", filesWhere);
		bundle.putStringArray("key_files_args", null);
		
		return bundle;
	
	}
	
	/**
	 * Two timeline entries sort newest first, and equal times sort by collection type string in
	 * ascending order. Any other kind of collection uses the base comparison.
	 */
	@Override
	public int compareTo(Collection another) {
		int result = 0;
		if(another instanceof TimelineCollection){
			//if time desc, else type asc.
			TimelineCollection smartC = (TimelineCollection)another;
			if(mTime < smartC.getTime()){
				result = 1;
			}else if(mTime > smartC.getTime()){
				result = -1;
			}else{
				result = this.getCollectionType().compareTo(smartC.getCollectionType());
			}
		}else{
			result = super.compareTo(another);
		}	
		return result;
	}
	
	/**
	 * For sort order 2, the new item is added, the whole list is re-sorted by rank, and it is cut
	 * back to maxCount. For any other order, the item is appended while the list holds fewer than
	 * maxCount items. After that it is appended only if its date is no earlier than the item at
	 * index maxCount-1, and this branch neither sorts nor trims.
	 */
	public void updateCoverMediaList(MediaObject addItem, int maxCount, int defaultSortOrder){
		if(addItem != null && maxCount != 0){
			if(defaultSortOrder == 2){
				//always resort whole list now.
				if(mCoverMediaList == null){
					mCoverMediaList = new ArrayList<MediaObject>();
				}
				mCoverMediaList.add(new MediaObject(addItem));
				Collections.sort(mCoverMediaList, COMPARATOR_BY_SHOEBOX_RANK_DESC);
				if(mCoverMediaList.size() > maxCount){
					mCoverMediaList = new ArrayList<MediaObject>(mCoverMediaList.subList(0, maxCount));
				}
			}else{
				if(mCoverMediaList ==null){
					mCoverMediaList = new ArrayList<MediaObject>();
				}
				if(mCoverMediaList.size() < maxCount){
					mCoverMediaList.add(new MediaObject(addItem));
				}else if(addItem.getDateTime() >= mCoverMediaList.get(maxCount-1).getDateTime()){
					mCoverMediaList.add(new MediaObject(addItem));
				}
			}
		}
	}

	/**
	 * The type bits are OR-ed into the set, so they accumulate and are never cleared here. A Zoe
	 * item also adds the 0x11 bits.
	 */
	public void updateContainMediaType(int srcType, int favorite, int htcType){
		this.mContainsMediaType |= srcType;
		if(MPSQLDescriptions.isZoe(favorite, htcType)){
			this.mContainsMediaType |= 0x11;
		}
	}
	
	/**
	 * The first non-null cover is always taken. After that, a candidate replaces the cover only if
	 * it sorts strictly ahead of it, so ties keep the current one. The cover image is rebuilt on
	 * every call that has a non-null cover.
	 */
	public void updateCover(MediaObject cover, int defaultSortOrder){
		if(cover != null){
			if(mCoverMedia == null){
				mCoverMedia = new MediaObject(cover);
			}else if(defaultSortOrder == 2){
				if(COMPARATOR_BY_SHOEBOX_RANK_DESC.compare(cover, mCoverMedia) < 0){
					mCoverMedia = new MediaObject(cover);
				}
			}else{
				if(MediaObject.COMPARATOR_BY_TIME_DESC.compare(cover, mCoverMedia) < 0){
					mCoverMedia = new MediaObject(cover);
				}
			}
			mCoverImage = new CoverImage(mCoverMedia);
		}
	}

	/**
	 * Snapshots the range fields into the bundle extra that getCollectionFilter reads for moments.
	 * Call it again after any merge or update, or the filter will use old bounds.
	 */
	public void packageToBundle(){
		Bundle appdataBundle = new Bundle();
		appdataBundle.putFloat("mLatitudeStart", this.mLatitudeStart);
		appdataBundle.putFloat("mLatitudeEnd", this.mLatitudeEnd);
		appdataBundle.putFloat("mLongitudeStart", this.mLongitudeStart);
		appdataBundle.putFloat("mLongitudeEnd", this.mLongitudeEnd);
		appdataBundle.putLong("mTimeStart", this.mTimeStart);
		appdataBundle.putLong("mTimeEnd", this.mTimeEnd);
		appdataBundle.putInt("mDayOfYear", this.mDayOfYear);
		appdataBundle.putInt("mDayID", this.mDayID);
		appdataBundle.putInt("mMohthID", this.mMohthID);
		appdataBundle.putInt("mYearID", this.mYearID);
		appdataBundle.putInt("mDayOfYear", this.mDayOfYear);
		appdataBundle.putStringArrayList("mVfolderList", this.mVfolderList);
		appdataBundle.putBoolean("isContainNullVfolder", this.isContainNullVfolder);
		appdataBundle.putBoolean("mLastSmartEvent", this.mLastSmartEvent);
		
		setBundleExtra(appdataBundle);
	}
	
	/**
	 * The wording follows mLevel, and searchByDate matches its patterns against this text.
	 */
	public void setDateName(Context context, long timeline){
		mDateName = DateTimeManager.getEventDateString(context, timeline, mLevel);
	}
	
	/**
	 * Null and empty ids are ignored, and duplicates are skipped, so merging the same folders
	 * again leaves the list unchanged.
	 */
	public void addToVfolderList(String vfolder_id){
		if(vfolder_id != null && vfolder_id.length()>0){
			if(mVfolderList == null){
				mVfolderList = new ArrayList<String>();
			}
			if(!mVfolderList.contains(vfolder_id)){
				mVfolderList.add(vfolder_id);
			}
		}
	}
	
	public static Object[] getOnlineSearchPattern(Context context, Collection c,  int requireMediaType, int service_flag){
		return getOnlineSearchPattern_db(context, c, requireMediaType, service_flag);
	}
	
	/**
	 * Returns null when the China sense feature is on, or when the media or service filter is
	 * empty. Otherwise it returns {cloud files uri, where, null args}, with the where joining the
	 * service, media, collection and default-show filters.
	 */
	private static Object[] getOnlineSearchPattern_db(Context context, Collection c,  int requireMediaType, int service_flag){
		if(Constants.isSupportChinaSenseFeature()){
			return null;
		}
		Uri uri = null;	
		String where = null;
		String serviceTypeFilter = MPSQLDescriptions.getServiceTypeFilter(context, service_flag, true);
		String mediaTypeFilter = MPSQLDescriptions.getMediaFilter_online(requireMediaType);
		String filter = getCollectionFilter(context, c, true);
		if(!TextUtils.isEmpty(mediaTypeFilter)
				&& !TextUtils.isEmpty(serviceTypeFilter)){
			uri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();
			where = MPSQLDescriptions.AND(new String[]{serviceTypeFilter, mediaTypeFilter, filter, MPSQLDescriptions.getDefaultShowFilter_Cloud(context, false)});
			String[] args = null;
			return new Object[]{uri, where, args};
		}
		
		return null;
	}
	
	/**
	 * The name match ignores case, but the date-name match is case-sensitive. Null or empty inputs
	 * are skipped, and the first input that matches ends the loop.
	 */
	public boolean searchByString(String[] names){
		boolean hit = false;
		if(names != null && names.length > 0){
			String t_name = this.getName();
			String t_dateName = this.getDateName();
			LOG.D(LOG_TAG, "[search_String] name: "+t_name+", dateName: "+t_dateName);
			for(String input_name:names){
				LOG.D(LOG_TAG, "[search_String] input string: "+input_name);
				if(TextUtils.isEmpty(input_name))
					continue;
				if((t_name!=null && t_name.toLowerCase().contains(input_name.toLowerCase()))
					|| (t_dateName!=null && t_dateName.contains(input_name))){
					hit = true;
					break;
				}
			}
		}else{
			LOG.W(LOG_TAG, "[search_String] inputArray = null");
		}
		LOG.D(LOG_TAG, "[search_String] hit = "+hit);
		return hit;
	}
	
	/**
	 * Month entries (level 2) need an exact match with the month-level date text. Day and moment
	 * entries (levels 1 and 0) build substring patterns, placed according to where y, M and d
	 * appear in the system date format. An entry with no date name never matches.
	 */
	public boolean searchByDate(SearchDate[] sdList){
		boolean hit = false;
		if(sdList != null && sdList.length > 0){
			String mDateNamePattern = getDateName();
			if(mDateNamePattern == null || mDateNamePattern.length() == 0){
				LOG.W(LOG_TAG, "[search_Date] dateName = null");
				return hit;
			}	
			LOG.D(LOG_TAG, "[search_Date] dateName: "+mDateNamePattern);
			//for Date search
			for(SearchDate sd : sdList){
				if(sd != null){
					int day = (sd.getDay());
					int month = sd.getMonth();
					int year = sd.getYear();
					String systemDateFormat = sd.getSystemDateFormat();
					LOG.D(LOG_TAG, "[search_Date], (y,m,d,systemFormat) = ("+year+","+month+","+day+","+systemDateFormat+")");
					LOG.D(LOG_TAG, "[search_Date], mLevel = "+mLevel);
					//compare with date name
					if(mLevel == 2){
						// A month-level search applies only when a year and month are given
						// without a day. The first day of that month is formatted with the month
						// pattern, and the result must equal the date name exactly.
						if(year > 0 && month > 0 && day <=0){
							//check by month level
							Calendar c = Calendar.getInstance();
							c.setTimeZone(TimeZone.getDefault());
							c.set(year, month-1, 1, 0 , 0 ,0);
							String dateFormat = DateTimeManager.getEventDateFormat_month(systemDateFormat);
							String searchPattern = DateFormat.format(dateFormat, c.getTimeInMillis()).toString();
							LOG.D(LOG_TAG, "[search_Date][month], search pattern = "+searchPattern);
							if(this.mDateName.equals(searchPattern)){
								hit = true;
								break;
							}	
						}
					}else if(mLevel == 1
								||mLevel == 0){
						ArrayList<String> mySearchPatternList = new ArrayList<String>();
						if(month >0){
							// indexOf gives each field's position in the system format, and the
							// pattern parts are laid out in that order.
							int posY = systemDateFormat.indexOf("y");
							int posM = systemDateFormat.indexOf("M");
							int posD = systemDateFormat.indexOf("d");
							// The month is zero-padded but the day is not. For example, with
							// MM/dd/yyyy, month 3 and day 7 give "03/7/" followed by the year.
							// Without a year they give "03/7/", where the trailing slash stands
							// for the missing year field.
							if(day > 0){
								//has month, day, cover to 11/26
								String searchPatternBase = null;
								if(posM > posD){
									//dd/MM
									searchPatternBase = Integer.toString(day)+"/"+getMonthTwoDigitsString(month);
								}else{
									//MM/dd
									searchPatternBase = getMonthTwoDigitsString(month)+"/"+Integer.toString(day);
								}
								if(year > 0){
									if(posY > posM){
										//has year, cover to 11/26/2012
										searchPatternBase +="/"+Integer.toString(year);
									}else{
										//has year, cover to 2012/11/26
										searchPatternBase = Integer.toString(year)+"/"+searchPatternBase;
									}
								}else{
									if(posY > posM){
										searchPatternBase +="/";
									}else{
										searchPatternBase = "/"+searchPatternBase;
									}
								}
								mySearchPatternList.add(searchPatternBase);
							}else{
								//only month
								if(year >0){
									//year /08 or 08/ year
									if(posD > posM && posD < posY){
										//MM/dd/year
										mySearchPatternList.add(getMonthTwoDigitsString(month)+"/");
										mySearchPatternList.add("/"+Integer.toString(year));
									}else if(posD < posM && posD > posY){
										//year/dd/MM
										mySearchPatternList.add(Integer.toString(year)+"/");
										mySearchPatternList.add("/"+getMonthTwoDigitsString(month));
									}else{
										if(posM > posY){
											//year/MM/dd
											mySearchPatternList.add(Integer.toString(year)+"/"+getMonthTwoDigitsString(month)+"/");
										}else{
											//dd/MM/year
											mySearchPatternList.add("/"+getMonthTwoDigitsString(month)+"/"+Integer.toString(year));
										}
									}
								}else{
									LOG.W(LOG_TAG, "[search_Date], day and year is not available, jdoe lied");
								}
							}
						}else{
							LOG.W(LOG_TAG, "[search_Date], jdoe guarantee month is available, but he lied");
						}
						//do compare the pattern list.
						if(mySearchPatternList.size()>0){
							// Every pattern in the list must appear in the date name. For example,
							// with MM/dd/yyyy and only a month and year, both "03/" and "/"
							// followed by the year must be present.
							boolean find = true;
							for(String compareString:mySearchPatternList){
								LOG.D(LOG_TAG, "[search_Date][day/moment], pattern = "+compareString);
								find = find?(mDateName.contains(compareString)?true:false):find;
								if(!find){
									hit = false;
									break;
								}
							}
							if(find){
								hit = true;
								break;
							}
						}
					}
				}//end if(sd!=null)
			}//end for(SearchDate sd:sdList)
		}else{
			LOG.W(LOG_TAG, "[search_Date] inputArray = null");
		}
		return hit;
	}
	
	/**
	 * For example, 3 gives "03" and 11 gives "11".
	 */
	private static String getMonthTwoDigitsString(int month){
		return (month < 10)? "0"+Integer.toString(month):Integer.toString(month);
	}
	
	/**
	 * Null entries are ignored, and the list is created on the first add.
	 */
	public void addCollectionToSubList(Collection addC){
		if(addC == null){
			return;
		}
		if(mSubCollectionList == null){
			mSubCollectionList = new ArrayList<Collection>();
		}
		mSubCollectionList.add(addC);
	}
	
	/**
	 * Replaces each sub-collection with a new base Collection built from it, and drops null
	 * entries. The new list contains plain Collection objects even when the old entries were
	 * subclasses.
	 */
	public void transferSubCollection(){
		if(mSubCollectionList != null){
			ArrayList<Collection> subCollectionList = new ArrayList<Collection>();
			for(Collection base : mSubCollectionList){
				if(base!=null){
					Collection subCollection = new Collection(base);
					subCollectionList.add(subCollection);
				}
			}
			mSubCollectionList = subCollectionList;
		}
	}
	
	/**
	 * After this, moment filters are built with no folder list, until addToVfolderList creates a
	 * new one.
	 */
	public void clearVfolderList(){
		mVfolderList = null;
	}
}
