/*
 * Reads, adds, removes and renames media tags kept in two stores: a local tag provider (db_source
 * 1) and a cloud tag provider (db_source 0), which is consulted only while PPClientWrapper reports
 * a login. Tag lookups merge rows from both stores into TagStruct objects keyed by name and type,
 * and those TagStructs are then resolved to local media ids or cloud doc ids. Write operations act
 * only on user tags (source type 9). They first expand the input through DuplicateItemsSearcher,
 * then write local rows through ContentResolver and send cloud changes through PPSyncBackHelper.
 * The only shared state is the cached version number used to choose the cloud projection.
 */
package com.htc.mediamanager.retriever.cloudtag;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.PPClientWrapper;
import com.htc.mediamanager.cloud.PPSyncBackHelper;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.deduplicate.DuplicateItemsSearcher;
import com.htc.mediamanager.providers.media.MMPUtils;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CloudTagUtils {
	private static final String TAG = CloudTagUtils.class.getSimpleName();

	public enum TAG_TYPE {
		USER, SERVICE
	};

	public enum TAG_CATEGORY {
		DEFAULT, PEOPLE, LOCATION
	}

	/**
	 * Cached version number used by checkPPVersion; -1 means not read yet, 0 means the package
	 * lookup failed, so every later version check returns false.
	 */
	private static int PPVersion = -1;

	/**
	 * Reads the version once and caches it in PPVersion for the rest of the process; later calls
	 * return the cached value without touching PackageManager.
	 */
	private static int getPPVersion(Context context) {
		if (PPVersion < 0) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.drarevio.mercury", 0);
				// The modulo keeps only the lower eight decimal digits, e.g. versionCode
				// 1234567890 % 100000000 gives 34567890, which is then compared against thresholds
				// such as 150000.
				int nVersionCode = pInfo.versionCode;
				LOG.D(TAG, "[getPPVersion], PackageInfo.versionCode = " + nVersionCode);
				// remove MSB
				PPVersion = nVersionCode % 100000000;
				LOG.I(TAG, "[getPPVersion], remove MSB, PPVersion = " + PPVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				PPVersion = 0;
			}
		}
		return PPVersion;
	}

	/**
	 * True when the cached version is at least the given value; it gates the extra num_docs column
	 * in cloud tag queries.
	 */
	private static boolean checkPPVersion(Context context, int ppversion) {
		return getPPVersion(context) >= ppversion;
	}

	/**
	 * Groups every tag id that shares one name and one TAG_TYPE, with ids from the local store and
	 * ids from the cloud store kept in separate sets that are created lazily on the first add.
	 */
	static class TagStruct {
		private final static String TAG = TagStruct.class.getSimpleName();
		private String mTagName = null;
		private TAG_TYPE mTagType = null;

		private HashSet<String> mLocalIds = null;
		private HashSet<String> mCloudIds = null;

		/**
		 * Case-insensitive ascending order by name; a null name sorts before any non-null name,
		 * and two null names compare equal.
		 */
		public static Comparator<TagStruct> COMPARATOR_BY_NAME_ASC = new Comparator<TagStruct>() {
			@Override
			public int compare(TagStruct lhs, TagStruct rhs) {
				String lname = lhs.getName();
				String rname = rhs.getName();
				return (lname == null && rname == null ? 0 : (lname == null ? -1 : (rname == null ? 1
						: lname.compareToIgnoreCase(rname))));
			}
		};

		public TagStruct(TAG_TYPE tagType, String tagName) {
			LOG.I(TAG, "[constructor], tagType = " + tagType + ", tagName = " + tagName);
			mTagType = tagType;
			mTagName = tagName;
		}

		public String getName() {
			return mTagName;
		}

		public TAG_TYPE getType() {
			return mTagType;
		}

		/**
		 * Duplicate ids are collapsed by the HashSet, so adding the same local id twice still
		 * counts once in getTotalIdCount.
		 */
		public void addLocalTagId(String tag_id) {
			if (mLocalIds == null)
				mLocalIds = new HashSet<String>();
			mLocalIds.add(tag_id);
		}

		public void addCloudTagId(String tag_id) {
			if (mCloudIds == null)
				mCloudIds = new HashSet<String>();
			mCloudIds.add(tag_id);
		}

		/**
		 * Returns null rather than an empty array when no local id was added; queryMediaIdByTag
		 * relies on that null to skip the local lookup.
		 */
		public String[] getLocalIds() {
			return (mLocalIds != null && mLocalIds.size() > 0 ? mLocalIds.toArray(new String[mLocalIds.size()]) : null);
		}

		public String[] getCloudIds() {
			return (mCloudIds != null && mCloudIds.size() > 0 ? mCloudIds.toArray(new String[mCloudIds.size()]) : null);
		}

		/**
		 * Sum of local and cloud id counts; loadSpecificTag treats 0 as "tag not found".
		 */
		public int getTotalIdCount() {
			int ret = 0;
			if (mLocalIds != null)
				ret += mLocalIds.size();
			if (mCloudIds != null)
				ret += mCloudIds.size();
			return ret;
		}
	}

	/**
	 * Builds one TagStruct for an exact name and type by running the tag-table query against the
	 * local store and then the cloud store, each listener adding only rows whose name and type
	 * match exactly. Returns null for an empty name or when neither store yields a matching id.
	 */
	public static TagStruct loadSpecificTag(Context context, final TAG_TYPE tagType, final String tagName,
			int cloudTagFilter) {
		LOG.I(TAG, "[loadSpecificTag], tagType = " + tagType + ", tagName = " + tagName);
		TagStruct ret = null;
		if (!TextUtils.isEmpty(tagName)) {
			// resultTag is final so the anonymous listeners can capture it and fill it while the
			// queries run.
			final TagStruct resultTag = new TagStruct(tagType, tagName);
			ret = resultTag;

			// Query from [Local] DB
			doQueryTagTypeTable(context, 1, new String[] { tagName },
					cloudTagFilter, new QueryTagsListener() {
				@Override
				public void onResult(final String tag_id, final TAG_TYPE tag_type, final String tag_name) {
					if (tag_name != null && tag_name.equals(tagName) && tag_type != null && tag_type == tagType
							&& resultTag != null) {
						resultTag.addLocalTagId(tag_id);
					}
				}
			}, null);

			// Query from [Cloud] DB
			if (PPClientWrapper.isPPLogin(context) == true) {
				// The login is checked here as well as inside doQueryTagTypeTable, so the cloud
				// query is not started at all when logged out.
				doQueryTagTypeTable(context, 0, new String[] { tagName },
						cloudTagFilter, new QueryTagsListener() {
					@Override
					public void onResult(final String tag_id, final TAG_TYPE tag_type, final String tag_name) {
						if (tag_name != null && tag_name.equals(tagName) && tag_type != null && tag_type == tagType
								&& resultTag != null) {
							resultTag.addCloudTagId(tag_id);
						}
					}
				}, null);
			}

			// A tag that exists in neither store produces an empty TagStruct; it is turned into
			// null so callers only need a null check.
			if (ret == null || ret.getTotalIdCount() <= 0) {
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Loads every tag that passes cloudTagFilter from the local store and then the cloud store,
	 * merging rows by name and type through addTagToResultSet. A name used both as a user tag and
	 * as a service tag therefore yields two TagStructs. Returns null for a null context or when no
	 * tag is found; the cancel listener is checked inside each query.
	 */
	public static ArrayList<TagStruct> loadAllTag(Context context, int cloudTagFilter, ICheckCancelListener l) {
		ArrayList<TagStruct> ret = null;
		if (context == null) {
			LOG.W(TAG, "[loadAllTag] input context is null");
		} else {
			// Outer key is the tag name, inner key the TAG_TYPE, so local and cloud rows with the
			// same name and type accumulate into one TagStruct.
			final HashMap<String, HashMap<TAG_TYPE, TagStruct>> tagSet = new HashMap<String, HashMap<TAG_TYPE, TagStruct>>();

			// Query tag info from [Local] DB
			doQueryTagTypeTable(context, 1, null, cloudTagFilter,
					new QueryTagsListener() {
				@Override
				public void onResult(final String tag_id, final TAG_TYPE tag_type, final String tag_name) {
					LOG.V(TAG, "[loadAllTag for Local], id = " + tag_id + ", type = " + tag_type + ", name = "
							+ tag_name);
					addTagToResultSet(tagSet, tag_id, tag_type, tag_name, true);
				}
			}, l);

			// Query tag info from [Cloud] DB
			doQueryTagTypeTable(context, 0, null, cloudTagFilter,
					new QueryTagsListener() {
				@Override
				public void onResult(final String tag_id, final TAG_TYPE tag_type, final String tag_name) {
					LOG.V(TAG, "[loadAllTag for Cloud], id = " + tag_id + ", type = " + tag_type + ", name = "
							+ tag_name);
					addTagToResultSet(tagSet, tag_id, tag_type, tag_name, false);
				}
			}, l);

			// Transform to the final return type (ArrayList<TagStruct>)
			ret = new ArrayList<TagStruct>();
			// The values are copied into a list before flattening; the result follows HashMap
			// iteration order and is not sorted, so callers wanting order can use
			// COMPARATOR_BY_NAME_ASC.
			ArrayList<HashMap<TAG_TYPE, TagStruct>> tempList = new ArrayList<HashMap<TAG_TYPE, TagStruct>>();
			tempList.addAll(tagSet.values());
			for (HashMap<TAG_TYPE, TagStruct> tagmap : tempList) {
				if (tagmap == null)
					continue;
				Collection<TagStruct> tempvalues = tagmap.values();
				for (TagStruct st : tempvalues) {
					if (st != null)
						ret.add(st);
				}
			}

			// null check
			if (ret != null && ret.size() <= 0) {
				// An empty result is returned as null rather than an empty list.
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Finds or creates the TagStruct for (name, type) and records the id as local or cloud. Rows
	 * with an empty id or empty name are dropped silently.
	 */
	private static void addTagToResultSet(HashMap<String, HashMap<TAG_TYPE, TagStruct>> tagSet, String tag_id,
			TAG_TYPE tag_type, String tag_name, boolean isLocalData) {
		if (tagSet != null && !TextUtils.isEmpty(tag_id) && !TextUtils.isEmpty(tag_name)) {
			HashMap<TAG_TYPE, TagStruct> map = tagSet.get(tag_name);
			if (map == null) {
				map = new HashMap<TAG_TYPE, TagStruct>();
				tagSet.put(tag_name, map);
			}
			TagStruct tag = map.get(tag_type);
			if (tag == null) {
				tag = new TagStruct(tag_type, tag_name);
				map.put(tag_type, tag);
			}
			if (isLocalData == true) {
				tag.addLocalTagId(tag_id);
			} else {
				tag.addCloudTagId(tag_id);
			}
		}
	}

	//
	// Query CloudTags
	//

	private interface QueryTagsListener {
		/**
		 * Called once per accepted cursor row, with the type already mapped: source type 9 becomes
		 * USER and any other value becomes SERVICE.
		 */
		public void onResult(String tag_id, TAG_TYPE tag_type, String tag_name);
	}

	private static void doQueryTagTypeTable(Context context, int db_source, String[] specificTagNames,
			int cloudTagFilter, QueryTagsListener rl, ICheckCancelListener cl) {
		// The default categories are DEFAULT and PEOPLE, so LOCATION tags are not returned by this
		// overload; the category clause is applied only to the cloud store.
		final TAG_CATEGORY[] categories = new TAG_CATEGORY[] { TAG_CATEGORY.DEFAULT, TAG_CATEGORY.PEOPLE };
		doQueryTagTypeTable(context, db_source, specificTagNames, cloudTagFilter, categories, rl, cl);
	}

	// db_source: 1 = local DB, 0 = cloud (PP) DB
	private static void doQueryTagTypeTable(Context context, int db_source, String[] specificTagNames,
			int cloudTagFilter, TAG_CATEGORY[] categories, QueryTagsListener rl, ICheckCancelListener cl) {
		// Runs one tag-table query and streams each accepted row to rl. The WHERE clause is built
		// from up to three parts, and every "?" placeholder's argument is appended to args in the
		// same order that the parts are passed to MPSQLDescriptions.AND: source types first, then
		// categories, then names. Exceptions are logged and swallowed, so a failed query just
		// delivers fewer or no results.
		if (context != null && rl != null) {
			LOG.I(TAG, "[doQueryTagTypeTable] db_source = " + db_source);

			// [CloudTag][PP] Skip PP DB if PP is not login
			if (db_source == 0
					&& PPClientWrapper.isPPLogin(context) == false) {
				LOG.I(TAG, "[doQueryTagTypeTable] PP is not login, skip..");
				return;
			}

			Uri uri = null;

			// set query URI
			if (db_source == 1) {
				uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
			} else if (db_source == 0) {
				uri = PhotoPlatformContract.Tags.CONTENT_URI;
			}
			LOG.D(TAG, "[doQueryTagTypeTable] uri = " + uri);

			// Set projection
			String[] projection = null;
			// The cloud projection gains num_docs only when the version is at least 150000; the
			// row loop reads column 3 under the same condition, so the two checks must stay in
			// step.
			if (db_source == 1) {
				projection = new String[] { "tag_id", "source_type", "tag_name" };
			} else if (db_source == 0) {
				if (checkPPVersion(context, 150000)) {
					projection = new String[] { "tag_id", "source_type", "tag_name", "num_docs" };
				} else {
					projection = new String[] { "tag_id", "source_type", "tag_name" };
				}
			}
			LOG.D(TAG, "[doQueryTagTypeTable] projection = " + printStringArray(projection));

			ArrayList<String> args = new ArrayList<String>();

			// Set where [Tag source type]
			String where = genCloudTagTypeWhere(context, cloudTagFilter, db_source, args);
			// An empty type clause (e.g. tagFilter 1 against the local store, where only user tags
			// exist) skips the query entirely, so no rows are delivered.
			if (!TextUtils.isEmpty(where)) {
				// Set where [Category] (ex. [People] / [Default])
				String categoryWhere = null;
				if (db_source == 0) {
					categoryWhere = genTagCategoryWhere(categories, args);
				}

				// Set where [Specific Tag Name]
				String tagNameWhere = genCloudTagNameWhere(specificTagNames, db_source, args);
				where = MPSQLDescriptions.AND(new String[] { where, categoryWhere, tagNameWhere });

				// DB Query
				LOG.D(TAG, "[doQueryTagTypeTable] final query where = " + where);
				// With no placeholders, null is passed instead of an empty array.
				String[] whereArgs = (args != null && args.size() > 0 ? args.toArray(new String[args.size()]) : null);
				LOG.D(TAG, "[doQueryTagTypeTable] query args = " + printStringArray(whereArgs));
				Cursor cur = null;
				try {
					if (uri != null && !TextUtils.isEmpty(where)) {
						ContentResolver resolver = context.getContentResolver();
						cur = resolver.query(uri, projection, where, whereArgs, null);
						if (cur != null) {
							LOG.D(TAG, "[doQueryTagTypeTable] query result: cursor count = " + cur.getCount());
							int totalCount = 0;
							while (cur.moveToNext()) {
								totalCount++;
								// Cancellation is polled every 50 rows (rows 50, 100, ...); a
								// cancel stops delivery but still closes the cursor in finally.
								if ((totalCount % 50) == 0) {
									if (cl != null && cl.checkCancel() == true) {
										break;
									}
								}

								// Cloud tags whose num_docs is 0 or negative are skipped, so tags
								// with no attached documents are not reported on newer versions.
								if (db_source == 0
										&& checkPPVersion(context, 150000)) {
									int num_docs = cur.getInt(3);
									if (num_docs <= 0) {
										continue;
									}
								}
								// Column order is fixed by the projection: 0 tag_id, 1
								// source_type, 2 tag_name.
								final String tag_id = cur.getString(0);
								final int tag_type_int = cur.getInt(1);
								final String tag = cur.getString(2);
								TAG_TYPE type = TAG_TYPE.SERVICE;
								if (tag_type_int == 9) {
									type = TAG_TYPE.USER;
								}
								rl.onResult(tag_id, type, tag);
							}
						}
					}
				} catch (Exception e) {
					LOG.W(TAG, "[doQueryTagTypeTable] exception while querying DB");
					e.printStackTrace();
				} finally {
					MMPUtils.close(cur);
				}
			}
		}
	}

	/**
	 * Formats an array for logging, skipping null or empty entries; e.g. {"a", "", "b"} gives "{a,
	 * b}". A null array gives "null", but an array with no non-empty entries gives null.
	 */
	private static String printStringArray(String[] array) {
		String ret = null;
		if (array == null) {
			ret = "null";
		} else {
			String temp = null;
			for (String s : array) {
				if (!TextUtils.isEmpty(s)) {
					if (temp == null) {
						temp = "{" + s;
					} else {
						temp += ", " + s;
					}
				}
			}
			if (!TextUtils.isEmpty(temp)) {
				temp += "}";
			}
			ret = temp;
		}
		return ret;
	}

	/**
	 * Resolves a TagStruct to media identifiers, appending local media ids (as decimal strings) to
	 * out_local_id and cloud doc ids to out_cloud_id. Either side is skipped when its output list
	 * is null or the tag has no ids of that kind. Outputs are appended to, not cleared.
	 */
	public static void queryMediaIdByTag(Context context, ArrayList<String> out_local_id,
			ArrayList<String> out_cloud_id, TagStruct tag) {
		if (tag == null) {
			LOG.W(TAG, "[queryMediaIdByTag] input TagStruct = null");
		} else {
			LOG.I(TAG, "[queryMediaIdByTag] input TAG name = " + tag.getName());

			String[] tagIds = tag.getLocalIds();
			if (LOG.isDebug()) {
				LOG.D(TAG, "[queryMediaIdByTag] local: tagIdArray = " + printStringArray(tagIds));
			}
			if (out_local_id != null && tagIds != null) {
				doQueryTagIdTable(context, 1, tagIds, out_local_id);
			} else {
				LOG.I(TAG, "[queryMediaIdByTag] out_local_id = null or tagIdArray = null, skip load local content");
			}

			tagIds = tag.getCloudIds();
			if (LOG.isDebug()) {
				LOG.D(TAG, "[queryMediaIdByTag] cloud: tagIdArray = " + printStringArray(tagIds));
			}
			if (out_cloud_id != null && tagIds != null) {
				doQueryTagIdTable(context, 0, tagIds, out_cloud_id);
			} else {
				LOG.I(TAG, "[queryMediaIdByTag] out_cloud_id = null or tagIdArray = null, skip load cloud content");
			}

			LOG.I(TAG, "[queryMediaIdByTag] local media size = " + (out_local_id != null ? out_local_id.size() : "0"));
			LOG.I(TAG, "[queryMediaIdByTag] cloud media size = " + (out_cloud_id != null ? out_cloud_id.size() : "0"));
		}
	}

	/**
	 * Maps tag ids to media identifiers. For the local store it selects mp_id rows matching
	 * "tag_id in (?,...)", with one placeholder per non-null id. For the cloud store the tag ids
	 * are encoded into the URI and no selection is passed. Results are appended to out_mediaIds;
	 * exceptions are logged and swallowed.
	 */
	private static void doQueryTagIdTable(Context context, int db_source, String[] tagIds, ArrayList<String> out_mediaIds) {
		if (tagIds == null) {
			LOG.W(TAG, "[doQueryTagIdTable] input tagIdArray = null");
		} else if (out_mediaIds == null) {
			LOG.W(TAG, "[doQueryTagIdTable] out_mediaIdList = null");
		} else {
			Uri uri = null;
			String[] projection = null;
			String where = null;
			String[] whereArgs = null;
			if (db_source == 1) {
				uri = MediaCollectionProvider.CloudTagContent.getContentUri();
			} else if (db_source == 0) {
				uri = PhotoPlatformContract.Documents.uriTags(true, tagIds);
			}
			if (db_source == 1) {
				projection = new String[] { "mp_id" };
			} else if (db_source == 0) {
				projection = new String[] { "dockey" };
			}

			if (db_source == 1) {
				// Example: ids {"11", null, "12"} give where "tag_id in (?,?)" with args
				// {"11","12"}; null ids add neither a placeholder nor an argument.
				final String columnTagID = "tag_id";
				ArrayList<String> argList = new ArrayList<String>();
				for (String id : tagIds) {
					if (id != null) {
						argList.add(id);
						if (where == null) {
							where = columnTagID + " in (?";
						} else {
							where += ",?";
						}
					}
				}
				if (where != null) {
					where += ")";
				}
				whereArgs = (argList != null && argList.size() > 0 ? argList.toArray(new String[argList.size()])
						: null);
			}
			LOG.V(TAG, "[doQueryTagIdTable] uri = " + uri);
			LOG.V(TAG, "[doQueryTagIdTable] where = " + where);
			LOG.V(TAG, "[doQueryTagIdTable] args = " + printStringArray(whereArgs));

			int count = 0;
			if (uri != null) {
				Cursor cur = null;
				try {
					cur = context.getContentResolver().query(uri, projection, where, whereArgs, null);
					if (cur != null) {
						count = cur.getCount();
						while (cur.moveToNext()) {
							if (db_source == 1) {
								// Local mp_id values are read as long and stored as strings so
								// both stores share one output type.
								final long mediaId = cur.getLong(0);
								String mediaIdStr = Long.toString(mediaId);
								out_mediaIds.add(mediaIdStr);
							} else if (db_source == 0) {
								final String docID = cur.getString(0);
								out_mediaIds.add(docID);
							}
						}
					}
				} catch (Exception e) {
					LOG.W(TAG, "[doQueryTagIdTable] exception = " + e.getMessage());
					e.printStackTrace();
				} finally {
					MMPUtils.close(cur);
				}
			}
			LOG.D(TAG, "[doQueryTagIdTable] query = " + count);
		}
	}

	//
	// Query SourceTypes by Collection ID
	// - For API - getMediaSet
	//
	public static int querySourceTypeByCollectionID(Context context, String tag_name) {
		// ORs the converted source types of every cloud row with this name except user rows (type
		// 9). Example: rows with types 3 and 4 convert to 2 and 1, giving 3. Unmapped types pass
		// through unchanged, and no rows give 0.
		int nSourceType = 0;
		Uri uri = PhotoPlatformContract.Tags.CONTENT_URI;
		String[] projection = new String[] { "source_type" };
		final String where = "(tag_name = ? AND source_type != ?)";
		String[] whereArgs = new String[] { tag_name, String.valueOf(9) };

		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(uri, projection, where, whereArgs, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					final int source_type = cur.getInt(0);
					nSourceType = nSourceType | convertCloudTagSourceTypeFromPPToMM(source_type);
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[querySourceTypeByCollectionID] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cur);
		}

		return nSourceType;
	}

	//
	// Query CloudTags by MediaObject
	// [CloudTags] Feature
	//

	// Support API - queryCloudTagCollectionInfoListByMediaObject
	private static ArrayList<String> queryCloudTagIDByMediaObject(Context context, int db_source, MediaObject mediaObj,
			Bundle options) {
		// Collects the tag ids attached to one media object. Locally it matches mp_id against the
		// object's id; for the cloud store the doc id is placed in the URI and no selection is
		// used. Null tag ids are skipped, and exceptions yield whatever was collected before the
		// failure.
		ArrayList<String> tagIDList = new ArrayList<String>();
		Uri uri = null;
		String[] projection = null;
		String[] selectionArgs = null;
		String where = null;

		if (db_source == 1) {
			uri = MediaCollectionProvider.CloudTagContent.getContentUri();
			projection = new String[] { "tag_id" };
			final String columnMPID = "mp_id";
			selectionArgs = new String[] { String.valueOf(mediaObj.getId()) };

			where = columnMPID + " = ?";
		} else if (db_source == 0) {
			uri = PhotoPlatformContract.Tags.uriDocument(mediaObj.getDocId());
			projection = new String[] { "tag_id" };
		}

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, projection, where, selectionArgs, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tagID = cursor.getString(0);
					if (tagID != null) {
						tagIDList.add(cursor.getString(0));
					}
					LOG.W(TAG, "[getCloudTagIDByMediaObject] tagID = " + tagID);
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[getCloudTagIDByMediaObject] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}

		return tagIDList;
	}

	/**
	 * Only source types 3 and 4 are remapped (to 2 and 1); every other value is returned as is.
	 */
	private static int convertCloudTagSourceTypeFromPPToMM(int orig_sourceType) {
		int sourceType = orig_sourceType;
		if (orig_sourceType == 3) {
			sourceType = 2; // facebook
		} else if (orig_sourceType == 4) {
			sourceType = 1; // flickr
		}

		return sourceType;
	}

	// Support API - queryCloudTagCollectionInfoListByMediaObject
	private static void queryCloudTagInfoListByTagID(Context context, int db_source, ArrayList<String> tagIDList,
			List<CloudTagCollectionInfo> cloudTagInfoList, Bundle options) {
		// Both stores use the same columns, so only the URI differs between the branches.
		Uri uri = null;
		String[] projection = null;
		String columnName = null;

		if (db_source == 1) {
			uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
			projection = new String[] { "tag_name", "source_type" };
			columnName = "tag_id";

		} else if (db_source == 0) {
			uri = PhotoPlatformContract.Tags.CONTENT_URI;
			projection = new String[] { "tag_name", "source_type" };
			columnName = "tag_id";
		}

		String where = null;
		// Builds "tag_id in (?, ?, ...)" with one placeholder per non-null id; an empty list
		// leaves where null.
		for (String id : tagIDList) {
			if (id != null) {
				if (where == null) {
					where = columnName + " in (?";
				} else {
					where += ", ?";
				}
			}
		}

		if (where != null) {
			where += ")";
		}
		String[] whereArgs = (tagIDList != null && tagIDList.size() > 0 ? tagIDList.toArray(new String[tagIDList
		                                                                                               .size()]) : null);

		// Cloud service tags are merged by name so that one name carried by several service types
		// becomes a single entry with their converted types ORed together.
		ConcurrentHashMap<String, Integer> cloudServiceTagMap = new ConcurrentHashMap<String, Integer>();
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, projection, where, whereArgs, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					final String tag_name = cursor.getString(0);
					final int source_type = cursor.getInt(1);
					// Every local row and every cloud user row (type 9) is added immediately as
					// its own entry with value 4, so these entries precede the merged service
					// entries in the output list.
					if (db_source == 1
							|| (db_source == 0 && source_type == 9)) {
						cloudTagInfoList.add(new CloudTagCollectionInfo(tag_name, 4));
						continue;
					} else {
						// Example: rows ("sea", 3) and ("sea", 4) become one map value 2 | 1 = 3.
						if (cloudServiceTagMap.containsKey(tag_name)) {
							int s = cloudServiceTagMap.get(tag_name);
							s = s | convertCloudTagSourceTypeFromPPToMM(source_type);
							cloudServiceTagMap.replace(tag_name, s);
						} else {
							cloudServiceTagMap.putIfAbsent(tag_name,
									convertCloudTagSourceTypeFromPPToMM(source_type));
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.W(TAG, "[generateCloudTagInfoListByTagID] exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			MMPUtils.close(cursor);
		}

		// Merged service entries are appended after the cursor loop, in the map's key order.
		if (!cloudServiceTagMap.isEmpty()) {
			for (String key : cloudServiceTagMap.keySet()) {
				cloudTagInfoList.add(new CloudTagCollectionInfo(key, cloudServiceTagMap.get(key)));
			}
		}
	}

	/**
	 * Two steps: find the tag ids attached to the media object, then resolve those ids to names
	 * and types into out_tag_list; the second step is skipped when no tag id is found.
	 */
	private static void queryCloudTagsByMediaObject(Context context, MediaObject mediaObj, int db_source,
			List<CloudTagCollectionInfo> out_tag_list, Bundle options) {
		ArrayList<String> tagIDList = queryCloudTagIDByMediaObject(context, db_source, mediaObj, options);
		LOG.W(TAG, "[queryTagsByMediaObject] tagIDList.size() = " + tagIDList.size());

		if (tagIDList.size() != 0) {
			queryCloudTagInfoListByTagID(context, db_source, tagIDList, out_tag_list, options);
		}
	}

	// Support API - queryCloudTagCollectionInfoListByMediaObject
	public static void doQueryCloudTagsByMediaObject(Context context, MediaObject mediaObj,
			List<CloudTagCollectionInfo> out_tag_list, Bundle options) {
		// Service type 1 uses the local tables keyed by the media id; the other branch queries the
		// cloud tables keyed by the doc id.
		if (mediaObj.getServiceType() == 1) { // Local
			queryCloudTagsByMediaObject(context, mediaObj, 1, out_tag_list,
					options);
		} else if ((mediaObj.getServiceType() | 30) != 0) { // Cloud
			queryCloudTagsByMediaObject(context, mediaObj, 0, out_tag_list,
					options);
		}
	}

	//
	// Generate Where
	//

	private static String genCloudTagTypeWhere(Context context, int tagFilter, int db_source,
			ArrayList<String> out_argsArray) {
		// Builds "(source_type IN (...))" for the types allowed by tagFilter: 0 allows user and
		// service types, 1 allows service types only, and 2 allows user tags only. Returns null
		// when nothing is allowed or db_source is neither 0 nor 1. With a non-null out_argsArray
		// it emits placeholders and appends values; otherwise it inlines the numbers.
		String ret = null;
		final String COLUMN_NAME_TAG_TYPE;
		if (db_source == 1) {
			COLUMN_NAME_TAG_TYPE = "source_type";
		} else if (db_source == 0) {
			COLUMN_NAME_TAG_TYPE = "source_type";
		} else {
			LOG.W(TAG, "[genCloudTagTypeWhere], input db_source is illegal: " + db_source);
			return null;
		}

		// Enabled-service bits are read only when service tags may be loaded; for tagFilter 2 they
		// stay 0.
		int userPreference = 0;
		if (tagFilter == 1 || tagFilter == 0) {
			if (context != null)
				userPreference = CloudPrefUtils.retreiveEnabledServices(context);
		}

		LOG.D(TAG, "[genCloudTagTypeWhere] tagFilter = " + tagFilter);
		LOG.D(TAG, "[genCloudTagTypeWhere] userPreference = " + userPreference);

		// Service types are allowed only for the cloud store, so a local query can match only user
		// tags (9).
		boolean loadUser = (tagFilter == 2
				|| tagFilter == 0 ? true : false);

		boolean loadFB = ((tagFilter == 1 || tagFilter == 0)
				&& (((userPreference & 4) > 0) && (db_source == 0)) ? true
				: false);

		boolean loadFlickr = ((tagFilter == 1 || tagFilter == 0)
				&& (((userPreference & 8) > 0) && (db_source == 0)) ? true
				: false);

		LOG.D(TAG, "[genCloudTagTypeWhere] load (User, FB, Flickr) = (" + loadUser + "," + loadFB + ", " + loadFlickr
				+ ")");

		// Example: tagFilter 0, cloud store, userPreference with bits 4 and 8 set gives
		// "(source_type IN (?,?,?))" and args "9", "3", "4"; without those bits only "9" remains.
		ArrayList<String> typeValueArray = new ArrayList<String>();

		if (loadUser == true) {
			typeValueArray.add(Integer.toString(9));
		}

		if (loadFB == true) {
			typeValueArray.add(Integer.toString(3));
		}

		if (loadFlickr == true) {
			typeValueArray.add(Integer.toString(4));
		}

		for (String typeValue : typeValueArray) {
			if (!TextUtils.isEmpty(typeValue)) {
				if (out_argsArray != null) {
					if (TextUtils.isEmpty(ret)) {
						ret = "(" + COLUMN_NAME_TAG_TYPE + " IN (" + "?";
					} else {
						ret += "," + "?";
					}
					out_argsArray.add(typeValue);
				} else {
					if (TextUtils.isEmpty(ret)) {
						ret = "(" + COLUMN_NAME_TAG_TYPE + " IN (" + typeValue;
					} else {
						ret += "," + typeValue;
					}
				}
			}
		}

		if (!TextUtils.isEmpty(ret)) {
			ret += "))";
		}

		return ret;
	}

	/**
	 * Maps each non-null category to 0, 1 or 2 and builds "(category in (...))", with placeholders
	 * plus appended args when out_argsArray is non-null. Example: {DEFAULT, PEOPLE} gives
	 * "(category in (?,?))" and args "0", "1". A null or empty array returns null.
	 */
	private static String genTagCategoryWhere(TAG_CATEGORY[] categories, ArrayList<String> out_argsArray) {
		String ret = null;
		if (categories != null) {
			for (TAG_CATEGORY category : categories) {
				if (category != null) {
					String categoryValue = null;
					switch (category) {
					case DEFAULT:
						categoryValue = Integer.toString(0);
						break;
					case PEOPLE:
						categoryValue = Integer.toString(1);
						break;
					case LOCATION:
						categoryValue = Integer.toString(2);
						break;
					}

					if (!TextUtils.isEmpty(categoryValue)) {
						if (out_argsArray != null) {
							if (TextUtils.isEmpty(ret)) {
								ret = "(category in (" + "?";
							} else {
								ret += "," + "?";
							}
							out_argsArray.add(categoryValue);
						} else {
							if (TextUtils.isEmpty(ret)) {
								ret = "(category in (" + categoryValue;
							} else {
								ret += "," + categoryValue;
							}
						}
					}
				}
			}
		}

		if (!TextUtils.isEmpty(ret)) {
			ret += "))";
		}

		return ret;
	}

	/**
	 * Builds "(tag_name IN (...))" from the non-empty names, or returns null when there are none
	 * or db_source is not 0 or 1. With an args list it uses placeholders; without one it inlines
	 * each name wrapped in single quotes.
	 */
	private static String genCloudTagNameWhere(String[] specificTagNames, int db_source, ArrayList<String> out_argsArray) {
		String ret = null;
		if (specificTagNames != null && specificTagNames.length > 0) {
			final String DB_COLUMN_TAG_NAME;
			if (db_source == 1) {
				DB_COLUMN_TAG_NAME = "tag_name";
			} else if (db_source == 0) {
				DB_COLUMN_TAG_NAME = "tag_name";
			} else {
				DB_COLUMN_TAG_NAME = null;
			}

			if (!TextUtils.isEmpty(DB_COLUMN_TAG_NAME)) {
				for (String tagName : specificTagNames) {
					if (!TextUtils.isEmpty(tagName)) {
						if (out_argsArray != null) {
							if (TextUtils.isEmpty(ret)) {
								ret = "(" + DB_COLUMN_TAG_NAME + " IN (" + "?";
							} else {
								ret += "," + "?";
							}
							out_argsArray.add(tagName);
						} else {
							if (TextUtils.isEmpty(ret)) {
								ret = "(" + DB_COLUMN_TAG_NAME + " IN ('" + tagName;
							} else {
								ret += "','" + tagName;
							}
						}
					}
				}

				// The closing differs because the inline form must also close the last quoted
				// name.
				if (!TextUtils.isEmpty(ret)) {
					if (out_argsArray != null) {
						ret += "))";
					} else {
						ret += "'))";
					}
				}
			} else {
				LOG.W(TAG, "[genCloudTagNameWhere], can't get DB_COLUMN_TAG_NAME, check is db_source correct");
			}
		}

		LOG.D(TAG, "[genCloudTagNameWhere], return :" + ret);
		return ret;
	}

	/**
	 * Tags local media: the ids are boxed for DuplicateItemsSearcher, which fills one local set
	 * and one cloud set. Each set is then tagged by its own path. The result is the local
	 * inserted-row count plus the cloud result, which is 0 or 1.
	 */
	public static int addTag_local_content(Context context, long[] mediaIdArray, String tagName, Bundle options) {
		int ret = 0;
		final Long[] inputMediaIdArray = new Long[mediaIdArray.length];
		for (int i = 0; i != inputMediaIdArray.length; i++) {
			inputMediaIdArray[i] = mediaIdArray[i];
		}
		final DuplicateItemsSearcher dupMan = DuplicateItemsSearcher.createSearcher(context);
		HashSet<Long> localResultSet = new HashSet<Long>();
		HashSet<String> cloudResultSet = new HashSet<String>();
		// true marks the input array as local media ids; addTag_cloud_content passes false for doc
		// ids.
		dupMan.loadOneLocalAllCloudDuplicate(inputMediaIdArray, true, localResultSet, cloudResultSet);
		ret += addTag_local_content_internal(context, localResultSet, tagName, options);
		ret += addTag_cloud_content_internal(context, cloudResultSet, tagName, options);
		LOG.D(TAG, "addTag_local_content ret : " + ret);
		return ret;
	}

	/**
	 * Finds or creates the local user tag with this name, then links the given media ids to it.
	 * Returns the number of rows inserted; it returns 0 for a null context, an empty set, an empty
	 * name, or a tag that could not be created.
	 */
	public static int addTag_local_content_internal(Context context, HashSet<Long> targetMediaSet, String tagName,
			Bundle options) {
		int ret = 0;
		if (context == null) {
			LOG.W(TAG, "[addTag_local_content] input context is null;");
		} else if (targetMediaSet == null || targetMediaSet.size() <= 0) {
			LOG.W(TAG, "[addTag_local_content] input media array is empty");
		} else {
			LOG.I(TAG, "[addTag_local_content] target TAG name = " + tagName);
			if (!TextUtils.isEmpty(tagName)) {
				final String tagId = checkAndInserTagInfo_local(context, tagName);
				if (!TextUtils.isEmpty(tagId)) {
					ret = insertMediaToTagContentTable_local(context, targetMediaSet, tagId);
				} else {
					LOG.W(TAG, "[addTag_local_content] this tag is not in database and insert failed");
				}
			}
		}
		return ret;
	}

	/**
	 * Cloud counterpart of addTag_local_content: the doc ids are expanded through
	 * DuplicateItemsSearcher, and the local and cloud results are tagged and their counts summed.
	 */
	public static int addTag_cloud_content(Context context, String[] docIDs, String tagName, Bundle options) {
		int ret = 0;
		final DuplicateItemsSearcher dupMan = DuplicateItemsSearcher.createSearcher(context);
		HashSet<Long> localResultSet = new HashSet<Long>();
		HashSet<String> cloudResultSet = new HashSet<String>();
		dupMan.loadOneLocalAllCloudDuplicate(docIDs, false, localResultSet, cloudResultSet);
		ret += CloudTagUtils.addTag_local_content_internal(context, localResultSet, tagName, options);
		ret += CloudTagUtils.addTag_cloud_content_internal(context, cloudResultSet, tagName, options);
		LOG.D(TAG, "addTag_cloud_content ret : " + ret);
		return ret;
	}

	/**
	 * Sends one add request for every doc id to PPSyncBackHelper. Returns 1 if the call reports
	 * success and 0 otherwise, so the result is not a per-document count. Nothing is sent when the
	 * name is empty.
	 */
	public static int addTag_cloud_content_internal(Context context, HashSet<String> targetDocIdSet, String tagName,
			Bundle options) {
		int ret = 0;
		if (context == null) {
			LOG.W(TAG, "[addTag_cloud_content] input context is null;");
		} else if (targetDocIdSet == null || targetDocIdSet.size() <= 0) {
			LOG.W(TAG, "[addTag_cloud_content] input media array is empty");
		} else {
			if (!TextUtils.isEmpty(tagName)) {
				ArrayList<String> docList = new ArrayList<String>(targetDocIdSet);
				ret = 0;
				PPSyncBackHelper tSycBackHelper = new PPSyncBackHelper(context);
				if (tSycBackHelper.addTagToPP(tagName, docList)) {
					ret = 1;
				} else {
					ret = 0;
				}
			}
			LOG.W(TAG, "[addTag_cloud_content] ret: " + ret);
		}
		return ret;
	}

	/**
	 * Inserts (mp_id, tag_id) rows for media not yet linked to the tag and returns bulkInsert's
	 * count. The do/while(false) lets an empty tag id break straight to the logging. There is no
	 * catch, so a failing query or insert propagates to the caller.
	 */
	private static int insertMediaToTagContentTable_local(Context context, HashSet<Long> targetMediaSet, String tagId) {
		LOG.I(TAG, "[insertMediaToTagContentTable_local] tagId = " + tagId);
		int ret = 0;

		do {
			if (TextUtils.isEmpty(tagId)) {
				break;
			}

			// Reading the existing links first keeps the tag from holding duplicate rows for one
			// media id.
			final HashSet<Long> existedMpId = new HashSet<Long>();
			HashSet<Long> uniqueMpId = new HashSet<Long>();
			final String where = "tag_id=?";
			final String[] whereArg = new String[] { tagId };
			final String[] proj = new String[] { "mp_id" };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(MediaCollectionProvider.CloudTagContent.getContentUri(),
						proj, where, whereArg, null);
				while (cursor != null && cursor.moveToNext()) {
					long mpId = cursor.getLong(0);
					if (mpId > 0) {
						existedMpId.add(mpId);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Exclude existed data
			uniqueMpId.clear();
			// Example: target {5, 7, 0} with existing {7} inserts only 5 and returns 1; ids of 0
			// or below are never inserted.
			for (Long id : targetMediaSet) {
				if (id > 0 && !existedMpId.contains(id)) {
					uniqueMpId.add(id);
				}
			}

			ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
			for (Long id : uniqueMpId) {
				ContentValues cv = new ContentValues();
				cv.put("mp_id", id);
				cv.put("tag_id", tagId);
				cvList.add(cv);
			}

			if (cvList.size() > 0) {
				ret = context.getContentResolver().bulkInsert(MediaCollectionProvider.CloudTagContent.getContentUri(),
						cvList.toArray(new ContentValues[cvList.size()]));
			}
		} while (false);

		LOG.D(TAG, "[insertMediaToTagContentTable_local] input media size = " + targetMediaSet.size());
		LOG.D(TAG, "[insertMediaToTagContentTable_local] success count = " + ret);
		return ret;
	}

	/**
	 * Returns the id of the local user tag (source type 9) with this exact name, taking the first
	 * non-empty id found. If none exists it creates the tag; a null result means the tag neither
	 * existed nor could be inserted.
	 */
	private static String checkAndInserTagInfo_local(Context context, String tagName) {
		LOG.I(TAG, "[checkAndInserTagInfo_local] tagName = " + tagName);
		String tagId = null;

		// Check is tag name is in system or not
		final String where = "(source_type=9 AND tag_name=?)";
		final String[] whereArgs = new String[] { tagName };
		Uri uri = MediaCollectionProvider.CloudTagInfo.getContentUri();
		final String[] projection = new String[] { "tag_id" };

		if (uri != null && !TextUtils.isEmpty(where)) {
			Cursor cur = null;
			try {
				final ContentResolver resolver = context.getContentResolver();
				cur = resolver.query(uri, projection, where, whereArgs, null);
				while (cur != null && cur.moveToNext()) {
					final String tempId = cur.getString(0);
					if (!TextUtils.isEmpty(tempId)) {
						tagId = tempId;
						break;
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			LOG.D(TAG, "[checkAndInserTagInfo_local] get tag id from database = " + tagId);
			// Lookup must come before insert so the same name does not get a second tag id.
			if (TextUtils.isEmpty(tagId)) {
				tagId = insertTagToDB_local(context, tagName);
			}
		} else {
			LOG.W(TAG, "[checkAndInserTagInfo_local] uri or where is null");
		}
		LOG.I(TAG, "[checkAndInserTagInfo_local] get tag id = " + tagId);
		return tagId;
	}

	/**
	 * Inserts a user tag row under a freshly generated id. Returns that id, or null when id
	 * generation fails or the provider returns no URI for the insert.
	 */
	private static String insertTagToDB_local(Context context, String tagName) {
		LOG.I(TAG, "[insertTagToDB] tagName = " + tagName);
		String tagId = genTagId_Local(context);

		if (!TextUtils.isEmpty(tagId)) {
			ContentValues cv = new ContentValues();
			cv.put("tag_id", tagId);
			cv.put("source_type", Integer.valueOf(9));
			cv.put("tag_name", tagName);
			Uri retUri = context.getContentResolver().insert(MediaCollectionProvider.CloudTagInfo.getContentUri(), cv);
			if (retUri == null) {
				LOG.W(TAG, "[insertTagToDB_local] insert to DB return null uri");
				tagId = null;
			}
		} else {
			LOG.W(TAG, "[insertTagToDB_local] gen tag id failed");
		}

		LOG.I(TAG, "[insertTagToDB_local] insert to db, new tag id = " + tagId);
		return tagId;
	}

	/**
	 * Picks an id not yet used in the local tag table. The candidate is the decimal string of
	 * Long.hashCode of the current time in milliseconds; if taken, the time is advanced by 100 and
	 * retried. Example: 1000 gives "1000"; if "1000" exists, 1100 gives "1100". The loop runs
	 * until an unused string is found.
	 */
	private static String genTagId_Local(Context context) {
		long startTime = System.currentTimeMillis();
		HashSet<String> existedId_local = new HashSet<String>();
		final String[] proj = new String[] { "tag_id" };

		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(MediaCollectionProvider.CloudTagInfo.getContentUri(), proj, null,
					null, null);
			while (cur != null && cur.moveToNext()) {
				final String tempId = cur.getString(0);
				if (!TextUtils.isEmpty(tempId)) {
					existedId_local.add(tempId);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		long time = System.currentTimeMillis();
		while (true) {
			final String tempId = Integer.toString(Long.valueOf(time).hashCode());
			if (!TextUtils.isEmpty(tempId)) {
				if (existedId_local.contains(tempId)) {
					time += 100;
					continue;
				} else {
					final String newId = tempId;
					LOG.D(TAG, "[genTagId_Local] newId = " + newId + ", cost :" + (System.currentTimeMillis() - startTime));
					return newId;
				}
			}
		}
	}

	// Remove media from TagStructure [local]
	public static int removeFromCollection_local(Context context, long[] mediaIdArray, String tagName, Bundle options) {
		// Removes the tag from local media and their duplicates. The result adds the local
		// deleted-row count to the number of cloud doc ids whose removal request succeeded.
		int ret = 0;
		Long[] inputMediaIdArray = null;
		if (mediaIdArray != null && mediaIdArray.length != 0) {
			inputMediaIdArray = new Long[mediaIdArray.length];
			for (int i = 0; i != inputMediaIdArray.length; i++) {
				inputMediaIdArray[i] = mediaIdArray[i];
			}
		}

		final DuplicateItemsSearcher dupMan = DuplicateItemsSearcher.createSearcher(context);
		HashSet<Long> localResultSet = new HashSet<Long>();
		HashSet<String> cloudResultSet = new HashSet<String>();
		dupMan.loadOneLocalAllCloudDuplicate(inputMediaIdArray, true, localResultSet, cloudResultSet);

		// Each side is processed only when the duplicate search put something in its set.
		if (localResultSet != null && localResultSet.size() != 0) {
			ret += removeFromCollection_local_internal(context, localResultSet, tagName, options);
		}
		if (cloudResultSet != null && cloudResultSet.size() != 0) {
			HashSet<String> beRemoveDocIdSet = removeFromCollection_cloud_internal(context, cloudResultSet, tagName,
					options);
			ret += beRemoveDocIdSet.size();
		}

		LOG.D(TAG, "removeFromCollection_local ret : " + ret);
		return ret;
	}

	/**
	 * Deletes links between media and the local user tag with this name, then drops the tag itself
	 * if no media remain linked to it. A null or empty media set means every link of that tag is
	 * deleted. Returns the summed deleted-row counts; an empty name finds no tag and deletes
	 * nothing.
	 */
	public static int removeFromCollection_local_internal(Context context, HashSet<Long> targetMediaSet, String tagName,
			Bundle options) {
		int ret = 0;
		final boolean removeAllMedia = (targetMediaSet == null || targetMediaSet.size() <= 0 ? true : false);
		String tagId = null;
		HashSet<String> tagIdSet = new HashSet<String>();

		// Only the first matching row is used, so tagIdSet holds at most one id.
		if (!TextUtils.isEmpty(tagName)) {
			// Get tagId
			final String where = "source_type=? AND tag_name=?";
			final String[] whereArgs = new String[] { Integer.toString(9), tagName };
			final String[] proj = new String[] { "tag_id" };

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(MediaCollectionProvider.CloudTagInfo.getContentUri(), proj,
						where, whereArgs, null);
				if (cursor != null && cursor.moveToNext()) {
					tagId = cursor.getString(0);
					if (!TextUtils.isEmpty(tagId)) {
						tagIdSet.add(tagId);
					}
				}
			} finally {
				MMPUtils.close(cursor);
			}
		}

		// Build delete operations for each tagId, at most COUNT_PER media per operation
		final int COUNT_PER = 100;
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		for (Iterator<String> iter = tagIdSet.iterator(); iter != null && iter.hasNext();) {
			tagId = iter.next();
			if (TextUtils.isEmpty(tagId)) {
				continue;
			}
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newDelete(MediaCollectionProvider.CloudTagContent.getContentUri());
			final String tagIdWhere = "("
					+ "tag_id"
					+ "='"
					+ tagId + "')";
			// With no media given, a single delete on the tag id alone clears every link of that
			// tag.
			if (removeAllMedia) {
				builder.withSelection(tagIdWhere, null);
				opList.add(builder.build());
				continue;
			}

			String where = null;
			int count = 0;
			ArrayList<String> argList = new ArrayList<String>();
			for (Long mediaId : targetMediaSet) {
				// Media ids are split into deletes of at most COUNT_PER ids each. Example: 250 ids
				// give deletes of 100, 100 and 50, with the last one added after the loop. The
				// check runs before adding an id, so a batch is flushed when the 101st id arrives.
				if (count % COUNT_PER == 0) {
					// Set where [remove some media at once]
					if (where != null) {
						where += "))";
						where = MPSQLDescriptions.AND(tagIdWhere, where);
						final String[] whereArgs = argList.toArray(new String[argList.size()]);
						builder.withSelection(where, whereArgs);
						opList.add(builder.build());
						// A fresh builder is needed after each build so the next batch does not
						// reuse the previous operation.
						builder = ContentProviderOperation.newDelete(MediaCollectionProvider.CloudTagContent
								.getContentUri());
						where = null;
						argList.clear();
					}
				}
				// Set where [remove one media]
				if (where == null) {
					where = "(" + "mp_id" + " IN ("
							+ "?";
				} else {
					where += "," + "?";
				}
				argList.add(Long.toString(mediaId));
				count++;
			}
			// Process the last media of the tagName
			if (where != null) {
				where += "))";
				where = MPSQLDescriptions.AND(tagIdWhere, where);
				final String[] whereArgs = argList.toArray(new String[argList.size()]);
				builder.withSelection(where, whereArgs);
				opList.add(builder.build());
			}
		}
		// All deletes go through one applyBatch call on the "mediamanager" authority. A failure is
		// only printed and leaves ret at 0.
		if (opList.size() > 0) {
			try {
				ContentProviderResult[] result = context.getContentResolver().applyBatch(
						"mediamanager", opList);
				if (result != null) {
					for (int n = 0; n < result.length; n++) {
						ret += (result[n] != null ? result[n].count : 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs even when no delete was issued, so a tag left with no content from earlier is also
		// removed here.
		deleteTagInfoIfNoTagContent(context, tagIdSet);
		return ret;
	}

	/**
	 * For each tag id, checks for remaining rows in the tag-content table and deletes the tag-info
	 * row of any tag with none. A null cursor counts as "unknown" and keeps the tag. Batch
	 * failures are printed and ignored.
	 */
	private static void deleteTagInfoIfNoTagContent(Context context, HashSet<String> tagIdSet) {
		final HashSet<String> beDeletedCloudTagInfoTableTagIDSet = new HashSet<String>();
		ContentResolver resolver = context.getContentResolver();
		String[] projection = { "tag_id" };

		for (Iterator<String> iterator = tagIdSet.iterator(); iterator != null && iterator.hasNext();) {
			String tagId = iterator.next();

			final String tagIdWhere = "("
					+ "tag_id"
					+ "='"
					+ tagId + "')";

			Cursor cursor = null;
			try {
				cursor = resolver.query(MediaCollectionProvider.CloudTagContent.getContentUri(), projection,
						tagIdWhere, null, null);
				if (cursor != null && cursor.getCount() == 0) {
					beDeletedCloudTagInfoTableTagIDSet.add(tagId);
					LOG.D(TAG, "In cloud_tag_coutent table, delete the row with the tagId : " + tagId);
				}
			} finally {
				MMPUtils.close(cursor);
			}
		}

		if (beDeletedCloudTagInfoTableTagIDSet.size() > 0) {
			ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
			for (Iterator<String> iterator = beDeletedCloudTagInfoTableTagIDSet.iterator(); iterator != null
					&& iterator.hasNext();) {
				String removeTagId = iterator.next();

				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(MediaCollectionProvider.CloudTagInfo.getContentUri());
				final String tagIdWhere = "("
						+ "tag_id"
						+ "='"
						+ removeTagId + "')";
				builder.withSelection(tagIdWhere, null);
				opList.add(builder.build());
			}

			if (opList.size() > 0) {
				try {
					resolver.applyBatch("mediamanager", opList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Remove [cloud] media from TagStructure
	public static int removeFromCollection_cloud(Context context, String[] docIDs, String tagName, Bundle options) {
		// Same as removeFromCollection_local but starting from doc ids, and the cloud side is
		// processed before the local side.
		int ret = 0;
		final DuplicateItemsSearcher dupMan = DuplicateItemsSearcher.createSearcher(context);
		HashSet<Long> localResultSet = new HashSet<Long>();
		HashSet<String> cloudResultSet = new HashSet<String>();
		dupMan.loadOneLocalAllCloudDuplicate(docIDs, false, localResultSet, cloudResultSet);
		if (cloudResultSet != null && cloudResultSet.size() != 0) {
			HashSet<String> rmDocIdSet = removeFromCollection_cloud_internal(context, cloudResultSet, tagName, options);
			ret += rmDocIdSet.size();
		}
		if (localResultSet != null && localResultSet.size() != 0) {
			ret += CloudTagUtils.removeFromCollection_local_internal(context, localResultSet, tagName, options);
		}
		LOG.D(TAG, "removeFromCollection_cloud ret : " + ret);
		return ret;
	}

	/**
	 * Asks PPSyncBackHelper to remove the cloud user tag with this name from the given docs.
	 * Returns the doc ids sent only when the request reports success; otherwise it returns an
	 * empty set, never null. A null or empty doc set means every doc currently carrying the tag.
	 */
	private static HashSet<String> removeFromCollection_cloud_internal(Context context, HashSet<String> targetDocIdSet, String tagName,
			Bundle options) {
		final boolean removeAllMedia = (targetDocIdSet == null || targetDocIdSet.size() <= 0 ? true : false);
		String tagId = null;
		HashSet<String> beRemoveDocIdSet = new HashSet<String>();
		if (!TextUtils.isEmpty(tagName)) {
			// Generate where for query tagId
			final String where = "source_type=? AND tag_name=?";
			final String[] whereArgs = new String[] { Integer.toString(9), tagName };
			final String[] projection = new String[] { "tag_id" };
			// Query tagIds
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(PhotoPlatformContract.Tags.CONTENT_URI, projection, where,
						whereArgs, null);
				// Only the first row's tag id is used; any other count is logged but not treated
				// as an error.
				if (cursor != null && cursor.moveToNext()) {
					tagId = cursor.getString(0);
				}
				if (cursor == null || cursor.getCount() != 1) {
					LOG.W(TAG, "removeFromCollection_cloud tagIDs should be 1");
				}
			} finally {
				MMPUtils.close(cursor);
			}
		}

		// Get all the docIds of the tagName
		if (!TextUtils.isEmpty(tagId)) {
			// Generate "ArrayList<String>" for doQueryTagIdTable
			ArrayList<String> removeDocIDList = new ArrayList<String>();
			// Generate "docIDs[]" for removeTagFromPP
			if (removeAllMedia) {
				// For a remove-all request, the doc list is loaded from the cloud store through
				// the same tag-to-doc lookup used by queryMediaIdByTag.
				doQueryTagIdTable(context, 0, new String[] { tagId },
						removeDocIDList);
			} else {
				removeDocIDList.addAll(targetDocIdSet);
			}
			PPSyncBackHelper ppSyncBackHelper = new PPSyncBackHelper(context);
			boolean isSendSuccess = ppSyncBackHelper.removeTagFromPP(tagId, removeDocIDList);
			// Callers use the returned set both as a count and, in updateTagByMediaObjects, as the
			// docs to retag, so it is filled only on success.
			if (isSendSuccess) {
				beRemoveDocIdSet.addAll(removeDocIDList);
			}
		}
		return beRemoveDocIdSet;
	}

	/*
	 * The rule for [Update Tag] 1. Remove srcTagName 2. Then add to
	 * tagNameStr.
	 */
	public static boolean updateTagByMediaObjects(Context context, MediaObject[] objList, String srcTagName, String tagNameStr) {
		// Renames a user tag on the given media: items are split into local ids (service type 1)
		// and doc ids, expanded with duplicates in both directions, and trimmed to those that
		// carry srcTagName. Each item then has srcTagName removed and tagNameStr added. Returns
		// true when any add reported success; null names or equal names do nothing and return
		// false.
		int retSize = 0;
		if (srcTagName != null && tagNameStr != null && !srcTagName.equals(tagNameStr)) {
			HashSet<String> beUpdatedDocs = new HashSet<String>();
			HashSet<Long> beUpdatedmmpIds = new HashSet<Long>();

			for (MediaObject mo : objList) {
				if (mo.getServiceType() == 1) {
					beUpdatedmmpIds.add(mo.getId());
				} else {
					if (mo.getDocId() != null) {
						beUpdatedDocs.add(mo.getDocId());
					}
				}
			}

			LOG.D(TAG, "Before load dup, beUpdatedmmpIds SIZE : " + beUpdatedmmpIds.size());
			LOG.D(TAG, "Before load dup, beUpdatedDocs SIZE : " + beUpdatedDocs.size());

			// The sets are passed both as input (through toArray snapshots) and as output, so the
			// results of the duplicate search accumulate into the same sets; the second call also
			// sees cloud docs found by the first.
			DuplicateItemsSearcher dupMan = DuplicateItemsSearcher.createSearcher(context);
			dupMan.loadOneLocalAllCloudDuplicate(beUpdatedmmpIds.toArray(new Long[beUpdatedmmpIds.size()]), true,
					beUpdatedmmpIds, beUpdatedDocs);
			dupMan.loadOneLocalAllCloudDuplicate(beUpdatedDocs.toArray(new String[beUpdatedDocs.size()]), false,
					beUpdatedmmpIds, beUpdatedDocs);
			LOG.D(TAG, "After load dup, beUpdatedmmpIds SIZE : " + beUpdatedmmpIds.size());
			LOG.D(TAG, "After load dup, beUpdatedDocs SIZE : " + beUpdatedDocs.size());

			excludeNoTagName(context, srcTagName, beUpdatedmmpIds, beUpdatedDocs);
			LOG.D(TAG, "After excludeNoTagName, beUpdatedmmpIds SIZE : " + beUpdatedmmpIds.size());
			LOG.D(TAG, "After excludeNoTagName, beUpdatedDocs SIZE : " + beUpdatedDocs.size());

			// For local media the removal result is not checked before the add.
			if (beUpdatedmmpIds.size() != 0) {
				removeFromCollection_local_internal(context, beUpdatedmmpIds, srcTagName, null);
				retSize += addTag_local_content_internal(context, beUpdatedmmpIds, tagNameStr, null);
			}
			// Cloud docs are added to the new tag only if their removal from srcTagName succeeded,
			// so a failed removal leaves them untouched.
			if (beUpdatedDocs.size() != 0) {
				HashSet<String> beRemoveDocIds = removeFromCollection_cloud_internal(context, beUpdatedDocs, srcTagName, null);
				if (beRemoveDocIds != null && beRemoveDocIds.size() != 0) {
					retSize += addTag_cloud_content_internal(context, beRemoveDocIds, tagNameStr, null);
				} else {
					LOG.W(TAG, "updateTagByMediaObjects cannot update because remove tags fail");
				}
			}
		}
		LOG.D(TAG, "updateTagByMediaObjects retSize: " + retSize);
		return retSize > 0;
	}

	/**
	 * Removes from both sets every item that is not currently linked to the user tag tagName
	 * (filter 2 loads user tags only). If the tag cannot be found, both sets are left unchanged
	 * and only a warning is logged.
	 */
	private static void excludeNoTagName(Context context, String tagName, HashSet<Long> beUpdatedmmpIds, HashSet<String> beUpdatedDocs) {
		TagStruct tagStruct = null;
		if (beUpdatedmmpIds.size() != 0 || beUpdatedDocs.size() != 0) {
			tagStruct = CloudTagUtils
					.loadSpecificTag(context, TAG_TYPE.USER, tagName, 2);
		}
		if (tagStruct != null && tagStruct.getName().equals(tagName)) {
			ArrayList<String> mpIds = new ArrayList<String>();
			ArrayList<String> cloudDocIds = new ArrayList<String>();
			// Local ids come back as strings, which is why the checks below compare against
			// String.valueOf of each mp id.
			queryMediaIdByTag(context, mpIds, cloudDocIds, tagStruct);
			HashSet<String> sameTagNameMpIdsSet = new HashSet<String>(mpIds);
			HashSet<String> sameTagNameCloudIdsSet = new HashSet<String>(cloudDocIds);

			// Iterator.remove is used so items can be dropped while the set is being traversed.
			if (beUpdatedmmpIds.size() != 0) {
				for (Iterator<Long> iterator = beUpdatedmmpIds.iterator(); iterator.hasNext();) {
					Long mpId = iterator.next();
					if (sameTagNameMpIdsSet.contains(String.valueOf(mpId))) {
						LOG.D(TAG, String.format("excludeNoTagName, mpid:%s tagName:%s", String.valueOf(mpId), tagName));
					} else {
						LOG.D(TAG, String.format("excludeNoTagName, mpid:%s didn't have the tagName:%s",
								String.valueOf(mpId), tagName));
						iterator.remove();
					}
				}
			}

			if (beUpdatedDocs.size() != 0) {
				for (Iterator<String> iterator = beUpdatedDocs.iterator(); iterator.hasNext();) {
					String docId = iterator.next();
					if (sameTagNameCloudIdsSet.contains(docId)) {
						LOG.D(TAG, String.format("excludeNoTagName, docId:%s have the tagName:%s", docId, tagName));
					} else {
						LOG.D(TAG, String.format("excludeNoTagName, docId:%s didn't have the tagName:%s", docId,
								tagName));
						iterator.remove();
					}
				}
			}
		} else {
			LOG.W(TAG, "excludeNoTagName, tagStruct is null or name is different");
		}
	}
}
