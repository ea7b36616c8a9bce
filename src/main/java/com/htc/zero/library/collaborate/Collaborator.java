package com.htc.zero.library.collaborate;

import java.io.Serializable;
import java.util.List;

/**
 * One member of a CollaborateEvent and the media items shared. Status is "owner" for the event's
 * host and "invite" for a member who has not joined yet.
 */
public class Collaborator implements Serializable {
	private String mId = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mEmail = "";
	private String mStatus = "";
	private boolean mIsAccountOwner = false;
	private List<MediaItem> mShareList = null;

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getFirstName() {
		return mFirstName;
	}
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	public String getLastName() {
		return mLastName;
	}
	public String getEmail() {
		return mEmail;
	}
	public String getStatus() {
		return mStatus;
	}
	public boolean isAccountOwner() {
		return mIsAccountOwner;
	}
	public List<MediaItem> getShareList() {
		return mShareList;
	}
	public void setShareList(List<MediaItem> shareList) {
		mShareList = shareList;
	}
}
