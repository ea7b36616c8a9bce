/*
 * Holds one comment together with the display text, time and poster icon that a list row shows for
 * it; the caller fills those three through the setters and reads them back through the getters.
 * The poster is not known at construction: syncCommentPoster must run first, asking the online
 * data center for the user whose id the comment names, and until then getPoster returns null.
 */
package com.htc.album.SocialNetworkManager.comments;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheComment;
import com.htc.album.onlineItem.CacheUser;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

import java.net.URL;

public class CacheItem 
{
	private Drawable  mdrIcon      			= null;
	private CharSequence mchrMessage        = null;
	private CharSequence mchrTime			= null;
	private CacheUser mPoster               = null;
	private CacheComment mComment           = null;
	private URL iconURL                     = null;
	
	private OnlineDataCenter mOnlineDataCenter = null;
	
	public CacheItem(OnlineDataCenter onlineDataCenter, CacheComment inDataCommit)
	{
		mComment = inDataCommit;
		mOnlineDataCenter = onlineDataCenter;
	}
	
	public void syncCommentPoster()
	{
		try 
		{
			// Both references come straight from the constructor and may be null; in that case no
			// lookup happens and the poster stays as it was.
			if(mOnlineDataCenter != null && mComment != null)
				mPoster = mOnlineDataCenter.getUserById(mComment.getFromId());
		} 
		catch (SocialNetworkException e) 
		{
			// A failed lookup is only printed; mPoster keeps its previous value, which is null
			// unless an earlier call succeeded.
			e.printStackTrace();
		} 
		catch (AuthenticationException e) 
		{
			e.printStackTrace();
		} 
	}
	
	public void setDisplayMessage(CharSequence inMessage)
	{
		mchrMessage = inMessage;
	}
	
	public void setDisplayTime(CharSequence inChrTime)
	{
		mchrTime = inChrTime;
	}
	
	public void setPosterIcon(Drawable inDrIcon)
	{
		mdrIcon = inDrIcon;
	}
	
	public CacheUser getPoster()
	{
		return mPoster;
	}
	
	public CharSequence getDisplayMessage()
	{
		return mchrMessage;
	}
	
	public CharSequence getDisplayTime()
	{
		return mchrTime;
	}
	
	public Drawable getPosterIcon()
	{
		return mdrIcon;
	}
}
