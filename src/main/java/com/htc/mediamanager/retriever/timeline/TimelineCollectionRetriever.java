/*
 * Builds timeline collections from the media store and regroups them for display.
 * getTimelineBaseUnit streams local and online media objects through a MediaLoader, attaching each
 * object to a moment collection whose time and location range it fits, or opening a new one. It
 * then gives every collection an id (its vfolder), clears ids that more than one collection
 * claimed, and can write ids back to the database. mergeBaseUnit takes that base list and regroups
 * it by moment, day, month or year, then adds names, packages each collection and trims its cover
 * list. Options arrive in the extras Bundle, and cancellation is polled through an
 * ICheckCancelListener.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.AddressRetriever;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * TimelineCollectionRetriever, retrieves timeline collections.
 * It could generate a collection tree base on different target media type.
 */
public class TimelineCollectionRetriever {

	/**
	 * Get a collection with detail information, delegated to SingleCollectionRetriever.
	 * 
	 * It's a synchronize method.
	 * 
	 * @param collectionType  the type of the collection id
	 * @param id the id of the collection
	 */
	public static Collection getCollection(Context context, String collectionType, String id, Bundle extras) {
		// Passes every argument straight through; this class adds no checks or caching around the
		// single-collection lookup.
		return SingleCollectionRetriever.getCollection(context, collectionType, id, extras);
	}
	
	/**
	 * Merge the passed in collection list with desired grouped level.
	 * 
	 * It's a synchronize method, the elapsed time of the method is related with the time difference of the collection.
	 * 
	 * @param baseList the collection list produced by other method, the cover list is must be full filled.
	 * @param timelineLevel the desired grouping level. 
	 * @param extras 
	 * 
	 * Bundle:
	 * key_boolean_request_collection_name : false (default)
	 * KEY_BOOLEAN_ENABLE_SUBLIST : false (default)
	 * KEY_BOOLEAN_RETURN_COVERLIST : false (default)
	 * 
	 * key_integer_coverlist_size : 0 (default)
	 * key_integer_coverlist_sortorder : 1 (default)
	 */
	public static ArrayList<Collection> mergeBaseUnit(Context context, ArrayList<Collection> baseList, int timelineLevel, Bundle extras) {
		// Used only for the elapsed-time debug log at the end.
		long timeStart = SystemClock.elapsedRealtime();
		boolean requestName = false;
		if (extras != null) {
			requestName = extras.getBoolean("key_boolean_request_collection_name", false);
		}
		
		boolean enableSubList = false;
		if (extras != null) {
			enableSubList = extras.getBoolean("KEY_BOOLEAN_ENABLE_SUBLIST", false);
		}

		boolean returnCoverList = false;
		if (extras != null) {
			returnCoverList = extras.getBoolean("KEY_BOOLEAN_RETURN_COVERLIST", false);
		}
		
		// The cover list size is honoured only when KEY_BOOLEAN_RETURN_COVERLIST is true;
		// otherwise it is 0, and sortCoverList then cuts every non-empty cover list to an empty
		// one (for example, 3 covers become 0).
		int maxCoverListSize = returnCoverList ? (extras != null ? extras.getInt("key_integer_coverlist_size", 0) : 0) : 0;
		// In sortCoverList, 2 sorts covers by shoebox rank descending; any other value sorts them
		// by time descending.
		int coverListSortOrder = extras != null ? extras.getInt("key_integer_coverlist_sortorder", 1) : 1;
		
		// Merging runs before naming, so date and location names below are computed for the merged
		// groups, not for the base units.
		ArrayList<Collection> collectionList = mergeCollection_internal(baseList, timelineLevel, maxCoverListSize, coverListSortOrder, enableSubList);
		
		// The formatter reset happens before any setDateName call in the loop below, so every name
		// in this pass uses the same formatter.
		if (requestName && DateTimeManager.isSystemDateChanged(context)) {
			DateTimeManager.resetEventDateFormater();
		}
		
		MCPAddressHelper helper = null;
		String locale = null;
		// Location names are looked up only at moment level (0); at other levels helper and locale
		// stay null, so getLocationName is never reached.
		if (requestName && timelineLevel == 0) {
			helper = new MCPAddressHelper(context);
			locale = AddressRetriever.getLocaleString();
		}
		// Only TimelineCollection entries are named and packaged; any other entry passes through
		// unchanged to sortCoverList.
		for (int i = 0; i < collectionList.size(); i++) {
			Collection c = collectionList.get(i);
			if (c instanceof TimelineCollection) {
				if (requestName) {
					((TimelineCollection)c).setDateName(context, c.getTime());
					if (helper != null && locale != null) {
						getLocationName(c, helper, locale);
					}
					
					// Sub-collections get date names but no location name.
					ArrayList<Collection> subCollectionList = c.getSubCollectionList();
					if (subCollectionList != null) {
						for (Collection sub : subCollectionList) {
							if (sub == null || !(sub instanceof TimelineCollection)) {
								continue;
							}
							((TimelineCollection)sub).setDateName(context, sub.getTime());
						}
					}
				}
				// Index 0 is the newest collection, because mergeCollection_internal sorts newest
				// first, so only the newest moment is marked by setLastSmartEvent.
				if (i == 0 
						&& c.getCollectionType().equals("collection_timeline_moment")) {
					((TimelineCollection)c).setLastSmartEvent();
				}
				((TimelineCollection)c).packageToBundle();
				((TimelineCollection)c).transferSubCollection();
			}
		}
		
		// Runs after packaging and recurses into sub-collections, so trimming applies at every
		// depth.
		sortCoverList(collectionList, coverListSortOrder, maxCoverListSize);
		LOG.D(TAG, "[mergeBaseUnit], level = " + timelineLevel 
				+ ", Time cost: " + (SystemClock.elapsedRealtime() - timeStart));
		
		return collectionList;
	}
	
	private static final String TAG = "TimelineCollectionRetriever";
	
	/**
	 * A null listener means loading can never be cancelled; a true result is logged once per call.
	 */
	private static boolean checkCancel(ICheckCancelListener cancelListener) {
		boolean bret = false;
		if (cancelListener != null) {
			bret = cancelListener.checkCancel();
		}
		
		if (bret) {
			LOG.W(TAG, "[checkCancel] cancel loading!!!");
		}
		return bret;
	}
	
	/****************************************************************
	 * 								Start Loading
	 ****************************************************************/
	/**
	 * Scan the device and send back a non-grouping base list.
	 * Returns null when the loading is cancelled.
	 * 
	 * It's a synchronize method.
	 * 
	 * @param mediaType the target media type filter
	 * @param extras
	 *  key_integer_service_type : int
	 *  key_custom_image_where : string
	 *  key_custom_video_where : string
	 *  key_custom_files_where : String
	 *  
	 *  key_boolean_enable_coverlist : boolean
	 *  key_integer_coverlist_size : int
	 *  key_integer_coverlist_sortorder : int
	 *  force_update : boolean
	 */
	public static ArrayList<Collection> getTimelineBaseUnit(Context context, int mediaType, 
			Bundle extras, 
			ICheckCancelListener cancelListener, 
			IOnCollectionPartialUpdateListener partialListener) {
		// The steps run in a fixed order: load, check cancel, assign ids, check cancel. Ids can
		// only be assigned once loading has finished adding collections.
		long timeStart = SystemClock.elapsedRealtime();
		ArrayList<Collection> collectionList = new ArrayList<Collection>();
		//search files 
		loadCollectionFromSource(context, collectionList, mediaType, extras, cancelListener, partialListener);
		
		// A cancelled load returns null rather than a partial list, so callers must treat null
		// differently from an empty result.
		if (checkCancel(cancelListener)) {
			return null;
		}
		
		//generate id for vfolder
		boolean force_update = false;
		if (extras != null) {
			force_update = extras.getBoolean("force_update", false);
		}
		
		// With force_update, vfolders are written at once and genID returns false; without it, the
		// result says whether any collection still needs its vfolder updated.
		boolean startService = genID(context, collectionList, force_update, cancelListener);
		LOG.D(TAG, "[getTimelineBaseUnit] sould start group service = " + startService);
		// The flag reaches the caller only through its own extras; when extras is null it is
		// dropped.
		if (extras != null) {
			extras.putBoolean("BUNDLE_BOOLEAN_START_GROUP_SERVICE", startService);
		}
		
		if (checkCancel(cancelListener)) {
			return null;
		}
		
		LOG.D(TAG, "[getTimelineBaseUnit] Time cost: " + (SystemClock.elapsedRealtime() - timeStart));
		
		return collectionList;
	}
	
	/**
	 * When the China sense feature is supported, no online source is set up, so the loader yields
	 * only local objects.
	 */
	private static void initOnlineLoader(Context context, MediaLoader loader, int mediaType, int serviceType) {
		if (loader == null) {
			LOG.W(TAG, "[initOnlineLoader], input loader is null.");
			return;
		}
		
		if (!Constants.isSupportChinaSenseFeature()) {
			loader.initOnlineLoader_default(mediaType, serviceType, false);
		}
	}
	
	protected static void loadCollectionFromSource(Context context, ArrayList<Collection> collectionList, int mediaType, 
			Bundle extras, 
			ICheckCancelListener cancelListener, 
			IOnCollectionPartialUpdateListener partialListener) {
		
		if (context == null || collectionList == null) {
			LOG.W(TAG, "[loadCollectionFromSource] Error, context = " + context + ", collectionList = " + collectionList);
			return;
		}
		
		LOG.I(TAG, "[loadCollectionFromSource] query ++, mediaType = " + CollectionUtils.getMediatypePrintString(mediaType));
		long startTime = SystemClock.elapsedRealtime();
		// The empty Bundle replaces only the local reference; from here on every extras null check
		// in this method passes and defaults apply.
		if (extras == null) {
			extras = new Bundle();
		}
		
		// serviceType is a bit field: value 1 selects local media and mask 0x1e (2+4+8+16) selects
		// the online sources. For example, 3 enables both local and online loading, and 2 enables
		// online only.
		int serviceType = 1;
		
		if (extras != null) {
			serviceType = extras.getInt("key_integer_service_type", 1);
		}
		LOG.I(TAG, "[loadCollectionFromSource] serviceType = " + CollectionUtils.getServiceTypePrintString(serviceType));
		MediaLoader loader = new MediaLoader(context);
		
		// local service bit
		if ((serviceType & 1) > 0) {
			String selection = getQueryWhere(context, mediaType, extras);
			// A null selection means the media type filter was empty, so no local loader is set up
			// for this call.
			if (selection != null) {
				
				boolean enableCoverList = false;
				if (extras != null) {
					enableCoverList = extras.getBoolean("key_boolean_enable_coverlist", false);
				}
				int maxCoverListSize = enableCoverList ? (extras != null ? extras.getInt("key_integer_coverlist_size", 0) : 0) : 0;
				int coverListSortOrder = extras != null ? extras.getInt("key_integer_coverlist_sortorder", 1) : 1;
				
				// Descending order is requested only when covers are enabled with a positive size
				// and sort order 2. For example, size 5 with order 2 gives true, and size 0 with
				// order 2 gives false.
				boolean desc = (maxCoverListSize > 0) && (coverListSortOrder == 2);
				
				loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, selection, null, desc);
			}
		}
		
		// online service bits
		if ((serviceType & 0x1e) > 0) {
			initOnlineLoader(context, loader, mediaType, serviceType);
			loader.enableRetireveCloudTitle(extras != null ? extras.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false) : false);
		}
		
		// Any exception during loading is logged and swallowed, so collectionList keeps whatever
		// was added before the failure; the loader is closed in every case.
		try {
			doLoadDataFromCursor(context, collectionList, loader, extras, cancelListener, partialListener);
		} catch (Exception ex) {
			LOG.E(TAG, "[localCollectionFromSource] Exception2 = " + ex);
			ex.printStackTrace();
		} finally {
			if (loader != null) {
				loader.close();
			}
		}
		long endTime = SystemClock.elapsedRealtime() - startTime;
		LOG.I(TAG, "[loadCollectionFromSource] query --, total " 
					+ collectionList.size() 
					+ " collections, time used " + endTime);
	}

	/**
	 * Builds the local WHERE clause: the media-type filter, which can take custom image, video and
	 * file clauses from extras, ANDed with the timeline base condition. Returns null when the
	 * media-type filter is empty.
	 */
	protected static String getQueryWhere(Context context, int mediaType, Bundle extras) {
		String customImageWhere = null;
		String customVideoWhere = null;
		String customFileWhere = null;

		if (extras != null) {
			customImageWhere = extras.getString("key_custom_image_where");
			customVideoWhere = extras.getString("key_custom_video_where");
			customFileWhere = extras.getString("key_custom_files_where");
		}
		
		String fileMediaType = MPSQLDescriptions.getMediaFileFilter_local(mediaType, customImageWhere, customVideoWhere, customFileWhere);
		if (!TextUtils.isEmpty(fileMediaType)) {
			String timelineBase = MPDescriptions.getTimelneBaseWhereCondition_Local(context);
			return MPSQLDescriptions.AND(new String[]{fileMediaType, timelineBase});
		} else {
			return null;
		}
	}
	
	/**
	 * Drains the loader one MediaObjectEx at a time into collectionList. It polls for
	 * cancellation, sends partial updates to partialListener, and finally clears vfolders that
	 * more than one collection claimed.
	 */
	protected static void doLoadDataFromCursor(Context context, 
			ArrayList<Collection> collectionList, 
			MediaLoader loader, Bundle extras, 
			ICheckCancelListener cancelListener,
			IOnCollectionPartialUpdateListener partialListener) {
		boolean enableCoverList = false;
		if (extras != null) {
			enableCoverList = extras.getBoolean("key_boolean_enable_coverlist", false);
		}
		int maxCoverListSize = enableCoverList ? (extras != null ? extras.getInt("key_integer_coverlist_size", 0) : 0) : 0;
		int coverListSortOrder = extras != null ? extras.getInt("key_integer_coverlist_sortorder", 1) : 1;
		
		// Sets how often partial results are delivered, counted in loaded objects; the default is
		// 500.
		int partialUpdatePerCount = extras != null ? extras.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500) : 500;
		
		int count = 0;

		// External storage roots are cached for the length of the loop and released right after
		// it.
		DeviceStorageManager.setCacheExternalRoots(context);
		
		// existIDSet holds each vfolder the first time it becomes a collection's id; a vfolder met
		// again for another collection goes into clearIDSet, so every id in clearIDSet was claimed
		// by two or more collections.
		HashSet<String> existIDSet = new HashSet<String>();
		HashSet<String> clearIDSet = new HashSet<String>();
		
		for (MediaObjectEx next = loader.next(); next != null; next = loader.next()) {
			count++;
			// Cancellation is checked every 500 objects, whatever the partial update size; a
			// cancel returns before duplicate vfolders are cleared.
			if (count % 500 == 0) {
				LOG.D(TAG, "count = " + count);
				if (checkCancel(cancelListener)) {
					return;
				}
			}
			
			// The update fires before the current object is added. With the default 500, the
			// listener sees a list built from objects 1 to 499, then from 1 to 999, and so on.
			if (count % partialUpdatePerCount == 0 && partialListener != null) {
				//deliver collectionList as a partial collection tree.
				partialListener.onUpdate(collectionList);
			}
			
			addTimelineCollection(collectionList, context, next, maxCoverListSize, coverListSortOrder, existIDSet, clearIDSet);
		}
		
		DeviceStorageManager.releaseCacheExternalRoots();
		
		checkAndFixDuplicateVfolder(context, collectionList, clearIDSet);
	}
	
	/**
	 * Finds a home for one media object by scanning collections from the most recently added
	 * backwards. An inRange result of 0 joins that collection, 2 stops the search, and any other
	 * value tries the next older one. For example, with list [A, B, C], if C returns 1 and B
	 * returns 0, the object joins B.
	 */
	private static void addTimelineCollection(ArrayList<Collection> collectionList, 
			Context context, MediaObjectEx mo, 
			int maxCoverListSize, int coverListSortOrder, HashSet<String> existIDSet, HashSet<String> clearIDSet) {
		
		if (mo == null) {
			return;
		}
		TimelineCollection smartC = null;
		
		long time = mo.getDateTime();
		float lat = mo.getLatitude();
		float lng = mo.getLongitude();
		String vfolder = mo.getVfoler();
		int mediaType = mo.getMediaType();
		int favorite = mo.getFavorite();
		int htcType = mo.getHtcType();
		
		int size = collectionList.size();
		
		if (size > 0) {
			//find smart collection for the media object
			for (int i = size - 1; i >= 0; i--) {
				Collection tempC = collectionList.get(i);

				if (tempC == null || !(tempC instanceof TimelineCollection)) {
					continue;
				}
				int hitResult = ((TimelineCollection) tempC).inRange(time, vfolder, lat, lng, true);
				if (hitResult == 0) {
					smartC = (TimelineCollection) tempC;
					// The last argument tells the collection whether this object is newer than its
					// current time.
					smartC.updateLocationInfo(lng, lat, time > smartC.getTime());
					smartC.updateTimeInfo(time);
					// A collection takes the first non-empty vfolder it meets only while it has no
					// id; later vfolders on other objects do not change the id.
					if (!TextUtils.isEmpty(vfolder) && smartC.getId() == null) {
						smartC.setId(vfolder);
						smartC.addToVfolderList(vfolder);
						if (existIDSet != null) {
							if (existIDSet.contains(vfolder)) {
								if (clearIDSet != null) {
									clearIDSet.add(vfolder);
								}
							} else {
								existIDSet.add(vfolder);
							}
						}
					}
					break;
				} else if (hitResult == 2) {
					break;
				}
			}
		}
		
		// No match, or a result of 2, opens a new moment collection; its range starts at this
		// object's time and position.
		if (smartC == null) {
			String collectionType = "collection_timeline_moment";
			smartC = new TimelineCollection(collectionType, vfolder, null, 7);
			
			if (smartC != null) {
				smartC.initRange(time, lat, lng);
				
				collectionList.add(smartC);
				
				// A new collection's vfolder goes through the same duplicate tracking as a vfolder
				// adopted by a matched one.
				if (!TextUtils.isEmpty(vfolder) && existIDSet != null) {
					if (existIDSet.contains(vfolder)) {
						if (clearIDSet != null) {
							clearIDSet.add(vfolder);
						}
					} else {
						existIDSet.add(vfolder);
					}
				}
			}
		}

		// Every object, whether matched or newly placed, feeds the cover, the cover list, the
		// contained-type flags and the per-type counts.
		if (smartC != null) {
			smartC.updateCover(mo, coverListSortOrder);
			smartC.updateCoverMediaList(mo, maxCoverListSize, coverListSortOrder);
			smartC.updateContainMediaType(mediaType, favorite, htcType);
			smartC.addCount(mediaType, mo.getServiceType());
			// The literal text "null", in any case, counts as a missing vfolder just as null or
			// empty does.
			if (vfolder == null || vfolder.length() == 0 || vfolder.equalsIgnoreCase("null")) {
				smartC.setIsContainNullVfloder();
			}
		}
	}
	
	/**
	 * Collections whose id is in clearIDSet lose their id and vfolder list and are flagged as
	 * holding null vfolders, so genID will give them fresh ids. Every database row carrying one of
	 * those vfolders then has v_folder set to NULL.
	 */
	private static void checkAndFixDuplicateVfolder(Context context, ArrayList<Collection> collectionList, HashSet<String> clearIDSet) {
		if (clearIDSet != null && clearIDSet.size() > 0) {
			String id;
			for (Collection c : collectionList) {
				id = null;
				if (c != null) {
					id = c.getId();
				}
				if (!TextUtils.isEmpty(id)) {
					if (clearIDSet.contains(id)) {
						((TimelineCollection)c).clearVfolderList();
						c.setId(null);
						((TimelineCollection)c).setIsContainNullVfloder();
					}
				}
			}

			String sql = null;
			String[] selectionArgs = clearIDSet.toArray(new String[clearIDSet.size()]);
			
			// Adds one placeholder per duplicate id, matching the order of selectionArgs. For
			// example, 3 ids give "v_folder IN (?,?,?)".
			for (int i = 0; i < clearIDSet.size(); i++) {
				if (sql == null) {
					sql = "v_folder IN (?";
				} else {
					sql += ",?";
				}
			}
			if (sql != null) {
				sql += ")";
				int ret = 0;
				try {
					ContentValues cv = new ContentValues();
					cv.putNull("v_folder");
					// A failed update is only logged, and the count stays 0.
					ret = context.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, cv, sql, selectionArgs);
				} catch (Exception ex) {
					LOG.W(TAG, "[fix vfolder process] exception: " + ex.getMessage());
					ex.printStackTrace();
				}
				LOG.I(TAG, "[fix vfolder process] success count = " + ret);
			}
		}
	}
	
	/**
	 * Ensures every TimelineCollection has an id. The first pass gathers ids already present so
	 * that generated ones avoid them; the second pass creates a time-based id wherever one is
	 * missing. The return value is meaningful only when updateNow is false.
	 */
	public static boolean genID(Context context, ArrayList<Collection> collectionList, boolean updateNow, ICheckCancelListener cancelListener) {
		long costTime = System.currentTimeMillis();
		boolean shouldUpdateVfolder = false;
		int count = 0;
		int checkPerTimes = 100;
		
		HashSet<String> existIdSet = new HashSet<String>();
		if (collectionList != null) {
			for (Collection tempC : collectionList) {
				if (tempC != null && tempC.getId() != null && tempC.getId().length() > 0) {
					existIdSet.add(tempC.getId());
				}
			}
			for (Collection tempC : collectionList) {
				if (tempC == null || !(tempC instanceof TimelineCollection)) {
					continue;
				}
				
				// Because count is increased after this check, cancellation is checked before the
				// 1st, 101st, 201st collection and so on.
				if (count % checkPerTimes == 0) {
					if (checkCancel(cancelListener)) {
						return false;
					}
				}
				count++;
				
				String id = tempC.getId();
				if (id == null || id.length() == 0) {
					id = IDGenerator.genTimebaseID(existIdSet, tempC.getTime());
					tempC.setId(id);
					((TimelineCollection) tempC).addToVfolderList(id);
					// Each new id is added to the set at once, so later generated ids cannot
					// repeat it.
					existIdSet.add(id);
				}
				
				// With updateNow, each collection writes its vfolder straight away. Otherwise the
				// loop only records whether any collection needs an update.
				if (updateNow) {
					((TimelineCollection) tempC).updateVfoler(context);
				} else {
					// The flag is sticky: once any collection reports a pending update it stays
					// true, so the branch works as a running OR.
					if (((TimelineCollection) tempC).shouldUpdateVfolder() || shouldUpdateVfolder) {
						shouldUpdateVfolder = true;
					} else {
						shouldUpdateVfolder = false;
					}
				}
			}
		}
		
		// Cancellation returns false, the same value as "no update needed", and skips the
		// null-vfolder backfill.
		if (checkCancel(cancelListener)) {
			return false;
		}
		
		LOG.D(TAG, "[genID] : cost time : " + (System.currentTimeMillis() - costTime));
		
		// Backfilling media rows that have no vfolder happens only in the immediate-update mode.
		if (updateNow) {
			genIdForNullVfolderMedia(context, collectionList, existIdSet);
		}
		
		// Always false when updateNow is set, since the writes have already been made.
		return updateNow ? false : shouldUpdateVfolder;
	}
	
	/**
	 * Gives vfolders to local and cloud media rows that have none. Each object is assigned the id
	 * of the first collection whose time span contains its date, or else a new time-based id. The
	 * assignments are grouped in dataMap by vfolder and written as batched updates.
	 */
	private static void genIdForNullVfolderMedia(Context context, ArrayList<Collection> collectionList, HashSet<String> existIdSet) {
		LOG.D(TAG, "[genIdForNullVfolderMedia]");
		HashMap<String, ArrayList<MediaObjectEx>> dataMap = new HashMap<String, ArrayList<MediaObjectEx>>();
		MediaLoader loader = new MediaLoader(context);
		MediaObjectEx mo;
		try {
			// The same fixed media type value is used for both the local and the online filter, so
			// both sources cover the same media types.
			String selection_local = MPSQLDescriptions.getMediaFileFilter_local(1023, null, null, null);
			if (!TextUtils.isEmpty(selection_local)) {
				String timelineBase = MPDescriptions.getTimelneBaseWhereCondition_Local(context);
				String selection = MPSQLDescriptions.AND(new String[]{selection_local, timelineBase, "(v_folder IS NULL)"});
				loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, selection, null);
			}
			
			String selection_forCloud = MPSQLDescriptions.getMediaFilter_online(1023);
			if (!TextUtils.isEmpty(selection_forCloud)) {
				selection_forCloud = MPSQLDescriptions.AND(new String[]{selection_forCloud, "(v_folder IS NULL)"});
				loader.initOnlineLoader(new Object[] {MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), selection_forCloud});
			}

			while ((mo = loader.next()) != null) {
				long time = mo.getDateTime();
				String vfolder = mo.getVfoler();
				
				// Objects that already carry a vfolder are left out of dataMap.
				if (TextUtils.isEmpty(vfolder)) {
					String vfolder_new = null;
					for (Collection c : collectionList) {
						if (!(c instanceof TimelineCollection)) {
							continue;
						}
						
						boolean hit = false;
						// Both bounds are inclusive; with mTimeStart 1000 and mTimeEnd 2000, a
						// time of 2000 hits.
						if (((TimelineCollection)c).mTimeStart <= time && ((TimelineCollection)c).mTimeEnd >= time) {
							hit = true;
						} else {
							hit = false;
						}
						
						if (!hit) {
							continue;
						} else {
							vfolder_new = c.getId();
							// A containing collection with an empty id does not end the search;
							// the next containing collection is tried.
							if (!TextUtils.isEmpty(vfolder_new)) {
								ArrayList<MediaObjectEx> moList = dataMap.get(vfolder_new);
								if (moList == null) {
									moList = new ArrayList<MediaObjectEx>();
									moList.add(mo);
									dataMap.put(vfolder_new, moList);
								} else {
									moList.add(mo);
								}
								break;
							}
						}
					}
					
					// Reached only when no collection supplied an id. The new id is reserved in
					// existIdSet so that later objects cannot be given it too.
					if (vfolder_new == null) {
						vfolder_new = IDGenerator.genTimebaseID(existIdSet, time);
						existIdSet.add(vfolder_new);
						ArrayList<MediaObjectEx> moList = new ArrayList<MediaObjectEx>();
						moList.add(mo);
						dataMap.put(vfolder_new, moList);
					}
				} 
			}
		} catch (Exception ex) {
			LOG.W(TAG, "[genIdForNullVfolderMedia] : Exception = " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (loader != null) {
				loader.close();
			}
		}
		
		// Each vfolder group is split by service type: type 1 rows are matched by _id in the local
		// files table, and all others by _docid in the cloud files table. Values are escaped into
		// quoted literals; for example, local ids 5 and 9 give "_id in ('5', '9')".
		if (dataMap.size() > 0) {
			ArrayList<ContentProviderOperation> opList_local = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opList_online = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder;
			for (Map.Entry<String, ArrayList<MediaObjectEx>> entry : dataMap.entrySet()) {
				String vfolder = entry.getKey();
				ArrayList<MediaObjectEx> moList = entry.getValue();
				
				String idArgs_local = null;
				String idArgs_online = null;
				if (moList != null && moList.size() > 0) {
					for (MediaObjectEx data : moList) {
						if (data == null) {
							continue;
						}
						if (data.getServiceType() == 1) {
							if (idArgs_local == null) {
								idArgs_local = "_id in (" + DatabaseUtils.sqlEscapeString(String.valueOf(data.getId()));
							} else {
								idArgs_local += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(data.getId()));
							}
						} else {
							if (idArgs_online == null) {
								idArgs_online = "_docid in (" + DatabaseUtils.sqlEscapeString(String.valueOf(data.getDocId()));
							} else {
								idArgs_online += ", " + DatabaseUtils.sqlEscapeString(String.valueOf(data.getDocId()));
							}
						}
					}
					if (idArgs_local != null) {
						idArgs_local += ")";
					}
					if (idArgs_online != null) {
						idArgs_online += ")";
					}
				}
				
				if (idArgs_local != null) {
					builder = ContentProviderOperation.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
					builder.withSelection(idArgs_local, null);
					ContentValues cv = new ContentValues();
					cv.put("v_folder", vfolder);
					builder.withValues(cv);
					opList_local.add(builder.build());
				}

				if (idArgs_online != null) {
					builder = ContentProviderOperation.newUpdate(MediaManagerStore.MediaManagerCloudContract.Files.getContentUri());
					builder.withSelection(idArgs_online, null);
					ContentValues cv = new ContentValues();
					cv.put("v_folder", vfolder);
					builder.withValues(cv);
					opList_online.add(builder.build());
				}
			}
			
			// Local and cloud batches are applied separately, so a failure in one does not stop
			// the other; failures are only logged.
			if (opList_local.size() > 0) {
				try {
					context.getContentResolver().applyBatch("mediamanager", opList_local);
				} catch (Exception ex) {
					LOG.W(TAG, "[genIdForNullVfolderMedia] : Exception = " + ex.getMessage());
					ex.printStackTrace();
				}
			}
			if (opList_online.size() > 0) {
				try {
					context.getContentResolver().applyBatch("mediamanager", opList_online);
				} catch (Exception ex) {
					LOG.W(TAG, "[genIdForNullVfolderMedia] : Exception = " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}
	
	/****************************************************************
	 * 							Merge collection
	 ****************************************************************/
	private static ArrayList<Collection> mergeCollection_internal(ArrayList<Collection> collectionList, int timelineLevel, 
			int maxCoverListSize, int coverListSortOrder, boolean enableSubList) {
		// A null or empty list is returned as it is. An unknown level leaves newList as the fresh
		// empty list, so the result is empty. Any non-empty result is sorted newest first.
		ArrayList<Collection> newList = collectionList;
		if (collectionList != null && collectionList.size() > 0) {
			newList = new ArrayList<Collection>();
			switch (timelineLevel) {
			case 0:
				newList = mergeCollection_moment(collectionList, maxCoverListSize, coverListSortOrder);
				break;
			case 1:
			case 2:
			case 3:
				newList = mergeCollection_time(collectionList, timelineLevel, maxCoverListSize, coverListSortOrder, enableSubList);
				break;
			default:
				LOG.W(TAG, "[mergeCollection_internal], level not define, level = " + timelineLevel);
				break;
			}
			Collections.sort(newList, Collection.COMPARATOR_BY_TIME_DESC);
		}

		return newList;
	}
	
	/**
	 * Buckets base collections by day, month or year id in a HashMap and merges each into its
	 * bucket. The true flag marks the first merge into a new bucket. The map's iteration order is
	 * unordered, so the caller sorts the result.
	 */
	private static ArrayList<Collection> mergeCollection_time(ArrayList<Collection> baseList, int timelineLevel,
			int maxCoverListSize, int coverListSortOrder, boolean enableSubList) {
		
		HashMap<Integer, Collection> cMap = new HashMap<Integer, Collection>();

		for (int i = 0; i < baseList.size(); i++) {
			Collection tempC = baseList.get(i);

			if (tempC == null || !(tempC instanceof TimelineCollection)) {
				continue;
			}

			// level 1 = day, 2 = month, otherwise year
			int id;
			if (timelineLevel == 1) {
				id = ((TimelineCollection) tempC).getDayID();
			} else if (timelineLevel == 2) {
				id = ((TimelineCollection) tempC).getMonthID();
			} else {
				id = ((TimelineCollection) tempC).getYearID();
			}

			Collection timeC = cMap.get(id);
			if (timeC == null) {
				String timeCollectionType;
				if (timelineLevel == 1) {
					timeCollectionType = "collection_timeline_day";
				} else if (timelineLevel == 2) {
					timeCollectionType = "collection_timeline_month";
				} else {
					timeCollectionType = "collection_timeline_year";
				}
				// The bucket's id is the numeric period id turned into a string.
				timeC = new TimelineCollection(timeCollectionType, String.valueOf(id), null, timelineLevel);
				((TimelineCollection)timeC).mergeEvent((TimelineCollection)tempC, false, true);
				cMap.put(id, timeC);
			} else {
				((TimelineCollection)timeC).mergeEvent((TimelineCollection)tempC, false, false);
			}
			((TimelineCollection)timeC).mergeCoverMediaList(tempC.getCoverMediaList(null), maxCoverListSize, coverListSortOrder);
			
			// At year level with sub-lists enabled, each year also builds month sub-collections,
			// found by matching the month id string in a linear search.
			if (enableSubList && timelineLevel == 3) {
				String subId = String.valueOf(((TimelineCollection)tempC).getMonthID());
				
				TimelineCollection subC = null;
				ArrayList<Collection> subList = timeC.getSubCollectionList();
				if (subList != null) {
					for (Collection sub : subList) {
						if (sub == null || sub.getId() == null) {
							continue;
						}
						if (sub.getId().equals(subId) && sub instanceof TimelineCollection) {
							subC = (TimelineCollection) sub;
							break;
						}
					}
				}

				if (subC == null) {
					subC = new TimelineCollection("collection_timeline_month", subId, null, 2);
					subC.mergeEvent((TimelineCollection)tempC, false, true);
					((TimelineCollection)timeC).addCollectionToSubList(subC);
				} else {
					subC.mergeEvent((TimelineCollection)tempC, false, false);
				}
				subC.mergeCoverMediaList(tempC.getCoverMediaList(null), maxCoverListSize, coverListSortOrder);
			}
		}

		ArrayList<Collection> newList = new ArrayList<Collection>();
		newList.addAll(cMap.values());

		return newList;
	}
	
	/**
	 * Sorts baseList in place, newest first, so the caller's list is reordered. Each base
	 * collection is compared with output collections from the latest added backwards, and merged
	 * into the first one within a day whose range accepts its end time and position. Otherwise it
	 * is copied in as a new moment. Needs a non-empty list whose first entry is a
	 * TimelineCollection.
	 */
	private static ArrayList<Collection> mergeCollection_moment(ArrayList<Collection> baseList, int maxCoverListSize, int coverListSortOrder) {
		ArrayList<Collection> newList = new ArrayList<Collection>();
		
		Collections.sort(baseList, Collection.COMPARATOR_BY_TIME_DESC);
		
		newList.add(new TimelineCollection((TimelineCollection)baseList.get(0)));
		
		// merge
		for (int i = 1; i < baseList.size(); i++) {
			int hitResult = 1;

			Collection oldC = baseList.get(i);

			if (!(oldC instanceof TimelineCollection)) {
				continue;
			}
			
			for (int j = newList.size() - 1; j >= 0; j--) {
				Collection newC = newList.get(j);
				if (!(newC instanceof TimelineCollection)) {
					continue;
				}
				
				// difference in days (milliseconds per day)
				double dayDiff = Math.abs(newC.getTime() - oldC.getTime())
						/ 8.64E07;
				// 8.64E07 is 86,400,000 ms, one day. A gap of 36 hours gives 1.5 and stops the
				// search; a gap of exactly one day (1.0) meets neither branch, so the search goes
				// on.
				if (dayDiff < 1){
					hitResult = ((TimelineCollection) newC).inRange(((TimelineCollection) oldC).mTimeEnd, null,
							oldC.getLatitude(), oldC.getLongitude(), false);
					
					if (hitResult == 0) {
						((TimelineCollection) newC).mergeEvent(((TimelineCollection) oldC), false, false);
						((TimelineCollection) newC).mergeCoverMediaList(oldC.getCoverMediaList(null), maxCoverListSize, coverListSortOrder);
						break;
					}
				}else if(dayDiff>1){
					break;
				}
			}
			if (hitResult != 0) {
				// Unmatched collections are copied in, so later merges change these copies rather
				// than the base entries.
				newList.add(new TimelineCollection((TimelineCollection) oldC));
			}
		}

		// Every merged moment is set to level 0, whatever level its base units had.
		for (int i = 0; i < newList.size(); i++) {
			Collection c = newList.get(i);
			if (c != null) {
				c.setLevel(0);
			}
		}
		return newList;
	}
	
	/**
	 * Sorts each cover list by the chosen order and keeps only the first maxCoverListSize entries,
	 * copying the sub-list into a new ArrayList. For example, with a maximum of 4 and 10 covers,
	 * the top 4 remain. Recurses into sub-collections.
	 */
	private static void sortCoverList(ArrayList<Collection> collectionList, int sortOrder, int maxCoverListSize) {
		if (collectionList != null) {
			Collection c;
			for (int i = 0; i < collectionList.size(); i++) {
				c = collectionList.get(i);
				if (c != null) {
					ArrayList<MediaObject> coverList = c.getCoverMediaList(null);
					if (coverList != null) {
						if (sortOrder == 2) {
							Collections.sort(coverList, TimelineCollection.COMPARATOR_BY_SHOEBOX_RANK_DESC);
						} else {
							Collections.sort(coverList, MediaObject.COMPARATOR_BY_TIME_DESC);
						}
						if (coverList.size() > maxCoverListSize) {
							c.setCoverMediaList(new ArrayList<MediaObject>(coverList.subList(0, maxCoverListSize)));
						}
					}
					ArrayList<Collection> sebCollection = c.getSubCollectionList();
					if (sebCollection != null) {
						sortCoverList(sebCollection, sortOrder, maxCoverListSize);
					}
				}
			}
		}
	}
	
	/**
	 * Sets a collection's name from its location key, skipping invalid coordinates. If the lookup
	 * for the given locale finds nothing and the device is in the China region, it retries with
	 * the China locale. The name is still tagged with the locale that was passed in.
	 */
	private static void getLocationName(Collection c, MCPAddressHelper helper, String locale) {
		
		if (c == null || helper == null || locale == null) {
			return;
		}
		
		if (!GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude())) {
			return;
		}
		
		String addressName = helper.getName(c.getLocationKey(), locale);
		
		if (addressName == null) {
			// Locale.CHINA.toString() gives "zh_CN".
			String userLocale = Locale.CHINA.toString();
			if (Constants.isChinaRegion()) {
				addressName = helper.getName(c.getLocationKey(), userLocale);
			}
		}
		
		if (addressName != null) {
			c.setName(addressName);
			c.setNameLocale(locale);
		}
	}
}
