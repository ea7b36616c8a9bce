/*
 * Central store of the album app's intent actions and extras, Bundle keys, data strings, feature
 * flags, size limits and message codes, plus a few non-final static fields that any class can read
 * or overwrite as shared state. Most members are compile-time constants.
 * TOP_PRIORITY_OPERATOR_NAME and IS_SOUND_EFFECT_VIDEO_SUPPORT are computed by calling the helpers
 * below while the class initializes, and SUPPORT_VIDEO_TYPES depends on ENABLE_WMDRM.
 * sdMemoryChecker measures free storage and writes SAVE_CACHE_FILE, which starts false.
 * getExifDateTime turns an EXIF DateTime string into epoch milliseconds and returns 0 on any
 * failure.
 */
package com.htc.album;

import android.os.StatFs;
import android.util.Log;

import com.htc.album.util.ExifUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Constants {

	/**
	 * Log tag used by sdMemoryChecker; getExifDateTime logs under its own separate tag string.
	 */
	private static final String TAG = "Constants";

	public static final String AP_VERSION = "2.0.0171";

	// for Intent.setAction()
	public static final String ACTION_NEW_FRIENDS_SELECTION_SAVED = "com.htc.HTCAlbum.action.NEW_FRIENDS_SELECTION_SAVED";
	public static final String ACTION_SEND_MULTIPLE = "htc.intent.action.SEND_MULTIPLE";
	public static final String ACTION_USCSEND = "android.intent.action.USCSEND";
	public static final String ACTION_VIEW_FOLDER = "com.htc.album.action.VIEW_FOLDER";
	public static final String ACTION_VIEW_FOLDER_DIRTY = "com.htc.album.action.VIEW_FOLDER_DIRTY";
	public static final String ACTION_ALL_VIDEOS = "com.htc.album.action.ALL_VIDEOS";

	public static final String FOLDER_PICKER_FROM_COLLECTIONS = "com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS";
	public static final String ITEM_PICKER_FROM_COLLECTIONS = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";

	// for Intent.putExtra()
	public static final String EXTRA_CAME_FROM_COLLECTION = "call_MainActivity_from_collection";
	public static final String KEY_PHOTOIDS = "photoIds";
	public static final String KEY_PHOTO_ID = "photoId";
	public static final String FOLDER_TYPE = "FOLDER_TYPE";
	public static final String KEY_DEFAULT_VIEW = "DEFAULT_VIEW";
	public static final String KEY_DEFAULT_VIEW_FS = "FILMSTRIP";
	public static final String KEY_DEFAULT_VIEW_GV = "GRID_VIEW";
	public static final String SELECTED_FOLDER = "SELECTED_FOLDER";
	public static final String TAB_SWITCHED = "TAB_SWITCHED";

	// for Bundle
	public static final String KEY_INCLUDE_MEDIA_TYPES = "includeMediaTypes";
	public static final String KEY_SERVICE_TYPE = "servicetype";
	public static final String KEY_ALBUM_NAME = "albumName";
	public static final String KEY_ALBUM_ID = "albumId";	
	public static final String KEY_MIME_TYPE = "mimeType";
	public static final String KEY_IMAGE_PROJECTION = "image_projection";
	public static final String KEY_IMAGE_WHERE = "image_where";
	public static final String KEY_IMAGE_ARGS = "image_args";
	public static final String KEY_IMAGE_SORT_ORDER = "image_sort_order";
	public static final String KEY_VIDEO_PROJECTION = "video_projection";
	public static final String KEY_VIDEO_WHERE = "video_where";
	public static final String KEY_VIDEO_ARGS = "video_args";
	public static final String KEY_VIDEO_SORT_ORDER = "video_sort_order";
	public static final String KEY_VIDEO_URI = "video_uri";
	public static final String KEY_IMAGE_URI = "image_uri";
	public static final String KEY_IMAGE_PHONE_URI = "image_uri_phone";
	public static final String KEY_UPDATE_TIME = "updateTime";
	public static final String KEY_THUMB_URLS = "thumbUrls";	
	public static final String KEY_SHOW_CAPTION = "showCaption";
	public static final String KEY_ITEM_INDEX = "itemIndex";
	public static final String KEY_BUCKETID = "key_bucket_id";
	public static final String KEY_FOLDERNAME = "key_folder_name";
	/**
	 * FOLDER_TYPE holds "FOLDER_TYPE" and this key holds "folder_type", so they are two different
	 * Bundle entries because key lookup is case-sensitive; a value stored under one is not found
	 * under the other.
	 */
	public static final String KEY_FOLDER_TYPE = "folder_type";
	public static final String KEY_ITEM_THUMB = "itemThumb";
	public static final String KEY_RETURN_ITEM = "returnItem";
	public static final String KEY_ERROR_CODE = "errorCode";
	public static final String KEY_FAV_FRIENDS = "favfriends";
	public static final String KEY_FRIEND_INDEX = "friendIndex";	
	public static final String KEY_SAVE_NONE_ON_CANCEL = "saveNoneOnCancel";
	public static final String KEY_LOGIN_USERID = "loginUserId";
	public static final String KEY_TAKEN_TIME = "takenTime";
	public static final String KEY_PLAYBACK_MODE = "playback_mode";
	public static final String KEY_FROM_ACTIVITY_LIVEALBUM = "fromActLiveAlbum";
	public static final String KEY_FROM_MAINACTIVITY = "fromMainActivity";
	public static final String KEY_ARRAY_LIST = "data";
	public static final String KEY_ONLINEITEM_USER = "onlineitem_user";
	public static final String KEY_ONLINEITEM_PHOTO = "onlineitem_photo";
	public static final String KEY_DL_FILENAME = "filename";
	public static final String KEY_USER_ID = "itemId";
	public static final String KEY_USER_NAME = "itemName";
	public static final String KEY_THUMB = "key_thumb";
	public static final String INTENT_ACTION_HTC_MUSIC = "com.htc.music.musicservicecommand";
	public static final String INTENT_ACTION_HTC_FMRADIO = "com.htc.fm.servicecommand";
	public static final String INTENT_KEY_COMMAND = "command";
	public static final String INTENT_VALUE_PAUSE = "pause";
	public static final String KEY_ONLINEFRIEND_NAME = "friendName";
	public static final String KEY_ONLINEALBUMCACHE = "onlinealbumcache";
	public static final String KEY_URI = "uri";
	public static final String KEY_CACHEUSER = "cacheuser";
	public static final String KEY_ITEM_THUMB_URL = "URL_Thumb";
	public static final String KEY_LINKS = "links";
	public static final String KEY_URLS = "urls";
	public static final String KEY_LISTVIEW_POS = "listviewPos";

	public static final String KEY_DELETE_LIST = "delete_list";
	public static final String KEY_SHARED_DRM = "get_drm_sharable";
	
	public static final String KEY_LAUNCH_KEY = "launch_key";
	public static final String FAV_SELECTED_KEY = "fav_friend_selected";

	public static final String FROM_CAMERA_ACTION = "FROM_CAMERA";
	public static final String FROM_CAMERA_TYPE = "preview_mode";
	public static final String FROM_CAMERA_TYPE_CAPTURE = "capture";
	public static final String FROM_CAMERA_TYPE_VIEW = "filmstrip";

	public static final String KEY_COMMENT_PHOTO = "comment_photo";
	public static final String KEY_COMMENT_TEXT = "comment_text";
	
	/** Playback mode is fit to screen */
	public static final int VALUE_PLAYBACK_MODE_FIT = 0;
	/** Playback mode is full screen zoom-in */
	public static final int VALUE_PLAYBACK_MODE_CROP = 1;	
	
	// for Intent.setData()
	public static final String PHONE_STORAGE = "com.htc.HTCAlbum.PHONE_STORAGE";
	public static final String LOCAL_FOLDER = "com.htc.HTCAlbum.LOCAL_FOLDER";
	public static final String ONLINE_ALBUM = "com.htc.HTCAlbum.ONLINE_ALBUM";
	public static final String CAMERA_SHOTS = "com.htc.HTCAlbum.CAMERA_SHOTS";
	public static final String ALL_PHOTOS = "com.htc.HTCAlbum.ALL_PHOTOS";	
	public static final String MY_FAVORITES = "com.htc.HTCAlbum.MY_FAVORITES";
	public static final String ALL_VIDEOS = "com.htc.HTCAlbum.ALL_VIDEOS";
	// dummy folder that matches nothing
	public static final String DUMMY = "com.htc.HTCAlbum.DUMMY";	
	public static final String EXTERNAL_VIEWER = "external_viewer";

	public static final String RECENT_PHOTOS_AID = "com.htc.album.recent_photos";
	public static final int RECENT_PHOTOS_AMOUNT = 30;

	/**
	 * The three load states (6 to 8) and the three activity states (3 to 5) use disjoint values of
	 * the same short type.
	 */
	public static final short STATE_LOADING = 6; // get images
	public static final short STATE_FAILED = 7; // failed to get images
	public static final short STATE_SUCCESS = 8; // success to get images
	public static final short ACTIVITY_PAUSED = 3;
	public static final short ACTIVITY_DESTROYED = 4;
	public static final short ACTIVITY_ACTIVE = 5;

	/** raise the priority of the main thread */
	public static final boolean FLAG_RAISE_MAINTHREAD_PRIORITY = false;
	/**
	 * Like every static final boolean flag here, this is a compile-time constant that the compiler
	 * copies into each reading class, so changing its value only takes effect once those classes
	 * are recompiled too.
	 */
	public static final boolean FLAG_USE_FCM = false;
	/** lower the priority of the thumbnail thread */
	public static final boolean FLAG_LOWER_THUMBTHREAD_PRIORITY = true;
	public static final boolean FLAG_SCROLL_STATE_EIRLIER = true;
	public static final boolean FLAG_STOP_PREFETCH_WHEN_SCROLL_GV = true;
	public static final boolean FLAG_STOP_PREFETCH_WHEN_SCROLL_FS = false;
	public static final boolean FLAG_STOP_MAKE_THUMB_WHEN_SCROLL_GV = true;
	public static final boolean FLAG_STOP_MAKE_THUMB_WHEN_SCROLL_FS = true;
	public static final boolean FLAG_STOP_PREFETCH_MAKE_THUMB_WHEN_SCROLL_BOTH = true;
	public static final boolean FLAG_USE_RAW_CACHE_GV = true;
	public static final boolean FLAG_USE_RAW_CACHE_FS = false;
	public static final boolean FLAG_LOWER_PREFETCH_PRIORITY = true;
	public static final boolean PREFECTER_THREAD = true;
	public static final boolean SAVE_FIT_TO_SCREEN_THUMB = false;
	public static final boolean FULLSCREEN_MAIN_THREAD = false;
	
	/**
	 * Try to set thread priority to its max/min when it is created
	 */
	public static final boolean FULL_THREAD_PRIORITY = false;

	/**
	 * It will show information of Zooming when it is true
	 */
	public static final boolean ZOOM_LOG = false;
	public static final boolean GESTURE_LOG = false;
	public static final boolean SCROLL_LOG = false;
	public static final boolean ORIENTAION_LOG = false;
	
	/**
	 * DBG and DEBUG are independent switches with opposite values, so code guarded by one is not
	 * affected by the other.
	 */
	public static final boolean DBG = false; 
	public static final boolean DEBUG = true;
	
	
	/**
	 * Draw different color on different bucket for Debug the display on TiledScreen
	 */
	public static final boolean DRAW_LOG = false;
	/**
	 * Keep logcat info. as much as possible
	 */
	public static final boolean KEEPED_LOG = true;
	
	/** enable meter view */
	public static final boolean ENABLE_METER = false;
	public static final boolean ENABLE_SET_LOCKSCREEN = false;	
	public static final boolean ENABLE_WMDRM = false;
	public static final String WMDRM_MIMETYPE = "video/x-wmv-drm";
	
	public static final boolean ENABLE_AVI = true; 
	
	/**
	 * Not final: sdMemoryChecker sets it true only when free storage exceeds the 1 MiB reserve,
	 * and sets it false after any exception; because it is public, other code can also change it.
	 */
	public static boolean SAVE_CACHE_FILE = false;
	/** Reserved free size on SD card */
	private static final long SD_STORE_THUMB_THRES = 1024*1024; 
	/**
	 * Reserve expressed in storage blocks; holds -1 until sdMemoryChecker computes it from the
	 * block size. It is a double, but it always holds a whole number because it comes from long
	 * division or Integer.MAX_VALUE.
	 */
	private static double SD_STORE_THUMB_THRES_IN_BLOCKS = -1; 	
	public static final int MAX_IMAGE_SIZE = Integer.MAX_VALUE;	
	
	public static final int MAX_SINGLE_IMAGE_PIX = 640*480; // 307,200 pixels
	public static final int CACHE_MAX_PIX_SIZE = 1333500;
	
	/**
	 * 20 MiB, that is 20,971,520 bytes, which fits well within an int.
	 */
	public static final int CACHE_FILE_MAX_SIZE = 20 * (1024 * 1024);

	public static final int CACHE_SIZE_FILMSTRIP = 13;
	public static final int CACHE_SIZE_GRID = 100;	
	public static final boolean CUSTOMER_SPECIFIC_USC_ONLINEALBUM = false;	
	
	/** the time for keeping screen on while the activity is in foreground. */
	public static final int DEFAULT_SCREEN_TIMEOUT_VALUE = 60000;

	/**
	 * Ratio of delete animation
	 */
	public static final boolean FLAG_GALLERY_BOUNCE = true;
	/**
	 * The ratio multiplied by its reciprocal gives 1; here 1 / 0.7 ≈ 1.4286, computed at compile
	 * time as a float constant expression.
	 */
	public static final float DELETE_ANIMATION_RATIO_GV = 0.7F;
	public static final float RECIPROCAL_ANIMATION_RATIO_GV =  1.0F / DELETE_ANIMATION_RATIO_GV;
		
	public static final float DELETE_ANIMATION_RATIO_FS = 0.85F;
	/**
	 * 1 / 0.85 ≈ 1.1765, computed the same way as the _GV reciprocal.
	 */
	public static final float RECIPROCAL_DELETE_ANIMATION_RATIO_FS = 1.0F/DELETE_ANIMATION_RATIO_FS;
	
	/**
	 * Viewed as bits, DEFAULT (0xFF) contains both the IMAGE bit 0x01 and the VIDEO bit 0x10,
	 * while ALLVIDEOS (0xF0) contains VIDEO but not IMAGE.
	 */
	public static final int COLLECTION_TYPE_IMAGE = 1; // Only Image
	public static final int COLLECTION_TYPE_ALLVIDEOS = 240; // 0xF0
	public static final int COLLECTION_TYPE_VIDEO = 16; // 0x10
	public static final int COLLECTION_TYPE_DEFAULT = 255; // 0xFF
	
	
	public static final String DOWNLOAD_KEY = "download_key";
	public static final String DOWNLOADED_PHOTOS_FILE = "downloadedPhotos.ser";
	
	public static final boolean SHOW_MAP_ON_MENU = true;

	/**
	 * Shared mutable list that stays null until some caller assigns it; as a static field it
	 * outlives any single activity, and nothing here synchronizes access to it.
	 */
	public static ArrayList<ImageManager.IImage> temp = null ;

	public static final int EXIT = 28;
	
	/************** Zoom preference **************/
	// Make preview bitmap cache in Thumb Prefetcher
	public static boolean MAKE_CACHE_IN_PREFETCHER = true;
	public static final boolean CROP_TO_SOURCE_IMAGE = true;
	public static final boolean ZOOMING_FREE_ROTATE = false;
	public static final boolean BEST_FIT_LANDSCAPE_VIEW_PORTRAIT_IMAGE = false;	
	public static final boolean NO_SENSOR = false;	
	/**
	 * Menu item ids 700 to 703; MENU_LAUNCH_VOD_ID below takes 704, so no two ids repeat.
	 */
	public static final int MENU_REFRESH_ITEM_ID = 700;
	public static final int MENU_CONTACT_ITEM_ID = 701;
	public static final int MENU_SELECTALL_ITEM_ID = 702;
	public static final int MENU_DESELECTALL_ITEM_ID = 703;
	
	public static final String PKG_USCSEND = "com.htc.mmsmediaproxy"; 
	public static final String PKG_SEND_MMS = "com.android.mms" ; 
	public static final String PKG_UPLOADER_FLICKR = "com.htc.socialnetwork.flickr" ; 
	public static final String PKG_UPLOADER_FACEBOOK = "com.htc.socialnetwork.facebook" ;		
	public static final String PKG_UPLOADER_CUSTOMIZEPKG1 = "com.htc.customizepkg1"; 
	
	public static final String PKG_SEND_TMO_UPLOADER = "com.htc.tmo.mediauploader" ; 		
	public static final String PKG_VF360 = "com.vodafone.people" ; 			

	/**
	 * Computed while the class initializes: the helper is called with 1, which matches neither
	 * case, so this is always the empty string.
	 */
	public static final String TOP_PRIORITY_OPERATOR_NAME = 
			getTopPriorityOperatorPackage((byte) 1);
	
	/**
	 * Maps a project byte to an operator package name; only 112 and 113 give a non-empty result,
	 * and every other value falls through to default.
	 */
	private static String getTopPriorityOperatorPackage(byte PROJECT_FLAG) {
		String ans = "";
		switch (PROJECT_FLAG) {						
				case 112 : 
				case 113 : 
					ans = "com.newbay.pixota" ; 
					break ; 
			
				default:
					ans = "";
				break ;
		}
		return ans;
	}
	
	public static final boolean ENABLE_FORCE_30_FPS = false;
	/**
	 * IS_SOUND_EFFECT_VIDEO_SUPPORT compares against the -1 value, so adding a new effect needs a
	 * value other than -1.
	 */
	public static final int SOUND_EFFECT_VIDEO_UNKNOWN = -1;
	public static final int SOUND_EFFECT_VIDEO_SRS = 1;
	public static final int SOUND_EFFECT_VIDEO_HTC51 = 2;
	
	public static final int ALL_SETTABLE_IMAGES = 3;
	public static final int ALL_SHARABLE_IMAGES = 9;
	public static final int ALL_SHARABLE_VIDEOS = 144;
	
	public static final boolean FACEBOOK_ENABLED = true;
	public static final boolean FLICKR_ENABLED = true;
	public static final String FACEBOOK_STR = "facebook";
	public static final String FLICKR_STR = "flickr";
	public static final String ACCT_TYPE_FACEBOOK = "com.htc.socialnetwork.facebook";
	public static final String ACCT_TYPE_FLICKR = "com.htc.socialnetwork.flickr";
	public static final boolean SOCIALNETWORK_ENABLED = true;
	public static final boolean SERVO_SEARCH = false;
	/** Flag of test code for DivxDrm*/
	public static final boolean ENABLE_DIVXDRM = false;
	/** Flag of test code for WlmDrm*/
	public static final boolean ENABLE_VOD_WMDRM = false;
	
    public static final String ALL_DOWNLOADS = "com.htc.HTCAlbum.ALL_DOWNLOADS";
    public static final String ALL_DOWNLOAD_PATH = "/sdcard/download/";
    public static final boolean ENABLE_ZOOM_CONTROLS = false;    
    
    public static final boolean USE_HQ_DECODE = true;    
    public static final boolean USE_PARTIAL_DECODE = false;    
    /**
     * Request codes use 10 to 14, with no value repeated.
     */
    public static final int ALBUM_VIEW_REQ = 10;
    public static final int FAV_PICKER_REQ = 12;
    public static final int ACNT_MANAGER_REQ = 11;
    public static final int WIRELESS_CTRL_REQ = 13;
    public static final int WRITE_COMMENT_REQ = 14;
    
    /**
     * ERROR_NONE is 0; the other error codes (888 to 890 and 1222) do not overlap the message
     * codes below.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NETWORK = 888;
    public static final int ERROR_COMMUNICATIONS = 889;
    public static final int ERROR_AUTHENTICATION = 890;
    public static final int ERROR_OTHER = 1222;

    /**
     * These message codes, together with NON_DRM_CONTENT and EXIT, cover 17 and 20 through 36 with
     * no value used twice, so a new code needs an unused number.
     */
    public static final int  LOAD_LOGIN_USER_FAIL = 25;
    public static final int LOAD_LOGIN_USER_OK = 26;
    public static final int NO_NETWORK_WHILE_GETTING_LOGINUSER = 29;
    public static final int RELOAD_LOGINUSER = 30;
    public static final int INVALIDATE_LISTVIEW = 27;
    
    public static final int LOADING_DATA = 31;
    public static final int BACK_TO_CAMERA_FROM_PREVIEW = 32;
	public static final int RECYCLE_BITMAP = 33;
	public static final int ATTACH_VIEW = 34;
	public static final int SERVICE_VIEW_ERR = 20;
	public static final int SHOW_LISTVIEW = 21;
	public static final int SHOW_TOAST = 35;
	public static final int COMMUNICATIONS_ERR = 36;
	public static final int NON_DRM_CONTENT = 17;
	public static final int UPDATE_NAME = 23;
	public static final int UPDATE_THUMB = 22;
	public static final int UPDATE_THUMB_FAIL = 24;
	
	public static final int MENU_LAUNCH_VOD_ID = 704;
	public static final boolean DISABLE_DRM_FL_ALERT_MESSAGE = true;
	public static final boolean DISABLE_MMS = false;

	public static final boolean ENABLE_TRACEVIEW = false;

	public static boolean CAPTURE_PREVIEW = false;
	
	public static boolean SCREEN_PORTRATE = false;

	/**
	 * Switches on the fixed value 9, which matches neither case, so this method always returns
	 * SOUND_EFFECT_VIDEO_UNKNOWN (-1).
	 */
	public static int getVideoEffectSupport() {
		int type;
		switch (9) {
			case 60 :
			case 61 : {
				type = SOUND_EFFECT_VIDEO_SRS ;
				break ; 
			}
			default : {
				type = SOUND_EFFECT_VIDEO_UNKNOWN ;
				break ;
			}
		}
		return type ; 
	}
	
	
	public static final boolean mbUsingVendorSolution = true;
	
	public static final boolean mUseNativeCache = true;
	public static final boolean mUseCacheInFullScreen = true;
		
	/**
	 * Evaluated once when the class loads; because getVideoEffectSupport returns -1, this is
	 * false.
	 */
	public static final boolean IS_SOUND_EFFECT_VIDEO_SUPPORT = (getVideoEffectSupport() != SOUND_EFFECT_VIDEO_UNKNOWN);
	
	/**
	 * The array always has seven slots. The last slot holds WMDRM_MIMETYPE only when ENABLE_WMDRM
	 * is true and is null otherwise, so the length never changes.
	 */
	public static final String[] SUPPORT_VIDEO_TYPES = new String[]{
		"video/mp4", "video/3gpp", "video/3gpp2", "video/x-ms-wmv", "video/avi", "video/xvid", ENABLE_WMDRM?WMDRM_MIMETYPE:null
	};

	/**  
	 * Check the free size on SD-card or Phone-Storage, then assign SAVE_CACHE_FILE to enable the thumbnail file cache
	 */
	public static void sdMemoryChecker(){
		// Any exception from the path lookups or StatFs calls lands in the catch below, which
		// turns caching off.
		try{
			StatFs stat = new StatFs(DeviceStorageManager.getExternalStoragePath());
			// Both values are ints; the code compares block counts against a threshold in blocks
			// instead of multiplying them into a byte count.
			int nAvailableBlock = stat.getAvailableBlocks();
			int nBlockSize = stat.getBlockSize();
				
			// The threshold is computed on every call from the current block size. The division
			// is on longs and the result is then widened:
			// 1,048,576 / 4096-byte blocks = 256 blocks. Integer division truncates any remainder.
			// A zero block size gives Integer.MAX_VALUE, which no int block count can exceed,
			// so caching stays off.
			SD_STORE_THUMB_THRES_IN_BLOCKS = (nBlockSize > 0)	? SD_STORE_THUMB_THRES / nBlockSize	: Integer.MAX_VALUE;
			
			// A zero block count or block size on external storage makes the code measure phone
			// storage instead, when the device supports it, replacing both values and the
			// threshold. Without that support, the zero values stay: a zero count cannot exceed
			// the threshold, and a zero size sets the threshold to Integer.MAX_VALUE, so the
			// result is false either way.
			if (nAvailableBlock == 0 || nBlockSize == 0) {
				if (DeviceStorageManager.isSupportPhoneStorage()) {
					Log.d(TAG, "[HTCAlbum][Constants][sdMemoryChecker]: check phone storage ");
					stat = new StatFs(DeviceStorageManager.getPhoneStoragePath());
					nAvailableBlock = stat.getAvailableBlocks();
					nBlockSize = stat.getBlockSize();					
						
					SD_STORE_THUMB_THRES_IN_BLOCKS = (nBlockSize > 0) ? SD_STORE_THUMB_THRES / nBlockSize : Integer.MAX_VALUE;
				}
			}
			// Strict comparison of the int count with the double threshold: with 4096-byte blocks,
			// 257 free blocks turn caching on and 256 do not.
			SAVE_CACHE_FILE = nAvailableBlock > SD_STORE_THUMB_THRES_IN_BLOCKS;
		}catch(Exception e){
			Log.e(TAG, "[HTCAlbum][Constants][sdMemoryChecker]: Exception: ");
			SAVE_CACHE_FILE = false;
		}
	}
	/**
	 * Parses the EXIF DateTime value by fixed character positions, assuming the form yyyy:MM:dd
	 * HH:mm:ss: a four-digit year, then two digits each at offsets 5, 8, 11, 14 and 17. The
	 * separators are skipped, not checked. The fields are read in the device's default time zone,
	 * and the result is epoch milliseconds with a zero millisecond part. A string shorter than 19
	 * characters or a non-numeric field throws, which is caught and gives 0.
	 */
	public static long getExifDateTime(String mediaPath){
		try{
			HashMap<String, String> exifdata = ExifUtil.getExifData(mediaPath) ;
			if(exifdata.containsKey("DateTime")) {
				String strtime = exifdata.get("DateTime");
				// getInstance() starts from the current moment, so every field from milliseconds
				// up is set below.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MILLISECOND, 0);
		        calendar.set(Calendar.YEAR, Integer.parseInt(strtime.substring(0, 4)));
		        // Calendar months are zero-based, so an EXIF month of 01 becomes 0.
		        calendar.set(Calendar.MONTH, Integer.parseInt(strtime.substring(5, 7))-1);
		        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strtime.substring(8, 10)));
		        // HOUR_OF_DAY is the 24-hour field, so EXIF hours 13 to 23 map directly.
		        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strtime.substring(11, 13)));
		        calendar.set(Calendar.MINUTE, Integer.parseInt(strtime.substring(14, 16)));
		        calendar.set(Calendar.SECOND, Integer.parseInt(strtime.substring(17, 19)));
		        return calendar.getTime().getTime();
			}
		}catch(Exception ex){
            Log.w("Album", "error when get date from EXIF data : "+ex);
		}
		// Reached when the tag is absent or when any step above threw.
		return 0;
	}
	
	public static final boolean SHOW_EXIF_INFO = true;

	/** the flag for requiring priority-raise for operators */
	public static final boolean NEED_RAISE_PRIORITY_FOR_OPERATOR = false;
}
