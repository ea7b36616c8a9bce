/*
 * Keeps two lookup tables for the album UI, filled off the UI thread: one maps a JPEG path to its
 * large DNG sibling and one maps a media id to its upload status. Callers post requests through
 * requestLsitUpdate or requestStatusUpdate. A worker HandlerThread queries the content provider,
 * builds a fresh table and sends it to a Handler on the thread that built the manager, which swaps
 * it in, clears the old one and fires the callback. A static flag set by isPhotoLabServiceEnabled
 * gates both lookups, and release stops the worker and drops pending results.
 */
package com.htc.album.helper.raw;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.HashMap;

public class RawFileManager {
	public static interface IRawFileCallback {
		public void onNotifyRawFileChanged();
		public void onNoitfyUploadStatusChanged();
	}
	private static final String TAG = "RawFileMgr";
	/**
	 * Static, so the last result of isPhotoLabServiceEnabled from any manager gates the getters of
	 * every instance.
	 */
	private static boolean mPhotoLabServiceEnabled = false; 
	private HashMap<String, String> mRawFileMap = null;
	private LongSparseArray<Integer> mUploadStatusMap = null;
	private Handler mHandler = null;
	private Context mContext = null;
	/**
	 * Set by the worker while a load runs, so a request made during that load is refused rather
	 * than queued.
	 */
	private boolean mIsListUpdating = false;
	private boolean mIsStatusUpdating = false;
	private boolean mIsReleased = false;
	private IRawFileCallback mRawFileCallback = null;
	private ThreadReqRawFileInfo mThreadReqRawFileInfo = null;
	private static final int MSG_LIST_UPDATE = 70000;
	private static final int MSG_STATUS_UPDATE = 70001;
	
	public RawFileManager(Context context, IRawFileCallback callback) {
		mContext = context;
		mRawFileCallback = callback;
		// Uses the looper of the constructing thread, so table swaps and callbacks run there; the
		// constructor must run on a thread that has a looper.
		mHandler = new Handler(mUIHandlerCallback);
		mThreadReqRawFileInfo = new ThreadReqRawFileInfo("ThreadReqRawFileInfo");
		mThreadReqRawFileInfo.start();
	}
	
	/**
	 * Returns false when released, while a list load is running, or when the worker's handler is
	 * not ready yet; postTask decides how delays merge.
	 */
	public boolean requestLsitUpdate(long delayMillis) {
		return (!mIsReleased && mThreadReqRawFileInfo != null 
				&& !mIsListUpdating) ? mThreadReqRawFileInfo.postTask(MSG_LIST_UPDATE, delayMillis) : false;
	}
	
	public boolean requestStatusUpdate(long delayMillis) {
		return (!mIsReleased && mThreadReqRawFileInfo != null 
				&& !mIsStatusUpdating) ? mThreadReqRawFileInfo.postTask(MSG_STATUS_UPDATE, delayMillis) : false;
	}
	
	/**
	 * Looks up the DNG path for a JPEG path, for example /a/IMG_1.jpg gives /a/IMG_1.dng; null
	 * when the service is disabled, no table is loaded or nothing matches.
	 */
	public String getRawFile(String dataPath) {
		String rawFilePath = null;
		if (mPhotoLabServiceEnabled && mRawFileMap != null) {
			rawFilePath = mRawFileMap.get(dataPath);
		}
		return rawFilePath;
	}
	
	/**
	 * Integer.MIN_VALUE means unknown: the service is disabled, no table is loaded, or the id is
	 * not in the upload queue.
	 */
	public int getUploadStatus(long mid) {
		int uploadStatus = Integer.MIN_VALUE;
		
		if (mPhotoLabServiceEnabled && mUploadStatusMap != null) {
			uploadStatus = mUploadStatusMap.get(mid, Integer.MIN_VALUE);
		}
		
		return uploadStatus;
	}
	
	/**
	 * Setting the flag first makes the UI callback ignore results still in flight; nulling the
	 * context makes any worker message that starts later do nothing.
	 */
	public void release() {
		mIsReleased = true;
		
		if (mThreadReqRawFileInfo != null) {
			mThreadReqRawFileInfo.quit();
			mThreadReqRawFileInfo = null;
		}
		
		if (mHandler != null) {
			mHandler.removeMessages(MSG_LIST_UPDATE);
			mHandler.removeMessages(MSG_STATUS_UPDATE);
		}
		
		mRawFileCallback = null;
		mContext = null;
	}
	
	/**
	 * Counts the service as enabled only when the first projected column of the first settings row
	 * holds -1; a missing row, a query error or any other value gives false. The result is also
	 * stored in the shared static flag, with a debug log only when it changes.
	 */
	public static boolean isPhotoLabServiceEnabled(Context context) {
		boolean enabled = false;
		Cursor cursor = null;
		try {
			cursor = context.getApplicationContext().getContentResolver().query(RawFileHelper.DARKROOM_STATUS_SETTINGS_URI, RawFileHelper.STATUS_SETTINGS_PROJECTIONS, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int queueColumnServiceStatus = cursor.getColumnIndex(RawFileHelper.STATUS_SETTINGS_PROJECTIONS[0]);
				final int serviceStatus = cursor.getInt(queueColumnServiceStatus);
				if (serviceStatus == -1) {
					enabled = true;
				} else if (Constants.DEBUG) {
					Log.d(TAG, "[isPhotoLabServiceEnabled] service status: " + serviceStatus);
				}
			} else if (Constants.DEBUG) {
				Log.w(TAG, "[isPhotoLabServiceEnabled] cursor: " + (cursor == null ? null : cursor.getCount()));
			}
		} catch (Exception e) {
			Log.w(TAG, "[isPhotoLabServiceEnabled] e: " + e);
			enabled = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (mPhotoLabServiceEnabled != enabled) {
			if (Constants.DEBUG) {
				Log.d(TAG, "[isPhotoLabServiceEnabled] enabled: " + enabled);
			}
			
			mPhotoLabServiceEnabled = enabled;
		}
		
		return enabled;
	}
	
	/**
	 * Worker thread for the provider queries; its handler exists only after the looper is
	 * prepared, so posts made before that return false.
	 */
	private final class ThreadReqRawFileInfo extends HandlerThread {
		private Handler mThreadHandler = null;
		/**
		 * Caches each DNG path's derived JPEG path across loads so later loads skip the string
		 * work.
		 */
		private HashMap<String, String> mDataPathExchanger = new HashMap<String, String>();
		
		public ThreadReqRawFileInfo(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();

			mThreadHandler = new Handler(getLooper(), mThreadHandlerCallback);
		}
		
		/**
		 * A positive delay schedules a task only if none of that kind is pending, so repeated
		 * delayed requests merge into the first one and return false. A zero or negative delay
		 * drops any pending task of that kind and queues it to run now.
		 */
		public boolean postTask(int what, long delayMillis) {
			boolean result = false;
			if (mThreadHandler != null) {
				if (delayMillis > 0) {
					if (!mThreadHandler.hasMessages(what)) {
						result = mThreadHandler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis() + delayMillis);
					}
				} else {
					if (mThreadHandler.hasMessages(what)) {
						mThreadHandler.removeMessages(what);
					}
					result = mThreadHandler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis());
				}
			}
			
			return result;
		}
		
		private void notifyUIListUpdate(HashMap<String, String> listMap) {
			if (mHandler != null) {
				final Message message = Message.obtain();
				message.what = MSG_LIST_UPDATE;
				message.obj = listMap;
				mHandler.sendMessage(message);
			}
		}
		
		private void notifyUIStatusUpdate(LongSparseArray<Integer> statusMap) {
			if (mHandler != null) {
				final Message message = Message.obtain();
				message.what = MSG_STATUS_UPDATE;
				message.obj = statusMap;
				mHandler.sendMessage(message);
			}
		}
		
		/**
		 * Returns null when there is no context, the service is disabled or the query fails, and
		 * an empty map when no row matches.
		 */
		private HashMap<String, String> onLoadRawFile(Context context) {
			HashMap<String, String> newList = null;
			if (context != null && isPhotoLabServiceEnabled(context)) {
				Cursor cursor = null;
				try {
					// DNG files larger than 10 MB
					cursor = context.getApplicationContext().getContentResolver().query(RawFileHelper.RAW_FILE_CONTENT_URI, RawFileHelper.RAW_FILE_PROJECTIONS, "media_type = 0 AND _size > 10485760 AND _data LIKE '%.dng'", null, null);
					if (cursor != null) {
						newList = new HashMap<String, String>(cursor.getCount());
						if (cursor.moveToFirst()) {
							String rawDataPath = null;
							String exchangedDataPath = null;
							int exchangePos = Integer.MIN_VALUE;
							int rawExtIndexPos = Integer.MIN_VALUE;
							do {
								rawDataPath = cursor.getString(0);
								if (rawDataPath != null) {
									exchangedDataPath = mDataPathExchanger.get(rawDataPath);
									if (exchangedDataPath != null) {
										newList.put(exchangedDataPath, rawDataPath);
									} else {
										exchangePos = rawDataPath.length();
										if (exchangePos > 4) {
											// Searching back from length minus 4 makes a .dng that
											// ends the path the first match: /a/IMG_1.dng has
											// length 12, the search starts at 8, finds the
											// extension there and yields the key /a/IMG_1.jpg.
											rawExtIndexPos = rawDataPath.lastIndexOf(".dng", exchangePos - 4);
											if (rawExtIndexPos != -1) {
												exchangedDataPath = rawDataPath.substring(0, rawExtIndexPos) + ".jpg";
												newList.put(exchangedDataPath, rawDataPath);
												mDataPathExchanger.put(rawDataPath, exchangedDataPath);
											}
										}
									}
								}
							} while (cursor.moveToNext());
						}
					}
				} catch (Exception e) {
					// A failure discards the partial map so the UI gets null, not a half-filled
					// table.
					Log.w(TAG, "[onLoadRawFile] e: " + e);
					if (newList != null) {
						newList.clear();
						newList = null;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			return newList;
		}
		
		/**
		 * Same contract as onLoadRawFile: null when skipped or on failure, otherwise one status
		 * per queue row keyed by media id, where a repeated id keeps the last row's status.
		 */
		private LongSparseArray<Integer> onLoadUploadStatus(Context context) {
			LongSparseArray<Integer> newList = null;
			if (context != null && isPhotoLabServiceEnabled(context)) {
				Cursor cursor = null;
				try {
					cursor = context.getApplicationContext().getContentResolver().query(RawFileHelper.DARKROOM_UPLOAD_QUEUE_URI, RawFileHelper.UPLOAD_QUEUE_PROJECTIONS, null, null, null);
					if (cursor != null) {
						newList = new LongSparseArray<Integer>(cursor.getCount());
						if (cursor.moveToFirst()) {
							final int queueColumnMid = cursor.getColumnIndex(RawFileHelper.UPLOAD_QUEUE_PROJECTIONS[0]);
							final int queueColumnStatus = cursor.getColumnIndex(RawFileHelper.UPLOAD_QUEUE_PROJECTIONS[1]);
							int mid = Integer.MIN_VALUE;
							int status = Integer.MIN_VALUE;
							do {
								mid = cursor.getInt(queueColumnMid);
								status = cursor.getInt(queueColumnStatus);
								newList.put(mid, status);
							} while (cursor.moveToNext());
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "[onLoadUploadStatus] e: " + e);
					if (newList != null) {
						newList.clear();
						newList = null;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			return newList;
		}
		
		private Handler.Callback mThreadHandlerCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Reads the context once; release nulls it, and a null context or a finished
				// thread turns the message into a no-op that returns false.
				final Context context = mContext;
				boolean result = (context != null && ThreadReqRawFileInfo.this.isAlive());
				
				if (result) {
					switch (msg.what) {
						case MSG_LIST_UPDATE: {
							// The flag spans only the query and hand-off, so a request made after
							// the table is sent is accepted again.
							mIsListUpdating = true;
							HashMap<String, String> newRawFileList = onLoadRawFile(context);
							notifyUIListUpdate(newRawFileList);
							mIsListUpdating = false;
							break;
						}
						
						case MSG_STATUS_UPDATE: {
							mIsStatusUpdating = true;
							LongSparseArray<Integer> newUploadStatusList = onLoadUploadStatus(context);
							notifyUIStatusUpdate(newUploadStatusList);
							mIsStatusUpdating = false;
							break;
						}
						
						
						default: {
							result = false;
							Log.w(TAG, "[ThreadRawFileInfo][onMessage] unknown msg: " + msg.what);
							break;
						}
					}
				}
				
				return result;
			}
		};
	}
	
	/**
	 * Runs on the constructing thread's looper; each message replaces one table and notifies the
	 * callback.
	 */
	private Handler.Callback mUIHandlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean result = !mIsReleased;
			if (result) {
				HashMap<String, String> oldList;
				LongSparseArray<Integer> oldStatusList;
				switch (msg.what) {
					case MSG_LIST_UPDATE: {
						// The old table is held until the swap so it can be cleared afterwards; a
						// null payload from a skipped or failed load leaves no table, and the
						// callback still fires.
						oldList = mRawFileMap;
						
						if (msg.obj != null && (msg.obj instanceof HashMap<?, ?>)) {
							mRawFileMap = (HashMap<String, String>)msg.obj;
							if (Constants.DEBUG) {
								Log.d(TAG, "[MSG_LIST_UPDATE] raw file count: " + mRawFileMap.size());
							}
						} else {
							mRawFileMap = null;
							if (Constants.DEBUG) {
								Log.d(TAG, "[MSG_LIST_UPDATE] query fail");
							}
						}
						
						// Clearing empties the replaced map, so any holder of the old reference
						// sees it empty.
						if (oldList != null) {
							oldList.clear();
						}
						
						if (mRawFileCallback != null) {
							mRawFileCallback.onNotifyRawFileChanged();
						}
						
						break;
					}
					
					case MSG_STATUS_UPDATE: {
						// Mirrors the list case for the upload status table and its callback.
						oldStatusList = mUploadStatusMap;
						
						if (msg.obj != null && (msg.obj instanceof LongSparseArray<?>)) {
							mUploadStatusMap = (LongSparseArray<Integer>)msg.obj;
							if (Constants.DEBUG) {
								Log.d(TAG, "[MSG_STATUS_UPDATE] upload status count : " + mUploadStatusMap.size());
							}
						} else {
							mUploadStatusMap = null;
							if (Constants.DEBUG) {
								Log.d(TAG, "[MSG_STATUS_UPDATE] query fail");
							}
						}
						
						if (oldStatusList != null) {
							oldStatusList.clear();
						}
						
						if (mRawFileCallback != null) {
							mRawFileCallback.onNoitfyUploadStatusChanged();
						}
						
						break;
					}
					
					default: {
						result = false;
						Log.w(TAG, "[onMessage] unknown msg: " + msg.what);
						break;
					}
				}
			}
			
			return result;
		}
		
	};
}
