/*
 * Holds one collaborative event's details and its list of collaborators, sorts events newest first
 * by a create time stored as a millisecond string, and gathers every collaborator's shared media
 * into one new list.
 */
package com.htc.zero.library.collaborate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollaborateEvent implements Serializable, Comparable<CollaborateEvent> {
	
	private String mEventId = "";
	private String mCollaborateId = "";
	private String mTitle = "";
	private String mCoverUrl = "";
	private MediaItem mCover = null;
	private String mOwner = "";
	private String mCreateTime = "";
	private String mStartTime = "";
	private String mEndTime = "";
	private String mLocation = "";
	private List<Collaborator> mCollaborators = new ArrayList<Collaborator>();
	private boolean mIsJoined = true;
	private MediaItem mMusic = null;
	private String privacy = "public";

	public String getEventId() {
		return mEventId;
	}
	public String getCollaborateId() {
		return mCollaborateId;
	}
	/**
	 * Returns the live list, so collaborators added through it are also seen by getAllMediaItems.
	 */
	public List<Collaborator> getCollaborators() {
		return mCollaborators;
	}
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Appends with no duplicate check, and any exception from the add is swallowed.
	 */
	public void addCollaborator(Collaborator me) {
		try {
			mCollaborators.add(me);
		} catch (Exception e) {
			
		}
	}
	
	public MediaItem getCover() {
		return mCover;
	}
	
	public String getCreateTime() {
		return mCreateTime;
	}

	// Newest first: orders by create time descending
	@Override
	public int compareTo(CollaborateEvent another) {
		if (this == null || another == null) return 0;
    	try {
    		// Times are parsed as epoch milliseconds. If this event has "2000" and the other has
    		// "1000", right.compareTo(left) is negative, so this event sorts first. An unparseable
    		// time, such as the default empty string, lands in the catch and gives 0.
    		Date left = new Date(Long.parseLong(this.mCreateTime));
    		Date right = new Date(Long.parseLong(another.mCreateTime));
    		return right.compareTo(left);
    	} catch (Exception e) {

    	}
    	return 0;
	}
	
	public List<MediaItem> getAllMediaItems() {
		List<MediaItem> ret = new ArrayList<MediaItem>();
		for (Collaborator cr : mCollaborators) {
			if(cr.getShareList() != null) {
				ret.addAll(cr.getShareList());
			}
		}
		return ret;
	}
}
