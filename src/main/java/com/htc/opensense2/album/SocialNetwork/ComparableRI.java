/*
 * Builds a share target from a ResolveInfo and keeps it fixed except for its group members:
 * ComparableRI objects keyed by support type in a SparseArray. The label is resolved in the
 * constructor, so sorting through compareTo never calls the package manager. writeToParcel and the
 * private Parcel constructor mirror each other field by field and nest group members recursively,
 * so the two must change together.
 */
package com.htc.opensense2.album.SocialNetwork;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * A target activity with its label (read once), the action it was found for and the media it
 * takes. A group item stands for one application whose members take different media: each
 * member is kept under its support type. It travels in an intent (SharedAdapter.KEY_SHARE_TO).
 */
public class ComparableRI implements IComparableRI, Parcelable {
    private final ResolveInfo mResolveInfo;
    private final String mLabel;
    private final String mQueriedAction;
    private final int mSupportType;
    private final SparseArray<ComparableRI> mGroupItems = new SparseArray<ComparableRI>();

    public ComparableRI(ResolveInfo ri, String queriedAction, Context context, int supportType) {
        mResolveInfo = ri;
        // Without a context or a loaded label, the activity's class name is used instead, so
        // compareTo still has a label to order by.
        CharSequence label = (context == null) ? null : ri.loadLabel(context.getPackageManager());
        mLabel = (label == null) ? ri.activityInfo.name : label.toString();
        mQueriedAction = queriedAction;
        mSupportType = supportType;
    }

    private ComparableRI(Parcel in) {
        mResolveInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
        mLabel = in.readString();
        mQueriedAction = in.readString();
        mSupportType = in.readInt();
        // Each member follows as its support type and then its own fields. This constructor reads
        // those fields directly because writeToParcel wrote them without the class header that
        // writeParcelable adds.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int type = in.readInt();
            mGroupItems.put(type, new ComparableRI(in));
        }
    }

    /** Adds a member of this group, under the media it takes. */
    public void addGroupItem(ComparableRI item) {
        // A second member with the same support type replaces the first.
        mGroupItems.put(item.getSupportType(), item);
    }

    public boolean isGroupItem() {
        return mGroupItems.size() > 0;
    }

    public IComparableRI getGroupItem(int supportType) {
        // Null when no member takes that support type, and always null for an item with no
        // members.
        return mGroupItems.get(supportType);
    }

    public int compareTo(IComparableRI another) {
        // Case is ignored, so "album" sorts before "Camera".
        return getLabel().compareToIgnoreCase(another.getLabel());
    }

    public Intent createIntent() {
        Intent intent = new Intent();
        // The action is left unset when the target was found without one; the explicit component
        // alone picks the activity.
        if (mQueriedAction != null) {
            intent.setAction(mQueriedAction);
        }
        intent.setComponent(new ComponentName(getPackageName(), getActivityName()));
        return intent;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    public boolean isFake() {
        return false;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName() {
        return (mResolveInfo != null && mResolveInfo.activityInfo != null) ? mResolveInfo.activityInfo.packageName : null;
    }

    public String getActivityName() {
        return (mResolveInfo != null && mResolveInfo.activityInfo != null) ? mResolveInfo.activityInfo.name : null;
    }

    public String getQueriedActionName() {
        return mQueriedAction;
    }

    public int getSupportType() {
        return mSupportType;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mResolveInfo, flags);
        dest.writeString(mLabel);
        dest.writeString(mQueriedAction);
        dest.writeInt(mSupportType);
        dest.writeInt(mGroupItems.size());
        // Keys go out in the SparseArray's ascending order, and each member recursively writes its
        // own members.
        for (int i = 0; i < mGroupItems.size(); i++) {
            dest.writeInt(mGroupItems.keyAt(i));
            mGroupItems.valueAt(i).writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<ComparableRI> CREATOR = new Parcelable.Creator<ComparableRI>() {
        public ComparableRI createFromParcel(Parcel in) {
            return new ComparableRI(in);
        }

        public ComparableRI[] newArray(int size) {
            return new ComparableRI[size];
        }
    };
}
