/*
 * Collects the units whose cover flag is set, adding each to both the working and the original
 * list in input order.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;

public class MediaSourceUnitCoverGroup extends MediaSourceUnitGroup
{
	private static final String LOGTAG = "MediaSourceUnitCoverGroup";
	
	public MediaSourceUnitCoverGroup()
	{
		mTag = MediaSourceUnitCoverGroup.class.getName();
	}
	
	/**
	 * Appends without clearing, so calling it twice adds each cover unit twice.
	 */
	public void initGroup(ArrayList<MediaSourceUnit> msuList)
	{
		int cnt = 0;
		
		for (cnt = 0 ; cnt < msuList.size() ; cnt++)
		{
			boolean cover = msuList.get(cnt).getCover();
			if (cover == true)
			{
				addMediaSourceUnit(msuList.get(cnt));
				addMediaSourceUnitOriginal(msuList.get(cnt));
			}
		}
	}
}
