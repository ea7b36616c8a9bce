/*
 * Collects the units whose feed item MediaSourceUtil.isManualHightLight accepts, adding each to
 * both the working and the original list.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;
import com.htc.zeroediting.playlist.common.MediaSourceUtil;

import java.util.ArrayList;

public class MediaSourceUnitManualHighlightGroup extends MediaSourceUnitGroup
{
	private static final String LOGTAG = "MediaSourceUnitManualHighlightGroup";
	
	public MediaSourceUnitManualHighlightGroup()
	{
		mTag = MediaSourceUnitManualHighlightGroup.class.getName();
	}
	
	public void initGroup(ArrayList<MediaSourceUnit> msuList)
	{
		int cnt = 0;
		
		for (cnt = 0 ; cnt < msuList.size() ; cnt++)
		{
			// Units without a feed item are skipped before the check, and the group is appended to
			// rather than cleared.
			LocalImageVideoAssetsLoader.FeedItem fi = msuList.get(cnt).getFeedItem();
			if (fi != null)
			{
				boolean manualHighlight = MediaSourceUtil.isManualHightLight(fi);
				if (manualHighlight == true)
				{
					addMediaSourceUnit(msuList.get(cnt));
					addMediaSourceUnitOriginal(msuList.get(cnt));
				}
			}
		}
	}
}
