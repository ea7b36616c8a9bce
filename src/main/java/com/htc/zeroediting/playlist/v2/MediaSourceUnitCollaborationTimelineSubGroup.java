/*
 * Groups media units of one time window and relates them in time to units from other lists. The
 * group's own units act as hosts. addCollaborationSubGroup copies the window's share of each
 * outside list into a subgroup. generateCollaborationMSU then picks the host whose nearest
 * partners lie closest on average, and generateNonCollaborationMSU picks up to three hosts when no
 * subgroup exists. updateStatistics must run first, since the non-collaboration pick reads the
 * cached mean, which is 0 until then.
 */
package com.htc.zeroediting.playlist.v2;

import android.util.Log;

import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaSourceUnitCollaborationTimelineSubGroup extends MediaSourceUnitGroup
{
	private static final String LOGTAG = "MediaSourceUnitCollaborationTimelineSubGroup";
	
	private long mTimeBoundaryMax = 0;
	private long mTimeBoundaryMin = 0;
	private double mTimeMean = 0;
	private double mTimeStandardDeviation = 0;
	/**
	 * Set only by generateCollaborationMSU when subgroups exist; it stays 0 before that.
	 */
	private double mAverageMinimumDifference = 0;
	
	private ArrayList<MediaSourceUnitGroup> mCollaborationMSUGList = null;
	
	public MediaSourceUnitCollaborationTimelineSubGroup()
	{
		mTag = MediaSourceUnitTimelineGroup.class.getName();
		
		mCollaborationMSUGList = new ArrayList<MediaSourceUnitGroup>();
	}
	
	/**
	 * Sums the times as a long before dividing. An empty list gives 0.0 / 0, which is NaN.
	 */
	private double getMean()
	{
		double mean = 0;
		
		long sum = 0;
		int cnt = 0;
		int size = getMediaSourceUnitList().size();
		for (cnt = 0 ; cnt < size ; cnt++)
		{
			sum = sum + getMediaSourceUnitList().get(cnt).getTime();
		}
		mean = ((double) sum / size);
		
		return mean;
	}
	
	/**
	 * Population variance: the squared deviations are divided by the count. Times 10, 20 and 30
	 * give mean 20 and variance 200 / 3 ≈ 66.7. Also caches the mean in mTimeMean.
	 */
	private double getVariance()
	{
		double variance = 0;
		
		double sum = 0;
		int cnt = 0;
		int size = getMediaSourceUnitList().size();
		double mean = getMean();
		
		for (cnt = 0 ; cnt < size ; cnt++)
		{
			sum = sum + Math.pow((getMediaSourceUnitList().get(cnt).getTime() - mean), 2);
		}
		variance = (sum / size);
		
		mTimeMean = mean;
		
		return variance;
	}
	
	/**
	 * Appends msu to msuListMin, then for each subgroup the unit nearest in time to it (the
	 * earlier one on a tie). Returns the mean of those distances, or -1 with no subgroups. Host
	 * 100 with subgroups {90, 130} and {105} adds 90 and 105 and returns (10 + 5) / 2 = 7.5. A
	 * subgroup with an empty working list adds nothing to the sum but still counts in the divisor.
	 */
	private double calculateAverageMinimumDifference(MediaSourceUnit msu, ArrayList<MediaSourceUnit> msuListMin)
	{
		double ret = (-1);
		long sumDiff = 0;
		
		int cnt = 0;
		
		long diffMin = 0, localMin = 0;
		long hostTime = msu.getTime();
		MediaSourceUnit msuMin = null;
		
		msuListMin.add(msu);
		
		for (cnt = 0 ; cnt < getCollaborationMSUGList().size() ; cnt++)
		{
			ArrayList<MediaSourceUnit> collaborationMSUList = getCollaborationMSUGList().get(cnt).getMediaSourceUnitList();
			
			diffMin = 0; localMin = 0;
			msuMin = null;
			
			for (int idx = 0 ; idx < collaborationMSUList.size() ; idx++)
			{
				if (idx == 0)
				{
					diffMin = Math.abs(hostTime - collaborationMSUList.get(idx).getTime());
					msuMin = collaborationMSUList.get(idx);
				}
				else
				{
					localMin = Math.abs(hostTime - collaborationMSUList.get(idx).getTime());
					if (localMin < diffMin)
					{
						diffMin = localMin;
						msuMin = collaborationMSUList.get(idx);
					}
				}
			}
			if (msuMin != null)
			{
				sumDiff += diffMin;
				msuListMin.add(msuMin);
			}
		}
		if (getCollaborationMSUGList().size() > 0)
		{
			ret = ((double) sumDiff / getCollaborationMSUGList().size());
		}
		
		return ret;
	}
	
	/**
	 * Sorts in place with the unit farthest from timeCenter first, because the comparator returns
	 * 1 when the first unit is closer. With center 50, times 40, 80, 55 become 80, 40, 55.
	 */
	private void sortMediaSourceUnitListByTimeDiff(ArrayList<MediaSourceUnit> msuList, final double timeCenter)
	{
		if (msuList.size() > 0)
		{
	    	Collections.sort(msuList, new Comparator<MediaSourceUnit>()
			{
	            public int compare(MediaSourceUnit object1, MediaSourceUnit object2)
	            {
	                int ret = 0;
	                
	                double timeDiff1 = Math.abs(object1.getTime() - timeCenter);
	                double timeDiff2 = Math.abs(object2.getTime() - timeCenter);
	                if (timeDiff1 < timeDiff2)
	    			{
	    				ret = 1;
	    			}
	    			else if (timeDiff1 == timeDiff2)
	    			{
	    				ret = 0;
	    			}
	    			else
	    			{
	    				ret = -1;
	    			}
					
					return ret;
	            }
	        });
		}
	}
	
	/**
	 * The window is (min, max]: with min 100 and max 200, time 100 is dropped and 200 is kept.
	 * Matches go into both lists of a new subgroup, which is added only if at least one unit
	 * matched.
	 */
	public void addCollaborationSubGroup(ArrayList<MediaSourceUnit> msuList)
	{
		int cnt = 0;
		MediaSourceUnitGroup msugCollaboration = new MediaSourceUnitGroup();
		MediaSourceUnit msu = null;
		
		for (cnt = 0 ; cnt < msuList.size() ; cnt++)
		{
			msu = msuList.get(cnt);
			
			if ( (msu.getTime() > getTimeBoundaryMin()) &&
				 (msu.getTime() <= getTimeBoundaryMax()) )
			{
				Log.d(LOGTAG, "[MPLV2] COLLABORATION MATCH Time = " + msu.getTime() + ", File = " + msu.getLink());
				
				msugCollaboration.addMediaSourceUnit(msu);
				msugCollaboration.addMediaSourceUnitOriginal(msu);
			}
		}
		if (msugCollaboration.getMediaSourceUnitOriginalList().size() > 0)
		{
			getCollaborationMSUGList().add(msugCollaboration);
		}
	}
	
	public ArrayList<MediaSourceUnitGroup> getCollaborationMSUGList()
	{
		return mCollaborationMSUGList;
	}
	
	/**
	 * Keeps the list of the host with the smallest average distance; ties keep the earlier host
	 * since the test is strict. The stored value is rounded up, so 7.5 becomes 8. With no
	 * subgroups it returns null and stores nothing; with subgroups but no hosts it returns null
	 * and stores -1.
	 */
	public ArrayList<MediaSourceUnit> generateCollaborationMSU()
	{
		ArrayList<MediaSourceUnit> retMSUList = null;
		int cnt = 0;
		ArrayList<MediaSourceUnit> msuHostList = getMediaSourceUnitList();
		ArrayList<MediaSourceUnit> tempMSUList = null;
		double tempMin = (-1);
		double avgDiffMin = (-1);
		
		if (getCollaborationMSUGList().size() > 0)
		{
			for (cnt = 0 ; cnt < msuHostList.size() ; cnt++)
			{
				if (cnt == 0)
				{
					tempMSUList = new ArrayList<MediaSourceUnit>();
					tempMin = calculateAverageMinimumDifference(msuHostList.get(cnt), tempMSUList);
					if (tempMin != (-1))
					{
						avgDiffMin = tempMin;
						retMSUList = tempMSUList;
					}
				}
				else
				{
					tempMSUList = new ArrayList<MediaSourceUnit>();
					tempMin = calculateAverageMinimumDifference(msuHostList.get(cnt), tempMSUList);
					if (tempMin != (-1))
					{
						if (tempMin < avgDiffMin)
						{
							avgDiffMin = tempMin;
							retMSUList = tempMSUList;
						}
					}
				}
			}
			mAverageMinimumDifference = Math.ceil(avgDiffMin);
		}
		Log.d(LOGTAG, "[MPLV2] mAverageMinimumDifference = " + mAverageMinimumDifference);
		for (cnt = 0 ; (retMSUList != null) && (cnt < retMSUList.size()) ; cnt++)
		{
			Log.d(LOGTAG, "[MPLV2] Collaboration retMSUList # " + cnt + " = " + retMSUList.get(cnt).getLink() + ", Time = " + retMSUList.get(cnt).getTime());
		}
		
		return retMSUList;
	}
	
	/**
	 * Works on a copy, leaving the group's own order alone. Returns an empty list when subgroups
	 * exist, and needs at least one host, because get(0) is read after the first sort.
	 */
	public ArrayList<MediaSourceUnit> generateNonCollaborationMSU()
	{
		ArrayList<MediaSourceUnit> retMSUList = new ArrayList<MediaSourceUnit>();
		int cnt = 0;
		ArrayList<MediaSourceUnit> msuHostList = new ArrayList<MediaSourceUnit>();
		msuHostList.addAll(getMediaSourceUnitList());
		final int targetSize = 3;
		
		if (getCollaborationMSUGList().size() <= 0)
		{
			// The first sort puts the unit farthest from the mean first; the second orders by
			// distance from that unit, so the result opens with the unit farthest from it, and the
			// first targetSize units are kept.
			sortMediaSourceUnitListByTimeDiff(msuHostList, getTimeMean());
			sortMediaSourceUnitListByTimeDiff(msuHostList, msuHostList.get(0).getTime());
			
			for (cnt = 0 ; (cnt < msuHostList.size()) && (cnt < targetSize) ; cnt++)
			{
				retMSUList.add(msuHostList.get(cnt));
			}
		}
		for (cnt = 0 ; cnt < retMSUList.size() ; cnt++)
		{
			Log.d(LOGTAG, "[MPLV2] Non-Collabration retMSUList # " + cnt + " = " + retMSUList.get(cnt).getLink() + ", Time = " + retMSUList.get(cnt).getTime());
		}
		
		return retMSUList;
	}
	
	/**
	 * Square root of the population variance, about 8.16 for times 10, 20 and 30.
	 */
	public void updateStatistics()
	{
		double variance = 0;
		double standardDeviation = 0;
		
		variance = getVariance();
		standardDeviation = Math.sqrt(variance);
		
		mTimeStandardDeviation = standardDeviation;
		
		Log.d(LOGTAG, "[MPLV2] mTimeMean = " + mTimeMean + ", mTimeStandardDeviation = " + mTimeStandardDeviation);
	}
	
	public void setTimeBoundaryMax(long time)
	{
		mTimeBoundaryMax = time;
	}
	
	public long getTimeBoundaryMax()
	{
		return mTimeBoundaryMax;
	}
	
	public void setTimeBoundaryMin(long time)
	{
		mTimeBoundaryMin = time;
	}
	
	public long getTimeBoundaryMin()
	{
		return mTimeBoundaryMin;
	}
	
	public double getTimeMean()
	{
		return mTimeMean;
	}
	
	public double getTimeStandardDeviation()
	{
		return mTimeStandardDeviation;
	}
	
	public double getAverageMinimumDifference()
	{
		return mAverageMinimumDifference;
	}
}
