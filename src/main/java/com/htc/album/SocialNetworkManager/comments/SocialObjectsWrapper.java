/*
 * Presents one social-network object, either an album or a medium, through a single set of
 * accessors that dispatch on the type decided once in the constructor. Album-only data such as the
 * photo count is 0 for a medium. The calls for comments, adding a comment and looking up the
 * owner's person record catch their checked exceptions, print them and return null or false
 * instead of throwing.
 */
package com.htc.album.SocialNetworkManager.comments;

import android.os.RemoteException;

import com.htc.opensense.social.Album;
import com.htc.opensense.social.Comment;
import com.htc.opensense.social.Core;
import com.htc.opensense.social.Medium;
import com.htc.opensense.social.Person;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

/**
 * This class wraps both Album & Medium
 * 
 *
 */
public class SocialObjectsWrapper 
{
	private Core   mCore  = null;
	private Album  mAlbum = null;
	private Medium mMedium = null;
	private boolean mIsAlbum = false;
	
	private Person mOwner = null;
	
	/**
	 * Constructor
	 * @param inCore
	 * @param Owner
	 */
	public SocialObjectsWrapper(Core inCore, Person Owner)
	{
		mCore  = inCore;
		mOwner = Owner;
		
		// instanceof is false for null, so a null core counts as a medium with mMedium null; only
		// getType and getId check for a null core, and the other accessors need a non-null one.
		mIsAlbum = (inCore instanceof Album);
		if(mIsAlbum)
			mAlbum = (Album)mCore;
		else
			mMedium = (Medium)mCore;
	}
	
	/**
	 * 
	 * @return Core
	 */
	public Core getCore()
	{
		return mCore;
	}
	
	/**
	 * 
	 * @return Album
	 */
	public Album getAlbum()
	{
		return mAlbum;
	}
	
	/**
	 * 
	 * @return Medium
	 */
	public Medium getMedium()
	{
		return mMedium;
	}
	
	/**
	 * Check Album or Medium
	 */
	public boolean isAlbum()
	{
		return mIsAlbum;
	}
	
	/**
	 * Core type
	 */
	public String getType()
	{
		return (mCore == null)? null: mCore.getType();
	}
	
	/**
	 * owner
	 */
	public Person getOwner()
	{
		return mOwner;
	}
	
	/**
	 * Core ID
	 */
	public String getId()
	{
		return (mCore == null)?null : mCore.getId();
	}
	
	/**
	 * Owner's id
	 */
	public String getOwnerId()
	{
		String strOwnerID = "";
		
		if (mIsAlbum) 
			strOwnerID = mAlbum.getOwnerId();
		else 
			strOwnerID = mMedium.getOwnerId();
		
		return strOwnerID;
	}
	
	public Person getCommentOwner()
	{
		Person ret = null;
		
		try 
		{
			// The stored owner Person serves only as the entry point for looking up the person
			// whose id the album or medium reports as its owner; any of the three failures leaves
			// the result null.
			ret = mOwner.getPerson(getOwnerId());
		} 
		catch (SocialNetworkException ex) 
		{
			ex.printStackTrace();
		} 
		catch (AuthenticationException ex) 
		{
			ex.printStackTrace();
		} 
		catch (RemoteException ex) 
		{
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Comments
	 */
	public synchronized Comment[] getComments()
	{
		Comment[] ret = null;
		if(mIsAlbum)
		{
			try 
			{
				ret = mAlbum.getComments();
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			try 
			{
				ret = mMedium.getComments();
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Thumbnail URL of the album cover or the medium
	 */
	public String getThumbnailUrl()
	{
		String strThumbnailUrl = "";
		
		if (mIsAlbum) 
			strThumbnailUrl = mAlbum.getCoverThumbnailUrl();
        else 
        	strThumbnailUrl = mMedium.getThumbnailUrl();
		
		return strThumbnailUrl;
	}
	
	/**
	 * Get name of album or medium
	 */
	public String getName()
	{
		String strReturn = "";
		
		if (mIsAlbum)
			strReturn = mAlbum.getName();
		else
			strReturn = mMedium.getName();

		return strReturn;
	}
	
	/**
	 * Last update
	 */
	public Long getLastModified()
	{
		Long strReturn = null;
		
		if (mIsAlbum)
			strReturn = mAlbum.getLastModified();
		else
			strReturn = mMedium.getLastModified();

		return strReturn;
	}

	/**
	 * Photo in this album
	 */
	public int getCount()
	{
		int nCount = 0;
		
		// Checking mAlbum matches checking mIsAlbum, because the constructor sets mAlbum only when
		// the core is an Album; a medium therefore reports 0.
		if (mAlbum != null) 
		{
			nCount = mAlbum.getCount();
		}
		
		return nCount;
	}
	
	/**
	 * Description of this album or medium
	 */
	public String getDescription()
	{
		String ret = "";
		
		if (mIsAlbum)
			ret = mAlbum.getDescription();
		else
			ret = mMedium.getDescription();
		
		return ret;
	}
	
	/**
	 * Adds a comment to the album or medium
	 * @param inMessage
	 * @return false if the message is null or empty
	 */
	public boolean addNewComment(String inMessage)
	{
		boolean bResult = false;
		
		// Null or empty messages are rejected before any remote call; for example "" returns false
		// without touching the album or medium.
		if(inMessage == null || inMessage.length() == 0)
			bResult = false;
		else
		{
			if (mIsAlbum) 
			{
				try 
				{
					mAlbum.addComment(inMessage);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					// Returning false here separates a failed send from a sent comment; true is
					// reached only after addComment returned normally.
					return false;
				}
			} 
			else 
			{
				try 
				{
					mMedium.addComment(inMessage);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					return false;
				}
			}

			bResult = true;
		}
		
		return bResult;
	}
}
