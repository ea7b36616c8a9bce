/*
 * Wraps one social network Comment for display, keeping its id, author id, text and time. It
 * produces a formatted comment that includes the author's name, and a relative time string that is
 * computed once. The author CacheUser and the separator tag are view-side state that the Parcel
 * does not carry. getErrorCode always reports 0.
 */
package com.htc.album.onlineItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.SocialNetworkManager.SeparatorTag;
import com.htc.album.SocialNetworkManager.comments.util.HelperUtil;
import com.htc.album.onlineAlbum.OnlineItem;
import com.htc.socialnetwork.Comment;
import com.htc.text.util.HtcStringUtils;

import java.io.Serializable;

public class CacheComment extends OnlineItem implements Serializable, Parcelable {

    private String LOG_TAG = CacheComment.class.toString();

    private String mszID = "";
    private String mszFromID = "";

    /**
     * Placeholder text that stays in place only for the no-argument constructor; a Comment or a
     * Parcel replaces it.
     */
    private String mszComment = "comments..";
    private String mszDateTime = null;
    private long mlTime = 0;
    private CharSequence mFormatedComment = null;
    private CacheUser mCacheUser = null;

    /**
     * Position of this row within a separated list group; it starts as the middle position, and
     * callers change it with setSeparatorTag.
     */
    private SeparatorTag mSeparatorTag = SeparatorTag.SEPARABLE_MIDDLE;

    public CacheComment() {
    }

    private CacheComment(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<CacheComment> CREATOR = new Parcelable.Creator<CacheComment>() {
        @Override
        public CacheComment createFromParcel(Parcel in) {
            return new CacheComment(in);
        }

        @Override
        public CacheComment[] newArray(int size) {
            return new CacheComment[size];
        }
    };

    public CacheComment(Comment comment) {
        mszID = comment.getId();
        mszFromID = comment.getFromId();
        mszComment = comment.getText();
        mlTime = comment.getTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes. mszDateTime is carried, so a relative time
     * string formatted before parceling is reused rather than recomputed.
     */
    public void readFromParcel(Parcel src) {
        mszID = src.readString();
        mszFromID = src.readString();
        mszComment = src.readString();
        mszDateTime = src.readString();
        mlTime = src.readLong();
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mszID);
        dest.writeString(mszFromID);
        dest.writeString(mszComment);
        dest.writeString(mszDateTime);
        dest.writeLong(mlTime);
    }

    public String getId() {
        return mszID;
    }

    public String getFromId() {
        return mszFromID;
    }

    // The first user passed in is kept and its name is used to format the
    // comment; without a user the comment is formatted without a name.
    public CharSequence getFormatedComment(Context context, CacheUser cacheUser) {
        if (mCacheUser == null) {
            mCacheUser = cacheUser;
        }
        // Formatting runs again on every call; mFormatedComment only holds the latest result.
        if (mCacheUser == null) {
            mFormatedComment = HelperUtil.getFormatedComment(context, null, mszComment);
        } else {
            mFormatedComment = HelperUtil.getFormatedComment(context, mCacheUser.getName(), mszComment);
        }

        return mFormatedComment;
    }

    /**
     * Formatted once from mlTime and cached, so repeated calls return the same relative text even
     * as time passes.
     */
    public String getDateTime(Context context) {
        if (mszDateTime == null) {
            mszDateTime = HtcStringUtils.getTimeStr(context, HtcStringUtils.HUMAN_READABLE_RELATIVE_TIME, mlTime);
        }
        return mszDateTime;
    }

    public void setSeparatorTag(SeparatorTag separatorTag) {
        mSeparatorTag = separatorTag;
    }

    public SeparatorTag getSeparatorTag() {
        return this.mSeparatorTag;
    }

}
