/*
 * Splits a list of media units into one host and the rest, sorting them into eight subgroups by
 * orientation and by whether the data type is 1 (video), and counts them. The constructor creates
 * the subgroups in index order, so the MPOV_MSUG_* constants address them; initGroup is then
 * called to fill them. When the first unit is not a video but another unit is, a randomly chosen
 * video takes the host role. The grade and selection flag are only stored for callers.
 * checkTimeDuration and the count methods read the lists that initGroup filled.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.Random;

public class MediaSourceUnitMpovGroup extends MediaSourceUnitGroup
{
	private static final String LOGTAG = "MediaSourceUnitMpovGroup";
	
	/**
	 * Indices into the subgroup list. MPOV_MSUG_MAX is the number of subgroups created, not an
	 * index.
	 */
	public static final int MPOV_MSUG_PORTRAIT_VIDEO = 0;
	public static final int MPOV_MSUG_PORTRAIT_IMAGE = 1;
	public static final int MPOV_MSUG_LANDSCAPE_VIDEO = 2;
	public static final int MPOV_MSUG_LANDSCAPE_IMAGE = 3;
	public static final int MPOV_MSUG_HOST_VIDEO = 4;
	public static final int MPOV_MSUG_HOST_IMAGE = 5;
	public static final int MPOV_MSUG_VIDEO = 6;
	public static final int MPOV_MSUG_IMAGE = 7;
	public static final int MPOV_MSUG_MAX = 8;
	
	/**
	 * Grade passed to the constructor, or a random value in [0, 1) from the no-argument
	 * constructor.
	 */
	private double mMpovGrade;
	/**
	 * One generator shared by all instances, used both for the default grade and for the host
	 * pick.
	 */
	private static Random mRnd = new Random();
	private boolean bSelected = false;
	
	public MediaSourceUnitMpovGroup(double grade)
	{
		mTag = MediaSourceUnitMpovGroup.class.getName();
		
		for (int cnt = 0 ; cnt < MPOV_MSUG_MAX ; cnt++)
		{
			addMediaSourceUnitGroup(new MediaSourceUnitGroup());
		}
		mMpovGrade = grade;
		bSelected = false;
	}
	
	public MediaSourceUnitMpovGroup()
	{
		this(Math.abs(mRnd.nextDouble()));
	}
	
	// Data type 1: video
	public void initGroup(ArrayList<MediaSourceUnit> msuList)
	{
		// The first unit becomes the host, in the host video or host image subgroup. Each later
		// unit goes to one orientation subgroup and to one combined subgroup. Every unit, host
		// included, is also appended to this group's own lists, which keep input order. Example:
		// an image host, a portrait video, a landscape video and a landscape image give one unit
		// each in host image, portrait video, landscape video and landscape image, two in video
		// and one in image.
		int cnt = 0;
		
		for (cnt = 0 ; cnt < msuList.size() ; cnt++)
		{
			if (cnt == 0)
			{
				if (msuList.get(cnt).getDataType() == 1)
				{
					getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).addMediaSourceUnit(msuList.get(cnt));
					getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).addMediaSourceUnitOriginal(msuList.get(cnt));
				}
				else
				{
					getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).addMediaSourceUnit(msuList.get(cnt));
					getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).addMediaSourceUnitOriginal(msuList.get(cnt));
				}
			}
			else
			{
				// Any orientation other than portrait is treated as landscape. Each non-host unit
				// also joins the combined video or image subgroup.
				if (msuList.get(cnt).getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT)
				{
					if (msuList.get(cnt).getDataType() == 1)
					{
						getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_VIDEO).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_VIDEO).addMediaSourceUnitOriginal(msuList.get(cnt));
						
						getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).addMediaSourceUnitOriginal(msuList.get(cnt));
					}
					else
					{
						getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_IMAGE).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_IMAGE).addMediaSourceUnitOriginal(msuList.get(cnt));
						
						getMediaSourceUnitGroupList().get(MPOV_MSUG_IMAGE).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_IMAGE).addMediaSourceUnitOriginal(msuList.get(cnt));
					}
				}
				else
				{
					if (msuList.get(cnt).getDataType() == 1)
					{
						getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_VIDEO).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_VIDEO).addMediaSourceUnitOriginal(msuList.get(cnt));
						
						getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).addMediaSourceUnitOriginal(msuList.get(cnt));
					}
					else
					{
						getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_IMAGE).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_IMAGE).addMediaSourceUnitOriginal(msuList.get(cnt));
						
						getMediaSourceUnitGroupList().get(MPOV_MSUG_IMAGE).addMediaSourceUnit(msuList.get(cnt));
						getMediaSourceUnitGroupList().get(MPOV_MSUG_IMAGE).addMediaSourceUnitOriginal(msuList.get(cnt));
					}
				}
			}
			addMediaSourceUnit(msuList.get(cnt));
			addMediaSourceUnitOriginal(msuList.get(cnt));
		}
		
		// Replacement happens only when the host is not a video and some other unit is. Both host
		// subgroups are cleared, so a former image host leaves every subgroup but stays in this
		// group's own lists. In the example, one of the two videos becomes host and the video
		// subgroup drops to one unit.
		if ( (getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().size() <= 0) &&
			 (getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).getMediaSourceUnitList().size() > 0) )
		{
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().clear();
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitOriginalList().clear();
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitList().clear();
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitOriginalList().clear();
			
			int size = getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).getMediaSourceUnitList().size();
			// size is at least 1 because of the check above, so nextInt(size) gets a valid bound.
			int rndValue = mRnd.nextInt(size);
			MediaSourceUnit msu = getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).getMediaSourceUnitList().get(rndValue);
			
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).addMediaSourceUnit(msu);
			getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).addMediaSourceUnitOriginal(msu);
			// The chosen unit is removed from the working lists of the combined video subgroup and
			// of its portrait or landscape subgroup, so it is not counted or picked again as a
			// non-host unit. It stays in those subgroups' original lists.
			getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).getMediaSourceUnitList().remove(rndValue);
			getMediaSourceUnitGroupList().get(MPOV_MSUG_VIDEO).getMediaSourceUnitList().trimToSize();
			getMediaSourceUnitGroupList().get(msu.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT ? MPOV_MSUG_PORTRAIT_VIDEO : MPOV_MSUG_LANDSCAPE_VIDEO).getMediaSourceUnitList().remove(msu);
		}
	}
	
	/**
	 * Compares only the first and last units of the own list and ignores those in between. A
	 * difference under 3600 gives true; 3600 or more gives false. The own list keeps input order,
	 * so the original first unit is used even after a host swap. An empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public boolean checkTimeDuration()
	{
		boolean ret = false;
		long TIME_ONE_HOUR_S = 3600;
		long timeDiff = 0;
		
		ArrayList<MediaSourceUnit> msuList = getMediaSourceUnitList();
		timeDiff = Math.abs(msuList.get(0).getTime() - msuList.get(msuList.size() - 1).getTime());
		if (timeDiff < TIME_ONE_HOUR_S)
		{
			ret = true;
		}
		
		return ret;
	}
	
	public double getMpovGrade()
	{
		return mMpovGrade;
	}
	
    public boolean getSelected()
    {
        return bSelected;
    }
    
    public void setSelected(boolean select)
    {
        bSelected = select;
    }

    /**
     * These counts read the working lists, so after a host swap the chosen video is no longer
     * counted here but only as host.
     */
    public int getPortraitVideoNumber()
    {
    	return getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_VIDEO).getMediaSourceUnitList().size();
    }
    
    public int getPortraitImageNumber()
    {
    	return getMediaSourceUnitGroupList().get(MPOV_MSUG_PORTRAIT_IMAGE).getMediaSourceUnitList().size();
    }
    
    public int getLandscapeVideoNumber()
    {
    	return getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_VIDEO).getMediaSourceUnitList().size();
    }
    
    public int getLandscapeImageNumber()
    {
    	return getMediaSourceUnitGroupList().get(MPOV_MSUG_LANDSCAPE_IMAGE).getMediaSourceUnitList().size();
    }
    
    /**
     * Sum of the portrait subgroups plus at most 1 for a portrait host. Example: 2
     * portrait videos, 1 portrait image and a portrait host give 4.
     */
    public int getPortraitNumber()
    {
    	int hostPortrait = 0;
    	
    	// After initGroup at most one host subgroup holds a unit: the host video after a swap,
    	// otherwise whichever subgroup took the first unit.
    	if (getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().size() > 0)
    	{
    		MediaSourceUnit msuHost = getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().get(0);
    		if ( (msuHost != null) && (msuHost.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT) )
    		{
    			hostPortrait = 1;
    		}
    	}
    	if (getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitList().size() > 0)
    	{
    		MediaSourceUnit msuHost = getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitList().get(0);
    		if ( (msuHost != null) && (msuHost.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT) )
    		{
    			hostPortrait = 1;
    		}
    	}
    	
    	return (getPortraitVideoNumber() + getPortraitImageNumber() + hostPortrait);
    }
    
    /**
     * The host counts only at exactly landscape orientation, while non-host units with any
     * non-portrait orientation are already in the landscape subgroups.
     */
    public int getLandscapeNumber()
    {
    	int hostLandscape = 0;
    	
    	// Because a displaced image host is in no subgroup, the portrait and landscape totals
    	// together can be one less than the unit count after a swap. The same happens when the
    	// host has neither orientation.
    	if (getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().size() > 0)
    	{
    		MediaSourceUnit msuHost = getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_VIDEO).getMediaSourceUnitList().get(0);
    		if ( (msuHost != null) && (msuHost.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE) )
    		{
    			hostLandscape = 1;
    		}
    	}
    	if (getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitList().size() > 0)
    	{
    		MediaSourceUnit msuHost = getMediaSourceUnitGroupList().get(MPOV_MSUG_HOST_IMAGE).getMediaSourceUnitList().get(0);
    		if ( (msuHost != null) && (msuHost.getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE) )
    		{
    			hostLandscape = 1;
    		}
    	}
    	
    	return (getLandscapeVideoNumber() + getLandscapeImageNumber() + hostLandscape);
    }
}
