/*
 * Background thread that puts seek decode items into a priority queue and wakes its handler with
 * message 50000 for each one. It also keeps one decoded flag per image in the current list,
 * rebuilt under a lock when the list changes. Once quitFlag is set, adding and clearing do
 * nothing.
 */
package com.htc.sunny2.fullfilmview;

import android.os.Handler;
import android.os.HandlerThread;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.common.Constants;

import java.util.concurrent.PriorityBlockingQueue;

public class SeekDecoder extends HandlerThread {
	
	protected static final boolean DEBUG = Constants.DEBUG;

	protected SeekDecoder() {
		super("SeekDecoder");
	}
	

	public void addDecodeItem(SeekDecodeItem ret) {
	    if(!quitFlag) {
	        if (queue != null) {
	            queue.add(ret);
	        }
	        
	        // Posted even when the queue is null; clearQueue removes any of these messages that
	        // are still pending.
	        mHandler.sendEmptyMessage(50000);	        
	    }
	}


	public void resetItemDecodedFlags() {
		if(mListItemDecodedFlags != null) {
			for(int i=0; i<mListItemDecodedFlags.length; i++) {
				mListItemDecodedFlags[i] = false;
			}
		}
	}
	
	
	public void setImageList(com.htc.opensense2.album.util.ImageManager.IImageList imageList) {
		synchronized (LOCK) {
			mList = imageList;
			if(mList != null) {
				int count = mList.getCount();
				// An empty list is dropped as well as one with a negative count, and the flags
				// array then keeps its previous contents.
				if(count > 0) {
					mListItemDecodedFlags = new boolean[count];
					for(int i=0; i<count; i++)
						mListItemDecodedFlags[i] = false;
				}
				else {
					mList = null;
					Log.w(LOG_TAG, "[HTCAlbum][SeekDecoder][setImageList]mList has negative itemCount = " + count);
				}
			}			
		}
	}
	
	public void clearQueue() {
	    if(!quitFlag) {
	        mHandler.removeMessages(50000);
            if (queue != null) {
                queue.clear();
            }
	    }
	}

	private final Object LOCK = new Object();
	private Handler mHandler;
	private PriorityBlockingQueue queue;
	private String LOG_TAG;
	private boolean[] mListItemDecodedFlags;
	private com.htc.opensense2.album.util.ImageManager.IImageList mList;
	private boolean quitFlag;
	
	
}
