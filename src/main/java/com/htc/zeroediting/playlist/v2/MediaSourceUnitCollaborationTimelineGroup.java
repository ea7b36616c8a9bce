/*
 * Splits a list of media units into a requested number of contiguous sub groups and builds child
 * groups for each one. initGroup sorts the units newest first and stores them;
 * addCollaborationGroup may register other groups; reGroup then discards the old sub groups and
 * rebuilds them. reGroup runs three steps in order: set time boundaries between neighbouring sub
 * groups, attach the collaboration groups' units, and create cover, highlight, Zoe and Mpov child
 * groups. The Mpov children with the lowest grades are marked selected. updateMpovGroup can redo
 * that selection later without rebuilding anything.
 */
package com.htc.zeroediting.playlist.v2;

import android.util.Log;

import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaSourceUnitCollaborationTimelineGroup extends MediaSourceUnitGroup {

    private static final String LOGTAG = "MediaSourceUnitCollaborationTimelineGroup";

    /**
     * Groups whose unit lists are handed to every sub group on each reGroup, so they must be added
     * before reGroup runs to take part.
     */
    private ArrayList<MediaSourceUnitCollaborationTimelineGroup> mCollaborationMSUGList = null;
    private ArrayList<MediaSourceUnitMpovGroup> mMpovMSUGList = null;


    public MediaSourceUnitCollaborationTimelineGroup() {
        // The tag is the MediaSourceUnitTimelineGroup class name, so code that compares tags sees
        // this group under that name.
        mTag = MediaSourceUnitTimelineGroup.class.getName();
        mCollaborationMSUGList = new ArrayList<MediaSourceUnitCollaborationTimelineGroup>();
    }

    /**
     * Sorts the caller's own list in place before copying it, so the caller sees the new order.
     * reGroup later splits getMediaSourceUnitList in exactly this order.
     */
    public void initGroup(ArrayList<MediaSourceUnit> msuList) {

        sortMediaSourceUnitListByTime(msuList);

        for ( int cnt=0; cnt<msuList.size(); cnt++ ) {
            MediaSourceUnit msu = msuList.get(cnt);
            addMediaSourceUnit(msu);
            addMediaSourceUnitOriginal(msu);
        }
    }

    /**
     * Passes targetNumber 0, so createMediaSourceUnitSpecialGroup collects no Mpov candidates and
     * selects none.
     */
    public int reGroup(int groupNumber) {
        return reGroup(groupNumber, 0, 0);
    }

    /**
     * Returns how many sub groups were built. The result is 0 when groupNumber is not positive or
     * there are no units, and the three update steps still run on the empty list.
     */
    public int reGroup(int groupNumber, int targetNumber, int mpovGroupNumber) {

        int targetSize = getMediaSourceUnitList().size();
        int resultSize = 0;

        getMediaSourceUnitGroupList().clear();

        if ( groupNumber > 0 ) {

            if ( targetSize > 0 ) {

                // Example: 7 units into 3 groups gives groupSize 2 and groupRes 1.
                int groupSize = targetSize / groupNumber;
                int groupRes  = targetSize % groupNumber;

                if ( groupSize > 0 ) {

                    int groupIndex = 0;

                    for ( int cnt=0; cnt<groupNumber; cnt++ ) {
                        MediaSourceUnitCollaborationTimelineSubGroup msug = new MediaSourceUnitCollaborationTimelineSubGroup();
                        addMediaSourceUnitGroup(msug);
                    }

                    // Spread units evenly; the first groupRes groups take one extra unit
                    for ( int cnt=0; cnt<targetSize; cnt++ ) {

                        int step = groupSize;
                        MediaSourceUnit msu = getMediaSourceUnitList().get(cnt);

                        if ( groupRes > 0 ) {
                            step++;
                        }

                        MediaSourceUnitGroup msug = getMediaSourceUnitGroupList().get(groupIndex);

                        // A group counts as full once it reaches step; groupIndex then moves on
                        // and uses up one remainder slot. Traced for 7 units and 3 groups, the
                        // sizes come out as 3, 2, 2, and no sub group is left empty.
                        if ( msug.getMediaSourceUnitList().size() >= step ) {
                            groupIndex++;
                            if ( groupRes > 0 ) {
                                groupRes--;
                            }
                        }

                        msug = getMediaSourceUnitGroupList().get(groupIndex);
                        msug.addMediaSourceUnit(msu);
                    }

                    resultSize = groupNumber;

                } else {

                    // Fewer units than groups: one unit per group
                    int resIndex = 0;

                    // Here groupRes equals targetSize because targetSize is below groupNumber. For
                    // example, 2 units and 5 requested groups yield 2 sub groups, and the method
                    // returns 2.
                    for ( int cnt=0; cnt<groupRes; cnt++ ) {
                        MediaSourceUnitCollaborationTimelineSubGroup msug = new MediaSourceUnitCollaborationTimelineSubGroup();
                        addMediaSourceUnitGroup(msug);
                    }

                    for ( int cnt=0; cnt<groupRes; cnt++ ) {

                        MediaSourceUnitGroup msug = getMediaSourceUnitGroupList().get(cnt);
                        MediaSourceUnit msu = getMediaSourceUnitList().get(resIndex);
                        msug.addMediaSourceUnit(msu);

                        resIndex++;
                    }

                    resultSize = groupRes;
                }
            }
        }

        // The order matters: boundaries and per-sub-group statistics come first, then
        // collaboration units, then the child groups that read both.
        updateDecreaseTimelineSubGroupTimeBoundary();
        updateCollaborationSubGroup();
        createMediaSourceUnitSpecialGroup(targetNumber, mpovGroupNumber);

        return resultSize;
    }

    public void removeGroup(int index) {

        // Drops the sub group's units from this group's working list, matching them with equals,
        // and then drops the sub group. The original list and the other sub groups' boundaries
        // stay as they were. An index out of range throws.
        ArrayList<MediaSourceUnit> msuListA = getMediaSourceUnitList();
        ArrayList<MediaSourceUnit> msuListB = getMediaSourceUnitGroupList().get(index).getMediaSourceUnitList();

        for ( int i=0; i<msuListB.size(); i++ ) {
            msuListA.remove(msuListB.get(i));
        }

        getMediaSourceUnitGroupList().remove(index);
    }

    public MediaSourceUnitGroup getGroup(int index) {

        // Returns null when the index is at or past the end. A negative index still reaches get
        // and throws.
        if ( (getMediaSourceUnitGroupList().size() > 0) && (index < getMediaSourceUnitGroupList().size()) ) {
            return getMediaSourceUnitGroupList().get(index);
        }

        return null;
    }

    /**
     * A null argument is ignored. A group added here takes effect only on the next reGroup.
     */
    public void addCollaborationGroup(MediaSourceUnitCollaborationTimelineGroup msug) {
        if ( msug != null ) {
            Log.d(LOGTAG, "[MPLV2] Collaboration group size = " + msug.getMediaSourceUnitList().size());
            getCollaborationGroupList().add(msug);
        }
    }

    /**
     * Returns the live list, so changes made through it affect later reGroup calls.
     */
    public ArrayList<MediaSourceUnitCollaborationTimelineGroup> getCollaborationGroupList() {
        return mCollaborationMSUGList;
    }

    /**
     * Finds each sub group's Mpov child and clears its selection. Among the first targetNumber sub
     * groups, those passing checkTimeDuration become candidates. Unlike
     * createMediaSourceUnitSpecialGroup, it does not require more than one original unit.
     */
    public void updateMpovGroup(int targetNumber, int mpovGroupNumber) {

        ArrayList<MediaSourceUnitMpovGroup> msugMpovList = new ArrayList<MediaSourceUnitMpovGroup>();
        MediaSourceUnitGroup msug = null;

        for ( int cnt=0; cnt<getMediaSourceUnitGroupList().size(); cnt++ ) {

            msug = getMediaSourceUnitGroupList().get(cnt);

            for ( int idx=0; idx<msug.getMediaSourceUnitGroupList().size(); idx++ ) {

                // The Mpov child is found by its tag string rather than by its position among the
                // five children.
                if ( msug.getMediaSourceUnitGroupList().get(idx).getTag() == MediaSourceUnitMpovGroup.class.getName() ) {

                    MediaSourceUnitMpovGroup msugMpov = (MediaSourceUnitMpovGroup) msug.getMediaSourceUnitGroupList().get(idx);

                    msugMpov.setSelected(false);

                    if ( (cnt < targetNumber) && (msugMpov.checkTimeDuration()) ) {
                        msugMpovList.add(msugMpov);
                    }
                }
            }
        }

        // With no candidates, or with mpovGroupNumber at 0 or below, every Mpov group stays
        // deselected from the loop above.
        if ( (msugMpovList.size() > 0) && (mpovGroupNumber > 0) ) {

            sortMpovGroupListByGrade(msugMpovList);

            for ( int cnt=0; cnt<msugMpovList.size(); cnt++ ) {
                if ( cnt < mpovGroupNumber ) {
                    msugMpovList.get(cnt).setSelected(true);
                } else {
                    msugMpovList.get(cnt).setSelected(false);
                }
            }
        }
    }

    // Splits the timeline at the midpoint between neighbouring sub groups
    private void updateDecreaseTimelineSubGroupTimeBoundary() {

        long timePrevMax = 0;
        long timePrevMin = 0;
        long timeCurrMax = 0;
        long timeCurrMin = 0;
        long timeAverage = 0;

        ArrayList<MediaSourceUnit> msuListB = null;
        MediaSourceUnitCollaborationTimelineSubGroup msugPrev = null;
        MediaSourceUnitCollaborationTimelineSubGroup msugCurr = null;

        for ( int cnt=0; cnt<getMediaSourceUnitGroupList().size(); cnt++ ) {

            msuListB = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList();
            msugCurr = (MediaSourceUnitCollaborationTimelineSubGroup) getMediaSourceUnitGroupList().get(cnt);

            if ( msuListB.size() > 0 ) {

                // The first unit is read as the sub group's max time and the last as its min.
                timeCurrMax = msuListB.get(0).getTime();
                timeCurrMin = msuListB.get(msuListB.size()-1).getTime();

                msugCurr.updateStatistics();

                // When there is only one sub group, only its max boundary is set here.
                if ( cnt == 0 ) {
                    timePrevMax = timeCurrMax;
                    timePrevMin = timeCurrMin;
                    msugPrev = msugCurr;
                    msugPrev.setTimeBoundaryMax(timePrevMax);
                } else if ( cnt == getMediaSourceUnitGroupList().size()-1 ) {
                    // Example: the previous group's min is 100 and the current group's max is 80.
                    // Both then share the boundary 90, computed with long division that truncates.
                    timeAverage = (timePrevMin + timeCurrMax) / 2;
                    msugPrev.setTimeBoundaryMin(timeAverage);
                    msugCurr.setTimeBoundaryMax(timeAverage);
                    msugCurr.setTimeBoundaryMin(timeCurrMin);
                } else {
                    timeAverage = (timePrevMin + timeCurrMax) / 2;
                    msugPrev.setTimeBoundaryMin(timeAverage);
                    msugCurr.setTimeBoundaryMax(timeAverage);
                    timePrevMin = timeCurrMin;
                    msugPrev = msugCurr;
                }

            } else {
                // reGroup fills every sub group, so this branch is not reached through it.
                Log.d(LOGTAG, "[MPLV2] Should NOT happen!!");
            }
        }
    }

    /**
     * Hands every registered collaboration group's units to each sub group. This must run before
     * createMediaSourceUnitSpecialGroup checks getCollaborationMSUGList.
     */
    private void updateCollaborationSubGroup() {

        MediaSourceUnitCollaborationTimelineSubGroup msugCurr = null;

        for ( int cnt=0; cnt<getMediaSourceUnitGroupList().size(); cnt++ ) {

            msugCurr = (MediaSourceUnitCollaborationTimelineSubGroup) getMediaSourceUnitGroupList().get(cnt);

            Log.d(LOGTAG, "[MPLV2] SubGroup[" + cnt + "] Max = "
                    + msugCurr.getTimeBoundaryMax() + ", Min = " + msugCurr.getTimeBoundaryMin());

            for ( int idx=0; idx<getCollaborationGroupList().size(); idx++ ) {

                msugCurr.addCollaborationSubGroup(getCollaborationGroupList().get(idx).getMediaSourceUnitList());

                Log.d(LOGTAG, "[MPLV2] Collaboration group[" + idx + "] size = " + msugCurr.getCollaborationMSUGList().size());
            }
        }
    }

    /**
     * Each sub group gets five children in a fixed order: cover, manual highlight, auto highlight,
     * Zoe and Mpov. Eligible Mpov groups are then ranked by grade, and the first mpovGroupNumber
     * are selected.
     */
    private void createMediaSourceUnitSpecialGroup(int targetNumber, int mpovGroupNumber) {

        ArrayList<MediaSourceUnit> msuListB = null;
        MediaSourceUnitCollaborationTimelineSubGroup msugCurr = null;
        ArrayList<MediaSourceUnitMpovGroup> msugMpovList = new ArrayList<MediaSourceUnitMpovGroup>();

        for ( int cnt=0; cnt<getMediaSourceUnitGroupList().size(); cnt++ ) {

            msuListB = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList();

            MediaSourceUnitCoverGroup msugCover = new MediaSourceUnitCoverGroup();
            MediaSourceUnitManualHighlightGroup msugManualHighlight = new MediaSourceUnitManualHighlightGroup();
            MediaSourceUnitAutoHighlightGroup msugAutoHighlight = new MediaSourceUnitAutoHighlightGroup();
            MediaSourceUnitZoeGroup msugZoe = new MediaSourceUnitZoeGroup();
            MediaSourceUnitMpovGroup msugMpov = null;

            // An empty sub group still receives all four children, just without initGroup.
            if ( msuListB.size() > 0 ) {
                msugCover.initGroup(msuListB);
                msugManualHighlight.initGroup(msuListB);
                msugAutoHighlight.initGroup(msuListB);
                msugZoe.initGroup(msuListB);
            }

            msugCurr = (MediaSourceUnitCollaborationTimelineSubGroup) getMediaSourceUnitGroupList().get(cnt);

            if ( msugCurr.getCollaborationMSUGList().size() > 0 ) {

                ArrayList<MediaSourceUnit> msuCollaborationList = msugCurr.generateCollaborationMSU();

                double d = 0;
                // A zero average falls back to 1 so the division cannot fail. Otherwise a value of
                // 0.5 gives d = 2, and the Mpov group is built with -2.
                if ( msugCurr.getAverageMinimumDifference() == 0.0 ) {
                    d = 1.00;
                } else {
                    d = 1.00 / msugCurr.getAverageMinimumDifference();
                }

                msugMpov = new MediaSourceUnitMpovGroup(-1 * d);
                msugMpov.initGroup(msuCollaborationList);

            } else {

                ArrayList<MediaSourceUnit> msuCollaborationList = msugCurr.generateNonCollaborationMSU();

                msugMpov = new MediaSourceUnitMpovGroup(msugCurr.getTimeStandardDeviation());
                msugMpov.initGroup(msuCollaborationList);
            }

            getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugCover);
            getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugManualHighlight);
            getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugAutoHighlight);
            getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugZoe);
            getMediaSourceUnitGroupList().get(cnt).addMediaSourceUnitGroup(msugMpov);

            // Candidates must lie in the first targetNumber sub groups, pass checkTimeDuration and
            // hold more than one original unit.
            if ( (cnt < targetNumber) && (msugMpov.checkTimeDuration()) && ( msugMpov.getMediaSourceUnitOriginalList().size() > 1 ) ) {
                msugMpovList.add(msugMpov);
            }
        }

        // When mpovGroupNumber is 0, candidates are still sorted and logged but all are set to not
        // selected.
        if ( mpovGroupNumber >= 0 ) {

            sortMpovGroupListByGrade(msugMpovList);

            for ( int cnt=0; cnt<msugMpovList.size(); cnt++ ) {

                Log.d(LOGTAG, "[MPLV2] getMpovGrade() = " + msugMpovList.get(cnt).getMpovGrade()
                        + ", Mpov group size = " + msugMpovList.get(cnt).getMediaSourceUnitOriginalList().size());

                if ( cnt < mpovGroupNumber ) {
                    msugMpovList.get(cnt).setSelected(true);
                } else {
                    msugMpovList.get(cnt).setSelected(false);
                }
            }
        }
    }

    /**
     * Logs each sub group's unit links, then the unit links of each of its child groups.
     */
    private void printTimelineMediaSourceUnitGroup() {

        Log.d(LOGTAG, "[MPLV2] printTimelineMediaSourceUnitGroup++");

        for ( int cnt=0; cnt<getMediaSourceUnitGroupList().size(); cnt++ ) {

            ArrayList<MediaSourceUnit> msuListB = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList();

            Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListB.size() = " + msuListB.size());

            if ( msuListB.size() > 0 ) {
                for ( int i=0; i<msuListB.size(); i++ ) {
                    Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListB(" + cnt + ") File = " + msuListB.get(i).getLink());
                }
            }

            ArrayList<MediaSourceUnitGroup> msugListC = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitGroupList();

            for ( int idx=0; idx<msugListC.size(); idx++ ) {

                ArrayList<MediaSourceUnit> msuListC = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitGroupList().get(idx).getMediaSourceUnitList();

                Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListC.size() = " + msuListC.size());

                if ( msuListC.size() > 0 ) {
                    for ( int i=0; i<msuListC.size(); i++ ) {
                        Log.d(LOGTAG, "[MPLV2][printTimelineMediaSourceUnitGroup] msuListC(" + cnt + ") File = " + msuListC.get(i).getLink());
                    }
                }
            }
        }

        Log.d(LOGTAG, "[MPLV2] printTimelineMediaSourceUnitGroup--");
    }

    private int getDefaultImageMediaItemDuration() {
        return 4000;
    }

    /**
     * Sorts in place by feed item publish time, descending. The sort is stable, so equal times keep
     * their order.
     */
    private void sortMediaSourceUnitListByTime(ArrayList<MediaSourceUnit> msuList) {
        if ( msuList.size() > 0 ) {
            Collections.sort(msuList, new Comparator<MediaSourceUnit>() {
                @Override
                public int compare(MediaSourceUnit object1, MediaSourceUnit object2) {
                    return object1.getFeedItem().getPubDate().getTime() > object2.getFeedItem().getPubDate().getTime() ? -1
                            : (object1.getFeedItem().getPubDate().getTime() == object2.getFeedItem().getPubDate().getTime() ? 0 : 1);
                }
            });
        }
    }

    /**
     * Sorts in ascending order of grade, so the lowest grades come first and win selection.
     * Collections.sort is stable, so equal grades keep their order.
     */
    private void sortMpovGroupListByGrade(ArrayList<MediaSourceUnitMpovGroup> mpovGroupList) {
        if ( mpovGroupList.size() > 0 ) {
            Collections.sort(mpovGroupList, new Comparator<MediaSourceUnitMpovGroup>() {
                @Override
                public int compare(MediaSourceUnitMpovGroup object1, MediaSourceUnitMpovGroup object2) {
                    return object1.getMpovGrade() > object2.getMpovGrade() ? 1
                            : (object1.getMpovGrade() == object2.getMpovGrade() ? 0 : -1);
                }
            });
        }
    }
}
