// Stand-in for the HTC media manager client library's CloudTagCollectionInfo (com.htc.lib1.mediamanager): a cloud tag name with its service type.
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudTagCollectionInfo implements Parcelable {
    private final String mTagName;
    private final int mServiceType;

    public CloudTagCollectionInfo(String tagName, int serviceType) {
        mTagName = tagName;
        mServiceType = serviceType;
    }

    public String getTagName() { return mTagName; }
    public int getServiceType() { return mServiceType; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTagName);
        out.writeInt(mServiceType);
    }

    public static final Parcelable.Creator<CloudTagCollectionInfo> CREATOR = new Parcelable.Creator<CloudTagCollectionInfo>() {
        public CloudTagCollectionInfo createFromParcel(Parcel in) {
            return new CloudTagCollectionInfo(in.readString(), in.readInt());
        }

        public CloudTagCollectionInfo[] newArray(int size) {
            return new CloudTagCollectionInfo[size];
        }
    };
}
