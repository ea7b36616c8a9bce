/*
 * Backs a list of comments on one photo, reading its rows from a CommentsCacher that
 * syncBackgroundService creates from the intent's "photoId" extra. Each row's SeparatorTag picks
 * either a comment layout, which shows avatar, formatted text and date, or a loading layout. Users
 * not yet cached are queued to a UserFetcher thread, whose results come back as message 20015 and
 * are stored by onNotifySyncUser; missing avatars are downloaded and stored in onDCDLfinished. A
 * list refresh (onNotifySyncData) or a new comment (onNotifyUpdateComment) starts a
 * requestLoadData task, and onHandleDoInBackground picks the work by mIsListUpdate. While
 * mAsyncLoadData is set, further requests are skipped until onNotifySyncDatacomplete clears it.
 */
package com.htc.album.comments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.SocialNetworkManager.AdapterBaseSocialNetwork;
import com.htc.album.SocialNetworkManager.SeparatorTag;
import com.htc.album.SocialNetworkManager.comments.CommentsCacher;
import com.htc.album.SocialNetworkManager.comments.HTCCommentsCacher;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheComment;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ListViewAdapterSNComments extends AdapterBaseSocialNetwork 
                                       implements PhotoDownloadStatusListener, DataCenterCallback {
	private static final String LOG_TAG = ListViewAdapterSNComments.class.getName();
	
	/**
	 * Created lazily in syncBackgroundService. Until then the count is zero, getItem returns null
	 * and every row counts as enabled.
	 */
	protected CommentsCacher mCommentsCacher = null;

	private LayoutInflater mInflater = null;
	private OnlineDataCenter mDataCenter = null;
	/**
	 * Non-null while a load or post task runs. It is the guard that lets only one such task start
	 * at a time, and onNotifySyncDatacomplete clears it.
	 */
	private requestLoadData mAsyncLoadData = null;
	/**
	 * Started on the first row whose user is not cached, and cancelled in onDestroy.
	 */
	private UserFetcher mThreadUserFetcher = null;
	
	/**
	 * Becomes true after the first completed list refresh and is used to skip message 20017 on
	 * that first refresh.
	 */
	private boolean mIsInitialized = false;
	/**
	 * True when the running task should refresh the comment list, false when it should post
	 * mBundle's comment.
	 */
	private boolean mIsListUpdate = false;
	/**
	 * Holds the "comment_photo" and "comment_text" of a comment to post. It is set only when a
	 * task starts and cleared on completion.
	 */
	private Bundle mBundle = null;
	
	public ListViewAdapterSNComments(Activity activity, OnlineDataCenter dataCenter ) {
    	super(activity);
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataCenter = dataCenter;
	}

	public int getCount() {
		int nCount = 0;
		if(mCommentsCacher != null) {
			nCount = mCommentsCacher.getCount();
		}
		return nCount;
	}

	public Object getItem(int nIndex) {
		Object obj = null;
		if(mCommentsCacher != null) {
			obj = mCommentsCacher.getItem(nIndex);
		}
		return obj;
	}

	public long getItemId(int position) {
		return 0;
	}

	public boolean isEnabled(int position) {
		boolean bResult = true;
		if(mCommentsCacher != null) {
			bResult = mCommentsCacher.isEnabled(position);
		}
		return bResult;
	}
	
    public View getView(int nPos, View convertView, ViewGroup parent) {
    	CacheComment comment = (CacheComment) mCommentsCacher.getItem(nPos);
    	    	
    	// With no view to recycle, the layout comes from the row's SeparatorTag: BREAKER and
    	// MIDDLE share the comment layout, and LOADER gets the loader layout.
    	if(convertView == null) {
    		if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_BREAKER || 
    		   comment.getSeparatorTag() == SeparatorTag.SEPARABLE_MIDDLE) {
    			convertView = mInflater.inflate(R.layout.comments_detail_separator_comment, null);
    		}
    		else if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_LOADER) {
    			convertView = mInflater.inflate(R.layout.comments_detail_separator_loader, null);
    		}
    	}
    	else {
    		// A recycled view is reused only when its stored tag is of the same kind. For example,
    		// a loader view offered for a MIDDLE row is replaced by a newly inflated comment
    		// layout.
    		SeparatorTag aTag = (SeparatorTag) convertView.getTag();	    		    		
    		if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_BREAKER || 
    		   comment.getSeparatorTag() == SeparatorTag.SEPARABLE_MIDDLE) {
    			if(aTag != SeparatorTag.SEPARABLE_BREAKER && aTag != SeparatorTag.SEPARABLE_MIDDLE) {
        			convertView = mInflater.inflate(R.layout.comments_detail_separator_comment, null);	    							
    			}
       		}
    		else if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_LOADER) {
    			if(aTag != SeparatorTag.SEPARABLE_LOADER) {
        			convertView = mInflater.inflate(R.layout.comments_detail_separator_loader, null);	    							
    			}
    		}
    	}
    			
        // The tag is stored so the next recycling of this view can be checked above.
        convertView.setTag(comment.getSeparatorTag());
        
        if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_BREAKER || 
           comment.getSeparatorTag() == SeparatorTag.SEPARABLE_MIDDLE) {
        
        	ImageView imgViewAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
        	// Cleared first so a recycled view does not keep the previous row's avatar.
        	imgViewAvatar.setImageDrawable(null);
			CacheUser cacheUser = mCommentsCacher.getUser(comment.getFromId());
			if(cacheUser == null) {
				// The fetcher thread is created on first need. append ignores ids already queued
				// or fetched, so rows scrolling back into view do not queue a user twice.
				if(mThreadUserFetcher == null) {
					mThreadUserFetcher = new UserFetcher();
					mThreadUserFetcher.start();
				}
				
				mThreadUserFetcher.append(comment.getFromId());
			}
			else {
				Bitmap bmpAvatar = mCommentsCacher.getUserIcon(comment.getFromId());
				if(bmpAvatar != null) {
					imgViewAvatar.setImageBitmap(bmpAvatar);
				}
				else {
                	// The user id travels in the download extras as "itemId" so onDCDLfinished
                	// knows whose icon arrived.
                	Bundle bundle = new Bundle();
                	bundle.putString("itemId", cacheUser.getId());
                	mDataCenter.downloadPhotobyUrl(cacheUser.getBuddyIconUrl(), this, bundle);
				}
			}

			TextView txtViewContent = (TextView) convertView.findViewById(R.id.txt_comment);
			if(txtViewContent != null) {				
				// Without a cached user the comment is formatted with null. The row redraws once
				// onNotifySyncUser stores the user and posts 20016.
				if(cacheUser != null) {
					txtViewContent.setText(comment.getFormatedComment(mActParent, cacheUser));
				}
				else {
					txtViewContent.setText(comment.getFormatedComment(mActParent, null));
				}
			}
			
    		TextView txtViewDateTime = (TextView) convertView.findViewById(R.id.txt_datetime);
    		if(txtViewDateTime != null) {
    			txtViewDateTime.setText(comment.getDateTime(mActParent));
    		}
            
        }
        else if(comment.getSeparatorTag() == SeparatorTag.SEPARABLE_LOADER) {   
        	TextView txt = (TextView)convertView.findViewById(R.id.textLoading);
    		txt.setText(R.string.comment_loading); 
        }
        
        return convertView;
	}
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][mOnClickListener]: ");

		}
    	
    };

    public CommentsCacher getCommentCacher() {
    	return mCommentsCacher;
    }

	public void onErrorConnection() {
	}

	public void onErrorNoList() {
	}

	public void syncBackgroundService(String str, Handler hand) {
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][syncBackgroundService]: Begin");		

        if(mCommentsCacher == null) {
			// Created only once; later calls reuse the same cacher and photo id.
			mCommentsCacher = new HTCCommentsCacher(mActParent, mIntent.getStringExtra("photoId"), mDataCenter);
        }
        
        setUIHandler(hand);
    	onDataUpdateNotify(20013, null, 0);
        
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][syncBackgroundService]: End");
	}

	/* Not used, list is updated by CommentsCacher */
	public void syncListItem(Object[] arg0) {
	}

	@Override
	public void onHandleDoInBackground() {
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onHandleDoInBackground]: Begin");
		
		if(true == mIsListUpdate) {
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onHandleDoInBackground]: get comments list...");
			// A failed reload is only logged.
			if(!mCommentsCacher.updateCache()) {
				Log.e(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onHandleDoInBackground]: Error while retrieving comment list...");
			}			
		}
		else {
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onHandleDoInBackground]: set new comment...");
			// Sends the bundle's photo id and text to the data center. Without a bundle nothing is
			// sent.
			if(mBundle != null) {
				String szID = mBundle.getString("comment_photo");
                String szComment = mBundle.getString("comment_text");
				
                mDataCenter.setPhotoComments(szID, szComment);				
			}
		}
		
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onHandleDoInBackground]: End");
	}
	
	@Override
	public void onNotifySyncData(Message aMsg) {
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncData]: Begin");
		
		// A non-null message object marks this run as a list refresh; otherwise mIsListUpdate
		// keeps its current value.
		if(aMsg.obj != null) {
			mIsListUpdate = true;
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncData]: list update!!");
		}
		
        // 20016, which onMessageHandler answers with notifyDataSetChanged, is posted so the list
        // redraws before the task starts.
        mCommentsCacher.setCommentLoader();
    	onDataUpdateNotify(20016, null, 0);
        
		// Only one task runs at a time. A request arriving while one is running is not queued.
		if (mAsyncLoadData == null) {
			mAsyncLoadData = new requestLoadData();
            mAsyncLoadData.execute(new Integer[] {
                   0, 0, 0
            });			
		}
		else {
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncData]: syncing skip..");    					
		}

		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncData]: End");
	}

	@Override
	public void onNotifySyncDatacomplete(Message aMsg) {
		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncDatacomplete]: ");

		// Clearing the task lets the next refresh or post start.
		mAsyncLoadData = null;
		mBundle = null;

		if(true == mIsListUpdate) {
			// 10080 is posted with true when the refreshed list is empty and with false otherwise.
			if(mCommentsCacher.getCount() == 0) {
				onUIUpdateNotify(10080, true);
			}
			else {
				onUIUpdateNotify(10080, false);
			}
			
        	onDataUpdateNotify(20016, null, 0);
        	
        	if(true == mIsListUpdate) {
        		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncDatacomplete]: scroll to latest item..");
            	// 20017 is skipped on the very first refresh, because mIsInitialized only becomes
            	// true below.
            	if(true == mIsInitialized) {
	        		onUIUpdateNotify(20017,null);        			
            	}
        		mIsListUpdate = false;
        	}
        	mIsInitialized = true;
		}
		else {
            // After a post, 20013 is posted with true instead of redrawing here.
            onDataUpdateNotify(20013, true, 0);	
		}				
	}
	
	public boolean IsInitialized() {
		return mIsInitialized;
	}

	@Override
	public void onDownloadStatusChanged(int stauts) {
	}

	@Override
	public void onDCDLError(Exception exp, Bundle extras) {
	}

	@Override
	public void onDCDLfinished(CachePhoto cphoto, String photoPath, Bundle extras) {
		Bitmap bmpAvatar = null;

		String szUserID = extras.getString("itemId");

		// If the file cannot be loaded nothing is stored, and the next getView for that user asks
		// for the download again.
		bmpAvatar = mDataCenter.loadSquareBitmap(photoPath, LayoutConstants.SQR_THUMBNAIL_SIZE);
		if(bmpAvatar != null) {    	
			mCommentsCacher.setUserIcon(szUserID, bmpAvatar);
        	onDataUpdateNotify(20016, null, 0);
		}		
	}

    public void onNotifySyncUser(Object user) {
    	if(user != null) {
    		CacheUser cUser = (CacheUser) user;
    		Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifySyncUser]: "+cUser.getId());    		
    		
    		// Reached through message 20015 from UserFetcher. Storing the user and posting 20016
    		// lets rows for that user redraw with the cached data.
    		mCommentsCacher.setUser(cUser.getId(), cUser);
        	onDataUpdateNotify(20016, null, 0);
    	}
    }
    
    public void onNotifyUpdateComment(Object obj) {
		mCommentsCacher.setCommentLoader();
    	onDataUpdateNotify(20016, null, 0);

		// Uses the same one-at-a-time guard as onNotifySyncData. The bundle is kept only when a
		// task actually starts.
		if (mAsyncLoadData == null) {
			mBundle = (Bundle) obj;
			mAsyncLoadData = new requestLoadData();
            mAsyncLoadData.execute(new Integer[] {
                   0, 0, 0
            });			
		}
		else {
			Log.d(LOG_TAG,"[HTCAlbum][comments:ListViewAdapterSNComments][onNotifyUpdateComment]: syncing skip..");    					
		}
    }
    
    public void onMessageHandler(Message msg){
    	// Handles 20016, 20015 and 20018 here and passes every other code to the base class.
    	switch(msg.what) {
    		case 20016:
    			notifyDataSetChanged();
    			break;
    		case 20015:
    			onNotifySyncUser(msg.obj);
    			break;
    		case 20018:
    			onNotifyUpdateComment(msg.obj);
    			break;
    		default:
    			super.onMessageHandler(msg);
    			break;    			
    	}
    }
    
    public void onDestroy() {
    	if(mThreadUserFetcher != null) {
    		// cancel wakes the fetcher so a waiting thread exits. Dropping the reference means a
    		// later getView would start a new thread.
    		mThreadUserFetcher.cancel();
    		mThreadUserFetcher = null;
    	}
    }
    
	/**
	 * Background thread that turns queued user ids into CacheUser objects. mUserInfo maps each id
	 * to null while pending and to the fetched user afterwards. Changes to the map are made while
	 * holding this object's monitor, which also carries wait and notify between run, append and
	 * cancel.
	 */
	private class UserFetcher extends Thread {
		
		private boolean mIsStop = false;
		private HashMap<String, CacheUser> mUserInfo = new HashMap<String, CacheUser>();
		
		public UserFetcher() {
			this.setName("UserFetcher");
		}		
		public void run() {
			Log.d(LOG_TAG,"[HTCAlbum][comments:UserFetcher][run]: Begin");

			// Loops until cancel or an interrupt sets mIsStop.
			while(mIsStop == false) {
				if(isIdle()) {
					synchronized (this) {
						this.notify();
						try {
							// Idleness and the stop flag are checked again under the lock so that
							// an append or cancel made after the first check is not missed, since
							// both notify while holding this same lock.
							if(mIsStop == false && isIdle()) {
								Log.d(LOG_TAG,"[HTCAlbum][comments:UserFetcher][run]: waiting....");
								wait();
							}
						} catch (InterruptedException e) {
							mIsStop = true;
						}	
					}
				}
				else {
					if(mIsStop == false) {
						if(mDataCenter != null && isIdle() == false) {
							Map.Entry<String, CacheUser> entry = null;
							CacheUser cUser = null;
							
           					Set<Map.Entry<String, CacheUser>> entrySet = mUserInfo.entrySet();
        					Iterator<Map.Entry<String, CacheUser>> itr = null;

        					if(mDataCenter != null) {
        						try {
	        						synchronized (this) {
	        						// Scans for an id whose value is still null, and the break
	        						// leaves entry on that pending item.
	        						itr = entrySet.iterator();
	        						while (itr.hasNext()) {
	        							entry = itr.next();
	        							if(entry.getValue() == null) {
	        								break;        			      		
	        							}
	        						}
	        							        						
	        						}
	        						if(entry != null) {
	        							// The lookup runs outside the lock, so append calls are
	        							// not blocked during the fetch.
	        							cUser = mDataCenter.getUserById(entry.getKey());
	        							synchronized (this) {
	        							if(cUser != null) {
	        								// Replacing the null marker with the user takes the id
	        								// out of the pending set, and append then ignores it.
	        								mUserInfo.remove(cUser.getId());
	        								mUserInfo.put(cUser.getId(),cUser);							
	        							}							
	        							}
	        						}
        						}
        						catch (Exception e) {
        							// A failed id is removed instead of staying pending, so the
        							// loop moves on, and a later append can queue it again.
        							if(entry != null) {
        								Log.w(LOG_TAG,"[HTCAlbum][comments:UserFetcher][run]: Exception: " +entry.getKey());
	        							synchronized (this) {
	        								mUserInfo.remove(entry.getKey());
	        							}
        							}        							
        						}
        					}
        					
        					if(mIsStop == false) {
	        					if(cUser != null) {
	        						// Results go back as 20015, which onMessageHandler routes to
	        						// onNotifySyncUser.
	        						onDataUpdateNotify(20015, cUser, 500);	
	        					}
        					}							
						}				
					}
				}
			}

			Log.d(LOG_TAG,"[HTCAlbum][comments:UserFetcher][run]: End");
		}		

		private synchronized boolean isIdle() {
			// Idle when nothing is pending: {a: user} is idle, {a: user, b: null} is not, and an
			// empty map is idle.
			return mUserInfo.containsValue(null) == false || mUserInfo.size() == 0;
		}

		public void append(String szUserID) {
			synchronized (this) {
				if(mUserInfo.containsKey(szUserID) == false) {
					mUserInfo.put(szUserID, null);
					Log.d(LOG_TAG,"[HTCAlbum][comments:UserFetcher][append]: " + szUserID);					

					synchronized (this) {
						this.notify();
					}		
				}
			}
		}
		
		public void cancel() {
			// The flag is set before notifying so that a thread woken from wait sees it and leaves
			// the loop.
			mIsStop = true;
			synchronized (this) {
				this.notify();
			}	
		}
	}
}
