/*
 * Splits units by the collaboration id of their feed items into one timeline subgroup per id and
 * picks the largest subgroup as host. Every other subgroup is handed to the host through
 * addCollaborationGroup. getHostGroup and reGroup then work through the host, so initGroup must
 * run first.
 */
package com.htc.zeroediting.playlist.v2;

import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MediaSourceUnitCollaborationGroup
        extends MediaSourceUnitGroup {
    
    private final static String LOGTAG = "MediaSourceUnitCollaborationGroup";

    /**
     * Index into the child group list; it is -1 before initGroup and stays -1 when no subgroup has
     * any original units.
     */
    private int mHostGroup = -1;

    public MediaSourceUnitCollaborationGroup() {
        mTag = MediaSourceUnitCollaborationGroup.class.getName();
    }

    public void initGroup(ArrayList<MediaSourceUnit> msuList) {
        // The map finds each id's bucket, while msuListList keeps the buckets in order of each
        // id's first appearance, which fixes the child order and the tie-break below; units with
        // no feed item are dropped.
        HashMap<Integer, ArrayList<MediaSourceUnit>> msuListHT = new HashMap<Integer, ArrayList<MediaSourceUnit>>();
        ArrayList<ArrayList<MediaSourceUnit>> msuListList = new ArrayList<ArrayList<MediaSourceUnit>>();

        Log.d(LOGTAG, "[MPLV2] msuList.size() = " + msuList.size());
        for (int cnt = 0; cnt < msuList.size(); cnt++) {
            LocalImageVideoAssetsLoader.FeedItem fi = msuList.get(cnt).getFeedItem();
            if (fi != null) {
                int key = fi.getCollaborationId();
                if (msuListHT.containsKey(key) == false) {
                    ArrayList<MediaSourceUnit> msuSubList = new ArrayList<MediaSourceUnit>();
                    msuListHT.put(key, msuSubList);
                    msuListList.add(msuSubList);
                    msuSubList.add(msuList.get(cnt));
                } else {
                    ArrayList<MediaSourceUnit> msuSubList = msuListHT.get(key);
                    msuSubList.add(msuList.get(cnt));
                }
            }
        }

        // Find host group which gets most media source units.
        int groupSizePrev = 0;
        // Cleared so that calling init again does not pile up child groups. mHostGroup is reset
        // as well.
        getMediaSourceUnitGroupList().clear();
        mHostGroup = -1;

        Log.d(LOGTAG, "[MPLV2] msuListList.size() = " + msuListList.size());
        for (int cnt = 0; cnt < msuListList.size(); cnt++) {
            MediaSourceUnitCollaborationTimelineGroup msuictg = new MediaSourceUnitCollaborationTimelineGroup();
            msuictg.initGroup(msuListList.get(cnt));
            addMediaSourceUnitGroup(msuictg);
            // get(cnt) matches the group just added only because the list was cleared above.
            // Strict > keeps the earliest child on ties: if each child keeps all its units, ids
            // 2,5,2,7,5,2 give buckets of 3, 2 and 1, and the host is 0.
            if (getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitOriginalList().size() > groupSizePrev) {
                mHostGroup = cnt;
                groupSizePrev = getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitOriginalList().size();
            }
            Log.d(LOGTAG, "[MPLV2] Collaboration timeline group #" + cnt + " size = " + msuictg.getMediaSourceUnitList().size());
        }
        Log.d(LOGTAG, "[MPLV2] Collaboration mHostGroup = " + mHostGroup);

        // If mHostGroup is still -1, ArrayList.get inside getHostGroup throws
        // IndexOutOfBoundsException here.
        MediaSourceUnitCollaborationTimelineGroup hmsuictg = getHostGroup();
        for (int cnt = 0; cnt < getMediaSourceUnitGroupList().size(); cnt++) {
            if (cnt != mHostGroup) {
                MediaSourceUnitCollaborationTimelineGroup msuictg = (MediaSourceUnitCollaborationTimelineGroup) getMediaSourceUnitGroupList().get(cnt);
                hmsuictg.addCollaborationGroup(msuictg);
            }
        }
    }

    /**
     * Delegates entirely to the host timeline group, so it throws the same way getHostGroup does
     * before a successful initGroup.
     */
    public int reGroup(int groupNumber, int targetNumber, int mpovGroupNumber) {
        return getHostGroup().reGroup(groupNumber, targetNumber, mpovGroupNumber);
    }

    public MediaSourceUnitCollaborationTimelineGroup getHostGroup() {
        return (MediaSourceUnitCollaborationTimelineGroup) getMediaSourceUnitGroupList().get(mHostGroup);
    }
    
    
    private void generateFakeCollaborationId(ArrayList<MediaSourceUnit> msuList) {
        Random rnd = new Random();

        int collaborationNumber = 3;
        for (int cnt  = 0; cnt < msuList.size(); cnt++){
            if (cnt == 0) {
                msuList.get(cnt).getFeedItem().setCollaborationId(0);
            } else {
                int val = rnd.nextInt(collaborationNumber);
                LocalImageVideoAssetsLoader.FeedItem fi = msuList.get(cnt).getFeedItem();
                fi.setCollaborationId(val);
            }
        }
    }
}
