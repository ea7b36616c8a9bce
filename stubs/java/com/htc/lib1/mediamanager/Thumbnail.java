// Stand-in for the HTC media manager client library's Thumbnail (com.htc.lib1.mediamanager): one stored thumbnail of a cloud item.
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class Thumbnail implements Parcelable {
    private final String mPath;
    private final int mWidth;
    private final int mHeight;

    public Thumbnail(String path, int width, int height) {
        mPath = path;
        mWidth = width;
        mHeight = height;
    }

    public String getPath() { return mPath; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mPath);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in.readString(), in.readInt(), in.readInt());
        }

        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
