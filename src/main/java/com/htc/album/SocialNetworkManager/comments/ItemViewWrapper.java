/*
 * Holds the view of one list row and answers the separable-list interface from two flags fixed at
 * construction: whether to draw on this row and whether to separate it. The one-argument
 * constructor leaves drawing on and separation off. The icon, message and time getters just return
 * their fields.
 */
package com.htc.album.SocialNetworkManager.comments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.opensense.social.Comment;
import com.htc.widget.HtcListItemSeparable;

public class ItemViewWrapper implements HtcListItemSeparable
{
	View mBase = null;
	ImageView mIcon = null;
	TextView mMessage = null;
	TextView mTime = null;
	Comment mComment = null;
	boolean mShouldDraw = true;
	boolean mShouldSeparate = false;
	
	public ItemViewWrapper(View base)
	{
		mBase = base;
	}
	
	public ItemViewWrapper(View base, boolean inShouldDraw, boolean inShouldSep)
	{
		mBase = base;
		mShouldDraw = inShouldDraw;
		mShouldSeparate = inShouldSep;
	}
	
	public View getBaseView()
	{
		return mBase;
	}
	
	public ImageView getIconView()
	{
		if(null == mIcon)
		{
			
		}
		
		return mIcon;
	}
	
	public TextView getMessageView()
	{
		if(null == mMessage)
		{
			
		}
		
		return mMessage;
	}
	
	public TextView getTimeView()
	{
		if(null == mTime)
		{
			
		}
		
		return mTime;
	}

	@Override
	public boolean shouldDrawOnThis() 
	{
		return mShouldDraw;
	}

	@Override
	public boolean shouldSeparate(Object arg0) 
	{
		return mShouldSeparate;
	}
}
