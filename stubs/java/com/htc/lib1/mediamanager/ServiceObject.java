// Stand-in for the HTC media manager client library's ServiceObject (com.htc.lib1.mediamanager): one cloud service with its link state.
package com.htc.lib1.mediamanager;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ServiceObject implements Parcelable {
    private final int mState;
    private final int mServiceType;
    private final Bitmap mIcon;
    private final String mLabel;
    private final String mAccountName;
    private final int mFilterState;

    public ServiceObject(int state, int serviceType, Bitmap icon, String label, String accountName, int filterState) {
        mState = state;
        mServiceType = serviceType;
        mIcon = icon;
        mLabel = label;
        mAccountName = accountName;
        mFilterState = filterState;
    }

    public int getState() { return mState; }
    public int getType() { return mServiceType; }
    public Bitmap getIcon() { return mIcon; }
    public String getName() { return mLabel; }
    /** Filter state 1 hides the service's items. */
    public boolean isFiltered() { return mFilterState == 1; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mState);
        out.writeInt(mServiceType);
        out.writeParcelable(mIcon, flags);
        out.writeString(mLabel);
        out.writeString(mAccountName);
        out.writeInt(mFilterState);
    }

    public static final Parcelable.Creator<ServiceObject> CREATOR = new Parcelable.Creator<ServiceObject>() {
        public ServiceObject createFromParcel(Parcel in) {
            return new ServiceObject(in.readInt(), in.readInt(), in.<Bitmap>readParcelable(Bitmap.class.getClassLoader()),
                    in.readString(), in.readString(), in.readInt());
        }

        public ServiceObject[] newArray(int size) {
            return new ServiceObject[size];
        }
    };
}
