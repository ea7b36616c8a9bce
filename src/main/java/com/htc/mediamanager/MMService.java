/*
 * Runs a bound Android service whose binder stub answers media-collection requests. Each call is
 * routed by the collection's numeric source type to a matching retriever or utility class, and a
 * change broadcast is sent after writes that report a positive count. Long work (grouping,
 * expanding, address lookup, search) runs as AsyncTasks kept in per-identify maps, so starting one
 * for an identify first cancels the previous one. Group, expand and search completion callbacks
 * remove their entry only while its task id still matches. Clients register listeners per identify
 * string, and callback objects look them up at call time to relay task state. clear(identify)
 * drops that client's listeners, cache and address task, and resets the shared search cache, which
 * getSearchCacheCollectionList otherwise builds once and reuses.
 */
package com.htc.mediamanager;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.IMediaCollectionManager;
import com.htc.lib1.mediamanager.IonDisplayNameUpdateListener;
import com.htc.lib1.mediamanager.IonExpandResultListener;
import com.htc.lib1.mediamanager.IonGroupInfoChangeListener;
import com.htc.lib1.mediamanager.IonSearchResultListener;
import com.htc.lib1.mediamanager.IonServiceStateListener;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.cloud.CloudDBHelper;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.cloud.utils.ServiceFilterHelper;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.deduplicate.DuplicateItemsSearcher;
import com.htc.mediamanager.retriever.AddressTask;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.ExpandTask;
import com.htc.mediamanager.retriever.GroupTask;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.album.AlbumRetriever;
import com.htc.mediamanager.retriever.album.AlbumUtils;
import com.htc.mediamanager.retriever.cloudtag.CloudTagCollection;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.tag.TagCollection;
import com.htc.mediamanager.retriever.tag.TagManager;
import com.htc.mediamanager.retriever.tag.TagRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.utils.BIHelper;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.retriever.utils.UserTimeHelper;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumRetriever;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumUtils;
import com.htc.mediamanager.search.SearchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MMService extends Service {

	/**
	 * Listener maps keyed by the client's identify string. Each holds at most one listener per
	 * identify: a later set call replaces the earlier one, and a null listener removes it.
	 */
	private final HashMap<String, IonDisplayNameUpdateListener> mDNUMap = new HashMap<String, IonDisplayNameUpdateListener>();
	private final HashMap<String, IonGroupInfoChangeListener> mGICMap = new HashMap<String, IonGroupInfoChangeListener>();

	private final HashMap<String, IonExpandResultListener> mERMap = new HashMap<String, IonExpandResultListener>();
	private final HashMap<String, IonSearchResultListener> mSRMap = new HashMap<String, IonSearchResultListener>();
	/**
	 * setServiceFiltered iterates this map's values from a helper callback; ConcurrentHashMap
	 * iteration does not throw ConcurrentModificationException if a listener is added or removed
	 * during that loop.
	 */
	private final ConcurrentHashMap<String, IonServiceStateListener> mSSMap = new ConcurrentHashMap<String, IonServiceStateListener>();
	/**
	 * Each task map holds at most one task of its kind per identify, because every start for an
	 * identify first cancels and removes the stored entry.
	 */
	private final HashMap<String, GroupTask> mGroupTaskMap = new HashMap<String, GroupTask>();
	private final HashMap<String, ExpandTask> mExpandTaskMap = new HashMap<String, ExpandTask>();
	private final HashMap<String, AddressTask> mAddressTaskMap = new HashMap<String, AddressTask>();
	/**
	 * Per-identify collection cache. Group tasks write it through onCacheUpdate,
	 * requestUpdateCollectionName reads it back, and enableCache switches it on or off per
	 * identify.
	 */
	private final CacheHelper mCacheHelper = new CacheHelper();
	/**
	 * Group tasks set this through onVfolderDirtyChange. clear() consumes it by starting the
	 * vfolder update service and then resetting it to false.
	 */
	private boolean mVfolderDirtybit = false;
	/**
	 * Static, so all searches share it. At most two searches run at once, and further ones wait in
	 * the fixed pool's queue.
	 */
	private static final Executor SEARCH_TASK_EXCUTOR = Executors.newFixedThreadPool(2);
	private final HashMap<String, SearchTask> mSearchTaskMap = new HashMap<String, SearchTask>();
	/**
	 * Created in onCreate and set to null in onDestroy, which is why the binder methods check it
	 * for null before use.
	 */
	private PPClientWrapper mPPClientWrapper;
	private Context mContext = null;

	/**
	 * The binder handed to every client by onBind. Methods declared synchronized inside this stub
	 * lock the stub object, whereas the service's own synchronized helpers lock the MMService
	 * instance.
	 */
	private final IMediaCollectionManager.Stub mBinder = new IMediaCollectionManager.Stub() {
		@Override
		public boolean isServiceAlive() throws RemoteException {
			// Reports false if isBinderAlive throws, rather than passing the exception on to the
			// remote caller.
			boolean bRet = false;
			try {
				bRet = isBinderAlive();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}

		@Override
		public void enableCache(String identify, boolean isEnable) throws RemoteException {
			LOG.D("MMService", "[enableCache]: identify = " + identify + ", isEnable = " + isEnable);
			if (mCacheHelper != null) {
				mCacheHelper.setCacheEnable(identify, isEnable);
			} else {
				LOG.W("MMService", "[enableCache]: identify = " + identify + ", mCacheHelper is null");
			}
		}

		@Override
		public Collection getCollection(int collectionSourceType, String collectionType, String id,
				Bundle extras) throws RemoteException {
			LOG.D("MMService", "[getCollection]: sourceType = " + collectionSourceType + ", collectionType = " + collectionType + ", id = " + id);
			Collection collection = null;
			// Dispatch on source type. Under 0, the collection type picks the retriever, and any
			// type other than user album or tag goes to the album retriever. Under 3, one of the
			// three location types is required, otherwise null is returned. Under 5, the id is
			// first decoded into a tag name. An unknown source type, or a null collection type
			// under 0 or 3, returns null.
			if (collectionSourceType == 0) {
				if (collectionType != null) {
					if (collectionType.equals("collection_album_user")) {
						collection = VirtualAlbumRetriever.getCollection(getApplicationContext(), id, extras);
					} else if (collectionType.equals("collection_tag")) {
						collection = TagRetriever.getCollection(getApplicationContext(), collectionType, id, extras);
					} else {
						collection = AlbumRetriever.getCollection(getApplicationContext(), collectionType, id, extras);
					}
				}
			} else if (collectionSourceType == 1) {
				collection = TimelineCollectionRetriever.getCollection(getApplicationContext(), collectionType, id, extras);
			} else if (collectionSourceType == 2) {
				collection = TagRetriever.getCollection(getApplicationContext(), collectionType, id, extras);
			} else if (collectionSourceType == 3) {
				if (collectionType != null) {
					if (collectionType.equals("collection_location_city")) {
						collection = LocationCollectionRetriever.getCityCollection(getApplicationContext(), id, extras);
					} else if (collectionType.equals("collection_location_place")) {
						collection = LocationCollectionRetriever.getPlaceCollection(getApplicationContext(), id, extras);
					} else if (collectionType.equals("collection_location_map")) {
						collection = LocationCollectionRetriever.getMapCollection(getApplicationContext(), id, extras);
					}
				}
			} else if (collectionSourceType == 4) {
				collection = VirtualAlbumRetriever.getCollection(getApplicationContext(), id, extras);
			} else if (collectionSourceType == 5) {
				collection = CloudTagRetriever.getCollection(getApplicationContext(), collectionType, CloudTagCollection.decodeIDToTagName(id), extras);
			} else {
				LOG.W("MMService", "[getCollection] unknow source type");
			}
			return collection;
		}

		@Override
		public int deleteCollection(Collection collection, long[] ids, Bundle extras) throws RemoteException {
			// The result stays -1 unless a delete runs. Online albums of source type 0 return 0.
			// Otherwise the result is the count from MMServiceUtil.deleteMediaFile.
			int nRet = -1;
			if (collection != null && collection.getSourceType() == 0 && AlbumUtils.isOnlineAlbum(collection.getCollectionType())) {
				nRet = 0;
				LOG.W("MMService", "[deleteCollection]: not support online album collection: collectionType = " + collection.getCollectionType());
			} else {
				ContentResolver cr = getContentResolver();
				if (collection != null && cr != null) {
					// The URI and where clause come from this stub's own getWhereParameters with
					// mask 1023, so the same source-type dispatch decides which files belong to
					// the collection.
					Bundle bWhere = getWhereParameters(collection, 1023,
							null);
					Uri uri = (Uri) bWhere.getParcelable("key_files_uri");
					// Explicit ids delete only those rows. A null ids array deletes every file the
					// collection's where clause matches.
					if (ids != null) {
						nRet = MMServiceUtil.deleteMediaFile(cr, uri, ids);
					} else {
						String where = bWhere.getString("key_files_where");
						String[] args = bWhere.getStringArray("key_files_args");
						Cursor cursor = null;
						String[] proj = new String[] {
							"_id"
						};
						ArrayList<Integer> idList = new ArrayList<Integer>();
						try {
							// Only _id is projected; each id is read as an int and widened to long
							// for the delete call. A query error is logged and leaves the list
							// empty, so nothing is deleted and the result stays -1.
							cursor = cr.query(uri, proj, where, args, null);
							if (cursor != null && cursor.moveToFirst()) {
								do {
									idList.add(cursor.getInt(0));
								} while (cursor.moveToNext());
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
						// Example: a collection matching rows 5, 9 and 12 yields idArr {5, 9, 12}
						// and a single delete call. Zero matches skip the delete entirely.
						if (idList.size() > 0) {
							long[] idArr = new long[idList.size()];
							for (int i = 0; i < idArr.length; i++) {
								idArr[i] = idList.get(i);
							}
							nRet = MMServiceUtil.deleteMediaFile(cr, uri, idArr);
						}
					}
				}
				// The broadcast goes out only when at least one file was reported deleted.
				if (nRet > 0) {
					sendCollectionChangeBroadcast(getApplicationContext());
				}
			}
			return nRet;
		}

		@Override
		public Bundle getWhereParameters(Collection c, int supportedMediaType, Bundle extras)
				throws RemoteException {
			// A null collection or an unknown source type returns null. Every branch forwards the
			// caller's supportedMediaType mask and extras unchanged.
			Bundle bundle = null;
			if (c != null) {
				int collectionSourceType = c.getSourceType();
				if (collectionSourceType == 0) {
					bundle = AlbumCollection.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else if (collectionSourceType == 1) {
					bundle = TimelineCollection.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else if (collectionSourceType == 2) {
					bundle = TagCollection.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else if (collectionSourceType == 4) {
					bundle = VirtualAlbumCollection.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else if (collectionSourceType == 3) {
					bundle = LocationCollectionRetriever.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else if (collectionSourceType == 5) {
					bundle = CloudTagCollection.getWhereParams(getApplicationContext(), c, supportedMediaType, extras);
				} else {
					LOG.W("MMService", "[getWhereParameters] unknow source type");
				}
			}
			return bundle;
		}

		@Override
		public Bundle exportCollectionToBundle(Collection collection, int supportedMediaType,
				Bundle extras) throws RemoteException {
			// Flattens the collection's fields into a Bundle under fixed key strings. Readers must
			// use the same strings exactly as spelled here.
			Bundle bundleCollection = new Bundle();
			bundleCollection.putInt("bkey_collection_source_type", collection.getSourceType());
			bundleCollection.putString("bkey_collection_type", collection.getCollectionType());
			bundleCollection.putString("bkey_collection_id", collection.getId());
			bundleCollection.putString("bkey_collection_name", collection.getName());
			bundleCollection.putString("bkey_collection_date_name", collection.getDateName());
			bundleCollection.putString("bkey_collection_name_locale", collection.getNameLocale());
			bundleCollection.putLong("bkey_collection_time", collection.getTime());
			bundleCollection.putFloat("bkey_collection_latitude", collection.getLatitude());
			bundleCollection.putFloat("bkey_collection_longitude", collection.getLongitude());
			bundleCollection.putInt("bkey_collection_level", collection.getLevel());
			bundleCollection.putInt("bkey_collection_total_count", collection.getTotalCount());
			bundleCollection.putInt("bkey_collection_supported_media_type", collection.getMediaType());
			// Where params use the caller's mask, which may differ from the collection's own media
			// type stored just above.
			Bundle whereparams = getWhereParameters(collection, supportedMediaType, extras);
			bundleCollection.putBundle("bkey_collection_where_params", whereparams);

			// The cover sub-bundle is added only when a cover exists, so readers must allow that
			// key to be absent.
			CoverImage coverImage = collection.getCover();
			if (coverImage != null) {
				Bundle bundleCover = new Bundle();
				bundleCover.putString("bkey_cover_data_path", coverImage.getDataPath());
				bundleCover.putLong("bkye_cover_date_time", coverImage.getDateTime());
				bundleCover.putInt("bkey_cover_degree_rotate", coverImage.getDegreeRotated());
				bundleCover.putInt("bkey_cover_favorite", coverImage.getFavorite());
				bundleCover.putLong("bkye_cover_size", coverImage.getFileSize());
				bundleCover.putInt("bkey_cover_htc_type", coverImage.getHtcType());
				bundleCover.putLong("bkey_cover_media_id", coverImage.getId());
				bundleCover.putInt("bkey_cover_media_type", coverImage.getMediaType());
				bundleCover.putString("bkey_cover_mime_type", coverImage.getMimeType());
				bundleCollection.putBundle("bkye_collection_cover_bundle", bundleCover);
			}
			return bundleCollection;
		}

		@Override
		public Collection createCollection(int sourceType, String collectionType, String name, int level,
				Bundle extras) throws RemoteException {
			LOG.D("MMService", "[createCollection]: sourceType = " + sourceType + ", name = " + name);
			// Only source types 4 and 5 create anything. For 5, the object is built in memory with
			// name passed for both name arguments. Any other type returns null.
			Collection collection = null;
			if (sourceType == 4) {
				collection = VirtualAlbumUtils.createCollection(getApplicationContext(), name, extras);
			} else if (sourceType == 5) {
				collection = new CloudTagCollection(collectionType, name, name);
			} else {
				LOG.I("MMService", "[createCollection]: not support this souceType '" + sourceType + "'");
			}
			return collection;
		}

		@Override
		public boolean requestUpdateCollectionName(String identify, int sourceType, int level, Bundle extras) throws RemoteException {
			LOG.D("MMService", "[requestUpdateCollectionName] identify = " + identify + ", sourceType = " + sourceType
					+ ", level = " + level);
			// Returns true once an address task has been started, not when names are updated.
			// Results reach the client through the display-name listener that mAddressTaskCallback
			// looks up.
			boolean bRet = false;
			// Only handle TimeLine Collections now
			if (sourceType == 1) {
				if (mCacheHelper != null) {
					ArrayList<Collection> cacheList = mCacheHelper.loadCache(identify, sourceType);
					if (cacheList != null && cacheList.size() > 0) {
						// Read before the merge so the address task knows whether date names must
						// be rebuilt after a system date change.
						boolean reloadDateName = DateTimeManager.isSystemDateChanged(getApplicationContext());
						if (extras == null) {
							extras = new Bundle();
						}
						// Cover lists are turned off and names requested for this merge. These
						// flags are written into the caller's extras, which then also supply the
						// network flag read below.
						extras.putBoolean("key_boolean_enable_coverlist", false);
						extras.putBoolean("key_boolean_request_collection_name", true);
						// The cached base units are merged up to the requested level. The level is
						// converted by CollectionUtils.mappingLevel only afterwards, for use by
						// the address task.
						cacheList = TimelineCollectionRetriever.mergeBaseUnit(getApplicationContext(), cacheList, level, extras);

						boolean allowNetwork = false;
						if (extras != null) {
							allowNetwork = extras.getBoolean("key_boolean_allow_network_access", false);
						}
						level = CollectionUtils.mappingLevel(sourceType, level);
						// Uses task id 0. Any running address task for this identify is cancelled
						// before this one is stored.
						startAddressTask(identify, 0, cacheList, level, allowNetwork, reloadDateName, mAddressTaskCallback);
						bRet = true;
					} else {
						LOG.D("MMService", "[requestUpdateCollectionName]: can't get list from cache");
					}
				} else {
					LOG.I("MMService", "[requestUpdateCollectionName]: mCacheHelper is null...");
				}
			}
			return bRet;
		}

		@Override
		public int addToCollection(long[] mediaIDs, Collection c, Bundle extras) throws RemoteException {
			int nRet = -1;
			// c must be non-null. For source type 2, the tag id is the collection id with its
			// first three characters removed, parsed as a long. For example, id "abc17" gives 17;
			// a shorter or non-numeric id throws a runtime exception.
			int sourceType = c.getSourceType();
			if (sourceType == 2) {
				TagManager mTagManager = new TagManager(getApplicationContext());
				nRet = mTagManager.addImagesToTag(mediaIDs, Long.parseLong(c.getId().substring(3)));
			} else if (sourceType == 4) {
				nRet = VirtualAlbumUtils.addToCollection(getApplicationContext(), mediaIDs, c, extras);
			} else if (sourceType == 5) {
				nRet = CloudTagUtils.addTag_local_content(getApplicationContext(), mediaIDs, c.getName(), extras);
			} else {
				LOG.I("MMService", "[addToCollection]: not support this sourceType = " + sourceType);
			}
			// Unsupported source types keep -1 and send no broadcast.
			if (nRet > 0) {
				sendCollectionChangeBroadcast(getApplicationContext());
			}
			return nRet;
		}

		@Override
		public int removeFromCollection(long[] mediaIDs, Collection c, Bundle extras)
				throws RemoteException {
			int nRet = -1;
			int sourceType = c.getSourceType();
			LOG.D("MMService", "[removeFromCollection] sourceType = " + sourceType);
			if (sourceType == 2) {
				TagManager mTagManager = new TagManager(getApplicationContext());
				int ret = mTagManager.removeImagesFromTag(mediaIDs, Long.parseLong(c.getId().substring(3)));
				// A -1 from removeImagesFromTag is reported as the collection's total count. A
				// non-empty collection therefore still yields a positive result and a broadcast.
				if (ret == -1) {
					nRet = c.getTotalCount();
				} else {
					nRet = ret;
				}
			} else if (sourceType == 4) {
				nRet = VirtualAlbumUtils.removeFromCollection(getApplicationContext(), mediaIDs, c, extras);
			} else if (sourceType == 5) {
				nRet = CloudTagUtils.removeFromCollection_local(getApplicationContext(), mediaIDs, c.getName(), extras);
			} else {
				LOG.W("MMService", "[removeFromCollection] not support this sourceType = " + sourceType);
			}
			if (nRet > 0) {
				sendCollectionChangeBroadcast(getApplicationContext());
			}
			return nRet;
		}

		@Override
		public void renameCollection(Collection c, String name, Bundle extras) throws RemoteException {
			int sourceType = c.getSourceType();
			if (sourceType == 2) {
				TagManager mTagManager = new TagManager(getApplicationContext());
				mTagManager.renameTagById(Long.parseLong(c.getId().substring(3)), name);
			} else if (sourceType == 4) {
				VirtualAlbumUtils.renameCollection(getApplicationContext(), c, name, extras);
			}
			// The broadcast is sent for every source type, including ones for which nothing was
			// renamed.
			sendCollectionChangeBroadcast(getApplicationContext());
		}

		@Override
		public int hideCollections(List<Collection> collectionList, Bundle extras) throws RemoteException {
			// Only source types 0 and 4 are handled; entries of other types and null entries are
			// skipped. The result sums the counts from both visibility updates. A null or empty
			// list returns 0 without a broadcast.
			int nRet = 0;
			if (collectionList != null && collectionList.size() > 0) {
				ArrayList<Collection> albumList = new ArrayList<Collection>();
				ArrayList<Collection> virtualAlbumList = new ArrayList<Collection>();
				for (int i = 0; i < collectionList.size(); i++) {
					Collection c = collectionList.get(i);
					if (c != null) {
						if (c.getSourceType() == 0) {
							albumList.add(c);
						} else if (c.getSourceType() == 4) {
							virtualAlbumList.add(c);
						}
					}
				}
				if (albumList.size() > 0) {
					nRet += AlbumUtils.setAlbumVisibility(getContentResolver(), albumList, false);
				}
				if (virtualAlbumList.size() > 0) {
					nRet += VirtualAlbumUtils.setCollectionVisibility(getContentResolver(), virtualAlbumList, false, extras);
				}
				if (nRet > 0) {
					sendCollectionChangeBroadcast(getApplicationContext());
				}
			}
			return nRet;
		}

		@Override
		public int showCollections(List<Collection> collectionList, Bundle extras) throws RemoteException {
			int nRet = 0;
			if (collectionList != null && collectionList.size() > 0) {
				ArrayList<Collection> albumList = new ArrayList<Collection>();
				ArrayList<Collection> virtualAlbumList = new ArrayList<Collection>();
				for (int i = 0; i < collectionList.size(); i++) {
					Collection c = collectionList.get(i);
					if (c != null) {
						if (c.getSourceType() == 0) {
							albumList.add(c);
						} else if (c.getSourceType() == 4) {
							virtualAlbumList.add(c);
						}
					}
				}
				if (albumList.size() > 0) {
					nRet += AlbumUtils.setAlbumVisibility(getContentResolver(), albumList, true);
				}
				if (virtualAlbumList.size() > 0) {
					nRet += VirtualAlbumUtils.setCollectionVisibility(getContentResolver(), virtualAlbumList,
							true, extras);
				}
				if (nRet > 0) {
					sendCollectionChangeBroadcast(getApplicationContext());
				}
			}
			return nRet;
		}

		@Override
		public synchronized int getGroupingStatus(String inentify) throws RemoteException {
			// 2000 is returned when no group task is stored for the identify.
			int nRet = 2000;
			GroupTask task = mGroupTaskMap != null ? mGroupTaskMap.get(inentify) : null;
			if (task != null) {
				nRet = task.getGroupStatus();
				LOG.I("MMService", "[getGroupingStatus]: identify = " + inentify + ", state = " + nRet);
			} else {
				LOG.W("MMService", "[getGroupingStatus]: identify = " + inentify + ", task is null");
			}
			return nRet;
		}

		@Override
		public synchronized int startGrouping(String identify, int sourceType, int supportedMediaType, int startLevel, Bundle extras)
				throws RemoteException {
			// The previous group task for this identify is cancelled before the new one is stored,
			// so the map holds only the latest.
			removeGroupTask(identify);
			int taskId = -1;
			if (extras != null) {
				// A caller-supplied id under key_int_task_id is kept so callbacks can be matched
				// to it. When the value is -1 or the key is absent, genTaskId makes a new id.
				taskId = extras.getInt("key_int_task_id", -1);
			}
			LOG.I("MMService", "[startGrouping]: input task id = " + taskId);
			if (taskId == -1) {
				taskId = genTaskId(null);
			}
			LOG.I("MMService", "[startGrouping]: identify = " + identify + ", sourceType = " + sourceType
					+ ", mediaType = " + supportedMediaType + ", level" + startLevel + ", taskId = " + taskId);
			GroupTask task = new GroupTask(getApplicationContext(), taskId, identify, sourceType,
					supportedMediaType, startLevel, extras, mGroupTaskCallback);
			// Stored before execution so the task's completion callback finds its own entry to
			// compare against.
			mGroupTaskMap.put(identify, task);
			// Runs on the shared AsyncTask pool, unlike searches, which use the two-thread
			// SEARCH_TASK_EXCUTOR.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return taskId;
		}

		@Override
		public synchronized void stopGrouping(String identify) throws RemoteException {
			LOG.I("MMService", "[stopGrouping]: identify = " + identify);
			removeGroupTask(identify);
		}

		@Override
		public void clear(String identify) throws RemoteException {
			LOG.I("MMService", "[clear]: identify = " + identify);
			// A null identify does nothing. Only the address task is cancelled here; group, expand
			// and search tasks for the identify are left running.
			if (identify != null) {
				if (mDNUMap != null) {
					mDNUMap.remove(identify);
				}
				if (mGICMap != null) {
					mGICMap.remove(identify);
				}
				if (mERMap != null) {
					mERMap.remove(identify);
				}
				if (mSSMap != null) {
					mSSMap.remove(identify);
				}
				if (mSRMap != null) {
					mSRMap.remove(identify);
				}
				if (mPPClientWrapper != null) {
					mPPClientWrapper.disConnect(identify);
				}
				removeAddressTask(identify);
				SearchTask.clearSystemDateFormat();
				// The vfolder update service is started once per dirty period: the bit is reset
				// right after the start, and group tasks set it again when needed.
				if (mVfolderDirtybit) {
					LOG.I("MMService", "[clear]: vfolder is dirty, start group service");
					LOG.D("MMService", "[clear]: start group service by full update");
					Intent intent = new Intent(MMService.this, IntentServiceMedia.class);
					intent.setAction("com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER");
					getApplicationContext().startService(intent);
					mVfolderDirtybit = false;
				}
				if (mCacheHelper != null) {
					mCacheHelper.clear(identify);
				}
				BIHelper.upload_mediaCountInfo(getApplicationContext());
				// Dropping the search cache makes the next getSearchCacheCollectionList call
				// rebuild every list.
				synchronized (mSearchCacheLock) {
					mSearchCache = null;
				}
			}
		}

		@Override
		public void setDisplayNameUpdateListener(String identify, IonDisplayNameUpdateListener listener)
				throws RemoteException {
			LOG.I("MMService", "[setDisplayNameUpdateListener] identify = " + identify + ", listener = " + listener);
			// A null identify is ignored, and a null listener unregisters. The other listener
			// setters below follow the same pattern.
			if (mDNUMap != null) {
				if (identify != null) {
					if (listener != null) {
						mDNUMap.put(identify, listener);
					} else {
						mDNUMap.remove(identify);
					}
				}
			} else {
				LOG.W("MMService", "[setDisplayNameUpdateListener] mDNUMap = null");
			}
		}

		@Override
		public void setGroupInfoChangeListener(String identify, IonGroupInfoChangeListener listener)
				throws RemoteException {
			LOG.I("MMService", "[setGroupInfoChangeListener] identify = " + identify + ", listener = " + listener);
			if (mGICMap != null) {
				if (identify != null) {
					if (listener != null) {
						mGICMap.put(identify, listener);
					} else {
						mGICMap.remove(identify);
					}
				}
			} else {
				LOG.W("MMService", "[setGroupInfoChangeListener] mGICMap = null");
			}
		}

		@Override
		public String getAlbumHideSQLWhereString(Bundle extra) throws RemoteException {
			// Joins the hidden-album filter and the default local hide filter with
			// MPSQLDescriptions.OR, so a row matching either filter is selected by the returned
			// string.
			String albumFilter = HidedAlbumHelper.getHidedAlbumFilter(getApplicationContext(), false);

			String filter = MPSQLDescriptions.OR(new String[] {
				albumFilter, MPSQLDescriptions.getDefaultHideFilter_Local(getApplicationContext())
			});

			return filter;
		}

		@Override
		public int addToCollection_Cloud(String[] docIds, Collection c, Bundle extras)
				throws RemoteException {
			// Same dispatch as addToCollection, but on cloud document ids. The tag id is derived
			// from the collection id in the same way.
			int nRet = -1;
			int sourceType = c.getSourceType();
			if (sourceType == 2) {
				TagManager mTagManager = new TagManager(getApplicationContext());
				nRet = mTagManager.addImagesToTag(docIds, Long.parseLong(c.getId().substring(3)));
			} else if (sourceType == 4) {
				nRet = VirtualAlbumUtils.addToCollection_Cloud(getApplicationContext(), docIds, c, extras);
			} else if (sourceType == 5) {
				nRet = CloudTagUtils.addTag_cloud_content(getApplicationContext(), docIds, c.getName(), extras);
			} else {
				LOG.I("MMService", "[addToCollection_Cloud]: not support this sourceType = " + sourceType);
			}
			if (nRet > 0) {
				sendCollectionChangeBroadcast(getApplicationContext());
			}
			return nRet;
		}

		@Override
		public int removeFromCollection_Cloud(String[] docIds, Collection c, Bundle extras)
				throws RemoteException {
			int nRet = -1;
			int sourceType = c.getSourceType();
			LOG.D("MMService", "[removeFromCollection_Cloud] sourceType = " + sourceType);
			if (sourceType == 2) {
				TagManager mTagManager = new TagManager(getApplicationContext());
				int ret = mTagManager.removeImagesFromTag(docIds, Long.parseLong(c.getId().substring(3)));
				// As in removeFromCollection, -1 is turned into the collection's total count.
				if (ret == -1) {
					nRet = c.getTotalCount();
				} else {
					nRet = ret;
				}
			} else if (sourceType == 4) {
				nRet = VirtualAlbumUtils.removeFromCollection_Cloud(getApplicationContext(), docIds, c, extras);
			} else if (sourceType == 5) {
				nRet = CloudTagUtils.removeFromCollection_cloud(getApplicationContext(), docIds, c.getName(), extras);
			} else {
				LOG.W("MMService", "[removeFromCollection_Cloud] not support this sourceType = " + sourceType);
			}
			if (nRet > 0) {
				sendCollectionChangeBroadcast(getApplicationContext());
			}
			return nRet;
		}

		@Override
		public void setExpandResultListener(String identify, IonExpandResultListener listener)
				throws RemoteException {
			LOG.I("MMService", "[setExpandResultListener] identify = " + identify + ", listener = " + listener);
			if (mERMap != null) {
				if (identify != null) {
					if (listener != null) {
						mERMap.put(identify, listener);
					} else {
						mERMap.remove(identify);
					}
				}
			} else {
				LOG.W("MMService", "[setExpandResultListener] mERMap = null");
			}
		}

		@Override
		public boolean setHome(double logitude, double latitude)
				throws RemoteException {
			return false;
		}

		@Override
		public double getHomeLongitude() throws RemoteException {
			return 0;
		}

		@Override
		public void resetHome() throws RemoteException {
		}

		@Override
		public double getHomeLatitude() throws RemoteException {
			return 0;
		}

		@Override
		public synchronized int expand(String identify, Collection c, int supportedMediaType, Bundle extras)
				throws RemoteException {
			// Same lifecycle as startGrouping: the previous expand for this identify is cancelled,
			// the id is taken from extras or generated, and the task is stored before it runs.
			removeExpandTask(identify);
			int taskId = -1;
			if (extras != null) {
				taskId = extras.getInt("key_int_task_id", -1);
			}
			LOG.I("MMService", "[expand]: input task id = " + taskId);
			if (taskId == -1) {
				taskId = genTaskId(null);
			}
			LOG.I("MMService", "[expand]: identify = " + identify + ", mediaType = " + supportedMediaType + ", taskId = " + taskId);
			ExpandTask task = new ExpandTask(getApplicationContext(), taskId, identify, c, supportedMediaType, extras,
					mExpandTaskCallback);
			mExpandTaskMap.put(identify, task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return taskId;
		}

		@Override
		public synchronized void cancelExpand(String identify, Bundle extras)
				throws RemoteException {
			LOG.I("MMService", "[cancelExpand]: identify = " + identify);
			removeExpandTask(identify);
		}

		@Override
		public synchronized int search(String identify, String key, Bundle extras)
				throws RemoteException {
			// Stops the current search for the identify, then starts a new one through doSearch.
			// The returned id is the one the result listener later receives.
			removeSearchTask(identify);
			int taskId = -1;
			if (extras != null) {
				taskId = extras.getInt("key_int_task_id", -1);
			}
			LOG.I("MMService", "[search]: input task id = " + taskId);
			if (taskId == -1) {
				taskId = genTaskId(null);
			}
			LOG.I("MMService", "[search]: identify = " + identify + ", key = " + key + ", taskId = " + taskId);
			doSearch(identify, key, extras, taskId);
			return taskId;
		}

		@Override
		public synchronized void cancelSearch(String identify, int taskId, Bundle extras)
				throws RemoteException {
			// The taskId argument is not compared here, so whichever search is current for the
			// identify is stopped.
			removeSearchTask(identify);
		}

		@Override
		public void setSearchResultListener(String identify, IonSearchResultListener listener)
				throws RemoteException {
			LOG.I("MMService", "[setSearchResultListener] identify = " + identify + ", listener = " + listener);
			if (mSRMap != null) {
				if (identify != null) {
					if (listener != null) {
						mSRMap.put(identify, listener);
					} else {
						mSRMap.remove(identify);
					}
				}
			} else {
				LOG.W("MMService", "[setSearchResultListener] mSRMap = null");
			}
		}

		@Override
		public int getSupportedServiceTypes()
				throws RemoteException {
			// Sets bits 1 to 4: 2 | 4 | 8 | 16 = 30, with bit 0 clear.
			return 1 << 1
					| 1 << 2
					| 1 << 3
					| 1 << 4;
		}

		@Override
		public List<ServiceObject> getServices(int filter, Bundle extras)
				throws RemoteException {
			// Returns null when the wrapper is gone, PP is not logged in, binding times out, or
			// getPPCloudServices itself returns null.
			List<ServiceObject> list = null;
			if (mPPClientWrapper != null) {
				if (mPPClientWrapper.isPPServiceConnected()) {
					LOG.D("MMService", "[getServices] PP is already binded");
					list = mPPClientWrapper.getPPCloudServices(filter);
				} else {
					// When not yet bound, this binds temporarily, polls, fetches, then unbinds. An
					// already bound connection in the branch above is left connected.
					if (PPClientWrapper.isPPLogin(getApplicationContext())) {
						mPPClientWrapper.connect(null);
						int timeout = 0;
						// Polls every 100 ms for up to 150 tries, blocking this binder thread for
						// about 15 seconds at worst. If the bind succeeds on the last try, the
						// loop breaks with timeout at 149, so no error code is set.
						do {
							try {
								LOG.D("MMService", "[getServices] wait for PP binding");
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (mPPClientWrapper.isPPServiceConnected()) {
								LOG.D("MMService", "[getServices] PP has binded success");
								list = mPPClientWrapper.getPPCloudServices(filter);
								mPPClientWrapper.disConnect(null);
								break;
							}
						} while (++timeout < 150);

						if (timeout >= 150) {
							LOG.W("MMService", "[getServices] bind pp service timeout");
							if (extras != null) {
								// -2 marks a bind timeout, and -1 below marks PP not installed or
								// not logged in. Both are put into the caller's extras under
								// key_int_error_code.
								extras.putInt("key_int_error_code", -2);
							}
						}
					} else {
						LOG.W("MMService", "[getServices] PP doesn't be installed or logged in before");
						if (extras != null) {
							extras.putInt("key_int_error_code", -1);
						}
					}
				}
			}

			return list;
		}

		@Override
		public void setServiceFiltered(int beShownServices, int beHidedServices, Bundle extras)
				throws RemoteException {
			// The result is pushed to every registered service-state listener, not only the
			// caller. An exception from one listener ends the loop, so later listeners are not
			// told.
			ServiceFilterHelper helper = new ServiceFilterHelper(getApplicationContext(),
					new ServiceFilterHelper.OnSetShowHideServiceDone() {
						@Override
						public void onSetShowHideServiceDone(int result) {
							try {
								for (IonServiceStateListener listener : mSSMap.values()) {
									listener.onFiltered(result, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			helper.doSetServiceFilterWork(beShownServices, beHidedServices);
		}

		@Override
		public void setServiceStateListener(String identify,
				IonServiceStateListener listener) throws RemoteException {
			LOG.I("MMService", "[setServiceStateListener] identify = " + identify + ", listener = " + listener);
			if (mSSMap != null) {
				if (identify != null) {
					if (listener != null) {
						mSSMap.put(identify, listener);
					} else {
						mSSMap.remove(identify);
					}
				}
			} else {
				LOG.W("MMService", "[setServiceStateListener] mSSMap = null");
			}
		}

		@Override
		public boolean updateCollectionDateTime(Collection collection,
				int year, int month, int day, Bundle extras)
				throws RemoteException {
			LOG.D("MMService", "[updateCollectionDateTime]");
			return UserTimeHelper.updateUserTime(getApplicationContext(), collection, year, month, day, extras);
		}

		@Override
		public boolean updateMediaObjectDateTime(MediaObject[] medias, int year,
				int month, int day, Bundle extras) throws RemoteException {
			LOG.D("MMService", "[updateMediaObjectDateTime]");
			return UserTimeHelper.updateUserTime(getApplicationContext(), medias, year, month, day, extras);
		}

		@Override
		public String[] getVirtualAlbumSortList() throws RemoteException {
			return AlbumUtils.ALBUM_SORT_ORDER_IN_TOP;
		}

		@Override
		public List<ServiceObject> getDupServices(MediaObject mo, Bundle extras)
				throws RemoteException {
			DuplicateItemsSearcher dupSearcher = DuplicateItemsSearcher.createSearcher(getApplicationContext());
			return dupSearcher.searchDupCloudServices(mo);
		}

		@Override
		public void connectPhotoPlatform(String identity) throws RemoteException {
			if (mPPClientWrapper != null) {
				mPPClientWrapper.connect(identity);
			}
		}

		@Override
		public void disConnectPhotoPlatform(String identity)
				throws RemoteException {
			if (mPPClientWrapper != null) {
				mPPClientWrapper.disConnect(identity);
			}
		}

		@Override
		public boolean isPPServiceConnected() {
			if (mPPClientWrapper != null) {
				return mPPClientWrapper.isPPServiceConnected();
			}
			return false;
		}

		@Override
		public List<CloudTagCollectionInfo> getMediaTags(MediaObject mo,
				Bundle extras) throws RemoteException {
			if (mo == null) {
				return null;
			} else {
				return CloudTagRetriever.getMediaTags(getApplicationContext(), mo, extras);
			}
		}

		@Override
		public boolean updateTagByCollection(Collection c,
				String newName, Bundle extras)
				throws RemoteException {
			boolean ret = false;
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putInt("key_integer_service_type", 31);
			// Expands the collection with mask 1023 and service type 31 written into extras, then
			// renames the tag on every media object found. A null or empty expansion returns false
			// without renaming anything.
			ArrayList<MediaObject> moLost = CloudTagRetriever.expand(getApplicationContext(), c, 1023, extras, false);
			if (moLost != null && moLost.size() != 0) {
				ret = CloudTagUtils.updateTagByMediaObjects(getApplicationContext(), moLost.toArray(new MediaObject[moLost.size()]), c.getName(), newName);
			}
			return ret;
		}

		@Override
		public boolean updateTagByMediaObjects(MediaObject[] lost, String originalName,
				String toUpdateName, Bundle extras) throws RemoteException {
			return CloudTagUtils.updateTagByMediaObjects(getApplicationContext(), lost, originalName, toUpdateName);
		}
		
		@Override
		public List<MediaObject> getMediaObjectsByDocIds(String[] docIds) throws RemoteException {
			final List<MediaObject> list = CloudDBHelper.getMediaObjectListsByDocIds(getApplicationContext(), docIds);
			LOG.D("MMService", "getMediaObjectsByDocIds, size: " + list.size());
			return list;
		}
		
		@Override
		public int genTaskId(Bundle extras)
				throws RemoteException {
			// The cast keeps the low 32 bits of the millisecond clock, so the id wraps and can be
			// negative. For example, a clock value of 4294967297 gives 1. extras is not read.
			int taskId = (int) System.currentTimeMillis();
			LOG.I("MMService", "[genTaskId] id = " + taskId);
			return taskId;
		}

		@Override
		public String[] queryCollectionID(int type, int sourceType, long[] ids,
				Bundle extras) throws RemoteException {
			return null;
		}

		@Override
		public MediaObject getMediaObjectById(long id, Bundle extras)
				throws RemoteException {
			LOG.I("MMService", "[getMediaObjectById] mediaId = " + id);
			// Loads only the first row whose _id equals id from the external files URI. No
			// matching row, or any exception, gives null. The loader is closed in finally either
			// way.
			MediaObjectEx objEx = null;
			MediaLoader loader = new MediaLoader(getApplicationContext());
			try {
				loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "_id = ?", new String[] {Long.toString(id)});
				objEx = loader.next();
			} catch (Exception e) {
				LOG.W("MMService", "[getMediaObjectById] exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (loader != null) {
					loader.close();
				}
			}
			MediaObject obj = null;
			if (objEx != null) {
				// The MediaObjectEx is converted into a plain MediaObject before it is returned
				// through the binder.
				obj = new MediaObject(objEx);
			} else {
				LOG.W("MMService", "[getMediaObjectById] can't get media object");
			}
			return obj;
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Creates the PP wrapper before any client binds, registers it for uninstall broadcasts,
		// and triggers a forced cloud DB sync at start.
		mContext = getApplicationContext();
		mPPClientWrapper = new PPClientWrapper(mContext);
		mPPClientWrapper.registerPPUninstallBroadcast();
		PPClientWrapper.doTriggerForceSyncCloudDB(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPPClientWrapper != null) {
			// Disconnects all identities (null) with the true flag, unregisters the uninstall
			// receiver, and nulls the field so later binder calls skip PP work.
			mPPClientWrapper.disConnect(null, true);
			mPPClientWrapper.unRegisterPPUninstalBroadcast();
			mPPClientWrapper = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub, so all clients share these maps, the caches and the
		// dirty bit.
		return mBinder;
	}

	/**
	 * Bridges GroupTask back into the service. It reads and writes the vfolder dirty bit and the
	 * per-identify cache, relays state to the group-info listener, and removes the task when done.
	 */
	private GroupTask.IGroupTaskCallback mGroupTaskCallback = new GroupTask.IGroupTaskCallback() {

		@Override
		public void onVfolderDirtyChange(boolean isDirty) {
			mVfolderDirtybit = isDirty;
		}

		@Override
		public boolean isVfolderDirty() {
			return mVfolderDirtybit;
		}

		@Override
		public void onGroupStateChange(String identity, int taskId, int state, int level) {
			callbackGroupState(identity, taskId, state, level);
		}

		@Override
		public boolean isCacheEnable(String identify) {
			return mCacheHelper != null ? mCacheHelper.isCacheEnable(identify) : false;
		}

		@Override
		public void onCacheUpdate(String identity, int sourceType, ArrayList<Collection> list) {
			if (mCacheHelper != null) {
				mCacheHelper.setCache(identity, list, sourceType);
			}
		}

		@Override
		public ArrayList<Collection> loadCache(String identity, int sourceType) {
			return mCacheHelper != null ? mCacheHelper.loadCache(identity, sourceType) : null;
		}

		@Override
		public void onGroupComplete(String identify, int taskId) {
			// Passes the task's own id, so a finished older task cannot remove a newer one started
			// for the same identify.
			removeGroupTask(identify, taskId);

		}

		@Override
		public IonGroupInfoChangeListener getGroupInfoChangeListener(String identify) {
			return mGICMap != null && identify != null ? mGICMap.get(identify) : null;
		}

		@Override
		public void onStartAddressTask(String identity, int taskId, int level,
				boolean isAllowNetwork, ArrayList<Collection> collectionList) {
			// Address lookups started by a group task always pass false for reloading date names.
			startAddressTask(identity, taskId, collectionList, level, isAllowNetwork, false, mAddressTaskCallback);
		}
	};

	private AddressTask.IAddressTaskCallback mAddressTaskCallback = new AddressTask.IAddressTaskCallback() {
		@Override
		public IonDisplayNameUpdateListener getDisplayNameUpdateListener(String identity) {
			// Looked up at call time, so a listener registered after the task started is still
			// reached.
			return mDNUMap != null && identity != null ? mDNUMap.get(identity) : null;
		}
	};

	private ExpandTask.IExpandCollectionCallback mExpandTaskCallback = new ExpandTask.IExpandCollectionCallback() {
		@Override
		public void onExpandStateChange(String identity, int taskId, int state, Bundle bundle) {
			callbackExpandState(identity, taskId, state, bundle);
		}

		@Override
		public void onExpandComplete(String identity, int taskId) {
			// Passes the task's own id, so a late completion from a replaced expand leaves the
			// newer task in place.
			removeExpandTask(identity, taskId);
		}

		@Override
		public IonExpandResultListener getExpandResultListener(String identity) {
			return mERMap != null && identity != null ? mERMap.get(identity) : null;
		}
	};

	protected synchronized void removeGroupTask(String identify) {
		// -1 means remove whatever task is stored, regardless of its id.
		removeGroupTask(identify, -1);
	}

	protected synchronized void removeGroupTask(String identify, int taskId) {
		// The entry is removed from the map before cancelling. cancel(true) is called only on
		// tasks not yet FINISHED, and its true flag allows a running background thread to be
		// interrupted.
		GroupTask rm = mGroupTaskMap.get(identify);
		if (rm != null) {
			int savedTaskId = rm.getTaskId();
			LOG.I("MMService", "[removeGroupTask]: identiffy = " + identify + ", savedTaskId = " + savedTaskId + ", specificTaskId = " + taskId);
			if (taskId == -1 || taskId == savedTaskId) {
				mGroupTaskMap.remove(identify);
				if (rm.getStatus() != AsyncTask.Status.FINISHED) {
					rm.cancel(true);
				}
				LOG.V("MMService", "[removeGroupTask]:\n ----------------stack trace[" + savedTaskId + "]--------------\n"
						+ LOG.getLineInfo() + "\n----------------End----------------------");
			}
		}
	}

	protected synchronized void removeExpandTask(String identify) {
		removeExpandTask(identify, -1);
	}

	protected synchronized void removeExpandTask(String identify, int taskId) {
		ExpandTask rm = mExpandTaskMap.get(identify);
		if (rm != null) {
			int savedTaskId = rm.getTaskId();
			LOG.I("MMService", "[removeExpandTask]: identiffy = " + identify + ", savedTaskId = " + savedTaskId + ", specificTaskId = " + taskId);
			if (taskId == -1 || taskId == savedTaskId) {
				mExpandTaskMap.remove(identify);
				if (rm.getStatus() != AsyncTask.Status.FINISHED) {
					rm.cancel(true);
				}
				LOG.V("MMService", "[removeExpandTask]:\n ----------------stack trace[" + savedTaskId + "]--------------\n"
						+ LOG.getLineInfo() + "\n----------------End----------------------");
			}
		}
	}

	private synchronized void startAddressTask(String identify, int taskId, ArrayList<Collection> collectionList,
			int level, boolean allowNetwork, boolean reloadDateName, AddressTask.IAddressTaskCallback listener) {
		// Keeps one address task per identify: the old one is cancelled and replaced. The task
		// runs on AddressTask.ADDRESS_TASK_EXCUTOR, separate from the group and search pools.
		removeAddressTask(identify);
		AddressTask task = new AddressTask(getApplicationContext(), identify, taskId, collectionList, level, allowNetwork, reloadDateName, listener);
		mAddressTaskMap.put(identify, task);
		task.executeOnExecutor(AddressTask.ADDRESS_TASK_EXCUTOR);
	}

	private synchronized void removeAddressTask(String identify) {
		// There is no task-id check: any stored address task for the identify is removed, and
		// cancelled if not FINISHED.
		AddressTask rm = mAddressTaskMap != null ? mAddressTaskMap.get(identify) : null;
		if (rm != null) {
			int taskId = rm.getTaskId();
			LOG.I("MMService", "[removeAddressTask]: remove task identiffy = " + identify + ", taskid = " + taskId);
			mAddressTaskMap.remove(identify);
			if (rm.getStatus() != AsyncTask.Status.FINISHED) {
				rm.cancel(true);
			}
		}
	}

	private synchronized void doSearch(String identify, String key, Bundle extra, int taskId) {
		// The service itself is handed to the task along with the key and extras.
		SearchTask task = new SearchTask(getApplicationContext(), taskId, identify, this, key, extra);
		if (extra != null) {
			// getInt returns 0 when the key is absent, so the task keeps its default update period
			// unless a positive size is given.
			int updatePeriod = extra.getInt("key_search_partial_update_size");
			if (updatePeriod > 0) {
				task.setUpdatePeriod(updatePeriod);
			}
		}
		task.setSearchTaskCallback(mSearchTaskCallback);
		// Stored before execution so onSearchTaskComplete can match its id against this entry.
		mSearchTaskMap.put(identify, task);
		task.executeOnExecutor(SEARCH_TASK_EXCUTOR);
	}

	private synchronized void removeSearchTask(String identify) {
		removeSearchTask(identify, -1);
	}

	/**
	 * A task stops only when taskId is -1 or equals the stored task's id. The search-complete
	 * callback passes its own id, so a late completion from a replaced search leaves the newer one
	 * running. The entry is taken out of mSearchTaskMap only after the id check.
	 */
	private synchronized void removeSearchTask(String identify, int taskId) {
		SearchTask bRemovedTask = mSearchTaskMap != null ? mSearchTaskMap.get(identify) : null;
		if (bRemovedTask != null) {
			int savedTaskId = bRemovedTask.getTaskId();
			LOG.I("MMService", "[removeSearchTask]: identiffy = " + identify + ", savedTaskId = " + savedTaskId + ", specificTaskId = " + taskId);
			if (taskId == -1 || taskId == savedTaskId) {
				mSearchTaskMap.remove(identify);
				if (bRemovedTask.getStatus() != AsyncTask.Status.FINISHED) {
					// Searches are stopped through stopTask rather than AsyncTask.cancel.
					bRemovedTask.stopTask();
				}
				LOG.V("MMService", "[removeSearchTask]:\n ----------------stack trace[" + savedTaskId + "]--------------\n"
						+ LOG.getLineInfo() + "\n----------------End----------------------");
			}
		}
	}

	/**
	 * Forwards search status and results to the identify's search listener, with the keyword in a
	 * bundle under key_search_string. Nothing is sent when no listener is registered, and a
	 * RemoteException from the client is only logged.
	 */
	private SearchTask.ISearchTaskCallback mSearchTaskCallback = new SearchTask.ISearchTaskCallback() {

		@Override
		public void onSearchTaskStateChange(String identity, int taskId, int state, String keyword) {
			if (mSRMap != null && mSRMap.get(identity) != null) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("key_search_string", keyword);
					mSRMap.get(identity).onSearchStatusChanged(taskId, state, bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSearchTaskComplete(String identity, int taskId) {
			removeSearchTask(identity, taskId);
		}

		@Override
		public void onGetSearchResult(String identity, int taskId, int tagType, String keyword,
				ArrayList<Collection> listCollection) {
			if (mSRMap != null && mSRMap.get(identity) != null) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("key_search_string", keyword);
					mSRMap.get(identity).onSearchResult(taskId, listCollection, tagType, bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Delivers the state with null extras. A missing listener or a RemoteException is only logged,
	 * so the calling task carries on.
	 */
	private void callbackGroupState(String identify, int taskId, int groupState, int level) {
		LOG.I("MMService", "[callbackGroupState]: callback to app, taskId = " + taskId + ", identify = "
				+ identify + ", groupState = " + groupState + ", level = " + level);
		try {
			if (mGICMap != null) {
				IonGroupInfoChangeListener listener = mGICMap.get(identify);

				if (listener != null) {
					listener.onGroupStatusChanged(taskId, groupState, level, null);
				} else {
					LOG.W("MMService", "[callbackGroupState] listener is null");
				}
			} else {
				LOG.W("MMService", "[callbackGroupState] mGICMap is null");
			}
		} catch (RemoteException e) {
			LOG.W("MMService", "[callbackGroupState] exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Static, so tasks and utilities can call it with any Context. Only receivers holding the
	 * given permission get the broadcast, and any failure is logged and swallowed.
	 */
	public static void sendCollectionChangeBroadcast(Context context) {
		try {
			Intent intent = new Intent("com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED");
			context.sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
			LOG.D("MMService", "[sendCollectionChangeBroadcast] finished");
		} catch (Exception e) {
			LOG.W("MMService", "[sendCollectionChangeBroadcast], Exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unlike callbackGroupState, this passes the task's bundle through to the listener.
	 */
	private void callbackExpandState(String identify, int taskId, int state, Bundle bundle) {
		LOG.I("MMService", "[callbackExpandState]:taskId = " + taskId + ", identify = " + identify + ", state = " + state);
		try {
			if (mERMap != null) {
				IonExpandResultListener listener = mERMap.get(identify);
				if (listener != null) {
					listener.onExpandStatusChanged(taskId, state, bundle);
				} else {
					LOG.W("MMService", "[onExpandStateChange] can't get listener from map");
				}
			} else {
				LOG.W("MMService", "[onExpandStateChange] mERMap is null");
			}
		} catch (RemoteException e) {
			LOG.W("MMService", "[onExpandStateChange] exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Holds the lists built by getSearchCacheCollectionList. A list stays null if its retriever
	 * returned null or, for location, was skipped. mInited becomes true only after every list is
	 * filled.
	 */
	private class SearchCache {
		private boolean mInited = false;
		private ArrayList<Collection> mAlbum = null;
		private ArrayList<Collection> mMoment = null;
		private ArrayList<Collection> mMonth = null;
		private ArrayList<Collection> mYear = null;
		private ArrayList<Collection> mVirtualAlbum = null;
		private ArrayList<Collection> mLocation = null;
		private ArrayList<Collection> mCloudTag = null;
		private ArrayList<Collection> mImageMatch = null;
	}

	/**
	 * Guarded by mSearchCacheLock. clear() sets it to null so that the next search rebuilds it.
	 */
	private SearchCache mSearchCache = null;
	private final Object mSearchCacheLock = new Object();
	/**
	 * Null lists are skipped, so a missing category adds nothing to the result.
	 */
	private void addToFinalList(ArrayList<Collection> finalList, ArrayList<Collection> targetList) {
		if (finalList != null && targetList != null) {
			finalList.addAll(targetList);
		}
	}

	/**
	 * Builds the cache on first use or after clear, holding the lock throughout, so concurrent
	 * callers wait instead of building twice. Each call returns a new list, but it holds the
	 * cached Collection objects themselves.
	 */
	public ArrayList<Collection> getSearchCacheCollectionList(String identify, boolean doAddressFetchTask) {
		synchronized (mSearchCacheLock) {
			if (mSearchCache == null || !mSearchCache.mInited) {
				mSearchCache = new SearchCache();
				Bundle bundle = new Bundle();
				// Same flags as requestUpdateCollectionName: cover lists off and names requested.
				// Filter 0 and service type 31 are passed to every retriever below.
				bundle.putBoolean("key_boolean_enable_coverlist", false);
				bundle.putBoolean("key_boolean_request_collection_name", true);
				bundle.putInt("filter", 0);
				bundle.putInt("key_integer_service_type", 31);

				mSearchCache.mAlbum = AlbumRetriever.getCollectionList(getApplicationContext(), 1023, bundle, null, null);
				mSearchCache.mVirtualAlbum = VirtualAlbumRetriever.getCollectionList(getApplicationContext(), 1023, bundle, null);
				// Timeline base units are fetched once, then merged at levels 0, 2 and 3 to
				// produce the moment, month and year lists.
				ArrayList<Collection> timelineBase = TimelineCollectionRetriever.getTimelineBaseUnit(getApplicationContext(), 1023, bundle, null, null);
				mSearchCache.mMoment = TimelineCollectionRetriever.mergeBaseUnit(getApplicationContext(), timelineBase, 0, bundle);
				// Moments with a valid position but no name are queued for address lookup. A name
				// equal to NO_ADDRESS is cleared to null; other names are left as they are.
				if (doAddressFetchTask && mSearchCache.mMoment != null) {
					ArrayList<Collection> addressRetrieveList = new ArrayList<Collection>();
					for (Collection c : mSearchCache.mMoment) {
						if (c != null) {
							if (GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude())) {
								String name = c.getName();
								if (name == null) {
									addressRetrieveList.add(c);
								} else if (name.equals("NO_ADDRESS")) {
									c.setName(null);
								}
							}
						}
					}
					if (addressRetrieveList.size() > 0) {
						// Uses task id 0, network allowed, no date-name reload, and a null
						// callback. This replaces any address task already running for the
						// identify.
						startAddressTask(identify, 0, addressRetrieveList, 0, true, false, null);
					}
				}

				//month, year moment
				mSearchCache.mMonth = TimelineCollectionRetriever.mergeBaseUnit(getApplicationContext(), timelineBase, 2, bundle);
				mSearchCache.mYear = TimelineCollectionRetriever.mergeBaseUnit(getApplicationContext(), timelineBase, 3, bundle);

				// The location list is left null when Constants.isSupportChinaSenseFeature()
				// returns true.
				if (!com.htc.mediamanager.retriever.Constants.isSupportChinaSenseFeature()) {
					mSearchCache.mLocation = LocationCollectionRetriever.getCollectionList(getApplicationContext(), 1023, bundle);
				}
				mSearchCache.mCloudTag = CloudTagRetriever.getCollectionList(getApplicationContext(), 1023, bundle, null, null);
				mSearchCache.mImageMatch = TagRetriever.getCollectionList(getApplicationContext(), 1023, bundle);
				// Set last, so if a retriever throws, mInited stays false and the next call
				// rebuilds from scratch.
				mSearchCache.mInited = true;
			}
			// The returned list is ordered album, virtual album, moment, month, year, location,
			// cloud tag, image match.
			ArrayList<Collection> finalList = new ArrayList<Collection>();
			addToFinalList(finalList, mSearchCache.mAlbum);
			addToFinalList(finalList, mSearchCache.mVirtualAlbum);
			addToFinalList(finalList, mSearchCache.mMoment);
			addToFinalList(finalList, mSearchCache.mMonth);
			addToFinalList(finalList, mSearchCache.mYear);
			addToFinalList(finalList, mSearchCache.mLocation);
			addToFinalList(finalList, mSearchCache.mCloudTag);
			addToFinalList(finalList, mSearchCache.mImageMatch);
			return finalList;
		}
	}
}
