/*
 * Models a parcelable, sortable media collection whose getters return fixed values and whose
 * constructor and setters keep nothing, so every instance reports the same id, name and zero
 * counts. Its one built output is a query bundle selecting image and video files in a DCIM folder.
 * Ordering compares ids, so any two instances compare equal.
 */
package com.htc.mediacollection.interfaces;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Collection implements Parcelable, Comparable<Collection> {

  public Collection(String media_cluster_type, String locale, String collection_id) {

  }

  public String getCollectionType() {
    return null;
  }

  public String getId() {
    return "1234567890";
  }

  public String getName() {
    return "Test Collection";
  }

  public void setName(String name) {
  }

  public String getDateName() {
    return null;
  }

  public long getTime() {
    return 0;
  }

  public long getTimeStart() {
    return 0;
  }

  public long getTimeEnd() {
    return 0;
  }

  public float getLongitude() {
    return 0xFF;
  }

  public float getLatitude() {
    return 0xFF;
  }

  public float getLongitudeStart() {
    return 0xFF;
  }

  public float getLongitudeEnd() {
    return 0xFF;
  }

  public float getLatitudeStart() {
    return 0xFF;
  }

  public float getLatitudeEnd() {
    return 0xFF;
  }

  public int getImageCount() {
    return 0;
  }

  public void setImageCount(int imageCount) {
  }

  public int getVideoCount() {
    return 0;
  }

  public void setVideoCount(int videoCount) {
  }

  public int getDrmImageCount() {
    return 0;
  }

  public void setDrmImageCount(int drm_image_count) {
  }

  public int getDrmVideoCount() {
    return 0;
  }

  public void setDrmVideoCount(int drm_video_count) {
  }

  public int getTotalCount() {
    return 0;
  }

  public void setNameLocale(String namel) {
  }

  public String getNameLocale() {
    return null;
  }

  /**
   * Context, access level and params are ignored. The bundle holds one SQL selection under
   * key_files_where, matching rows whose _data path contains the DCIM folder and whose mime_type
   * contains video or image. The parentheses keep the OR from binding to the path test.
   */
  public Bundle getWhereParams(Context context, int access_level, Bundle params) {
    Bundle bundle = new Bundle();
    bundle.putString("key_files_where", "_data LIKE '%/storage/emulated/0/DCIM%'"
        + " AND ( "
        + "mime_type like '%video%'" + " "
        + " OR "
        + "mime_type like '%image%'" + " )");
    return bundle;
  }


  public CoverImage getCover() {
    return null;
  }

  /**
   * Orders by id string; with the fixed id, every comparison returns 0.
   */
  public int compareTo(Collection collection) {
    return getId().compareTo(collection.getId());
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Writes nothing, so a parcelled collection carries no state.
   */
  public void writeToParcel(Parcel arg0, int arg1) {

  }

  public static Collection getTestCollection(){
    return  new Collection(null, null, null);
  }
}
