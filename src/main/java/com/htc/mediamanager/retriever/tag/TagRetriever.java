/*
 * Gathers media carrying a user tag into TagCollection objects, one per tag, keyed by "TAG" plus
 * the tag id. Local items come from a MediaLoader query built by TagCollection.getWhereParams.
 * Cloud items come from TagManager image records whose media_provider_id is -1, looked up by doc
 * id through CloudDBHelper. Both feed addItemToCollection through one shared HashMap.
 * cleanAndFinddup then adds cloud copies that share a dedup hash, filters by enabled services,
 * keeps at most one cloud item per hash with local items taking precedence, and picks the newest
 * item as cover; per-type counts are added only after that cleaning.
 */
package com.htc.mediamanager.retriever.tag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.cloud.CloudDBHelper;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds tag collections from local media and cloud media that carry a tag.
 */
public class TagRetriever {
	// The supported smart collections
	protected static String[] SMART_COLLECTION_LIST = new String[] {
			"collection_tag"
	};

	/**
	 * Get the collection instance specified by the collection type and
	 * collection id
	 *
	 * @param context
	 *            for app context
	 * @param collectionType
	 *            the type of a collection
	 * @param collectionId
	 *            the collection id, "TAG" followed by the tag id
	 * @param extras
	 *            optional extras, e.g. key_integer_service_type
	 * @return the collection instance, null if the collection type is not supported,
	 *         or an empty collection object if nothing was found.
	 */
	public static Collection getCollection(Context context, String collectionType, String collectionId, Bundle extras) {
		// collectionId must be a three-character prefix followed by a numeric tag id, because
		// getCollection_default parses substring(3) as a long; for example, "TAG42" yields tag 42.
		return getCollection_default(context, collectionType, collectionId, extras);
	}

	/**
	 * Queries cloud files whose deduplicate_hash1 equals hh. A hash of zero or below skips the
	 * query and returns an empty list, so unhashed items never match each other. When the query
	 * runs, finally closes the loader even if reading throws.
	 */
	private static ArrayList<MediaObject> getdup(long hh, Context ctx) {
		MediaLoader ml = new MediaLoader(ctx);
		ArrayList<MediaObject> ret = new ArrayList<MediaObject>();
		if (hh > 0) try {
			String where = "deduplicate_hash1 = '" + hh + "'";
			ml.initOnlineLoader(new Object[]{MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),where});
			MediaObjectEx mo;
			while ((mo = ml.next()) != null) {
				ret.add(mo);
			}
		}finally {
			if (ml != null)
				ml.close();
		}
		return ret;
	}

	/**
	 * Returns a new list of MediaObject copies and sets the collection's cover, time, locale and
	 * location. It also appends cloud duplicates to the caller's mlist, so the input list changes.
	 * Every element must be a MediaObjectEx, since each is cast.
	 */
	public static ArrayList<MediaObject> cleanAndFinddup(Context context, ArrayList<MediaObject> mlist, TagCollection collection, Bundle extras, boolean getsize) {
		ArrayList<MediaObject> list = new ArrayList<MediaObject>();
		HashMap<Long, MediaObject> hh = new HashMap<Long, MediaObject>();
		TagManager tm = new TagManager(context);

		ArrayList<String> newimgs = new ArrayList<String>();

		HashSet<Long> hl = new HashSet<Long>();
		HashSet<String> hs = new HashSet<String>();
		int servicetype = 31;
		HashSet<Long> hdup = new HashSet<Long>();
		if (extras != null) {
			// Defaults to 31 when extras is null or lacks the key. The value is a bitmask, ANDed
			// below with the enabled services.
			servicetype = extras.getInt("key_integer_service_type", 31);
		}
		// An empty doc id marks a local item and any other doc id a cloud item. Every hash goes
		// into hdup, including zero or negative ones, which getdup ignores.
		for (MediaObject x : mlist) {
			if (TextUtils.isEmpty(x.getDocId())) {
				hl.add(x.getId());
			} else {
				hs.add(x.getDocId());
			}
			hdup.add(((MediaObjectEx) x).getDupHash1());
		}
		// find special image if has duplicate
		ArrayList<MediaObject> tmp = new ArrayList<MediaObject>();
		// hdup is a set, so each distinct hash is queried once.
		for (Iterator<Long> iterator = hdup.iterator(); iterator.hasNext(); ) {
			Long h = iterator.next();
			tmp.addAll(getdup(h, context));
		}
		// Only duplicates whose doc id is not already in the input are appended. The following
		// loop iterates mlist, so it sees them.
		for (MediaObject x : tmp) {
			if (!hs.contains(x.getDocId())) {
				mlist.add(x);
				newimgs.add(x.getDocId());
			}
		}

		int currentService = CloudPrefUtils.retreiveEnabledServices(context);
		// Keeps only services that are both requested and enabled. For example, requested 31 and
		// enabled 5 leave 5, so an item with service type 2 fails the check below (2 & 5 = 0) and
		// is skipped.
		servicetype &= currentService;
		for (MediaObject x : mlist) {
			if ((x.getServiceType() & servicetype) == 0) {
				continue;
			}
			// filter image: keep local items, keep one cloud item per duplicate hash
			if (!TextUtils.isEmpty(x.getDocId())) {
				// A cloud item without a positive hash is kept directly. For a hashed one, the
				// first seen claims the key, and a later one replaces it only if its service type
				// value is larger; a key holding null is never replaced.
				if (((MediaObjectEx) x).getDupHash1() <= 0L) {
					list.add(new MediaObject(x));
				} else {
					if (!hh.containsKey(((MediaObjectEx) x).getDupHash1())) {
						hh.put(((MediaObjectEx) x).getDupHash1(), x);
					} else {
						if (hh.get(((MediaObjectEx) x).getDupHash1()) != null) {
							if (x.getServiceType() > hh.get(((MediaObjectEx) x).getDupHash1()).getServiceType()) {
								hh.put(((MediaObjectEx) x).getDupHash1(), x);
							}
						}
					}
				}
			} else {
				// Local items are always kept. Mapping their hash to null suppresses every cloud
				// item with that hash in either order: an earlier cloud entry is overwritten, and
				// a later one finds the null. Example: local (hash 7), A (service 2, hash 7), B
				// (service 2, hash 9) and C (service 8, hash 9) yield the local item and C.
				list.add(new MediaObject(x));
				hh.put(((MediaObjectEx) x).getDupHash1(), null);
			}
		}
		// The winning cloud item for each hash is appended after the local and unhashed items, in
		// HashMap order.
		for (Iterator<Long> iterator = hh.keySet().iterator(); iterator.hasNext(); ) {
			Long h = iterator.next();
			if (hh.get(h) != null) {
				list.add(new MediaObject(hh.get(h)));
			}
		}
		// Each item is compared against whatever cover the collection already holds. On equal
		// times the earlier cover stays, and time, locale and coordinates always follow the chosen
		// cover.
		for (MediaObject obj : list) {
			// the newest item becomes the cover
			if (collection.getCoverMedia() == null) {
				collection.setCoverMedia(new MediaObject(obj));
				collection.setTime(obj.getDateTime());
				collection.setNameLocale(context.getResources().getConfiguration().locale.toString());
				collection.setLatitude(obj.getLatitude());
				collection.setLongitude(obj.getLongitude());
			} else {
				if (collection.getCoverMedia().getDateTime() < obj.getDateTime()) {
					collection.setCoverMedia(new MediaObject(obj));
					collection.setTime(obj.getDateTime());
					collection.setNameLocale(context.getResources().getConfiguration().locale.toString());
					collection.setLatitude(obj.getLatitude());
					collection.setLongitude(obj.getLongitude());
				}
			}
		}

		return list;
	}

	private static Collection getCollection_default(Context context,
			String collectionType, String collectionId, Bundle extras) {
		Collection c = doCreateCollection(collectionType, collectionId, collectionType);
		if (c == null) {
			return null;
		}

		int partialLoadSize = -1;
		if (extras != null) {
			partialLoadSize = extras.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", -1);
		}

		int firstPartialLoadSize = -1;
		if (extras != null) {
			firstPartialLoadSize = extras.getInt("KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE", -1);
		}

		HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection> collections = new HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection>();
		MediaLoader ml = new MediaLoader(context);
		// Builds the where clause and args for this collection; the loader is initialised only
		// when a where string is present.
		Bundle data = TagCollection.getWhereParams(context, c, 1023, extras);
		if (data != null) {
			String where = data.getString("key_files_where");
			String[] whereArgs = data.getStringArray("key_files_args");
			if (where != null) {
				ml.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, whereArgs);
			}
		}
		// load from source
		com.htc.mediamanager.retriever.tag.TagCollection target = null;
		TagManager tm = new TagManager(context);
		try {
			// An exception while loading local items is printed and swallowed, so cloud items are
			// still added. The loader is closed either way.
			doLoadDataFromCursor(context, collections, ml, extras, tm,Long.parseLong(collectionId.substring(3)), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(ml != null) {
				ml.close();
			}
		}
		// add the tagged cloud items
		ArrayList<ImageTagInfo> imgs = tm.getAllImageInfoByTagId(Long.parseLong(collectionId.substring(3)));
		List<String> cloudimgs = new ArrayList<String>();
		for (ImageTagInfo info:imgs) {
			if (info.media_provider_id == -1) {
				cloudimgs.add(info.doc_id);
			}
		}
		List<MediaObject> imgObjs = CloudDBHelper.getMediaObjectListsByDocIds(context, cloudimgs.toArray(new String[cloudimgs.size()]));
		for (MediaObject x : imgObjs) {
			// If this creates the bucket, the tag name becomes its display name.
			addItemToCollection(collections, context, collectionType, collectionId,tm.getTagNameByTagId(Long.parseLong(collectionId.substring(3))), (MediaObjectEx) x);
		}
		if (collections != null) {
			target = collections.get(collectionId);
		}
		if (target != null) {
			// Cleaning runs before counting, so counts cover only items that survive service
			// filtering and deduplication; null entries are skipped.
			target.setCoverMediaList(cleanAndFinddup(context, target.getCoverMediaList(null), target, extras, false));
			if (target.getCoverMediaList(null) != null) {
				for (MediaObject mm : target.getCoverMediaList(null)) {
				if (mm == null) {
					continue;
				}
					target.addCount(mm.getMediaType());
				}
			}
		}
		// When nothing matched, a fresh collection is created, named with the type string instead
		// of the tag name.
		if (target == null) {
			target = doCreateCollection(collectionType, collectionId, collectionType);
		}

		// Callers get an empty cover media list instead of null when getCoverList returns null.
		if (target.getCoverList(null) == null) {
			target.setCoverMediaList(new ArrayList<MediaObject>());
		}
		return target;
	}

	/**
	 * Get the tag collections that contain at least one item.
	 *
	 * @param context
	 *            for app context
	 * @param mediaType
	 *            the media type of the collections
	 * @param extras
	 *            optional extras, e.g. key_integer_service_type and filter
	 * @return a Collection list
	 */
	public static ArrayList<Collection> getCollectionList(Context context, int mediaType, Bundle extras) {
		HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection> collections = new HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection>();
		int servicetype = 1;
		if (extras != null) {
			servicetype = extras.getInt("key_integer_service_type", 1);
		}
		// load from source
		int dim = 0;
		// get dim from extras
		if (extras != null) {
			// The "filter" extra is passed to loading as dim.
			dim = extras.getInt("filter", 0);
		}
		loadCollectionFromSource(context, collections, mediaType, extras, new TagManager(context), dim);

		ArrayList<Collection> finalList = new ArrayList<Collection>();

		for (Iterator<String> iterator = collections.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			com.htc.mediamanager.retriever.tag.TagCollection collection = collections.get(key);
			collection.setCoverMediaList(cleanAndFinddup(context, collection.getCoverMediaList(null), collection, extras, false));
			// Collections emptied by service filtering or deduplication are dropped, so a tag
			// whose items all sit on disabled services does not appear. The result follows HashMap
			// order.
			if (collection.getCoverMediaList(null) == null || collection.getCoverMediaList(null).size() == 0) {
				continue;
			}
			for (MediaObject mm : collection.getCoverMediaList(null)) {
				int mtype = mm.getMediaType();
				collection.addCount(mtype);
			}
			finalList.add(collection);
		}
		return finalList;
	}

	/**
	 * Load the source collections from provider, and save them into the collection list.
	 *
	 * @param context
	 *            for app context
	 * @param collectionList
	 *            the collection list that the collections are loaded into
	 * @param mediaType
	 *            the mediatype of the collections
	 */
	protected static void loadCollectionFromSource(Context context,
			HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection> collectionList, int mediaType, Bundle extras, TagManager tm, int dim) {
		// A null context or map returns without loading.
		if (context == null || collectionList == null) {
			return;
		}
		ArrayList<TagInfo> allinfo = tm.getAllTagInfo();
		int partialLoadSize = -1;
		if (extras != null) {
			partialLoadSize = extras.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", -1);
		}
		int firstPartialLoadSize = -1;
		if (extras != null) {
			firstPartialLoadSize = extras.getInt("KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE", -1);
		}

		MediaLoader ml = null;
			// Each tag gets its own loader, created only when getWhereParams yields a where
			// clause.
			for (Iterator<TagInfo> iterator = allinfo.iterator(); iterator
					.hasNext(); ) {
				TagInfo tinfo = iterator.next();
				Collection c = doCreateCollection(SMART_COLLECTION_LIST[0], "TAG"+tinfo.id, SMART_COLLECTION_LIST[0]);
				if (c == null) {
					continue;
				}
				Bundle data = TagCollection.getWhereParams(context, c, 1023, extras);
				if (data != null) {
					String where = data.getString("key_files_where");
					String[] whereArgs = data.getStringArray("key_files_args");
					if (where != null) {
						ml = new MediaLoader(context);
						ml.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, whereArgs);
					}
				}
				try {
				doLoadDataFromCursor(context, collectionList, ml, extras, tm, tinfo.id, 0);
				}  catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if(ml != null) {
						ml.close();
					}
					// Resetting to null keeps the next tag from reading or closing the loader
					// already closed here.
					ml = null;
				}
				com.htc.mediamanager.retriever.tag.TagCollection collection = null;
				if (collectionList != null) {
					collection = collectionList.get(tinfo.id);
				}
				// add the tagged cloud items
				ArrayList<ImageTagInfo> imgs = tm.getAllImageInfoByTagId(tinfo.id);
				List<String> cloudimgs = new ArrayList<String>();
				for (ImageTagInfo info:imgs) {
					if (info.media_provider_id == -1) {
						cloudimgs.add(info.doc_id);
					}
				}
				List<MediaObject> imgObjs = CloudDBHelper.getMediaObjectListsByDocIds(context, cloudimgs.toArray(new String[cloudimgs.size()]));
				for (MediaObject x : imgObjs) {
					addItemToCollection(collectionList, context, SMART_COLLECTION_LIST[0], "TAG"+tinfo.id, tinfo.tag_name, (MediaObjectEx) x);
				}

		}
	}

	/**
	 * Puts every loader item into bucket "TAG" plus tagid under one tag name looked up in advance.
	 * External storage roots are cached for the loop and released in finally even if reading
	 * throws.
	 */
	protected static void doLoadDataFromCursor(Context context, HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection> collections, MediaLoader ml, Bundle extras, TagManager tm, long tagid, int dimension) {
		MediaObjectEx mediaObj;
		String tgname = tm.getTagNameByTagId(tagid);
		DeviceStorageManager.setCacheExternalRoots(context);
		try {
			while ((mediaObj = ml.next()) != null) {
				String bucketId = "TAG" + tagid;
				addItemToCollection(collections, context, SMART_COLLECTION_LIST[0], bucketId, tgname, mediaObj);
			}
		} finally {
			DeviceStorageManager.releaseCacheExternalRoots();
		}
	}

	/**
	 * The bucket is created on first use. If the type is unsupported, doCreateCollection returns
	 * null, nothing is stored and the item is dropped.
	 */
	protected static void addItemToCollection(HashMap<String, com.htc.mediamanager.retriever.tag.TagCollection> collections, Context context, String collectionType, String bucketId, String displayName, MediaObjectEx mediaObj) {
		com.htc.mediamanager.retriever.tag.TagCollection collection = collections.get(bucketId);
		if (collection == null) {
			collection = doCreateCollection(collectionType, bucketId, displayName);
			if (collection != null) {
				collections.put(bucketId, collection);
			}
		}
		if (collection != null) {
			collection.updateMediaList(mediaObj);
		}
	}

	/**
	 * Only "collection_tag" produces a collection, and any other type yields null, which callers
	 * treat as unsupported. collectionType must be non-null, since equals is called on it.
	 */
	private static com.htc.mediamanager.retriever.tag.TagCollection doCreateCollection(String collectionType, String collectionId, String collectionName) {
		com.htc.mediamanager.retriever.tag.TagCollection collection = null;
		if (collectionType.equals(SMART_COLLECTION_LIST[0])) {
			collection = new com.htc.mediamanager.retriever.tag.TagCollection(collectionType, collectionId, collectionName);
			collection.setSourceType(2);
			collection.setLevel(7);
		}
		return collection;
	}

	/**
	 * Get the items in a collection.
	 *
	 * @param context
	 *            for app context
	 * @param collection
	 *            the collection
	 * @param whatType
	 *            the media type of the items
	 * @param extras
	 *            the designated filter
	 * @return the item list, or null if context or collection is null
	 */
	public static ArrayList<MediaObject> expand(Context context, Collection collection, int whatType, Bundle extras) {
		if (context == null || collection == null) {
			return null;
		}
		// Returns the collection's existing cover media list, or a new empty list, without
		// querying. whatType and extras do not change the result.
		String collectionId = collection.getId();
		String collectionType = collection.getCollectionType();
		ArrayList<MediaObject> cover = collection.getCoverMediaList(null) != null ? collection.getCoverMediaList(null) : new ArrayList<MediaObject>();
		return cover;
	}
}
