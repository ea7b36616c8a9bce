/*
 * Collects landscape units that carry a feed item and have either a positive duo effect type or a
 * depth map value of 1. Each match goes into both the working and the original list. The selection
 * flag is only stored and read here.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;

public class MediaSourceUnitDualLensGroup extends MediaSourceUnitGroup 
{
	private static final String LOGTAG = "MediaSourceUnitDualLensGroup";	
	private boolean bSelected = false;
	
	public MediaSourceUnitDualLensGroup()
	{
		mTag = MediaSourceUnitDualLensGroup.class.getName();			
	}
	
	public void initGroup(ArrayList<MediaSourceUnit> msuList)
	{
		int cnt = 0;
		
		for (cnt = 0 ; cnt < msuList.size() ; cnt++)
		{
			MediaSourceUnit msu = msuList.get(cnt);		
			// Null entries in the input are skipped, and the group is appended to rather than
			// cleared.
			if(msu != null) {
				boolean dualLens = getDualLens(msu);
				if (dualLens == true)
				{
					addMediaSourceUnit(msu);
					addMediaSourceUnitOriginal(msu);
					}
				}
		}
	}
	
	/**
	 * All three tests must pass; a unit with no feed item is rejected before its effect and depth
	 * values are read.
	 */
	private boolean getDualLens(MediaSourceUnit msu)
	{
		boolean ret = false;
		LocalImageVideoAssetsLoader.FeedItem fi = msu.getFeedItem();
		if (fi != null)
		{			
			if ((msu.getDuoEffectType() > 0) || (msu.getDualLensDepthMap() == 1))
			{		
				if (msu.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE)
				{
					ret = true;						
				}
			}
		}
		
		return ret;
	}	
	
    public boolean getSelected()
    {
        return bSelected;
    } 
    
    public void setSelected(boolean select)
    {
        bSelected = select;
    }     

}
