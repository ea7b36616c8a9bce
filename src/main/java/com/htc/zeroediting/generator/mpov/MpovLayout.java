/*
 * Holds one multi-view layout: its views keyed by id, optional sequence groups, and the
 * combinations of portrait and landscape counts the views can represent. addMpovView stores each
 * view and, for views that count, calls updateOrienration, which grows every (P, L) entry. A
 * square view forks each entry into a portrait variant and a landscape variant. MpovConfig reads
 * these entries through getSupportedOrientationExceptHost to match a host orientation against
 * caller limits. Groups must be created with createSequenceGroup before adding sequence views that
 * name them. Otherwise such views are stored only by id, and single sequence views are then not
 * counted.
 */
package com.htc.zeroediting.generator.mpov;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A layout of multi-pov views
 *
 */
public class MpovLayout {
    private static final String LOGTAG = "MpovLayout";

    // < id, MpovView >
    private HashMap<Integer, MpovView> mMpovViewHT = new HashMap<Integer, MpovView>();

    /**
     * Indexed by a view's sequence group number; each inner list keeps its views in the order they
     * were added.
     */
    private ArrayList<ArrayList<MpovView>> mSequenceGroupList = new ArrayList<ArrayList<MpovView>>();

    // (P, L) = (portraitNumber, landscapeNumber)
    // each entry is one supported combination of portrait and landscape view counts
    private ArrayList<Point> mSupportedOrientationList = new ArrayList<Point>();

    /**
     * Set to 0 by the constructor and by removeAllMpovView, and read through getPortraitNumber.
     */
    private int mPortraitNumber;

    private int mLandscapeNumber;

    /**
     * The list starts with one (0, 0) entry so the first counted view has something to increment.
     * On an empty list, updateOrienration would add nothing.
     */
    public MpovLayout() throws Exception {
        mMpovViewHT.clear();
        mSupportedOrientationList.clear();
        mPortraitNumber = 0;
        mLandscapeNumber = 0;
        mSupportedOrientationList.add(new Point(mPortraitNumber, mLandscapeNumber));
    }

    /**
     * An orientation of NONE or any unknown value leaves the list unchanged apart from logging.
     */
    private void updateOrienration(int orientation) {
        if (orientation == MpovView.MPOV_VIEW_ORIENTATION_PORTRAIT) {
            // Portrait adds one to P in every combination; landscape, below, adds one to L in
            // every combination.
            for (Point ptrOrientation : getSupportedOrientationList()) {
                ptrOrientation.x++;
            }
        } else if (orientation == MpovView.MPOV_VIEW_ORIENTATION_LANDSCAPE) {
            for (Point ptrOrientation : getSupportedOrientationList()) {
                ptrOrientation.y++;
            }
        } else if (orientation == MpovView.MPOV_VIEW_ORIENTATION_SQUARE) {
            // A square view can count as either orientation, so each entry is duplicated: the
            // original gains one P and the copy gains one L. For example, (1, 0) becomes (2, 0)
            // plus (1, 1).
            ArrayList<Point> dupeList = new ArrayList<Point>();

            Iterator<Point> pointIterator;

            pointIterator = getSupportedOrientationList().iterator();
            while (pointIterator.hasNext()) {
                Point ptrOrientation = pointIterator.next();
                // A new Point is needed because Point is mutable; sharing the object would let the
                // x++ below change the copy too.
                dupeList.add(new Point(ptrOrientation.x, ptrOrientation.y));
                ptrOrientation.x++;
            }

            pointIterator = dupeList.iterator();
            while (pointIterator.hasNext()) {
                Point ptrOrientation = pointIterator.next();
                ptrOrientation.y++;
            }

            // The appended copies can repeat existing entries. For example, (1, 0) and (0, 1) both
            // lead to (1, 1).
            getSupportedOrientationList().addAll(dupeList);

            // remove duplicate entries
            for (int cnt = 0; cnt < getSupportedOrientationList().size(); cnt++) {
                Point localPtr = getSupportedOrientationList().get(cnt);
                for (int idx = cnt + 1; idx < getSupportedOrientationList().size(); idx++) {
                    if (localPtr.x == getSupportedOrientationList().get(idx).x
                            && localPtr.y == getSupportedOrientationList().get(idx).y) {
                        Log.d(LOGTAG, "[MMPOV] DELETE idx = " + idx);
                        // The later match is removed and cnt is stepped back, so the outer loop
                        // re-examines the same entry and an entry appearing three times shrinks to
                        // one. cnt may briefly reach -1 before the loop increment returns it to 0.
                        getSupportedOrientationList().remove(idx);
                        cnt--;
                        break;
                    }
                }
                // trimToSize only releases spare capacity and does not change the entries.
                getSupportedOrientationList().trimToSize();
            }
        }

        for (Point ptrOrientation : getSupportedOrientationList()) {
            Log.d(LOGTAG, "[MMPOV] (P, L) = (" + ptrOrientation.x + ", " + ptrOrientation.y + ")");
        }
    }

    // ************************************************** /
    // * public method for managing layout
    // /**************************************************
    public void createSequenceGroup(int groupNum) {
        // A zero or negative count does nothing. Repeated calls append more empty groups rather
        // than replacing existing ones.
        if (groupNum > 0) {
            for (int cnt = 0; cnt < groupNum; cnt++) {
                ArrayList<MpovView> seqGroup = new ArrayList<MpovView>();
                mSequenceGroupList.add(seqGroup);
            }
        }
    }

    public int getSequenceGroupNumber() {
        return mSequenceGroupList.size();
    }

    /**
     * add a view to MPOV layout
     * @param mpovView MPOV view
     */
    public void addMpovView(MpovView mpovView) {

        if (mpovView != null) {
            // A view whose id is already present replaces the earlier map entry, but the counting
            // below still runs again, so the (P, L) entries include both views.
            mMpovViewHT.put(mpovView.getId(), mpovView);

            // Every type except screen capture and single sequence is counted and marked as a main
            // view, including NONE and multi sequence.
            if (mpovView.getType() != MpovView.MPOV_VIEW_TYPE_SCREEN_CAPTURE
                    && mpovView.getType() != MpovView.MPOV_VIEW_TYPE_SEQUENCE_SINGLE) {
                updateOrienration(mpovView.getOrientation());
                mpovView.setMainView(true);
            }

            // A group index at or above the number of created groups skips grouping. The view then
            // remains stored by id only.
            if ((mpovView.getType() == MpovView.MPOV_VIEW_TYPE_SEQUENCE_SINGLE || mpovView
                    .getType() == MpovView.MPOV_VIEW_TYPE_SEQUENCE_MULTI)
                    && mpovView.getSequenceGroup() < getSequenceGroupNumber()) {
                ArrayList<MpovView> seqGroup = mSequenceGroupList.get(mpovView.getSequenceGroup());
                seqGroup.add(mpovView);

                // Only the first single sequence view in a group updates the counts and becomes a
                // main view; later ones in the same group add nothing.
                if (mpovView.getType() == MpovView.MPOV_VIEW_TYPE_SEQUENCE_SINGLE
                        && seqGroup.size() == 1) {
                    updateOrienration(mpovView.getOrientation());
                    mpovView.setMainView(true);
                }
            }
        }
    }

    /**
     * get a mpov view
     * @param id mpov view id
     * @return a mpov view which has id
     */
    public MpovView getMpovView(int id) {
        // Returns null when no view with this id was added.
        return mMpovViewHT.get(id);
    }

    public int getMpovViewNumber() {
        // Counts distinct ids, so a replaced duplicate id is counted once.
        return mMpovViewHT.size();
    }

    /**
     * remove all mpov view
     */
    public void removeAllMpovView() {
        mMpovViewHT.clear();
        for (ArrayList<MpovView> seqGroup : mSequenceGroupList) {
            seqGroup.clear();
        }
        // Sequence groups are kept but emptied; the counts reset to a single (0, 0) entry.
        mSupportedOrientationList.clear();
        mPortraitNumber = 0;
        mLandscapeNumber = 0;
        mSupportedOrientationList.add(new Point(mPortraitNumber, mLandscapeNumber));
    }

    // ************************************************** /
    // * public method for managing mSupportedOrientationList
    // /**************************************************
    public ArrayList<Point> getSupportedOrientationList() {
        // Returns the live list, so callers that change it or its Points change this layout's
        // state.
        return mSupportedOrientationList;
    }

    public int getSupportedOrientationListSize() {
        return getSupportedOrientationList().size();
    }

    public Point getSupportedOrientation(int idx) {
        // Returns the stored Point itself, not a copy.
        return getSupportedOrientationList().get(idx);
    }

    public Point getSupportedOrientationExceptHost(int idx, int hostContentOrientation) {
        // Copying through Point's copy constructor keeps the decrement off the stored entry. For
        // example, (2, 0) with a portrait host returns (1, 0). A square or none host gets an
        // unchanged copy.
        Point retPtr = new Point(getSupportedOrientationList().get(idx));
        if (hostContentOrientation == MpovView.MPOV_VIEW_ORIENTATION_PORTRAIT) {
            retPtr.x--;
        } else if (hostContentOrientation == MpovView.MPOV_VIEW_ORIENTATION_LANDSCAPE) {
            retPtr.y--;
        }
        return retPtr;
    }

    public int getPortraitNumber() {
        return mPortraitNumber;
    }

    public int getLandscapeNumber() {
        return mLandscapeNumber;
    }

}
