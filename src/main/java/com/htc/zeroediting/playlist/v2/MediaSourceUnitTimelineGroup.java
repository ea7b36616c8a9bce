/*
 * Orders media units by publish time, keeps those not reserved for the first or last slot in a
 * timeline list, and holds the leftover free units in a separate group that each free child group
 * reads. reGroup then cuts the timeline list into contiguous time groups of near-equal size and
 * fills each with six special child groups built from that time group's units, optionally marking
 * some dual-lens children as selected. initGroup must run before reGroup, since reGroup reads the
 * timeline list it fills; removeGroup and removeMediaSourceUnitFromAllGroup prune units
 * afterwards.
 */
package com.htc.zeroediting.playlist.v2;

import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MediaSourceUnitTimelineGroup extends MediaSourceUnitGroup {

	
	private static final String LOGTAG = "MediaSourceUnitTimelineGroup";
	
	/**
	 * Passing this exact constant as groupTag removes units from every special group.
	 */
	public static final String ALL_SPECIAL_GROUP   = "AllSpecialGroup";
	/**
	 * Free units left after initGroup; each time group's free child is built from it, and
	 * removeMediaSourceUnitFromAllGroup also removes from it.
	 */
	private MediaSourceUnitGroup mFreeImageMSUG = new MediaSourceUnitGroup();

	private Random mRnd = null;
	
	public MediaSourceUnitTimelineGroup() {
		mTag = MediaSourceUnitTimelineGroup.class.getName();
		mRnd = new Random();
	}

	/**
	 * freeMSUList is changed in place: units whose feed item order is exactly 1 or 2, and
	 * ignoreMSU, are removed from it and kept out of the timeline list. An order of 3 matches
	 * neither test, so such a unit stays in the timeline.
	 */
	public void initGroup(ArrayList<MediaSourceUnit> msuList, ArrayList<MediaSourceUnit> freeMSUList, MediaSourceUnit ignoreMSU) {
		ArrayList<MediaSourceUnit> freeMSUOriginalList = new ArrayList<MediaSourceUnit>();
		// Copied before the removals below, so the free group's original list keeps every unit
		// passed in.
		freeMSUOriginalList.addAll(freeMSUList);
		
		// Sorting reorders the caller's list too.
		sortMediaSourceUnitListByTime(msuList);
		for (int cnt = 0; cnt < msuList.size(); cnt++) {
			MediaSourceUnit msu = msuList.get(cnt);
			
			LocalImageVideoAssetsLoader.FeedItem fi = msu.getFeedItem();
			if (fi != null) {
				if ((fi.getOrder() == 1) || (fi.getOrder() == 2)) {
					freeMSUList.remove(msu);
				} else if (ignoreMSU != null && ignoreMSU.equals(msu)) { 
					freeMSUList.remove(msu);
				} else {
					addMediaSourceUnit(msu);
				}
			} else {
				// A unit without a feed item has no order, so it always joins the timeline.
				addMediaSourceUnit(msu);
			}
			// The original list keeps every unit, including those left out above.
			addMediaSourceUnitOriginal(msu);
		}
		mFreeImageMSUG.getMediaSourceUnitList().addAll(freeMSUList);
		mFreeImageMSUG.getMediaSourceUnitOriginalList().addAll(freeMSUOriginalList);
	}

	public int reGroup(int groupNumber) {
		// With targetNumber 0 no dual-lens group is selected.
		return reGroup(groupNumber,0,0);
	}
	/**
	 * Rebuilds the time groups from the timeline list and returns how many were made: 0 when
	 * groupNumber or the list size is 0 or less.
	 */
	public int reGroup(int groupNumber,int targetNumber,int dualLensGroupNumber) {
		int resultSize = 0;
		int targetSize = getMediaSourceUnitList().size();
		getMediaSourceUnitGroupList().clear();
		if (groupNumber > 0 && targetSize > 0) {
			// Example: 10 units in 3 groups give groupSize 3 and groupRes 1, so the first group
			// takes 4 units and the others 3 each.
			int groupSize = targetSize / groupNumber;
			int groupRes = targetSize % groupNumber;

			if (groupSize > 0) {
				int groupIndex = 0;
				MediaSourceUnit msu;
				for (int cnt = 0; cnt < groupNumber; cnt++) {
					MediaSourceUnitGroup msug = new MediaSourceUnitGroup();
					addMediaSourceUnitGroup(msug);
				}
				for (int cnt = 0; cnt < targetSize; cnt++) {
					int step = groupSize;
					msu = getMediaSourceUnitList().get(cnt);

					// While remainder is left, the current group holds one extra unit; a full
					// group moves the index on and uses up one remainder unit.
					if(groupRes > 0) {
						step++;
					}
					MediaSourceUnitGroup msug = getMediaSourceUnitGroupList().get(groupIndex);
					if (msug.getMediaSourceUnitList().size() >= step) {
						groupIndex++;
						if (groupRes > 0) {
							groupRes--;
						}
					}
					msug = getMediaSourceUnitGroupList().get(groupIndex);
					msug.addMediaSourceUnit(msu);
				}

				resultSize = groupNumber;
			} else {
				// Fewer units than groups: 2 units and 5 groups give groupSize 0 and groupRes 2,
				// so only two groups of one unit each are made and 2 is returned.
				int resIndex = 0;
				MediaSourceUnit msu;
				for (int cnt = 0; cnt < groupRes; cnt++) {
					MediaSourceUnitGroup msug = new MediaSourceUnitGroup();
					addMediaSourceUnitGroup(msug);
				}
				for (int cnt = 0; cnt < groupRes; cnt++) {
					MediaSourceUnitGroup msug = getMediaSourceUnitGroupList().get(cnt);
					msu = getMediaSourceUnitList().get(resIndex);
					msug.addMediaSourceUnit(msu);
					resIndex++;
				}
				resultSize = groupRes;
			}
		}

		// Runs even when no groups were made, in which case it has nothing to walk.
		createMediaSourceUnitSpecialGroup(targetNumber,dualLensGroupNumber);
		return resultSize;
	}

	/**
	 * The group's units are removed from the timeline list by equality, first match each, then the
	 * group itself; the free group is untouched.
	 */
	public void removeGroup(int index) {
		ArrayList<MediaSourceUnit> msuListA = getMediaSourceUnitList();
		ArrayList<MediaSourceUnit> msuListB = getMediaSourceUnitGroupList().get(index).getMediaSourceUnitList();
		for (int i = 0; i < msuListB.size(); i++) {
			msuListA.remove(msuListB.get(i));
		}
		getMediaSourceUnitGroupList().remove(index);
	}

	/**
	 * Returns null when there are no groups or index is at or past the group count.
	 */
	public MediaSourceUnitGroup getGroup(int index) {
		return (getMediaSourceUnitGroupList().size() > 0 && index < getMediaSourceUnitGroupList().size()) ? getMediaSourceUnitGroupList().get(index) : null;
	}

	/**
	 * Gives every time group the same six children in the same order (cover, manual highlight,
	 * dual lens, auto highlight, zoe, free), so callers can find each by position; children of an
	 * empty time group are added without initGroup.
	 */
	private void createMediaSourceUnitSpecialGroup(int targetNumber,int dualLensGroupNumber) {
    	ArrayList<MediaSourceUnitDualLensGroup> msugDualLensList = new ArrayList<MediaSourceUnitDualLensGroup>();
		
		for (int cnt = 0; cnt < getMediaSourceUnitGroupList().size(); cnt++) {
			ArrayList<MediaSourceUnit> msuListB = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList();
			MediaSourceUnitCoverGroup msugCover = new MediaSourceUnitCoverGroup();
			MediaSourceUnitManualHighlightGroup msugManualHighlight = new MediaSourceUnitManualHighlightGroup();
			MediaSourceUnitDualLensGroup msugDualLens = new MediaSourceUnitDualLensGroup();
			MediaSourceUnitAutoHighlightGroup msugAutoHighlight = new MediaSourceUnitAutoHighlightGroup();
			MediaSourceUnitZoeGroup msugZoe = new MediaSourceUnitZoeGroup();
			MediaSourceUnitFreeGroup msugFree = new MediaSourceUnitFreeGroup();
			if (msuListB.size() > 0) {
				msugCover.initGroup(msuListB);
				msugManualHighlight.initGroup(msuListB);
				msugDualLens.initGroup(msuListB);
				msugAutoHighlight.initGroup(msuListB);
				msugZoe.initGroup(msuListB);
				msugFree.initGroup(msuListB, mFreeImageMSUG);
			}
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugCover);
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugManualHighlight);
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugDualLens);
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugAutoHighlight);
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugZoe);
			getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugFree);

            // Only the first targetNumber time groups offer dual-lens candidates.
            if(cnt<targetNumber){
				msugDualLensList.add(msugDualLens);
			}
		}
		// randomly select up to dualLensGroupNumber non-empty dual lens groups
		if(dualLensGroupNumber>0&&dualLensGroupNumber<targetNumber&&msugDualLensList.size()>0){
		    // Each try removes its candidate, so no group is tried twice and the loop ends once
		    // dualLensGroupNumber groups are marked or candidates run out; with targetNumber 4 and
		    // dualLensGroupNumber 2, at most two of the first four are marked, skipping empty
		    // ones.
		    do {
		    	int rndValue = mRnd.nextInt(msugDualLensList.size());
		    	if(msugDualLensList.get(rndValue).getMediaSourceUnitList().size() > 0 ) {
		    		msugDualLensList.get(rndValue).setSelected(true);
		    		dualLensGroupNumber--;
		    	}
		    	msugDualLensList.remove(rndValue);
		    }while(dualLensGroupNumber > 0 && msugDualLensList.size() > 0);
		}
		
	}

	/**
	 * Strips the units from each time group's list, from the free group and from the special
	 * children whose tag matches; the timeline list itself is left unchanged. Tags are compared
	 * with ==, so a match needs the same String instance, such as ALL_SPECIAL_GROUP itself or the
	 * value returned by getTag.
	 */
	public void removeMediaSourceUnitFromAllGroup(String groupTag, ArrayList<MediaSourceUnit> msuList) {
		
		if (msuList == null || msuList.size() <= 0) return;

		for (int timeGroupIndex = 0; timeGroupIndex < getMediaSourceUnitGroupList().size(); timeGroupIndex++) {
			MediaSourceUnitGroup msug = getMediaSourceUnitGroupList().get(timeGroupIndex);
			for (int cnt = 0; cnt < msuList.size(); cnt++) {
				msug.getMediaSourceUnitList().remove(msuList.get(cnt));
				mFreeImageMSUG.getMediaSourceUnitList().remove(msuList.get(cnt));
			}
			if (msug.getMediaSourceUnitGroupList().size() > 0) {
				for (int specialGroupIndex = 0; specialGroupIndex < msug.getMediaSourceUnitGroupList().size(); specialGroupIndex++) {
					if (ALL_SPECIAL_GROUP == groupTag || msug.getMediaSourceUnitGroupList().get(specialGroupIndex).getTag() == groupTag) {
						for (int cnt = 0; cnt < msuList.size(); cnt++) {
							(msug.getMediaSourceUnitGroupList().get(specialGroupIndex)).getMediaSourceUnitList().remove(msuList.get(cnt));
						}
					}
				}

			}
		}
	}
	
	/**
	 * Logs each time group's units, then each child's units; child lines carry the time group
	 * index cnt, not the child index.
	 */
	private void printTimelineMediaSourceUnitGroup() {
		Log.d(LOGTAG, "[MPLV2] printTimelineMediaSourceUnitGroup++");
		for (int cnt = 0; cnt < getMediaSourceUnitGroupList().size(); cnt++) {
			ArrayList<MediaSourceUnit> msuListB = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList();
			Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListB.size() = " + msuListB.size());
			if (msuListB.size() > 0) {
				for (int i = 0; i < msuListB.size(); i++) {
					Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListB(" + cnt + ") File = " + msuListB.get(i).getLink());
				}
			}

			ArrayList<MediaSourceUnitGroup> msugListC = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitGroupList();
			for (int idx = 0; idx < msugListC.size(); idx++) {
				ArrayList<MediaSourceUnit> msuListC = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitGroupList().get(idx).getMediaSourceUnitList();

				Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListC.size() = " + msuListC.size());
				if (msuListC.size() > 0) {
					for (int i = 0; i < msuListC.size(); i++) {
						Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListC(" + cnt + ") File = " + msuListC.get(i).getLink());
					}
				}
			}
		}
		Log.d(LOGTAG, "[MPLV2] printTimelineMediaSourceUnitGroup--");
	}
	
	private int getDefaultImageMediaItemDuration() {
		return 4000;
	}
	
	private void sortMediaSourceUnitListByTime(ArrayList<MediaSourceUnit> msuList) {
		if (msuList.size() > 0) {
			// Collections.sort is stable, so units with equal publish times keep their input
			// order.
			Collections.sort(msuList, new Comparator<MediaSourceUnit>(){
				   	public int compare(MediaSourceUnit o1, MediaSourceUnit o2) {
					    // Units without a feed item sort before those with one, and two such units
					    // compare equal.
					    if (o1.getFeedItem() == null || o2.getFeedItem() == null) {
					        return (o1.getFeedItem() == null ? 0 : 1) - (o2.getFeedItem() == null ? 0 : 1);
					    }
					    if (o1.getFeedItem().getPubDate().getTime() > o2.getFeedItem().getPubDate().getTime() ){
					        return 1;
					    } else if (o1.getFeedItem().getPubDate().getTime() == o2.getFeedItem().getPubDate().getTime() ) {
					        return 0;
					    } else {
					        return -1;
					    }
					}
				});
		}
	}
}
