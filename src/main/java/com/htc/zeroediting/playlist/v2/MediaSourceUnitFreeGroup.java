/*
 * Fills an empty group by copying every unit reference of another group, so both groups hold the
 * same unit objects.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;

public class MediaSourceUnitFreeGroup extends MediaSourceUnitGroup 
{
	private static final String LOGTAG = "MediaSourceUnitFreeGroup";
	
	public static final int WIDTH_MAX = 0;
	public static final int HEIGHT_MAX = 0;
	
	public MediaSourceUnitFreeGroup()
	{
		mTag = MediaSourceUnitFreeGroup.class.getName();
	}
	
	public void initGroup(ArrayList<MediaSourceUnit> msuList, MediaSourceUnitGroup freeMSUG)
	{
		// Does nothing when the source is null or this group already has units, so repeated calls
		// add no duplicates. If the source's working list is empty, it is first reset through
		// resetMediaSourceUnitToOriginal before copying.
		if ( (freeMSUG != null) && (getMediaSourceUnitList().size() == 0) )
		{
			if (freeMSUG.getMediaSourceUnitList().size() <= 0)
			{
				freeMSUG.resetMediaSourceUnitToOriginal();
			}
			getMediaSourceUnitList().addAll(freeMSUG.getMediaSourceUnitList());
			getMediaSourceUnitOriginalList().addAll(freeMSUG.getMediaSourceUnitOriginalList());
		}
	}
}
