/*
 * Runs an Android bound service that fronts two social network clients, picked by the strings
 * "facebook" and "flickr", and exposes them through an AIDL binder for users, friends, albums,
 * photo lists and downloads. Clients are created lazily and reused, and users, album thumbnail
 * loaders and per-album photo requests are tracked in concurrent maps. The service is itself the
 * clients' PhotoCallback: it re-encodes finished downloads into the client cache, tells the album
 * loader, and forwards the result or error to the one remote listener set by registerCallback.
 * Failures become integer codes through getErrorCode and handleSNException and come back as
 * error-carrying cache objects. The mIsActive flag, set on bind and cleared on unbind, silences
 * callbacks and small-photo downloads while no client is bound.
 */
package com.htc.album.onlineAlbum;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.album.LayoutConstants;
import com.htc.album.onlineItem.AlbumThumbLoader;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;
import com.htc.socialnetwork.Album;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.PhotoCallback;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.User;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class SocialNetworkService extends Service implements PhotoCallback{

	private final static String tag = "SocialNetworkService";
	
	/**
	 * Number of photo rows buffered before each insertPhotoCache call; for example 130 photos are
	 * written as batches of 60, 60 and 10.
	 */
	private static final int BATCH_SIZE = 60;
    
    /**
     * Remote listener that onDownloadFinished and onError forward to; it is replaced by
     * registerCallback and cleared in onDestroy.
     */
    private IDataCenterServiceCallBack mCallBack = null;
    
    /**
     * Created on first use by getClient, reused afterwards, and reset to null in onDestroy.
     */
    SocialNetworkClient mFacebookClient = null;
    SocialNetworkClient mFlickrClient = null; 
    
    /**
     * Keyed by service name joined to uid with no separator, e.g. "flickr" and "123" give
     * "flickr123".
     */
    private Map<String, User> users = new ConcurrentHashMap<String, User>(); //TODO: Temporary solution. Those information should be cached in somewhere else instead of here.
    /**
     * Holds CacheUser wrappers under the same keys as users; getUserById drops an entry here
     * whenever users has none for that key.
     */
    private Map<String, CacheUser> cUsers = new ConcurrentHashMap<String, CacheUser>();
    
    /**
     * One loader per album, keyed by service plus album id; startLoadingAlbum will not create a
     * second loader for a key that is present.
     */
    private ConcurrentHashMap<String, AlbumThumbLoader> mLoaders = new ConcurrentHashMap<String, AlbumThumbLoader>();
    /**
     * Maps an album id to the id of the thread that most recently called getPhotos for it, so
     * older requests for the same album can see they were superseded and stop.
     */
    private ConcurrentHashMap<String, Long> mPhotoListQueue = new ConcurrentHashMap<String, Long>();
    /**
     * Non-fair lock that serialises the delete-and-reinsert of an album's photo rows between
     * concurrent getPhotos calls.
     */
    private ReentrantLock photoCacheLock = new ReentrantLock(false);
    
    /**
     * True between onBind and onUnbind; download callbacks and downloadSmallPhoto do nothing while
     * it is false.
     */
    private boolean mIsActive = false;
    
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag,"[HTCAlbum][SocialNetworkService][onBind]: Begin");
		mIsActive = true;
		return mBinder;
	}

	/**
	 * Returns the lazily built client for "facebook" or "flickr", applying the display size and
	 * cache directory once at creation. Any other name yields null, and so does a creation
	 * failure, which is only passed to getErrorCode.
	 */
	private SocialNetworkClient getClient(String service){
		try{
			if(service.equals("facebook")){
				if(mFacebookClient == null ){
					mFacebookClient = SocialNetworkFactory.getSNClientByName("facebook", this);
					mFacebookClient.setDisplaySize(LayoutConstants.REC_PHOTO_WIDTH, LayoutConstants.REC_PHOTO_HEIGHT);
					OnlineAlbumHelper.setCacheDir(this, mFacebookClient);
				}
				return mFacebookClient;
			}else if(service.equals("flickr")){
				if(mFlickrClient == null ){
					mFlickrClient = SocialNetworkFactory.getSNClientByName("flickr", this);
					mFlickrClient.setDisplaySize(LayoutConstants.REC_PHOTO_WIDTH, LayoutConstants.REC_PHOTO_HEIGHT);
					OnlineAlbumHelper.setCacheDir(this, mFlickrClient);
				}
				return mFlickrClient;
			}
		}catch(Exception e){
			// The mapped code is discarded; only the logging and, for code 2002, the
			// cache-directory refresh take effect.
			this.getErrorCode(e);
		}
		return null;
	}
	
	/**
	 * Only logs and delegates; all real work arrives through the binder.
	 */
	public void onStart(Intent intent, int startId) {
		Log.d(tag,"[HTCAlbum][SocialNetworkService][onStart]: Begin");
		super.onStart(intent, startId);
	}

    /**
     * Called by a client when a download completes. The "key_thumb" flag in data picks the
     * thumbnail or full-size cache directory, and the file there is re-encoded into the client
     * cache if large enough. The matching album loader is then notified and the path is forwarded
     * to the remote listener.
     */
    public void onDownloadFinished(Photo photo, String key,Bundle data) {
    	if(mIsActive == true){
    		
    		String path;
	    	// Bundle.getBoolean returns false for a missing key, so bundles without "key_thumb"
	    	// take the full-size branch.
	    	if (data.getBoolean("key_thumb")) { 
		    	path = OnlineAlbumHelper.getThumbCachePath(this) + key;
		        File file = new File(path);
		        
		        // Only thumbnails larger than 3072 bytes are decoded and re-encoded; smaller files
		        // are left untouched.
		        if(file.exists() && file.length()>3072L){
		        	BitmapFactory.Options opt = new BitmapFactory.Options();
		        	opt.inDither = false;
		        	Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		        	if(null != bmp){
		        		int quality;
		        		// Quality depends on file size: a 5000-byte file is re-encoded at 85, an
		        		// 8000-byte file at 80.
		        		if(file.length() < 6144L){
		        			quality	= 85;
		        		}else{
		        			quality	= 80;
		        		}
		        		// The bitmap is written through the flickr client's cache under the same
		        		// file name.
		        		try {
		        			// TODO: It's risky since we don't know which source is encoded in the file.
							this.getClient("flickr").addSmallPhotoToCache(bmp, quality, file.getName()); 
						} catch (SocialNetworkException e) {
							e.printStackTrace();
						}
		        		// Pixel memory is released even when caching failed, because that
		        		// exception is caught above.
		        		bmp.recycle();
		        	}
		        }
		        
		        // "download_key" carries the mLoaders key (service plus album id); if that loader
		        // was stopped and removed, no one is notified here.
		        String albumKey = data.getString("download_key");
		        AlbumThumbLoader loader = mLoaders.get(albumKey);
		        if(loader != null){
		        	loader.onDownloadReturned(true, data.getInt("itemIndex"), data.getString("photoId"));
		        }
	        	
	        }
	        else {
	        	path = OnlineAlbumHelper.getCachePath(this) + key;
	        	File file = new File(path);
		        // Full-size files are re-encoded only above 102400 bytes, always at quality 90.
		        if(file.exists() && file.length()>102400L){
		        	BitmapFactory.Options opt = new BitmapFactory.Options();
		        	opt.inDither = false;
		        	Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		        	if(null != bmp){
		        		try {

		        			// We don't save files in this directory, so don't care what source is it.
		        			this.getClient("flickr").addPhotoToCache(bmp, 90, file.getName()); //Photo of fullscreen
						} catch (SocialNetworkException e) {
							e.printStackTrace();
						}
		        		bmp.recycle();
		        	}
		        }
	        }
	        
	        
	        try {
	        	new CachePhoto(photo, Integer.MAX_VALUE);
			} catch (Exception e1) {
			}
	        
	        try {
	        	Log.d(tag,"[SocialNetworkService][onDownloadFinished]: " + data.getString("download_key") );
	        	// The path is the computed cache location whether or not re-encoding happened; the
	        	// first argument is always null.
	        	mCallBack.onDCDLfinished(null, path, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Runs handleSNException only for its side effects, such as the cache-directory refresh on
     * 2002, then hands the request bundle back to the remote listener and requests a collection.
     */
    public void onError(Exception e,Bundle data) {
    	if(mIsActive == true){
			try {
				Log.d(tag,"[SocialNetworkService][onError]: ");
				e.printStackTrace();
				
				if(e instanceof SocialNetworkException){
					this.handleSNException((SocialNetworkException)e);
				}
				
				mCallBack.onDCDLError(data);
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			
			System.gc();
    	}
	}
    
    /**
     * Maps any exception to an int code: the default is 1222, a SocialNetworkException goes
     * through handleSNException, and an AuthenticationException gives 890. For example, an SN
     * exception with code 2013 yields 890.
     */
    private int getErrorCode(Exception e){
		int errorCode = 1222;
		if(e instanceof SocialNetworkException){
			errorCode = this.handleSNException((SocialNetworkException)e);
		}else if(e instanceof AuthenticationException){	
			errorCode = 890;
		}
		
		e.printStackTrace();
		return errorCode;
	}
    
    /**
     * True only when an active network exists, is CONNECTED, and is Wi-Fi or mobile; a missing
     * manager or no active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(tag, "couldn't get connectivity manager");
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED &&
                    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Translates client error codes: 2008, 2010 and 2021 become 889 with a network or 888 without;
     * 2006 becomes 889; 2013 becomes 890. Code 2002 re-applies the cache directory to existing
     * clients and keeps 1222, as does any other code. Example: 2010 while offline returns 888.
     */
    private int handleSNException(SocialNetworkException snEx){
    	int rst = 1222;
		switch(snEx.getErrorCode()){
			case 2008:
			case 2010:
			case 2021:
				if(this.isNetworkAvailable()){
					rst = 889;
				}else{
					rst = 888;
				}
				break;
			case 2006:
				rst = 889;
				break;
			case 2013:
				rst = 890;
				break;
			case 2002:
				//Update the cache directory in the SD card.
				if(mFacebookClient != null) OnlineAlbumHelper.setCacheDir(this, mFacebookClient);
				if(mFlickrClient != null) OnlineAlbumHelper.setCacheDir(this, mFlickrClient);
				
				break;
		}
		
		return rst;
    }

    /**
     * Public on the service itself rather than on the binder; returns -1 without starting anything
     * while unbound, otherwise the client's download key.
     */
    public long downloadSmallPhoto(String service, URL url, Bundle data) {
        
    	long downloadKey = -1;
    	
    	if(mIsActive == true){
            Log.d(tag,"[SocialNetworkService][downloadSmallPhoto]: " );
            downloadKey = getClient(service).downloadSmallPhotoByUrl(url, this, data);
    	}
        
        return downloadKey;
    }
    
    /**
     * Unlike downloadSmallPhoto, this runs regardless of mIsActive.
     */
    public void stopDownloadSmallPhoto(String service, long dl_key) {
		Log.d(tag,"[SocialNetworkService][stopDownloadSmallPhoto]: " + dl_key);
        getClient(service).stopDownloadSmallPhoto(dl_key);
    }
    
    /**
     * Fills cv with one album's columns, linked to the user's row id and stamped with the caller's
     * shared time, then inserts it at once. Clearing first keeps values from a reused cv from
     * carrying over.
     */
    private void updateAlbumContentValue(SocialNetworkDataHelper dataHelper, Album album, String userRowId, ContentValues cv, long currentTime) throws SocialNetworkException{
		cv.clear();
		cv.put("uid", userRowId);
		cv.put("album_id", album.getId());
		cv.put("album_name", album.getName());
		cv.put("photo_count", album.getPhotoAmount());
		cv.put("cover_url", album.getCoverUrl());
		cv.put("update_time", album.getUpdateTime());
		cv.put("visible", album.getVisibleType());
		cv.put("last_check_time", currentTime);
		
		dataHelper.insertAlbum(cv);
    }
    
    /**
     * Only fills cv; the caller batches the rows and inserts them. The three URL columns are
     * omitted when null, and the clear ensures a reused cv does not keep the previous photo's URL.
     */
    private void updatePhotoContentValue(SocialNetworkDataHelper dataHelper, Photo photo, String albumId, ContentValues cv) throws SocialNetworkException{
		cv.clear();
		cv.put("photo_id", photo.getPid());
		cv.put("sid", dataHelper.getServiceId());
		cv.put("album_id", albumId);
		
		URL tmpURL = photo.getUrl();
		if(tmpURL != null){
			cv.put("url", tmpURL.toString());
		}
		
		tmpURL = photo.getThumbUrl();
		if(tmpURL != null){
			cv.put("thumb_url", tmpURL.toString());
		}
		
		tmpURL = photo.getLink();
		if(tmpURL != null){
			cv.put("link", tmpURL.toString());
		}
		
		cv.put("create_time", photo.getTime());
		cv.put("modified_time", photo.getLastUpdateTime());
    }
    
    /**
     * Drops caches, the listener and both clients; a later getClient call would build fresh
     * clients.
     */
    public void onDestroy (){
    	Log.d(tag,"[HTCAlbum][SocialNetworkService][onDestroy]: Begin");
    	
    	cUsers.clear();
    	mCallBack = null;
    	mFacebookClient = null;
    	mFlickrClient = null;
    	mLoaders.clear();
    	users.clear();
    	super.onDestroy();
    	Log.d(tag,"[HTCAlbum][SocialNetworkService][onDestroy]: End");
    }
    
	/**
	 * Clears mIsActive so later callbacks are ignored and stops every loader but leaves it in
	 * mLoaders. Until stopLoadingAlbum removes it, startLoadingAlbum returns false for that key.
	 * Returning true asks Android to call onRebind on later binds.
	 */
	public boolean onUnbind(Intent intent) {
		Log.d(tag,"[HTCAlbum][SocialNetworkService][onUnbind]: Begin");
		mIsActive = false;
		stopAllLoaders();
		Log.d(tag,"[HTCAlbum][SocialNetworkService][onUnbind]: End");
		return true;
	}
	
	private void stopAllLoaders(){
		Collection<AlbumThumbLoader> values = mLoaders.values();
		for(AlbumThumbLoader loader : values){
			loader.stopLoading();
		}
	}
	
	/**
	 * Deletes the old photo records of the album in the table.
	 * @param service
	 * @param albumId
	 * @param dataHelper
	 * @throws SocialNetworkException
	 */
	private void clearOldAlbumRecords( String service, String albumId, SocialNetworkDataHelper dataHelper) throws SocialNetworkException{
		// Deletes by album id and this client's service id.
		dataHelper.deletePhotoCaches(albumId, dataHelper.getServiceId());
	}
		
    /**
     * Works only while curThread is still the latest requester for the album. It appends
     * CachePhoto entries with ascending indices and writes rows in batches of BATCH_SIZE. The ==
     * tests compare Long references; they match for the owner because curThread is the same object
     * getPhotos stored. On a break, batches already flushed stay in the database, the partial
     * batch is dropped, and cPhotos keeps what was added so far.
     */
    private void convertCPhotoToCachePhotoAndInsert( ArrayList<CachePhoto> cPhotos , List<Photo> photos, String aid ,String albumId, Long curThread, SocialNetworkDataHelper dataHelper ) throws SocialNetworkException {
    	// The first one is the latest request, we need to return the data and update cache. 
		if(mPhotoListQueue.get(albumId) == curThread){
			int cnt = photos.size();
			ArrayList<ContentValues> cvs = new ArrayList<ContentValues>(BATCH_SIZE);	
			
			boolean notInterrupted = true;			
			int updateInd = 0;
			
			for (int i = 0; i < cnt; i++) {
				Long lastedRequester = mPhotoListQueue.get(albumId);
				// There's new request. We need to stop doing this to cache and to database.
				if(lastedRequester != curThread){
					notInterrupted = false;
					Log.d(tag,"[SocialNetworkService][convertCPhotoToCachePhotoAndInsert]: "+curThread+" is replaced by "+ lastedRequester);
					break;
				}
				
				//create a list of cPhotos, in the ascending order.
				cPhotos.add(new CachePhoto(photos.get(i), i));

				//Database pre-process
				ContentValues cv = null;
				// cvs grows to at most BATCH_SIZE entries; after each flush updateInd restarts at
				// 0 and the same ContentValues objects are refilled.
				if(updateInd == cvs.size() ){
					cv = new ContentValues();
					cvs.add(cv);
				}else if(updateInd > cvs.size() ){
					// For DEBUG only
					Log.e(tag, "[SocialNetworkService][convertCPhotoToCachePhotoAndInsert]: "+updateInd+" cvs.size = "+cvs.size());
				}else{
					// Reuse the cv in the ArrayList
					cv = cvs.get(updateInd);
				}
				
				updatePhotoContentValue(dataHelper, photos.get(i), aid, cv);
				updateInd++;
				
				// Reach the batch size. Post to database.
				if(updateInd == BATCH_SIZE){
					// At this point cvs holds exactly BATCH_SIZE filled rows.
					dataHelper.insertPhotoCache(cvs.toArray(new ContentValues[0]));
					updateInd = 0;
				}
			} // end of loop
							
			//post the values to DB
			if(notInterrupted && updateInd !=0 ){ 
				// Only the first updateInd entries are new; later ones still hold the previous,
				// already inserted batch. With 130 photos updateInd is 10 here, covering photos
				// 120 to 129.
				dataHelper.insertPhotoCache(cvs.subList(0, updateInd).toArray(new ContentValues[0]));	
			}			
		}

		// Two-argument remove deletes the entry only if it still maps to this thread, so a newer
		// requester's mark survives.
		mPhotoListQueue.remove(albumId, curThread); //remove itself
    }
    
    /**
     * Always builds the returned CacheAlbum list with position indices, but writes rows only when
     * userRowId is known; every row shares one currentTime as last_check_time.
     */
    private void convertAlbumToCacheAlbumAndInsert( List<Album> albums, ArrayList<CacheAlbum> cAlbums , String userRowId,  SocialNetworkDataHelper dataHelper) throws SocialNetworkException{
		// Change the return list AND update the database!
		long currentTime = System.currentTimeMillis();
		int cnt = albums.size();
		ContentValues cv = new ContentValues();

		//TODO: refector this. Batch insert is better!
		for (int i = 0; i < cnt; i++) {
			//Construct the return list
			cAlbums.add( new CacheAlbum( albums.get(i), i) );
			if(userRowId != null ){
				cv.clear();
				this.updateAlbumContentValue(dataHelper, albums.get(i), userRowId, cv, currentTime);
			}

		}
    }
    
    /**
     * AIDL stub returned from onBind; its methods can be invoked concurrently on binder threads.
     */
    private final IDataCenterService.Stub mBinder = new IDataCenterService.Stub() {
    	
        public long downloadPhotobyId(String service, String pid, boolean large,
               IDataCenterServiceCallBack dcb, Bundle data)
               throws RemoteException {
        	Log.d(tag,"[SocialNetworkService][downloadPhotobyId]" + pid );
            // The dcb argument is not used; completion reaches the registered listener through
            // onDownloadFinished or onError.
            return getClient(service).downloadPhotoById(pid, large, SocialNetworkService.this, data);
        }

        // Returns -1 for a malformed URL; otherwise it stores the derived file name in data under
        // "filename" before starting the download.
        public long downloadPhotobyUrl (String service, String urlString, IDataCenterServiceCallBack dcb, Bundle data) throws RemoteException {
        	URL temp = null;
			try {
				temp = new URL(urlString);
				String filename = OnlineAlbumHelper.getImageFileName(SocialNetworkService.this, service, urlString);
				data.putString("filename", filename);
				Log.d(tag,"[SocialNetworkService][downloadPhotobyUrl]: " + filename );
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return -1;
			}
        	return getClient(service).downloadPhotoByUrl(temp, SocialNetworkService.this, data);
        }
        
        // Removes only the User; the matching CacheUser is dropped lazily on the next getUserById.
        public void removeUser(String service,String uid) throws RemoteException {
        	String key = service+uid;
        	users.remove(key);
        }
        
        // Serves the cached CacheUser when both maps hold the key, otherwise fetches the user from
        // the client and caches both.
        public CacheUser getUserById(String service,String uid) throws RemoteException {
        	String key = service+uid;
        	User tmp = users.get(key);
        	if(tmp == null){
        		cUsers.remove(key);
        	}
        	CacheUser c = cUsers.get(key);
        	if(c == null){
        		try {
        			tmp = getClient(service).getUserById(uid);
    				users.put(key, tmp);
    				c = new CacheUser(tmp, Integer.MAX_VALUE);
    				cUsers.put(key, c );
    			} catch (Exception e) {
    				// The error wrapper is not cached, so the next call fetches again.
    				c = new CacheUser( getErrorCode(e) );
    			}
        	}
        	return c;
		}

        // Reloads the user when it is not cached, clearing the stale CacheUser too; a null user
        // yields an empty list. Friends are wrapped with their list position, and any failure
        // leaves a single error entry.
        public List<CacheUser> getFriends(String service, String uid) throws RemoteException{
        	ArrayList<CacheUser> cFriends = new ArrayList<CacheUser>();
        	try {
        		String key = service+uid;
            	User u = users.get(key);
            	
            	//Reload the user if it isn't cached.
            	if(u == null){
            		users.remove(key);
            		cUsers.remove(key);
            		u = getClient(service).getUserById(uid);
            		if(u==null){
            			return cFriends;
            		}
            		users.put(key, u);
            	}
            	
            	//Construct the friend list.
            	List<User> list = u.getFriends();
            	if(list!=null){
            		int cnt = list.size();
	    			for(int i=0;i<cnt;i++) {
	    				cFriends.add(new CacheUser(list.get(i), i ));
	    			}
            	}
    		} catch (Exception e) {
    			cFriends.clear();
    			cFriends.add(new CacheUser( getErrorCode(e) ));
    		}
         	return cFriends;
       }
        
       // Not cached or stored; a null result from the client gives an empty list.
       public List<CachePhoto> getRecentPhotos(String service, String uid,int limit) throws RemoteException { 
    	   ArrayList<CachePhoto> cPhotos = new ArrayList<CachePhoto>(); 
    	   try {
    		   List<Photo> photos = getClient(service).getRecentPhotos(uid,limit);
    		   if (photos != null ){
    			   int cnt = photos.size();
    			   for(int i=0;i<cnt;i++) {
    				   cPhotos.add(new CachePhoto(photos.get(i), i));
    			   }
    		   }
    		} catch (Exception e) {
    			cPhotos.clear();
    			cPhotos.add(new CachePhoto( getErrorCode(e) ));
    		}
        	return cPhotos; 
        }
        
       // Resolves the user's row id: the active user's own "_id", or the row for uid under the
       // active user's row. Old albums are deleted only when a row id is found. A null album list
       // leaves the database unchanged and returns an empty list.
       public List<CacheAlbum> getAlbums(String service, String uid) throws RemoteException {
    	   ArrayList<CacheAlbum> cAlbums = new ArrayList<CacheAlbum>();
    	   try {
    		   
	    		Log.d(tag,"[HTCAlbum][SocialNetworkService][getAlbums]: " + uid);
	    		List<Album> albums = getClient(service).getAlbums(uid);
	    		if(albums == null){
	    			Log.e(tag,"[HTCAlbum][SocialNetworkService][getAlbums]: getAlbums returned null!");
	    		}else{
	    			SocialNetworkDataHelper dataHelper = getClient(service).getDataHelper();
	        	
		        	//Update the album table. 
		        	String userRowId = null;
		        	
		        	if(uid.equals(dataHelper.getActiveUserId())){
		        		userRowId = (String) dataHelper.getActiveUserData().get("_id");
		        	}else{
		        		String currentUserId = (String) dataHelper.getActiveUserData().get("_id");
		        		userRowId = dataHelper.getUserRowId(uid, currentUserId);
		        	}
		        	
		        	// Delete all the rows. Insert one by one. 		        	
		        	if(userRowId != null){
		        		dataHelper.deleteAlbums(userRowId);
		        	}
		        	convertAlbumToCacheAlbumAndInsert( albums, cAlbums, userRowId, dataHelper);
	    		}
	    		
    		} catch (Exception e) {
    			cAlbums.clear();
    			cAlbums.add(new CacheAlbum( getErrorCode(e)) );
    		}
            return cAlbums;
	    }
        
       public List<CachePhoto> getPhotos(String service, String aid) { 
            String albumId = aid;
            
            // Set the albumId and threadId in the cache, so we can make sure if the newest requester is finished.
            Long curThread = Thread.currentThread().getId();
            mPhotoListQueue.put(albumId, curThread);
            
            //Photos is the return of this func. Flushed every time. 
            ArrayList<CachePhoto> cPhotos = new ArrayList<CachePhoto>();
            SocialNetworkClient client = getClient(service);
            SocialNetworkDataHelper dataHelper = client.getDataHelper();
            try {
				List<Photo> photos = getClient(service).getPhotos(aid);
				try{
					photoCacheLock.lock();
					// Rechecked under the lock because a newer request may have arrived during the
					// fetch; a superseded request returns an empty list and touches no rows.
					if(mPhotoListQueue.get(albumId) == curThread){
						clearOldAlbumRecords(service, albumId, dataHelper);
						
						if(photos == null){
							// The old rows are already deleted, so a null result empties that
							// album's cache.
							return cPhotos;
						}
		                
		                convertCPhotoToCachePhotoAndInsert( cPhotos, photos, aid, albumId, curThread, dataHelper);
					}
				}
				finally{
					photoCacheLock.unlock();
				}
            } catch (Exception e) {
    			cPhotos.clear();
    			cPhotos.add(new CachePhoto( getErrorCode(e) ));
    		}
            
         	return cPhotos;
        }
       
        // Keeps a single listener; a new registration replaces the previous one.
        public void registerCallback(IDataCenterServiceCallBack cb) throws RemoteException {
        	mCallBack = cb;
        }

        public void stopDownload(String service, long key) throws RemoteException {
        	Log.w(tag, "[SocialNetworkService][stopDownload]: ");
        	getClient(service).stopDownloadPhoto(key);
        }
        
        
        // True only when a new loader was created and started; any existing entry, even one
        // stopped by onUnbind, yields false.
        public boolean startLoadingAlbum(String service, String albumId, List<CachePhoto> photos) throws RemoteException{
        	Log.d(tag, "[SocialNetworkService][startLoadingAlbum]: ");
        	boolean isLoading  = false;
        	String key = service + albumId;
        	AlbumThumbLoader loader = mLoaders.get(key);
            if(loader == null){
            	loader = new AlbumThumbLoader(service, SocialNetworkService.this, albumId, photos);
            	mLoaders.put(key, loader);
            	loader.startLoading();
            	isLoading = true;
            }
            return isLoading;
        }
        
        // Stops and removes the loader so a later startLoadingAlbum creates a fresh one.
        public boolean stopLoadingAlbum(String service, String albumId) throws RemoteException{
        	Log.d(tag, "[SocialNetworkService][stopLoadingAlbum]: ");
        	boolean isStopped = false;
        	AlbumThumbLoader loader = mLoaders.get(service + albumId);
            if(loader != null){
            	Log.d(tag, "[SocialNetworkService][stopLoadingAlbum]: stop loading");
            	loader.stopLoading();
            	mLoaders.remove(service + albumId);
            	isStopped = true;
            }
            return isStopped;
        }
        
        // Stops the client's thumbnail or full-size downloads; the result is false in every case.
        public boolean stopAllDownloads(String service, boolean isThumb) throws RemoteException{
        	getClient(service).stopDownloadAll(isThumb);
        	return false;
        }
        
        // Errors are mapped only for side effects such as the 2002 cache-directory refresh and are
        // not reported to the caller.
        public void addPhotoToCahe(String service, Bitmap bmp, int quality, String fileName) throws RemoteException{
        	try {
				getClient(service).addPhotoToCache(bmp, quality, fileName);
			} catch (SocialNetworkException e) {
				e.printStackTrace();
				SocialNetworkService.this.handleSNException(e);
			}
        }
    };
}
