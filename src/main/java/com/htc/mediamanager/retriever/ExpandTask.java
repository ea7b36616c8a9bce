/*
 * Runs in the background to turn one Collection into its MediaObjects and stream them to a client
 * listener obtained through IExpandCollectionCallback. doInBackground reports states 2001 and
 * 2002, then fetches items through TagRetriever for source type 2, CloudTagRetriever for type 5,
 * or a MediaLoader built by getMediaLoader for any other type. Items go out through batchSend,
 * which splits a binder call into smaller windows when the transaction is too large. While
 * reading, loadMediaObject can send partial batches and refresh the collection's cover and counts.
 * A finished run sets state 2003 and calls onExpandComplete; a load or send result of 2 sets 2004,
 * and a result of 1 means cancelled and ends without an error state.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.IonExpandResultListener;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.album.AlbumUtils;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.tag.TagCollection;
import com.htc.mediamanager.retriever.tag.TagRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No parameters, progress or result go through AsyncTask itself; all output reaches the owner and
 * client through callbacks.
 */
public class ExpandTask extends AsyncTask<Void, Void, Void> {

	private final static String TAG = ExpandTask.class.getSimpleName();
	/**
	 * Each log helper prefixes the task id, so messages from different tasks can be told apart.
	 */
	private void LOG_V(String msg) { LOG.V(TAG, "[" + mTaskId + "] " + msg); }
	private void LOG_D(String msg) { LOG.D(TAG, "[" + mTaskId + "] " + msg); }
	private void LOG_I(String msg) { LOG.I(TAG, "[" + mTaskId + "] " + msg); }
	private void LOG_W(String msg) { LOG.W(TAG, "[" + mTaskId + "] " + msg); }
	private Context mContext;
	private int mTaskId;
	private String mIdentify;
	private Collection mCollection;
	private int mMediaType;
	private Bundle mExtras;
	private IExpandCollectionCallback mCallback;
	/**
	 * Last state passed to changeExpandState; it starts at 2000 before the task runs.
	 */
	private int mExpandState = 2000;
	/**
	 * True only for source type 1 whose extras set KEY_INTEGER_EXPAND_SORTORDER to 1; loading then
	 * holds back every batch until all items are read and sorted by shoebox rank.
	 */
	private boolean mbSortByShoebox;
	/**
	 * Cleared after the first non-empty batchSend that finds a listener, whether or not that send
	 * succeeded.
	 */
	private boolean mFirstTimeCallback = true;		//the first batch is sent with result flag 0
	/**
	 * Either incremented per loaded item or set to the tag list size; used for logging.
	 */
	private int mTotalExpandCount = 0;
	long time = 0L;
	/**
	 * The owner of the task; it is asked for the client listener again at each send and collection
	 * update instead of once.
	 */
	public interface IExpandCollectionCallback {
		public void onExpandStateChange(final String camera_identify, final int task_id, final int expand_state, final Bundle extra);
		public void onExpandComplete(final String camera_identify, final int task_id);
		public IonExpandResultListener getExpandResultListener(final String camera_identify);
	}

	/**
	 * Constructor
	 * @param context particular the context in Service
	 * @param taskId task id
	 * @param identify caller's idendify
	 * @param collection target collection need be expand
	 * @param mediaType MediaObject.MediaType: expand MediaObjects, 0 means all
	 * @param extras
	 * 			KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE
	 * 			KEY_INTEGER_EXPAND_SORTORDER, return data by shoebox
	 * 			KEY_INTEGER_PARTIAL_LOAD_SIZE
	 * 			KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE
	 * 			key_integer_service_type
	 * 			key_boolean_request_total_count
	 * @param callback for callback
	 */
	public ExpandTask(final Context context, final int taskId, final String identify, 
			final Collection collection, final int mediaType, 
			final Bundle extras, final IExpandCollectionCallback callback) {
		//sanity check
		if (context == null) {
			// Identify and extras may be null; every extras read below falls back to a default
			// when extras is null.
			throw new IllegalArgumentException("context should not be null, identify = " + identify);
		}
		if (collection == null) {
			throw new IllegalArgumentException("collection should not be null, identify = " + identify);
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback should not be null, identify = " + identify);
		}
		mContext = context;
		mTaskId = taskId;
		mIdentify = identify;
		mCollection = collection;
		mMediaType = mediaType;
		mExtras = extras;
		mCallback = callback;
		// For example, source type 1 with sort order 1 gives true, while the same sort order on
		// source type 0 gives false.
		mbSortByShoebox = 
				mCollection.getSourceType() == 1 && 
				mExtras != null &&
				mExtras.getInt("KEY_INTEGER_EXPAND_SORTORDER", 0) == 1;
		LOG_D("[ExpandCollectionTask]: mIdentify = " + mIdentify);
		if (mCollection != null) {
			LOG_D("[ExpandCollectionTask]: Collection info:  type = " + mCollection.getCollectionType() + ", id = " + mCollection.getId());
		} else {
			LOG_W("[ExpandCollectionTask]: input collection is null");
		}
	}

	public int getTaskId() {
		return mTaskId;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		LOG_I("[onCancelled])");
	}
	
	private boolean checkCancel() {
		boolean bRet = isCancelled();
		LOG_D("[checkCancel], return " + bRet);
		return bRet;
	}
	
	/**
	 * Once the task is cancelled, no further state reaches the callback and mExpandState keeps its
	 * last value.
	 */
	private void changeExpandState(final int expandState) {
		if (checkCancel()) {
			return;
		}
		mExpandState = expandState;
		mCallback.onExpandStateChange(mIdentify, mTaskId, expandState, null);
	}
	
	/**
	 * 
	 * @param moList media objects to send out
	 * @param needSort sort by time descending before sending
	 * @return 0: send and callback success, 1: cancelled, 2: error
	 */
	private int batchSend(final ArrayList<MediaObject> moList, final boolean needSort) {
		int nRetCode = 0;
		LOG_V("[batchSend]: identify = " + mIdentify);
		LOG_V("[batchSend]: Media List size = " + (moList != null ? moList.size() : ("null")));
		long timeStart = SystemClock.elapsedRealtime();
		// Empty or null input counts as success and leaves mFirstTimeCallback set, so the next
		// non-empty batch still goes out with flag 0.
		if (moList == null || moList.size() <= 0) {
			LOG_D("[batchSend] moList.size = " + (moList != null ? moList.size() : ("null")));
			nRetCode = 0;
		} else {
			if (checkCancel()) {
				return 1;
			}
			if (needSort) {
				// Sorts the caller's list in place.
				Collections.sort(moList, MediaObject.COMPARATOR_BY_TIME_DESC);
			}
			final int size = moList.size();
			IonExpandResultListener listener = mCallback.getExpandResultListener(mIdentify);
			// Without a listener nothing is sent and the batch fails with code 2.
			if (listener == null) {
				LOG_W("[batchSend] IonExpandResultListener is null");
				nRetCode = 2;
			} else {
				// nStart..nEnd is the inclusive window of the next call, first the whole list;
				// nRows stays zero until a call fails, after which each window holds nRows + 1
				// items.
				int nStart = 0;
				int nEnd = size - 1;
				int nRows = 0;
				boolean bSendCompleted = false;
				while (!bSendCompleted) {
					try	{
						// subList is only a view backed by moList, so the window is copied into
						// its own ArrayList.
						List<MediaObject> lSend = moList.subList(nStart, nEnd + 1);
						final ArrayList<MediaObject> alSend = new ArrayList<MediaObject>();
						alSend.addAll(lSend);
						Bundle bundle = new Bundle();
						bundle.putInt("key_int_row_size", nEnd - nStart + 1);
						bundle.putInt("key_int_row_start", nStart);
						bundle.putInt("key_int_row_end", nEnd);
						bundle.putInt("key_int_row_total_size", size);
						if (checkCancel()) {
							return 1;
						}
						long timeClientCost = System.currentTimeMillis();
						// Flag 0 goes only with the first window of the first batch of the task;
						// every later window or batch gets 1.
						listener.onExpandResult(mTaskId, alSend, (!mFirstTimeCallback || nStart != 0) ? 1 : 0, bundle);
						LOG_D("[batchSend]  start " + nStart + " end " + nEnd + " rows " + nRows + " total " + size);
						LOG_D("[batchSend]  callback to client cost: " + (System.currentTimeMillis() - timeClientCost));
						if (nEnd == size - 1) {
							bSendCompleted = true;
							nRetCode = 0;
						} else {
							// Example: size 10 and nRows 5, after sending 0..5 the next window is
							// 6..11, clamped to 6..9.
							nStart = nEnd + 1;
							nEnd = nStart + nRows;
							if (nEnd >= size) {
								nEnd = size - 1;
							}
						}
					} catch (TransactionTooLargeException ttle) {
						LOG_W("[batchSend] exception in due to data too large,  start " + nStart + " end " + nEnd + " rows " + nRows);
						// The first failure sets nRows to half the list, later failures halve it
						// again, and the same start is retried; for size 10 the windows shrink to
						// 6, then 3, then 2 items, and nRows never grows back after a success.
						if (nRows == 0) {
							nRows = size / 2;
						} else {
							nRows = nRows / 2;
						}
						// Zero means a two-item window failed, or the list had a single item, so
						// the batch is given up with code 2.
						if (nRows == 0) {
							nRetCode = 2;
							LOG_W("[batchSend] no row can be send out");
							break;
						} else {
							nEnd = nStart + nRows;
							if (nEnd >= size) {
								nEnd = size - 1;
							}
						}
					} catch (Exception e) {
						LOG_W("[batchSend] exception = " + e.getMessage());
						e.printStackTrace();
						nRetCode = 2;
						break;
					}
				}
				LOG_D("[batchSend] return:" + nRetCode + "Time cost: " + (SystemClock.elapsedRealtime() - timeStart));
				if (mFirstTimeCallback) {
					mFirstTimeCallback = false;
				}
			}
		}
		return nRetCode;
	}

	/**
	 * False only for an album source (type 0) whose collection type AlbumUtils reports as online.
	 */
	private boolean isCollectionSupportLocalContent()  {
		return !(mCollection.getSourceType() == 0
				 && AlbumUtils.isOnlineAlbum(mCollection.getCollectionType()));
	}

	/**
	 * True for every non-album source, and for albums only when AlbumUtils says the collection
	 * type supports online content.
	 */
	private boolean isCollectionSupportOnlineContent() {
		int sourceType = mCollection.getSourceType();
		String collectionType = mCollection.getCollectionType();
		return 
				(sourceType != 0
				|| AlbumUtils.supportOnlineContent(collectionType));
	}
	
	/**
	 * Pushes the collection's current cover, time and counts to the client; returns false when
	 * there is no listener, the task is cancelled, or the call throws RemoteException.
	 */
	private boolean callbackCollection() {
		boolean bRet = false;
		IonExpandResultListener listener = mCallback.getExpandResultListener(mIdentify);
		if (listener != null && !checkCancel()) {
			try {
				listener.onCollectionUpdated(mTaskId, mCollection, null);
				bRet = true;
			} catch (RemoteException e) {
				LOG_W("[callbackCollection] Exception = " + e.getMessage());
				e.printStackTrace();
			}			
		} else {
			LOG_W("[callbackCollection] can't get IonExpandResultListener.");
		}	
		return bRet;
	}
	
	protected Void doInBackground(Void... params) {
		// Both states are reported back to back before any work starts.
		changeExpandState(2001);
		changeExpandState(2002);
		int sourceType = mCollection.getSourceType();
		// Defaults to 1, which getMediaLoader treats as local media only.
		int serviceType = mExtras != null ? mExtras.getInt("key_integer_service_type", 1) : 1;
		LOG_D("[doInBackground]  sourceType " + CollectionUtils.getSourceTypePrintString(sourceType));
		LOG_D("[doInBackground]  mediaType " + CollectionUtils.getMediatypePrintString(mMediaType));
		LOG_D("[doInBackground]  serviceType " + CollectionUtils.getServiceTypePrintString(serviceType));
		ArrayList<MediaObject> moList = new ArrayList<MediaObject>();
		//expand TAG type
		if (sourceType == 2) {
			moList = TagRetriever.expand(mContext, mCollection, mMediaType, mExtras);
			if (moList == null || moList.isEmpty() || isCancelled()) {
				moList = new ArrayList<MediaObject>();
			} else {
				mTotalExpandCount = moList.size();
				callbackCollection();
			}
		} else if (sourceType == 5) {
			moList = CloudTagRetriever.expand(mContext, mCollection, mMediaType, mExtras, true);
			LOG_D("[doInBackground], expand [cloud TAG] list size = " + (moList != null ? moList.size() : ("0")));
			// The first returned item supplies the collection's cover, cover media and time.
			if (moList != null && moList.size() > 0 && !isCancelled()) {
				MediaObject fisrtMo = moList.get(0);
				mCollection.setCover(new CoverImage(fisrtMo));
				mCollection.setCoverMedia(new MediaObject(fisrtMo));
				mCollection.setTime(fisrtMo.getDateTime());
				callbackCollection();
			}
		} else {
			// Counting is on unless key_boolean_request_total_count is false, in which case no
			// per-type counts are updated.
			boolean careAboutAllDownload = mExtras != null ? mExtras.getBoolean("key_boolean_request_total_count", true) : true;
			//count
			CollectionMediaCountHelper countHelper = null;
			if (careAboutAllDownload) {
				countHelper = new CollectionMediaCountHelper();
			}
			int result = loadMediaObject(sourceType, serviceType, moList, countHelper);
			// Batches already sent during loading stay sent; only a result of 2 reports 2004.
			if (result != 0) {
				if (result == 2) {
					changeExpandState(2004);
				}
				return null;
			}
			
			// Exact tallies replace the running estimates only when counting was not switched off
			// and the task is still live.
			if (countHelper != null && countHelper.isAvaliable && !checkCancel()) {
				countHelper.updateCollection_final(mCollection);
				callbackCollection();	
			}			
		}
		// Sends what is left: the tag or cloud tag list, the tail loadMediaObject held back, or
		// the whole shoebox-sorted list; needSort is false so that order is kept.
		if (moList != null && moList.size() > 0) {
			int sendResult = batchSend(moList, false);		//didn't need sort again
			//sanity check
			if (sendResult != 0) {
				if (sendResult == 2) {
					changeExpandState(2004);
				}
				return null;	
			}
		}
		LOG_D("[doInBackground], mCollection.getTotalCount() = " + mCollection.getTotalCount());
		LOG_D("[doInBackground], expand total count = " + mTotalExpandCount);
		changeExpandState(2003);
		mCallback.onExpandComplete(mIdentify, mTaskId);
		return null;
	}
	
	/**
	 * Reads every item from the loader, sending a batch after the first FIRST_CALLBACK_LIMIT items
	 * and after each CALLBACK_LIMIT items after that; any unsent tail goes into out_mo_list.
	 * Returns 0, 1 for cancel or batchSend's 2.
	 */
	private int loadMediaObject(int sourceType, int serviceType, ArrayList<MediaObject> out_mo_list, CollectionMediaCountHelper countHelper) {
		MediaLoader mediaLoader = null;
		try {
			mediaLoader = getMediaLoader(sourceType, serviceType);
			if (checkCancel()) {
				return 1;
			}
			// Example: first size 100 and later size 500 send batches when 100, 600, 1100 items
			// have been read.
			final int CALLBACK_LIMIT = mExtras != null ? mExtras.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500) : 500;
			final int FIRST_CALLBACK_LIMIT = mExtras != null ? mExtras.getInt("KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE", 500) : 500;
			ArrayList<MediaObject> moList = new ArrayList<MediaObject>();
			int limit = FIRST_CALLBACK_LIMIT;
			int callbackCount = 0;
			boolean firstMediaObject = true;
			if (mediaLoader != null) {
				if (countHelper != null) {
					int totalCountCurrent = mCollection.getTotalCount();
					int cursorLocalCount = mediaLoader.getLocalTotalMediaCount();
					int cursorCloudCount = mediaLoader.getCloudTotalMediaCount();
					// When the stored total already equals the loader's local plus cloud totals,
					// counting is switched off for this run and the stored per-type counts stay as
					// they are.
					if (totalCountCurrent == cursorLocalCount + cursorCloudCount) {
						LOG_I("[loadMediaObject], count of collection is same as cursor. so sking doing count");
						countHelper.isAvaliable = false;
					} else {
						countHelper.clear();
						// The temp fields start at the loader's totals and act as running
						// estimates that addMedia lowers per item of another type.
						countHelper.mTempLocal = mediaLoader.getLocalTotalMediaCount();
						countHelper.mTempCloud = mediaLoader.getCloudTotalMediaCount();
					}
				}
				MediaObject mo = null;
				while ((mo = mediaLoader.next()) != null) {					
					moList.add(new MediaObject(mo));
					mTotalExpandCount++;
					callbackCount++;
					//count
					if (countHelper != null && countHelper.isAvaliable) {
						countHelper.addMedia(mo.getMediaType());
					}
					// The first item sets cover and time and is pushed at once, before the first
					// batch is full.
					if (firstMediaObject) {
						MediaObject fisrtMo = moList.get(0);
						mCollection.setCover(new CoverImage(fisrtMo));
			 			mCollection.setCoverMedia(new MediaObject(fisrtMo));
			 			mCollection.setTime(fisrtMo.getDateTime());
			 			if (countHelper != null && countHelper.isAvaliable) {
			 				countHelper.updateCollection_temp(mCollection);
			 			}
						callbackCollection();
						firstMediaObject = false;
					}
					// With shoebox sorting nothing is sent or reset here, so callbackCount keeps
					// rising and this branch runs only once, at the first limit.
					if (callbackCount == limit) {
						if (countHelper != null && countHelper.isAvaliable) {
			 				countHelper.updateCollection_temp(mCollection);
							callbackCollection();
			 			}
						if (!mbSortByShoebox) {
							int sendResult = batchSend(moList, false);		//didn't need sort again
							if (sendResult != 0) {
								return sendResult;
							}
							//clear list
							moList.clear();
							callbackCount = 0;
							limit = CALLBACK_LIMIT;
						}
					}
				} //end of while
				if (moList != null && moList.size() > 0) {
					if (mbSortByShoebox) {
						Collections.sort(moList, TimelineCollection.COMPARATOR_BY_SHOEBOX_RANK_DESC);
					}
					out_mo_list.addAll(moList);
				}
			} //end of mediaLoader != null
		} finally {
			// The loader is closed on every exit, including cancel, send errors and exceptions.
			if (mediaLoader != null) {
				mediaLoader.close();
			}
		}
		
		return 0;
	}
	
	private MediaLoader getMediaLoader(int sourceType, int serviceType) {
		boolean supportLocal = isCollectionSupportLocalContent();
		boolean supportOnline = isCollectionSupportOnlineContent();
		LOG_D("[getMediaLoader]  supportLocal = " + supportLocal + ", supportOnline = " + supportOnline);
		// Example: service type 0 or 1 asks for local only, 2 for online only, and 3 for both,
		// each still gated by what the collection supports.
		boolean loadLocal = supportLocal && (serviceType == 0 || (serviceType & 1) != 0);
		boolean loadOnline = supportOnline && (serviceType & 0x1e) != 0;
		LOG_D("[getMediaLoader]  loadLocal = " + loadLocal + ", loadOnline = " + loadOnline);
		boolean careAboutAllDownload = true;
		// Only the five named album types set careAboutAllDownload to false; other sources keep
		// true.
		if (sourceType == 0) {
			String collectionType = mCollection.getCollectionType();
			careAboutAllDownload = !("collection_camera_shots".equals(collectionType)
					|| "collection_regular_bucket".equals(collectionType)
					|| "collection_album_music".equals(collectionType)
					|| "collection_album_screenshot".equals(collectionType)
					|| "collection_album_video_highlight".equals(collectionType));
		}
		// -1 with shoebox sorting, otherwise 0.
		int sortOrder = mbSortByShoebox ? -1 : 0;
		final MediaLoader mediaLoader = new MediaLoader(mContext, sortOrder, careAboutAllDownload);
		if (loadLocal) {
			Bundle bundle = null;
			if (sourceType == 0) {
				bundle = AlbumCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
			} else if (sourceType == 1) {
				bundle = TimelineCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
			} else if (sourceType == 2) {
				bundle = TagCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
			} else if (sourceType == 4) {
				bundle = VirtualAlbumCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
			} else if (sourceType == 3) {
				bundle = LocationCollectionRetriever.getWhereParams(mContext, mCollection, mMediaType, mExtras);
			}
			// Local loading is skipped without a bundle or when both uri and where are missing;
			// either one alone is enough.
			if (bundle != null) {
				Uri uri = bundle.getParcelable("key_files_uri");
				String where = bundle.getString("key_files_where");
				String[] args = bundle.getStringArray("key_files_args");
				if (uri == null && where == null) {
					LOG_W("[getMediaLoader] uri or where is null. skip load local media...");
				} else {
					mediaLoader.initLocalLoader(uri, where, args, mbSortByShoebox);
				}
			} else {
				LOG_W("[getMediaLoader] can't get where bundle from collection. skip load local media...");
			}
			
		}
		if (loadOnline) {
			Object[] searchParam = null;
			// Source type 2 has no online branch, so searchParam stays null for it.
			if (sourceType == 0) {
				searchParam = AlbumCollection.getOnlineSearchPattern(mContext, mCollection.getCollectionType(), mMediaType, serviceType);
			} else if (sourceType == 1) {
				searchParam = TimelineCollection.getOnlineSearchPattern(mContext, mCollection, mMediaType, serviceType);
			} else if (sourceType == 4) {
				searchParam = VirtualAlbumCollection.getOnlineSearchPattern(mContext, mCollection, mMediaType, serviceType);
			} else if (sourceType == 3) {
				searchParam = LocationCollectionRetriever.getOnlineSearchPattern(mContext, mCollection, mMediaType, serviceType);
			}
			if (searchParam != null) {
				mediaLoader.initOnlineLoader(searchParam);
				// Cloud title retrieval is off unless the extras turn it on.
				boolean enableRetirevTitleForCloudMediaObject = mExtras != null ? mExtras.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false) : false;
				mediaLoader.enableRetireveCloudTitle(enableRetirevTitleForCloudMediaObject);
			} else {
				LOG_W("[getMediaLoader] searchParam is null, can't init online loader");
			}
		}
		return mediaLoader;
	}
	
	/**
	 * Tallies loaded items by media type so the collection can show estimated counts while loading
	 * and exact counts at the end.
	 */
	private class CollectionMediaCountHelper { 	
		int mLocalImage = 0;
		int mLocalDrmImage = 0;
		int mLocalVideo = 0;
		int mLocalDrmVideo = 0;
		
		int mCloudImage = 0;
		int mCloudVideo = 0;
		
		/**
		 * Start at the loader's totals; addMedia subtracts each local item of type 16, 14 or 224
		 * from mTempLocal and each type 512 from mTempCloud.
		 */
		int mTempLocal = 0;
		int mTempCloud = 0;
		
		/**
		 * False when the stored counts already matched; no tallies or updates happen then.
		 */
		boolean isAvaliable = true;
		
		void clear() {
			mLocalImage = 0;
			mLocalDrmImage = 0;
			mLocalVideo = 0;
			mLocalDrmVideo = 0;
			mCloudImage = 0;
			mCloudVideo = 0;
			mTempLocal = 0;
			mTempCloud = 0;
		}
		
		/**
		 * Image counts come from the estimates: with 100 local items reported and 10 videos seen,
		 * the image count shows 90 before any plain image is tallied.
		 */
		void updateCollection_temp(Collection c) {
			if (c != null) {
				c.setImageCount(mTempLocal);
				c.setOnlineImageCount(mTempCloud);
				c.setVideoCount(mLocalVideo);
				c.setDrmImageCount(mLocalDrmImage);
				c.setDrmVideoCount(mLocalDrmVideo);
				c.setOnlineVideoCount(mCloudVideo);				
			}
		}
		/**
		 * Uses only exact tallies, so it belongs after the loader is exhausted.
		 */
		void updateCollection_final(Collection c) {
			if (c != null) {
				c.setImageCount(mLocalImage);
				c.setVideoCount(mLocalVideo);
				c.setDrmImageCount(mLocalDrmImage);
				c.setDrmVideoCount(mLocalDrmVideo);
				c.setOnlineImageCount(mCloudImage);
				c.setOnlineVideoCount(mCloudVideo);
			}
		}
		
		/**
		 * Types outside the six cases change neither tallies nor estimates.
		 */
		void addMedia(final int mediaType) {
			switch (mediaType) {
			case 1:
				mLocalImage++;
				break;
			case 16:
				mLocalVideo++;
				mTempLocal--;
				break;
			case 14:				
				mLocalDrmImage++;
				mTempLocal--;
				break;
			case 224:
				mLocalDrmVideo++;
				mTempLocal--;
				break;				
			case 256:
				mCloudImage++;
				break;
			case 512:
				mCloudVideo++;
				mTempCloud--;
				break;				
			}
		}
	}
	

}
