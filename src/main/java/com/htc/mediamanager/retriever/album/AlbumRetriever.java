/*
 * Builds photo and video albums by streaming media items from a MediaLoader and placing each one
 * into one or more AlbumCollection entries in a HashMap. Regular folders are keyed by bucket id,
 * and fixed albums are keyed by their type string. getCollectionList goes through
 * loadCollectionFromSource, which sets up the loader from a service-type bitmask (value 1 for
 * local, bits 0x1e for online); doLoadDataFromCursor then fills the shared map and can push
 * partial snapshots to a listener. updateAlbumsParameter then names, orders and visibility-filters
 * the map's albums. getCollection returns a single album, either from a quick lookup without a
 * scan or from a full rescan filtered to that album's files, and both scanning paths close the
 * loader in a finally block.
 */
package com.htc.mediamanager.retriever.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class AlbumRetriever {
    
    /**
     * Returns the album collection of the given type.
     * 
     * @param id
     *      id of the album, e.g. the bucket id for a regular bucket
     */
    public static Collection getCollection(final Context context, final String collectionType, final String id, Bundle extra) {
        final Collection result;
        // The two aggregate types return a bare AlbumCollection at once, without checking
        // visibility or querying media, so their counts and cover data stay unset.
        if (collectionType != null && collectionType.equals("collection_all_media")) {
            result = new AlbumCollection("collection_all_media", "collection_all_media", null);
        } else if (collectionType != null && collectionType.equals("collection_album_download_and_screenshots")) {//support all download and screen shot album
            String title = context.getString(R.string.mediamanager_download_and_screenshots);
            result = new AlbumCollection("collection_album_download_and_screenshots", "collection_album_download_and_screenshots", title);
        } else {
            // The quick path is taken only when extra is non-null and carries the flag set to
            // true; a null extra falls through to the full scan.
            final boolean isQuickGetCollection = (extra != null && extra.getBoolean("quick_get_collection", false));
            if (isQuickGetCollection) {
                result = getCollection_quick(context, collectionType, id, extra);
            } else {
                result = getCollection_default(context, collectionType, id, extra);
            }
        }
        
        return result;
    }
    
    /**
     * Creates the album from the type and id alone, with the type string as its first name, then
     * replaces the name; no media is scanned and visibility is not checked.
     */
    private static Collection getCollection_quick(final Context context, final String collectionType, final String id, Bundle extra) {
        Collection result = null;
        //visibility of the album is not checked here
        Collection c = doCreateCollection(collectionType, id, collectionType);
        // A non-null c means doCreateCollection found both collectionType and id non-empty, so the
        // equals calls below cannot hit a null.
        if (c != null) {
            String displayName = null;
            if (collectionType.equals("collection_regular_bucket")) {
                if (id.equals(IDGenerator.getExternalRootBucketId())) {
                    displayName = context.getResources().getString(R.string.mediamanager_other);
                } else { 
                    final ContentResolver cr = context.getContentResolver();
                    // Only the first matching row's bucket_display_name is used; if the bucket has
                    // no rows the album keeps the type string as its name.
                    Cursor cursor = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[]{"bucket_display_name"}, "(bucket_id = ?)", new String[]{id}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            displayName = cursor.getString(0);
                        }
                        cursor.close();
                    }
                }
                
                if (displayName != null) {
                    c.setName(displayName);
                }
            } else {
                setAlbumName(context, c);
            }
            
            result = c;
        }
        
        return result;
    }
    
    /**
     * Returns null when the album is hidden under a default of visible; otherwise rescans the
     * files matching this album and returns the scanned entry for id.
     */
    private static Collection getCollection_default(final Context context, final String collectionType, final String id, Bundle extra) {
        Collection result = null;
        final MCPAlbumHelper mAlbumHelper = new MCPAlbumHelper(context);
        if (mAlbumHelper == null || mAlbumHelper.getAlbumVisibility(id, true)) {
            Collection c = doCreateCollection(collectionType, id, collectionType);
            
            if (c != null) {
                HashMap<String, AlbumCollection> tempList = null;
                // Defaults to 1 (local only); for example a value of 3 gives 3 & 1 = 1 for local
                // and 3 & 0x1e = 2 for online, so both loaders are set up.
                int serviceTypes = 1;
                if (extra != null) {
                    serviceTypes = extra.getInt("key_integer_service_type", 1);
                }
                MediaLoader mediaLoader = new MediaLoader(context);
                if ((serviceTypes & 1) > 0) {
                    Bundle param = AlbumCollection.getWhereParams(context, collectionType, id, 1023, extra);
                    String where = param.getString("key_files_where");
                    String[] args = param.getStringArray("key_files_args");
                    // Without a where clause the local loader is never initialised, so no local
                    // items reach the scan.
                    if (where != null) {
                        mediaLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, args);
                    }
                }
                
                if ((serviceTypes & 0x1e) > 0) {
                    Object[] param = AlbumCollection.getOnlineSearchPattern(context, collectionType, 1023, serviceTypes);
                    if (param != null) {
                        mediaLoader.initOnlineLoader(param);
                        mediaLoader.enableRetireveCloudTitle(extra == null ? false : extra.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false));
                    }
                }
                
                try {
                    tempList = new HashMap<String, AlbumCollection>();
                    // Visibility value 0 and null listeners mean the scan can't be cancelled and
                    // sends no partial updates.
                    doLoadDataFromCursor(context, tempList, mediaLoader, extra, mAlbumHelper, 0, null, null);
                } catch (Exception ex) {
                    LOG.E("AlbumRetriever", "exception in getCollection()");
                    ex.printStackTrace();
                } finally {
                    if (mediaLoader != null) {
                        mediaLoader.close();
                    }
                }
                if (tempList != null) {
                    // The placeholder from doCreateCollection is dropped here; only an entry whose
                    // map key equals id survives, so an album with no scanned items returns null.
                    c = tempList.get(id);
                } else {
                    c = null;
                }
                
                if (c != null) {
                    setAlbumName(context, c);
                    // Visibility is read again with the type's own default, which may differ from
                    // the default of true used in the gate above.
                    c.setVisibility(mAlbumHelper == null ? true : mAlbumHelper.getAlbumVisibility(c.getId(), AlbumCollection.getDefaultVisibility(c.getCollectionType())));
                }
            }
            
            result = c;
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Sets localized names for fixed album types and for the external root bucket; regular buckets
     * keep their bucket display name and unknown types are left unchanged.
     */
    private static void setAlbumName(final Context context, final Collection c) {
        if (c != null) {
            String displayName = null;
            if ("collection_all_downloads".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_all_downloads);
            } else if ("collection_all_photos".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_all_photo);
            } else if ("collection_all_videos".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_all_video);
            } else if ("collection_camera_shots".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_camera_shots);
            } else if ("collection_highlight".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_highlights);
            } else if ("collection_album_video_highlight".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_video_hightlight);
            } else if ("collection_album_screenshot".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_screen_shot); 
            } else if ("collection_album_music".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_music);
            } else if ("collection_regular_bucket".equals(c.getCollectionType())
                    && IDGenerator.getExternalRootBucketId().equals(c.getId())) {
                displayName = context.getResources().getString(R.string.mediamanager_other);
            } else if ("collection_online_dropbox".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_dropbox);
            } else if ("collection_online_facebook".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_facebook);
            } else if ("collection_online_flickr".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_flickr);
            } else if ("collection_online_googledrive".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_googledriver);
            } else if ("collection_album_selfie".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_selfie);
            } else if ("collection_album_white_board".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_white_board);
            } else if ("collection_album_photo_lab".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_photolab);
            } else if ("COLLECTION_ALBUM_MAGIC_THUMBS".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_magicthumb_gallery);
            } else if ("COLLECTION_ALBUM_RAW_PHOTOS".equals(c.getCollectionType())) {
                displayName = context.getResources().getString(R.string.mediamanager_raw_photos);
            }
            
            if (displayName != null) {
                c.setName(displayName);
            }
        }
    }
    
    /**
     * A null listener never cancels; a true result is logged so an early stop can be traced.
     */
    private static boolean checkCancel(final ICheckCancelListener l) {
        boolean bret = false;
        if (l != null) {
            bret = l.checkCancel();
        }
        
        if (bret) {
            LOG.W("AlbumRetriever", "[checkCancel] cancel loading!!!");
        }
        
        return bret;
    }

    public static ArrayList<Collection> getCollectionList(final Context context, final int mediaType, Bundle extra, final ICheckCancelListener l, final IOnCollectionPartialUpdateListener partialListener) {
        return getCollectionListInternal(context, mediaType, extra, l, partialListener);
    }

    /**
     * The "filter" value from extra, default 0, drives both the user-hide SQL filter used while
     * loading and the visibility pass afterward.
     */
    private static ArrayList<Collection> getCollectionListInternal (final Context context, final int mediaType, Bundle extra, final ICheckCancelListener l, final IOnCollectionPartialUpdateListener partialListener) {
        HashMap<String, AlbumCollection> tempList = new HashMap<String, AlbumCollection>();
        final MCPAlbumHelper mAlbumHelper = new MCPAlbumHelper(context);
        final int[] visibilityValue = {0};
        if (extra != null) {
            visibilityValue[0] = extra.getInt("filter", 0);
        }
        
        loadCollectionFromSource(context, tempList, mediaType, extra, mAlbumHelper, visibilityValue[0], l, partialListener);
        // Cancel is checked again after loading, so a cancel that arrives after the loop ends
        // still returns null instead of a list.
        return checkCancel(l) ? null : updateAlbumsParameter(context, tempList, visibilityValue[0], mAlbumHelper);
    }

    /**
     * Runs for each partial update as well as at the end, on the same live map, so it must leave
     * the map's contents as it found them for the load to continue.
     */
    private static ArrayList<Collection> updateAlbumsParameter(final Context context, final HashMap<String, AlbumCollection> tempMap, final int visibilityValue, final MCPAlbumHelper mAlbumHelper) {
        for (String key : tempMap.keySet()) {
            AlbumCollection c = tempMap.get(key);
            setAlbumName(context, c);
        }
        final ArrayList<Collection> list = doOrderCollections(tempMap);

        // Filters the ordered list only; the map still holds hidden albums.
        selectCollectionVisibility(context, list, visibilityValue, mAlbumHelper);
        
        return list;
    }

    /**
     * A value of 0 keeps only visible albums, 1 keeps only hidden ones, and 2 or any other value
     * keeps all. Every album's visibility flag is still set.
     */
    private static void selectCollectionVisibility(final Context context, final ArrayList<Collection> sourceList,
            final int visibilityValue, final MCPAlbumHelper mAlbumHelper) {
        
        if (sourceList != null && context != null && mAlbumHelper != null) {
            ArrayList<Collection> removeList = new ArrayList<Collection>();
            if (mAlbumHelper != null) {
                
                int i;
                for (i=0; i<sourceList.size(); i++) {
                    Collection c = sourceList.get(i);
                    if (c != null) {
                        boolean isShow = mAlbumHelper.getAlbumVisibility(c.getId(), AlbumCollection.getDefaultVisibility(c.getCollectionType()));
                        c.setVisibility(isShow);
                        
                        // For example, a hidden album (isShow false) is dropped with value 0 and
                        // kept with value 1.
                        if ((visibilityValue == 0 && !isShow)
                            || (visibilityValue == 1 && isShow)) {
                            removeList.add(c);
                        }
                    }
                }
                
                // Removal runs as a second pass so the index loop above never sees the list shrink
                // under it.
                if (visibilityValue != 2) {
                    for (i=0; i<removeList.size(); i++) {
                        Collection c = removeList.get(i);
                        if (c != null) {
                            sourceList.remove(c);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills collectionMap in place. A null context or map leaves it untouched, and an exception
     * during the scan is logged and swallowed, so the map may be only partly filled.
     */
    protected static void loadCollectionFromSource(final Context context, final HashMap<String, AlbumCollection> collectionMap, final int mediaType, Bundle extra, 
            final MCPAlbumHelper mAlbumHelper, final int visibilityValue,
            final ICheckCancelListener l, final IOnCollectionPartialUpdateListener partialListener) {

        if (context == null || collectionMap == null) {
            return;
        }
        
        int serviceTypes = 1;
        if (extra != null) {
            serviceTypes = extra.getInt("key_integer_service_type", 1);
        }
        MediaLoader mediaLoader = new MediaLoader(context);
        if ((serviceTypes & 1) > 0) {
            initLocalMediaLoader(context, mediaLoader, mediaType, extra, mAlbumHelper, visibilityValue);
        }

        // Any bit in 0x1e (2, 4, 8 or 16) turns on online loading; these are the same values
        // doLoadDataFromCursor maps to the four online albums.
        if ((serviceTypes & 0x1e) > 0) {
            initOnlineLoader(context, mediaLoader, mediaType, serviceTypes);
            mediaLoader.enableRetireveCloudTitle(extra == null ? false : extra.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false));
        }
        
        try {
            doLoadDataFromCursor(context, collectionMap, mediaLoader, extra, mAlbumHelper, visibilityValue, l, partialListener);
        } catch (Exception ex) {
            LOG.E("AlbumRetriever", "exception in loadCollectionFromSource()");
            ex.printStackTrace();
        } finally {
            if (mediaLoader != null) {
                mediaLoader.close();
            }
        }
    }

    /**
     * Builds one SQL selection by ANDing the media-type filter (with any custom where clauses)
     * with the user-hide filter for visibilityValue and the default show filter.
     */
    private static void initLocalMediaLoader(final Context context, final MediaLoader loader, final int mediaType, final Bundle extra,
            final MCPAlbumHelper mAlbumHelper, final int visibilityValue) {
        if (loader == null) {
            LOG.W("AlbumRetriever", "[initLocalMediaLoader], input loader is null.");
            return;
        }
        
        //only search local media
        String tempMediaFilter = null;
        
        String imagesCustomFilter = null;
        String videoCustomFilter = null;
        String filesCustomFilter = null;
        
        if (extra != null) {
            imagesCustomFilter = extra.getString("key_custom_image_where");
        }

        if (extra != null) {
            videoCustomFilter = extra.getString("key_custom_video_where");
        }

        if (extra != null) {
            filesCustomFilter = extra.getString("key_custom_files_where");
        }
        
        tempMediaFilter = MPSQLDescriptions.getMediaFileFilter_local(mediaType, imagesCustomFilter, videoCustomFilter, filesCustomFilter);
        // An empty media filter leaves the local loader uninitialised, so local items are skipped
        // rather than loaded without a filter.
        if (!TextUtils.isEmpty(tempMediaFilter)) {
            String userhide_filter = null;
            
            userhide_filter = MVPHelper.getUserHideAlbumFilter(context, visibilityValue, mAlbumHelper);

            tempMediaFilter = MPSQLDescriptions.AND(new String[]{
                tempMediaFilter,
                userhide_filter,
                MPSQLDescriptions.getDefaultShowFilter_Local(context)
            });

            // No selection arguments are passed, so the combined filter must be self-contained.
            loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, tempMediaFilter, null);
        }
    }
    
    /**
     * Logs and returns on a null loader; otherwise the media type and service bitmask go unchanged
     * to the loader's default online setup.
     */
    private static void initOnlineLoader(final Context context, final MediaLoader loader, final int mediaType, final int serviceTypes) {
        if (loader == null) {
            LOG.W("AlbumRetriever", "[initOnlineLoader], input loader is null.");
            return;
        }

        loader.initOnlineLoader_default(mediaType, serviceTypes, true);
    }
    
    /**
     * Sends the listener a full named, ordered and filtered snapshot of everything loaded so far;
     * its albums are the same objects the scan keeps updating.
     */
    private static void partialUpdateList(final Context context, final HashMap<String, AlbumCollection> collectionMap, final int visibilityValue, final MCPAlbumHelper mAlbumHelper,
            final IOnCollectionPartialUpdateListener partialListener) {
        if (partialListener == null || collectionMap == null) {
            return;
        }
        
        final ArrayList<Collection> partialList = updateAlbumsParameter(context, collectionMap, visibilityValue, mAlbumHelper);
        if (partialList != null) {
            partialListener.onUpdate(partialList);
        }
    }

    /**
     * Pulls items from the loader one at a time and routes each to cross-cutting albums (all
     * photos, all videos, highlight, selfie, RAW) and to exactly one folder or service album. At
     * the end it stores item and album counts in shared preferences.
     */
    protected static void doLoadDataFromCursor(final Context context, final HashMap<String, AlbumCollection> collectionMap, 
            final MediaLoader mediaLoader, final Bundle extra, 
            final MCPAlbumHelper mAlbumHelper, final int visibilityValue, 
            final ICheckCancelListener l, final IOnCollectionPartialUpdateListener partialListener) {
        if (mediaLoader == null) {
            LOG.W("AlbumRetriever", "[doLoadDataFromCursor], mediaLoader is null");
            return;
        }
        
        int counter = 0;
        
        // Default batch size of 500 for partial updates; extra can override it with
        // "KEY_INTEGER_PARTIAL_LOAD_SIZE".
        int partialReplaceValue = 500;
        if (extra != null) {
            partialReplaceValue = extra.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500);
        }
        
        // Caches external storage roots for the DeviceStorageManager folder checks below; the
        // cache is released after the loop.
        DeviceStorageManager.setCacheExternalRoots(context);
        int imageCount = 0, videoCount = 0;
        int cloudImageCount = 0, cloudVideoCount = 0, cloudServices = 0;
        boolean isCameraSupportRAW = Constants.isCameraSupportRAWFeature(context);
        for (MediaObjectEx mo = mediaLoader.next(); mo != null; mo = mediaLoader.next()) {
            counter ++;
            // Cancel is polled only every 500 items, such as at items 500 and 1000, so up to 499
            // more items may be processed after a cancel request; a break still writes the stats
            // below.
            if (counter % 500 == 0) {
                if (checkCancel(l)) {
                    break;
                }
            }
            // With the default of 500 a snapshot is sent at items 500, 1000 and so on; the items
            // still being loaded are not in the last snapshot.
            if ((counter % partialReplaceValue) == 0) {
                partialUpdateList(context, collectionMap, visibilityValue, mAlbumHelper, partialListener);
            }
            String path = mo.getDataPath();
            int mediaType = mo.getMediaType();
            int favorite = mo.getFavorite();
            int htcType = mo.getHtcType();
            
            int serviceType = mo.getServiceType();
            // Duplicated items skip the cross-cutting albums below but are still counted and
            // placed in their folder or service album.
            boolean duplicated = mo.getDuplicateValue() > 0;
            boolean isImage = false;
            boolean isVideo = false;
            boolean isFavorite = ((favorite & 1) != 0);
            boolean isSelfie = ((htcType & 0x2000L) != 0L);
            // Types 1 and 14 count as local images, 16 and 224 as local videos, 256 as cloud
            // images and 512 as cloud videos. Any other type is counted nowhere but is still
            // routed by service type.
            if (mediaType == 1 || mediaType == 14) {
                imageCount++;
                isImage = true;
                isVideo = false;
            } else if (mediaType == 16 || mediaType == 224) {
                videoCount++;
                isImage = false;
                isVideo = true;
            } else if (mediaType == 256) {
                // Service bits are ORed together, so items from services 2 and 4 give
                // cloudServices = 6.
                cloudServices |= serviceType;
                cloudImageCount++;
                isImage = true;
                isVideo = false;
            } else if (mediaType == 512) {
                cloudServices |= serviceType;
                cloudVideoCount++;
                isImage = false;
                isVideo = true;
            }

            if (!duplicated) {
                // All photos also takes items with htcType bit 1 even when they are not images,
                // and all videos takes items with favorite bit 0x80.
                if (isImage || (htcType & 1) != 0) {
                    addItemToCollection(collectionMap, context, "collection_all_photos", "collection_all_photos", null, mo);
                }
                
                if (isVideo || (favorite & 0x80) != 0) {
                    addItemToCollection(collectionMap, context, "collection_all_videos", "collection_all_videos", null, mo);
                }
                
                if (isFavorite) {
                    addItemToCollection(collectionMap, context, "collection_highlight", "collection_highlight", null, mo);
                }

                if (isSelfie) {
                    addItemToCollection(collectionMap, context, "collection_album_selfie", "collection_album_selfie", null, mo);
                }
             }

            // Only local items (service 1) go through the folder checks; each online service maps
            // to one fixed album.
            if (serviceType == 1) {
            	
                //make sure the path is in lowercase for comparing
                path = path.toLowerCase(Locale.US);
                
            	// Each check runs only if all earlier ones are false, so an item lands in at most
            	// one special folder, in priority order: camera shots, downloads, screenshots,
            	// video highlight, music, magic thumbs.
            	boolean bCameraShotFolder = DeviceStorageManager.isFileInCameraShots(context, path);
            	boolean bAllDownloadsFolder = bCameraShotFolder ? false : DeviceStorageManager.isFileInAllDownloads(context, path);
            	boolean bScreenshotFolder = (bCameraShotFolder || bAllDownloadsFolder) ? false : DeviceStorageManager.isFileInScreenshots(context, path);
            	boolean bVideoHighlightFolder = (bCameraShotFolder || bAllDownloadsFolder ||bScreenshotFolder) ? false : DeviceStorageManager.isFileInVideoHighlight(path);
            	boolean bMusicFolder = (bCameraShotFolder || bAllDownloadsFolder || bScreenshotFolder || bVideoHighlightFolder) ? false : DeviceStorageManager.isFileInMusics(context, path);
               	boolean bMagicThumbFolder = (bCameraShotFolder || bAllDownloadsFolder || bScreenshotFolder || bVideoHighlightFolder || bMusicFolder) ? false : DeviceStorageManager.isFileInMagicThumb(context, path);
                // RAW is added on top of the folder album and needs both camera RAW support and
                // both htcType bits 0x8000 and 0x80000.
                boolean bRAWPhotos = isCameraSupportRAW && ((htcType & 0x8000) > 0) && ((htcType & 0x80000) > 0);
            	
                if (bRAWPhotos) {
                    addItemToCollection(collectionMap, context, "COLLECTION_ALBUM_RAW_PHOTOS", "COLLECTION_ALBUM_RAW_PHOTOS", null, mo);
                }
                // Because the folder flags exclude each other, testing video highlight before
                // screenshot here does not change which album is picked.
                if (bCameraShotFolder) {
	                    addItemToCollection(collectionMap, context, "collection_camera_shots", "collection_camera_shots", null, mo);
            	} else if (bAllDownloadsFolder) {
	                addItemToCollection(collectionMap, context, "collection_all_downloads", "collection_all_downloads", null, mo);
            	} else if (bVideoHighlightFolder) {
	                addItemToCollection(collectionMap, context, "collection_album_video_highlight", "collection_album_video_highlight", null, mo);
            	} else if (bScreenshotFolder) {
	                addItemToCollection(collectionMap, context, "collection_album_screenshot", "collection_album_screenshot", null, mo);
            	} else if (bMusicFolder) {
	                addItemToCollection(collectionMap, context, "collection_album_music", "collection_album_music", null, mo);
            	} else if (bMagicThumbFolder) {
	                addItemToCollection(collectionMap, context, "COLLECTION_ALBUM_MAGIC_THUMBS", "COLLECTION_ALBUM_MAGIC_THUMBS", null, mo);
            	} else {
	                // Local items outside every special folder go to a regular album keyed by
	                // their bucket id and named by the bucket display name.
	                addItemToCollection(collectionMap, context, "collection_regular_bucket", mo.getBucketId(), mo.getBucketDisplayName(), mo);
            	}
            } else if (serviceType == 2) {
                addItemToCollection(collectionMap, context, "collection_online_dropbox", "collection_online_dropbox", null, mo);
            } else if (serviceType == 4) {
                addItemToCollection(collectionMap, context, "collection_online_facebook", "collection_online_facebook", null, mo);
            } else if (serviceType == 8) {
                addItemToCollection(collectionMap, context, "collection_online_flickr", "collection_online_flickr", null, mo);
            } else if (serviceType == 16) {
                addItemToCollection(collectionMap, context, "collection_online_googledrive", "collection_online_googledrive", null, mo);
            } else {
                // Items of an unknown service get no folder album, though they may already sit in
                // the cross-cutting albums and counts above.
                LOG.W("AlbumRetriever", "[doLoadDataFromCursor], can't recognize service type = " + serviceType + ", path = " + path);
            }
        }
        
        DeviceStorageManager.releaseCacheExternalRoots();
        
        // The album count is the map size, so it includes fixed albums such as all photos along
        // with the folder albums.
        int albumCount = collectionMap.size();
        // Stats are written only when something was found; an empty scan leaves the earlier values
        // in place.
        if (albumCount + imageCount + videoCount + cloudImageCount + cloudVideoCount> 0) {
            SharedPreferences shared = context.getSharedPreferences("PREF_MM_BI", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt("total_folder", albumCount);
            editor.putInt("total_photo", imageCount);
            editor.putInt("total_video", videoCount);
            editor.putInt("cloud_photo", cloudImageCount);
            editor.putInt("cloud_video", cloudVideoCount);
            editor.putInt("cloud_service", cloudServices);
            editor.apply();
        }
    }

    /**
     * Creates the album lazily on its first item, keyed by bucketId. An empty type or bucketId
     * makes creation fail, and the item is then dropped.
     */
    protected static void addItemToCollection(final HashMap<String, AlbumCollection> collections, final Context context, final String collectionType, final String bucketId, final String bucketName, final MediaObjectEx mo) {
        AlbumCollection c = collections.get(bucketId);
        if (c == null) {
            c = doCreateCollection(collectionType, bucketId, bucketName);
            if (c != null) {
                collections.put(bucketId, c); // first time to create collection of bucketID
            }
        }
        
        if (c != null) {
            int mediaType = mo.getMediaType();
            long time = mo.getDateTime();
            int favorite = mo.getFavorite();
            int htcType = mo.getHtcType();
            
            // Every item updates cover, time range, contained-type flags and per-type counts, so
            // an album's totals grow with each call.
            c.updateCoverInfo(mediaType, mo.getDataPath(), time, mo.getMimeType(), mo.getDegreeRotated(), mo.getFileSize(), mo.getId(), favorite, htcType);
            c.updateTimeInfo(time);
            c.updateContainMediaType(mediaType, favorite, htcType);
            c.addCount(mediaType, mo.getServiceType());

            c.updateCoverMedia(new MediaObject(mo));
        }
    }
    
    /**
     * Returns a new list with the albums in AlbumUtils.ALBUM_SORT_ORDER_IN_TOP first, in that
     * order, and the rest after them sorted by name ascending.
     */
    protected static ArrayList<Collection> doOrderCollections(final HashMap<String, AlbumCollection> inputCL) {
        final ArrayList<Collection> finalCL = new ArrayList<Collection>();
        final ArrayList<AlbumCollection> removedCL = new ArrayList<AlbumCollection>();
        //put data into finalCL sequential with AlbumUtils.ALBUM_SORT_ORDER_IN_TOP
        for (String smartCL : AlbumUtils.ALBUM_SORT_ORDER_IN_TOP) {
            // Pinned albums come out of the map so they aren't sorted a second time among the
            // name-ordered rest.
            AlbumCollection c = inputCL.remove(smartCL); // need to remove these collections from inputCL
            if (c != null) {
                finalCL.add(c);
                removedCL.add(c);
            }
        }
        
        final ArrayList<Collection> tempArray = new ArrayList<Collection>();
        tempArray.addAll(inputCL.values());
        try {
            Collections.sort(tempArray, CollectionUtils.COMPARATOR_BY_NAME_ASC);
        } catch (Exception e) {
            LOG.W("AlbumRetriever", "Exception in sort: " + e.getMessage());
            e.printStackTrace();
        }
        finalCL.addAll(tempArray);

        // Pinned albums go back into the map because the scan and later lookups keep using it.
        // They are re-added under their collection type, which matches their key because fixed
        // albums use the type as their bucket id.
        for (AlbumCollection c : removedCL) { // need put back all fixed collections for ensure following processes.
            if (c != null) {
                inputCL.put(c.getCollectionType(), c);
            }
        }
        return finalCL;
    }
    
    /**
     * Returns null when the type or bucket id is empty; the name may be null.
     */
    private static AlbumCollection doCreateCollection(String collectionType, String bucketId, String bucketName) {
        LOG.D("AlbumRetriever", "[doCreateCollection], collectionType = " + collectionType
                + ", bucketId = " + bucketId + ", name = " + bucketName);
        
        if (!TextUtils.isEmpty(collectionType) && !TextUtils.isEmpty(bucketId)) {
            AlbumCollection collection = new AlbumCollection(collectionType, bucketId, bucketName);
            return collection;
        }
        return null;
    }
}
