/*
 * Holds one friend's id, display name, buddy icon URL and list index, copied from a social network
 * User. It also takes part in sorted and separated lists. The display name falls back to the user
 * name when the full name is null or empty. Users sort by name, ignoring case, and no separator is
 * requested between two users. The error-code constructor builds a placeholder with a null id.
 */
package com.htc.album.onlineItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.onlineAlbum.OnlineItem;
import com.htc.socialnetwork.User;
import com.htc.widget.HtcListItemSeparable;

import java.io.Serializable;

public class CacheUser extends OnlineItem implements Serializable, Comparable<CacheUser>, HtcListItemSeparable,
        Parcelable {

    private static final long serialVersionUID = 1L;
    public static final Parcelable.Creator<CacheUser> CREATOR = new Parcelable.Creator<CacheUser>() {
        @Override
        public CacheUser createFromParcel(Parcel in) {
            return new CacheUser(in);
        }

        @Override
        public CacheUser[] newArray(int size) {
            return new CacheUser[size];
        }
    };

    private String mId;
    private String mName = null;
    private String mBuddyIconUrl;
    private String mCoverDLPath = null;
    private int mFriendInd = 0;
    private int mErrorCode = 0;

    public CacheUser(int errorCode) {
        mId = null;
        mErrorCode = errorCode;
    }

    private CacheUser(Parcel in) {
        readFromParcel(in);
    }

    public CacheUser(User u, int indx) {

        mFriendInd = indx;
        mId = u.getId();
        mBuddyIconUrl = u.getBuddyIconURL();
        mName = u.getFullName();
        // Example: a full name of "" is shorter than one character, so the user name is used
        // instead.
        if (mName == null || mName.length() < 1)
            mName = u.getUserName();
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setInd(int i) {
        mFriendInd = i;
    }

    public String getBuddyIconUrl() {
        return mBuddyIconUrl;
    }

    public int getFriendInd() {
        return mFriendInd;
    }

    public String getCoverDLPath() {
        return mCoverDLPath;
    }

    public void setCoverDLPath(String path) {
        mCoverDLPath = path;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * This overloads equals(CacheUser) rather than overriding equals(Object), so code that calls
     * equals(Object) does not reach it. Two users match when their names are equal, whatever their
     * ids, and a null name on the argument never matches.
     */
    public boolean equals(CacheUser c) {
        if (c == null || c.mName == null)
            return false;

        return c.mName.equals(mName);

    }

    @Override
    public int compareTo(CacheUser arg0) {

        final String szSelf = this.getName();
        if (arg0 == null || szSelf == null)
            return 0;

        if (arg0 instanceof CacheUser)
            return szSelf.compareToIgnoreCase(arg0.getName());
        else
            return 0;
    }

    public boolean shouldDrawOnThis() {
        return true;
    }

    /**
     * Returns true for a null neighbor or one that is not a CacheUser, and false between two
     * users, so consecutive users are never separated.
     */
    public boolean shouldSeparate(Object listitem) {
        if (listitem == null)
            return true;
        if (listitem instanceof CacheUser) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public void readFromParcel(Parcel src) {
        mBuddyIconUrl = src.readString();
        mCoverDLPath = src.readString();
        mFriendInd = src.readInt();
        mId = src.readString();
        mName = src.readString();
        mErrorCode = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBuddyIconUrl);
        dest.writeString(mCoverDLPath);
        dest.writeInt(mFriendInd);
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mErrorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
