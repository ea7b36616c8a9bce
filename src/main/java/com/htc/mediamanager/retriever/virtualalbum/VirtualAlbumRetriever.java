/*
 * Builds virtual albums from media rows that carry a c_album value, a ';'-separated list of album
 * ids, so one item can belong to several albums. Both public entry points configure one
 * MediaLoader with a local files query, an online query or both, then doLoadDataFromCursor reads
 * every item and addToCollection creates or updates one VirtualAlbumCollection per id in a HashMap
 * keyed by that id. Names and visibility are filled in afterwards from the group helper, and the
 * list path also drops albums by visibility. The loader is closed in a finally block once loading
 * ends.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Retriever class for virtual album.
 */
public class VirtualAlbumRetriever {
	private static final String TAG = "VirtualAlbumRetriever";

	/*******************************************************************************************
	 * Section: Public methods, User Interfaces
	 *******************************************************************************************/
	/**
	 * Retrieves a collection by album ID.
	 * 
	 * @param context
	 *            The context to retrieve system database
	 * @param id
	 *            The collection id
	 * @param extras
	 *            Indicate which filter could be used.
	 * @return The retrieved collection
	 */
	public static Collection getCollection(Context context, String id, Bundle extras) {
		// Quick mode runs no media query, so the result carries only the id, name and visibility,
		// with no cover, time, type or counts.
		boolean isQuickGet = false;
		if (extras != null) {
			isQuickGet = extras.getBoolean("quick_get_collection", false);
		}
		return isQuickGet ? getCollection_quick(context, id, extras) : getCollection_default(
				context, id, extras);
	}

	private static Collection getCollection_quick(Context context, String id, Bundle extras) {
		VirtualAlbumCollection targetC = new VirtualAlbumCollection(id, "");
		MCPGroupHelper groupHelper = new MCPGroupHelper(context);
		targetC.setName(groupHelper.getAlbumName(id));
		targetC.setVisibility(groupHelper.getAlbumVisibility(id));
		return targetC;
	}

	private static Collection getCollection_default(Context context, String id, Bundle extras) {
		VirtualAlbumCollection targetC = null;
		VirtualAlbumCollection collection = null;
		// A null or empty id returns null before any loader is created.
		if (id != null && id.length() > 0) {
			targetC = new VirtualAlbumCollection(id, "");
		} else {
			return collection;
		}
		// serviceType is a bit mask: bit 1 selects the local files query and any of bits 0x1e (2,
		// 4, 8, 16) selects the online query, so the default 1 means local only and 3 runs both.
		int serviceType = 1;
		if (extras != null) {
			serviceType = extras.getInt("key_integer_service_type", 1);
		}
		MediaLoader loader = new MediaLoader(context);

		// Local
		if ((serviceType & 1) > 0) {
			// Only the files where and args are used here; the image and video clauses that
			// getWhereParams also builds are ignored.
			Bundle params = VirtualAlbumCollection.getWhereParams(context, targetC, 1023, extras);
			if (params != null) {
				String where = params.getString("key_files_where");
				String[] args = params.getStringArray("key_files_args");
				if (where != null) {
					// args holds ";id;" for the instr match, so only rows listing this exact album
					// id are read.
					loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, args);
				}
			}
		}

		// Online
		if ((serviceType & 0x1e) > 0) {
			Object[] param = VirtualAlbumCollection.getOnlineSearchPattern(context, targetC, 1023, serviceType);
			if (param != null) {
				// getOnlineSearchPattern returns null when the media, service or album filter is
				// empty, and then neither the online loader nor the title flag is set.
				loader.initOnlineLoader(param);
				boolean isRetrieveTitle = false;
				if (extras != null) {
					isRetrieveTitle = extras.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false);
				}
				loader.enableRetireveCloudTitle(isRetrieveTitle);
			}
		}

		// Do query
		HashMap<String, VirtualAlbumCollection> tempM = new HashMap<String, VirtualAlbumCollection>();
		try {
			// A row matching this album also lists its other albums, so tempM can gain entries for
			// other ids; only the entry for id is kept. Exceptions are logged and swallowed, so a
			// failed load falls through to the lookup below.
			doLoadDataFromCursor(context, tempM, loader, null);
		} catch (Exception e) {
			LOG.E(TAG, "exception in getCollection()");
			e.printStackTrace();
		} finally {
			if (loader != null) {
				loader.close();
			}
		}
		// tempM.get(id) is null when no row matched, so an album with no media yields null rather
		// than an empty collection.
		if (tempM != null) {
			collection = tempM.get(id);
		}

		if (collection != null) {
			collection.packageToBundle();
			MCPGroupHelper groupHelper = new MCPGroupHelper(context);
			collection.setName(groupHelper.getAlbumName(collection.getId()));
			collection.setVisibility(groupHelper.getAlbumVisibility(collection.getId()));
		}
		return collection;
	}

	/**
	 * Retrieves collections from the input mediaType.
	 * 
	 * @param context - The context to retrieve system database
	 * @param mediaType - Indicate which type of media will be retrieved.
	 * @param extras - Indicate which filter could be used.
	 * @param callback - Checked during loading to cancel it. May be null.
	 * @return a list of retrieved collections
	 */
	public static ArrayList<Collection> getCollectionList(Context context, int mediaType, Bundle extras, ICheckCancelListener callback) {
		long timeStart = SystemClock.elapsedRealtime();
		ArrayList<Collection> finalList = null;
		HashMap<String, VirtualAlbumCollection> collectionArrayList = new HashMap<String, VirtualAlbumCollection>();
		// loadCollectionFromSource fills the map in place; if it returns early on a null context
		// the map stays empty and the result is an empty list.
		loadCollectionFromSource(context, collectionArrayList, mediaType, extras, callback);

		// Cancellation is checked between stages and returns null rather than a partial list, so
		// callers must handle null.
		if (checkCancel(callback)) {
			return null;
		}

		if (collectionArrayList != null) {
			if (checkCancel(callback))
				return null;

			// change hashmap to list
			finalList = new ArrayList<Collection>();
			finalList.addAll(collectionArrayList.values());

			if (checkCancel(callback))
				return null;

			// set names, visibility
			MCPGroupHelper groupHelper = new MCPGroupHelper(context);
			// filter 0, the default, keeps only visible albums; 1 keeps only hidden ones; any
			// other value keeps both.
			int filter = 0;
			if (extras != null) {
				filter = extras.getInt("filter", 0);
			}
			setAlbumParam(finalList, groupHelper, filter);

			if (checkCancel(callback))
				return null;
		}
		LOG.D(TAG, "[getCollection_internal] Time cost: " + (SystemClock.elapsedRealtime() - timeStart));

		return finalList;
	}
	
	/**
	 * Load data from providers. <BR>
	 * 
	 * @param collectionMap
	 *            The map we generated.
	 */
	private static void loadCollectionFromSource(Context context,
			HashMap<String, VirtualAlbumCollection> collectionMap, int mediaType, Bundle extras,
			ICheckCancelListener cancelListener) {
		if (context == null || collectionMap == null) {
			LOG.W(TAG, "[loadCollectionFromSource] Error, context = " + context
					+ ", collectionList = " + collectionMap);
			return;
		}
		LOG.I(TAG, "[loadCollectionFromSource] query ++, mediaType = " + mediaType);
		long startTime = SystemClock.elapsedRealtime();

		// Configure search
		if (extras == null) {
			// An empty Bundle lets the extras reads below fall back to their defaults.
			extras = new Bundle();
		}
		int serviceType = 1;
		if (extras != null) {
			serviceType = extras.getInt("key_integer_service_type", 1);
		}

		// register loader
		MediaLoader loader = new MediaLoader(context);
		// Local
		if ((serviceType & 1) > 0) {
			// The local query binds no args: it matches every row with c_album set for the media
			// type, not one album.
			initLocalMediaLoader(context, loader, mediaType, extras);
		}
		// Online
		if ((serviceType & 0x1e) > 0) {
			// The title flag is applied whenever an online bit is set, even if initOnlineLoader
			// registers no loader.
			initOnlineLoader(context, loader, mediaType, serviceType);
			boolean isRetrieveTitle = false;
			if (extras != null) {
				isRetrieveTitle = extras.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false);
			}
			loader.enableRetireveCloudTitle(isRetrieveTitle);
		}

		try {
			// load data
			doLoadDataFromCursor(context, collectionMap, loader, cancelListener);
		} catch (Exception e) {
			LOG.E(TAG, "[localCollectionFromSource] Exception2 = " + e);
			e.printStackTrace();
		} finally {
			if (loader != null) {
				loader.close();
			}
		}

		long endTime = SystemClock.elapsedRealtime() - startTime;
		LOG.I(TAG, "[loadCollectionFromSource] query --, total " + collectionMap.size()
				+ " collections, time used " + endTime);
		return;
	}
	
	private static void initLocalMediaLoader(Context context, MediaLoader loader, int mediaType, Bundle extras) {
		if (loader == null) {
			LOG.W(TAG, "[initLocalMediaLoader], input loader is null.");
			return;
		}

		// Initial query filters
		String where = getQueryWhere(context, mediaType, extras);
		if(where != null) {
			loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where,
					null);
		}
	}
	
	private static void initOnlineLoader(Context context, MediaLoader loader, int mediaType, int serviceType) {
		if (loader == null) {
			LOG.W(TAG, "[initOnlineLoader], input loader is null.");
			return;
		}

		Object[] param = null;
		String mediaFilter = MPSQLDescriptions.getMediaFilter_online(mediaType);
		String serviceFilter = MPSQLDescriptions.getServiceTypeFilter(context, serviceType, true);
		// The online list query matches any row with c_album set; grouping into albums happens per
		// item while reading.
		String collectionFilter = "(c_album is not NULL)";
		// An empty media or service filter leaves param null, so the online source is skipped
		// without a warning.
		if (!TextUtils.isEmpty(mediaFilter) && !TextUtils.isEmpty(serviceFilter)) {
			String where = MPSQLDescriptions.AND(new String[]{mediaFilter, serviceFilter, collectionFilter, MPSQLDescriptions
					.getDefaultShowFilter_Cloud(context,false)});
			if (where != null && where.length() > 0) {
				param = new Object[] { MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(), where, null };
			}
		}
		if(param != null) {
			loader.initOnlineLoader(param);
		}
	}

	/**
	 * Get query where param to retrieve data from providers.
	 * 
	 * @param mediaType
	 *            The media type.
	 * @return Query where phrase.
	 */
	protected static String getQueryWhere(Context context, int mediaType, Bundle extras){
		String customImgWhere = null;
		String customVideoWhere = null;
		String customFileWhere = null;
		if (extras != null) {
			customImgWhere = extras.getString("key_custom_image_where");
			customVideoWhere = extras.getString("key_custom_video_where");
			customFileWhere = extras.getString("key_custom_files_where");
		}
		// The custom image, video and files wheres from extras are merged into the media filter; a
		// null result means no local loader is registered.
		String mediafilter = MPSQLDescriptions.getMediaFileFilter_local(mediaType,
				customImgWhere, customVideoWhere, customFileWhere);
		String where = null;
		if(mediafilter != null) {
			String clueserFilter = "(c_album is not NULL)";
			String hidedAlbumFilter = HidedAlbumHelper.getHidedAlbumFilter(context);
			where = MPSQLDescriptions.AND(new String[]{mediafilter, 
					clueserFilter,
					hidedAlbumFilter,
					MPSQLDescriptions.getDefaultShowFilter_Local(context)});
			LOG.D(TAG, "[getQueryWhere] result = "+where);
		}
		return where;
	}

	/**
	 * Reads media objects from the loader and adds each one to every virtual album
	 * listed in its c_album value (ids separated by ';').
	 * 
	 * @param collectionMap
	 *            The map we generated.
	 * @param loader
	 *            The media loader.
	 * @param cancelListener
	 *            Checked every 10 items to cancel loading.
	 */
	protected static void doLoadDataFromCursor(Context context, HashMap<String, VirtualAlbumCollection> collectionMap,
			MediaLoader loader, ICheckCancelListener cancelListener) {
		if (loader != null) {
			// get external storage roots
			int i = 0;
			// External storage roots are cached before items are read and released after the loop
			// finishes.
			DeviceStorageManager.setCacheExternalRoots(context);
			MediaObjectEx mediaObj = loader.next();
			while (mediaObj != null) {
				// i counts items already read, so the cancel check runs before items 0, 10, 20 and
				// so on; a null listener never cancels.
				if (i % 10 == 0 && checkCancel(cancelListener)) {
					return;
				}

				i++;
				String cAlbumIds = mediaObj.getCAlbum();							
				if (cAlbumIds != null && cAlbumIds.length() > 0) {					
					// Example: "4;9" splits into "4" and "9", and each album gets the item; a
					// leading ';' as in ";4" gives an empty first entry, which is skipped with a
					// warning, while trailing empties are dropped by split.
					String[] idArray = cAlbumIds.split(";");
					if (idArray != null) {
						for (int j = 0; j < idArray.length; j++) {
							String id = idArray[j];
							if (id != null && id.length() > 0) {
								addToCollection(collectionMap, id, mediaObj);
							} else {
								LOG.W(TAG, "id is null");
							}
						}
					} else {
						LOG.W(TAG, "idArray splited from cAlbumIds is null");
					}
				} else {
					LOG.W(TAG, "cAlbumIds from MP is null");
				}
				mediaObj = loader.next();
			}
			DeviceStorageManager.releaseCacheExternalRoots();

		} else {
			LOG.W(TAG, "[doLoadDataFromCursor], mediaLoader is null");
		}
	}
	
	private static void addToCollection(
			HashMap<String, VirtualAlbumCollection> collectionMap, String id, MediaObjectEx mo) {
		// New albums start with a null name; the callers set names from the group helper later.
		VirtualAlbumCollection newC = collectionMap.get(id);
		if (newC == null) {
			newC = new VirtualAlbumCollection(id, null);
			collectionMap.put(id, newC);
		}		

		if (newC != null) {
			// update cover and time and type
			newC.updateCoverInfo(mo.getMediaType(), mo.getDataPath(), mo.getDateTime(),
					mo.getMimeType(), mo.getDegreeRotated(), mo.getFileSize(), mo
							.getId(), mo.getFavorite(), mo.getHtcType());

			// Update collection time
			newC.updateTimeInfo(mo.getDateTime());
			// Each item ORs its media type into the album's mask, and ZOE items also add 0x11, so
			// the mask lists every type the album holds.
			newC.updateContainMediaType(mo.getMediaType(), mo.getFavorite(), mo.getHtcType());
			
			// Counts are kept per media type and service type, one per item read for this album.
			newC.addCount(mo.getMediaType(), mo.getServiceType());
			
			// A new MediaObject is built for every album the item joins; updateCoverMedia copies
			// it again only when it becomes the album's cover.
			newC.updateCoverMedia(new MediaObject(mo));			
		}
	}

	/*******************************************************************************************
	 * Section: private methods for checking the cancel request
	 *******************************************************************************************/
	private static boolean checkCancel(ICheckCancelListener callback) {
		boolean bret = false;
		if(callback != null){
			bret = callback.checkCancel();
		}
		if(bret == true){
			LOG.W(TAG, "[checkCancel] cancel loading!!!");
		}
		return bret;
	}
	
	private static void setAlbumParam(ArrayList<Collection> cList,
			MCPGroupHelper groupHelper, int filter) {
		if (cList == null || cList.size() <= 0 || groupHelper == null)
			return;

		// Removals are gathered first and done after the loop, since removing from cList while
		// indexing by i would skip the element that follows each removed one.
		ArrayList<Collection> removeList = new ArrayList<Collection>();
		for (int i = 0; i < cList.size(); i++) {
			Collection collection = cList.get(i);
			if (collection != null) {
				String id = collection.getId();
				boolean is_visible = groupHelper.getAlbumVisibility(id);
				boolean is_remove = false;
				// Example: with filter 0 a hidden album is removed, with filter 1 a visible album
				// is removed, and with any filter an id the helper does not know is removed.
				if ((filter == 0 && !is_visible) || (filter == 1 && is_visible)
						|| !groupHelper.isIdExisted(id)) {
					is_remove = true;
				}

				// Only kept albums get a name from the helper, so removed ones keep the null name
				// given in addToCollection.
				if (is_remove)
					removeList.add(collection);
				else
					collection.setName(groupHelper.getAlbumName(id));
			}
		}

		int size = removeList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Collection collection = removeList.get(i);
				if (collection != null)
					cList.remove(collection);
			}
		}
	}	
}
