/*
 * Holds media source units in two lists: a working list that callers edit, and an original
 * snapshot that resetMediaSourceUnitToOriginal copies back over it. It also holds a list of child
 * groups for nesting. Subclasses fill both unit lists together and set mTag to mark their kind.
 * Removal of units and of groups matches on getId, not on object identity.
 */
package com.htc.zeroediting.playlist.common;

import com.htc.zeroediting.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaSourceUnitGroup {

    private final static String LOGTAG = "MediaSourceUnitGroup";
    protected String mTag;
    /**
     * Set once by StringUtils.randomString(12) when the group is built and never reassigned;
     * removeMediaSourceUnitGroup on a parent finds this group by it.
     */
    private final String mId = StringUtils.randomString(12);
    private ArrayList<MediaSourceUnitGroup> mMediaSourceUnitGroupList = new ArrayList<MediaSourceUnitGroup>();
    private ArrayList<MediaSourceUnit> mMediaSourceUnitList = new ArrayList<MediaSourceUnit>();
    private ArrayList<MediaSourceUnit> mMediaSourceUnitOriginalList = new ArrayList<MediaSourceUnit>();

    public MediaSourceUnitGroup() {

    }

    public String getId() {
        return mId;
    }

    public String getTag() {
        return mTag;
    }

    public ArrayList<MediaSourceUnit> getMediaSourceUnitList() {
        return mMediaSourceUnitList;
    }

    public void addMediaSourceUnit(MediaSourceUnit msuMSU) {

        if (getMediaSourceUnitList() != null) {
            getMediaSourceUnitList().add(msuMSU);
        }
    }

    /**
     * Walks the whole list with an iterator, so every entry whose id equals the argument's is
     * removed, not just the first, and no ConcurrentModificationException is raised; an empty list
     * returns before msuMSU is read.
     */
    public void removeMediaSourceUnit(MediaSourceUnit msuMSU) {

        if ((getMediaSourceUnitList() != null) && (getMediaSourceUnitList().size() > 0)) {
            Iterator<MediaSourceUnit> iterator = getMediaSourceUnitList().iterator();
            while (iterator.hasNext()) {
                MediaSourceUnit unit = iterator.next();
                if (unit.getId().equals(msuMSU.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    public ArrayList<MediaSourceUnit> getMediaSourceUnitOriginalList() {
        return mMediaSourceUnitOriginalList;
    }

    public void addMediaSourceUnitOriginal(MediaSourceUnit msuMSU) {
        if (getMediaSourceUnitOriginalList() != null) {
            getMediaSourceUnitOriginalList().add(msuMSU);
        }
    }

    /**
     * Clears the working list, then copies the original entries back in order; the two remain
     * separate lists, so later removals from the working list leave the snapshot intact.
     */
    public void resetMediaSourceUnitToOriginal() {
        ArrayList<MediaSourceUnit> msuOriginalList = getMediaSourceUnitOriginalList();
        // media source unit list
        getMediaSourceUnitList().clear();
        getMediaSourceUnitList().addAll(msuOriginalList);
    }

    public ArrayList<MediaSourceUnitGroup> getMediaSourceUnitGroupList() {
        return mMediaSourceUnitGroupList;
    }

    public void addMediaSourceUnitGroup(MediaSourceUnitGroup msugMSUG) {

        if (getMediaSourceUnitGroupList() != null) {
            getMediaSourceUnitGroupList().add(msugMSUG);
        }
    }

    /**
     * Same id-based removal as removeMediaSourceUnit, applied to child groups.
     */
    public void removeMediaSourceUnitGroup(MediaSourceUnitGroup msugMSUG) {
        if ((getMediaSourceUnitGroupList() != null) && (getMediaSourceUnitGroupList().size() > 0)) {
            Iterator<MediaSourceUnitGroup> iterator = getMediaSourceUnitGroupList().iterator();
            while (iterator.hasNext()) {
                MediaSourceUnitGroup unitg = iterator.next();
                if (unitg.getId().equals(msugMSUG.getId())) {
                    iterator.remove();
                }
            }
        }
    }
}
