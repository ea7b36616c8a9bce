/*
 * Describes a photo group by its photo count, newest photo and name lookup state.
 */
package com.htc.mediamanager.retriever.location;

public interface PhotoGroup {

    public int getPhotoCount();

    public GeoPhoto getLatestPhoto();

    public boolean isNameRetrieved();
}
