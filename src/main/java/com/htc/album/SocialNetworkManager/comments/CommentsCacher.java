package com.htc.album.SocialNetworkManager.comments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;

import com.htc.album.onlineItem.CacheUser;

/**
 * Provide a abstract class to provide a uniform interface to get data in Custom adapter or HTC Adapter
 */
public abstract class CommentsCacher 
{
	private String LOG_TAG =  CommentsCacher.class.toString();
	protected Context mContext    = null;
	protected Handler mHandlerUI  = null;
	protected Handler mHandlerData = null;
	
	public SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
	
	/**
	 * Constructor
	 * @param inContext
	 */
	public CommentsCacher(Context inContext)
	{
		mContext    = inContext;
	}
	
	/**
	 * Constructor
	 * @param inContext
	 * @param inHandlerUI
	 * @param inHandlerData
	 */
	public CommentsCacher(Context inContext, Handler inHandlerUI, Handler inHandlerData)
	{
		// Either handler may be null. HTCCommentsCacher passes null for both when it is built only
		// for the UI.
		mContext    = inContext;
		mHandlerUI  = inHandlerUI;
		mHandlerData = inHandlerData;
	}
	
	/**
	 * User Icon while caching
	 * @param szUserID
	 */
	public abstract Bitmap getUserIcon(String szUserID);
	
	public abstract void setUserIcon(String szUserID, Bitmap inUserIcon);
	
	public abstract CacheUser getUser(String szUserID);
	
	public abstract void setUser(String szUserID, CacheUser inCacheUser);
	
	/**
	 * Count of item
	 */
	public abstract int getCount();
	
	/**
	 * Item at position
	 * @param nIndex
	 */
	public abstract Object getItem(int nIndex);
	
	public abstract long getItemId(int position);
	
	/**
	 * Clear all caching data
	 */
	public abstract void clearCache();
	
	/**
	 * Cache data
	 */
	public abstract boolean updateCache();
	
	/**
	 * Comments Loading
	 */
	public abstract void setCommentLoader();
	
	/**
	 * In HTCCommentsCacher, while this is true the list exposes a single loader row instead of the
	 * cached comments.
	 */
	public abstract boolean isUpdating();
	
	/**
	 * Lets the adapter disable taps on individual rows, such as the loader row.
	 */
	public abstract boolean isEnabled(int nIndex);
}
