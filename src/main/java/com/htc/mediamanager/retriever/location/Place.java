/*
 * Merges one or more LocationGroup areas into a single place, keeping a running photo total and
 * the newest photo across them. The first area added supplies the center photo and the
 * name-retrieved state. setCity is pushed to every area, and getWhereClause selects the ids of all
 * their points.
 */
package com.htc.mediamanager.retriever.location;

import java.util.ArrayList;
import java.util.List;

public class Place implements PhotoGroup{

    private GeoPhoto mLatestPhoto;
    private int mPhotoNumber = 0;
    private boolean mIsNameByDate;

    /**
     * A raw list that holds only LocationGroup entries. The constructor adds one entry, so
     * firstArea's get(0) has an element to return.
     */
    List mGroups = new ArrayList();

    public Place(LocationGroup location) {
        addArea(location);
    }

    public void addArea(LocationGroup location) {
        if (mLatestPhoto == null) {
            mLatestPhoto = location.getLatestPhoto();
        } else if (!mLatestPhoto.isNewerThan(location.getLatestPhoto())) {
            mLatestPhoto = location.getLatestPhoto();
        }
        mGroups.add(location);
        mPhotoNumber += location.getPhotoCount();
        // Overwritten on every call, so the value reflects the most recently added area rather
        // than the first.
        mIsNameByDate = location.isNameByDate();
    }

    public int getPhotoCount() {
        return mPhotoNumber;
    }

    private LocationGroup firstArea() {
        return (LocationGroup) mGroups.get(0);
    }

    public GeoPhoto getCenterPhoto() {
        return firstArea().getCenterPhoto();
    }

    public void setCity(String city) {
        for (LocationGroup area : (List<LocationGroup>) mGroups) {
            area.setCity(city);
        }
    }

    public String getWhereClause() {
        // Builds the clause from every point of every area; for example, photo ids 5 and 9 yield
        // "_id IN (5,9)".
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(PhotoDbColumn.PHOTO_ID.toString()).append(" IN (");
        for (LocationGroup group : (List<LocationGroup>) mGroups) {
            for (GeoPhoto geoPhoto : group.getPoints()) {
                whereClause.append(geoPhoto.getPhotoId()).append(",");
            }
        }
        // Replace the trailing comma with the closing parenthesis
        whereClause.setCharAt(whereClause.length() - 1, ')');
        return whereClause.toString();
    }

    public GeoPhoto getLatestPhoto() {
        return mLatestPhoto;
    }

    public boolean isNameRetrieved() {
        return firstArea().isNameRetrieved();
    }

    public boolean isNameByDate() {
        return mIsNameByDate;
    }
}
