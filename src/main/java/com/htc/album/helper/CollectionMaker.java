/*
 * Builds the AlbumCollection subclass that decides which media set the gallery shows.
 * makeCollectionByIntent maps the caller intent's action and extras to a collection kind.
 * createCollection first looks for a parcelled GalleryCollection in the saved state or the intent.
 * If one is found, it rebuilds that collection through makeCollection and copies its state with
 * clone. The helper builders all end in the five-argument makeCollection, which picks a subclass
 * from the source-type number and then the type string. The class holds no state;
 * makeSavedCollection reads its inputs from the default shared preferences.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.HighlightCollection;
import com.htc.album.TabPluginDevice.SelfieCollection;
import com.htc.album.TabPluginDevice.ZoeCollection;
import com.htc.album.TabPluginDevice.location.LocationsCollection;
import com.htc.album.TabPluginDevice.tags.TagsCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.addons.SingleCollection;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

import java.util.StringTokenizer;

/**
 * Utility to create (AlbumCollection) collection object
 */
public class CollectionMaker {

	private static final String LOG_TAG = "CollectionMaker";

	// Falls back to the all-photos AlbumCollection for unknown actions
	public static AlbumCollection makeCollectionByIntent(Context context, Intent callerIntent) {
		// Stays null only when context or intent is null; every branch below assigns a collection.
		AlbumCollection ret = null;

		if (context != null && callerIntent != null) {

			String action = callerIntent.getAction();
			// Checked after the VIEW and camera branches, so this extra routes an intent to
			// LocationsCollection only when those earlier actions do not match.
			boolean fromLocations  = callerIntent.getBooleanExtra("from_location", false);
			if ("android.intent.action.VIEW".equals(action) || "com.htc.album.action.VIEW_WEB_PHOTO".equals(action)) {
				ret = new SingleCollection(context, callerIntent.getData(), callerIntent.getType());				
			}
			else if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA".equals(action)) {
				// Source type 1 makes makeCollection build a TimelineCollection.
				ret = makeCollection(context, 
					   	1,
					   	"COLLECTION_TIMELINE_MEDIAS",
					   	"COLLECTION_TIMELINE_MEDIAS",
					   	"COLLECTION_TIMELINE_MEDIAS");
			}
			else if("com.htc.album.action.LAUNCH_LOCATION_PHOTO".equals(action) || "com.htc.album.action.LAUNCH_LOCATION_TIER".equals(action) || fromLocations) {
				ret = new LocationsCollection(context, callerIntent);
			}
			else if ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action)) {
				Bundle data = callerIntent.getExtras();
				String bucketId = data.getString("key_bucket_id");
				String lastFile = data.getString("camera_last_file_path", null);
				// The path from the extras is replaced by the helper's cover path before it
				// becomes the cover.
				lastFile = FastCameraImagePreviewHelper.instance().getCoverImageFilePath(lastFile);

				// makeAlbumCollection passes source 0, and the BURST_SHOTS type then yields a
				// BurstShotCollection, which is why the cast on the next line holds.
				ret = makeAlbumCollection(context, "com.htc.HTCAlbum.BURST_SHOTS", bucketId, "");
				((BurstShotCollection)ret).setCoverPath(lastFile);
			}
			else if ("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)) {
				Bundle data = callerIntent.getExtras();
				String bucketId = data.getString("key_bucket_id");
				String lastFile = data.getString("camera_last_file_path", null);

				// The SELFIE type likewise yields a SelfieCollection, matching the cast below;
				// here the path from the extras is used unchanged.
				ret = makeAlbumCollection(context, "com.htc.HTCAlbum.SELFIE", bucketId, "");
				((SelfieCollection)ret).setCoverPath(lastFile);
			}
			else if ("com.htc.album.action.VIEW_FOLDER".equals(action) ||
					"com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(action) ||
					"com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM".equals(action) ||
					"com.htc.album.ACTION_PICK_NF_SINGLE_ITEM".equals(action)){

				int type = 0;
				String collectionType = null;
				String collectionId = null;
				String collectionName = null;
				String folderInfo = callerIntent.getStringExtra("folder_type");
				Bundle data = callerIntent.getExtras();
				// data is reassigned to the nested bundle, so the reads below come from that inner
				// bundle rather than the top-level extras.
				if(data != null && (data = (Bundle)data.getParcelable("key_bundle_collection")) != null) {
					/**
					 * - The collection bundle takes priority over folderInfo
					 */
					Log.w2(LOG_TAG, "[makeCollectionByIntent] action:", action, " use collection bundle"); 
					type = data.getInt("bkey_collection_source_type");
					collectionType = data.getString("bkey_collection_type");
					collectionId = data.getString("bkey_collection_id");
					collectionName = data.getString("bkey_collection_name");
				}
				else if(folderInfo == null) {
					Log.w2(LOG_TAG, "[makeCollectionByIntent] action:", action, " null folderInfo");
					// Falls back to separate extras; collectionName stays null on this path.
					type = callerIntent.getIntExtra("collection_source", 0);
					collectionType = callerIntent.getStringExtra("collection_type");
					collectionId = callerIntent.getStringExtra("collection_id");					
				}
				else {
					// folderInfo holds the type, the id and then the display name, separated by whitespace
					Log.w2(LOG_TAG, "[makeCollectionByIntent] action:", action, ", folderInfo = ", folderInfo); 
					// For example, "collection_timeline_x 42 My Trip" gives type
					// "collection_timeline_x" with source 1, id "42" and name "My Trip". Runs of
					// whitespace in the name collapse to single spaces.
					StringTokenizer st = new StringTokenizer(folderInfo);
					collectionType = st.nextToken();
					// Only this prefix sets source 1; any other type keeps source 0.
					if(collectionType != null && collectionType.startsWith("collection_timeline")) {
						type = 1;
					}
					if(st.hasMoreTokens()) {
						collectionId = st.nextToken();
					}
					StringBuilder bulider = new StringBuilder();
					if(st.hasMoreTokens()) {
						bulider.append(st.nextToken());
					}
					while(st.hasMoreTokens()){
						bulider.append(' ').append(st.nextToken());
					}
					collectionName = bulider.toString();
				}

				Log.w2(LOG_TAG, "[makeCollectionByIntent] action:", action, ", collectionType = ", collectionType, ", collectionId = ", collectionId); 
				// Both a type and an id are needed; if either is missing, the all-photos smart
				// collection is built instead.
				if (collectionType != null && collectionId != null) {
					ret = makeCollection(context, type, collectionType, collectionId, collectionName);
				}
				else {
					ret = makeSmartCollection(context, "collection_all_photos");
				}

			}
			else if("com.htc.album.action.DLNA_BROWSE_LOCAL".equals(action)) {
				ret = makeSavedCollection(context);
				if(ret != null) {
					// Only this action widens the saved collection with
					// setSupportedMediaTypes(1023); the two actions below use it as restored.
					ret.setSupportedMediaTypes(1023);
				}
			}
			else if("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC".equals(action) || "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC".equals(action)) {
				ret = makeSavedCollection(context);
			}
			else {
				Log.w(LOG_TAG, "[CollectionMaker][makeCollectionByIntent] action = " + action);
				ret = makeSmartCollection(context, "collection_all_photos");
			}

		}
		else {
			Log.w2(LOG_TAG, "context:", context, ", caller:", callerIntent);
		}

		return ret;
	}


	// the type is also used as id and display name
	public static AlbumCollection makeSmartCollection(Context context, String type) {
		// Source 0 leads only to the type-string checks. For example, "collection_all_photos"
		// matches none of them, so it becomes a plain AlbumCollection.
		return makeCollection(context, 0, type, type, type);
	}	
	

	// create a collection from a cloned GalleryCollection
	public static AlbumCollection makeCollection(Context context, GalleryCollection collection) {
		if(collection == null) {
			return null;
		}

        // A wrapped Collection takes precedence over the individual source, type, id and name
        // fields.
        Collection data = collection.getData();
		if (data != null){
			return makeCollection(context, data);
		}
		return makeCollection(context, collection.getSourceType(), collection.getType(), collection.getId(), collection.getDisplayName());
	}


	// create sub-class (TimelineCollection) object
	public static AlbumCollection makeCollection(Context context, Collection data) {
		if (data == null)
			return null;

		AlbumCollection ret = null;
		String type = data.getCollectionType();
		
		// Source 1 is tested before the highlight type, but source 5 is tested after it. So a
		// "collection_highlight" collection with source 5 becomes a HighlightCollection here.
		if (1 == data.getSourceType()) {
			ret = new TimelineCollection(context, data);
		}
		else if ("collection_highlight".equals(type)) {
			ret = new HighlightCollection(context, data);
		}
		else if (5 == data.getSourceType()) {
			ret = new TagsCollection(context, data);
		}
		else if ("collection_location_city".equals(type) || "collection_location_place".equals(type) || "collection_location_map".equals(type)) {
			ret = new LocationsCollection(context, data);
		}
		else{
			ret = new AlbumCollection(context, data);
		}
		
		return ret;
	}

	// create sub-class (TimelineCollection) object
	public static AlbumCollection makeAlbumCollection(Context context, String type, String id, String name) {
		return makeCollection(context, 0, type, id, name);
	}

	public static AlbumCollection makeCollection(Context context, int mCollectionSource, String type, String id, String name) {
		AlbumCollection ret = null;

		// Source numbers 1 and 5 are tested first, then the type strings, then source 3. For
		// example, source 3 with type "collection_highlight" becomes a HighlightCollection,
		// because that check comes earlier.
		if (1 == mCollectionSource) {
			ret = new TimelineCollection(context, type, id, name);
		}
		else if (5 == mCollectionSource) {
			ret = new TagsCollection(context, mCollectionSource, type, id, name);
		}
		else if ("collection_highlight".equals(type)) {
			// The highlight, selfie and zoe collections are built without the id and name, and the
			// burst-shot collection keeps only the id.
			ret = new HighlightCollection(context);
		}
		else if ("com.htc.HTCAlbum.BURST_SHOTS".equals(type)) {
			ret = new BurstShotCollection(context, id, "");
		}
		else if ("com.htc.HTCAlbum.SELFIE".equals(type)) {
			ret = new SelfieCollection(context, "");
		}
		else if ("com.htc.HTCAlbum.ZOE".equals(type)) {
			ret = new ZoeCollection(context, "");
		}
		else if (3 == mCollectionSource
				|| "collection_location_city".equals(type)
				|| "collection_location_place".equals(type)
				|| "collection_location_map".equals(type)) {
			ret = new LocationsCollection(context, mCollectionSource, type, id, name);
		}
		else if ("com.htc.HTCAlbum.SINGLE".equals(type)) {
			// A SINGLE type gives a SingleCollection with no URI and no MIME type.
			ret = new SingleCollection(context, null, null);
		}
		else {
			ret = new AlbumCollection(context, mCollectionSource, type, id, name);
		}

		return ret;
	}


	// restore a cloned collection from the saved state or the intent, otherwise build one from the intent
	public static GalleryCollection createCollection(Activity activity, Bundle savedInstanceState) {
		// Collections get the application context rather than the activity.
		Context context = activity.getApplicationContext();
		Intent callerIntent = activity.getIntent();
		GalleryCollection cloned = null;
		
		if (savedInstanceState != null) {
			// Saved state wins; the intent's "collection_info" extra is read only when the saved
			// state has none.
			cloned = (GalleryCollection) savedInstanceState.getParcelable("collection_info");
		}
		if(cloned == null) {
			cloned = callerIntent.getParcelableExtra("collection_info");
		}
		
		GalleryCollection ret = null;
		if (cloned == null) {
			ret = makeCollectionByIntent(context, callerIntent);
		}
		else {
			// makeCollection picks the subclass, then clone copies the parcelled collection's
			// state into the new object.
			ret = makeCollection(context, cloned);
			ret.clone(cloned);
		}

		return ret;
	}


	// recover collection by last session from preference
	public static AlbumCollection makeSavedCollection(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// With nothing saved, source 0 and empty strings match no special case, so a plain
		// AlbumCollection is built.
		int srcType = prefs.getInt("collection_source", 0);
		String type = prefs.getString("folder_type", "");
		String id   = prefs.getString("key_bucket_id", "");		
		String name = prefs.getString("key_folder_name", "");
		AlbumCollection ret = makeCollection(context, srcType, type, id, name);
		// Preference-backed state is loaded into the collection only after it has been built.
		ret.loadFromPerference();
		return ret;
	}

}
