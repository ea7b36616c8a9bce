/*
 * Describes a collection's cover image as an abstract parcelable. The constructor keeps none of
 * its arguments, every getter returns a fixed value such as 0, -1 or null, and nothing is written
 * to a parcel.
 */
package com.htc.mediacollection.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class CoverImage implements Parcelable {

  public CoverImage(long coverId, final int type, final int width, final int height,
      final int m_type, long dateTaken, long dateModified, String data, String mimeType) {
  }

  public long getId(){
    return 0L;
  }
  public int getHtcType(){return -1;}
  public int getMediaType() {
    return -1;
  }

  public String getDataPath() {
    return null;
  }

  public String getMimeType() {
    return null;
  }

  public int getDegreeRotated() {
    return 0;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {

  }
}
