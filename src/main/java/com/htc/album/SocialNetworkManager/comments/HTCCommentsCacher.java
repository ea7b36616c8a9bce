/*
 * Keeps the comments of one photo in a position-indexed map that a list adapter reads through
 * getCount, getItem and isEnabled, plus icon and user-info caches keyed by user id.
 * setCommentLoader puts the cacher into an updating state in which the list shows exactly one
 * disabled loader row. updateCache then clears the comment and icon caches, refetches the comments
 * for mPhotoID from the data center, tags the first one as the breaker and leaves the updating
 * state. The expected order is setCommentLoader, then updateCache, after which the real rows
 * replace the loader row.
 */
package com.htc.album.SocialNetworkManager.comments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.htc.album.SocialNetworkManager.SeparatorTag;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheComment;
import com.htc.album.onlineItem.CacheUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTC's Cached adapter to return Caching data
 *
 */
public class HTCCommentsCacher extends CommentsCacher
{
	private String LOG_TAG =  HTCCommentsCacher.class.toString();
	private List<CacheComment> mComments      = Collections.synchronizedList(new ArrayList<CacheComment>());
	/**
	 * Maps list position to comment; updateCache rebuilds it with keys 0 to n-1 in the order the
	 * data center returned them, so getItem(i) is the i-th comment.
	 */
	private Map<Integer, CacheComment> mCacheItems = Collections.synchronizedMap(new HashMap<Integer, CacheComment>());
	/**
	 * These are ConcurrentHashMaps, so get or put with a null user id, or put with a null bitmap
	 * or user, throws NullPointerException.
	 */
	private ConcurrentHashMap<String, Bitmap> mUserIcon = new ConcurrentHashMap<String, Bitmap>();
	private ConcurrentHashMap<String, CacheUser> mUserInfo = new ConcurrentHashMap<String, CacheUser>();
	
	private String mPhotoID = null;
	private OnlineDataCenter mDataCenter = null;
	private boolean mIsUpdating = false;
	private CacheComment mLoaderItem = null;
	
	/**
	 * Constructor
	 * @param inContext
	 */
	public HTCCommentsCacher(Context inContext, Handler inHandlerUI, Handler inHandlerData, OnlineDataCenter inDataCenter)
	{
		super(inContext, inHandlerUI, inHandlerData);
		
		mDataCenter = inDataCenter;
	}
	
	/**
	 * Constructor only for communicate UI
	 * @param context
	 * @param szPhotoID
	 */
	public HTCCommentsCacher(Context context, String szPhotoID, OnlineDataCenter inDataCenter)
	{
		super(context, null, null);
		
		mPhotoID = szPhotoID;
		mDataCenter = inDataCenter;
	}

	@Override
	public int getCount() 
	{
		int nCount = 0;
		// While updating, only the loader row is listed, so the count is 1 whatever the map holds;
		// with 5 cached comments the count stays 1 until updateCache clears the flag, then becomes
		// 5.
		if(true == mIsUpdating)
			nCount = 1;
		else
		{
			if(null != mCacheItems)
				nCount = mCacheItems.size();
		}
		
		return nCount;
	}

	@Override
	public Object getItem(int nIndex) 
	{
		Object ret = null;
		// The same loader item is returned for every index while updating; otherwise an index with
		// no entry yields null.
		if(true == mIsUpdating)
			ret = mLoaderItem;
		else
		{
			if(null != mCacheItems && null != mComments)
				ret = mCacheItems.get(nIndex);
		}
		
		return ret;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public void clearCache() 
	{
		// mUserInfo is not cleared, so cached user details survive a refresh while icons do not.
		mCacheItems.clear();
		mComments.clear();
		mUserIcon.clear();
	}

	@Override
	public boolean updateCache() 
	{
		boolean bResult = true;
		
		Log.d(LOG_TAG, "[HTCAlbum][comments:HTCCommentsCacher][updateCache]: 1: " + mComments.size());
		/* Clear All */
		clearCache();
		
		/* Re-Load this comments */
		mComments = mDataCenter.getPhotoComments(mPhotoID);
		
		Log.d(LOG_TAG, "[HTCAlbum][comments:HTCCommentsCacher][updateCache]: 2: " + mComments.size());
		if(mComments.size() > 0)
		{
			// Each comment is stored under its list index; only index 0 is tagged
			// SEPARABLE_BREAKER, and the others keep whatever tag they already carry.
			for(int nIndex = 0 ; nIndex < mComments.size() ; nIndex++)
			{
				CacheComment comment = mComments.get(nIndex);
				
				//Only first one is breaker
				if(0 == nIndex)
					comment.setSeparatorTag(SeparatorTag.SEPARABLE_BREAKER);
				
				mCacheItems.put(nIndex, comment);
			}
		}
		
		// Clearing the flag here is what switches getCount, getItem and isEnabled from the loader
		// row to the real comments.
		mIsUpdating = false;

		return bResult;
	}

	@Override
	public void setCommentLoader() 
	{
		// The loader item is created once and reused across refreshes; its SEPARABLE_LOADER tag
		// marks it as the loader row rather than a comment.
		if(null == mLoaderItem)
		{
			mLoaderItem = new CacheComment();
			mLoaderItem.setSeparatorTag(SeparatorTag.SEPARABLE_LOADER);
		}
		
		mIsUpdating = true;
	}
	
	@Override
	public Bitmap getUserIcon(String szUserID)
	{
		Bitmap ret = mUserIcon.get(szUserID);
		return ret;
	}
	
	@Override
	public void setUserIcon(String szUserID, Bitmap inUserIcon)
	{
		mUserIcon.put(szUserID, inUserIcon);
	}
	
	@Override
	public CacheUser getUser(String szUserID)
	{
		CacheUser ret = mUserInfo.get(szUserID);
		return ret;
	}
		
	@Override
	public void setUser(String szUserID, CacheUser inCacheUser)
	{
		mUserInfo.put(szUserID, inCacheUser);
	}

	@Override
	public boolean isEnabled(int nPos) 
	{
		boolean bResult = true;
		
		// No row is selectable while the loader row is shown; otherwise every position is enabled,
		// whatever nPos is.
		if(true == mIsUpdating)
			bResult = false;
		
		return bResult;
	}

	@Override
	public boolean isUpdating()
	{
		return mIsUpdating;
	}
}
